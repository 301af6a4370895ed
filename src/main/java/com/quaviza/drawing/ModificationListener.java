package com.quaviza.drawing;

/**
 * Holds a sheet's merged ranges and hands each of them to every visitor added, also to visitors
 * added after the ranges are known. Row blocks add one visitor each, which gives each range to
 * the rows it covers.
 */
public interface ModificationListener {
	void addCellVisitor(CellVisitor visitor);
}
