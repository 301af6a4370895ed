package com.quaviza.drawing;

/**
 * A cell or shape fill reduced to one ARGB colour.
 */
public class FillStyle {
	public int color;

	public FillStyle(int color) {
		this.color = color;
	}
}
