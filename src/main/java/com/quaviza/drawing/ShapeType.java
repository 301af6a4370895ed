/*
 * Kinds of drawable content; DrawingLoader assigns SHAPE and PIC.
 */
package com.quaviza.drawing;

enum ShapeType {
	NONE,
	PIC ,
	SHAPE ,
	GRAPHIC
}
