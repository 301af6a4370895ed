package com.quaviza.shapes;

/**
 * A solid fill or outline colour, ARGB.
 */
public class ColorFill {
	public int color;

	public ColorFill(int color) {
		this.color = color;
	}
}
