package com.quaviza.drawing;

/**
 * How a sheet is drawn: NORMAL draws its drawings with the cells, HUGE (a very large drawing
 * part) draws the cells first and the drawings apart.
 */
public enum SheetType {
	NORMAL,
	HUGE
}
