// Stands in for an obfuscated library internal.
package k;

import android.graphics.Typeface;

public interface Y {
    void b(Typeface typeface);
}
