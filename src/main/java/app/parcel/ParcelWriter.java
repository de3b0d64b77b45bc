package app.parcel;

import collection.LookupMap;

/**
 * Writes and seeks numbered fields. Sub-writers share the three lookup maps of their parent.
 */
public abstract class ParcelWriter {
    public final LookupMap typeMap;
    public final LookupMap nameMap;
    public final LookupMap valueMap;

    public ParcelWriter(LookupMap typeMap, LookupMap nameMap, LookupMap valueMap) {
        this.typeMap = typeMap;
        this.nameMap = nameMap;
        this.valueMap = valueMap;
    }

    public abstract ParcelWriter createSubWriter();

    public abstract void writeField(int field);

    public abstract boolean seekField(int field);
}
