/*
 * Callbacks SheetView takes from its renderer: one tile changed, or a whole tile range did.
 */
package com.AlvaDor;

public abstract interface PageListener extends StateListener
{
	public abstract void onPageChanged(int sheet, float scale, int row, int col);

	public abstract void onTileRangeChanged(int sheet, int scale);
}
