/*
 * One queued DrawThread request: a sheet index with a row and column.
 */
package com.AlvaDor;

public  class DrawRequest
{
	public int sheet;
	public int row;
	public int col;
}
