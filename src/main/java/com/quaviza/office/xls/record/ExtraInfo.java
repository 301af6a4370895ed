/*
 * Reads a fixed 16-byte block: two unsigned bytes, a signed short and an unsigned 32-bit value,
 * then eight skipped bytes.
 */
package com.quaviza.office.xls.record;

import com.quaviza.office.io.RecordReader;

public class ExtraInfo extends BaseRecord {
    public int secondByte;
    public int firstByte;
    public long longValue;
    public short shortValue;

    @Override // com.quaviza.office.xls.record.BaseRecord
    public void read(RecordReader reader) {
        this.firstByte = reader.readUByte();
        this.secondByte = reader.readUByte();
        this.shortValue = reader.readShort();
        this.longValue = reader.readUInt();
        reader.skip(8);
    }
}
