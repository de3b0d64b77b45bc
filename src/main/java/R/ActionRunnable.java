/*
 * Runs one of several deferred actions, chosen by the integer kind fixed at construction, on
 * whatever thread executes it. The target is cast to the type that kind expects, so a target of
 * the wrong type fails with ClassCastException when run. Kind 0 stops a service alert, kind 3
 * loads emoji font metadata and reports success or failure through a callback, kind 5 collapses a
 * toolbar's expanded action view, and kind 6 recreates an activity with a reflection path for API
 * 26 and 27. Any other kind, including a negative one, falls to the default branch.
 */
package R;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;

import androidx.appcompat.widget.Toolbar;

import cn.jiguang.commons.dispatch.ec;

import com.lorrozo.chat.KeepAliveService;

import j.p_2;

import java.lang.reflect.Method;
import java.nio.MappedByteBuffer;

import k.Y;
import k.q1;

import y.i_2;

/**
 * Holds only an action selector and its target, with no other state, so the same instance can be
 * posted more than once.
 */
public final class ActionRunnable implements Runnable {
    /**
     * Selects the switch branch in run(); values 0 to 6 have their own branches and anything else
     * takes the default branch.
     */
    public final int kind;
    /**
     * Receiver for the chosen action, typed only as Object; run() casts it per kind, and kind 4
     * passes it on as a Context.
     */
    public final Object target;

    public ActionRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                KeepAliveService service = (KeepAliveService) target;
                service.stopAlert();
                return;
            }
            case 1: {
                e.h_2 helper = (e.h_2) target;
                e.h_2.b(helper);
                return;
            }
            case 2: {
                androidx.activity.n dispatcher = (androidx.activity.n) target;
                dispatcher.b();
                return;
            }
            case 3: {
                androidx.emoji2.text.o_2 worker = (androidx.emoji2.text.o_2) target;
                // Checks h while holding the lock on d, the same lock held when h is read again to
                // deliver the result.
                synchronized (worker.d) {
                    if (worker.h == null) {
                        return;
                    }
                }
                try {
                    // Any throwable from here on, including the status checks below, goes to the
                    // catch that reports the failure instead.
                    i_2 result = worker.c();
                    if (result.e == 2) {
                        synchronized (worker.d) {
                        }
                    }
                    // Only status 0 continues; for example status 1 produces the message
                    // "fetchFonts result is not OK. (1)", which the catch passes to the failure
                    // callback.
                    if (result.e != 0) {
                        throw new RuntimeException("fetchFonts result is not OK. (" + result.e + ")");
                    }
                    androidx.emoji2.text.r_2 metadataRepo;
                    // Each beginSection call is matched by one endSection in a finally, so the pairs stay
                    // balanced even when opening the file or building the repo throws.
                    try {
                        trace.TraceHelper.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface");
                        H.c_2 config = worker.c;
                        Context context = worker.a;
                        config.getClass();
                        Typeface typeface = t.g_2.a.o(
                                context,
                                new i_2[]{
                                        result
                                },
                                0
                        );
                        // Both the memory-mapped file and the typeface are required; if either is
                        // null, the exception below passes through both finally blocks and then to
                        // the failure path.
                        MappedByteBuffer buffer = A.c_2.G(worker.a, result.a);
                        if (buffer == null || typeface == null) {
                            throw new RuntimeException("Unable to open file.");
                        }
                        try {
                            trace.TraceHelper.beginSection("EmojiCompat.MetadataRepo.create");
                            metadataRepo = new androidx.emoji2.text.r_2(typeface, A.c_2.L(buffer));
                        } finally {
                            trace.TraceHelper.endSection();
                        }
                    } finally {
                        trace.TraceHelper.endSection();
                    }
                    // h is read again here instead of reusing the first check, and delivery is
                    // skipped if it is null now.
                    synchronized (worker.d) {
                        A.c_2 callback = worker.h;
                        if (callback != null) {
                            callback.J(metadataRepo);
                        }
                    }
                    // worker.a() is called after both the success and the failure outcome.
                    worker.a();
                } catch (Throwable failure) {
                    synchronized (worker.d) {
                        A.c_2 callback = worker.h;
                        if (callback != null) {
                            callback.I(failure);
                        }
                    }
                    worker.a();
                }
                return;
            }
            case 4: {
                ec.b((Context) target);
                return;
            }
            case 5: {
                Toolbar toolbar = (Toolbar) target;
                q1 presenter = toolbar.K;
                // Either link in this chain may be null, and then no collapse happens.
                p_2 item = presenter == null ? null : presenter.b;
                if (item != null) {
                    item.collapseActionView();
                }
                return;
            }
            case 6: {
                Activity activity = (Activity) target;
                // A finishing activity is left alone, and none of the paths below run for it.
                if (activity.isFinishing()) {
                    return;
                }
                int sdkInt = Build.VERSION.SDK_INT;
                // From API 28 the plain recreate() is used, with no reflection.
                if (sdkInt >= Build.VERSION_CODES.P) {
                    activity.recreate();
                    return;
                }
                // API 26/27 relaunch through the reflected method; otherwise recreate while the callbacks are registered.
                boolean usesServerRecreate = sdkInt == Build.VERSION_CODES.O || sdkInt == Build.VERSION_CODES.O_MR1;
                Method relaunchMethod = q.f.f;
                // Reflection is tried unless this is API 26/27 and the relaunch method was not
                // found; in that case control goes straight to the recreate() at the end.
                if (!usesServerRecreate || relaunchMethod != null) {
                    // At least one of q.f.e or q.f.d must be non-null for reflection to be tried;
                    // otherwise the plain recreate() below runs.
                    if (q.f.e != null || q.f.d != null) {
                        try {
                            // Reads two reflected fields from the activity; if either is null the
                            // block is left and the plain recreate() at the end runs.
                            Object token = q.f.c.get(activity);
                            if (token != null) {
                                Object activityThread = q.f.b.get(activity);
                                if (activityThread != null) {
                                    Application application = activity.getApplication();
                                    q.e_2 callbacks = new q.e_2(activity);
                                    // The callbacks object is registered before the relaunch, and
                                    // the task posted in the finally is queued even when invoke
                                    // throws.
                                    application.registerActivityLifecycleCallbacks(callbacks);
                                    Handler handler = q.f.g;
                                    handler.post(new q.d_2(callbacks, 0, token));
                                    try {
                                        if ((sdkInt == Build.VERSION_CODES.O) || (sdkInt == Build.VERSION_CODES.O_MR1)) {
                                            // Nine arguments are passed by position, with the
                                            // activity token first; their count and types must
                                            // match the reflected method, or invoke throws and the
                                            // catch falls back to recreate().
                                            relaunchMethod.invoke(
                                                    activityThread,
                                                    token,
                                                    null,
                                                    null,
                                                    0,
                                                    false,
                                                    null,
                                                    null,
                                                    false,
                                                    false
                                            );
                                        } else {
                                            activity.recreate();
                                        }
                                    } finally {
                                        handler.post(new q.d_2(application, callbacks, 1, false));
                                    }
                                    // Returning here skips the final recreate(), so the activity
                                    // is relaunched only once.
                                    return;
                                }
                            }
                        } catch (Throwable throwable) {
                            // Fall back below.
                        }
                    }
                }
                // Shared fallback for every case where the reflection path was skipped or threw.
                activity.recreate();
                return;
            }
            default: {
                // Only casts the target and calls getClass(), so a null target or one of the wrong
                // type throws; nothing else happens.
                Y callback = (Y) target;
                callback.getClass();
                return;
            }
        }
    }
}
