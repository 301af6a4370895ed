/*
 * Reads cached points by child position. Each indexed child is treated as a StrValue, giving its
 * idx attribute as the category and its v child as the value, plus the formatCode text.
 */
package com.quaviza.chart;

import com.quaviza.ooxml.ElementNode;

public class NumCache extends ElementNode {
    public String getCategoryAt(int i) {
        ElementNode node = getChildAt(i);
        return node != null ? ((StrValue) node).getAttribute("idx") : null;
    }

    public String getPointValue(int i, boolean z) {
        ElementNode node = getChildAt(i);
        return node != null ? ((StrValue) node).getValue() : null;
    }

    public String getFormatCode() {
        ElementNode node = getChild("formatCode");
        return node != null ? node.value : null;
    }
}
