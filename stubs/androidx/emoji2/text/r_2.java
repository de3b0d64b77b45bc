// Stands in for an obfuscated library internal.
package androidx.emoji2.text;

import android.graphics.Typeface;

import java.nio.ByteBuffer;

public class r_2 {
    public final Typeface a;
    public final ByteBuffer b;

    public r_2(Typeface typeface, ByteBuffer metadata) {
        this.a = typeface;
        this.b = metadata;
    }
}
