package com.quaviza.shapes;

import android.graphics.RectF;

import com.quaviza.chart.view.ChartRenderer;
import com.quaviza.graphics.BitmapTarget;

/**
 * A chart on a drawing: its renderer draws the chart model into the view's bounds.
 */
public class ChartShapeView extends ShapeView {
	private ChartRenderer renderer = null;

	public void setRenderer(ChartRenderer renderer) {
		this.renderer = renderer;
	}

	@Override
	public void draw(BitmapTarget target) {
		if (renderer != null)
			renderer.draw(target, new RectF(bounds.x, bounds.y, bounds.x + bounds.width, bounds.y + bounds.height));
	}
}
