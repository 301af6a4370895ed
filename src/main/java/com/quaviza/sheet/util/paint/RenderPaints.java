package com.quaviza.sheet.util.paint;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;

/**
 * Paints of the row and column headers, in sheet units. The header paints are shared and must
 * not be changed by callers; the corner text paint is new on each call, as callers recolour it.
 */
public final class RenderPaints {
	private static final ThreadLocal<RectF> TEMP_RECT = new ThreadLocal<RectF>() {
		@Override
		protected RectF initialValue() {
			return new RectF();
		}
	};

	private static Paint headerBackgroundPaint = null;
	private static Paint headerLinePaint = null;
	private static TextPaint headerTextPaint = null;
	private static TextPaint selectedHeaderTextPaint = null;

	private RenderPaints() {
	}

	/**
	 * A rect for short-lived use inside one drawing call; one per thread.
	 */
	public static RectF getTempRect() {
		return TEMP_RECT.get();
	}

	public static synchronized Paint getHeaderBackgroundPaint() {
		if (headerBackgroundPaint == null) {
			headerBackgroundPaint = new Paint();
			headerBackgroundPaint.setStyle(Paint.Style.FILL);
			headerBackgroundPaint.setColor(Color.rgb(240, 240, 240));
		}
		return headerBackgroundPaint;
	}

	public static synchronized Paint getHeaderLinePaint() {
		if (headerLinePaint == null) {
			headerLinePaint = new Paint();
			headerLinePaint.setStyle(Paint.Style.STROKE);
			headerLinePaint.setStrokeWidth(0.0F);
			headerLinePaint.setColor(Color.rgb(191, 191, 191));
		}
		return headerLinePaint;
	}

	/**
	 * The header label paint; the selected row's or column's label is bold and green.
	 */
	public static synchronized Paint getHeaderTextPaint(boolean selected) {
		if (headerTextPaint == null) {
			headerTextPaint = newTextPaint(Color.rgb(68, 68, 68), Typeface.NORMAL);
			selectedHeaderTextPaint = newTextPaint(Color.rgb(33, 115, 70), Typeface.BOLD);
		}
		return selected ? selectedHeaderTextPaint : headerTextPaint;
	}

	public static Paint getCornerTextPaint() {
		return newTextPaint(Color.rgb(128, 128, 128), Typeface.NORMAL);
	}

	private static TextPaint newTextPaint(int color, int style) {
		TextPaint paint = new TextPaint();
		paint.setAntiAlias(true);
		paint.setColor(color);
		paint.setTextSize(14.0F);
		paint.setTypeface(Typeface.create(Typeface.DEFAULT, style));
		return paint;
	}
}
