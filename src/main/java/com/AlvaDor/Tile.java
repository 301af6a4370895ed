/*
 * One tile's sheet, scale, position and STATE status, with a bitmap borrowed from BitmapPool that
 * release hands back; a second release does nothing.
 */
package com.AlvaDor;

import android.graphics.Bitmap;

public class Tile {
	public static int STATE_EMPTY = 0; 
	public static int STATE_RENDERING = 1;
	public static int STATE_READY = 2; 
	public Bitmap bitmap = null;
	public int row;
	public int col;
	public float scale;
	public int sheet;
	public int top;
	public int left;
	public int status;

	public void release() {
		if (this.bitmap != null) {
			BitmapPool.release(this.bitmap);
			this.bitmap = null;
		}
	}
}
