/*
 * Static helpers that let the activity appear over the lock screen, or stop it from doing so, and
 * turn the screen on; the Activity methods they call exist from Android 8.1.
 */
package R;

import com.lorrozo.chat.MainActivity;

public abstract class WindowFlags {
    public static void disableShowWhenLocked(MainActivity activity) {
        activity.setShowWhenLocked(false);
    }

    public static void enableShowWhenLocked(MainActivity activity) {
        activity.setShowWhenLocked(true);
    }

    public static void enableTurnScreenOn(MainActivity activity) {
        activity.setTurnScreenOn(true);
    }
}
