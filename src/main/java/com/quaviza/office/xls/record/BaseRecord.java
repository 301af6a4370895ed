package com.quaviza.office.xls.record;

import com.quaviza.office.io.RecordReader;

/**
 * A structure read in place from a RecordReader, starting at its current position.
 */
public abstract class BaseRecord {
    public abstract void read(RecordReader reader);
}
