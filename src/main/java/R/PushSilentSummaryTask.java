package R;

/**
 * Runs on the UI thread for WebBridge.pushSilentSummary. allowAlert checks the alert key before
 * the title, text and room id are shown.
 */
public final class PushSilentSummaryTask implements Runnable {
    public final WebBridge own;
    public final String alertKey;
    public final String title;
    public final String text;
    public final String roomId;

    public PushSilentSummaryTask(WebBridge webBridge, String alertKey, String title, String text, String roomId) {
        this.own = webBridge;
        this.alertKey = alertKey;
        this.title = title;
        this.text = text;
        this.roomId = roomId;
    }

    @Override // java.lang.Runnable
    public final void run() {
        WebBridge webBridge = this.own;
        webBridge.getClass();
        try {
            if (MessageAlerter.allowAlert(alertKey)) {
                webBridge.showNotification(title, text, roomId);
            }
        } catch (Throwable unused) {
        }
    }
}
