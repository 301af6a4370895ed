/*
 * Splits the value read by BitFieldRecord into thirty-two booleans, one per bit from 0 to 31, so
 * callers can test a bit by field name. Each field is an independent DataUtil.isLongBitSet test on
 * this.bits.
 */
package com.quaviza.office.xls.record;

import com.quaviza.office.io.RecordReader;
import com.quaviza.office.util.DataUtil;

public class FlagBits extends BitFieldRecord {
    /**
     * bit0 is declared first but assigned last; field order has no effect on decoding.
     */
    boolean bit0;
    boolean bit31;
    boolean bit30;
    boolean bit29;
    boolean bit28;
    boolean bit27;
    boolean bit26;
    boolean bit25;
    boolean bit24;
    boolean bit23;
    boolean bit22;
    boolean bit21;
    boolean bit20;
    boolean bit19;
    boolean bit18;
    boolean bit17;
    boolean bit16;
    boolean bit15;
    boolean bit14;
    boolean bit13;
    boolean bit12;
    boolean bit11;
    boolean bit10;
    boolean bit9;
    boolean bit8;
    boolean bit7;
    boolean bit6;
    boolean bit5;
    boolean bit4;
    boolean bit3;
    boolean bit2;
    boolean bit1;

    @Override // com.quaviza.office.xls.record.BitFieldRecord, com.quaviza.office.xls.record.BaseRecord
    public void read(RecordReader reader) {
        // This must come first because it fills this.bits; if it ran later, every test below would
        // see the earlier or default value.
        super.read(reader);
        // Bits are decoded from highest to lowest, but each test stands alone, so order does not
        // matter. For example, bits equal to 5 sets bit0 and bit2 and leaves the other thirty
        // false. Any bits above 31 in this.bits map to no field.
        this.bit31 = DataUtil.isLongBitSet(this.bits, 31L);
        this.bit30 = DataUtil.isLongBitSet(this.bits, 30L);
        this.bit29 = DataUtil.isLongBitSet(this.bits, 29L);
        this.bit28 = DataUtil.isLongBitSet(this.bits, 28L);
        this.bit27 = DataUtil.isLongBitSet(this.bits, 27L);
        this.bit26 = DataUtil.isLongBitSet(this.bits, 26L);
        this.bit25 = DataUtil.isLongBitSet(this.bits, 25L);
        this.bit24 = DataUtil.isLongBitSet(this.bits, 24L);
        this.bit23 = DataUtil.isLongBitSet(this.bits, 23L);
        this.bit22 = DataUtil.isLongBitSet(this.bits, 22L);
        this.bit21 = DataUtil.isLongBitSet(this.bits, 21L);
        this.bit20 = DataUtil.isLongBitSet(this.bits, 20L);
        this.bit19 = DataUtil.isLongBitSet(this.bits, 19L);
        this.bit18 = DataUtil.isLongBitSet(this.bits, 18L);
        this.bit17 = DataUtil.isLongBitSet(this.bits, 17L);
        this.bit16 = DataUtil.isLongBitSet(this.bits, 16L);
        this.bit15 = DataUtil.isLongBitSet(this.bits, 15L);
        this.bit14 = DataUtil.isLongBitSet(this.bits, 14L);
        this.bit13 = DataUtil.isLongBitSet(this.bits, 13L);
        this.bit12 = DataUtil.isLongBitSet(this.bits, 12L);
        this.bit11 = DataUtil.isLongBitSet(this.bits, 11L);
        this.bit10 = DataUtil.isLongBitSet(this.bits, 10L);
        this.bit9 = DataUtil.isLongBitSet(this.bits, 9L);
        this.bit8 = DataUtil.isLongBitSet(this.bits, 8L);
        this.bit7 = DataUtil.isLongBitSet(this.bits, 7L);
        this.bit6 = DataUtil.isLongBitSet(this.bits, 6L);
        this.bit5 = DataUtil.isLongBitSet(this.bits, 5L);
        this.bit4 = DataUtil.isLongBitSet(this.bits, 4L);
        this.bit3 = DataUtil.isLongBitSet(this.bits, 3L);
        this.bit2 = DataUtil.isLongBitSet(this.bits, 2L);
        this.bit1 = DataUtil.isLongBitSet(this.bits, 1L);
        this.bit0 = DataUtil.isLongBitSet(this.bits, 0L);
    }
}
