/*
 * Checks field lookup in a Parcel written through ParcelStreamWriter. writeField(id) is called
 * before each value. A second instance over the rewound parcel then seeks the ids in rising order
 * and reads the value that follows each one. An id missing from a gap and an id past the last
 * field must both return false, the latter within 10 seconds.
 */
package app.parcel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParcelStreamWriterTest {
    @Test
    public void writtenFieldsAreFoundInOrderAndAGapIsNot() {
        Parcel parcel = Parcel.obtain();
        ParcelStreamWriter writer = new ParcelStreamWriter(parcel);
        writer.writeField(1);
        parcel.writeInt(11);
        writer.writeField(3);
        parcel.writeString("three");
        writer.writeField(5);
        parcel.writeLong(55L);

        // Rewinds so the reader sees the parcel from its first marker.
        parcel.setDataPosition(0);
        ParcelStreamWriter reader = new ParcelStreamWriter(parcel);
        assertTrue(reader.seekField(1));
        assertEquals(11, parcel.readInt());
        // 2 lies between 1 and 3: not found, and the reader stays on field 3.
        assertFalse(reader.seekField(2));
        assertTrue(reader.seekField(3));
        assertEquals("three", parcel.readString());
        assertTrue(reader.seekField(5));
        assertEquals(55L, parcel.readLong());
        // Returns the parcel to the pool; it must not be used afterwards.
        parcel.recycle();
    }

    @Test
    public void twoDigitIdsAreFoundInOrderAndAnIdPastTheLastIsNot() throws Exception {
        Parcel parcel = Parcel.obtain();
        ParcelStreamWriter writer = new ParcelStreamWriter(parcel);
        writer.writeField(9);
        parcel.writeInt(99);
        writer.writeField(10);
        parcel.writeInt(100);

        parcel.setDataPosition(0);
        ParcelStreamWriter reader = new ParcelStreamWriter(parcel);
        assertTrue(reader.seekField(9));
        assertEquals(99, parcel.readInt());
        assertTrue(reader.seekField(10));
        assertEquals(100, parcel.readInt());
        // Robolectric ignores JUnit's timeout, so the seek past the last field runs on a daemon thread.
        CompletableFuture<Boolean> past = new CompletableFuture<>();
        // A daemon thread cannot keep the test JVM alive if the seek never returns.
        Thread seek = new Thread(() -> past.complete(reader.seekField(11)));
        seek.setDaemon(true);
        seek.start();
        // If the seek hangs, get throws TimeoutException and the test fails instead of blocking.
        assertFalse(past.get(10, TimeUnit.SECONDS));
        // Returns the parcel to the pool once both seeks are checked.
        parcel.recycle();
    }
}
