// Stands in for an obfuscated library internal.
package q;

import android.app.Application;

public final class d_2 implements Runnable {
    public final Application a;
    public final e_2 b;
    public final int c;
    public final Object d;

    public d_2(e_2 callbacks, int kind, Object token) {
        this.a = null;
        this.b = callbacks;
        this.c = kind;
        this.d = token;
    }

    public d_2(Application application, e_2 callbacks, int kind, boolean unused) {
        this.a = application;
        this.b = callbacks;
        this.c = kind;
        this.d = null;
    }

    public void run() {
        if (c == 1) a.unregisterActivityLifecycleCallbacks(b);
    }
}
