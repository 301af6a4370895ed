/*
 * Ways a drawable is placed on a sheet: cell anchored or absolute.
 */
package com.quaviza.drawing;

enum AnchorType {
	NONE,
	TWO_CELL_ANCHOR ,
	ONE_CELL_ANCHOR ,
	ABSOLUTE
}
