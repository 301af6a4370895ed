/*
 * Reads a grid of cell values sized from a one-byte last column and a 16-bit last row.
 * CellValue.create builds each cell from its leading type byte.
 */
package com.quaviza.office.xls.record;

import com.quaviza.office.io.RecordReader;

import java.util.Vector;

public class TableRecord extends BaseRecord {
    int lastRow;
    Vector cells = new Vector();
    int lastColumn;

    @Override // com.quaviza.office.xls.record.BaseRecord
    public void read(RecordReader reader) {
        this.lastColumn = reader.readUByte();
        this.lastRow = reader.readUShort();
        // Both are last indices, so last column 2 and last row 3 give 3 × 4 = 12 cells; the loop
        // also stops early when the data runs out.
        int cellCount = (this.lastColumn + 1) * (this.lastRow + 1);
        for (int i = 0; i < cellCount && reader.getPosition() < reader.getDataSize(); i++) {
            CellValue cell = CellValue.create(reader.readUByte());
            cell.read(reader);
            this.cells.add(cell);
        }
    }
}
