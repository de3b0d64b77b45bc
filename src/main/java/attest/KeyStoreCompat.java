package attest;

import android.security.keystore.KeyGenParameterSpec;

public final class KeyStoreCompat {
    public static void setAttestationChallenge(KeyGenParameterSpec.Builder builder, byte[] challenge) {
        builder.setAttestationChallenge(challenge);
    }
}
