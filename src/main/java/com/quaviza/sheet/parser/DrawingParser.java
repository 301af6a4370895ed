package com.quaviza.sheet.parser;

import com.quaviza.model.reader.XmlDocumentHandler;
import com.quaviza.ooxml.ElementNode;
import com.quaviza.sheet.parser.handler.ElementFactory;

/**
 * Reads a sheet's DrawingML part: a wsDr root (Drawing) whose children are the anchors.
 */
public class DrawingParser extends XmlDocumentHandler {
	public DrawingParser(ElementFactory factory) {
		super(factory);
	}

	public ElementNode getResult() {
		return root;
	}
}
