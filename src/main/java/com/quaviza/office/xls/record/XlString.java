package com.quaviza.office.xls.record;

import com.quaviza.office.io.RecordReader;
import com.quaviza.office.util.DataUtil;

/**
 * A string read in the layout of its StringType.
 */
public class XlString extends BaseRecord {
    final StringType type;
    String value;
    int byteLength;

    public XlString(StringType type) {
        this.type = type;
    }

    @Override // com.quaviza.office.xls.record.BaseRecord
    public void read(RecordReader reader) {
        int start = reader.getPosition();
        StringBuilder text = new StringBuilder();
        if (this.type == StringType.HyperlinkString) {
            long count = reader.readUInt();
            for (long i = 0; i < count; i++) {
                text.append((char) reader.readUShort());
            }
            // The count includes the terminating NUL, which is not part of the value.
            if (text.length() > 0 && text.charAt(text.length() - 1) == 0) {
                text.setLength(text.length() - 1);
            }
        } else {
            int count = reader.readUShort();
            boolean wide = DataUtil.isBitSet(reader.readUByte(), 0);
            for (int i = 0; i < count; i++) {
                text.append((char) (wide ? reader.readUShort() : reader.readUByte()));
            }
        }
        this.value = text.toString();
        this.byteLength = reader.getPosition() - start;
    }

    public String getValue() {
        return this.value;
    }

    /**
     * Bytes the string took in the stream, its count and options included.
     */
    public int getByteLength() {
        return this.byteLength;
    }
}
