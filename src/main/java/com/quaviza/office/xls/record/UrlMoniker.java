package com.quaviza.office.xls.record;

import com.quaviza.office.io.RecordReader;

/**
 * The data of a URL moniker: a 32-bit byte length, then a NUL-terminated UTF-16LE url. Bytes
 * after the NUL that the length still covers (a serial GUID, version and flags) are skipped.
 */
public class UrlMoniker extends BaseRecord {
    String url;

    @Override // com.quaviza.office.xls.record.BaseRecord
    public void read(RecordReader reader) {
        long length = reader.readUInt();
        long end = reader.getPosition() + length;
        StringBuilder text = new StringBuilder();
        while (reader.getPosition() + 2 <= end) {
            int c = reader.readUShort();
            if (c == 0) {
                break;
            }
            text.append((char) c);
        }
        this.url = text.toString();
        reader.skip((int) (end - reader.getPosition()));
    }
}
