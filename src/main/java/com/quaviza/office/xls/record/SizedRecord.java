package com.quaviza.office.xls.record;

import com.quaviza.office.io.RecordReader;

/**
 * A 16-bit size followed by that many bytes of content, handed to the parser.
 */
public class SizedRecord extends BaseRecord {
    final ContentParser parser;
    int size;

    public SizedRecord(ContentParser parser) {
        this.parser = parser;
    }

    @Override // com.quaviza.office.xls.record.BaseRecord
    public void read(RecordReader reader) {
        this.size = reader.readUShort();
        if (this.size > 0) {
            this.parser.parse(reader, this.size);
        }
    }
}
