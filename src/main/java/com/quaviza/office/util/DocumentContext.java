package com.quaviza.office.util;

/**
 * The document being read: readers whose layout changed between BIFF versions ask it for the
 * version (1536, 0x0600, is BIFF8). There is none until the document reader sets one.
 */
public class DocumentContext {
    private static volatile DocumentContext current;

    public final int version;

    public DocumentContext(int version) {
        this.version = version;
    }

    public static DocumentContext getCurrent() {
        return current;
    }

    /**
     * Makes context the current one; null clears it.
     */
    public static void setCurrent(DocumentContext context) {
        current = context;
    }
}
