package com.quaviza.sheet.drawing.model;

/**
 * One &lt;col&gt; element of a worksheet: the 1-based column range first..last and its attributes
 * as written in the XML (width in character units, hidden and customWidth flags, and the style
 * index, which the column layer keeps as the entry's label).
 */
public class ColumnSpec {
	public int first;
	public int last;
	public String width;
	public String hidden;
	public String customWidth;
	public String label;
}
