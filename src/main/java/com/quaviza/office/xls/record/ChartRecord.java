/*
 * Reads an optional sub-record of type 9 through readWithFlags. It checks the four-byte header and
 * rewinds it when the type differs; otherwise it reads a property block plus an optional extra
 * value and data block chosen by a FeatureFlags read earlier. The plain read consumes nothing.
 */
package com.quaviza.office.xls.record;

import com.quaviza.office.io.RecordReader;

public class ChartRecord extends BaseRecord {
    DataBlock data;
    long extraB = -1;
    long extraA = -1;
    boolean hasData = false;
    PropertyRecord properties;

    @Override // com.quaviza.office.xls.record.BaseRecord
    public void read(RecordReader reader) {
    }

    public void readWithFlags(RecordReader reader, FeatureFlags featureFlags) {
        short recordType = reader.readShort();
        reader.readShort();
        if (recordType != 9) {
            reader.rewind(4);
            return;
        }
        this.hasData = true;
        // The third short acts as a count; below 1 nothing more is read, though hasData stays
        // true.
        if (reader.readShort() >= 1) {
            this.properties = new PropertyRecord(false);
            this.properties.read(reader);
            if (this.properties.present && this.properties.extended.hasExtraData()) {
                this.extraA = reader.readUInt();
            }
            if (featureFlags.hasExtraValue) {
                this.extraB = reader.readUInt();
            }
            if (featureFlags.hasDataBlock) {
                this.data = new DataBlock();
                this.data.read(reader);
            }
        }
    }
}
