/*
 * Reads a size-prefixed block whose 16-bit word packs the content size in the low bits from
 * getBits(word, 0, 14), then passes that many bytes to a ContentParser.
 */
package com.quaviza.office.xls.record;

import com.quaviza.office.io.RecordReader;
import com.quaviza.office.util.DataUtil;

public class ExtendedPropertyRecord extends SizedRecord {
    boolean extraData;

    public ExtendedPropertyRecord() {
        super(new ContentParser());
    }

    @Override // com.quaviza.office.xls.record.SizedRecord, com.quaviza.office.xls.record.BaseRecord
    public void read(RecordReader reader) {
        int word = reader.readUShort();
        this.size = DataUtil.getBits(word, 0, 14);
        // Bit 15 tells that extra data follows the contents.
        this.extraData = DataUtil.isBitSet(word, 15);
        // The four bytes after the word are skipped only when more than four remain, so a block at
        // the end of the data cannot push the position past the data size.
        if (reader.getPosition() + 4 < reader.getDataSize()) {
            reader.skip(4);
        }
        // A zero size skips parsing entirely.
        if (this.size > 0) {
            this.parser.parse(reader, this.size);
        }
    }

    public boolean hasExtraData() {
        return this.extraData;
    }
}
