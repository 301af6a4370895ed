package com.quaviza.drawing;

/**
 * The last search of a sheet: its keyword, the callback of its latest request, the scan running
 * for it and the match selected last, so that running it again moves on to the next match.
 */
class PendingSearch {
	final String keyword;
	SearchCallback callback;
	volatile RowScanState scan = null;
	int position = -1;

	PendingSearch(String keyword, SearchCallback callback) {
		this.keyword = keyword;
		this.callback = callback;
	}

	/**
	 * Stops the running scan; it reports nothing.
	 */
	void cancel() {
		RowScanState running = scan;
		if (running != null) {
			running.cancel();
		}
	}

	/**
	 * Index of the match to select next among count matches: the first on the first run, then
	 * each following one, back to the first after the last.
	 */
	int nextPosition(int count) {
		position = (position + 1) % count;
		return position;
	}
}
