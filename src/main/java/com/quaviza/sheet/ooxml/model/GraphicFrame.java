package com.quaviza.sheet.ooxml.model;

import com.quaviza.model.ShapeModel;
import com.quaviza.ooxml.ElementNode;

/**
 * A graphicFrame of a drawing (graphic/graphicData pointing at a chart part), and the shape model
 * GraphicParser gives back with the read part's root (chartSpace) as its child.
 */
public class GraphicFrame extends ShapeModel {
	public GraphicData getGraphicData() {
		ElementNode graphic = getChild("graphic");
		return graphic != null ? (GraphicData) graphic.getChild("graphicData") : null;
	}
}
