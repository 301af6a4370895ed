/*
 * Gives the text of a point's v child, or null without one.
 */
package com.quaviza.chart;

import com.quaviza.ooxml.ElementNode;

public class StrValue extends ElementNode {
    public String getValue() {
        ElementNode node = getChild("v");
        return node != null ? node.value : null;
    }
}
