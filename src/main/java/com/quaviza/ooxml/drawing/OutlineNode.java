package com.quaviza.ooxml.drawing;

import com.quaviza.ooxml.ElementNode;

/**
 * A DrawingML text paragraph as it stands in a text-properties block (txPr): its run properties
 * give the colour and size of the text.
 */
public class OutlineNode extends ElementNode {

    /**
     * The defRPr of pPr, else the rPr of the first run, else the paragraph's own defRPr; null when
     * there is none.
     */
    public RunProperties getRunProperties() {
        ElementNode node = getChild("pPr");
        node = node != null ? node.getChild("defRPr") : null;
        if (node == null) {
            ElementNode run = getChild("r");
            node = run != null ? run.getChild("rPr") : null;
        }
        if (node == null) {
            node = getChild("defRPr");
        }
        return node != null ? new RunProperties(node) : null;
    }

    public static class RunProperties {
        private final ElementNode node;

        public RunProperties(ElementNode node) {
            this.node = node;
        }

        /**
         * The fill element of the text (solidFill ...), null when the text has none.
         */
        public ElementNode getColor() {
            ElementNode fill = node.getChild("solidFill");
            return fill != null ? fill : node.getChild("gradFill");
        }

        /**
         * Size in hundredths of a point ("900" is 9 pt); null when absent.
         */
        public String getSize() {
            return node.getAttribute("sz");
        }

        public boolean isBold() {
            String bold = node.getAttribute("b");
            return "1".equals(bold) || "true".equalsIgnoreCase(bold);
        }
    }
}
