package R;

import androidx.biometric.BiometricPrompt;

import com.lorrozo.chat.MainActivity;

import javax.crypto.Cipher;

/**
 * Biometric prompt callback. On success the unlocked cipher is handed to a
 * background task together with the activity's biometric payload; on error
 * or without a cipher the request is reported back to the activity.
 */
public final class BiometricAuthCallback extends BiometricPrompt.AuthenticationCallback {
    public final MainActivity activity;
    public final int requestCode;
    public final String account;
    public final String encToken;

    public BiometricAuthCallback(int requestCode,
            MainActivity a,
            String account,
            String encToken) {
        this.activity = a;
        this.requestCode = requestCode;
        this.account = account;
        this.encToken = encToken;
    }

    @Override
    public void onAuthenticationError(int errorCode, CharSequence errString) {
        // Every error ends the request, including a user cancel, so the activity always hears
        // about requestCode.
        MainActivity.logBioError(
                "prompt.error code=" + errorCode + " msg=" + errString,
                null);
        activity.notifyBioResult(requestCode);
    }

    @Override
    public void onAuthenticationFailed() {
        // Not recognized; keep waiting.
    }

    @Override
    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
        Cipher cipher = null;
        // Any exception while reading the crypto object leaves cipher null and takes the same path
        // as a missing cipher.
        try {
            BiometricPrompt.CryptoObject co = result.getCryptoObject();
            cipher = co == null ? null : co.getCipher();
        } catch (Throwable t) {
            // No cipher available; handled below.
        }
        if (cipher == null) {
            MainActivity.logBioError("prompt.cipher_null", null);
            activity.notifyBioResult(requestCode);
            return;
        }
        // Work with the unlocked cipher goes to the background executor. This callback does not
        // call notifyBioResult on this path.
        activity.backgroundExecutor.execute(
                new OfflineNotifyTask(this, requestCode, account, encToken, cipher,
                        activity.bioPayload));
    }
}
