/*
 * Repeats the ring alert after each spoken alert ends, so the speech keeps looping until
 * stopRinging clears ringing.
 */
package R;

public final class UtteranceDoneTask implements Runnable {
    public final int action;
    public final RingUtteranceListener owner;
    // 0 = after an utterance error, default = after an utterance finished;
    // both repeat the ring alert while still ringing.

    public UtteranceDoneTask(RingUtteranceListener owner, int action) {
        this.action = action;
        this.owner = owner;
    }

    /**
     * Checks ringing under the controller's lock, so a stop that ran first is seen and no new
     * alert starts after it.
     */
    private final void flushRingSpeech() {
        RingUtteranceListener listener = this.owner;
        synchronized (listener.owner.lock) {
            RingController controller = listener.owner;
            if (controller.ringing) {
                controller.speakRingAlert();
            }
        }

    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                flushRingSpeech();
                return;
            // Same check for the finished case. Each new speak uses QUEUE_FLUSH, so a repeat
            // replaces anything still queued instead of stacking.
            default:
                RingUtteranceListener listener = this.owner;
                synchronized (listener.owner.lock) {
                    RingController controller = listener.owner;
                    if (controller.ringing) {
                        controller.speakRingAlert();
                    }
                }

                return;
        }
    }
}
