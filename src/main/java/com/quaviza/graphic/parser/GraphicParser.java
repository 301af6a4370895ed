package com.quaviza.graphic.parser;

import com.quaviza.model.ShapeModel;
import com.quaviza.model.reader.XmlDocumentHandler;
import com.quaviza.sheet.ooxml.model.GraphicFrame;
import com.quaviza.sheet.parser.handler.ElementFactory;

/**
 * Reads the part a graphicFrame points at (a chart part) into the factory's chart elements.
 * Child values come over as attributes too: <c:barDir val="col"/> also sets barDir="col" on the
 * chart group.
 */
public class GraphicParser extends XmlDocumentHandler {
	public GraphicParser(ElementFactory factory) {
		super(factory);
		valuesAsAttributes = true;
	}

	/**
	 * A graphic frame holding the part's root (chartSpace) as its child; null when nothing was
	 * read.
	 */
	public ShapeModel getResult() {
		if (root == null)
			return null;
		GraphicFrame frame = (GraphicFrame) factory.createElement("graphicFrame");
		frame.children.add(root);
		return frame;
	}
}
