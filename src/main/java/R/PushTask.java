/*
 * Runs one of two jobs chosen by kind. Kind 0 turns a summary pushed by the page into a WebBridge
 * notification when MessageAlerter.play allows it. Any other kind does an offline sync. It fetches
 * what was missed since a given time using a bearer token, then stores the returned server time
 * under last_sync. It then shows either a call notification or a message summary, and finally
 * finishes the broadcast's PendingResult. The untyped fields hold different things per kind and
 * are cast in run, so a constructor call must put each value in the slot its kind reads.
 */
package R;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import support.ChannelHelper;
import notification.NotificationBuilderCompat;

import com.lorrozo.chat.MainActivity;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PushTask implements Runnable {
    /**
     * Selects the branch in run: 0 for the page summary, and any other value for the offline sync.
     */
    public final int kind;
    /**
     * Object slots are cast in run. For kind 0, prefs, context and pendingResult carry the title,
     * text and room id. For the sync they carry SharedPreferences, Context and
     * BroadcastReceiver.PendingResult.
     */
    public final Object context;
    /**
     * Carries the alert key for kind 0 and the bearer token for the sync.
     */
    public final String mode;
    public final Object own;
    public final Object pendingResult;
    public final Object prefs;
    /**
     * Carries the summary type for kind 0, where only "mention" counts as a mention. For the sync
     * it carries the last sync time, and an empty value sends no since parameter.
     */
    public final String since;

    /**
     * Argument order differs from field order. WebBridge.pushSummary relies on this order.
     */
    public PushTask(Object own, String since, String mode, Object prefs, Object context, Object pendingResult, int kind) {
        this.kind = kind;
        this.own = own;
        this.since = since;
        this.mode = mode;
        this.prefs = prefs;
        this.context = context;
        this.pendingResult = pendingResult;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0: {
                // Summary pushed from the page: notify only when MessageAlerter allows it.
                String title = (String) this.prefs;
                String text = (String) this.context;
                String roomId = (String) this.pendingResult;
                WebBridge webBridge = (WebBridge) this.own;
                try {
                    // The flag is true only when the type equals "mention". A null type gives
                    // false rather than an exception, because equals is called on the literal.
                    if (MessageAlerter.play(webBridge.own, "mention".equals(this.since), this.mode)) {
                        webBridge.showNotification(title, text, roomId);
                    }
                } catch (Throwable unused) {
                }
                return;
            }
            default: {
                // Offline sync: fetch what was missed since the last sync and show one notification.
                String title = "";
                // Stays null unless a 200 response parses far enough, so last_sync is only
                // overwritten after a successful read.
                String serverTime = null;
                String callTitle = "";
                String callRoomId = "";
                // Sums the missed items; when it is zero and there is no pending call, no
                // notification is posted.
                int count = 0;
                HttpURLConnection connection = null;
                try {
                    // Example: an empty since gives the bare URL, while since "123" appends
                    // "?since=123".
                    String url = "https://www.samplechat.example/api/push/offline-sync"
                            + (this.since.isEmpty() ? "" : "?since=".concat(this.since));
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    // Connecting and each read are limited to 8 s, so a stalled server fails into
                    // the catch instead of blocking this thread.
                    connection.setConnectTimeout(8000);
                    connection.setReadTimeout(8000);
                    connection.setRequestMethod("GET");
                    connection.setRequestProperty("Authorization", "Bearer " + this.mode);
                    connection.setRequestProperty("Cache-Control", "no-store");
                    // Any status other than 200 leaves the counts at zero and serverTime null, so
                    // nothing is stored or shown and only finish runs.
                    if (connection.getResponseCode() == 200) {
                        InputStream inputStream = connection.getInputStream();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                        StringBuilder body = new StringBuilder();
                        String line;
                        // readLine drops line breaks, and JSON treats them as whitespace, so
                        // joining the lines unchanged keeps the body parseable.
                        while ((line = reader.readLine()) != null) {
                            body.append(line);
                        }
                        reader.close();
                        JSONObject root = new JSONObject(body.toString());
                        // Read before any other field, so a failure later in parsing still lets
                        // this value be stored below.
                        serverTime = root.optString("serverTime", null);
                        JSONArray mentions = root.optJSONArray("mentions");
                        JSONArray announcements = root.optJSONArray("announcements");
                        JSONArray rooms = root.optJSONArray("rooms");
                        JSONArray pendingCalls = root.optJSONArray("pendingCalls");
                        // Only the first pending call is used. Its caller name falls back to a
                        // default, and audioOnly chooses between voice and video wording.
                        if (pendingCalls != null && pendingCalls.length() > 0) {
                            JSONObject call = pendingCalls.optJSONObject(0);
                            String caller = call.optString("callerNickname", "有人");
                            boolean audioOnly = call.optBoolean("audioOnly", false);
                            callRoomId = call.optString("roomId", "");
                            callTitle = caller + (audioOnly ? " 邀请您语音连麦" : " 邀请您视频连麦");
                        }
                        int newMessages = root.optInt("newMessages", 0);
                        // Negative newMessages count as zero. Example: newMessages 5, two mentions
                        // and one announcement give 8; newMessages -3 with no arrays gives 0.
                        count = (newMessages <= 0 ? 0 : newMessages)
                                + (mentions == null ? 0 : mentions.length())
                                + (announcements == null ? 0 : announcements.length());
                        // A failure while building the title keeps the counts but skips the disconnect.
                        try {
                            // Title priority is the first announcement, then the first mention,
                            // then the first room. If none exist, the title stays empty while
                            // count can still be positive from newMessages alone.
                            if (announcements != null && announcements.length() > 0) {
                                JSONObject announcement = announcements.optJSONObject(0);
                                title = "「" + announcement.optString("room_name", "群") + "」有新公告";
                            } else if (mentions != null && mentions.length() > 0) {
                                JSONObject mention = mentions.optJSONObject(0);
                                title = mention.optString("sender_name", "有人") + " 在群里提到了你";
                            } else if (rooms != null && rooms.length() > 0) {
                                JSONObject room = rooms.optJSONObject(0);
                                title = "「" + room.optString("room_name", "群") + "」有 "
                                        + room.optInt("count", 1) + " 条新消息";
                            }
                            connection.disconnect();
                        } catch (Exception ignored) {
                        }
                    } else {
                        try {
                            connection.disconnect();
                        } catch (Exception ignored) {
                        }
                    }
                } catch (Exception ignored) {
                    // A failed read or parse still releases the connection.
                    if (connection != null) connection.disconnect();
                }
                // Only a non-empty server time is saved, so a failed or partial sync keeps the
                // previous last_sync value.
                if (serverTime != null && !serverTime.isEmpty()) {
                    ((SharedPreferences) this.prefs).edit().putString("last_sync", serverTime).apply();
                }
                Context ctx = (Context) this.context;
                if (!callTitle.isEmpty()) {
                    // A pending call takes precedence over the message summary.
                    try {
                        // Channels exist only from Android O. The call channel is created once,
                        // and later runs find it and reuse it.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
                            if (manager != null && ChannelHelper.getCallRingChannel(manager) == null) {
                                NotificationChannel channel = ChannelHelper.createCallRingChannel();
                                NotificationHelper.setPushChannelDescription(channel);
                                ChannelHelper.setCallSound(channel);
                                ChannelHelper.setCallLights(channel);
                                manager.createNotificationChannel(channel);
                            }
                        }
                        Intent intent = new Intent(ctx, MainActivity.class);
                        // CLEAR_TOP together with SINGLE_TOP brings an existing MainActivity
                        // forward to receive this intent instead of stacking a new one.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        if (callRoomId != null && !callRoomId.isEmpty()) {
                            // Uri.encode keeps a room id that contains reserved characters from
                            // breaking the query string.
                            intent.putExtra("openUrl", "https://www.samplechat.example/chat?id=" + Uri.encode(callRoomId));
                        }
                        // Request code 1 keeps this PendingIntent apart from the summary one,
                        // which uses 2002.
                        PendingIntent contentIntent = PendingIntent.getActivity(ctx, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                        NotificationBuilderCompat builder = new NotificationBuilderCompat(ctx, "offline_call");
                        Notification notification = builder.notification;
                        notification.icon = android.R.drawable.ic_dialog_info;
                        builder.contentTitle = NotificationBuilderCompat.limitLength(
                                callTitle.isEmpty() ? "有人邀请您连麦" : callTitle);
                        builder.contentText = NotificationBuilderCompat.limitLength("对方正在等待您接听，点击接通");
                        builder.contentIntent = contentIntent;
                        // The same PendingIntent serves as the full-screen intent, so the call can
                        // bring up MainActivity like an incoming call.
                        builder.fullScreenIntent = contentIntent;
                        builder.setFlag(Notification.FLAG_HIGH_PRIORITY, true);
                        builder.category = "call";
                        builder.priority = Notification.PRIORITY_MAX;
                        // The ongoing flag with auto-cancel off keeps the call notification from
                        // being removed by a tap. Only-alert-once stops a repeat post from
                        // sounding again.
                        builder.setFlag(Notification.FLAG_ONGOING_EVENT, true);
                        builder.setFlag(Notification.FLAG_AUTO_CANCEL, false);
                        builder.setFlag(Notification.FLAG_ONLY_ALERT_ONCE, true);
                        notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
                        builder.visibility = Notification.VISIBILITY_PRIVATE;
                        Notification built = builder.build();
                        NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
                        if (manager != null) {
                            // Id 2003 differs from the summary's 2002 and WebBridge's 8801, so a
                            // new call notification replaces only an earlier call notification.
                            manager.notify(2003, built);
                        }
                    } catch (Exception ignored) {
                    }
                } else if (count > 0) {
                    try {
                        int sdk = Build.VERSION.SDK_INT;
                        if (sdk >= Build.VERSION_CODES.O) {
                            NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
                            if (manager != null && ChannelHelper.getBackgroundChannel(manager) == null) {
                                NotificationChannel channel = ChannelHelper.createBackgroundChannel();
                                NotificationHelper.setBackgroundChannelDescription(channel);
                                ChannelHelper.setChannelVisibility(channel);
                                // The background channel has no sound, so the offline summary
                                // arrives quietly, unlike the call channel.
                                channel.setSound(null, null);
                                manager.createNotificationChannel(channel);
                            }
                            // A sync channel, if one is present, is deleted each time the summary
                            // path runs on Android O or later.
                            if (manager != null && NotificationHelper.getSyncChannel(manager) != null) {
                                NotificationHelper.deleteSyncChannel(manager);
                            }
                        }
                        Intent intent = new Intent(ctx, MainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        // Request code 2002 keeps this extra-less PendingIntent from dropping the
                        // message notification's room link (code 0).
                        PendingIntent contentIntent = PendingIntent.getActivity(ctx, 2002, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                        Notification.Builder builder;
                        if (sdk >= Build.VERSION_CODES.O) {
                            builder = NotificationHelper.createOfflineReminderBuilder(ctx);
                        } else {
                            builder = new Notification.Builder(ctx);
                        }
                        // Example: a count of 8 puts 8 into the text, and the title may be empty
                        // as described above.
                        builder.setSmallIcon(android.R.drawable.ic_dialog_info).setContentTitle(title)
                                .setContentText("你离开期间有 " + count + " 条新提醒，点开查看")
                                .setContentIntent(contentIntent).setAutoCancel(true).setOnlyAlertOnce(true)
                                .setPriority(Notification.PRIORITY_DEFAULT).setVisibility(Notification.VISIBILITY_PRIVATE);
                        NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
                        if (manager != null) {
                            // Reusing id 2002 replaces any earlier offline summary instead of
                            // adding another one.
                            manager.notify(2002, builder.build());
                        }
                    } catch (Exception ignored) {
                    }
                }
                ((BroadcastReceiver.PendingResult) this.pendingResult).finish();
                return;
            }
        }
    }
}
