package com.quaviza.model.ooxml.text;

import com.quaviza.ooxml.ElementNode;

/**
 * An r run of rich text: its run properties (rPr) and its text (t).
 */
public class TextRun extends ElementNode {
	public TextRun() {
		name = "r";
	}

	public boolean hasText() {
		TextElement text = getText();
		return text != null && text.value != null && !text.value.isEmpty();
	}

	public TextElement getText() {
		ElementNode node = getChild("t");
		return node instanceof TextElement ? (TextElement) node : null;
	}

	public ElementNode getRunProperties() {
		return getChild("rPr");
	}
}
