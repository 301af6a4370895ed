package com.quaviza.drawing;

import com.quaviza.model.ooxml.text.StringItem;
import com.quaviza.model.ooxml.text.TextElement;
import com.quaviza.modify.CellModification;
import com.quaviza.modify.CellModifier;

import java.util.ArrayList;

/**
 * The shared-strings table of the workbook (sharedStrings.xml), indexed by a shared-string
 * cell's raw value. As the engine's resource table it also stores the text of edited cells.
 */
public class NumberFormats implements CellModifier {
	private final ArrayList items = new ArrayList();

	public synchronized StringItem getItem(int index) {
		return index >= 0 && index < items.size() ? (StringItem) items.get(index) : null;
	}

	synchronized int add(StringItem item) {
		items.add(item);
		return items.size() - 1;
	}

	/**
	 * Adds mod.text as a new plain string and sets mod.stringIndex to its index, which the edited
	 * cell keeps as its raw value. Returns false when there is no text.
	 */
	@Override
	public boolean modify(CellModification mod) {
		if (mod == null || mod.text == null)
			return false;
		TextElement text = new TextElement();
		text.value = mod.text;
		mod.stringIndex = add(new StringItem(text, null));
		return true;
	}
}
