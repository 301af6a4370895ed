/*
 * Reads an options word, two unsigned 16-bit values and a Unicode string, then decodes mode from
 * options bits 0–1 and flagged from bit 3.
 */
package com.quaviza.office.xls.record;

import com.quaviza.office.io.RecordReader;
import com.quaviza.office.util.DataUtil;

public class ExtendedStringRecord extends BaseRecord {
    XlString text;
    int mode;
    boolean flagged;
    int firstValue;
    int secondValue;

    @Override // com.quaviza.office.xls.record.BaseRecord
    public void read(RecordReader reader) {
        int options = reader.readUShort();
        this.firstValue = reader.readUShort();
        this.secondValue = reader.readUShort();
        this.text = new XlString(StringType.XLUnicodeString);
        this.text.read(reader);
        this.mode = DataUtil.getBits(options, 0, 1);
        this.flagged = DataUtil.isBitSet(options, 3);
        // Skips the padding byte after an odd-length string
        if ((this.text.getByteLength() & 1) != 0) {
            // With a byte length of 5, one extra byte is consumed, so the string part spans six
            // bytes.
            reader.skip(1);
        }
    }
}
