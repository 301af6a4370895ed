package com.quaviza.ooxml;

/**
 * Kinds of parsed elements that callers pick out of a child list by ElementNode.type; any other
 * element keeps type 0.
 */
public enum NodeType {
	CHART_GROUP(1),
	SERIES(2),
	AXIS_ID(3),
	CATEGORY_AXIS(4),
	VALUE_AXIS(5),
	LAYOUT(6);

	private final int value;

	NodeType(int value) {
		this.value = value;
	}

	public int intValue() {
		return value;
	}
}
