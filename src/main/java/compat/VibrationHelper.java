/*
 * Builds a VibrationEffect from an on/off timing pattern, where the first entry is an initial
 * delay.
 */
package compat;

import android.os.VibrationEffect;

public final class VibrationHelper {
    /**
     * Repeat -1 plays the pattern once.
     */
    public static VibrationEffect createWaveform(long[] pattern) {
        return VibrationEffect.createWaveform(pattern, -1);
    }
}
