/*
 * A Runnable that does one piece of UI work, chosen by mode. Mode 0 reports a biometric enable
 * result to the page and clears the activity's pending biometric fields. Any other mode sets or
 * clears FLAG_SECURE on the window of a WebBridge. The target must match the mode's type, or the
 * cast throws.
 */
package R;

import android.view.Window;
import android.view.WindowManager;

import com.lorrozo.chat.MainActivity;

public final class UiRunnable implements Runnable {
    public final int mode;
    public final Object target;
    public final boolean enabled;

    public UiRunnable(Object target, boolean enabled, int mode) {
        this.mode = mode;
        this.target = target;
        this.enabled = enabled;
    }

    @Override public void run() {
        if (this.mode == 0) {
            BiometricAuthCallback self = (BiometricAuthCallback) this.target;
            boolean ok = this.enabled;
            MainActivity am = self.activity;
            // The script checks that the page hook exists before calling it, so a page without it
            // is unaffected.
            String js = ok ? "window.__onBioEnable && window.__onBioEnable(true);"
                            : "window.__onBioEnable && window.__onBioEnable(false);";
            am.runScript(js);
            // The biometric fields are reset after the script is queued, whether the result was
            // true or false.
            self.activity.pendingBioChallenge = null;
            self.activity.bioResult = "";
            self.activity.bioPayload = null;
        } else {
            WebBridge self = (WebBridge) this.target;
            Window win;
            // If the window can't be obtained, the run ends without changing any flag.
            try { win = self.own.getWindow(); } catch (Exception e) { return; }
            try {
                if (this.enabled) win.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                else win.clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
            } catch (Exception ignored) {}
        }
    }
}
