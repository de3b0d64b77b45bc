/*
 * Runs one background sync from a broadcast when the keep-alive service is not running and a token
 * exists. goAsync keeps the broadcast alive past onReceive; each early exit and the catch call
 * finish directly, while the started PushTask thread is handed the PendingResult.
 */
package com.lorrozo.chat;

import R.PushTask;
import R.PermissionGuide;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Calendar;

/** 无保活服务运行时，通过广播在后台线程触发一次同步 */
public class SyncReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        final PendingResult pending = goAsync();
        try {
            SharedPreferences prefs = context.getSharedPreferences("lorrozo_prefs", Context.MODE_PRIVATE);
            String authToken = PermissionGuide.getToken(context);
            if (authToken.isEmpty()) { pending.finish(); return; }

            // 保活服务运行中时由服务负责同步
            if (KeepAliveService.running) { pending.finish(); return; }

            boolean nightEnabled = prefs.getBoolean("night_reminder_enabled", true);
            int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            // Quiet hours here span 20:00 to 07:59, wider than the 22-to-7 window in
            // JpushReceiver; at 21:00 with night reminders off, the sync is skipped.
            if ((hour < 8 || hour >= 20) && !nightEnabled) {
                pending.finish();
                return;
            }

            final String lastSync = prefs.getString("last_sync", "");
            final String token = authToken;
            final SharedPreferences fPrefs = prefs;
            final Context fContext = context;
            new Thread(new PushTask(this, lastSync, token, fPrefs, fContext, pending, 1)).start();
        } catch (Exception ignored) {
            pending.finish();
        }
    }

    public static final int DEFAULT_FLAGS = 0;
}
