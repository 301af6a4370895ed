package com.quaviza.model.ooxml.text;

import com.quaviza.ooxml.ElementNode;

/**
 * One entry of the shared-strings table: plain text, or rich text as a node whose children are
 * the TextRuns. Phonetic runs are not kept.
 */
public class StringItem {
	private final TextElement text;
	private final ElementNode richText;

	public StringItem(TextElement text, ElementNode richText) {
		this.text = text;
		this.richText = richText;
	}

	/**
	 * The plain text, or null for rich text.
	 */
	public TextElement getText() {
		return text;
	}

	/**
	 * The runs of rich text, or null for plain text.
	 */
	public ElementNode getRichText() {
		return richText;
	}
}
