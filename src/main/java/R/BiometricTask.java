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
    public final int kind;
    public final Object owner;
    public final Object payload;
    public final int versionCode;
    public final String downloadUrl;
    public final String updateLog;

    public BiometricTask(MainActivity owner, Cipher payload, int type, String title, String url) {
        this.kind = 1;
        this.owner = owner;
        this.payload = payload;
        this.versionCode = type;
        this.downloadUrl = title;
        this.updateLog = url;
    }

    @Override
    public final void run() {
        int code = this.versionCode;
        Object payload = this.payload;
        String downloadUrl = this.downloadUrl;
        String notes = this.updateLog;
        switch (this.kind) {
            case 0:
                MainActivity activity = (MainActivity) this.owner;
                activity.updateCode = code;
                activity.updateName = downloadUrl;
                activity.updateUrl = notes;
                activity.updateNotes = (String) payload;
                activity.showUpdatePrompt(code, downloadUrl, notes, (String) payload);
                break;
            case 1:
                MainActivity activity2 = (MainActivity) this.owner;
                activity2.getClass();
                try {
                    Executor exec;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        exec = activity2.getMainExecutor();
                    } else {
                        Looper mainLooper = activity2.getMainLooper();
                        Handler handler = new Handler(mainLooper);
                        exec = ExecutorCompat.create(handler);
                    }
                    BiometricAuthCallback bioCallback = new BiometricAuthCallback(code, activity2, downloadUrl, notes);
                    BiometricPrompt bioPrompt = new BiometricPrompt(activity2, exec, bioCallback);
                    BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder().setTitle("快捷登录").setSubtitle(code == 1 ? "验证指纹或人脸以开启快捷登录" : "验证指纹或人脸以登录").setNegativeButtonText("改用密码").setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG).build();
                    BiometricPrompt.CryptoObject cryptoObject = new BiometricPrompt.CryptoObject((Cipher) payload);
                    bioPrompt.authenticate(promptInfo, cryptoObject);
                } catch (Throwable th) {
                    MainActivity.logBioError("prompt.throw", th);
                    activity2.notifyBioResult(code);
                }
                break;
            default:
                WebBridge bridge = (WebBridge) this.owner;
                bridge.getClass();
                String[] allowedHosts = MainActivity.ALLOWED_HOSTS;
                MainActivity activity5 = bridge.own;
                if (code <= activity5.getVersionCode()) {
                    StringBuilder append = new StringBuilder("当前已是最新版本（");
                    String versionName = "1.0.0";
                    try {
                        PackageInfo packageInfo = activity5.getPackageManager().getPackageInfo(activity5.getPackageName(), 0);
                        String packageVersion = packageInfo.versionName;
                        if (packageVersion != null) {
                            versionName = packageVersion;
                        }
                    } catch (Exception e) {
                    }
                    Toast.makeText(activity5, append.append(versionName).append("）").toString(), Toast.LENGTH_SHORT).show();
                    break;
                } else if (downloadUrl == null || downloadUrl.isEmpty()) {
                    Toast.makeText(activity5, "尚未发布新版本安装包", Toast.LENGTH_SHORT).show();
                    break;
                } else {
                    if (notes == null || notes.isEmpty()) {
                        notes = "本次更新带来多项优化。";
                    }
                    activity5.updateCode = code;
                    String str = (String) payload;
                    activity5.updateName = str;
                    activity5.updateUrl = downloadUrl;
                    activity5.updateNotes = notes;
                    activity5.showUpdatePrompt(code, str, downloadUrl, notes);
                    break;
                }
        }
    }

    public BiometricTask(Object owner, int code, String downloadUrl, String notes, String updateNotes, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.versionCode = code;
        this.downloadUrl = downloadUrl;
        this.updateLog = notes;
        this.payload = updateNotes;
    }
}
