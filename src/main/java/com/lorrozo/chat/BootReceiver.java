package com.lorrozo.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 开机或保活服务被移除后的闹钟到点时，重新拉起 KeepAliveService。
 */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_BOOT_COMPLETED.equals(action) || "com.lorrozo.chat.ACTION_RESTART_SERVICE".equals(action)) {
            KeepAliveService.startService(context);
        }
    }
}
