/*
 * Reads an unsigned 16-bit id and then hands the reader to a new RecordBody for the rest.
 */
package com.quaviza.office.xls.record;

import com.quaviza.office.io.RecordReader;

public class CountedRecord extends BaseRecord {
    RecordBody body;
    int id;

    @Override // com.quaviza.office.xls.record.BaseRecord
    public void read(RecordReader reader) {
        this.id = reader.readUShort();
        this.body = new RecordBody();
        this.body.read(reader);
    }
}
