/*
 * Kinds of parse work; a NONE task with no sheet stops the parse worker.
 */
package com.quaviza.render;

public enum TaskType {
	
	NONE,
	SHEET_DATA,
	BLOCK,
	CLEANUP_SHEET,
	CLEANUP_EXPIRED_BLOCK,
	DRAWING
}
