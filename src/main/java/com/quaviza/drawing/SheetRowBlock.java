/*
 * Holds one contiguous run of worksheet rows, parsed from the byte range byteStart..byteEnd of the
 * provider's stream. setByteRange, linkNext and markLast come before parse(). parse() reads the
 * range and wraps it in WORKSHEET_HEADER/FOOTER for VTD-XML. RowParser then calls appendRow and
 * appendEmptyRows, which stack rows below the previous block's bottom into rows and rowIndexMap
 * (row number to list position). A completed parse sets state to PREPARSEDONE, which the
 * containment checks require. Edits kept in pendingModifications are replayed on each parse. The
 * block also answers position and row lookups, exports its sheetData and scans for keywords 100
 * rows at a time.
 */
package com.quaviza.drawing;

import com.quaviza.common.AppException;
import com.quaviza.office.drawing.model.RowData;
import com.quaviza.modify.CellModification;
import com.quaviza.modify.CellModifier;
import com.quaviza.modify.ChangeListener;
import com.ximpleware.AutoPilot;
import com.ximpleware.EOFException;
import com.ximpleware.EncodingException;
import com.ximpleware.EntityException;
import com.ximpleware.ModifyException;
import com.ximpleware.NavException;
import com.ximpleware.ParseException;
import com.ximpleware.TranscodeException;
import com.ximpleware.VTDGen;
import com.ximpleware.VTDNav;
import com.ximpleware.XPathEvalException;
import com.ximpleware.XPathParseException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.TreeMap;

/**
 * 工作表中一段连续行数据的解析块
 */

public class SheetRowBlock implements RowBlockHost {
	final private String TAG = "SheetRowBlock";
	
	/**
	 * Stays INIT when the navigator cannot be loaded or parse() hits one of its caught exceptions,
	 * so such a block never claims a position or row.
	 */
	public volatile SheetRowBlockState state = SheetRowBlockState.INIT;

	/**
	 * vtdGen is set only when this block parses its own bytes; a navigator given through
	 * setNavigator makes loadNavigator skip reading the stream.
	 */
	private VTDGen vtdGen = null;
	private VTDNav vtdNav = null;
	
	// 行块中所有已解析行
	protected ArrayList rows = new ArrayList();

	// 记录行号到行索引对照关系，内容为: 行号, 行索引
	protected TreeMap rowIndexMap = new TreeMap();

	/**
	 * firstRow 0 means not yet set, because the append methods overwrite it only while it is <= 0.
	 */
	public int blockIndex = -1;
	public int firstRow = 0;
	public int lastRow = 0;
	/* 最后解析出的行号 */
	public int maxRow = 0;

	public float top = 0;
	public float bottom = 0;

	/**
	 * Both are -1 until setByteRange; linkNext moves byteEnd to one before the next block's
	 * byteStart, so adjacent ranges meet without overlap.
	 */
	public int byteStart = -1;
	public int byteEnd = -1;
	
	private SheetRowProvider provider = null;
	private SheetRowBlock prevBlock = null;
	private SheetRowBlock nextBlock = null;
	
	/**
	 * These let the first block claim positions above top, and let the last block claim positions
	 * and rows past its end.
	 */
	private boolean isFirst = true;
	private boolean isLast = false;
	
	/**
	 * Modifications stay here after being applied, so every later parse replays them onto the
	 * fresh rows.
	 */
	ArrayList pendingModifications = new ArrayList();
	private ChangeListener writer = null;
	private SheetController context = null;
	private boolean listenerAdded = false;

	public SheetRowBlock(SheetController context, int index, SheetRowProvider provider, SheetRowBlock prev) {
		this.context = context;
		blockIndex = index;
		this.provider = provider;
		prevBlock = prev;
		
		if(prevBlock != null) {
			isFirst = false;
		}

		writer = new ChangeListener(this.context);
	}
	
	public ChangeListener getWriter() {
		return writer;
	}
	
	public void linkNext(SheetRowBlock next) {
		if(next != null) {
			nextBlock = next;
			byteEnd = next.byteStart - 1;
			isLast = false;
		}
	}
	
	public void markLast() {
		isLast = true;
	}
	
	public void setNavigator(VTDNav nav) {
		vtdNav = nav;
	}
	
	public void setByteRange(int start, int end) {
		byteStart = start;
		byteEnd = end;
	}

	/**
	 * Returns true at once when a navigator exists. Otherwise it reads the range, wraps it and
	 * parses it with namespace awareness. A null stream or null bytes return false, and each
	 * caught failure, OutOfMemoryError included, is printed and yields false.
	 */
	private boolean loadNavigator() {
		boolean success = true;
		
		if(vtdNav == null) {
			try {
				InputStream in = provider.openStream();
				if (in == null) {
					return false;
				}
				byte[] rowByteData = readRowBytes(in);
				in.close();
				if (rowByteData == null) {
					return false;
				}
				vtdGen = new VTDGen();
				vtdGen.setDoc(rowByteData);
				vtdGen.parse(true);
				vtdNav = vtdGen.getNav();
			} catch (IOException e) {
                e.printStackTrace();
                success = false;
			} catch (EncodingException e) {
                e.printStackTrace();
                success = false;
            } catch (EOFException e) {
                e.printStackTrace();
                success = false;
            } catch (EntityException e) {
                e.printStackTrace();
                success = false;
            } catch (ParseException e) {
                e.printStackTrace();
                success = false;
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                success = false;
            }
		}
		
		return success;
	}

	/**
	 * An unparsed block counts as lying after the target, so the provider's binary search moves to
	 * lower block indexes past it.
	 */
	boolean isPosBeforeBlock(float pos) {
		return (state != SheetRowBlockState.PREPARSEDONE) ? true : (Float.compare(pos, top) < 0);
	}
	
	boolean isRowBeforeBlock(int row) {
		return (state != SheetRowBlockState.PREPARSEDONE) ? true : (row < firstRow);
	}
	
	/**
	 * Besides the normal range [top, bottom), the first block also claims any position above top,
	 * and the last block any position at or past bottom; for example, a first block with top 0
	 * returns true for -5.
	 */
	boolean containsPos(float pos) {
		if(state != SheetRowBlockState.PREPARSEDONE) {
			// 未解析或解析失败，不在块中
			return false;
		}
		
		if(Float.compare(pos, top) < 0 || Float.compare(pos, bottom) >= 0) {
			// 未在正常范围内
			if(false == isLast || Float.compare(pos, bottom) < 0) {
				if(false == isFirst || Float.compare(pos, top) >= 0) {
					// 非首非尾
					return false;
				}
			}
		}
		
		return true;
	}

	/**
	 * Only the last block claims rows past lastRow; unlike containsPos, rows before firstRow are
	 * never claimed, not even by the first block.
	 */
	boolean containsRow(int row) {
		if(state != SheetRowBlockState.PREPARSEDONE) {
			// 未解析或解析失败，不在块中
			return false;
		}

		if(row < firstRow || row > lastRow) {
			// 未在正常范围内
			if(false == isLast || row <= lastRow) {
				// 非尾
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Binary-searches the rows by vertical range and returns the row number, not the list
	 * position. In the last block, a position past bottom is extrapolated by default row height:
	 * with lastRow 50, bottom 1000 and height 20, pos 1030 gives (int)(50 + 2.5) = 52.
	 */
	public int findRowAt(float pos) {
		/* 二分法 */
		if(pos < top) {
			return -1;
		}
		if(pos >= bottom) {
			if (isLast) {
				return (int)(lastRow + ((pos - bottom) / SheetLayout.defaultRowHeight + 1.0f));
			}
			return -1;
		}

		int start = 0;
		int end = 0;
		int middle = 0;
		
		/* 在块中时可直接从块内查找 */
		start = 0;  
        end = rows.size() - 1;  
          
        while (start <= end) {  
            middle = start + ((end - start) / 2);  
            
            RowCache row = (RowCache)rows.get(middle);
            if(row.isInRange(pos)){
                return row.index;
            }
            else if(row.isAbove(pos)){
                end = middle - 1;  
            }  
            else{
                start = middle + 1;
            }  
        }  
          
        return -1;
	}
	
	public RowCache getRowIfPresent(int row) {
		RowCache found = null;
		
		if(row >= 0) {
			if(rowIndexMap.containsKey(row)) {
				int index = (int)rowIndexMap.get(row);
				found = (RowCache)rows.get(index);
			}
		}
		
		return found;
	}
	
	public RowCache getOrCreateRow(int row) {
		RowCache found = null;
		
		// The last block first fills any gap with virtual default-height rows, so with lastRow 50
		// a request for row 53 appends rows 51 to 53 and returns 53. Other blocks return null for
		// rows they lack.
		if(row >= 0) {
			if(isLast && row > lastRow) {
				appendEmptyRows(lastRow + 1, row);
			}
			
			if(rowIndexMap.containsKey(row)) {
				int index = (int)rowIndexMap.get(row);
				found = (RowCache)rows.get(index);
			}
		}
		
		return found;
	}
	
	private byte[] readRowBytes(InputStream in) {
		byte[] sheetRowData = null;
		
		if(in == null) {
			return sheetRowData;
		}

		try {
			
			byte[] sheetHeader = SheetRowProvider.WORKSHEET_HEADER.getBytes();
			byte[] sheetFooter = SheetRowProvider.WORKSHEET_FOOTER.getBytes();

			// A null range still yields header plus footer, an empty sheetData, so parsing
			// succeeds with no rows; any exception yields null.
			byte[] rowData = ByteRangeReader.read(in, byteStart, byteEnd);
			if(null == rowData) {
				sheetRowData = new byte[sheetHeader.length + sheetFooter.length];
				System.arraycopy(sheetHeader, 0, sheetRowData, 0, sheetHeader.length);
				System.arraycopy(sheetFooter, 0, sheetRowData, sheetHeader.length, sheetFooter.length);
			} else {
				sheetRowData = new byte[sheetHeader.length + rowData.length + sheetFooter.length];

				System.arraycopy(sheetHeader, 0, sheetRowData, 0, sheetHeader.length);
				System.arraycopy(rowData, 0, sheetRowData, sheetHeader.length, rowData.length);
				System.arraycopy(sheetFooter, 0, sheetRowData, sheetHeader.length + rowData.length, sheetFooter.length);
			}

		} catch(Exception e) {
			e.printStackTrace();
            sheetRowData = null;
		}

		return sheetRowData;
	}
	
	public void parse() throws AppException {
		if (false == loadNavigator()) {
			return;
		}

		int startRow = 0;
		try {
			// Vertical positions and the starting row continue from the previous block, so that
			// block's bottom and lastRow must already be final.
			if (prevBlock != null) {
				top = prevBlock.bottom;
				bottom = prevBlock.bottom;
				startRow = prevBlock.lastRow;
			} else {
				top = 0;
				bottom = 0;
				startRow = 0;
			}

			com.XLSXReader.ThreadUtil.checkpoint();
			RowParser.parse(this, vtdNav, startRow);

			// Edits are replayed before state becomes PREPARSEDONE, so the containment checks
			// accept this block only once its edits are in.
			applyPendingModifications();

			state = SheetRowBlockState.PREPARSEDONE;
			provider.updateExtent(lastRow, bottom);
		} catch(NumberFormatException e) {
            e.printStackTrace();
		} catch (XPathEvalException e) {
			e.printStackTrace();
		} catch (XPathParseException e) {
			e.printStackTrace();
		} catch (NavException e) {
			e.printStackTrace();
		}
	}
	
	public void addModificationListener(ModificationListener listener) {
		if(listener == null || listenerAdded) {
			return;
		}
		if(listener == null) {
			return;
		}
		CellVisitor visitor = new BlockCellVisitor(this);
		listener.addCellVisitor(visitor);
		listenerAdded = true;
	}

	/**
	 * A modification whose row can't be found is skipped but stays in the list.
	 */
	public void applyPendingModifications() {
		// Each call applies every stored modification again, in insertion order.
		if(!pendingModifications.isEmpty()) {
			for(CellModification cm : (ArrayList<CellModification>)pendingModifications) {
				RowCache row = getOrCreateRow(cm.row);
				if(row != null) {
					cm.setModifier(row);
					cm.apply();
				}
			}
		}
	}

	/**
	 * Virtual rows are stacked from the current bottom, each of default height, and maxRow is left
	 * alone. Example: with bottom 1000 and height 20, rows 51 to 53 get tops 1000, 1020 and 1040,
	 * and bottom ends at 1060.
	 */
	@Override
	public void appendEmptyRows(int min, int max) {
		if (firstRow <= 0) {
			firstRow = min;
		}
		float rowTop = 0.0f;
		for(int row = min; row <= max; row++) {
			rowTop = bottom;
			bottom += SheetLayout.defaultRowHeight;
			
			RowCache rowCache = new RowCache(row, rowTop, bottom, SheetLayout.defaultRowHeight, null, false, null, -1);
			
			rowCache.setContext(this);
			rowCache.setVirtual(true);
			
			rows.add(rowCache);
			rowIndexMap.put(row, rows.size() - 1);

			lastRow = row;
		}
	}

	/**
	 * Entries without a row number are dropped; a non-numeric one throws NumberFormatException,
	 * which parse() catches. A hidden row keeps its height in the RowCache but does not advance
	 * bottom, so its top equals its bottom and it takes no vertical space.
	 */
	@Override
	public void appendRow(RowData rowData) {
		if (rowData.rowNumber != null) {
			int row = Integer.valueOf(rowData.rowNumber);
			if (firstRow <= 0) {
				firstRow = row;
			}
			
			boolean hidden = rowData.isHidden();
			float rowHeight = rowData.getHeight();
			float rowTop = bottom;
			if(!hidden) {
				bottom += rowHeight;
			}

			RowCache rowCache = new RowCache(row, rowTop, bottom, rowHeight, rowData.style,
					hidden, rowData.spans, rowData.tokenIndex);

            rowCache.setContext(this);

			rows.add(rowCache);
			rowIndexMap.put(row, rows.size() - 1);

			lastRow = row;
			maxRow = lastRow;
		}
	}

	/**
	 * Drops the parsed document but keeps the rows; getNavigator later parses the byte range
	 * again.
	 */
	public void recycle() {
		if (vtdGen != null) {
			vtdGen.clear();
			vtdGen = null;
			vtdNav = null;
		}
	}

	public CellModifier getResourceTable() {
		return context.getEngine().getResourceTable();
	}
	
	public VTDNav getNavigator() {
		if(loadNavigator()) {
			return vtdNav;
		}
		
		return null;
	}

	public void addPendingModification(CellModification cm) {
		pendingModifications.add(cm);
	}

	public void writeTo(OutputStream out) 
			throws XPathParseException, XPathEvalException, ModifyException, NavException, TranscodeException, IOException {
		// An unmodified block writes nothing.
		if(writer.isModified()) {
			VTDNav navigator = getNavigator();
			AutoPilot auto = new AutoPilot(navigator);

			writer.write(out, navigator, auto);
		}
	}

	/**
	 * Returns only the content inside sheetData. Modified blocks are reserialized and the added
	 * wrapper is cut off. Unmodified blocks return their raw byte range. Both paths read UTF-8.
	 */
	public String exportSheetData() 
			throws XPathParseException, XPathEvalException, ModifyException, NavException, TranscodeException, IOException {
		String sheetData = null;

		if(writer.isModified()) {
			ByteArrayOutputStream bo = new ByteArrayOutputStream();

			VTDNav navigator = getNavigator();
			AutoPilot auto = new AutoPilot(navigator);

			writer.write(bo, navigator, auto);

			final String startTag = "<sheetData>";
			final String endTag = "</sheetData>";
			String blockText = bo.toString("UTF-8");
			int startIndex = blockText.indexOf(startTag);
			sheetData = blockText.substring(startIndex + startTag.length(), blockText.indexOf(endTag));
		} else {
			InputStream in = provider.openStream();
			byte[] sheetDataBytes = ByteRangeReader.read(in, byteStart, byteEnd);
			if (in != null) in.close();

			if(null != sheetDataBytes) {
				sheetData = new String(sheetDataBytes, StandardCharsets.UTF_8);
			}
		}

		return sheetData;
	}

	/**
	 * The scan position is the list index of the last row scanned; with 10 rows, position 9 means
	 * done, and so does an empty block.
	 */
	public boolean isAtEnd(RowScanState scanState) {
		if(rows.isEmpty() || scanState.getRowPosition(blockIndex) >= rows.size() - 1) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Resumes after the saved position. loopCount lets exactly 100 iterations through per call,
	 * and the position is stored before each row is examined. Rows read from the data are loaded
	 * across all columns before their cells are visited.
	 */
	public void collectMatchingRows(RowScanState scanState, RowMatcher matcher) {
		try {
			int currentIndex = scanState.getRowPosition(blockIndex);
			if(false == isAtEnd(scanState)) {
				int loopCount = 100;
				for(int index = currentIndex + 1; index < rows.size(); index++) {
					if(loopCount-- == 0) {
						// 每次最多扫描 100 行
						break;
					}

					RowCache row = (RowCache)rows.get(index);
					scanState.setRowPosition(blockIndex, index);
					if (!row.hidden) {
						if (!row.isVirtual()) {
							row.ensureLoaded(0, Integer.MAX_VALUE);
						}
						// A fresh list per row, so each addMatches call gets only that row's
						// columns.
						ArrayList columns = new ArrayList();
						CellEntryVisitor visitor = new MatchingRowCollector(this, matcher, scanState, columns);
						row.forEachRow(visitor::visitRow);
						if(!columns.isEmpty()) {
							scanState.addMatches(row.index, columns);
						}
					}
				}
			}
		} catch (AppException e) {
            e.printStackTrace();
		}
	}
}
