/*
 * Starts the call foreground service with the peer and video flag, then applies the activity's
 * picture-in-picture parameters for an active call. It runs on the UI thread after
 * RingController.startCallSession posts it.
 */
package R;

import android.content.Intent;
import android.os.Build;

import com.lorrozo.chat.CallForegroundService;
import com.lorrozo.chat.MainActivity;

import compat.Api26Helper;

public final class StartCallTask implements Runnable {
    public final RingController owner;
    public final String peer;
    public final boolean video;

    public StartCallTask(RingController owner, String peer, boolean video) {

        this.owner = owner;
        this.peer = peer;
        this.video = video;

    }

    @Override
    public final void run() {
        boolean isVideo = this.video;
        MainActivity mainActivity = this.owner.activity;
        try {
            boolean serviceRunning = CallForegroundService.isRunning;
            try {
                Intent intent = new Intent(mainActivity, CallForegroundService.class);
                intent.setAction("com.lorrozo.chat.ACTION_CALL_START");
                // A null peer is sent as an empty string, so the extra is always present.
                intent.putExtra("peer", this.peer != null ? this.peer : "");
                intent.putExtra("video", isVideo);
                // From API 26 the start goes through Api26Helper.startForegroundService; older
                // releases use a plain startService, and the inner catch absorbs failures from
                // either.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Api26Helper.startForegroundService(mainActivity, intent);
                } else {
                    mainActivity.startService(intent);
                }
            } catch (Throwable e) {
            }
        } catch (Throwable e) {
            return;
        }
        // The PiP parameters are applied even if starting the service failed
        try {
            // Called with true here and with false by the session-end action.
            MainActivity.applyPipParams(mainActivity, true);
        } catch (Throwable e) {
        }
    }
}
