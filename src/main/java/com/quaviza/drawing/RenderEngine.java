package com.quaviza.drawing;

import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

/**
 * The paints and scratch objects one render thread draws shapes with, shared through its
 * BitmapTarget so that no shape allocates them per draw.
 */
public class RenderEngine {
	public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	public final Path path = new Path();
	public final RectF rect = new RectF();

	public RenderEngine() {
		fillPaint.setStyle(Paint.Style.FILL);
		strokePaint.setStyle(Paint.Style.STROKE);
	}
}
