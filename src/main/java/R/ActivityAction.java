/*
 * Runs one bridge action on the WebBridge's activity, chosen by the kind fixed at construction.
 * The actions are: showing the permission guide in two modes, closing or installing an app update,
 * a haptic tick, and clearing the stored biometric or auth values. The two update actions share
 * state on MainActivity. The install branch sets dialogRetryPending before starting a download,
 * and the close branch reads that flag to choose between cancelling polling and ignoring the
 * version.
 */
package R;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.HapticFeedbackConstants;
import android.widget.Toast;
import android.content.Context;

import com.lorrozo.chat.MainActivity;

/**
 * Runnable for bridge actions that only drive the owning activity; the
 * action is selected by its kind.
 */
public final class ActivityAction implements Runnable {
    /**
     * Selects the branch in run. Values 0 to 5 each have their own case, and any other value
     * installs the update.
     */
    public final int kind;
    public final WebBridge host;

    public ActivityAction(WebBridge host, int kind) {
        this.host = host;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                // Show the permission guide.
                PermissionGuide.showGuide(host.own, true);
                break;
            }
            case 1: {
                // Close the update prompt; if no download was started, ignore
                // this version code from now on.
                MainActivity a = host.own;
                int code = a.updateCode;
                // Read before the fields are reset below, because the choice that follows depends
                // on the value held while the prompt was showing.
                boolean retry = a.dialogRetryPending;
                a.updateTitle = null;
                a.updateBody = null;
                a.updateButtonText = null;
                a.updateForced = false;
                a.dialogRetryPending = false;
                a.updateDeferred = true;
                // retry is true only after the install branch has started a download, so closing
                // the prompt then calls cancelDownloadPoll. Otherwise the version is ignored: with
                // updateCode 57, the key auto_update_ignore_code becomes 57.
                if (retry) {
                    a.cancelDownloadPoll();
                } else {
                    // A code of zero or less is never stored as ignored.
                    if (code > 0) {
                        a.getSharedPreferences("lorrozo_prefs", Context.MODE_PRIVATE).edit().putInt("auto_update_ignore_code", code).apply();
                    }
                    a.clearUpdateState(false);
                }
                break;
            }
            case 2: {
                // Show the permission guide.
                PermissionGuide.showGuide(host.own, false);
                break;
            }
            case 3: {
                // Short haptic tick; failures are ignored.
                WebBridge h = host;
                try {
                    h.own.getWindow().getDecorView().performHapticFeedback(
                            HapticFeedbackConstants.VIRTUAL_KEY, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
                } catch (Exception e) {
                }
                break;
            }
            case 4: {
                // Forget the stored biometric token and account.
                WebBridge h = host;
                try {
                    h.own.getSharedPreferences("lorrozo_bio", Context.MODE_PRIVATE).edit().remove("bio_token_enc").remove("bio_account").apply();
                } catch (Throwable e) {
                }
                break;
            }
            case 5: {
                // Remove the saved auth token.
                WebBridge h = host;
                try {
                    // This is the only case that checks own for null before using it.
                    if (h.own != null) {
                        h.own.getSharedPreferences("lorrozo_prefs", Context.MODE_PRIVATE).edit().remove("auth_token").apply();
                    }
                } catch (Exception e) {
                }
                break;
            }
            default: {
                // Install the pending update.
                MainActivity a = host.own;
                String url = a.updateUrl;
                // A null or empty url means no update is pending, so a toast points the user to
                // the manual download instead.
                if (url == null || url.isEmpty()) {
                    Toast.makeText(a, "更新信息已失效，请到「分类导航」→「版本更新」手动下载安装", Toast.LENGTH_LONG).show();
                } else {
                    int code = a.updateCode;
                    String name = a.updateName;
                    String urlFinal = a.updateUrl;
                    a.updateDeferred = false;
                    a.installFailed = false;
                    // Already downloaded for this code and the file still exists: reuse it.
                    SharedPreferences sp = a.getSharedPreferences("lorrozo_prefs", Context.MODE_PRIVATE);
                    int dcode = sp.getInt("auto_update_code", -1);
                    boolean done = sp.getBoolean("auto_update_done", false);
                    long dlid = sp.getLong("auto_update_dlid", -1L);
                    // Reuse needs all three stored values to agree. For example, a stored code of
                    // 57 with done true and dlid 12 passes for updateCode 57, but a dlid still at
                    // the -1 default does not.
                    if (dcode == code && done && dlid != -1L) {
                        if (a.resolveApkFile(null) != null) {
                            a.handleDownloadStatus(dlid);
                            // Leaves the switch, skipping the install permission check and a new
                            // download.
                            break;
                        }
                        // Clearing the done flag stops later attempts from reusing a file that no
                        // longer exists.
                        sp.edit().remove("auto_update_done").apply(); // File is gone, download again.
                    }
                    // From API 26 the app needs its own permission to install packages. Without
                    // it, the settings screen opens with request code 42 and no download starts on
                    // this call.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !a.getPackageManager().canRequestPackageInstalls()) {
                        Intent it = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:" + a.getPackageName()));
                        a.startActivityForResult(it, 42);
                        Toast.makeText(a, "为完成更新，请先允许本应用安装应用", Toast.LENGTH_LONG).show();
                    } else {
                        a.showUpdateDialog("正在下载新版本 v" + name,
                                "下载完成后会自动打开安装界面。\n如下载失败，请点击「重试」。\n也可点右上角「×」关闭本提示，下载会在后台继续。",
                                "重试");
                        // Set after the dialog is shown so that closing it through kind 1 cancels
                        // the download poll rather than ignoring this version.
                        a.dialogRetryPending = true;
                        a.startDownload(code, urlFinal, name);
                    }
                }
                break;
            }
        }
    }
}
