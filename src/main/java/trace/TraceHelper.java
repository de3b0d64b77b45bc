/*
 * Wraps android.os.Trace; each beginSection must be closed by endSection on the same thread.
 */
package trace;

import android.os.Trace;

public final class TraceHelper {
    public static void beginSection(String name) {
        Trace.beginSection(name);
    }

    public static void endSection() {
        Trace.endSection();
    }
}
