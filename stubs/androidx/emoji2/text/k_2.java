// Stands in for an obfuscated library internal.
package androidx.emoji2.text;

public class k_2 {
    public static volatile k_2 j;

    public static k_2 a() {
        return j;
    }

    public void c() {}
}
