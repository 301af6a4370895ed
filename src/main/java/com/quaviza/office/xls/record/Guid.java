/*
 * Holds a GUID, either read from a RecordReader or built from its four parts. It prints in braced
 * registry form and compares by value.
 */
package com.quaviza.office.xls.record;

import com.quaviza.office.io.RecordReader;

import java.util.Arrays;

/**
 * A 16-byte GUID: a 32-bit, two 16-bit values and 8 single bytes, the first three little-endian.
 */
public class Guid extends BaseRecord {
    long data1;
    int data2;
    int data3;
    int[] data4 = new int[8];

    public Guid() {
    }

    public Guid(long data1, int data2, int data3, int[] data4) {
        this.data1 = data1;
        this.data2 = data2;
        this.data3 = data3;
        this.data4 = data4;
    }

    @Override // com.quaviza.office.xls.record.BaseRecord
    public void read(RecordReader reader) {
        this.data1 = reader.readUInt();
        this.data2 = reader.readUShort();
        this.data3 = reader.readUShort();
        // The last 8 bytes are read one at a time, so they keep their stream order instead of
        // being read as a little-endian number.
        for (int i = 0; i < 8; i++) {
            this.data4[i] = reader.readUByte();
        }
    }

    /**
     * The registry form, for example {79EAC9E0-BAF9-11CE-8C82-00AA004BA90B}.
     */
    public String toGuidString() {
        // %08X applied to the long data1 prints all 32 bits unsigned. Formatting reads all 8
        // entries of data4.
        return String.format("{%08X-%04X-%04X-%02X%02X-%02X%02X%02X%02X%02X%02X}", this.data1, this.data2,
                this.data3, this.data4[0], this.data4[1], this.data4[2], this.data4[3], this.data4[4],
                this.data4[5], this.data4[6], this.data4[7]);
    }

    @Override // java.lang.Object
    public boolean equals(Object o) {
        if (!(o instanceof Guid)) {
            return false;
        }
        Guid other = (Guid) o;
        return this.data1 == other.data1 && this.data2 == other.data2 && this.data3 == other.data3
                && Arrays.equals(this.data4, other.data4);
    }

    @Override // java.lang.Object
    public int hashCode() {
        // data2 and data3 are left out of the hash; GUIDs that are equal still hash the same
        // because they share data1 and data4.
        return Long.hashCode(this.data1) * 31 + Arrays.hashCode(this.data4);
    }
}
