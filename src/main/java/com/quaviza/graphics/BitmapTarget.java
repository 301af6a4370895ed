package com.quaviza.graphics;

import android.graphics.Canvas;

import com.quaviza.drawing.RenderEngine;

/**
 * The canvas a tile is rendered on (setBitmap for each tile), carrying the render engine whose
 * paints the shapes use.
 */
public class BitmapTarget extends Canvas {
	private final RenderEngine engine;

	public BitmapTarget(RenderEngine engine) {
		super();
		this.engine = engine;
	}

	public RenderEngine getEngine() {
		return engine;
	}
}
