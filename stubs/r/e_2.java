// Stands in for an obfuscated library internal.
package r;

import android.content.Context;

import java.util.concurrent.Executor;

public final class e_2 {
    public static Executor a(Context context) {
        return context.getMainExecutor();
    }
}
