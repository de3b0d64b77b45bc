// Stands in for an obfuscated library internal.
package j;

public class p_2 {
    public boolean collapseActionView() {
        return false;
    }
}
