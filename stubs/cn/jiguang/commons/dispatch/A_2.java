// Stands in for an obfuscated JPush SDK internal.
package cn.jiguang.commons.dispatch;

public final class A_2 {
    public static void l() {}
}
