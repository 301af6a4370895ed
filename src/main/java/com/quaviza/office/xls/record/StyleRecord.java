/*
 * Reads a property block only when the next short is 4; otherwise just those two bytes are
 * rewound, and hasData stays false.
 */
package com.quaviza.office.xls.record;

import com.quaviza.office.io.RecordReader;

public class StyleRecord extends BaseRecord {
    PropertyRecord properties;
    boolean hasData = false;

    @Override // com.quaviza.office.xls.record.BaseRecord
    public void read(RecordReader reader) {
        if (reader.readShort() != 4) {
            reader.rewind(2);
            return;
        }
        this.hasData = true;
        this.properties = new PropertyRecord(false);
        this.properties.read(reader);
    }
}
