package com.quaviza.drawing;

/**
 * The edges of a cell's border set.
 */
public enum BorderSide {
	left, right, top, bottom, diagonal
}
