/*
 * Extracts paragraph content. getText joins the text of all r children in order, getDefRPr gives
 * the default run properties, and getFirstRun finds the first r or fld child; RichText calls these
 * on a title's p element.
 */
package com.quaviza.chart;

import com.quaviza.ooxml.ElementNode;
import com.quaviza.ooxml.drawing.OutlineNode;

public class Paragraph extends OutlineNode {
    public String getText() {
        if (this.children == null || this.children.size() == 0) {
            return null;
        }
        // Starting from an empty string means that a paragraph whose children include no r element
        // returns "", not null.
        String text = "";
        for (int i = 0; i < this.children.size(); i++) {
            ElementNode elementNode = getChildAt(i);
            if (elementNode != null && elementNode.name.equalsIgnoreCase("r")) {
                text = text + ((TextRun) elementNode).getText();
            }
        }
        return text;
    }

    // Returns the last "defRPr" child.
    public ElementNode getDefRPr() {
        ElementNode defRPr = null;
        if (this.children != null && this.children.size() != 0) {
            for (int i = 0; i < this.children.size(); i++) {
                ElementNode elementNode = getChildAt(i);
                if (elementNode != null && elementNode.name.equalsIgnoreCase("defRPr")) {
                    defRPr = elementNode;
                }
            }
        }
        return defRPr;
    }

    public ElementNode getFirstRun() {
        if (this.children == null || this.children.size() == 0) {
            return null;
        }
        for (int i = 0; i < this.children.size(); i++) {
            ElementNode elementNode = getChildAt(i);
            if (elementNode == null) {
                continue;
            } else if (elementNode.name.equalsIgnoreCase("r")) {
                return elementNode;
            } else {
                if (elementNode.name.equalsIgnoreCase("fld")) {
                    return elementNode;
                }
            }
        }
        return null;
    }
}
