/*
 * Holds the process in the foreground for the length of a call, with an ongoing notification
 * offering return-to-call and hang-up actions. A start command stores the peer name and video flag
 * in static fields, rebuilds the notification from them and promotes the service, declaring a
 * microphone type on Q and later, plus camera when permitted. ACTION_STOP or removal of the task
 * clears isRunning, drops the foreground notification and stops the service. The volatile static
 * fields let other threads read the current call state without a reference to the service.
 */
package com.lorrozo.chat;

import compat.ForegroundCompat;

import support.KeyStoreCompat;
import support.ChannelHelper;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.content.pm.ServiceInfo;

import notification.NotificationAction;
import notification.NotificationBuilderCompat;

/**
 * 通话前台服务。
 *
 * 通话期间以前台服务保持进程，并发一个不可滑除的通知，
 * 提供“返回通话”和“挂断”两个操作。
 */
public class CallForegroundService extends Service {

    /**
     * Any action other than ACTION_STOP, including a missing one, is handled as a start.
     */
    public static final String ACTION_START = "com.lorrozo.chat.ACTION_CALL_START";
    public static final String ACTION_STOP = "com.lorrozo.chat.ACTION_CALL_STOP";
    public static final String EXTRA_PEER = "peer";
    public static final String EXTRA_VIDEO = "video";

    /** 标记当前是否有通话在进行。 */
    public static volatile boolean isRunning = false;
    /**
     * Kept across commands: a start intent without EXTRA_PEER leaves the previous name in place.
     */
    public static volatile String peerName = "";
    /**
     * Starts as true, and because the current value is passed as the getBooleanExtra default, a
     * start without EXTRA_VIDEO keeps the last call type.
     */
    public static volatile boolean videoCall = true;

    @Override
    public final void onCreate() {
        super.onCreate();
        // Channels exist only from O on; the call channel is created once with its sound cleared,
        // and any failure is swallowed so onCreate still completes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                NotificationManager nm = getSystemService(NotificationManager.class);
                if (nm != null && ChannelHelper.getCallChannel(nm) == null) {
                    NotificationChannel callCh = ChannelHelper.createCallChannel();
                    ChannelHelper.setChannelStyle(callCh);
                    ChannelHelper.setChannelVisibility(callCh);
                    callCh.setSound(null, null);
                    nm.createNotificationChannel(callCh);
                }
            } catch (Throwable ignored) {}
        }
    }

    @Override
    public final IBinder onBind(Intent intent) { return null; }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is treated as a start, so the notification is rebuilt from the static
        // fields left by the last call.
        String action = intent == null ? ACTION_START : intent.getAction();
        if (ACTION_STOP.equals(action)) {
            // Cleared before the teardown calls, so readers see the call as ended even if those
            // calls throw.
            isRunning = false;
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    KeyStoreCompat.stopForegroundNotification(this);
                } else {
                    stopForeground(true);
                }
            } catch (Throwable ignored) {}
            stopSelf();
            // START_NOT_STICKY keeps the system from recreating the service after an explicit
            // stop.
            return START_NOT_STICKY;
        }

        if (intent != null) {
            String p = intent.getStringExtra(EXTRA_PEER);
            if (p != null) peerName = p;
            videoCall = intent.getBooleanExtra(EXTRA_VIDEO, videoCall);
        }
        isRunning = true;

        Intent launch = new Intent(this, MainActivity.class);
        launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        int piFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // Distinct request codes, 10 here and 11 for hang-up, keep the two PendingIntents
        // separate.
        PendingIntent contentPi = PendingIntent.getActivity(this, 10, launch, piFlags);

        // 挂断按钮：向本应用发送挂断广播。
        Intent hangupIntent = new Intent("com.lorrozo.chat.ACTION_CALL_HANGUP");
        hangupIntent.setPackage(getPackageName());
        PendingIntent hangupPi = PendingIntent.getBroadcast(this, 11, hangupIntent, piFlags);

        // For example, an empty peerName gives the title 正在与 对方 连麦.
        String title = peerName.isEmpty() ? "对方" : peerName;
        NotificationBuilderCompat builder = new NotificationBuilderCompat(this, "call_ongoing");
        builder.notification.icon = android.R.drawable.ic_menu_call;
        builder.contentTitle = NotificationBuilderCompat.limitLength("正在与 " + title + " 连麦");
        builder.contentText = NotificationBuilderCompat.limitLength(videoCall ? "视频通话中 · 点击返回通话"
                : "语音通话中 · 点击返回通话");
        builder.contentIntent = contentPi;
        builder.actions.add(new NotificationAction("返回通话", contentPi));
        builder.actions.add(new NotificationAction("挂断", hangupPi));
        builder.setFlag(Notification.FLAG_ONGOING_EVENT, true);
        // FLAG_ONLY_ALERT_ONCE stops each repeated start command, which reposts the notification,
        // from alerting again.
        builder.setFlag(Notification.FLAG_ONLY_ALERT_ONCE, true);
        // The ongoing call stays quiet and hides details on the lock screen.
        builder.priority = Notification.PRIORITY_LOW;
        builder.visibility = Notification.VISIBILITY_PRIVATE;
        Notification notification = builder.build();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // 带类型启动前台服务：microphone，视频通话且已授予相机权限时再加上 camera。
            int type = ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
            try {
                // A failing permission check is swallowed and leaves the type as microphone only.
                if (videoCall && checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    type |= ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA;
                }
            } catch (Throwable ignored) {}
            // The combined mask is passed on; a voice call or a denied camera yields microphone
            // alone, a video call with camera granted yields both bits.
            ForegroundCompat.startForegroundWithType(this, notification, type);
        } else {
            // Below Q no type is declared and the notification id is 3001, apart from the
            // keep-alive service's 1001.
            startForeground(3001, notification);
        }

        // START_STICKY 让系统在内存压力下回收后能重建通话服务;但系统重建时 intent==null，
        // 服务仍会以“正在通话”继续前台保活。
        return START_STICKY;
    }

    /**
     * 用户划走任务时停止前台通知并退出服务。
     */
    @Override
    public final void onTaskRemoved(Intent rootIntent) {
        // Same teardown as ACTION_STOP, so swiping the app away also ends the call state.
        isRunning = false;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                KeyStoreCompat.stopForegroundNotification(this);
            } else {
                stopForeground(true);
            }
        } catch (Throwable ignored) {}
        stopSelf();
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public final void onDestroy() {
        // Cleared here as well, so a destroy not preceded by a stop command still resets the flag.
        isRunning = false;
        super.onDestroy();
    }
}
