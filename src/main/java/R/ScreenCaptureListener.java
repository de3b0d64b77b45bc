/*
 * Forwards Android 14's screen-capture callback to the activity, tagging the event with the source
 * string "api34".
 */
package R;

import android.app.Activity;

import com.lorrozo.chat.MainActivity;

public final class ScreenCaptureListener implements Activity.ScreenCaptureCallback {
    public final MainActivity activity;

    public ScreenCaptureListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onScreenCaptured() {
        MainActivity activity = this.activity;
        activity.notifyScreenCapture("api34");
    }
}
