package trace;

import android.os.Build;

public final class TraceConfig {
    public static final int value = Build.VERSION.SDK_INT;
}
