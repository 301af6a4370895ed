package com.quaviza.sheet.parser.handler;

import com.quaviza.model.reader.XmlDocumentHandler;
import com.quaviza.ooxml.ElementNode;

/**
 * Reads a legacy VML drawing part: an xml root whose shape children carry a style and, for
 * pictures, an imagedata child with the o:relid of the image.
 */
public class VmlDrawingParser extends XmlDocumentHandler {
	public VmlDrawingParser(ElementFactory factory) {
		super(factory);
	}

	public ElementNode getResult() {
		return root;
	}
}
