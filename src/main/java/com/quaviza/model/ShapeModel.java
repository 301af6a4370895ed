package com.quaviza.model;

import com.quaviza.ooxml.ElementNode;

/**
 * A drawing object read from a DrawingML part (sp, grpSp, cxnSp, pic, graphicFrame).
 */
public class ShapeModel extends ElementNode {
	/**
	 * spPr for shapes and pictures, grpSpPr for groups; null when absent.
	 */
	public ElementNode getShapeProperties() {
		ElementNode properties = getChild("spPr");
		return properties != null ? properties : getChild("grpSpPr");
	}

	/**
	 * The xfrm with off, ext, rot and flips, from the shape properties or, for a graphic frame,
	 * the element itself.
	 */
	public ElementNode getTransform() {
		ElementNode properties = getShapeProperties();
		return properties != null ? properties.getChild("xfrm") : getChild("xfrm");
	}
}
