/*
 * Exposes call controls to a WebView page as JavaScript interface methods and owns the ringing
 * state they drive. Each bridge method first checks the activity's isCurrentPageAllowed, then
 * posts a CallActionTask or StartCallTask to the UI thread rather than acting on the calling
 * thread. Ringing speaks an alert through a shared TextToSpeech engine on the music stream,
 * raising that stream's volume, or plays the looping system ringtone when no engine exists.
 * stopRinging undoes all of this, and the lock field serializes these steps across the posted
 * tasks and the speech callbacks.
 */
package R;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.content.pm.PackageManager;

import com.lorrozo.chat.MainActivity;

public final class RingController {

    public final MainActivity activity;
    /**
     * Set only while the fallback ringtone plays; stopRinging releases it and resets it to null.
     */
    public MediaPlayer player;
    /**
     * Guards ringing, tts, player and savedVolume; the ring-start, ring-stop and utterance-repeat
     * tasks all take it.
     */
    public final Object lock;
    public TextToSpeech tts;
    /**
     * True from a ring start until the next stopRinging; utterance callbacks re-speak only while
     * it holds.
     */
    public boolean ringing;
    /**
     * Incremented once per alert to build distinct utterance ids.
     */
    public int ringCounter;
    /**
     * Music-stream volume from before the first alert, or -1 when none is saved.
     */
    public int savedVolume;

    public RingController(MainActivity activity) {
        this.activity = activity;
        this.player = null;
        this.lock = new Object();
        this.tts = null;
        this.ringing = false;
        this.ringCounter = 0;
        this.savedVolume = -1;
    }

    /**
     * Plays the default system ringtone in a loop with ringtone audio attributes. prepare is
     * synchronous, so playback has started before the method returns. Any failure releases the
     * half-built player and leaves player null, so stopRinging has nothing to stop. The method
     * does not release an earlier player itself; the ring-start path calls stopRinging first.
     */
    public final void startRingtone() {

        MediaPlayer mediaPlayer = null;
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
            mediaPlayer.setDataSource(this.activity, Settings.System.DEFAULT_RINGTONE_URI);
            mediaPlayer.setLooping(true);
            mediaPlayer.prepare();
            mediaPlayer.start();
            this.player = mediaPlayer;
        } catch (Exception e) {
            try {
                MediaPlayer current = mediaPlayer;
                if (current != null) {
                    current.release();
                }
            } catch (Exception ignored) {
            }
            this.player = null;
        }


    }

    /**
     * Speaks the fixed alert text once and does nothing when tts is null. The volume is saved only
     * while savedVolume is negative, so repeats keep the pre-ring value. With an original volume
     * of 5 and a maximum of 15, the first alert saves 5 and sets 12, a repeat sets 12 again, and
     * stopRinging later restores 5.
     */
    public final void speakRingAlert() {

        try {
            TextToSpeech textToSpeech = this.tts;
            if (textToSpeech == null) {
                return;
            }
            // Raise the music stream to at least 80% and remember the previous volume
            try {
                AudioManager audioManager = (AudioManager) this.activity.getSystemService(Context.AUDIO_SERVICE);
                if (audioManager != null) {
                    int streamMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    if (this.savedVolume < 0) {
                        this.savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    }
                    // With a max of 15 the target is 12, while a
                    // saved 14 stays 14. Flags 0 show no volume UI.
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, Math.max(this.savedVolume, (int) (streamMaxVolume * 0.8f)), 0);
                }
            } catch (Exception e) {
            }
            // Successive alerts get the ids ring_1, ring_2 and so on.
            int i = this.ringCounter + 1;
            this.ringCounter = i;
            String utteranceId = "ring_" + i;
            Bundle bundle = new Bundle();
            // Routes the speech to the music stream, the same stream whose volume was raised
            // above.
            bundle.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, AudioManager.STREAM_MUSIC);
            // QUEUE_FLUSH drops anything still queued. The id lets the utterance listener's
            // callbacks fire for this alert.
            this.tts.speak("\u79c1\u5bc6\u7fa4\u804a\u63d0\u9192\u4f60\uff0c\u6709\u4eba\u8fde\u9ea6\u4f60\u4e86\uff0c\u8bf7\u6ce8\u610f\u63a5\u542c", TextToSpeech.QUEUE_FLUSH, bundle, utteranceId);
        } catch (Exception e) {
        }


    }

    /**
     * Resets in this order: clears ringing, restores and forgets the saved volume, stops speech,
     * then stops and releases the ringtone player. Each step catches its own exceptions, so one
     * failing step does not skip the rest. Its callers hold lock.
     */
    public final void stopRinging() {

        try {
            this.ringing = false;
            try {
                if (this.savedVolume >= 0) {
                    AudioManager audioManager = (AudioManager) this.activity.getSystemService(Context.AUDIO_SERVICE);
                    if (audioManager != null) {
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, this.savedVolume, 0);
                    }
                    // After a successful restore this is reset, so the next ring saves the
                    // then-current volume again.
                    this.savedVolume = -1;
                }
            } catch (Exception e) {
            }
            TextToSpeech textToSpeech = this.tts;
            if (textToSpeech != null) {
                try {
                    textToSpeech.stop();
                } catch (Exception e) {
                }
            }
            MediaPlayer mediaPlayer = this.player;
            if (mediaPlayer != null) {
                try {
                    mediaPlayer.stop();
                } catch (Exception e) {
                }
                try {
                    this.player.release();
                } catch (Exception e) {
                }
                this.player = null;
            }
        } catch (Exception e) {
        }


    }

    @android.webkit.JavascriptInterface
    public void endCallSession() {
        if (!this.activity.isCurrentPageAllowed()) {
            return;
        }
        // Bridge calls arrive on a WebView background thread, so each action here is posted to the
        // UI thread rather than run directly.
        this.activity.runOnUiThread(new CallActionTask(this, 3));
    }

    /**
     * Returns true once the task is posted, not once picture-in-picture has been entered. It
     * returns false when the page is not allowed or the feature is unsupported.
     */
    @android.webkit.JavascriptInterface
    public boolean enterPip() {
        if (!this.activity.isCurrentPageAllowed()) {
            return false;
        }
        if (!isPipSupported()) {
            return false;
        }
        this.activity.runOnUiThread(new CallActionTask(this, 2));
        return true;
    }

    /**
     * Below API 26 it answers false without querying the package manager, and any Throwable from
     * the query also gives false.
     */
    @android.webkit.JavascriptInterface
    public boolean isPipSupported() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                return this.activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);
            }
            return false;
        } catch (Throwable e) {
            return false;
        }
    }

    @android.webkit.JavascriptInterface
    public void startCallSession(String peer, boolean video) {
        if (!this.activity.isCurrentPageAllowed()) {
            return;
        }
        // The peer and video flag pass through unchanged; StartCallTask turns a null peer into an
        // empty string.
        this.activity.runOnUiThread(new StartCallTask(this, peer, video));
    }

    @android.webkit.JavascriptInterface
    public void startRing() {
        if (!this.activity.isCurrentPageAllowed()) {
            return;
        }
        this.activity.runOnUiThread(new CallActionTask(this, 4));
    }

    @android.webkit.JavascriptInterface
    public void stopRing() {
        if (!this.activity.isCurrentPageAllowed()) {
            return;
        }
        // Code 5 has no case of its own and reaches the default stop branch.
        this.activity.runOnUiThread(new CallActionTask(this, 5));
    }

    @android.webkit.JavascriptInterface
    public void stopVibrate() {
        if (!this.activity.isCurrentPageAllowed()) {
            return;
        }
        this.activity.runOnUiThread(new CallActionTask(this, 0));
    }

    @android.webkit.JavascriptInterface
    public void vibrate() {

        if (!this.activity.isCurrentPageAllowed()) {
            return;
        }
        this.activity.runOnUiThread(new CallActionTask(this, 1));

    }
}
