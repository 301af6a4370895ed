package com.quaviza.office.xls.record;

import com.quaviza.office.io.RecordReader;

/**
 * Takes the content of a sized record: exactly size bytes, kept as they are.
 */
public class ContentParser {
    byte[] content = new byte[0];

    public void parse(RecordReader reader, int size) {
        this.content = new byte[size];
        for (int i = 0; i < size; i++) {
            this.content[i] = (byte) reader.readUByte();
        }
    }
}
