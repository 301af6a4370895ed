/*
 * Reads a 32-bit marker; only a nonzero marker is followed by three unsigned 16-bit values, and
 * the last becomes index. A zero marker leaves index at 0.
 */
package com.quaviza.office.xls.record;

import com.quaviza.office.io.RecordReader;

public class OptionalRecord extends BaseRecord {
    int index;

    @Override // com.quaviza.office.xls.record.BaseRecord
    public void read(RecordReader reader) {
        if (reader.readInt() != 0) {
            reader.readUShort();
            reader.readUShort();
            this.index = reader.readUShort();
        }
    }
}
