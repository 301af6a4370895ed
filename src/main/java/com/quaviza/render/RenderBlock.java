/*
 * One rendered tile of a sheet: its grid position, scale, sheet bounds and the bitmap drawn for
 * it. setBitmap marks the block READY. recycle hands the bitmap to RenderService's shared pool and
 * resets the state to INIT, so the block can be rendered again.
 */
package com.quaviza.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

public class RenderBlock {
	
	public int row;
	public int column;
	public float scale;
	public Bitmap bitmap = null;
	public RectF bounds = null;
	public RenderState state = RenderState.INIT;
	
	public RenderBlock(int row, int column, float scale, RectF bounds) {
		
		this.row = row;
		this.column = column;
		this.scale = scale;
		this.bounds = bounds;
			
		this.bitmap = null;
	}
	
	public boolean isThumbnail() {
		return false;
	}
	
	public void setBitmap(Bitmap bitmap) {
		
		this.bitmap = bitmap;
		this.state = RenderState.READY;
	}
	
	/**
	 * Expects the bitmap to be set, and draws it unscaled at the canvas origin.
	 */
	public boolean draw(Canvas canvas) {
		
		canvas.drawBitmap(this.bitmap, 0, 0, null);
		
		return true;
	}
	
	public float getScale() {
		return scale;
	}

	public float getLeft() {
		return bounds.left;
	}
	
	public float getTop() {
		return bounds.top;
	}
	
	public float getRight() {
		return bounds.right;
	}
	
	public float getBottom() {
		return bounds.bottom;
	}
	
	/**
	 * Draws the tile, then a faint red outline and the label at mid-height, both sized from the
	 * bitmap.
	 */
	public void drawLabel(Canvas canvas, String label) {
		
		canvas.drawBitmap(bitmap, 0, 0, null);
		
		Paint paint = new Paint();
		paint.setColor(Color.RED);
		paint.setStrokeWidth(3);
		paint.setTextSize(40);
		paint.setStyle(Paint.Style.STROKE);
		paint.setAlpha(50);
		
		canvas.drawText(label, 20, bitmap.getHeight()/2, paint);
		canvas.drawRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), paint);
	}
	
	public boolean isReady() {
		return state == RenderState.READY;
	}
	
	public void recycle() {
		if (bitmap != null) {
			RenderService.recycleBitmap(bitmap);
			bitmap = null;
		}
		
		state = RenderState.INIT;
	}
	
	/**
	 * A block is stale when its scale differs or when its bounds don't overlap the given rect;
	 * touching edges still count as overlapping. Example: right edge 100 against a rect with left
	 * 100 is not stale, but against left 101 it is.
	 */
	public boolean isStaleFor(RectF block, float scale) {
		
		boolean stale = false;
		
		if (Float.compare(this.scale, scale) != 0 ||
			Float.compare(this.bounds.right, block.left) < 0 ||
			Float.compare(this.bounds.left, block.right) > 0 ||
			Float.compare(this.bounds.bottom, block.top) < 0 ||
			Float.compare(this.bounds.top, block.bottom) > 0)
			stale = true;
		
		return stale;
	}
	
	/**
	 * Built from grid position alone, so blocks at different scales share a key.
	 */
	public String getKey() {
		return row + "_" + column;
	}
}
