/*
 * Runs a small UI-thread job for the activity. Kind 0 evaluates the given JavaScript in its
 * WebView when one exists, ignoring any error, and any other kind shows the text as a save-failed
 * toast.
 */
package R;

import android.webkit.WebView;
import android.widget.Toast;

import com.lorrozo.chat.MainActivity;

public final class ScriptTask implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final String text;

    public ScriptTask(MainActivity activity, String text, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.text = text;
    }

    @Override
    public final void run() {
        String text = this.text;
        MainActivity activity = this.activity;
        switch (this.kind) {
            case 0:
                activity.getClass();
                try {
                    WebView webView = activity.webView;
                    if (webView != null) {
                        // evaluateJavascript must be called on the UI thread, which is why this
                        // runs as a posted runnable. A null result callback discards the script's
                        // return value.
                        webView.evaluateJavascript(text, null);
                    }
                } catch (Throwable th) {
                }
                break;
            default:
                Toast.makeText(activity, "保存失败：" + text, Toast.LENGTH_LONG).show();
                break;
        }
    }
}
