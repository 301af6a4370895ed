/*
 * Describes a tap for the render worker. It is either a point with an action, or, through the
 * action-only constructor, a page-level event with pageOnly set. Its other public fields start at
 * null, -1 or false.
 */
package com.quaviza.render;

import android.graphics.PointF;
import android.graphics.RectF;

public class TapEvent {

	public boolean pageOnly = false;
	public PointF point = null;
	public int action = -1;
	public boolean active = false;
	public int row = -1;
	public int column = -1;
	public String text = null;
	public RectF bounds = null;
	public String label = null;
	
	public TapEvent(PointF point, int action) {
		
		this.point = point;
		this.action = action;
	}
	
	public TapEvent(int action) {
		
		this.action = action;
		
		pageOnly = true;
	}
}
