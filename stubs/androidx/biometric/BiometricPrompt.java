// Stands in for androidx.biometric's BiometricPrompt on a device whose user touches the sensor.
package androidx.biometric;

import android.app.Activity;

import java.util.concurrent.Executor;

import javax.crypto.Cipher;

public class BiometricPrompt {
    /** When non-zero, the next authenticate answers with this error code instead of a match. */
    public static int nextError;

    public final Activity activity;
    public final Executor executor;
    public final AuthenticationCallback callback;

    public BiometricPrompt(Activity activity, Executor executor, AuthenticationCallback callback) {
        this.activity = activity;
        this.executor = executor;
        this.callback = callback;
    }

    /**
     * Answers at once on the executor without any UI, succeeding with the given CryptoObject or
     * failing with nextError, which resets so only one call fails; the androidx prompt waits for
     * the user.
     */
    public void authenticate(PromptInfo info, CryptoObject crypto) {
        int error = nextError;
        nextError = 0;
        executor.execute(() -> {
            if (error != 0) callback.onAuthenticationError(error, "验证未完成");
            else callback.onAuthenticationSucceeded(new AuthenticationResult(crypto));
        });
    }

    public abstract static class AuthenticationCallback {
        public void onAuthenticationError(int errorCode, CharSequence errString) {}

        public void onAuthenticationSucceeded(AuthenticationResult result) {}

        public void onAuthenticationFailed() {}
    }

    public static class AuthenticationResult {
        public final CryptoObject cryptoObject;

        public AuthenticationResult(CryptoObject cryptoObject) {
            this.cryptoObject = cryptoObject;
        }

        public CryptoObject getCryptoObject() {
            return cryptoObject;
        }
    }

    public static class CryptoObject {
        public final Cipher cipher;

        public CryptoObject(Cipher cipher) {
            this.cipher = cipher;
        }

        public Cipher getCipher() {
            return cipher;
        }
    }

    public static class PromptInfo {
        public CharSequence title;
        public CharSequence subtitle;
        public CharSequence negativeButtonText;
        public int allowedAuthenticators;

        public static class Builder {
            public final PromptInfo info = new PromptInfo();

            public Builder setTitle(CharSequence title) {
                info.title = title;
                return this;
            }

            public Builder setSubtitle(CharSequence subtitle) {
                info.subtitle = subtitle;
                return this;
            }

            public Builder setNegativeButtonText(CharSequence text) {
                info.negativeButtonText = text;
                return this;
            }

            public Builder setAllowedAuthenticators(int authenticators) {
                info.allowedAuthenticators = authenticators;
                return this;
            }

            /**
             * Returns the info unchecked, where the androidx builder throws when the title is
             * empty.
             */
            public PromptInfo build() {
                return info;
            }
        }
    }
}
