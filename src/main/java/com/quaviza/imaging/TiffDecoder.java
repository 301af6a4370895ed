package com.quaviza.imaging;

import android.content.Context;
import android.graphics.Bitmap;

import com.quaviza.metafile.render.MetafileDecoder;

/**
 * STAND-IN: no served package decodes TIFF on Android, so this does not read the image. It gives
 * a placeholder bitmap (the solid grey box of the metafile stand-in) that the sheet stretches to
 * the picture's anchor.
 */
public class TiffDecoder {
	private static final int PLACEHOLDER_SIZE = 64;

	public static Bitmap decode(Context context, String path) {
		return MetafileDecoder.drawPlaceholder(PLACEHOLDER_SIZE, PLACEHOLDER_SIZE);
	}
}
