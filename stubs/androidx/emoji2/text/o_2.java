// Stands in for an obfuscated library internal.
package androidx.emoji2.text;

import android.content.Context;

public class o_2 {
    public Context a;
    public H.c_2 c;
    public final Object d = new Object();
    public A.c_2 h;

    public y.i_2 c() {
        return new y.i_2();
    }

    public void a() {
        h = null;
    }
}
