// Stands in for an obfuscated library internal.
package t;

import android.content.Context;
import android.graphics.Typeface;

public class g_2 {
    public static final g_2 a = new g_2();

    public Typeface o(Context context, y.i_2[] fonts, int style) {
        return null;
    }
}
