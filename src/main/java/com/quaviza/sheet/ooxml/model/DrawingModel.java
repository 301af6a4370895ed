package com.quaviza.sheet.ooxml.model;

/**
 * A sheet's drawing part as read: its relationships and its anchor tree.
 */
public class DrawingModel {
	private Relationships relationships = null;
	private Drawing drawing = null;

	public void setRelationships(Relationships relationships) {
		this.relationships = relationships;
	}

	public Drawing getDrawing() {
		return drawing;
	}

	public void setDrawing(Drawing drawing) {
		this.drawing = drawing;
	}

	/**
	 * Package path of the drawing's relationship rId; null without relationships or for an
	 * unknown id.
	 */
	public String getTarget(String rId) {
		return relationships != null ? relationships.getTarget(rId) : null;
	}
}
