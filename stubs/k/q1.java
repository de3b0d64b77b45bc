// Stands in for an obfuscated library internal.
package k;

public class q1 {
    public j.p_2 b;
}
