package com.quaviza.drawing;

import java.util.ArrayList;

/**
 * The searches of a sheet that are queued or running on the render thread.
 */
class ActionQueue {
	private final ArrayList<RowScanState> scans = new ArrayList<RowScanState>();

	/**
	 * Starts a new scan for search, stopping the one still running for it. A null search, as
	 * when an empty keyword comes before any search, does nothing.
	 */
	synchronized void enqueue(PendingSearch search, ResultCallback callback) {
		if (search == null) {
			return;
		}
		search.cancel();
		RowScanState scan = new RowScanState(search, callback, this);
		search.scan = scan;
		scans.add(scan);
		callback.post(scan);
	}

	synchronized void remove(RowScanState scan) {
		scans.remove(scan);
	}

	/**
	 * Stops every queued or running scan.
	 */
	synchronized void clear() {
		for (RowScanState scan : scans) {
			scan.cancel();
		}
		scans.clear();
	}
}
