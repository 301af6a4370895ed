package com.quaviza.office.xls.record;

/**
 * The size-prefixed body of IndexedRecord and CountedRecord.
 */
public class RecordBody extends SizedRecord {
    public RecordBody() {
        super(new ContentParser());
    }
}
