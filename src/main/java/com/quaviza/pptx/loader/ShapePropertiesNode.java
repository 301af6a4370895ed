package com.quaviza.pptx.loader;

import com.quaviza.ooxml.ElementNode;

/**
 * An spPr element: the fill child and the outline (ln) child of a shape or chart part.
 */
public class ShapePropertiesNode extends ElementNode {
    private static final String[] FILLS = {"noFill", "solidFill", "gradFill", "pattFill", "blipFill", "grpFill"};

    /**
     * The first fill element among the children; null when the fill is left automatic.
     */
    public ElementNode getFill() {
        if (children != null) {
            for (Object child : children) {
                ElementNode node = (ElementNode) child;
                for (String fill : FILLS) {
                    if (fill.equals(node.name)) {
                        return node;
                    }
                }
            }
        }
        return null;
    }

    public ElementNode getLine() {
        return getChild("ln");
    }
}
