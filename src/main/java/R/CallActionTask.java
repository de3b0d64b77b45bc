/*
 * Runs one call-related action on the UI thread, chosen by the integer code that a RingController
 * bridge method passes in when it posts the task. The vibration actions use the system Vibrator.
 * The picture-in-picture and session-end actions go through the activity and
 * CallForegroundService. The ring actions take the controller's lock before touching its shared
 * ringing, TTS and player state.
 */
package R;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;

import com.lorrozo.chat.CallForegroundService;
import com.lorrozo.chat.MainActivity;

import compat.Api26Helper;

public final class CallActionTask implements Runnable {
    public final int action;
    public final RingController owner;
    // 0 = stopVibrate, 1 = vibrate, 2 = enterPip, 3 = endCallSession,
    // 4 = startRing, default = stopRing.

    public CallActionTask(RingController owner, int action) {
        this.action = action;
        this.owner = owner;
    }

    /**
     * Starts a ring for action 4. stopRinging runs first so earlier speech, any ringtone player
     * and a raised volume are cleared. ringing is set true only afterwards, because stopRinging
     * resets it to false. The TTS engine is built once and then reused, and it reports
     * initialization through TtsInitListener.
     */
    private final void initTts() {

        RingController controller = this.owner;
        synchronized (controller.lock) {
            try {
                controller.stopRinging();
                controller.ringing = true;
                if (controller.tts == null) {
                    try {
                        controller.tts = new TextToSpeech(controller.activity, new TtsInitListener(controller));
                    } catch (Exception e) {
                    }
                }
                // Fall back to the system ringtone when no TTS engine could be created
                if (controller.tts != null) {
                    controller.speakRingAlert();
                } else {
                    controller.startRingtone();
                }
            } catch (Exception e) {
            }
        }

    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0: {
                RingController controller = this.owner;
                try {
                    // Cancels whatever vibration is running, including the repeating pattern
                    // started by action 1.
                    Vibrator vibrator = (Vibrator) controller.activity.getSystemService(Context.VIBRATOR_SERVICE);
                    if (vibrator != null) {
                        vibrator.cancel();
                    }
                } catch (Exception e) {
                }

                return;
            }
            case 1: {
                RingController controller = this.owner;
                try {
                    Vibrator vibrator = (Vibrator) controller.activity.getSystemService(Context.VIBRATOR_SERVICE);
                    if (vibrator != null && vibrator.hasVibrator()) {
                        // Values are milliseconds: no initial delay, then three 600 ms pulses
                        // separated by 250 ms pauses.
                        long[] pattern = new long[]{0, 600, 250, 600, 250, 600};
                        int sdk = Build.VERSION.SDK_INT;
                        if (sdk >= Build.VERSION_CODES.O) {
                            vibrator.vibrate(Api26Helper.createWaveform(pattern));
                        } else {
                            // Repeat index 0 loops the whole pattern until action 0 cancels it.
                            vibrator.vibrate(pattern, 0);
                        }
                    }
                } catch (Exception e) {
                }


                return;
            }
            case 2: {
                RingController controller = this.owner;
                try {
                    // enterPip posts this action only after isPipSupported returned true.
                    controller.activity.enterPictureInPicture();
                } catch (Throwable e) {
                }

                return;
            }
            case 3: {
                RingController controller = this.owner;
                try {
                    Context context = controller.activity;
                    try {
                        // Cleared before the stop intent is sent, so the flag reads false even if
                        // startService throws.
                        CallForegroundService.isRunning = false;
                        Intent intent = new Intent(context, CallForegroundService.class);
                        intent.setAction("com.lorrozo.chat.ACTION_CALL_STOP");
                        context.startService(intent);
                    } catch (Throwable e) {
                    }

                    // Runs whether or not the stop intent went out, because the inner catch
                    // absorbs service errors. StartCallTask makes the same call with true.
                    MainActivity.applyPipParams(controller.activity, false);
                } catch (Throwable e) {
                }


                return;
            }
            case 4:
                initTts();
                return;
            default: {
                RingController controller = this.owner;
                // Holding the lock keeps a speech-done callback, which re-speaks only while
                // ringing is true, from interleaving with the stop.
                synchronized (controller.lock) {
                    controller.stopRinging();
                }

                return;
            }
        }
    }
}
