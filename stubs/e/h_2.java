// Stands in for an obfuscated library internal.
package e;

public class h_2 {
    public static void b(h_2 helper) {}
}
