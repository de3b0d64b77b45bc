/*
 * Performs one offline-sync request for the keep-alive service on the current thread and turns the
 * reply into values for OfflineNotifyTask. From the JSON it reads mentions, announcements, rooms,
 * pendingCalls and newMessages, adds up an unread count and picks one line of notification text.
 * When the request does not throw, it also starts a separate thread that reports the push
 * registration id. The result is posted to the service's handler even when the request failed, so
 * the follow-up task can still schedule the next poll.
 */
package R;

import android.content.SharedPreferences;

import cn.jpush.android.api.JPushInterface;

import com.lorrozo.chat.KeepAliveService;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public final class OfflineSyncTask implements Runnable {
    public final KeepAliveService service;
    public final SharedPreferences prefs;
    /**
     * Cursor from the previous sync; when it is empty, no since parameter is sent.
     */
    public final String since;
    public final String token;

    public OfflineSyncTask(KeepAliveService service, String since, String token, SharedPreferences prefs) {
        this.service = service;
        this.since = since;
        this.token = token;
        this.prefs = prefs;
    }

    @Override
    public final void run() {
        String since = this.since;
        String currentToken = token;
        KeepAliveService service = this.service;
        service.getClass();
        int unread = 0;
        String serverTime = null;
        String notifyBody = "";
        String pendingCallText = "";
        HttpURLConnection conn = null;
        try {
            String endpoint = "https://www.messenger.example/api/push/offline-sync";
            if (!since.isEmpty()) {
                endpoint = endpoint + "?since=" + since;
            }
            conn = (HttpURLConnection) new URL(endpoint).openConnection();
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Authorization", "Bearer " + currentToken);
            conn.setRequestProperty("Cache-Control", "no-store");
            if (conn.getResponseCode() == 200) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                reader.close();
                JSONObject json = new JSONObject(sb.toString());
                serverTime = json.optString("serverTime", null);

                JSONArray mentions = json.optJSONArray("mentions");
                JSONArray announcements = json.optJSONArray("announcements");
                JSONArray rooms = json.optJSONArray("rooms");
                JSONArray pendingCalls = json.optJSONArray("pendingCalls");

                // Only the first pending call shapes the text, and a non-empty pendingCallText
                // later suppresses the offline reminder.
                if (pendingCalls != null && pendingCalls.length() > 0) {
                    JSONObject call = pendingCalls.optJSONObject(0);
                    String caller = call.optString("callerNickname", "有人");
                    boolean audioOnly = call.optBoolean("audioOnly", false);
                    pendingCallText = caller + (audioOnly ? " 邀请您语音连麦" : " 邀请您视频连麦");
                }
                int msgs = json.optInt("newMessages", 0);
                // Example: 2 mentions, 1 announcement and newMessages 5 give 8; a negative
                // newMessages counts as 0.
                unread = (mentions != null ? mentions.length() : 0)
                        + (announcements != null ? announcements.length() : 0)
                        + (msgs > 0 ? msgs : 0);
                // The text comes from an announcement first, then a mention, then a room, always
                // from the first entry of the chosen array.
                if (announcements != null && announcements.length() > 0) {
                    JSONObject ann = announcements.optJSONObject(0);
                    notifyBody = "「" + ann.optString("room_name", "群") + "」有新公告";
                } else if (mentions != null && mentions.length() > 0) {
                    JSONObject mention = mentions.optJSONObject(0);
                    notifyBody = mention.optString("sender_name", "有人") + " 在群里提到了你";
                } else if (rooms != null && rooms.length() > 0) {
                    JSONObject room = rooms.optJSONObject(0);
                    notifyBody = "「" + room.optString("room_name", "群") + "」有 " +
                            room.optInt("count", 1) + " 条新消息";
                }
            }
            conn.disconnect();
            try {
                // Reached after any request that did not throw, including replies other than 200.
                String regId = JPushInterface.getRegistrationID(service);
                if (regId != null && !regId.isEmpty() && currentToken != null && !currentToken.isEmpty()) {
                    // The report runs on its own thread, so its blocking HTTP call does not delay
                    // the post below.
                    new Thread(new NetworkTask(currentToken, regId)).start();
                }
            } catch (Throwable ignored) {
            }
        } catch (Exception e) {
            // skip this round, releasing the connection that a failed read or parse left open
            if (conn != null) conn.disconnect();
        }
        // After an early failure, serverTime stays null and unread stays 0, so the follow-up keeps
        // last_sync, posts no reminder and still schedules the next poll.
        service.handler.post(new OfflineNotifyTask(service, serverTime, prefs, pendingCallText, unread, notifyBody));
    }
}
