/*
 * Runs one of three UI-thread jobs chosen by kind, with the four data fields meaning different
 * things per constructor. Kind 0 copies a newer version's details onto the activity and shows the
 * update prompt. Kind 1 opens a strong-biometric prompt whose CryptoObject wraps a cipher from
 * CryptoInitTask. Any other kind answers a manual update check from a WebBridge: a toast when
 * nothing is newer or no package exists, otherwise the same prompt. The biometric constructor
 * fixes kind to 1, while the six-argument one takes the kind as given.
 */
package R;

import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;
import android.hardware.biometrics.BiometricManager;

import androidx.biometric.BiometricPrompt;
import androidx.core.os.ExecutorCompat;

import com.lorrozo.chat.MainActivity;

import java.util.concurrent.Executor;

import javax.crypto.Cipher;

public final class BiometricTask implements Runnable {
    /**
     * 0 means a queued update prompt, 1 means a biometric prompt, and every other value means a
     * bridge-driven update check.
     */
    public final int kind;
    public final Object owner;
    public final Object payload;
    /**
     * In the biometric constructor this holds the mode, where 1 enables quick login and any other
     * value logs in.
     */
    public final int versionCode;
    public final String downloadUrl;
    public final String updateLog;

    /**
     * The cipher must already be initialised, because the prompt wraps it unchanged.
     */
    public BiometricTask(MainActivity owner, Cipher cipher, int mode, String account, String token) {
        this.kind = 1;
        this.owner = owner;
        this.payload = cipher;
        this.versionCode = mode;
        this.downloadUrl = account;
        this.updateLog = token;
    }

    @Override
    public final void run() {
        int code = this.versionCode;
        Object payload = this.payload;
        String downloadUrl = this.downloadUrl;
        String notes = this.updateLog;
        switch (this.kind) {
            case 0:
                // The slots come from UpdateTask's call order: for example latestCode 13,
                // latestName "2.1", a URL and notes arrive as code, downloadUrl, notes and
                // payload. So the name sits in downloadUrl and the URL in notes.
                MainActivity activity = (MainActivity) this.owner;
                activity.updateCode = code;
                activity.updateName = downloadUrl;
                activity.updateUrl = notes;
                activity.updateNotes = (String) payload;
                activity.showUpdatePrompt(code, downloadUrl, notes, (String) payload);
                break;
            case 1:
                MainActivity bioActivity = (MainActivity) this.owner;
                bioActivity.getClass();
                try {
                    Executor exec;
                    // From Android P the activity exposes its main executor directly. Earlier
                    // versions wrap a main-looper Handler, so both paths deliver callbacks on the
                    // UI thread.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        exec = bioActivity.getMainExecutor();
                    } else {
                        Looper mainLooper = bioActivity.getMainLooper();
                        Handler handler = new Handler(mainLooper);
                        exec = ExecutorCompat.create(handler);
                    }
                    // The callback gets the mode, account and token so it can finish enrolment or
                    // login once authentication succeeds.
                    BiometricAuthCallback bioCallback = new BiometricAuthCallback(code, bioActivity, downloadUrl, notes);
                    BiometricPrompt bioPrompt = new BiometricPrompt(bioActivity, exec, bioCallback);
                    // Code 1 selects the enable-quick-login subtitle and anything else the login
                    // one. The negative button offers a fallback to the password, and only strong
                    // biometrics are allowed, which a crypto-bound prompt needs.
                    BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder().setTitle("快捷登录").setSubtitle(code == 1 ? "验证指纹或人脸以开启快捷登录" : "验证指纹或人脸以登录").setNegativeButtonText("改用密码").setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG).build();
                    // The payload is cast to Cipher here, so this branch needs the cipher
                    // constructor.
                    BiometricPrompt.CryptoObject cryptoObject = new BiometricPrompt.CryptoObject((Cipher) payload);
                    bioPrompt.authenticate(promptInfo, cryptoObject);
                } catch (Throwable th) {
                    // A throw while building or showing the prompt still reports a result for this
                    // mode, so the caller is not left waiting.
                    MainActivity.logBioError("prompt.throw", th);
                    bioActivity.notifyBioResult(code);
                }
                break;
            default:
                WebBridge bridge = (WebBridge) this.owner;
                MainActivity updateActivity = bridge.own;
                // Nothing is newer, so the toast shows the installed versionName, or 1.0.0 if the
                // lookup fails or returns null.
                if (code <= updateActivity.getVersionCode()) {
                    StringBuilder append = new StringBuilder("当前已是最新版本（");
                    String versionName = "1.0.0";
                    try {
                        PackageInfo packageInfo = updateActivity.getPackageManager().getPackageInfo(updateActivity.getPackageName(), 0);
                        String packageVersion = packageInfo.versionName;
                        if (packageVersion != null) {
                            versionName = packageVersion;
                        }
                    } catch (Exception e) {
                    }
                    Toast.makeText(updateActivity, append.append(versionName).append("）").toString(), Toast.LENGTH_SHORT).show();
                    break;
                } else if (downloadUrl == null || downloadUrl.isEmpty()) {
                    Toast.makeText(updateActivity, "尚未发布新版本安装包", Toast.LENGTH_SHORT).show();
                    break;
                } else {
                    // Empty or missing notes are replaced with a generic improvements message
                    // before being stored and shown.
                    if (notes == null || notes.isEmpty()) {
                        notes = "本次更新带来多项优化。";
                    }
                    // The details are stored on the activity before the prompt appears, so later
                    // handlers can read them.
                    updateActivity.updateCode = code;
                    String str = (String) payload;
                    updateActivity.updateName = str;
                    updateActivity.updateUrl = downloadUrl;
                    updateActivity.updateNotes = notes;
                    updateActivity.showUpdatePrompt(code, str, downloadUrl, notes);
                    break;
                }
        }
    }

    /**
     * Each slot is typed to fit the three string fields, and payload stores a String that kinds 0
     * and the default cast back.
     */
    public BiometricTask(Object owner, int code, String downloadUrl, String notes, String updateNotes, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.versionCode = code;
        this.downloadUrl = downloadUrl;
        this.updateLog = notes;
        this.payload = updateNotes;
    }
}
