/*
 * Performs one of two service jobs on the KeepAliveService. Kind 0 polls: unless it is quiet hours
 * with night reminders off, or the user has no token, it starts an OfflineSyncTask on a new thread
 * from the last sync time, and it asks the service to schedule the next poll. Any other kind is a
 * watchdog: it stops the alert when a poll is already scheduled, or else starts a NetworkTask with
 * the token. It then reposts itself to run again in 10 seconds.
 */
package R;

import android.content.SharedPreferences;
import android.content.Context;

import com.lorrozo.chat.KeepAliveService;

import java.util.Calendar;

public final class KeepAliveTask implements Runnable {
    public final int kind;
    public final KeepAliveService service;

    public KeepAliveTask(KeepAliveService service, int kind) {
        this.kind = kind;
        this.service = service;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                KeepAliveService service = this.service;
                SharedPreferences preferences = service.getSharedPreferences("lorrozo_prefs", Context.MODE_PRIVATE);
                // A missing preference counts as enabled, so night syncing is on by default.
                boolean nightReminderEnabled = preferences.getBoolean("night_reminder_enabled", true);
                int hourOfDay = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                // Between 22:00 and 07:00 a sync only runs when night reminders are enabled
                if ((hourOfDay < 22 && hourOfDay >= 7) || nightReminderEnabled) {
                    // For example, at hour 23 with reminders off the sync is skipped, while at
                    // hour 9 it runs whatever the setting.
                    SharedPreferences sharedPreferences = service.getSharedPreferences("lorrozo_prefs", Context.MODE_PRIVATE);
                    String authToken = PermissionGuide.getToken(service);
                    // An empty token skips the network work entirely.
                    if (!authToken.isEmpty()) {
                        String lastSyncTimestamp = sharedPreferences.getString("last_sync", "");
                        OfflineSyncTask offlineSyncTask = new OfflineSyncTask(service, lastSyncTimestamp, authToken, sharedPreferences);
                        new Thread(offlineSyncTask).start();
                    } else {
                        service.scheduleNextPoll();
                    }
                } else {
                    service.scheduleNextPoll();
                }
                service.scheduleNextPoll();
                return;
            default:
                KeepAliveService watchdogService = this.service;
                // This is a static flag on the service, read here without any synchronisation.
                if (KeepAliveService.pollScheduled) {
                    watchdogService.stopAlert();
                } else {
                    String alertToken = PermissionGuide.getToken(watchdogService);
                    if (!alertToken.isEmpty()) {
                        NetworkTask alertTask = new NetworkTask(watchdogService, 0, alertToken);
                        new Thread(alertTask).start();
                    }
                }
                // The pending watchdog is removed before reposting, so at most one queued copy of
                // it exists on this handler.
                watchdogService.handler.removeCallbacks(watchdogService.watchdogTask);
                watchdogService.handler.postDelayed(watchdogService.watchdogTask, 10000L);
        }
    }
}
