package com.quaviza.xlsx.model.element;

/**
 * The text of a cell's v element: a number, a shared-string index, a boolean 0/1, an error or
 * text, as the cell's type says.
 */
public class ValueNode {
	public String value = null;

	public String getValue() {
		return value;
	}
}
