/*
 * Builds an AES/GCM cipher from the keystore biometric key off the UI thread, then posts exactly
 * one runnable to the UI thread. Mode 1 initialises the cipher for encryption. Any other mode
 * reads the stored IV and ciphertext and initialises it for decryption. On success a kind-1
 * BiometricTask shows the prompt with that cipher. On failure a UiCallbackTask reports
 * notifyBioResult(mode), and an invalidated key is reset on the way.
 */
package R;

import android.content.SharedPreferences;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.util.Base64;
import android.content.Context;

import com.lorrozo.chat.MainActivity;

import java.security.InvalidKeyException;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

public final class CryptoInitTask implements Runnable {
    public final MainActivity activity;
    public final int mode;
    public final String account;
    public final String token;

    public CryptoInitTask(int mode, MainActivity activity, String account, String token) {
        this.activity = activity;
        this.mode = mode;
        this.account = account;
        this.token = token;
    }

    @Override
    public final void run() {
        Cipher encryptCipher = null;
        Runnable end;

        if (mode == 1) {
            activity.getClass();
            int i = 0;

            // A second attempt is made only after an invalidated key was reset
            attempt:
            while (i < 2) {
                try {
                    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                    cipher.init(Cipher.ENCRYPT_MODE, MainActivity.getOrCreateBioKey());
                    encryptCipher = cipher;
                } catch (Throwable keyDead) {
                    Throwable th = keyDead;
                    MainActivity.logBioError("encrypt.init#" + i, keyDead);
                    if (i == 0) {
                        // The cause chain is searched only on the first pass. A second failure, or
                        // any failure not caused by a key problem, falls through to the break with
                        // no cipher.
                        while (th != null) {
                            if (th instanceof KeyPermanentlyInvalidatedException || th instanceof InvalidKeyException) {
                                activity.resetBioKey();
                                i++;
                                continue attempt;
                            }
                            th = th.getCause();
                        }
                    }
                }
                // This break ends the loop after a success or after a failure that earns no retry.
                break;
            }
            if (encryptCipher == null) {
                // The UiCallbackTask kind 0 calls notifyBioResult(mode) on the UI thread.
                end = new UiCallbackTask(activity, mode, 0);
            } else {
                end = new BiometricTask(activity, encryptCipher, mode, account, token);
            }
        } else {
            // The field is cleared first, so a failed setup leaves no stale ciphertext from an
            // earlier run.
            activity.bioPayload = null;
            Cipher decryptCipher = null;
            try {
                SharedPreferences bioPrefs = activity.getSharedPreferences("lorrozo_bio", Context.MODE_PRIVATE);
                String encValue = bioPrefs.getString("bio_token_enc", null);
                // Stored as "<iv>:<ciphertext>", both Base64
                if (encValue != null && encValue.indexOf(':') >= 0) {
                    // A limit of 2 splits only at the first colon, so the IV is everything before
                    // it and the ciphertext everything after it.
                    String[] parts = encValue.split(":", 2);
                    byte[] iv = Base64.decode(parts[0], Base64.NO_WRAP);
                    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                    // The IV must be the one saved at encryption time, and the GCM tag length is
                    // 128 bits.
                    cipher.init(Cipher.DECRYPT_MODE, MainActivity.getOrCreateBioKey(), new GCMParameterSpec(128, iv));
                    // The ciphertext is kept on the activity only after init succeeds, for use
                    // once the prompt authenticates.
                    activity.bioPayload = Base64.decode(parts[1], Base64.NO_WRAP);
                    decryptCipher = cipher;
                }
            } catch (Throwable keyDead) {
                Throwable th = keyDead;
                MainActivity.logBioError("decrypt.init", keyDead);
                while (true) {
                    if (th == null) {
                        break;
                    } else if (th instanceof KeyPermanentlyInvalidatedException || th instanceof InvalidKeyException) {
                        // There is no retry here, since a freshly created key could not decrypt
                        // the saved ciphertext. Resetting the key only clears the way for a new
                        // enrolment.
                        activity.resetBioKey();
                        break;
                    } else {
                        th = th.getCause();
                    }
                }
            }
            // A missing entry, a value with no colon, or any exception all lead here and report
            // failure through kind 1.
            if (decryptCipher == null) {
                end = new UiCallbackTask(activity, mode, 1);
            } else {
                end = new BiometricTask(activity, decryptCipher, mode, account, token);
            }
        }
        activity.runOnUiThread(end);
    }
}
