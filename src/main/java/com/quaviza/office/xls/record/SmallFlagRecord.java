/*
 * Reads an optional sub-record of type 11 and size 6, rewinding the header on mismatch. The body
 * gives level and a flag set by any nonzero 16-bit value.
 */
package com.quaviza.office.xls.record;

import com.quaviza.office.io.RecordReader;

public class SmallFlagRecord extends BaseRecord {
    boolean flagged;
    boolean hasData;
    int level;

    @Override // com.quaviza.office.xls.record.BaseRecord
    public void read(RecordReader reader) {
        int recordType = reader.readUShort();
        int recordSize = reader.readUShort();
        if (recordType != 11 || recordSize != 6) {
            reader.rewind(4);
            return;
        }
        this.hasData = true;
        this.level = reader.readUShort();
        this.flagged = reader.readUShort() != 0;
    }
}
