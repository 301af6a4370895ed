/*
 * Reusable RenderThread request: sheet, scale, left and top offsets, row and column.
 */
package com.AlvaDor;

public class RenderItem {
	public float scale;
	public int sheet;
	public int left;
	public int top;
	public int row;
	public int col;
}
