/*
 * Reads an unsigned 16-bit id, discards the next 16-bit value, then reads a Ref8U Reference.
 */
package com.quaviza.office.xls.record;

import com.quaviza.office.io.RecordReader;

public class ReferenceRecord extends BaseRecord {
    int id;
    Reference reference = null;

    @Override // com.quaviza.office.xls.record.BaseRecord
    public void read(RecordReader reader) {
        this.id = reader.readUShort();
        reader.readUShort();
        this.reference = new Reference(ReferenceType.Ref8U);
        this.reference.read(reader);
    }
}
