/*
 * Carries one unit of work for the render worker, together with the handler that performs it. Each
 * constructor stores only the payload its type uses, and the run methods pass that payload to the
 * handler. The worker chooses the method through isType. The RequestType constructor carries no
 * payload, which fits FLUSH_MODIFICATION and MEASURE_EXPORT_PAGES.
 */
package com.quaviza.render;

import android.graphics.Bitmap;

import com.quaviza.graphics.BitmapTarget;
import com.quaviza.drawing.RowScanState;
import com.quaviza.modify.CellModification;

public class RenderRequest {

	private RequestHandler handler = null;
	private RenderBlock block = null;
	private TapEvent tap = null;
	private CellModification modification = null;
	private RowScanState search = null;
	private RequestType type = RequestType.NONE;
	
	public RenderRequest(RequestHandler handler, CellModification modification) {
		this.handler = handler;
		this.modification = modification;
		this.type = RequestType.PROCESS_MODIFICATION;
	}
	
	public RenderRequest(RequestHandler handler, TapEvent tap) {
		this.handler = handler;
		this.tap = tap;
		this.type = RequestType.PROCESS_TAP_EVENT;
	}
	
	public RenderRequest(RequestHandler handler, RenderBlock block) {
		this.handler = handler;
		this.block = block;
		this.type = RequestType.RENDER_BLOCK;
	}
	
	public RenderRequest(RequestHandler handler, RequestType type) {
		this.handler = handler;
		this.type = type;
	}
	
	public RenderRequest(RequestHandler handler, RowScanState search) {
		this.handler = handler;
		this.search = search;
		this.type = RequestType.SEARCH_TEXT;
	}
	
	public boolean isType(RequestType type) {
		return this.type == type;
	}
	
	/**
	 * A flush follows only when the handler reports the modification as applied.
	 */
	public void runModification() {
		if (handler.applyModification(this.modification))
			handler.flushModification();
	}
	
	public void runFlush() {
		handler.flushModification();
	}
	
	/**
	 * When the handler can't take the tap, its tap state is cleared instead.
	 */
	public void runTap() {
	
		if (handler.canHandleTap(tap))
			handler.handleTap(tap);
		else
			handler.clearTapState();
	}
	
	public void runSearch() {
		handler.searchText(search);
	}
	
	public void runMeasure() {
		handler.measureExport();
	}
	
	public void cancelBlock() {
		handler.cancelBlock(block);
	}
	
	public boolean renderInto(BitmapTarget renderer) {
		return handler.renderBlock(renderer, block);
	}
	
	/**
	 * The bitmap is attached first, so the block is already READY when the handler is told it was
	 * rendered.
	 */
	public void deliverBitmap(Bitmap bitmap) {
		
		block.setBitmap(bitmap);
		handler.onBlockRendered(block);
	}
}
