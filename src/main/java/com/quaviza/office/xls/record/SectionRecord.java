/*
 * Reads an optional sub-record of type 16 and size 8, rewinding the header on mismatch. The body
 * is four unsigned 16-bit values: count, a nonzero test for flagged, level and id.
 */
package com.quaviza.office.xls.record;

import com.quaviza.office.io.RecordReader;

public class SectionRecord extends BaseRecord {
    int count;
    int id;
    boolean flagged;
    boolean hasData;
    int level;

    @Override // com.quaviza.office.xls.record.BaseRecord
    public void read(RecordReader reader) {
        int recordType = reader.readUShort();
        int recordSize = reader.readUShort();
        if (recordType != 16 || recordSize != 8) {
            reader.rewind(4);
            return;
        }
        this.hasData = true;
        this.count = reader.readUShort();
        this.flagged = reader.readUShort() != 0;
        this.level = reader.readUShort();
        this.id = reader.readUShort();
    }
}
