package com.quaviza.shapes;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.quaviza.drawing.RenderEngine;
import com.quaviza.graphics.BitmapTarget;

import java.util.ArrayList;

/**
 * A drawing object ready to draw: its box (bounds, rotated about its centre and flipped), and
 * a preset geometry with fill and outline, a picture, or child views (a group).
 */
public class ShapeView {
	public ShapeBounds bounds = new ShapeBounds();
	/**
	 * 1 when the anchor box is the rotated box (a rotation nearer 90 or 270 degrees swaps width
	 * and height), 0 when it is the unrotated one.
	 */
	public float anchorMode = 0.0F;
	/**
	 * The group this view belongs to; null at the top.
	 */
	public ShapeView container = null;

	/**
	 * Preset geometry name drawn in the box (rect, roundRect, ellipse, triangle, line; others as
	 * rect); null draws no geometry.
	 */
	public String geometry = null;
	/**
	 * Preset adjust value as a fraction: corner radius over the shorter side for roundRect, apex
	 * position across the width for triangle.
	 */
	public float adjust = 0.0F;
	public ColorFill fill = null;
	public ColorFill line = null;
	public float lineWidth = 1.0F;
	public boolean flipH = false;
	public boolean flipV = false;
	public Bitmap bitmap = null;
	public ArrayList<ShapeView> children = null;
	/**
	 * For a group: the children's coordinate space (chOff, chExt in pixels) that maps onto
	 * bounds.
	 */
	public RectF childSpace = null;

	public float getLeft() {
		return bounds.x;
	}

	/**
	 * The box the view fills on its anchor: the bounds, or for anchorMode 1 the bounds turned a
	 * quarter about their centre.
	 */
	public RectF getDrawBounds() {
		float cx = bounds.x + bounds.width / 2;
		float cy = bounds.y + bounds.height / 2;
		if (anchorMode == 1.0F)
			return new RectF(cx - bounds.height / 2, cy - bounds.width / 2, cx + bounds.height / 2, cy + bounds.width / 2);
		return new RectF(bounds.x, bounds.y, bounds.x + bounds.width, bounds.y + bounds.height);
	}

	public void draw(BitmapTarget target) {
		RenderEngine engine = target.getEngine();
		float cx = bounds.x + bounds.width / 2;
		float cy = bounds.y + bounds.height / 2;
		target.save();
		if (bounds.rotation != 0.0F)
			target.rotate(bounds.rotation, cx, cy);
		if (flipH || flipV)
			target.scale(flipH ? -1 : 1, flipV ? -1 : 1, cx, cy);

		RectF rect = engine.rect;
		rect.set(bounds.x, bounds.y, bounds.x + bounds.width, bounds.y + bounds.height);
		if (bitmap != null && !bitmap.isRecycled())
			target.drawBitmap(bitmap, null, rect, engine.bitmapPaint);
		if (geometry != null)
			drawGeometry(target, engine, rect);
		if (children != null)
			for (ShapeView child : children)
				child.draw(target);
		target.restore();
	}

	private void drawGeometry(BitmapTarget target, RenderEngine engine, RectF rect) {
		Path path = engine.path;
		path.reset();
		boolean open = false;
		switch (geometry) {
			case "line":
			case "straightConnector1":
				path.moveTo(rect.left, rect.top);
				path.lineTo(rect.right, rect.bottom);
				open = true;
				break;
			case "ellipse":
				path.addOval(rect, Path.Direction.CW);
				break;
			case "roundRect": {
				float radius = Math.min(rect.width(), rect.height()) * adjust;
				path.addRoundRect(rect, radius, radius, Path.Direction.CW);
				break;
			}
			case "triangle":
				path.moveTo(rect.left + rect.width() * adjust, rect.top);
				path.lineTo(rect.right, rect.bottom);
				path.lineTo(rect.left, rect.bottom);
				path.close();
				break;
			default:
				path.addRect(rect, Path.Direction.CW);
				break;
		}
		if (fill != null && !open) {
			Paint paint = engine.fillPaint;
			paint.setColor(fill.color);
			target.drawPath(path, paint);
		}
		if (line != null) {
			Paint paint = engine.strokePaint;
			paint.setColor(line.color);
			paint.setStrokeWidth(lineWidth);
			target.drawPath(path, paint);
		}
	}
}
