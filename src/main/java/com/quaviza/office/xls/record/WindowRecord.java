/*
 * Reads a record whose layout depends on the current DocumentContext version. After four skipped
 * bytes come xfIndex and id. Then comes either a 16-bit options word plus twelve skipped bytes, or
 * a single options byte.
 */
package com.quaviza.office.xls.record;

import com.quaviza.office.io.RecordReader;
import com.quaviza.office.util.DataUtil;
import com.quaviza.office.util.DocumentContext;

public class WindowRecord extends BaseRecord {
    int id;
    boolean isBold;
    public boolean isCustom;
    boolean isHidden;
    boolean isLocked;
    boolean isReserved;
    boolean isSelected;
    boolean isShrink;
    boolean isStyle;
    public int xfIndex;

    @Override // com.quaviza.office.xls.record.BaseRecord
    public void read(RecordReader reader) {
        reader.skip(4);
        this.xfIndex = reader.readUShort();
        this.id = reader.readUShort();
        // No current context counts as the wider layout; version 1536 and above read the 16-bit
        // word, while for example version 1280 takes the single byte.
        if (DocumentContext.getCurrent() == null || DocumentContext.getCurrent().version >= 1536) {
            int options = reader.readUShort();
            reader.skip(12);
            this.isLocked = DataUtil.isBitSet(options, 0);
            this.isHidden = DataUtil.isBitSet(options, 2);
            this.isStyle = DataUtil.isBitSet(options, 3);
            this.isBold = DataUtil.isBitSet(options, 4);
            this.isSelected = DataUtil.isBitSet(options, 7);
            this.isCustom = DataUtil.isBitSet(options, 8);
            this.isReserved = DataUtil.isBitSet(options, 9);
            this.isShrink = DataUtil.isBitSet(options, 12);
            // Returning here keeps the byte-form code below from reading again.
            return;
        }
        // A byte has no bits 8, 9 or 12, so isCustom, isReserved and isShrink are set false
        // explicitly instead of keeping values from an earlier read.
        int options = reader.readUByte();
        this.isLocked = DataUtil.isBitSet(options, 0);
        this.isHidden = DataUtil.isBitSet(options, 2);
        this.isStyle = DataUtil.isBitSet(options, 3);
        this.isBold = DataUtil.isBitSet(options, 4);
        this.isSelected = DataUtil.isBitSet(options, 7);
        this.isCustom = false;
        this.isReserved = false;
        this.isShrink = false;
    }
}
