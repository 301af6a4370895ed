/*
 * Creates row blocks lazily from queued byte offsets into the worksheet stream. Each block spans
 * from one offset to just before the next, or to endOffset for the last block, and is positioned
 * after the block before it. Lookups by position or row try the cached lastBlock first, then
 * binary-search the blocks. A miss falls back to default-height estimates and queues a block-parse
 * task, unless searchIn is parsing. Cell modifications are routed to their block, and keyword
 * searches walk the blocks in order. Parsed extents feed maxRowCount and maxTop, which extrapolate
 * rows beyond the parsed data.
 */
package com.quaviza.drawing;

import com.quaviza.common.AppException;
import com.quaviza.common.ErrorCode;
import com.quaviza.modify.CellModification;
import com.quaviza.modify.CellModifier;
import com.quaviza.render.ParseTask;
import com.quaviza.render.TaskType;
import com.quaviza.util.LogUtil;
import com.ximpleware.ModifyException;
import com.ximpleware.NavException;
import com.ximpleware.TranscodeException;
import com.ximpleware.XPathEvalException;
import com.ximpleware.XPathParseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Vector;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.SneakyThrows;

/**
 * 行块集合管理类, 对外提供行读取, 查找等操作接口
 */
public class SheetRowProvider implements CellModifier {
	final private String TAG = "SheetRowPrvd";
	/**
	 * The header opens worksheet and sheetData with namespace declarations and the footer closes
	 * both; SheetRowBlock wraps every block's raw bytes in them.
	 */
	static public String WORKSHEET_HEADER = "<worksheet xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\" "
			+ "xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\" "
			+ "xmlns:mc=\"http://schemas.openxmlformats.org/markup-compatibility/2006\" "
			+ "xmlns:x14ac=\"http://schemas.microsoft.com/office/spreadsheetml/2009/9/ac\" "
			+ "mc:Ignorable=\"x14ac\"><sheetData>";
	static public String WORKSHEET_FOOTER = "</sheetData></worksheet>";

	// 行块索引
	private Vector blocks = new Vector();
	/**
	 * maxRowCount and maxTop hold the largest lastRow and bottom that any block has reported
	 * through updateExtent.
	 */
	public int maxRowCount = 0;

	// 记录总行数
	public int lastRow = 0;
	public float maxTop = 0;

	private SheetRowBlock lastBlock = null;

	private SheetController context = null;

	/**
	 * True while searchIn parses a block itself; lookups that miss during that time queue no parse
	 * task.
	 */
	private AtomicBoolean loadingFlag = new AtomicBoolean(false);
	private SheetLayout layout = null;
	public boolean dirty = false;

	/**
	 * Start offsets of blocks not yet created; each block ends one byte before the next queued
	 * offset.
	 */
	ConcurrentLinkedQueue pendingOffsets;
	/**
	 * Stays -1 until the end of the row data is known; until then the last queued offset cannot
	 * become a block.
	 */
	private volatile int endOffset = -1;

	public SheetRowProvider(SheetController context, SheetLayout layout, RowMatcher matcher) {
		pendingOffsets = new ConcurrentLinkedQueue();
		this.context = context;
		this.layout = layout;
	}

	public void addBlock(SheetRowBlock block) {
		blocks.add(block);
		dirty = true;
	}

	public void queueOffset(int offset) {
		pendingOffsets.offer(offset);
	}
	
	public void setEndOffset(int offset) {
		endOffset = offset;
	}

	public SheetRowBlock getLastBlock() {
		return blocks.isEmpty() ? null : (SheetRowBlock) blocks.get(blocks.size() - 1);
	}
	
	public int getBlockCount() {
		return blocks.size();
	}

	/**
	 * True when at least one block exists; each block registers the listener at most once.
	 */
	public boolean addListenerToAll(ModificationListener listener) {
		boolean attached = false;
		
		for(SheetRowBlock block : (Vector<SheetRowBlock>)blocks) {
			block.addModificationListener(listener);
			attached = true;
		}
		
		return attached;
	}
	
	/**
	 * Creates at most one block per call and returns false when the queued offsets don't yet
	 * define one. dirty is set only when no offsets remain queued.
	 */
	public boolean appendBlock(float top, float bottom) {
		SheetRowBlock newBlock = createBlock();
		if(newBlock == null) {
			return false;
		}
		blocks.add(newBlock);
		if (pendingOffsets.isEmpty()) {
			dirty = true;
		}
		layout.extendRange(newBlock.top, newBlock.bottom);
		return true;
	}
	
	/**
	 * Releases the parsed documents of blocks wholly outside [top, bottom], while their rows stay
	 * cached; recycle() passes -1 for both bounds, which releases every block whose top is above
	 * -1.
	 */
	public void recycleRange(float top, float bottom) {
		for(SheetRowBlock block : (Vector<SheetRowBlock>)blocks) {
			// 回收范围之外的行块
			if(block.bottom < top || block.top > bottom) {
				block.recycle();
			}
		}
	}
	
	/**
	 * A hit becomes lastBlock; a miss returns null.
	 */
	private SheetRowBlock findBlockByPos(float pos) throws AppException {
		SheetRowBlock block = null;
		
		int start = 0;
		int end = blocks.size() - 1;
		int middle = 0;
		while(start <= end) {
			com.XLSXReader.ThreadUtil.checkpoint();
			middle = start + ((end - start) / 2);
			block = (SheetRowBlock)blocks.get(middle);
			if(block.containsPos(pos)) {
				lastBlock = block;
				return block;
			}
			
			if(block.isPosBeforeBlock(pos)) {
				end = middle - 1;
			}else{//pos >= block.top
				start = middle + 1;
			}
		}
		
		if(false == loadingFlag.get()) {
			ParseTask task = new ParseTask(this.layout, TaskType.BLOCK);
			this.context.queueCommand(task);
		}
		
		return null;
	}

	private SheetRowBlock findBlockByRow(int row) throws AppException {
		SheetRowBlock block = null;
		
		/* 使用二分法(分治法)找 */
		int start = 0;
		int end = blocks.size() - 1;
		int middle = 0;
		while(start <= end) {
			com.XLSXReader.ThreadUtil.checkpoint();
			middle = start + ((end - start) / 2);
			block = (SheetRowBlock)blocks.get(middle);
			if(block.containsRow(row)) {
				lastBlock = block;
				return block;
			}
			
			if(block.isRowBeforeBlock(row)) {
				end = middle - 1;
			}else{//row >= block.firstRow
				start = middle + 1;
			}
		}

		if (false == loadingFlag.get()) {
			ParseTask task = new ParseTask(this.layout, TaskType.BLOCK);
			this.context.queueCommand(task);
		}
		
		return null;
	}

	/**
	 * Needs two queued offsets, or one with endOffset known. Example: queue [100, 5000] with
	 * endOffset -1 gives bytes 100 to 4999 and leaves 5000 queued; once endOffset is 9000, bytes
	 * 5000 to 9000 become the last block. The block is parsed synchronously and returned even if
	 * parse throws.
	 */
	private SheetRowBlock createBlock() {
		if(pendingOffsets.isEmpty()) {
			return null;
		}
		
		if(pendingOffsets.size() == 1 && endOffset == -1) {
			return null;
		}
		
		int byteStart = (Integer)pendingOffsets.poll();
		int byteEnd = 0;
		if(pendingOffsets.isEmpty()) {
			byteEnd = endOffset;
		} else {
			// The next offset is peeked, not removed, because it starts the next block.
			byteEnd = (int)pendingOffsets.peek() - 1;
		}
		SheetRowBlock block = null;
		try {
			SheetRowBlock prevBlock = getLastBlock();

			if(prevBlock == null) {
				block = new SheetRowBlock(context, 0, this, null);
				block.setByteRange(byteStart, byteEnd);
			} else {
				block = new SheetRowBlock(context, prevBlock.blockIndex + 1, this, prevBlock);
				block.setByteRange(byteStart, byteEnd);
				prevBlock.linkNext(block);
			}
			
			// A block is marked last only when the queue is drained; a later block clears the flag
			// through linkNext.
			if(pendingOffsets.isEmpty()) {
				block.markLast();
			}
			block.parse();

			block.addModificationListener(layout.modificationListener);

		} catch (AppException e) {
            e.printStackTrace();
		}

		return block;
	}

	/**
	 * Assumes default row height. With maxRowCount 50, maxTop 1000 and height 20, pos 1030 gives
	 * 50 + ceil(1.5) = 52, and pos 45 gives ceil(2.25) = 3, ignoring real row heights.
	 */
	private int rowAtPos(float pos) {
		int row = 0;
		if(pos > maxTop) {
			row = (int)(maxRowCount + Math.ceil((pos - maxTop) / SheetLayout.defaultRowHeight));
		} else {
			row = (int)Math.ceil(pos / SheetLayout.defaultRowHeight);
		}
		
		return row;
	}
	
	/**
	 * Rows past maxRowCount stack after maxTop: row 52, with maxRowCount 50, maxTop 1000 and
	 * height 20, spans 1020 to 1040.
	 */
	private RowCache emptyRow(int row) {
		RowCache rowCache = null;
		if(row <= 0) {
			rowCache = new RowCache(row, 0.0f, 0.0f, 0.0f, null, false, null, -1);
			rowCache.setVirtual(true);
		}else{
			float top = 0f;
			if(row > maxRowCount) {
				top = maxTop + (float)(row - maxRowCount - 1) * SheetLayout.defaultRowHeight;
			} else {
				top = (float)(row - 1) * SheetLayout.defaultRowHeight;
			}
			
			rowCache = new RowCache(row, top, top + SheetLayout.defaultRowHeight, SheetLayout.defaultRowHeight, null, false, null, -1);
			rowCache.setVirtual(true);			
		}
		
		return rowCache;
	}
	
	/* 获取已解析行 */
	public ArrayList getRowsByRange(float top, float bottom) {
		// Reads only the first block and stops at the first row it lacks, so the list is empty
		// when top falls outside that block and findRowAt gives -1.
		if(blocks == null || blocks.isEmpty()) {
			return null;
		}
		SheetRowBlock block = (SheetRowBlock)blocks.get(0);
		int row = block.findRowAt(top);
		
		ArrayList rows = new ArrayList();
		RowCache rowData = null;
		
		while (row <= this.lastRow) {
			rowData = block.getRowIfPresent(row);
			if (null == rowData) {
				break;
			}
			++row;
			
			if(rowData.hidden) {
				// 隐藏行不添加
				continue;
			}
			rows.add(rowData);
			if (Float.compare(rowData.bottom, bottom) >= 0) {
				break;
			}
		}
		return rows;
		
	}
	
	/**
	 * 获取给定范围内行数据
	 * @param  top 上沿
	 * @param bottom 下沿
	 * @param skipHiddenRows 为 true 时跳过所有隐藏行
	 * */
	@SneakyThrows
	public ArrayList getRowsInRange(float top, float bottom, boolean skipHiddenRows) {
		// Rows with no block become placeholders. Hidden rows are skipped unless they hold
		// merged ranges (isMergeStart) and skipHiddenRows is false. The list ends with the first
		// row reaching bottom.
		SheetRowBlock block = getBlockForPos(top);
		if (block == null) {
			LogUtil.log(TAG, "getRowBlockByPos failed, pos, top:" + top);
			return null;
		}
		
		int row = block.findRowAt(top);
		RowCache rowData = null;
		
		ArrayList rows = new ArrayList();
		
		while (true) {
			
			// 获取下一行数据
			block = getBlockForRow(row);
			
			// Rows with no block become placeholders, so the list can still reach bottom.
			if (null == block) {
				rowData = emptyRow(row);
				++row;
			} else {
				rowData = block.getOrCreateRow(row);
				if (null == rowData) {
					continue;
				}
				++row;

				if(rowData.hidden && (skipHiddenRows || !rowData.isMergeStart())) {
					continue;
				}
			}
			
			rows.add(rowData);
			if (Float.compare(rowData.bottom, bottom) < 0) {
				continue;
			}
			break;
		}
		return rows;
	}

	private SheetRowBlock getBlockForPos(float pos) throws AppException {
		if(lastBlock != null && lastBlock.containsPos(pos)) {
			return lastBlock;
		}
		
		return findBlockByPos(pos);
	}

	private SheetRowBlock getBlockForRow(int row) throws AppException {
		if(lastBlock != null && lastBlock.containsRow(row)) {
			return lastBlock;
		}

		return findBlockByRow(row);
	}

	/**
	 * Tries lastBlock, then a block search, then default-height extrapolation, so it always
	 * returns a row number.
	 */
	@SneakyThrows
	public int getRowAtPos(float pos) {
		int row = -1;

		if(lastBlock != null) {
			row = lastBlock.findRowAt(pos);
			if(-1 != row) {
				return row;
			}
		}
		
		SheetRowBlock block = findBlockByPos(pos);
		if(block != null) {
			row = block.findRowAt(pos);
			if(-1 != row) {
				return row;
			}
		}

		row = rowAtPos(pos);
		
		return row;
	}
	
	public RowCache getRowByIndex(int row) throws AppException {
		RowCache rowData = null;

		if(lastBlock != null) {
			rowData = lastBlock.getOrCreateRow(row);
			if(rowData != null) {
				return rowData;
			}
		}

		SheetRowBlock block = findBlockByRow(row);
		if (null == block) {
			rowData = emptyRow(row);
		} else {
			rowData = block.getOrCreateRow(row);
		}

		return rowData;
	}
	
	/**
	 * Scans block after block, each in steps of at most 100 rows, until the scan is finished or
	 * cancelled; -1 means start at block 0. finish() is called once the last block's rows are
	 * exhausted or there are no blocks.
	 */
	public void searchIn(RowScanState scanState, RowMatcher matcher) {
		// Each pass scans at most 100 rows of one block. A block still in INIT is parsed here with
		// loadingFlag set. An interrupt stops the loop and leaves scanState where it was.
		while (!scanState.isFinished() && !Thread.currentThread().isInterrupted()) {
		int lastBlockIndex = scanState.getBlockIndex();
		if(blocks.isEmpty()) {
			scanState.finish();
		}else{
			if(-1 == lastBlockIndex) {
				lastBlockIndex = 0;
			}
			if(lastBlockIndex < blocks.size()) {
				SheetRowBlock block = (SheetRowBlock)blocks.get(lastBlockIndex);
				if(block.state == SheetRowBlockState.INIT) {
					// 未经过解析
					try {
						loadingFlag.set(true);
						block.parse();
					} catch (AppException e) {
						e.printStackTrace();
					} finally {
						loadingFlag.set(false);
					}
				}
				
				System.currentTimeMillis();
				block.collectMatchingRows(scanState, matcher);
				// The last block finishes the scan once exhausted; an earlier block advances the
				// index only when exhausted, so otherwise the next pass continues the same block.
				if(lastBlockIndex == blocks.size() - 1) {
					// 最后一个行块
					// 比较位置
					if(block.isAtEnd(scanState)) {
						scanState.finish();
					}
				} else if(block.isAtEnd(scanState)) {
					scanState.setBlockIndex(lastBlockIndex + 1);
				}
			} else {
				scanState.finish();
			}
		}
		}
	}

	public void recycle() {
		recycleRange(-1.0f, -1.0f);
	}

	/**
	 * Keeps maxima only; lastRow follows maxRowCount whenever the count grows.
	 */
	public void updateExtent(int rows, float totalHeight) {
		if (rows > maxRowCount) {
			maxRowCount = rows;

			lastRow = maxRowCount; // 最后一块中会覆盖
		}
		if (Float.compare(totalHeight, maxTop) > 0) {
			maxTop = totalHeight;
		}
	}
	
	/** 处理外面发过来的修改，找不到所在行块时上报错误
	 */
	
	@Override
	public boolean modify(CellModification cm) {
		// The modification is stored on its block for replay after reparsing and is also applied
		// at once; the result of apply is returned, and false is returned when no block holds the
		// row.
		boolean handled = false;
		
		try {
			SheetRowBlock block = findBlockByRow(cm.row);
			if(block == null) {
				context.reportStatus(ErrorCode.ON, "handleModification search row block failed. total blocks:" + blocks.size() 
						+ " search row:" + cm.row + " max row:" + maxRowCount);
			} else {
				if(cm.row > this.lastRow) {
					this.lastRow = cm.row;
				}
				block.addPendingModification(cm);
				
				RowCache row = block.getOrCreateRow(cm.row);
				cm.setModifier(row);
				handled = cm.apply();
			}
		} catch (AppException e) {
            e.printStackTrace();
		}

		return handled;
	}

	/**
	 * 用于保存修改
	 * */

	  public boolean writeAllRows(OutputStream out) 
			  throws XPathParseException, XPathEvalException, ModifyException, NavException, TranscodeException, IOException {
		  // Concatenates each block's sheetData content in block order and skips blocks that
		  // return null. Writes UTF-8.
		  for(SheetRowBlock block : (Vector<SheetRowBlock>)blocks) {
			  String data = block.exportSheetData();
			  if(null != data) {
				  out.write(data.getBytes(StandardCharsets.UTF_8));
			  }
		  }
   
		  return true;
	  }

	  public boolean writeSingleBlock(OutputStream out) 
			  throws XPathParseException, XPathEvalException, ModifyException, NavException, TranscodeException, IOException {
		  boolean singleSheet = false;
		  
		  // A single block in NORMAL view is written whole; true is returned even when that block
		  // is unmodified and writes nothing.
		  if(layout.getViewMode() == ViewMode.NORMAL && this.blocks.size() == 1) {
			  SheetRowBlock block = (SheetRowBlock)blocks.get(0);
			  block.writeTo(out);
			  
			  singleSheet = true;
		  }
		  
		  return singleSheet;
	  }

	  public InputStream openStream() {
		  if(layout != null) {
		  	return layout.openStream();
		  }
		  return null;
	  }
}
