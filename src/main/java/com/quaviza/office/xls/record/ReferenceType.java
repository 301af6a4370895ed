package com.quaviza.office.xls.record;

/**
 * Layouts of a cell range reference.
 */
public enum ReferenceType {
    /**
     * First row, last row, first column, last column: four unsigned 16-bit values.
     */
    Ref8U
}
