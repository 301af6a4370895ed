/*
 * Reads a list sub-record of type 19 through readWithVersion; read itself consumes nothing. After
 * the four-byte header check, which rewinds on any other type, it reads a property block, a count,
 * a value, an options word and a second value. It then decodes the options into flags and small
 * fields. Version-dependent and flag-dependent parts follow in a fixed order.
 */
package com.quaviza.office.xls.record;

import com.quaviza.office.io.RecordReader;
import com.quaviza.office.util.DataUtil;

import java.util.Vector;

public class ExtendedRecordList extends BaseRecord {
    int count;
    PropertyRecord properties;
    boolean hasData;
    boolean hidden;
    boolean isFlagA;
    boolean isFlagB;
    boolean isFlagC;
    int mode;
    int extra;
    int extra2;
    int value;
    Vector flags;
    Vector names;
    ExtendedStringRecord extended;

    {
        names = new Vector();
        flags = new Vector();
        hasData = false;
    }


    public void readWithVersion(RecordReader reader, int version) {
        int recordType = reader.readUShort();
        reader.readUShort();
        if (recordType != 19) {
            reader.rewind(4);
            return;
        }
        this.hasData = true;
        this.properties = new PropertyRecord(false);
        this.properties.read(reader);
        this.count = reader.readUShort();
        this.value = reader.readUShort();
        int options = reader.readUShort();
        this.extra2 = reader.readUShort();
        this.isFlagA = DataUtil.isBitSet(options, 0);
        this.isFlagB = DataUtil.isBitSet(options, 1);
        this.isFlagC = DataUtil.isBitSet(options, 2);
        this.hidden = DataUtil.isBitSet(options, 3);
        this.mode = DataUtil.getBits(options, 4, 5);
        this.extra = DataUtil.getBits(options, 8, 15);
        // Only version 20 carries the extended string record, and it sits before the names.
        if (20 == version) {
            this.extended = new ExtendedStringRecord();
            this.extended.read(reader);
        }
        // count drives both this loop and the flag-byte loop: with count 3 and both parts present,
        // three strings are read, then three bytes.
        if (this.isFlagB) {
            for (int i = 0; i < this.count; i++) {
                XlString name = new XlString(StringType.XLUnicodeString);
                name.read(reader);
                this.names.add(name);
            }
        }
        // Any nonzero mode adds one byte per entry, and each nonzero byte becomes true.
        if (this.mode != 0) {
            for (int i = 0; i < this.count; i++) {
                this.flags.add(Boolean.valueOf(reader.readUByte() != 0));
            }
        }
    }

    @Override // com.quaviza.office.xls.record.BaseRecord
    public void read(RecordReader reader) {
    }
}
