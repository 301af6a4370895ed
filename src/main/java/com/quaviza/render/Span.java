/*
 * Start and end coordinates of one page column or page row.
 */
package com.quaviza.render;

class Span {
	
	float start;
	float end;
	
	public Span(float start, float end) {
		
		this.start = start;
		this.end = end;
	}
}
