package compat;

import android.content.Context;
import android.content.Intent;
import android.os.VibrationEffect;

public final class Api26Helper {
    /**
     * Repeat index 0 loops the pattern until the vibrator is cancelled.
     */
    public static VibrationEffect createWaveform(long[] pattern) {
        return VibrationEffect.createWaveform(pattern, 0);
    }

    public static void startForegroundService(Context context, Intent intent) {
        context.startForegroundService(intent);
    }
}
