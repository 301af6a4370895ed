package com.quaviza.model.reader;

import com.quaviza.ooxml.ElementNode;
import com.quaviza.sheet.ooxml.model.Relationships;
import com.quaviza.sheet.parser.handler.ElementFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.util.ArrayList;

/**
 * Builds the element tree of one part from the reader's events: each element becomes the node
 * the factory gives for its local name, with its attributes by local name (r:id is "id"), its
 * children in document order and its text as value. The parsers of the single part kinds extend
 * it.
 */
public class XmlDocumentHandler extends DefaultHandler {
	protected ElementFactory factory;
	protected String path;
	protected ElementNode root;
	/**
	 * When set, an element whose only attribute is val also hands it to its parent as an
	 * attribute named after the element: <c:legendPos val="r"/> gives the legend legendPos="r".
	 */
	protected boolean valuesAsAttributes = false;

	private final ArrayList<ElementNode> open = new ArrayList<ElementNode>();
	private final ArrayList<StringBuilder> texts = new ArrayList<StringBuilder>();

	public XmlDocumentHandler(ElementFactory factory) {
		this.factory = factory;
	}

	/**
	 * The folder of the part being read; a relationships part resolves its targets against it.
	 */
	public void setPath(String path) {
		this.path = path;
	}

	/**
	 * The root of the last parse, null before one or when it failed before the first element.
	 */
	public ElementNode getRoot() {
		return root;
	}

	@Override
	public void startDocument() {
		root = null;
		open.clear();
		texts.clear();
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		ElementNode node = factory.createElement(localNameOf(localName, qName));
		for (int i = 0; i < attributes.getLength(); i++)
			node.attributes.put(localNameOf(attributes.getLocalName(i), attributes.getQName(i)), attributes.getValue(i));

		if (open.isEmpty())
			root = node;
		else
			open.get(open.size() - 1).children.add(node);
		open.add(node);
		texts.add(new StringBuilder());
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		if (!texts.isEmpty())
			texts.get(texts.size() - 1).append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		ElementNode node = open.remove(open.size() - 1);
		String text = texts.remove(texts.size() - 1).toString();
		// Whitespace between child elements is layout, not a value.
		if (text.length() > 0 && (node.children.isEmpty() || text.trim().length() > 0))
			node.value = text;

		if (valuesAsAttributes && !open.isEmpty() && node.children.isEmpty()
				&& node.attributes.size() == 1 && node.attributes.containsKey("val")) {
			ElementNode parent = open.get(open.size() - 1);
			if (!parent.attributes.containsKey(node.name))
				parent.attributes.put(node.name, node.attributes.get("val"));
		}
	}

	@Override
	public void endDocument() {
		if (root instanceof Relationships)
			((Relationships) root).setBasePath(path);
	}

	private static String localNameOf(String localName, String qName) {
		if (localName != null && localName.length() > 0)
			return localName;
		int colon = qName.indexOf(':');
		return colon < 0 ? qName : qName.substring(colon + 1);
	}
}
