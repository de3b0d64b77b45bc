/*
 * Forwards the TextToSpeech initialization status to the UI thread by posting a UiCallbackTask
 * built with the controller, the status and the code 2.
 */
package R;

import android.speech.tts.TextToSpeech;

public final class TtsInitListener implements TextToSpeech.OnInitListener {
    public final RingController owner;

    public TtsInitListener(RingController owner) {
        this.owner = owner;

    }

    @Override
    public final void onInit(int status) {

        RingController controller = this.owner;
        UiCallbackTask task = new UiCallbackTask(controller, status, 2);
        controller.activity.runOnUiThread(task);

    }
}
