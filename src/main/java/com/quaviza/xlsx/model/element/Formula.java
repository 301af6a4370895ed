package com.quaviza.xlsx.model.element;

/**
 * The text of a cell's f element. A shared formula's follower cells have an empty f, so their
 * value is null; their cached result stays in the cell's v.
 */
public class Formula {
	public String value = null;

	public String getValue() {
		return value;
	}
}
