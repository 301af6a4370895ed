package com.quaviza.drawing;

import android.os.Bundle;

import com.quaviza.common.ErrorCode;
import com.quaviza.modify.CellModifier;

import java.util.HashMap;
import java.util.Locale;

/**
 * The workbook engine behind SheetController: parse reads the workbook and adds its sheets
 * through the LoadCallback; finish writes an edited workbook. Parsers that have styles, shared
 * strings or a theme return them; the others keep the defaults here.
 */
public abstract class SheetParser {
	protected SheetController controller;

	protected SheetParser(SheetController controller) {
		this.controller = controller;
	}

	public abstract ErrorCode parse(LoadCallback callback);

	/**
	 * Writes the workbook with its edits to the path given in env; returns the path written or
	 * null.
	 */
	public String finish(Bundle env) {
		return null;
	}

	public Locale getLocale() {
		return Locale.getDefault();
	}

	/**
	 * The shared-strings table that stores the text of edited cells.
	 */
	public CellModifier getResourceTable() {
		return null;
	}

	public Styles getStyles() {
		return null;
	}

	public NumberFormats getNumberFormats() {
		return null;
	}

	/**
	 * Theme colours by scheme name (dk1, lt1, accent1 ...) as ARGB.
	 */
	public HashMap getTheme() {
		return null;
	}
}
