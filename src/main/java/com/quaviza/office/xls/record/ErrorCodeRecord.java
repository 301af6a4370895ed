/*
 * Reads one unsigned byte as an error code, which toString maps to its spreadsheet error text.
 */
package com.quaviza.office.xls.record;

import com.quaviza.office.io.RecordReader;

public class ErrorCodeRecord extends BaseRecord {
    int code;

    @Override // com.quaviza.office.xls.record.BaseRecord
    public void read(RecordReader reader) {
        this.code = reader.readUByte();
    }

    @Override // java.lang.Object
    public String toString() {
        switch (this.code) {
            case 0:
                return "#NULL!";
            case 7:
                return "#DIV/0!";
            case 15:
                return "#VALUE!";
            case 23:
                return "#REF!";
            case 29:
                return "#NAME?";
            case 36:
                return "#NUM!";
            case 42:
                return "#N/A";
            // Codes other than the seven listed give an empty string, not an exception; for
            // example, code 8 prints as empty.
            default:
                return "";
        }
    }
}
