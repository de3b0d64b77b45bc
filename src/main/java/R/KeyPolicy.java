package R;

import android.security.keystore.KeyGenParameterSpec;

public final class KeyPolicy {
    /**
     * The device signing key can only be used while the device is unlocked.
     */
    public static void configureForApi28(KeyGenParameterSpec.Builder builder) {
        builder.setUnlockedDeviceRequired(true);
    }
}
