/*
 * One receiver class serves three broadcasts, chosen by type. Type 0 finishes the activity's
 * tracked download. Type 1 calls the page's hangup hook. Any other value forwards to a
 * ServiceHangupHandler. The payload must be the object type that matches, or the cast fails.
 */
package R;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorrozo.chat.MainActivity;

import handlers.ServiceHangupHandler;

public final class MainBroadcastReceiver extends BroadcastReceiver {

    public final int type;
    public final Object payload;

    public MainBroadcastReceiver(int type, Object payload) {
        this.type = type;
        this.payload = payload;
    }

    @Override public void onReceive(Context ctx, Intent intent) {
        if (this.type == 0) {
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            if (id == -1) return;
            MainActivity a = (MainActivity) this.payload;
            long known = a.downloadId;
            // If the field holds -1, the id saved under auto_update_dlid is compared instead.
            if (known == -1) {
                known = a.getSharedPreferences("lorrozo_prefs", Context.MODE_PRIVATE)
                        .getLong("auto_update_dlid", -1);
            }
            if (id != known) return;
            // Cleared before handling, so the field no longer holds the finished id.
            a.downloadId = -1;
            a.handleDownloadStatus(id);
        } else if (this.type == 1) {
            ((MainActivity) this.payload).runScript("window.__onServiceHangup && window.__onServiceHangup();");
        } else {
            ((ServiceHangupHandler) this.payload).onBroadcastReceived();
        }
    }
}
