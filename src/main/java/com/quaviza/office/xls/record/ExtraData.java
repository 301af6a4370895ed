package com.quaviza.office.xls.record;

import com.quaviza.office.io.RecordReader;

/**
 * The extra data after a PropertyRecord's contents: a table of cell values.
 */
public class ExtraData extends BaseRecord {
    TableRecord table;

    @Override // com.quaviza.office.xls.record.BaseRecord
    public void read(RecordReader reader) {
        this.table = new TableRecord();
        this.table.read(reader);
    }
}
