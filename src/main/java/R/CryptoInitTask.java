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
    public final String label;
    public final String payload;

    public CryptoInitTask(int mode, MainActivity activity, String label, String payload) {
        this.activity = activity;
        this.mode = mode;
        this.label = label;
        this.payload = payload;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        int mode = this.mode;
        String label = this.label;
        String payload = this.payload;
        Cipher create = null;
        Runnable end;

        if (mode == 1) {
            activity.getClass();
            int i = 0;

            // A second attempt is made only after an invalidated key was reset
            attempt:
            while (i < 2) {
                try {
                    Cipher createCipher = Cipher.getInstance("AES/GCM/NoPadding");
                    createCipher.init(Cipher.ENCRYPT_MODE, MainActivity.getOrCreateBioKey());
                    create = createCipher;
                } catch (Throwable keyDead) {
                    Throwable th = keyDead;
                    MainActivity.logBioError("encrypt.init#" + i, keyDead);
                    if (i == 0) {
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
                break;
            }
            if (create == null) {
                end = new UiCallbackTask(activity, mode, 0);
            } else {
                end = new BiometricTask(activity, create, mode, label, payload);
            }
        } else {
            activity.bioPayload = null;
            Cipher create2 = null;
            try {
                SharedPreferences bioPrefs = activity.getSharedPreferences("lorrozo_bio", Context.MODE_PRIVATE);
                String encValue = bioPrefs.getString("bio_token_enc", null);
                // Stored as "<iv>:<ciphertext>", both Base64
                if (encValue != null && encValue.indexOf(':') >= 0) {
                    String[] array = encValue.split(":", 2);
                    byte[] decode = Base64.decode(array[0], Base64.NO_WRAP);
                    Cipher createCipher2 = Cipher.getInstance("AES/GCM/NoPadding");
                    createCipher2.init(Cipher.DECRYPT_MODE, MainActivity.getOrCreateBioKey(), new GCMParameterSpec(128, decode));
                    activity.bioPayload = Base64.decode(array[1], Base64.NO_WRAP);
                    create2 = createCipher2;
                }
            } catch (Throwable keyDead) {
                Throwable th = keyDead;
                MainActivity.logBioError("decrypt.init", keyDead);
                while (true) {
                    if (th == null) {
                        break;
                    } else if (th instanceof KeyPermanentlyInvalidatedException || th instanceof InvalidKeyException) {
                        activity.resetBioKey();
                        break;
                    } else {
                        th = th.getCause();
                    }
                }
            }
            if (create2 == null) {
                end = new UiCallbackTask(activity, mode, 1);
            } else {
                end = new BiometricTask(activity, create2, mode, label, payload);
            }
        }
        activity.runOnUiThread(end);
    }
}
