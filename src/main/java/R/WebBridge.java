package R;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.webkit.JavascriptInterface;
import android.content.Context;

import support.ChannelHelper;

import com.lorrozo.chat.MainActivity;

import java.util.Locale;

public final class WebBridge {
    public final MainActivity own;

    public WebBridge(MainActivity mainActivity) {
        this.own = mainActivity;
    }

    public final void showNotification(String title, String text, String roomId) {
        MainActivity mainActivity = this.own;
        try {
            NotificationManager notificationManager = (NotificationManager) mainActivity.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager == null) {
                return;
            }
            int sdk = Build.VERSION.SDK_INT;
            if (sdk >= Build.VERSION_CODES.O && ChannelHelper.getAlertChannel(notificationManager) == null) {
                NotificationChannel alertChannel = ChannelHelper.createAlertChannel();
                ChannelHelper.setAlertDescription(alertChannel);
                ChannelHelper.setChannelVisibility(alertChannel);
                alertChannel.setSound(null, null);
                notificationManager.createNotificationChannel(alertChannel);
            }
            Intent intent = new Intent(mainActivity, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (roomId != null && !roomId.isEmpty()) {
                intent.putExtra("openUrl", "https://www.samplechat.example/chat?id=" + Uri.encode(roomId));
            }
            PendingIntent contentIntent = PendingIntent.getActivity(mainActivity, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            Notification.Builder builder;
            if (sdk >= Build.VERSION_CODES.O) {
                builder = NotificationHelper.createAlertBuilder(mainActivity);
            } else {
                builder = new Notification.Builder(mainActivity);
            }
            builder.setSmallIcon(android.R.drawable.ic_dialog_info).setContentTitle((title == null || title.isEmpty()) ? "新消息" : title).setContentText((text == null || text.isEmpty()) ? "查看消息" : text).setContentIntent(contentIntent).setAutoCancel(true).setPriority(Notification.PRIORITY_HIGH).setVisibility(Notification.VISIBILITY_PRIVATE);
            notificationManager.notify(8801, builder.build());
        } catch (Throwable unused) {
        }
    }

    @JavascriptInterface
    public String bioAccount() {
        if (!this.own.isCurrentPageAllowed()) {
            return "";
        }
        try {
            String string = this.own.getSharedPreferences("lorrozo_bio", Context.MODE_PRIVATE).getString("bio_account", "");
            return string == null ? "" : string;
        } catch (Throwable unused) {
            return "";
        }
    }

    @JavascriptInterface
    public void bioAuth() {
        MainActivity mainActivity = this.own;
        if (!mainActivity.isCurrentPageAllowed()) {
            return;
        }
        if (!MainActivity.isBiometricAvailable(mainActivity)) {
            mainActivity.runScript("window.__onBioAuth && window.__onBioAuth({\"ok\":false});");
            return;
        }
        boolean bound;
        try {
            String string = mainActivity.getSharedPreferences("lorrozo_bio", Context.MODE_PRIVATE).getString("bio_token_enc", null);
            bound = string != null && !string.isEmpty();
        } catch (Throwable unused) {
            bound = false;
        }
        if (!bound) {
            mainActivity.runScript("window.__onBioAuth && window.__onBioAuth({\"ok\":false});");
            return;
        }
        String token = mainActivity.pendingBioChallenge;
        String account = mainActivity.bioResult;
        mainActivity.backgroundExecutor.execute(new CryptoInitTask(2, mainActivity, account, token));
    }

    @JavascriptInterface
    public String bioBound() {
        if (!this.own.isCurrentPageAllowed()) {
            return "";
        }
        try {
            String string = this.own.getSharedPreferences("lorrozo_bio", Context.MODE_PRIVATE).getString("bio_token_enc", null);
            return (string != null && !string.isEmpty()) ? "1" : "0";
        } catch (Throwable unused) {
            return "0";
        }
    }

    @JavascriptInterface
    public void bioDisable() {
        MainActivity mainActivity = this.own;
        if (!mainActivity.isCurrentPageAllowed()) {
            return;
        }
        mainActivity.runOnUiThread(new ActivityAction(this, 4));
    }

    @JavascriptInterface
    public void bioEnable(String account, String token) {
        MainActivity mainActivity = this.own;
        if (!mainActivity.isCurrentPageAllowed()) {
            return;
        }
        if (token == null || token.isEmpty()) {
            mainActivity.runScript("window.__onBioEnable && window.__onBioEnable(false);");
            return;
        }
        if (!MainActivity.isBiometricAvailable(mainActivity)) {
            mainActivity.runScript("window.__onBioEnable && window.__onBioEnable(false);");
            return;
        }
        mainActivity.bioResult = account == null ? "" : account;
        mainActivity.pendingBioChallenge = token;
        String pendingToken = mainActivity.pendingBioChallenge;
        String pendingAccount = mainActivity.bioResult;
        if (pendingToken == null) {
            mainActivity.notifyBioResult(1);
        } else {
            mainActivity.backgroundExecutor.execute(new CryptoInitTask(1, mainActivity, pendingAccount, pendingToken));
        }
    }

    @JavascriptInterface
    public String bioSupported() {
        return MainActivity.isBiometricAvailable(this.own) ? "1" : "0";
    }

    @JavascriptInterface
    public void checkAppUpdate(int versionCode, String versionName, String downloadUrl, String updateLog) {
        MainActivity mainActivity = this.own;
        if (!mainActivity.isCurrentPageAllowed()) {
            return;
        }
        mainActivity.runOnUiThread(new BiometricTask(this, versionCode, downloadUrl, updateLog, versionName, 2));
    }

    @JavascriptInterface
    public void clearToken() {
        MainActivity mainActivity = this.own;
        if (!mainActivity.isCurrentPageAllowed()) {
            return;
        }
        mainActivity.runOnUiThread(new ActivityAction(this, 5));
    }

    @JavascriptInterface
    public String getNightReminder() {
        if (!this.own.isCurrentPageAllowed()) {
            return "";
        }
        try {
            return this.own.getSharedPreferences("lorrozo_prefs", Context.MODE_PRIVATE).getBoolean("night_reminder_enabled", true) ? "1" : "0";
        } catch (Exception unused) {
            return "1";
        }
    }

    @JavascriptInterface
    public String getRoomDnd(String roomId) {
        if (!this.own.isCurrentPageAllowed()) {
            return "";
        }
        try {
            return this.own.getSharedPreferences("room_settings", Context.MODE_PRIVATE).getBoolean("room_dnd_" + roomId, false) ? "1" : "0";
        } catch (Exception unused) {
            return "0";
        }
    }

    @JavascriptInterface
    public void openExternal(String url) {
        MainActivity mainActivity = this.own;
        if (!mainActivity.isCurrentPageAllowed()) {
            return;
        }
        mainActivity.runOnUiThread(new LinkAction(this, url, 1));
    }

    @JavascriptInterface
    public void pushSilentSummary(String title, String text, String alertKey, String roomId) {
        MainActivity mainActivity = this.own;
        if (!mainActivity.isCurrentPageAllowed()) {
            return;
        }
        mainActivity.runOnUiThread(new PushSilentSummaryTask(this, alertKey, title, text, roomId));
    }

    @JavascriptInterface
    public void pushSummary(String type, String title, String text, String alertKey, String roomId) {
        MainActivity mainActivity = this.own;
        if (!mainActivity.isCurrentPageAllowed()) {
            return;
        }
        mainActivity.runOnUiThread(new PushTask(this, type, alertKey, title, text, roomId, 0));
    }

    @JavascriptInterface
    public void saveImage(String url, String name) {
        MainActivity mainActivity = this.own;
        if (url == null || url.trim().isEmpty()) {
            mainActivity.runOnUiThread(new UpdateTask(mainActivity, 2));
            return;
        }
        boolean startsWith = url.startsWith("data:");
        boolean allowed = false;
        if (!startsWith || !mainActivity.isCurrentPageAllowed()) {
            // Images are only saved on an allowed page, remote ones only over https from allowed hosts.
            if (mainActivity.isCurrentPageAllowed()) {
                try {
                    Uri parsed = Uri.parse(url);
                    if (parsed.getScheme() != null && "https".equalsIgnoreCase(parsed.getScheme())) {
                        allowed = MainActivity.isAllowedUrl(url);
                    }
                } catch (Throwable unused) {
                }
            }
            if (!allowed) {
                mainActivity.runOnUiThread(new UpdateTask(mainActivity, 3));
                return;
            }
        }
        String baseName = name == null ? "" : name.trim();
        int separator = Math.max(baseName.lastIndexOf('/'), baseName.lastIndexOf('\\'));
        if (separator >= 0) {
            baseName = baseName.substring(separator + 1);
        }
        String fileName = baseName.replace("..", "").replaceAll("[\\u0000-\\u001F\\\\/:*?\"<>|]", "_").trim();
        if (fileName.isEmpty() || fileName.equals(".")) {
            fileName = "samplechat-" + System.currentTimeMillis() + ".png";
        }
        String lowerCase = fileName.toLowerCase(Locale.ROOT);
        if (!lowerCase.endsWith(".png") && !lowerCase.endsWith(".jpg") && !lowerCase.endsWith(".jpeg") && !lowerCase.endsWith(".webp")) {
            fileName = fileName + ".png";
        }
        mainActivity.runOnUiThread(new ImageSaveTask(0, mainActivity, url, fileName));
    }

    @JavascriptInterface
    public void saveToken(String token) {
        MainActivity mainActivity = this.own;
        if (!mainActivity.isCurrentPageAllowed()) {
            return;
        }
        mainActivity.runOnUiThread(new LinkAction(this, token, 0));
    }

    @JavascriptInterface
    public void setNightReminder(boolean enabled) {
        MainActivity mainActivity = this.own;
        if (!mainActivity.isCurrentPageAllowed()) {
            return;
        }
        try {
            mainActivity.getSharedPreferences("lorrozo_prefs", Context.MODE_PRIVATE).edit().putBoolean("night_reminder_enabled", enabled).apply();
        } catch (Exception unused) {
        }
    }

    @JavascriptInterface
    public void setPrivacyProtection(boolean enabled) {
        MainActivity mainActivity = this.own;
        if (!mainActivity.isCurrentPageAllowed()) {
            return;
        }
        this.own.screenCaptureAlertsEnabled = enabled;
        mainActivity.runOnUiThread(new UiRunnable(this, enabled, 1));
    }

    @JavascriptInterface
    public void setRoomDnd(String roomId, boolean dnd) {
        MainActivity mainActivity = this.own;
        if (!mainActivity.isCurrentPageAllowed()) {
            return;
        }
        try {
            mainActivity.getSharedPreferences("room_settings", Context.MODE_PRIVATE).edit().putBoolean("room_dnd_" + roomId, dnd).apply();
        } catch (Exception unused) {
        }
    }

    @JavascriptInterface
    public void setWatermark(String text) {
        MainActivity mainActivity = this.own;
        if (!mainActivity.isCurrentPageAllowed()) {
            return;
        }
        mainActivity.runOnUiThread(new LinkAction(this, text == null ? "" : text.trim(), 2));
    }

    @JavascriptInterface
    public void showAnnouncement(String title, String text) {
        MainActivity mainActivity = this.own;
        if (!mainActivity.isCurrentPageAllowed()) {
            return;
        }
        mainActivity.runOnUiThread(new AnnouncementTask(this, title, text, 1));
    }

    @JavascriptInterface
    public void showPermissionGuide() {
        MainActivity mainActivity = this.own;
        if (!mainActivity.isCurrentPageAllowed()) {
            return;
        }
        mainActivity.runOnUiThread(new ActivityAction(this, 2));
    }

    @JavascriptInterface
    public void showPermissionGuideForce() {
        MainActivity mainActivity = this.own;
        if (!mainActivity.isCurrentPageAllowed()) {
            return;
        }
        mainActivity.runOnUiThread(new ActivityAction(this, 0));
    }

    @JavascriptInterface
    public boolean supportsMultiPick() {
        return true;
    }

    @JavascriptInterface
    public void tap() {
        try {
            this.own.runOnUiThread(new ActivityAction(this, 3));
        } catch (Exception unused) {
        }
    }

    @JavascriptInterface
    public void updateDialogAction() {
        MainActivity mainActivity = this.own;
        if (!mainActivity.isCurrentPageAllowed()) {
            return;
        }
        mainActivity.runOnUiThread(new ActivityAction(this, 6));
    }

    @JavascriptInterface
    public void updateDialogDismissed() {
        MainActivity mainActivity = this.own;
        if (!mainActivity.isCurrentPageAllowed()) {
            return;
        }
        mainActivity.runOnUiThread(new ActivityAction(this, 1));
    }
}
