package com.quaviza.model.ooxml.text;

import com.quaviza.ooxml.ElementNode;

/**
 * A t element of shared or rich text; value holds its text.
 */
public class TextElement extends ElementNode {
	public TextElement() {
		name = "t";
	}

	public String getValue() {
		return value;
	}
}
