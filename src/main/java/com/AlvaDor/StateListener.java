package com.AlvaDor;

/**
 * Delivers a state as an int. SheetView treats that value as a sheet index. (Named apart from
 * TouchTarget.onStateChanged, the scroll state, which SheetView implements as well.)
 */
public abstract interface StateListener {
	public abstract void onSheetChanged(int state);
}
