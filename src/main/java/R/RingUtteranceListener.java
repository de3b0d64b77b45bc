/*
 * Receives speech-engine progress. On completion, or on the error callback that carries an error
 * code, it posts an UtteranceDoneTask to the UI thread, so the repeat decision happens there under
 * the controller's lock.
 */
package R;

import android.speech.tts.UtteranceProgressListener;

public final class RingUtteranceListener extends UtteranceProgressListener {
    public final RingController owner;

    public RingUtteranceListener(RingController owner) {
        this.owner = owner;
    }

    @Override
    public final void onDone(String utteranceId) {

        this.owner.activity.runOnUiThread(new UtteranceDoneTask(this, 1));

    }

    @Override
    public final void onError(String utteranceId) {
    }

    @Override
    public final void onError(String utteranceId, int errorCode) {

        this.owner.activity.runOnUiThread(new UtteranceDoneTask(this, 0));

    }

    @Override
    public final void onStart(String utteranceId) {
    }
}
