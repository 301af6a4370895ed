/*
 * Holds the cells of one spreadsheet row, read lazily from sheet XML through the VTD-XML navigator
 * that the SheetRowBlock context supplies, and applies edits to them. ensureLoaded walks the row's
 * c elements from startOffset, resuming at resumeOffset on later calls. It files each cell into
 * rows, keyed by column, and, when the cell has text, into the ascending column list rowIndexes.
 * getEntry, findNeighbors and updateNeighbors use that list to give each cell a span of empty
 * columns on either side, clipped by any SpanRange. modify loads the row up to the edited column,
 * then updates, inserts or appends the cell and reports the change to the context's
 * ChangeListener.
 */
package com.quaviza.drawing;

import android.text.TextUtils;

import com.XLSXReader.ThreadUtil;
import com.quaviza.common.AppException;
import com.quaviza.xlsx.model.element.Formula;
import com.quaviza.modify.CellModifier;
import com.quaviza.modify.ChangeListener;
import com.quaviza.xlsx.model.element.InlineString;
import com.quaviza.xlsx.model.element.ValueNode;
import com.quaviza.xlsx.model.CellRef;
import com.quaviza.xlsx.util.CellUtils;
import com.quaviza.modify.CellModification;
import com.quaviza.modify.CellUpdate;
import com.ximpleware.NavException;
import com.ximpleware.VTDNav;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class RowCache implements CellModifier {
	/**
	 * Row number written into every RowEntry built here and passed to onCellAdded.
	 */
	int index = 0;
	/**
	 * -1 means ensureLoaded has nothing to read. resumeOffset -1 means reading has not started yet.
	 */
	int startOffset = -1;
	int resumeOffset = -1;
	/**
	 * Column of the last cell read; a c element without an r attribute takes the column after it.
	 */
	int lastColumn = -1;
	float height = Defaults.DEFAULT_ROW_HEIGHT;
	public float top = 0.0f;
	public float bottom = 0.0f;
	String label = null;
	boolean hidden = false;
	String name = null;
	boolean virtual = false;
	/**
	 * Cells keyed by column, iterated in ascending column order; created on the first add.
	 */
	TreeMap<Integer, RowEntry> rows = null;
	/**
	 * Columns of cells with non-empty text, kept ascending for the binary search in findNeighbors;
	 * cells with empty text live only in rows.
	 */
	ArrayList<Integer> rowIndexes = new ArrayList<Integer>();
	ArrayList<SpanRange> spans = new ArrayList<SpanRange>();
	/**
	 * Set once ensureLoaded reads to the last c element; later calls then return true without
	 * reading.
	 */
	boolean exhausted = false;
	/**
	 * Supplies the navigator, the ChangeListener and the resource table; the add and modify paths
	 * dereference it unchecked, so it must be set before they run.
	 */
	private SheetRowBlock context = null;
	HashSet<Integer> rowSet = null;
	private final int modeAdd;
	private final int modeRemove;
	
	RowCache(int row, float top, float bottom, float height,
			String label, boolean hidden, String name, int startOffset) {		
		modeAdd = 1;
		modeRemove = 0;
		this.index = row;
		this.top = top;
		this.bottom = bottom;
		this.label = label;
		this.hidden = hidden;
		this.startOffset = startOffset;		
		this.height = height;
		this.name = name;
	}
	
	public void setVirtual(boolean virtual) {
		this.virtual = virtual;
	}
	
	public boolean isVirtual() {
		return virtual;
	}
	
	/**
	 * Calls ThreadUtil.checkpoint before each visit; does nothing while no cell is stored.
	 */
	public void forEachRow(RowEntryVisitor visitor) throws AppException {
		if (null != rows && !rows.isEmpty()) {
			Iterator<Map.Entry<Integer, RowEntry>> it = rows.entrySet().iterator();
			while (it.hasNext()) {
				ThreadUtil.checkpoint();
				Map.Entry<Integer, RowEntry> entry = it.next();
				visitor.visit(entry.getKey(), entry.getValue());
			}
		}
	}
	
	public void setContext(SheetRowBlock context) {
		this.context = context;
	}
	
	public void addSpan(SpanRange span) {
		spans.add(span);
	}
	
	public boolean isMergeStart() {
		return !spans.isEmpty();
	}
	
	/**
	 * An existing entry for the column is kept and the new one is dropped; pos must be chosen by
	 * the caller so rowIndexes stays ascending. Unlike the other add methods, this one does not
	 * notify the writer.
	 */
	public void addCell(RowEntry cell, int pos) {
		if (null == rows) { rows = new TreeMap<Integer, RowEntry>(); }
		if (!rows.containsKey(cell.column)) {
			rows.put(cell.column, cell);			
		}
		if (null != cell.text && !cell.text.isEmpty()) {
			rowIndexes.add(pos, cell.column);
		}
	}
	
	/**
	 * Appends the column to the end of rowIndexes, so the list stays ascending only when cells
	 * arrive in column order, as ensureLoaded delivers them.
	 */
	protected void addRow(RowEntry row) {
		if (null == rows) { rows = new TreeMap<Integer, RowEntry>(); }
		if (!rows.containsKey(row.getColumnIndex())) {
			rows.put(row.getColumnIndex(), row);			
		}
		if (!TextUtils.isEmpty(row.getRawValue())) {
			rowIndexes.add(row.getColumnIndex());
		}
		ChangeListener writer = context.getWriter();
		if (null != writer) {
			writer.onCellAdded(index, row.getColumnIndex());
		}
	}
	
	
	/**
	 * Stores the caller's kind (7 from ensureLoaded) and keeps the parsed t type in cellType.
	 */
	private void addFormulaCell(int index, String value, int type, 
			String formula, int dataType, String styleText) {
		if (null == rows) { rows = new TreeMap<Integer, RowEntry>(); }
		RowEntry cell = new RowEntry();
		cell.row = this.index;
		cell.column = index;
		cell.text = value;
		cell.kind = type;
		cell.formula = formula;
		cell.cellType = dataType;
		// Without an s attribute the RowEntry keeps its default style.
		if (null != styleText) {
			cell.style = CellUtils.parseStyleIndex(styleText);
		}
		if (!rows.containsKey(index)) {
			rows.put(index, cell);			
		}
		if (null != value && !value.isEmpty()) {
			rowIndexes.add(index);
		}
		ChangeListener writer = context.getWriter();
		if (null != writer) {
			writer.onCellAdded(this.index, index);
		}
	}
	
	private void addValueCell(int index, String value, int type, String styleText) {
		if (null == rows) { rows = new TreeMap<Integer, RowEntry>(); }
		RowEntry cell = new RowEntry();
		cell.row = this.index;
		cell.column = index;
		cell.text = value;
		cell.kind = type;
		if (null != styleText) {
			cell.style = CellUtils.parseStyleIndex(styleText);
		}
		if (!rows.containsKey(index)) {
			rows.put(index, cell);			
		}
		if (null != value && !value.isEmpty()) {
			rowIndexes.add(index);
		}
		ChangeListener writer = context.getWriter();
		if (null != writer) {
			writer.onCellAdded(this.index, index);
		}
	}

	/**
	 * Start is not consulted; reading stops only by the end rule below. Returns false when there
	 * is no context, navigator or startOffset, and true otherwise, even after a NavException,
	 * which is printed and leaves already loaded cells in place.
	 */
	public boolean ensureLoaded(int start, int end) throws AppException {
		boolean stoppedEarly = false;
		if (null == context) { return false; }
		if (exhausted) { return true; }
		VTDNav record = context.getNavigator();	
		if (null == record) { return false; }
		if (-1 == startOffset || null == record) { return false; }
		try {			
			// On the first call, position on the row element and read its first c child here;
			// later calls jump back to the last cell read and continue from its sibling.
			if (resumeOffset == -1) {
				record.recoverNode(startOffset);
				if (record.toElement(VTDNav.FIRST_CHILD, "c")) {
					String ref = getAttribute(record, "r");
					CellRef cr;
					// A missing reference gives column 1 and takes the row from index, so the
					// cell is kept only when index > 0.
					if (TextUtils.isEmpty(ref)) {
						cr = new CellRef();
						cr.row = index;
						lastColumn = 1;
						cr.column = lastColumn;
					} else {
						cr = CellRef.parse(ref);
					}
					if (null != cr && cr.row > 0) {
						lastColumn = cr.column;
						String styleText = getAttribute(record, "s");
						String v = getAttribute(record, "t");
						int type = CellUtils.parseType(v);
						String value = null;
						if (5 == type) {
							InlineString inline = readInlineString(record);
							if (null != inline) { value = inline.getValue(); }
						} else {
							ValueNode node = readValue(record);
							if (null != node) { value = node.getValue(); }
						}
						Formula formula = readFormula(record);
						if (null != formula) {
							addFormulaCell(cr.column, value, 7, 
									formula.getValue(), type, styleText);
						} else {
							addValueCell(cr.column, value, type, styleText);
						}
					}
				}
			} else {
				record.recoverNode(resumeOffset);
			}
			// A cell without r gets lastColumn + 1, and it is skipped while lastColumn is still
			// -1.
			while (record.toElement(VTDNav.NEXT_SIBLING, "c")) {
				ThreadUtil.checkpoint();
				CellRef cr = null;
				String ref = getAttribute(record, "r");				
				if (null != ref && !ref.isEmpty()) {
					cr = CellRef.parse(ref);
					lastColumn = cr.column;
				} else if (lastColumn >= 0) {
					cr = new CellRef();
					cr.row = index;
					cr.column = ++lastColumn;
				}
				if (null != cr && cr.row > 0) {
					String styleText = getAttribute(record, "s");
					String v = getAttribute(record, "t");	
					int type = CellUtils.parseType(v);
					String value = null;
					if (5 == type) {
						InlineString inline = readInlineString(record);
						if (null != inline) { value = inline.getValue(); }
					} else {
						ValueNode node = readValue(record);
						if (null != node) { value = node.getValue(); }
					}					
					Formula formula = readFormula(record);
					if (null != formula) {
						addFormulaCell(cr.column, value, 7, 
								formula.getValue(), type, styleText);
					} else {
						addValueCell(cr.column, value, type, styleText);
					}
					// The stop check runs only in this loop, never for the first child. Example:
					// end 10 stops at a valued cell in column 10, or at an empty one in column 43,
					// since 43 - 10 = 33 > 32; end Integer.MAX_VALUE never stops.
					boolean breakOut = (end != Integer.MAX_VALUE &&  
							((null != value && cr.column >= end) || (cr.column - end) > 32));
					if (breakOut) {
						stoppedEarly = true;
						break;
					}
				}
			}
			// All cells of the row have been read
			if (!stoppedEarly) { exhausted = true; }
			// Saves the cursor, left on the last c element read, for the next call.
			resumeOffset = record.getCurrentIndex();
		} catch (NavException vex) {
			vex.printStackTrace();
		}
		return true;
	}
	
	
	/**
	 * Returns null when no column holds text. Example: rowIndexes [2, 5, 9], start 3 and end 4:
	 * column 3 has no text, so its neighbours 2 and 5 are added, and since 5 > 4 the loop ends
	 * with {2, 5}. Neighbours at column 0 or below are not added.
	 */
	public HashSet<Integer> collectMerged(int start, int end) throws AppException {
		HashSet<Integer> ret = null;
		if (null == rowIndexes || rowIndexes.isEmpty()) { return null; }
		ret = new HashSet<Integer>();
		for (int i = start; i <= end; i++) {
			ThreadUtil.checkpoint();
			if (rowIndexes.contains(i)) {
				ret.add(i);
				continue;
			}
			NeighborIndex neighbors = findNeighbors(i);
			if (neighbors.prevRow > 0) {
				ret.add(neighbors.prevRow);
			}
			if (neighbors.nextRow > 0) {
				ret.add(neighbors.nextRow);
			}
			if (neighbors.nextRow > end)
				break;
		}
		return ret;
	}
	
	/**
	 * Computes the span bounds whenever either one is -1, otherwise returns the stored ones.
	 */
	public RowEntry getEntry(int row) {
		RowEntry entry = null;
		if (null == rows || !rows.containsKey(row)) { return null; }
		entry = rows.get(row);
		if (entry.getSpanStart() == -1 || entry.getSpanEnd() == -1) {
			entry.setSpanStart(row);
			entry.setSpanEnd(row);			
			// Example: rowIndexes [2, 5, 9] and column 5 give start 3 and end 8; column 2 gets an
			// open start of Integer.MIN_VALUE and column 9 an open end of Integer.MAX_VALUE. A
			// column without text is absent, so pos is -1, the start is open and the end comes
			// from the first list entry.
			int pos = rowIndexes.indexOf(row);
			if (pos > 0) {
				int p = rowIndexes.get(pos - 1) + 1;
				if (p < row) { entry.setSpanStart(p); }
			} else {
				entry.setSpanStart(Integer.MIN_VALUE);
			}
			if (pos < rowIndexes.size() - 1) {
				int n = rowIndexes.get(pos + 1) - 1;
				if (n > row) { entry.setSpanEnd(n); }
			} else {
				entry.setSpanEnd(Integer.MAX_VALUE);
			}
			// Spans containing the column are ignored; the nearest span wholly before it caps the
			// start and the nearest wholly after caps the end. Example for column 5 with start 3:
			// a span ending at 3 gives start 4, and a span ending at 4 gives -1, since no room is
			// left.
			if (!spans.isEmpty()) {
				int top = -1;
				int bottom = -1;
				for (SpanRange span : spans) {
					if (span.endColumn < row) {
						top = (-1 == top) ? span.endColumn : Math.max(span.endColumn, top); 
					} else if (span.startColumn > row) {
						bottom = (-1 == bottom) ? span.startColumn : Math.min(span.startColumn, bottom);
					}
				}
				if (-1 != top) {
					if (entry.getSpanStart() <= top) {
						int tt = top + 1;
						entry.setSpanStart(tt >= row ? -1 : tt);
					} 
				}
				if (-1 != bottom) {					
					if (entry.getSpanEnd() >= bottom) {
						int bb = bottom - 1;
						entry.setSpanEnd(bb > row ? bb : -1);
					} 
				}
			}			
			entry.setSpans(name);
		}
		return entry;		
	}
	
	/**
	 * Returns to the c element afterwards, so the caller's cursor is unchanged; null when there is
	 * no is child. readValue and readFormula follow the same pattern.
	 */
	private InlineString readInlineString(VTDNav record) throws NavException {
		InlineString inline = null;
		if (record.toElement(VTDNav.FIRST_CHILD, "is")) {
			inline = new InlineString();
			inline.readText(record);
			inline.readPhonetic(record);
			record.toElement(VTDNav.PARENT);
		}
		return inline;
	}
	
	private ValueNode readValue(VTDNav record) throws NavException {
		ValueNode value = null;
		if (record.toElement(VTDNav.FIRST_CHILD, "v")) {
			value = new ValueNode();
			value.value = readText(record);
			record.toElement(VTDNav.PARENT);
		}
		return value;
	}
	
	private Formula readFormula(VTDNav record) throws NavException {
		Formula value = null;
		if (record.toElement(VTDNav.FIRST_CHILD, "f")) {
			value = new Formula();
			value.value = readText(record);
			record.toElement(VTDNav.PARENT);
		}
		return value;
	}
	
	/**
	 * Null when the attribute is absent.
	 */
	private String getAttribute(VTDNav record, String name) throws NavException {
		int offset = record.getAttrVal(name);
		if (offset != -1) {
			return record.toString(offset);
		}
		return null;
	}
	
	private String readText(VTDNav record) throws NavException {
		int offset = record.getText();
		if (offset != -1) {
			return record.toString(offset);
		}
		return null;
	}
	
	/**
	 * Half-open: a position equal to bottom is outside.
	 */
	boolean isInRange(float position) {
		return (position >= top && position < bottom);
	}
	
	boolean isAbove(float position) {
		return (position < top);
	}
	
	// Binary search for the nearest indexed rows below and above rowIndex
	public NeighborIndex findNeighbors(int rowIndex) {
		// Requires rowIndexes ascending. Example: [2, 5, 9] and 6 give prevRow 5 and nextRow 9. An
		// exact match stops early, keeping only the bounds found so far.
		NeighborIndex nidx = new NeighborIndex(this);
		int left = 0;
		int right = rowIndexes.size() - 1;
		while (left <= right) {
			int mid = (right - left) / 2 + left;
			int index = rowIndexes.get(mid);
			if (index == rowIndex)
				break;
			if (index > rowIndex) {
				nidx.nextRow = index;
				right = mid - 1;
			} else {
				nidx.prevRow = index;
				left = mid + 1;				
			}
		}
		return nidx;
	}
	

	@Override
	public boolean modify(CellModification mod) throws AppException {
		// Loads at least up to the edited column, so the lookups below see it.
		ensureLoaded(0, mod.column);
		if (null == rows) {
			return appendCell(mod);
		}
		RowEntry entry = getEntry(mod.column);
		if (null == entry) {
			return insertCell(mod);
		}
		
		CellUpdate update = new CellUpdate();
		// The cell exists without text: new non-empty text slots its column just after its lower
		// neighbour, or before its upper one, keeping the list ascending, then narrows the
		// neighbours' spans.
		if (!rowIndexes.contains(entry.getColumnIndex())) {
			if (!mod.text.isEmpty()) {
				NeighborIndex neighbors = findNeighbors(entry.getColumnIndex());					
				// add our updated position to our list
				if (neighbors.prevRow != -1) {								
					int pos = rowIndexes.indexOf(neighbors.prevRow);
					rowIndexes.add(pos + 1, entry.getColumnIndex());					
				} else if (neighbors.nextRow != -1) {
					int pos = rowIndexes.indexOf(neighbors.nextRow);
					rowIndexes.add(pos, entry.getColumnIndex());
				} else {
					rowIndexes.add(entry.getColumnIndex());					
				}
				updateNeighbors(mod.column, neighbors, 1);
			}
		} else {
			// Clearing text removes the column first, so findNeighbors returns the true columns on
			// either side, which then take over the removed cell's span.
			if (mod.text.isEmpty()) {
				// Remove row.
				if (rowIndexes.contains(entry.getColumnIndex())) {
					rowIndexes.remove((Integer)entry.getColumnIndex());
				}
				// update min max of the neighbouring rows.
				NeighborIndex neighbors = findNeighbors(entry.getColumnIndex());
				updateNeighbors(mod.column, neighbors, 0);
			}
		}
		update.row = entry.getRowIndex();
		update.column = entry.getColumnIndex();
		update.type = CellUtils.getTypeName(entry.getType());
		update.cellType = update.type;
		update.value = mod.text;
		// The value sent for string results is stringIndex as decimal text, or empty when it is
		// negative.
		if (4 == entry.getType()) {
			mod.stringIndex = Integer.MAX_VALUE;
			mod.setModifier(context.getResourceTable());
			mod.apply();
			if (mod.stringIndex >= 0) {
				update.value = String.valueOf(mod.stringIndex);
			} else {
				update.value = "";
			}
			entry.applyModification(mod);
		} else if (2 == entry.getType()) {
			if (mod.isNumeric()) {
				entry.applyModification(mod);
			} else {
				mod.setModifier(context.getResourceTable());
				mod.apply();
				update.cellType = "s";
				update.value = (mod.stringIndex >= 0) ? String.valueOf(mod.stringIndex) : "";
				entry.applyModification(mod);
			}
		} else if (7 == entry.getType()) {
			if (mod.isNumeric()) {
				update.cellType = "n";
				entry.applyModification(mod);
			} else {
				mod.setModifier(context.getResourceTable());
				mod.apply();
				update.cellType = "s";
				update.value = (mod.stringIndex >= 0) ? String.valueOf(mod.stringIndex) : "";
				entry.applyModification(mod);
			}
		} else {
			// Every other type is stored through the resource table and reported as s.
			mod.setModifier(context.getResourceTable());
			mod.apply();
			update.cellType = "s";
			update.value = (mod.stringIndex >= 0) ? String.valueOf(mod.stringIndex) : "";
			entry.applyModification(mod);
		}					
		// One onCellUpdated per edit, whichever branch ran.
		ChangeListener writer = context.getWriter();
		if (null != writer) {
			writer.onCellUpdated(update);
		}
		
		return true;
	}
	
	/**
	 * Reached only while rows is null, so position 0 is correct and there are no neighbours;
	 * nothing is stored when apply returns false.
	 */
	private boolean appendCell(CellModification mod) {
		mod.setModifier(context.getResourceTable());
		boolean ret = mod.apply();
		if (ret) {
			RowEntry record = new RowEntry();		
			record.applyModification(mod);
			addCell(record, 0);
			CellUpdate update = new CellUpdate();
			update.row = record.row;
			update.column = record.column;
			update.type = "s";
			update.cellType = update.type;
			update.value = String.valueOf(mod.stringIndex);
			ChangeListener writer = context.getWriter();
			if (null != writer) {
				writer.onCellUpdated(update);
			}
		}
		return ret;
	}
	
	/**
	 * Places the column beside its nearest text neighbour, as modify does, then narrows their
	 * spans.
	 */
	private boolean insertCell(CellModification mod) {
		mod.setModifier(context.getResourceTable());
		boolean ret = mod.apply();
		if (ret) {
			RowEntry record = new RowEntry();		
			record.applyModification(mod);
			NeighborIndex neighbors = findNeighbors(mod.column);
			if (neighbors.prevRow != -1) {
				addCell(record, rowIndexes.indexOf(neighbors.prevRow) + 1);
			} else if (neighbors.nextRow != -1) {
				addCell(record, rowIndexes.indexOf(neighbors.nextRow));
			} else {
				addCell(record, 0);
			}
			updateNeighbors(mod.column, neighbors, 1);			
			CellUpdate update = new CellUpdate();
			update.row = record.row;
			update.column = record.column;
			update.type = "s";
			update.cellType = update.type;
			update.value = String.valueOf(mod.stringIndex);
			ChangeListener writer = context.getWriter();
			if (null != writer) {
				writer.onCellUpdated(update);
			}
		}
		return ret;
	}
	
	/**
	 * Mode 1 ends the lower neighbour's span just before rowIndex and starts the upper one just
	 * after; example, inserting 6 between 5 and 9 sets 5's end to 5 and 9's start to 7. Mode 0
	 * hands the removed cell's bounds to both neighbours and does nothing without an entry; other
	 * modes do nothing.
	 */
	private void updateNeighbors(int rowIndex, NeighborIndex neighbors, int mode) {
		if (1 == mode) {
			if (neighbors.prevRow != -1) {
				rows.get(neighbors.prevRow).setSpanEnd(rowIndex - 1);
			}
			if (neighbors.nextRow != -1) {
				rows.get(neighbors.nextRow).setSpanStart(rowIndex + 1);
			}					
		} else if (mode == 0) {
			RowEntry entry = rows.get(rowIndex);
			if (null != entry) {				
				if (neighbors.prevRow != -1) {
					rows.get(neighbors.prevRow).setSpanEnd(entry.getSpanEnd());
				}
				if (neighbors.nextRow != -1) {
					rows.get(neighbors.nextRow).setSpanStart(entry.getSpanStart());
				}
			}	
		}					
	}

	/**
	 * Reads the whole row, then walks text columns from the highest down, returning the first with
	 * no filter entry or not hidden; null if none qualifies.
	 */
	public RowEntry findEntry(SheetFilter filter) throws AppException {
		ensureLoaded(0, Integer.MAX_VALUE);
		if (null == rowIndexes || rowIndexes.isEmpty()) { return null; }
		int index = rowIndexes.size() - 1;
		RowEntry entry = null;
		do {
			entry = rows.get(rowIndexes.get(index));
			RangeEntry column = filter.getColumnEntry(entry.getColumnIndex());
			if (null == column || !column.hidden) {
				return entry;
			}
			index--;
		} while (index >= 0);
		return null;
	}
}
