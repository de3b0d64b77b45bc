// Stands in for an obfuscated library internal.
package y;

import android.net.Uri;

public class i_2 {
    public Uri a;
    public int e;
}
