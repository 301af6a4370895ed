/*
 * Reads an unsigned 16-bit id and a RecordBody, then skips eight trailing bytes. The id
 * constructor only presets id, which read overwrites.
 */
package com.quaviza.office.xls.record;

import com.quaviza.office.io.RecordReader;

public class IndexedRecord extends BaseRecord {
    public int id;
    public RecordBody body;

    public IndexedRecord() {
    }

    public IndexedRecord(int id) {
        this.id = id;
    }

    @Override // com.quaviza.office.xls.record.BaseRecord
    public void read(RecordReader reader) {
        this.id = reader.readUShort();
        this.body = new RecordBody();
        this.body.read(reader);
        reader.skip(8);
    }
}
