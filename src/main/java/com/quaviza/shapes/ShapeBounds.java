package com.quaviza.shapes;

/**
 * A shape's unrotated box in pixels and its clockwise rotation in degrees about the box centre.
 */
public class ShapeBounds {
	public float x = 0.0F;
	public float y = 0.0F;
	public float width = 0.0F;
	public float height = 0.0F;
	public float rotation = 0.0F;
}
