/*
 * Reads an optional sub-record of type 15 and size 6, rewinding the header on mismatch. The body
 * is the last row, two skipped bytes and a word whose bit 0 sets hidden.
 */
package com.quaviza.office.xls.record;

import com.quaviza.office.io.RecordReader;
import com.quaviza.office.util.DataUtil;

public class SheetContext extends BaseRecord {
    boolean hasData;
    boolean hidden;
    int lastRow;

    @Override // com.quaviza.office.xls.record.BaseRecord
    public void read(RecordReader reader) {
        int recordType = reader.readUShort();
        int recordSize = reader.readUShort();
        if (recordType != 15 || recordSize != 6) {
            reader.rewind(4);
            return;
        }
        this.hasData = true;
        this.lastRow = reader.readUShort();
        reader.skip(2);
        this.hidden = DataUtil.isBitSet(reader.readUShort(), 0);
    }
}
