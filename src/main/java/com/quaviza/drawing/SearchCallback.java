package com.quaviza.drawing;

import com.quaviza.xlsx.model.CellRef;

import java.util.ArrayList;

/**
 * The host side of a search (SheetController.search). cells are the matches in sheet order,
 * empty when the keyword is found nowhere; selected is the index of the match the selection
 * moved to, -1 when there is none.
 */
public interface SearchCallback {
	void onSearchResult(String keyword, ArrayList<CellRef> cells, int selected);
}
