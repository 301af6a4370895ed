/*
 * Kinds of request; a NONE request does nothing on the render worker.
 */
package com.quaviza.render;

public enum RequestType {
	
	NONE,
	RENDER_BLOCK,
	PROCESS_TAP_EVENT,
	PROCESS_MODIFICATION,
	FLUSH_MODIFICATION,
	SEARCH_TEXT,
	MEASURE_EXPORT_PAGES
}
