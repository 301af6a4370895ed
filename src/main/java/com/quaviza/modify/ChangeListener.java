package com.quaviza.modify;

import com.quaviza.common.ErrorCode;
import com.quaviza.drawing.SheetController;
import com.quaviza.xlsx.model.CellRef;
import com.ximpleware.AutoPilot;
import com.ximpleware.ModifyException;
import com.ximpleware.NavException;
import com.ximpleware.TranscodeException;
import com.ximpleware.VTDNav;
import com.ximpleware.XMLModifier;
import com.ximpleware.XPathEvalException;
import com.ximpleware.XPathParseException;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Collects a row block's changed cells and writes them into its sheet XML. It learns which cells
 * the file has as RowCache reads them (onCellAdded) and takes each edit (onCellUpdated); the
 * latest edit of a cell wins. As in RowCache, the first number of a cell is its row and the
 * second its column.
 */
public class ChangeListener {
	private final SheetController controller;
	private final HashMap<Integer, HashSet<Integer>> existing = new HashMap<Integer, HashSet<Integer>>();
	private final TreeMap<Integer, TreeMap<Integer, CellUpdate>> updates = new TreeMap<Integer, TreeMap<Integer, CellUpdate>>();

	public ChangeListener(SheetController controller) {
		this.controller = controller;
	}

	public synchronized boolean isModified() {
		return !updates.isEmpty();
	}

	public synchronized void onCellAdded(int row, int column) {
		HashSet<Integer> columns = existing.get(row);
		if (columns == null) {
			columns = new HashSet<Integer>();
			existing.put(row, columns);
		}
		columns.add(column);
	}

	public synchronized void onCellUpdated(CellUpdate update) {
		TreeMap<Integer, CellUpdate> row = updates.get(update.row);
		if (row == null) {
			row = new TreeMap<Integer, CellUpdate>();
			updates.put(update.row, row);
		}
		row.put(update.column, update);
	}

	/**
	 * Writes the document behind nav with every changed cell: cells the file has are rewritten
	 * in place through a ModificationHandler, other cells and rows are inserted in order. The
	 * navigator itself is left unchanged, so the edits can be written again.
	 */
	public synchronized void write(OutputStream out, VTDNav nav, AutoPilot ap) throws ModifyException, NavException,
			XPathParseException, XPathEvalException, TranscodeException, IOException {
		XMLModifier modifier = new XMLModifier(nav);
		nav.toElement(VTDNav.ROOT);
		if (!updates.isEmpty() && nav.toElement(VTDNav.FIRST_CHILD, "sheetData")) {
			writeRows(modifier, nav, ap);
		}
		nav.toElement(VTDNav.ROOT);
		modifier.output(out);
	}

	/**
	 * The cursor is on sheetData and comes back there. A row without r follows the previous row.
	 */
	private void writeRows(XMLModifier modifier, VTDNav nav, AutoPilot ap) throws ModifyException, NavException,
			XPathParseException, XPathEvalException, IOException {
		Iterator<Map.Entry<Integer, TreeMap<Integer, CellUpdate>>> it = updates.entrySet().iterator();
		Map.Entry<Integer, TreeMap<Integer, CellUpdate>> next = it.hasNext() ? it.next() : null;
		boolean anyRow = nav.toElement(VTDNav.FIRST_CHILD, "row");
		boolean onRow = anyRow;
		int rowNumber = 0;
		while (onRow && next != null) {
			String ref = getAttribute(nav, "r");
			rowNumber = (ref != null) ? Integer.parseInt(ref.trim()) : rowNumber + 1;
			StringBuilder newRows = new StringBuilder();
			while (next != null && next.getKey() < rowNumber) {
				appendRow(newRows, next.getKey(), next.getValue());
				next = it.hasNext() ? it.next() : null;
			}
			if (newRows.length() > 0) {
				modifier.insertBeforeElement(newRows.toString());
			}
			if (next != null && next.getKey() == rowNumber) {
				writeCells(modifier, nav, ap, rowNumber, next.getValue());
				next = it.hasNext() ? it.next() : null;
			}
			onRow = nav.toElement(VTDNav.NEXT_SIBLING, "row");
		}
		if (anyRow) {
			nav.toElement(VTDNav.PARENT);
		}
		StringBuilder newRows = new StringBuilder();
		while (next != null) {
			appendRow(newRows, next.getKey(), next.getValue());
			next = it.hasNext() ? it.next() : null;
		}
		if (newRows.length() > 0) {
			modifier.insertBeforeTail(newRows.toString());
		}
	}

	/**
	 * The cursor is on the row element and comes back there. A cell without r follows the
	 * previous cell.
	 */
	private void writeCells(XMLModifier modifier, VTDNav nav, AutoPilot ap, int row, TreeMap<Integer, CellUpdate> cells)
			throws ModifyException, NavException, XPathParseException, XPathEvalException, IOException {
		HashSet<Integer> known = existing.get(row);
		Iterator<Map.Entry<Integer, CellUpdate>> it = cells.entrySet().iterator();
		Map.Entry<Integer, CellUpdate> next = it.hasNext() ? it.next() : null;
		boolean anyCell = nav.toElement(VTDNav.FIRST_CHILD, "c");
		boolean onCell = anyCell;
		int column = 0;
		while (onCell && next != null) {
			String ref = getAttribute(nav, "r");
			column = (ref != null) ? CellRef.parse(ref).column : column + 1;
			StringBuilder newCells = new StringBuilder();
			while (next != null && next.getKey() < column) {
				appendCell(newCells, row, next.getValue(), known);
				next = it.hasNext() ? it.next() : null;
			}
			if (newCells.length() > 0) {
				modifier.insertBeforeElement(newCells.toString());
			}
			if (next != null && next.getKey() == column) {
				writeCell(modifier, nav, ap, next.getValue());
				next = it.hasNext() ? it.next() : null;
			}
			onCell = nav.toElement(VTDNav.NEXT_SIBLING, "c");
		}
		if (anyCell) {
			nav.toElement(VTDNav.PARENT);
		}
		StringBuilder newCells = new StringBuilder();
		while (next != null) {
			appendCell(newCells, row, next.getValue(), known);
			next = it.hasNext() ? it.next() : null;
		}
		if (newCells.length() > 0) {
			modifier.insertBeforeTail(newCells.toString());
		}
	}

	/**
	 * A formula would compute the old value again, so an edited cell loses it; a formula cell
	 * that becomes a number also loses the t of its former result (str, b or e).
	 */
	private void writeCell(XMLModifier modifier, VTDNav nav, AutoPilot ap, CellUpdate update)
			throws ModifyException, NavException, XPathParseException, XPathEvalException, IOException {
		if (nav.toElement(VTDNav.FIRST_CHILD, "f")) {
			modifier.remove();
			nav.toElement(VTDNav.PARENT);
			int t = nav.getAttrVal("t");
			if ("n".equals(update.cellType) && t != -1) {
				modifier.removeAttribute(t - 1);
			}
		}
		ModificationHandler handler;
		if (update.cellType != null && update.cellType.equals(update.type)) {
			handler = new PlainCellWriter(update);
		} else if ("s".equals(update.cellType)) {
			handler = new ConditionalStringCellWriter(update);
		} else {
			handler = new SharedStringCellWriter(update);
		}
		handler.writeCell(modifier, nav, ap, update);
	}

	private void appendRow(StringBuilder xml, int row, TreeMap<Integer, CellUpdate> cells) {
		xml.append("<row r=\"").append(row).append("\">");
		for (CellUpdate update : cells.values()) {
			appendCell(xml, row, update, null);
		}
		xml.append("</row>");
	}

	/**
	 * A cell the file had but the XML lacks is reported and written as a new cell.
	 */
	private void appendCell(StringBuilder xml, int row, CellUpdate update, HashSet<Integer> known) {
		if (known != null && known.contains(update.column) && controller != null) {
			controller.reportStatus(ErrorCode.GENERAL, "ChangeListener: cell " + toColumnName(update.column) + row
					+ " not found in the sheet, written as a new cell");
		}
		xml.append("<c r=\"").append(toColumnName(update.column)).append(row).append('"');
		if ("s".equals(update.cellType)) {
			xml.append(" t=\"s\"");
		}
		xml.append('>').append(update.getValueXml()).append("</c>");
	}

	/**
	 * 1 gives "A", 27 "AA".
	 */
	private static String toColumnName(int column) {
		StringBuilder name = new StringBuilder();
		while (column > 0) {
			int digit = (column - 1) % 26;
			name.insert(0, (char) ('A' + digit));
			column = (column - 1) / 26;
		}
		return name.toString();
	}

	private static String getAttribute(VTDNav nav, String name) throws NavException {
		int offset = nav.getAttrVal(name);
		return (offset != -1) ? nav.toString(offset) : null;
	}
}
