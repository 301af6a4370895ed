package com.quaviza.office.xls.record;

import com.quaviza.office.io.RecordReader;

/**
 * An unsigned 32-bit field of flag bits.
 */
public class BitFieldRecord extends BaseRecord {
    long bits;

    @Override // com.quaviza.office.xls.record.BaseRecord
    public void read(RecordReader reader) {
        this.bits = reader.readUInt();
    }
}
