/*
 * Reads a size-prefixed property block, where size 0 means not present. Otherwise it reads an
 * ExtendedPropertyRecord. An ExtraData follows only when the constructor asked for it and that
 * record flags extra data. Afterwards the block is advanced to its declared size.
 */
package com.quaviza.office.xls.record;

import com.quaviza.office.io.RecordReader;

public class PropertyRecord extends BaseRecord {
    ExtraData extraData;
    ExtendedPropertyRecord extended;
    boolean present;
    boolean extraDataRead;
    boolean readExtra;

    public PropertyRecord(boolean readExtra) {
        this.readExtra = readExtra;
        this.present = false;
        this.extraDataRead = false;
    }

    @Override // com.quaviza.office.xls.record.BaseRecord
    public void read(RecordReader reader) {
        int size = reader.readUShort();
        int start = reader.getPosition();
        if (size != 0) {
            this.present = true;
            this.extended = new ExtendedPropertyRecord();
            this.extended.read(reader);
            if (this.readExtra && this.extended.hasExtraData()) {
                this.extraData = new ExtraData();
                this.extraData.read(reader);
                this.extraDataRead = true;
            }
        }
        // Skips whatever of the declared size was not consumed
        int remaining = size - (reader.getPosition() - start);
        // For example, with size 10 and 6 bytes consumed, 4 are skipped; the skip is dropped when
        // it would pass the data size.
        if (remaining != 0 && reader.getPosition() + remaining <= reader.getDataSize()) {
            reader.skip(remaining);
        }
    }
}
