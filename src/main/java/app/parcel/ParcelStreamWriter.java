package app.parcel;

import android.os.Parcel;
import android.util.SparseIntArray;

import collection.LookupMap;

/**
 * ParcelWriter backed directly by a Parcel. Each field is stored as its size,
 * its id and its data; fields are sought by walking these size prefixes.
 */
public final class ParcelStreamWriter extends ParcelWriter {
    public final Parcel parcel;
    public final String prefix;

    public final int startPosition;
    public final int endPosition;
    public int position;

    public ParcelStreamWriter(Parcel parcel) {
        this(parcel, parcel.dataPosition(), parcel.dataSize(), "", new LookupMap(), new LookupMap(), new LookupMap());
    }

    public ParcelStreamWriter(Parcel parcel, int startPosition, int endPosition, String prefix, LookupMap typeMap, LookupMap nameMap, LookupMap valueMap) {
        super(typeMap, nameMap, valueMap);
        this.parcel = parcel;
        this.startPosition = startPosition;
        this.endPosition = endPosition;
        this.prefix = prefix;
        this.position = startPosition;
    }

    @Override
    public ParcelStreamWriter createSubWriter() {
        int startPosition = parcel.dataPosition();
        // A sub-writer made before this writer has read anything keeps this writer's end.
        // Otherwise it stops at this writer's current read position.
        int endPosition = position == this.startPosition ? this.endPosition : position;
        return new ParcelStreamWriter(
            parcel,
            startPosition,
            endPosition,
            prefix + "  ",
            this.typeMap,
            this.nameMap,
            this.valueMap);
    }

    public final SparseIntArray sizes = new SparseIntArray();
    public int pendingField = -1;

    /**
     * Prepare to write a field. Must be called before the field's data is written to {@link #parcel}.
     * This writes the field id and reserves a slot for the field size, and all writes until the next field
     * will be associated to this field. The size of the previous field is calculated and filled in here.
     */
    @Override
    public void writeField(int field) {
        // Backpatch the previous field. Its recorded start is its size slot, so the size includes
        // the 8-byte size and id header. For example, slot at 100 and next field at 120 gives 20.
        if (pendingField >= 0) {
            int dataStart = sizes.get(pendingField);
            int dataEnd = parcel.dataPosition();
            int dataSize = dataEnd - dataStart;
            // Jump back to dataEnd afterwards so later writes append after the field instead of
            // overwriting it.
            parcel.setDataPosition(dataStart);
            parcel.writeInt(dataSize);
            parcel.setDataPosition(dataEnd);
        }
        pendingField = field;
        // The latest field's slot holds 0 until another writeField call fills it in.
        sizes.put(field, parcel.dataPosition());
        parcel.writeInt(0); // Placeholder for size, filled in when the next field starts.
        parcel.writeInt(field);
    }

    public int currentField = -1;


    @Override
    public boolean seekField(int field) {
        // position only moves forward, so fields must be sought in the order they were written.
        while (position < endPosition && currentField != field) {
            // Once the current id is past the requested one, stop and leave position on that field.
            if (currentField > field) {
                return false;
            }
            // The size counts from the size slot, so adding it lands on the next field's size
            // slot.
            position += readField();
        }
        return currentField == field;
    }

    private int readField() {
        parcel.setDataPosition(position);
        int size = parcel.readInt();
        currentField = parcel.readInt();
        // The last written field's slot still holds 0: that field runs to the end.
        return size != 0 ? size : endPosition - position;
    }

}
