// Stands in for an obfuscated library internal.
package q;

import android.os.Handler;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class f {
    public static Field b;
    public static Field c;
    public static Method d;
    public static Method e;
    public static Method f;
    public static Handler g;
}
