/*
 * Holds a rectangular cell range. read takes the Ref8U layout: four unsigned 16-bit values, first
 * the first and last row, then the first and last column.
 */
package com.quaviza.office.xls.record;

import com.quaviza.office.io.RecordReader;

/**
 * A cell range, read in the layout of its ReferenceType.
 */
public class Reference extends BaseRecord {
    final ReferenceType type;
    int firstRow;
    int lastRow;
    int firstColumn;
    int lastColumn;

    public Reference(ReferenceType type) {
        this.type = type;
    }

    @Override // com.quaviza.office.xls.record.BaseRecord
    public void read(RecordReader reader) {
        this.firstRow = reader.readUShort();
        this.lastRow = reader.readUShort();
        this.firstColumn = reader.readUShort();
        this.lastColumn = reader.readUShort();
    }
}
