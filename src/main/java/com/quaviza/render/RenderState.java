package com.quaviza.render;

/**
 * A tile is INIT until its bitmap is rendered, then READY.
 */
public enum RenderState {
	INIT,
	READY
}
