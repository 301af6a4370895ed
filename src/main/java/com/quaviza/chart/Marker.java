/*
 * Exposes the symbol attribute of a marker element as a raw string.
 */
package com.quaviza.chart;

import com.quaviza.ooxml.ElementNode;

public class Marker extends ElementNode {
    public String getSymbol() {
        return getAttribute("symbol");
    }
}
