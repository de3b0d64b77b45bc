// Stands in for an obfuscated library internal.
package androidx.activity;

public class n {
    public void b() {}
}
