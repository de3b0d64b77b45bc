package R;

/**
 * Runs on the UI thread for WebBridge.pushSilentSummary. since holds the page's third argument,
 * which allowAlert checks before the title, text and room id are shown.
 */
public final class PushSilentSummaryTask implements Runnable {
    public final WebBridge own;
    public final String since;
    public final String since2;
    public final String since3;
    public final String since4;

    public PushSilentSummaryTask(WebBridge webBridge, String str, String str2, String str3, String str4) {
        this.own = webBridge;
        this.since = str;
        this.since2 = str2;
        this.since3 = str3;
        this.since4 = str4;
    }

    @Override // java.lang.Runnable
    public final void run() {
        String str = this.since;
        String str2 = this.since2;
        String str3 = this.since3;
        String str4 = this.since4;
        WebBridge webBridge = this.own;
        webBridge.getClass();
        try {
            if (MessageAlerter.allowAlert(str)) {
                webBridge.showNotification(str2, str3, str4);
            }
        } catch (Throwable unused) {
        }
    }
}
