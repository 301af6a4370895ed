/*
 * Gives the text of a run's t child, or null without one.
 */
package com.quaviza.chart;

import com.quaviza.ooxml.ElementNode;

public class TextRun extends ElementNode {
    public String getText() {
        ElementNode node = getChild("t");
        return node != null ? node.value : null;
    }
}
