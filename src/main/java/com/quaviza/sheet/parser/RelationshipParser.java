package com.quaviza.sheet.parser;

import com.quaviza.model.reader.XmlDocumentHandler;
import com.quaviza.sheet.ooxml.model.Relationships;
import com.quaviza.sheet.parser.handler.ElementFactory;

/**
 * Reads a relationships part; its targets resolve against the folder given with setPath.
 */
public class RelationshipParser extends XmlDocumentHandler {
	public RelationshipParser(ElementFactory factory) {
		super(factory);
	}

	/**
	 * Null when the part's root is not Relationships.
	 */
	public Relationships getResult() {
		return root instanceof Relationships ? (Relationships) root : null;
	}
}
