package com.quaviza.sheet.ooxml.model;

import com.quaviza.ooxml.ElementNode;

/**
 * An anchor placed at one cell corner with a fixed size: the ext child's cx and cy in EMU.
 */
public class OneCellAnchor extends ElementNode {
	public AnchorMarker getFrom() {
		return (AnchorMarker) getChild("from");
	}

	public ElementNode getExtent() {
		return getChild("ext");
	}
}
