package com.quaviza.xml.reader;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

/**
 * The one XML reader of the package parts read into element trees (relationships, drawings,
 * legacy VML drawings, chart parts). A namespace-aware SAX parse whose events all go to the
 * handler on top of the stack, so one reader serves the parses of a sheet one after another.
 */
public class XmlReader {
	private final boolean validating;
	/**
	 * Used for parts that start without an XML declaration or byte order mark, such as the
	 * legacy VML drawings; declared parts are read in their declared encoding.
	 */
	private final Charset charset;
	private final ArrayList<DefaultHandler> handlers = new ArrayList<DefaultHandler>();

	public XmlReader(boolean validating, Charset charset) {
		this.validating = validating;
		this.charset = charset;
	}

	public void pushHandler(DefaultHandler handler) {
		handlers.add(handler);
	}

	public void popHandler(DefaultHandler handler) {
		handlers.remove(handler);
	}

	/**
	 * Reads the whole stream into the top handler. The stream is not closed. Malformed XML, a
	 * null stream or an empty handler stack end in an IOException.
	 */
	public void parse(InputStream stream) throws IOException {
		if (stream == null)
			throw new IOException("XmlReader: no stream");
		if (handlers.isEmpty())
			throw new IOException("XmlReader: no handler");
		DefaultHandler handler = handlers.get(handlers.size() - 1);

		BufferedInputStream input = new BufferedInputStream(stream);
		InputSource source = new InputSource(input);
		if (charset != null && !isSelfDescribing(input))
			source.setEncoding(charset.name());
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setValidating(validating);
			// Package parts never need a DTD or external entities; refuse them where the parser allows.
			setFeature(factory, "http://apache.org/xml/features/disallow-doctype-decl", true);
			setFeature(factory, "http://xml.org/sax/features/external-general-entities", false);
			setFeature(factory, "http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser parser = factory.newSAXParser();
			parser.parse(source, handler);
		} catch (SAXException e) {
			throw new IOException("XmlReader: " + e.getMessage(), e);
		} catch (ParserConfigurationException e) {
			throw new IOException("XmlReader: " + e.getMessage(), e);
		}
	}

	private static void setFeature(SAXParserFactory factory, String feature, boolean value) {
		try {
			factory.setFeature(feature, value);
		} catch (Exception e) {
			// Not supported by this parser.
		}
	}

	// True when the part starts with a byte order mark or "<?xml", which name its encoding.
	private static boolean isSelfDescribing(BufferedInputStream input) throws IOException {
		byte[] head = new byte[5];
		input.mark(head.length);
		int count = 0;
		int n;
		while (count < head.length && (n = input.read(head, count, head.length - count)) > 0)
			count += n;
		input.reset();
		if (count >= 2 && ((head[0] == (byte) 0xFE && head[1] == (byte) 0xFF) || (head[0] == (byte) 0xFF && head[1] == (byte) 0xFE)))
			return true;
		if (count >= 3 && head[0] == (byte) 0xEF && head[1] == (byte) 0xBB && head[2] == (byte) 0xBF)
			return true;
		return count == 5 && new String(head, 0, 5, "ISO-8859-1").equals("<?xml");
	}
}
