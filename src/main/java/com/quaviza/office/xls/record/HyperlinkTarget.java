/*
 * Holds two 32-bit values read by HyperlinkRecord, together with a link back to that record.
 */
package com.quaviza.office.xls.record;

public class HyperlinkTarget {
    final HyperlinkRecord owner;
    long firstValue;
    long secondValue;

    public HyperlinkTarget(HyperlinkRecord hyperlinkRecord) {
        this.owner = hyperlinkRecord;
    }
}
