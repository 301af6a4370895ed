/*
 * Result of RowCache.findNeighbors: the nearest text columns on either side, each -1 when absent.
 */
package com.quaviza.drawing;

public class NeighborIndex {
	final RowCache owner;
	public int prevRow;
	public int nextRow;
	
	public NeighborIndex(RowCache cache) {
		owner = cache;
		prevRow = -1;
		nextRow = -1;
	}
}
