/*
 * Runs a sticky foreground service that holds a partial wake lock and schedules two KeepAliveTask
 * runnables on a main-thread handler. Each create or start command posts the poll task after 500
 * ms and the watchdog after 3 s, first removing pending copies so repeated starts do not stack
 * them; later poll spacing goes through scheduleNextPoll. The static running and instance fields
 * expose the live service to other code, and the alert fields hold the player, vibrator and CPU
 * wake lock that stopAlert releases. When the task is swiped away, an alarm asks BootReceiver to
 * restart it shortly after.
 */
package com.lorrozo.chat;

import compat.ForegroundCompat;

import support.ChannelHelper;

import R.NotificationHelper;
import R.KeepAliveTask;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;


import notification.NotificationBuilderCompat;

/**
 * 后台保活服务：以前台通知保持进程，并定时调度轮询与看门狗任务。
 */
public class KeepAliveService extends Service {

    /**
     * 轮询任务由 {@link #scheduleNextPoll} 每 20 分钟重排一次。
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Both tasks get this service and an index, 0 here and 1 for the watchdog; posted on the
     * main-looper handler, they run on the main thread.
     */
    public final KeepAliveTask pollTask = new KeepAliveTask(this, 0);

    /**
     * stopAlert releases each of these and sets it back to null, so a second call does nothing.
     */
    public MediaPlayer player = null;
    public Vibrator vibrator = null;
    public PowerManager.WakeLock cpuWakeLock = null;
    /**
     * Kept apart from cpuWakeLock: stopAlert leaves it held, and only onDestroy releases it.
     */
    public PowerManager.WakeLock callWakeLock = null;
    // 强提醒：记录开始时间与媒体标识
    public long alertTime = 0;
    public String alertTag = null;

    /** 看门狗任务 */
    public final KeepAliveTask watchdogTask = new KeepAliveTask(this, 1);

    /**
     * Set on create and on every start command, cleared in onDestroy; SyncReceiver reads running
     * to skip its own sync.
     */
    public static volatile boolean running = false;
    public static KeepAliveService instance = null;
    public static volatile boolean pollScheduled;

    /**
     * From O the start goes through compat.Api26Helper, below O a plain startService is used; any
     * failure is swallowed.
     */
    public static void startService(Context context) {
        try {
            Intent intent = new Intent(context, KeepAliveService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                compat.Api26Helper.startForegroundService(context, intent);
            } else {
                context.startService(intent);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Creates one non-reference-counted partial wake lock lazily, so the calls from both onCreate
     * and onStartCommand acquire it at most once and a single release frees it. acquire without a
     * timeout keeps it held until onDestroy.
     */
    public final void acquireCallWakeLock() {
        try {
            if (callWakeLock == null) {
                PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                if (pm == null) return;
                callWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "lorrozo:call_poll");
                callWakeLock.setReferenceCounted(false);
            }
            if (!callWakeLock.isHeld()) {
                callWakeLock.acquire();
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Removing before posting replaces any pending poll, so calling this repeatedly still leaves a
     * single run queued.
     */
    public final void scheduleNextPoll() {
        handler.removeCallbacks(pollTask);
        handler.postDelayed(pollTask, 1200000L);
    }

    /**
     * Runs on every create and start command, reposting the same minimal ongoing notification each
     * time.
     */
    public final void showForegroundNotification() {
        Intent launch = new Intent(this, MainActivity.class);
        launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        int piFlags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            piFlags |= PendingIntent.FLAG_IMMUTABLE;
        }
        // Request code 1001 keeps this extra-less PendingIntent apart from the message
        // notification's code 0, whose room link FLAG_UPDATE_CURRENT would otherwise drop.
        PendingIntent contentPi = PendingIntent.getActivity(this, 1001, launch, piFlags);

        NotificationBuilderCompat builder = new NotificationBuilderCompat(this, "keepalive");
        builder.notification.icon = android.R.drawable.ic_dialog_info;
        builder.contentTitle = NotificationBuilderCompat.limitLength("私密群聊运行中");
        builder.contentText = NotificationBuilderCompat.limitLength("已开启消息守护 · 后台保持接收新消息与 @ 提醒");
        builder.contentIntent = contentPi;
        builder.setFlag(Notification.FLAG_ONGOING_EVENT, true);
        builder.setFlag(Notification.FLAG_ONLY_ALERT_ONCE, true);
        // The minimum priority keeps the ongoing notification as unobtrusive as possible.
        builder.priority = Notification.PRIORITY_MIN;
        Notification notification = builder.build();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ForegroundCompat.startForegroundCompat(this, notification);
        } else {
            // Below Q the id 1001 is used, apart from the call service's 3001 and the message
            // notification's 8801.
            startForeground(1001, notification);
        }
    }

    /**
     * 停止强提醒：释放播放器、振动与 CPU WakeLock，并取消提醒通知。
     */
    public final void stopAlert() {
        // The markers are reset first, then each resource is released in its own try so one
        // failure does not skip the rest.
        alertTag = null;
        alertTime = 0;
        try {
            if (player != null) { player.stop(); player.release(); }
        } catch (Throwable ignored) {} player = null;
        try { if (vibrator != null) vibrator.cancel(); } catch (Throwable ignored) {} vibrator = null;
        try { if (cpuWakeLock != null && cpuWakeLock.isHeld()) cpuWakeLock.release(); } catch (Throwable ignored) {} cpuWakeLock = null;
        try {
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm != null) nm.cancel(2003);
        } catch (Throwable ignored) {}
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        instance = this;
        running = true;

        // 创建消息渠道
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm != null) {
                NotificationChannel keepAliveChannel = ChannelHelper.getKeepAliveChannel(nm);
                if (keepAliveChannel == null) {
                    keepAliveChannel = ChannelHelper.createKeepAliveChannel();
                    ChannelHelper.setKeepAliveDescription(keepAliveChannel);
                    ChannelHelper.setChannelVisibility(keepAliveChannel);
                    keepAliveChannel.setSound(null, null);
                    ChannelHelper.setChannelStyle(keepAliveChannel);
                    nm.createNotificationChannel(keepAliveChannel);
                }

                NotificationChannel backgroundChannel = ChannelHelper.getBackgroundChannel(nm);
                if (backgroundChannel == null) {
                    backgroundChannel = ChannelHelper.createBackgroundChannel();
                    NotificationHelper.setBackgroundChannelDescription(backgroundChannel);
                    ChannelHelper.setChannelVisibility(backgroundChannel);
                    backgroundChannel.setSound(null, null);
                    nm.createNotificationChannel(backgroundChannel);
                }

                NotificationChannel callRingChannel = ChannelHelper.getCallRingChannel(nm);
                if (callRingChannel == null) {
                    callRingChannel = ChannelHelper.createCallRingChannel();
                    ChannelHelper.setCallSound(callRingChannel);
                    ChannelHelper.setCallLights(callRingChannel);
                    ChannelHelper.setCallRingtone(callRingChannel);
                    nm.createNotificationChannel(callRingChannel);
                }
            }
        }

        // The service is promoted to the foreground before the wake lock is taken and the tasks
        // are posted.
        showForegroundNotification();
        acquireCallWakeLock();

        handler.removeCallbacks(pollTask);
        handler.postDelayed(pollTask, 500L);

        // 启动看门狗
        handler.removeCallbacks(watchdogTask);
        handler.postDelayed(watchdogTask, 3000L);
    }

    @Override
    public final void onDestroy() {
        // Flags go first, then both tasks are removed so no handler callback runs against the
        // destroyed service; the call wake lock is released last.
        running = false;
        instance = null;
        handler.removeCallbacks(pollTask);
        handler.removeCallbacks(watchdogTask);
        stopAlert();
        try {
            if (callWakeLock != null && callWakeLock.isHeld()) {
                callWakeLock.release();
            }
        } catch (Throwable ignored) {}
        callWakeLock = null;
        super.onDestroy();
    }

    /**
     * 任务被移除时，用闹钟在 3 秒后通过 BootReceiver 重新拉起服务。
     */
    @Override
    public final void onTaskRemoved(Intent rootIntent) {
        try {
            AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
            if (am != null) {
                Intent restart = new Intent(this, BootReceiver.class);
                restart.setAction("com.lorrozo.chat.ACTION_RESTART_SERVICE");
                int piFlags = PendingIntent.FLAG_UPDATE_CURRENT;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    piFlags |= PendingIntent.FLAG_IMMUTABLE;
                }
                // Request code 1024 keeps this broadcast PendingIntent apart from the service's
                // others.
                PendingIntent pending = PendingIntent.getBroadcast(this, 1024, restart, piFlags);
                // Wall-clock time matches RTC_WAKEUP: now plus 3000 ms.
                long triggerAt = System.currentTimeMillis() + 3000L;
                // From S an exact alarm is used only if canScheduleExactAlarms allows it;
                // otherwise, and before S, setAndAllowWhileIdle may fire later than 3 s. Both
                // variants may fire while the device idles.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (am.canScheduleExactAlarms()) {
                        am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pending);
                    } else {
                        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pending);
                    }
                } else {
                    am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pending);
                }
            }
        } catch (Throwable ignored) {}
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public final IBinder onBind(Intent intent) { return null; }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // Repeats the onCreate setup because repeated startService calls and sticky restarts reach
        // here without a new onCreate. On a first start both methods run, and the removals leave
        // one pending poll and one watchdog.
        instance = this;
        running = true;
        showForegroundNotification();
        acquireCallWakeLock();
        handler.removeCallbacks(pollTask);
        handler.postDelayed(pollTask, 500L);
        // 重新启动看门狗
        handler.removeCallbacks(watchdogTask);
        handler.postDelayed(watchdogTask, 3000L);
        // A sticky restart arrives with a null intent, which this method never reads.
        return START_STICKY;
    }
}
