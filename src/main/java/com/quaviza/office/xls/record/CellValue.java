package com.quaviza.office.xls.record;

import com.quaviza.office.io.RecordReader;

/**
 * One cell of a TableRecord. Its type byte is read first and passed to create; read then takes
 * the 8 bytes of a number, blank, boolean or error, or a string in XLUnicodeString form.
 */
public class CellValue extends BaseRecord {
    public static final int BLANK = 0x00;
    public static final int NUMBER = 0x01;
    public static final int STRING = 0x02;
    public static final int BOOLEAN = 0x04;
    public static final int ERROR = 0x10;

    final int type;
    /**
     * null for a blank, else a Double, String, Boolean or the error text such as "#N/A".
     */
    Object value;

    CellValue(int type) {
        this.type = type;
    }

    /**
     * Throws IllegalArgumentException for a type byte that is none of the five.
     */
    public static CellValue create(int type) {
        if (type != BLANK && type != NUMBER && type != STRING && type != BOOLEAN && type != ERROR) {
            throw new IllegalArgumentException("unknown cell value type " + type);
        }
        return new CellValue(type);
    }

    @Override // com.quaviza.office.xls.record.BaseRecord
    public void read(RecordReader reader) {
        switch (this.type) {
            case NUMBER:
                long low = reader.readUInt();
                this.value = Double.longBitsToDouble(reader.readUInt() << 32 | low);
                break;
            case STRING:
                XlString text = new XlString(StringType.XLUnicodeString);
                text.read(reader);
                this.value = text.getValue();
                break;
            case BOOLEAN:
                this.value = Boolean.valueOf(reader.readUByte() != 0);
                reader.skip(7);
                break;
            case ERROR:
                ErrorCodeRecord error = new ErrorCodeRecord();
                error.read(reader);
                this.value = error.toString();
                reader.skip(7);
                break;
            default:
                reader.skip(8);
                break;
        }
    }
}
