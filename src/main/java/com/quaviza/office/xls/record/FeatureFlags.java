/*
 * Reads an optional options sub-record. The header must be type 8 with size 2; otherwise the four
 * header bytes are rewound and hasData stays false. The options word sets individual flags.
 * ChartRecord.readWithFlags reads bits 4 and 5 to decide whether a data block and an extra 32-bit
 * value follow.
 */
package com.quaviza.office.xls.record;

import com.quaviza.office.io.RecordReader;
import com.quaviza.office.util.DataUtil;

public class FeatureFlags extends BaseRecord {
    boolean flagBit1;
    boolean flagBit2;
    boolean flagBit3;
    boolean hasDataBlock;
    boolean hasExtraValue;
    boolean flagBit7;
    boolean flagBit9;
    boolean flagBit0;
    boolean flagBit8;
    boolean hasData;

    @Override // com.quaviza.office.xls.record.BaseRecord
    public void read(RecordReader reader) {
        int recordType = reader.readUShort();
        int recordSize = reader.readUShort();
        if (recordType != 8 || recordSize != 2) {
            reader.rewind(4);
            return;
        }
        this.hasData = true;
        int options = reader.readUShort();
        this.flagBit0 = DataUtil.isBitSet(options, 0);
        this.flagBit1 = DataUtil.isBitSet(options, 1);
        this.flagBit2 = DataUtil.isBitSet(options, 2);
        this.flagBit3 = DataUtil.isBitSet(options, 3);
        this.hasDataBlock = DataUtil.isBitSet(options, 4);
        this.hasExtraValue = DataUtil.isBitSet(options, 5);
        // Bit 6 and bits above 9 are not kept.
        this.flagBit7 = DataUtil.isBitSet(options, 7);
        this.flagBit8 = DataUtil.isBitSet(options, 8);
        this.flagBit9 = DataUtil.isBitSet(options, 9);
    }
}
