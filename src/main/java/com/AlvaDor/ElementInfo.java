/*
 * Plain holder for a name with a float position and size.
 */
package com.AlvaDor;

public class ElementInfo {
	public String name;
	public float x;
	public float top;
	public float width;
	public float height;
}
