// Stands in for an obfuscated library internal.
package x;

import android.os.Handler;

import java.util.concurrent.Executor;

public final class f implements Executor {
    public final Handler a;

    public f(Handler handler) {
        this.a = handler;
    }

    public void execute(Runnable command) {
        a.post(command);
    }
}
