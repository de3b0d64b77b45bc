// Stands in for an obfuscated JPush SDK internal.
package cn.jiguang.commons.dispatch;

import android.content.Context;

public final class ec {
    public static void b(Context context) {}
}
