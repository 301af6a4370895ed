package com.quaviza.sheet.ooxml.model;

import com.quaviza.ooxml.ElementNode;

/**
 * The graphicData of a frame. Its content element (c:chart) carries the r:id of the part, so an
 * attribute it lacks itself is read from its first child.
 */
public class GraphicData extends ElementNode {
	@Override
	public String getAttribute(String attrName) {
		String value = super.getAttribute(attrName);
		if (value == null && getChild(0) != null)
			value = getChild(0).getAttribute(attrName);
		return value;
	}
}
