/*
 * Reads an optional sub-record of type 12 and size 20; on mismatch the four-byte header is rewound
 * and hasData stays false. The 20-byte body is 4 skipped bytes, five signed shorts, a word tested
 * for nonzero, a signed value and an options word.
 */
package com.quaviza.office.xls.record;

import com.quaviza.office.io.RecordReader;
import com.quaviza.office.util.DataUtil;

public class PageSetupRecord extends BaseRecord {
    boolean hidden;
    boolean flagged;
    short value;
    boolean flagBit0;
    boolean flagBit1;
    boolean flagBit2;
    boolean hasData;
    short margin1;
    short margin2;
    short margin3;
    short margin4;
    short margin5;

    @Override // com.quaviza.office.xls.record.BaseRecord
    public void read(RecordReader reader) {
        int recordType = reader.readUShort();
        int recordSize = reader.readUShort();
        if (recordType != 12 || recordSize != 20) {
            reader.rewind(4);
            return;
        }
        this.hasData = true;
        reader.skip(4);
        this.margin1 = reader.readShort();
        this.margin2 = reader.readShort();
        this.margin3 = reader.readShort();
        this.margin4 = reader.readShort();
        this.margin5 = reader.readShort();
        this.flagged = reader.readUShort() != 0;
        this.value = reader.readShort();
        int options = reader.readUShort();
        this.flagBit0 = DataUtil.isBitSet(options, 0);
        this.flagBit1 = DataUtil.isBitSet(options, 1);
        this.flagBit2 = DataUtil.isBitSet(options, 2);
        // Options bits above 3 are not kept.
        this.hidden = DataUtil.isBitSet(options, 3);
    }
}
