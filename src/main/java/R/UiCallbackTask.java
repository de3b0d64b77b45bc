/*
 * Runs UI-thread follow-ups for two owners. Kinds 0 and 1 pass arg to the activity's
 * notifyBioResult, and CryptoInitTask uses them for encrypt and decrypt setup failures. Any other
 * kind treats arg as a TextToSpeech init status for a RingController. Under the controller's lock,
 * a status of 0 configures the engine and speaks if still ringing, while any other status discards
 * the engine and plays the ringtone instead.
 */
package R;

import android.speech.tts.TextToSpeech;

import com.lorrozo.chat.MainActivity;

import java.util.Locale;

public final class UiCallbackTask implements Runnable {
    public final int kind;
    public final Object owner;
    public final int arg;

    public UiCallbackTask(Object owner, int arg, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.arg = arg;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                MainActivity activity = (MainActivity) this.owner;
                activity.notifyBioResult(this.arg);
                break;
            case 1:
                MainActivity activity2 = (MainActivity) this.owner;
                activity2.notifyBioResult(this.arg);
                break;
            default:
                RingController ctl = (RingController) this.owner;
                // TextToSpeech.SUCCESS is 0, so every non-zero status counts as a failed start.
                int mode = this.arg;
                Object ringLock = ctl.lock;
                // This is the controller's own lock, so tts and ringing change atomically with
                // respect to other code that locks it.
                synchronized (ringLock) {
                    if (mode == 0) {
                        ctl.tts.setLanguage(Locale.CHINESE);
                        ctl.tts.setSpeechRate(1.0f);
                        ctl.tts.setPitch(1.0f);
                        // The listener gets the controller, so progress events can act on the same
                        // ring state.
                        ctl.tts.setOnUtteranceProgressListener(new RingUtteranceListener(ctl));
                        // The alert is spoken only if ringing is still active once the engine is
                        // ready, since it may have stopped during initialisation.
                        if (ctl.ringing) {
                            ctl.speakRingAlert();
                        }
                    } else {
                        // Text-to-speech failed to start: release it and fall back to the ringtone
                        try {
                            TextToSpeech tts = ctl.tts;
                            if (tts != null) {
                                // The field is cleared before stop and shutdown, so other code
                                // sees no engine even if those calls throw.
                                ctl.tts = null;
                                try {
                                    tts.stop();
                                } catch (Exception e) {
                                }
                                tts.shutdown();
                            }
                        } catch (Exception e) {
                        }
                        // Ringing is cleared before the ringtone starts, so no spoken alert is
                        // triggered for this ring.
                        ctl.ringing = false;
                        ctl.startRingtone();
                    }
                }
                break;
        }
    }
}
