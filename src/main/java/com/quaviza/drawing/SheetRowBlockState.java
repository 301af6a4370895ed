/*
 * Lifecycle of a row block; lookups accept a block only in PREPARSEDONE.
 */
package com.quaviza.drawing;

enum SheetRowBlockState {
	INIT,
	PREPARSEDONE,
	PARSEFAILED
}
