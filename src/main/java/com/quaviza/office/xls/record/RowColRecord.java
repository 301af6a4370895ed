/*
 * Reads an optional sub-record of type 10 and size 12; on mismatch the header is rewound and
 * hasData stays false. The body holds the first and last row, two skipped bytes, and a word whose
 * bit 0 sets hidden.
 */
package com.quaviza.office.xls.record;

import com.quaviza.office.io.RecordReader;
import com.quaviza.office.util.DataUtil;

public class RowColRecord extends BaseRecord {
    boolean hasData;
    boolean hidden;
    int firstRow;
    int lastRow;

    @Override // com.quaviza.office.xls.record.BaseRecord
    public void read(RecordReader reader) {
        int recordType = reader.readUShort();
        int recordSize = reader.readUShort();
        if (recordType != 10 || recordSize != 12) {
            reader.rewind(4);
            return;
        }
        this.hasData = true;
        this.firstRow = reader.readUShort();
        this.lastRow = reader.readUShort();
        reader.skip(2);
        this.hidden = DataUtil.isBitSet(reader.readUShort(), 0);
    }
}
