/*
 * A render block that also makes a page thumbnail. renderThumbnail scales the page area of the
 * block's bitmap into a white image of the thumbnail size, with a 32-pixel margin on each side. It
 * returns null when the block has no bitmap or when creating or drawing the image fails, including
 * running out of memory.
 */
package com.quaviza.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

public class BitmapBlock extends RenderBlock {
	
	int pageIndex = 0;
	float thumbWidth = 0;
	float thumbHeight = 0;
	
	public BitmapBlock(int pageIndex, float thumbWidth, float thumbHeight, int row, int column,	float scale, RectF bounds) {
		
		super(row, column, scale, bounds);
		
		this.pageIndex = pageIndex;
		this.thumbWidth = thumbWidth;
		this.thumbHeight = thumbHeight;
	}
	
	@Override
	public boolean isThumbnail() {
		return true;
	}
	
	public Bitmap renderThumbnail() {
	
		Bitmap thumb = null;
		
		try {
			
			if (bitmap != null) {
			
				// The page fills only its bounds at the block scale, not the whole pooled bitmap.
				int pageHeight = (int) (bounds.height() * scale);
				int pageWidth  = (int) (bounds.width() * scale);
	
				int padding = 32;
				
				// Each axis is scaled on its own, so the page's aspect ratio is not kept. Example:
				// a thumbnail 264 wide and a page 400 wide give (264 - 64) / 400 = 0.5.
				float scaleX = (thumbWidth - (padding + padding)) / (float)pageWidth;
				float scaleY = (thumbHeight - (padding + padding)) / (float)pageHeight;
				
				Matrix matrix = new Matrix();
				matrix.preScale(scaleX, scaleY);
				matrix.postTranslate(padding, padding);
				
				Bitmap bmp = Bitmap.createBitmap((int) thumbWidth, (int)thumbHeight, Bitmap.Config.ARGB_8888);
				Canvas cv = new Canvas();
				cv.setBitmap(bmp);
				
				cv.drawColor(Color.WHITE);
				
				cv.drawBitmap(bitmap, matrix, new Paint());
				
				thumb = bmp;
			}
		}
		catch (OutOfMemoryError error) {
			
			error.printStackTrace();
		}
		catch (Exception e) {
			
			e.printStackTrace();
		}
		
		return thumb;
	}
}
