/*
 * Reads one unsigned 16-bit index and resolves its name and category through the shared NameTable
 * instance.
 */
package com.quaviza.office.xls.record;

import com.quaviza.office.io.RecordReader;

public class FontIndexRecord extends BaseRecord {
    int index;

    @Override // com.quaviza.office.xls.record.BaseRecord
    public void read(RecordReader reader) {
        this.index = reader.readUShort();
    }

    /**
     * The flag is the top bit of the 16-bit value; getName and getCategory pass the full index,
     * including that bit, to NameTable.
     */
    public boolean isFlagged() {
        return (this.index & 32768) != 0;
    }

    public String getName() {
        return NameTable.getInstance().getName(this.index);
    }

    public int getIndex() {
        return this.index;
    }

    public int getCategory() {
        return NameTable.getInstance().getCategory(this.index);
    }
}
