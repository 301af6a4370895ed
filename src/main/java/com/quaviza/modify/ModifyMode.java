/*
 * Kinds of change a cell edit carries: none, or cell content.
 */
package com.quaviza.modify;

public enum ModifyMode {
	
	MODIFY_NONE, MODIFY_CELL_CONTENT
}
