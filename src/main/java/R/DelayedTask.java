/*
 * Runnable whose kind picks its job: kind 0 performs one repeat step of the MessageAlerter alert
 * loop, and any other kind calls c() on k_2.a() inside a trace section when k_2.j is set.
 */
package R;

import androidx.emoji2.text.k_2;

import trace.TraceHelper;

public final class DelayedTask implements Runnable {
    /**
     * Fixed at construction; 0 selects the alert-repeat branch and every other value selects the
     * default branch.
     */
    public final int kind;

    public DelayedTask(int kind) {
        this.kind = kind;
    }

    @Override
    public final void run() {
        boolean configured = false;
        switch (this.kind) {
            case 0:
                // stopAlert clears repeating, so a run that starts after a stop plays nothing and
                // does not reschedule.
                if (MessageAlerter.repeating) {
                    MessageAlerter.playAlert(false);
                    // With repeatCount 2 on entry, this plays, drops the count to 1 and reposts
                    // itself 30 s later; with 1 it drops to 0 and ends the loop.
                    int remaining = MessageAlerter.repeatCount - 1;
                    MessageAlerter.repeatCount = remaining;
                    if (remaining > 0) {
                        MessageAlerter.handler.postDelayed(MessageAlerter.repeatTask, 30000);
                        return;
                    } else {
                        MessageAlerter.repeating = false;
                        return;
                    }
                }
                return;
            default:
                try {
                    TraceHelper.beginSection("EmojiCompat.EmojiCompatInitializer.run");
                    if (k_2.j != null) {
                        configured = true;
                    }
                    if (configured) {
                        k_2.a().c();
                        return;
                    }
                    return;
                } finally {
                    TraceHelper.endSection();
                }
        }
    }
}
