/*
 * Reads four bytes as red, green and blue, then a byte of which only bit 3 is kept, in flagged.
 */
package com.quaviza.office.xls.record;

import com.quaviza.office.io.RecordReader;
import com.quaviza.office.util.DataUtil;

public class ColorTriplet extends BaseRecord {
    int blue;
    int green;
    int red;
    boolean flagged;

    @Override // com.quaviza.office.xls.record.BaseRecord
    public void read(RecordReader reader) {
        this.red = reader.readUByte();
        this.green = reader.readUByte();
        this.blue = reader.readUByte();
        this.flagged = DataUtil.isBitSet(reader.readUByte(), 3);
    }
}
