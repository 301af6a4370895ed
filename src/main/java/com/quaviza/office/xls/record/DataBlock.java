package com.quaviza.office.xls.record;

/**
 * The optional size-prefixed block at the end of ChartRecord.
 */
public class DataBlock extends RecordBody {
}
