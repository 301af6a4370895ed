/*
 * Reads a property block only when the next unsigned 16-bit value is 14 or 20; any other value is
 * rewound by two bytes, and hasData stays false.
 */
package com.quaviza.office.xls.record;

import com.quaviza.office.io.RecordReader;

public class TypedPropertyRecord extends BaseRecord {
    PropertyRecord properties;
    boolean hasData = false;

    @Override // com.quaviza.office.xls.record.BaseRecord
    public void read(RecordReader reader) {
        int recordType = reader.readUShort();
        if (recordType != 20 && recordType != 14) {
            reader.rewind(2);
            return;
        }
        this.hasData = true;
        this.properties = new PropertyRecord(false);
        this.properties.read(reader);
    }
}
