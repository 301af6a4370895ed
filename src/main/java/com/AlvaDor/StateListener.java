package com.AlvaDor;

/**
 * Delivers a state as an int. SheetView treats that value as a sheet index.
 */
public abstract interface StateListener {
	public abstract void onStateChanged(int state);
}
