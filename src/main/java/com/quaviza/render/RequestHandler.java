/*
 * Operations the render worker calls for a request: rendering and cancelling blocks, searching,
 * applying and flushing modifications, handling taps and measuring export pages. renderBlock's
 * result decides whether the block gets its bitmap.
 */
package com.quaviza.render;

import com.quaviza.graphics.BitmapTarget;
import com.quaviza.drawing.RowScanState;
import com.quaviza.modify.CellModification;

public interface RequestHandler {

	void cancelBlock(RenderBlock block);
	
	boolean renderBlock(BitmapTarget renderer, RenderBlock block);
	
	void onBlockRendered(RenderBlock block);
	
	void searchText(RowScanState search);
	
	boolean applyModification(CellModification modification);
	
	boolean canHandleTap(TapEvent tap);
	
	boolean handleTap(TapEvent tap);
	
	boolean clearTapState();
	
	boolean flushModification();
	
	void measureExport();
}
