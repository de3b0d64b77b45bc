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

    public final void showNotification(String str, String str2, String str3) {
        MainActivity mainActivity = this.own;
        try {
            NotificationManager notificationManager = (NotificationManager) mainActivity.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager == null) {
                return;
            }
            int sdk = Build.VERSION.SDK_INT;
            if (sdk >= Build.VERSION_CODES.O && ChannelHelper.getAlertChannel(notificationManager) == null) {
                NotificationChannel createMessageChannel = ChannelHelper.createAlertChannel();
                ChannelHelper.setAlertDescription(createMessageChannel);
                ChannelHelper.setChannelVisibility(createMessageChannel);
                createMessageChannel.setSound(null, null);
                notificationManager.createNotificationChannel(createMessageChannel);
            }
            Intent intent = new Intent(mainActivity, (Class<?>) MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (str3 != null && !str3.isEmpty()) {
                intent.putExtra("openUrl", "https://www.samplechat.example/chat?id=" + Uri.encode(str3));
            }
            PendingIntent activity = PendingIntent.getActivity(mainActivity, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            Notification.Builder builder;
            if (sdk >= Build.VERSION_CODES.O) {
                builder = NotificationHelper.createAlertBuilder(mainActivity);
            } else {
                builder = new Notification.Builder(mainActivity);
            }
            builder.setSmallIcon(android.R.drawable.ic_dialog_info).setContentTitle((str == null || str.isEmpty()) ? "新消息" : str).setContentText((str2 == null || str2.isEmpty()) ? "查看消息" : str2).setContentIntent(activity).setAutoCancel(true).setPriority(Notification.PRIORITY_HIGH).setVisibility(Notification.VISIBILITY_PRIVATE);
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
        String str = mainActivity.pendingBioChallenge;
        String str2 = mainActivity.bioResult;
        mainActivity.backgroundExecutor.execute(new CryptoInitTask(2, mainActivity, str2, str));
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
    public void bioEnable(String str, String str2) {
        MainActivity mainActivity = this.own;
        if (!mainActivity.isCurrentPageAllowed()) {
            return;
        }
        if (str2 == null || str2.isEmpty()) {
            mainActivity.runScript("window.__onBioEnable && window.__onBioEnable(false);");
            return;
        }
        if (!MainActivity.isBiometricAvailable(mainActivity)) {
            mainActivity.runScript("window.__onBioEnable && window.__onBioEnable(false);");
            return;
        }
        mainActivity.bioResult = str == null ? "" : str;
        mainActivity.pendingBioChallenge = str2;
        String str4 = mainActivity.pendingBioChallenge;
        String str5 = mainActivity.bioResult;
        if (str4 == null) {
            mainActivity.notifyBioResult(1);
        } else {
            mainActivity.backgroundExecutor.execute(new CryptoInitTask(1, mainActivity, str5, str4));
        }
    }

    @JavascriptInterface
    public String bioSupported() {
        return MainActivity.isBiometricAvailable(this.own) ? "1" : "0";
    }

    @JavascriptInterface
    public void checkAppUpdate(int i, String str, String str2, String str3) {
        MainActivity mainActivity = this.own;
        if (!mainActivity.isCurrentPageAllowed()) {
            return;
        }
        mainActivity.runOnUiThread(new BiometricTask(this, i, str2, str3, str, 2));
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
    public String getRoomDnd(String str) {
        if (!this.own.isCurrentPageAllowed()) {
            return "";
        }
        try {
            return this.own.getSharedPreferences("room_settings", Context.MODE_PRIVATE).getBoolean("room_dnd_" + str, false) ? "1" : "0";
        } catch (Exception unused) {
            return "0";
        }
    }

    @JavascriptInterface
    public void openExternal(String str) {
        MainActivity mainActivity = this.own;
        if (!mainActivity.isCurrentPageAllowed()) {
            return;
        }
        mainActivity.runOnUiThread(new LinkAction(this, str, 1));
    }

    @JavascriptInterface
    public void pushSilentSummary(String str, String str2, String str3, String str4) {
        MainActivity mainActivity = this.own;
        if (!mainActivity.isCurrentPageAllowed()) {
            return;
        }
        mainActivity.runOnUiThread(new PushSilentSummaryTask(this, str3, str, str2, str4));
    }

    @JavascriptInterface
    public void pushSummary(String str, String str2, String str3, String str4, String str5) {
        MainActivity mainActivity = this.own;
        if (!mainActivity.isCurrentPageAllowed()) {
            return;
        }
        mainActivity.runOnUiThread(new PushTask(this, str, str4, str2, str3, str5, 0));
    }

    @JavascriptInterface
    public void saveImage(String str, String str2) {
        MainActivity mainActivity = this.own;
        mainActivity.getClass();
        if (str == null || str.trim().isEmpty()) {
            mainActivity.runOnUiThread(new UpdateTask(mainActivity, 2));
            return;
        }
        boolean startsWith = str.startsWith("data:");
        boolean z = false;
        if (!startsWith || !mainActivity.isCurrentPageAllowed()) {
            // Images are only saved on an allowed page, remote ones only over https from allowed hosts.
            if (mainActivity.isCurrentPageAllowed()) {
                try {
                    Uri parse = Uri.parse(str);
                    if (parse.getScheme() != null && "https".equalsIgnoreCase(parse.getScheme())) {
                        z = MainActivity.isAllowedUrl(str);
                    }
                } catch (Throwable unused) {
                }
            }
            if (!z) {
                mainActivity.runOnUiThread(new UpdateTask(mainActivity, 3));
                return;
            }
        }
        String trim = str2 == null ? "" : str2.trim();
        int max = Math.max(trim.lastIndexOf('/'), trim.lastIndexOf('\\'));
        if (max >= 0) {
            trim = trim.substring(max + 1);
        }
        String trim2 = trim.replace("..", "").replaceAll("[\\u0000-\\u001F\\\\/:*?\"<>|]", "_").trim();
        if (trim2.isEmpty() || trim2.equals(".")) {
            trim2 = "samplechat-" + System.currentTimeMillis() + ".png";
        }
        String lowerCase = trim2.toLowerCase(Locale.ROOT);
        if (!lowerCase.endsWith(".png") && !lowerCase.endsWith(".jpg") && !lowerCase.endsWith(".jpeg") && !lowerCase.endsWith(".webp")) {
            trim2 = trim2 + ".png";
        }
        mainActivity.runOnUiThread(new ImageSaveTask(0, mainActivity, str, trim2));
    }

    @JavascriptInterface
    public void saveToken(String str) {
        MainActivity mainActivity = this.own;
        if (!mainActivity.isCurrentPageAllowed()) {
            return;
        }
        mainActivity.runOnUiThread(new LinkAction(this, str, 0));
    }

    @JavascriptInterface
    public void setNightReminder(boolean z) {
        MainActivity mainActivity = this.own;
        if (!mainActivity.isCurrentPageAllowed()) {
            return;
        }
        try {
            mainActivity.getSharedPreferences("lorrozo_prefs", Context.MODE_PRIVATE).edit().putBoolean("night_reminder_enabled", z).apply();
        } catch (Exception unused) {
        }
    }

    @JavascriptInterface
    public void setPrivacyProtection(boolean z) {
        MainActivity mainActivity = this.own;
        if (!mainActivity.isCurrentPageAllowed()) {
            return;
        }
        this.own.screenCaptureAlertsEnabled = z;
        mainActivity.runOnUiThread(new UiRunnable(this, z, 1));
    }

    @JavascriptInterface
    public void setRoomDnd(String str, boolean z) {
        MainActivity mainActivity = this.own;
        if (!mainActivity.isCurrentPageAllowed()) {
            return;
        }
        try {
            mainActivity.getSharedPreferences("room_settings", Context.MODE_PRIVATE).edit().putBoolean("room_dnd_" + str, z).apply();
        } catch (Exception unused) {
        }
    }

    @JavascriptInterface
    public void setWatermark(String str) {
        MainActivity mainActivity = this.own;
        if (!mainActivity.isCurrentPageAllowed()) {
            return;
        }
        mainActivity.runOnUiThread(new LinkAction(this, str == null ? "" : str.trim(), 2));
    }

    @JavascriptInterface
    public void showAnnouncement(String str, String str2) {
        MainActivity mainActivity = this.own;
        if (!mainActivity.isCurrentPageAllowed()) {
            return;
        }
        mainActivity.runOnUiThread(new AnnouncementTask(this, str, str2, 1));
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
