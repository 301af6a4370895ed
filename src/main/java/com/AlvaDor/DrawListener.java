/*
 * Callbacks DrawThread makes: accept filters a request, draw runs it, cancel reports dropped ones.
 */
package com.AlvaDor;

public abstract interface DrawListener
{
	public abstract boolean accept(DrawRequest request);

	public abstract void draw(DrawRequest request);

	public abstract void cancel(DrawRequest request);
}
