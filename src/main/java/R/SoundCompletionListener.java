/*
 * Frees each MediaPlayer when its sound finishes, and clears MessageAlerter.player only if it
 * still points at that player.
 */
package R;

import android.media.MediaPlayer;

public final class SoundCompletionListener implements MediaPlayer.OnCompletionListener {
    @Override
    public final void onCompletion(MediaPlayer mp) {
        try {
            mp.release();
        } catch (Throwable ignored) {
        }
        if (MessageAlerter.player == mp) {
            MessageAlerter.player = null;
        }
    }
}
