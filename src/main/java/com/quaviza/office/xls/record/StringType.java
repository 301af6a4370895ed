package com.quaviza.office.xls.record;

/**
 * Layouts of a string in the stream.
 */
public enum StringType {
    /**
     * 16-bit character count, an options byte whose bit 0 marks 2-byte characters, then the
     * characters (1 byte each, Latin-1, otherwise UTF-16LE).
     */
    XLUnicodeString,
    /**
     * 32-bit character count including a terminating NUL, then UTF-16LE characters.
     */
    HyperlinkString
}
