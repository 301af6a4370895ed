package com.quaviza.metafile.render;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.InputStream;

/**
 * STAND-IN: no served package decodes EMF or WMF on Android, so this does not read the metafile.
 * It gives a bitmap of the asked size showing a solid grey placeholder box, so that the picture's
 * place on the sheet stays visible.
 */
public class MetafileDecoder {
	public static final int TYPE_EMF = 1;
	public static final int TYPE_WMF = 2;

	// Used when the asked size is not positive.
	private static final int DEFAULT_SIZE = 64;

	private final int width;
	private final int height;

	public MetafileDecoder(AssetManager assets, InputStream stream, int type, int width, int height) {
		this.width = width > 0 ? width : DEFAULT_SIZE;
		this.height = height > 0 ? height : DEFAULT_SIZE;
	}

	public Bitmap getBitmap() {
		return drawPlaceholder(width, height);
	}

	/**
	 * A light grey bitmap with a darker grey box inset by a tenth of each side.
	 */
	public static Bitmap drawPlaceholder(int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.rgb(0xE0, 0xE0, 0xE0));
		Paint paint = new Paint();
		paint.setColor(Color.rgb(0x9E, 0x9E, 0x9E));
		canvas.drawRect(width / 10f, height / 10f, width * 0.9f, height * 0.9f, paint);
		return bitmap;
	}
}
