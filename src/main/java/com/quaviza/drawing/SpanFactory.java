package com.quaviza.drawing;

import android.text.style.ForegroundColorSpan;

/**
 * Makes the colour span that a cell's number format prescribes with a colour code such as
 * [Red] or [Color10]. Each call gives a new span, as one span object can mark only one range.
 */
public class SpanFactory {
	private final int color;

	public SpanFactory(int color) {
		this.color = color;
	}

	/**
	 * The argument is the caller's cell type or style id; the colour does not depend on it.
	 */
	public ForegroundColorSpan createSpan(int type) {
		return new ForegroundColorSpan(color);
	}
}
