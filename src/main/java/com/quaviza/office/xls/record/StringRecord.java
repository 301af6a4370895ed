/*
 * Reads an optional sub-record of type 13 and size 22, rewinding the header on mismatch. The body
 * is a GUID kept in its string form, a flag word tested for nonzero, and four skipped bytes.
 */
package com.quaviza.office.xls.record;

import com.quaviza.office.io.RecordReader;

public class StringRecord extends BaseRecord {
    boolean flag;
    boolean hasData;
    String text;

    @Override // com.quaviza.office.xls.record.BaseRecord
    public void read(RecordReader reader) {
        int recordType = reader.readUShort();
        int recordSize = reader.readUShort();
        if (recordType != 13 || recordSize != 22) {
            reader.rewind(4);
            return;
        }
        this.hasData = true;
        Guid guid = new Guid();
        guid.read(reader);
        this.flag = reader.readUShort() != 0;
        this.text = guid.toGuidString();
        reader.skip(4);
    }
}
