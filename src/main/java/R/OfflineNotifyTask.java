/*
 * Finishes two jobs after their background work. Kind 0 wraps up an offline sync for the
 * keep-alive service, and kind 1 completes a biometric token save or restore for MainActivity. On
 * the kind-0 path the task stores the server time as the last_sync cursor, posts a reminder
 * notification when there are unread items and no pending call, and then calls scheduleNextPoll so
 * polling goes on. The two constructors reuse the same generic fields with different meanings, so
 * each branch must read them by the mapping its constructor set.
 */
package R;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.Context;

import com.lorrozo.chat.KeepAliveService;
import com.lorrozo.chat.MainActivity;
import notification.NotificationBuilderCompat;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;

public final class OfflineNotifyTask implements Runnable {
    public final int kind;
    public final Object owner;
    /**
     * Kind 0: server time for last_sync; kind 1: the account name.
     */
    public final String serverTime;
    /**
     * Kind 0: the SharedPreferences to update; kind 1: the encrypted token bytes.
     */
    public final Object data;
    /**
     * Kind 0: pending-call text, empty when there is none; kind 1: the token to save.
     */
    public final String summary;
    /**
     * Kind 0: the notification text; kind 1: the Cipher.
     */
    public final Object text;
    /**
     * Kind 0: the unread count; kind 1: the biometric result code, where 1 selects saving.
     */
    public final int count;

    public OfflineNotifyTask(KeepAliveService service, String serverTime, SharedPreferences prefs, String summary, int count, String text) {
        this.kind = 0;
        this.owner = service;
        this.serverTime = serverTime;
        this.data = prefs;
        this.summary = summary;
        this.count = count;
        this.text = text;
    }

    public OfflineNotifyTask(BiometricAuthCallback host, int resultCode, String account, String token, Cipher cipher, byte[] encrypted) {
        this.kind = 1;
        this.owner = host;
        this.count = resultCode;
        this.serverTime = account;
        this.summary = token;
        this.text = cipher;
        this.data = encrypted;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                String title = (String) text;
                KeepAliveService service = (KeepAliveService) owner;
                service.getClass();
                // A null or empty serverTime leaves the stored last_sync unchanged.
                if (serverTime != null && !serverTime.isEmpty()) {
                    ((SharedPreferences) data).edit().putString("last_sync", serverTime).apply();
                }
                // Only remind when no call invitation is pending.
                if (summary.isEmpty() && count > 0) {
                    try {
                        Intent openIntent = new Intent(service, MainActivity.class);
                        openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // Request code 2002 differs from the call notification's code 2 and the
                        // message notification's code 0, so none of them replaces another.
                        PendingIntent pi = PendingIntent.getActivity(
                                service, 2002, openIntent,
                                PendingIntent.FLAG_UPDATE_CURRENT
                                        | PendingIntent.FLAG_IMMUTABLE);
                        NotificationBuilderCompat b = new NotificationBuilderCompat(service, "offline_reminder");
                        b.notification.icon = android.R.drawable.ic_dialog_info;
                        // An empty title falls back to a fixed generic title, and both texts go
                        // through limitLength.
                        b.contentTitle = NotificationBuilderCompat.limitLength(title.isEmpty() ? "有新消息" : title);
                        b.contentText = NotificationBuilderCompat.limitLength("你离开期间有 " + count + " 条新提醒，点开查看");
                        b.contentIntent = pi;
                        // Auto-cancel lets a tap dismiss the reminder, unlike the call
                        // notification, and the fixed id 2002 replaces any earlier reminder.
                        b.setFlag(Notification.FLAG_AUTO_CANCEL, true);
                        b.setFlag(Notification.FLAG_ONLY_ALERT_ONCE, true);
                        b.priority = Notification.PRIORITY_DEFAULT;
                        b.visibility = Notification.VISIBILITY_PRIVATE;
                        Notification notif = b.build();
                        NotificationManager nm = service.getSystemService(NotificationManager.class);
                        if (nm != null) {
                            nm.notify(2002, notif);
                        }
                    } catch (Throwable ignored) {
                    }
                }
                // Runs after the reminder step whether or not a notification was posted or the
                // posting threw.
                service.scheduleNextPoll();
                return;
            }
            default: {
                String account = serverTime;
                String token = summary;
                String savedAccount = "";
                BiometricAuthCallback host = (BiometricAuthCallback) owner;
                MainActivity activity = host.activity;
                int result = count;
                Cipher cipher = (Cipher) text;
                // Result 1 saves the token with the given cipher and reports success or failure to
                // the UI thread through UiRunnable.
                if (result == 1) {
                    boolean ok = false;
                    try {
                        MainActivity.saveBioToken(activity, account, token, cipher);
                        ok = true;
                    } catch (Throwable ignored) {
                    }
                    activity.runOnUiThread(new UiRunnable(host, ok, 0));
                } else {
                    String decryptedToken = null;
                    // Any other result decrypts the stored bytes. A missing cipher, missing data
                    // or a failed doFinal leaves decryptedToken null.
                    if (cipher != null) {
                        byte[] encrypted = (byte[]) data;
                        if (encrypted != null) {
                            try {
                                decryptedToken = new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
                            } catch (Throwable ignored) {
                            }
                        }
                    }
                    try {
                        // The saved account is read separately from decryption, so it is passed on
                        // even when decryption failed; a failed read leaves it empty.
                        SharedPreferences prefs = activity.getSharedPreferences("lorrozo_bio", Context.MODE_PRIVATE);
                        savedAccount = prefs.getString("bio_account", "");
                    } catch (Throwable ignored) {
                    }
                    // Results go to the UI thread, and a null saved account is replaced with an
                    // empty string.
                    activity.runOnUiThread(new AnnouncementTask(host, decryptedToken, savedAccount != null ? savedAccount : "", 0));
                }
                return;
            }
        }
    }
}
