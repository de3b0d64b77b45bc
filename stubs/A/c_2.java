// Stands in for an obfuscated library internal.
package A;

import android.content.Context;
import android.net.Uri;

import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;

public class c_2 {
    public static MappedByteBuffer G(Context context, Uri uri) {
        return null;
    }

    public static ByteBuffer L(MappedByteBuffer buffer) {
        return buffer;
    }

    public void J(androidx.emoji2.text.r_2 repo) {}

    public void I(Throwable failure) {}
}
