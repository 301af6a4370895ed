package com.quaviza.sheet.ooxml.model;

import com.quaviza.ooxml.ElementNode;

/**
 * An anchor that spans from one cell corner to another, stretching with the cells.
 */
public class TwoCellAnchor extends ElementNode {
	public AnchorMarker getFrom() {
		return (AnchorMarker) getChild("from");
	}

	public AnchorMarker getTo() {
		return (AnchorMarker) getChild("to");
	}
}
