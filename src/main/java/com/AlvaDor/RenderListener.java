/*
 * Callbacks RenderThread makes: accept gates render, and discard reports each cancelled item.
 */
package com.AlvaDor;

public abstract interface RenderListener
{
	public abstract boolean accept(RenderItem item);

	public abstract void render(RenderItem item);

	public abstract void discard(RenderItem item);
}
