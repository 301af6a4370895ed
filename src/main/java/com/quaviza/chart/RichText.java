/*
 * Reads a title's rich text through its p child, giving its text, default run properties or first
 * run. Each is null when there is no p child, and only the p returned by getChild is consulted.
 */
package com.quaviza.chart;

import com.quaviza.ooxml.ElementNode;

public class RichText extends ElementNode {

    public String getTitleText() {
        ElementNode node = getChild("p");
        return node != null ? ((Paragraph) node).getText() : null;
    }

    public ElementNode getTitleDefRPr() {
        ElementNode node = getChild("p");
        return node != null ? ((Paragraph) node).getDefRPr() : null;
    }

    public ElementNode getTitleFirstRun() {
        ElementNode node = getChild("p");
        return node != null ? ((Paragraph) node).getFirstRun() : null;
    }
}
