/*
 * Lays positions, such as sheet columns, end to end in pixels and answers lookups either by
 * position or by pixel offset. appendRange must be fed ranges in order: each new position starts
 * at currentOffset and takes its parsed width, or none if hidden, so entries stay sorted by offset
 * for the binary search in findIndex. Positions past the last appended one, or never appended, are
 * answered with placeholder entries of the default width that are never stored. The range queries
 * walk position indexes between two offsets and jump over hidden runs using the recorded skip
 * ranges. recycle empties every structure so the index can be rebuilt.
 */
package com.quaviza.drawing;

import android.os.Bundle;

import com.XLSXReader.ThreadUtil;
import com.quaviza.sheet.drawing.model.ColumnSpec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import lombok.SneakyThrows;

public class PositionIndex
{
  /**
   * First to last position of each hidden run, keyed by first.
   */
  HashMap skipRanges = null;
  ArrayList entries = null;
  /**
   * Position to its slot in entries.
   */
  HashMap indexByPosition = new HashMap();
  HashMap auxMap = null;
  /**
   * Right edge of the last appended entry and that entry's position; estimates and placeholders
   * beyond the end start from them.
   */
  private float currentOffset = 0.0F;
  private int lastPosition = 0;
  private int lastTextPosition = 0;

  private void addSkipRange(int first, int last) {
    if (this.skipRanges == null)
      this.skipRanges = new HashMap();
    this.skipRanges.put(Integer.valueOf(first), Integer.valueOf(last));
  }

  // Moves a position that lies inside a hidden range to the last position of that range.
  private int applySkipRanges(int position) {
    if ((this.skipRanges != null) && (!this.skipRanges.isEmpty()))
    {
      Iterator iterator = this.skipRanges.entrySet().iterator();
      Map.Entry entry;
      while (iterator.hasNext()) {
        entry = (Map.Entry)iterator.next();
        if ((position < ((Integer)entry.getKey()).intValue()) || (position > ((Integer)entry.getValue()).intValue()))
          continue;
        position = ((Integer)entry.getValue()).intValue();
        break;
      }
    }
    return position;
  }
  public void appendRange(int first, int last, String widthValue, String hiddenValue, String customWidthValue, String label) { if (this.entries == null)
      this.entries = new ArrayList();
    // Only "1", "t" or "true", in any case, mark the range hidden.
    boolean hidden = (hiddenValue != null) && ((hiddenValue.equalsIgnoreCase("1")) || (hiddenValue.equalsIgnoreCase("t")) || (hiddenValue.equalsIgnoreCase("true")));

    // A missing flag counts as custom; only "0", "f" or "false" make the range use the default
    // width.
    boolean customWidth = (customWidthValue == null) || ((!customWidthValue.equalsIgnoreCase("0")) && (!customWidthValue.equalsIgnoreCase("f")) && (!customWidthValue.equalsIgnoreCase("false")));

    float columnWidth = SheetLayout.defaultColumnWidth;
    if ((widthValue != null) && (customWidth))
      try {
        float parsed = Float.valueOf(widthValue).floatValue();
        // Example: a width of 10 gives 70 (the stored width already holds the padding, see
        // Defaults). A width that does not parse keeps the default.
        columnWidth = Defaults.columnWidthToPixels(parsed);
      }
      catch (NumberFormatException e) {
      }
    else
      columnWidth = SheetLayout.defaultColumnWidth;
    if (hidden) {
      addSkipRange(first, last);
    }
    while (first <= last) {
      // A position already indexed keeps its first entry, so an overlapping range neither replaces
      // it nor moves currentOffset.
      if (!this.indexByPosition.containsKey(Integer.valueOf(first))) {
        // Hidden entries take no space.
        RangeEntry rangeEntry = new RangeEntry(this, first, this.currentOffset, hidden?this.currentOffset:this.currentOffset + columnWidth, label);

        rangeEntry.step = columnWidth;
        rangeEntry.hidden = hidden;
        this.entries.add(rangeEntry);
        this.indexByPosition.put(Integer.valueOf(first), Integer.valueOf(this.entries.size() - 1));
        this.currentOffset = rangeEntry.right;
        this.lastPosition = first;
        if (!hidden)
          this.lastTextPosition = first;
      }
      first++;
    }
  }

  public void addAll(ArrayList columns) {
    Iterator iterator = columns.iterator();
    while (iterator.hasNext()) {
      ColumnSpec column = (ColumnSpec)iterator.next();
      appendRange(column.first, column.last, column.width, column.hidden, column.customWidth, column.label);
    }
  }

  /**
   * Offsets past the end count whole default widths after lastPosition: half a default width past
   * currentOffset gives lastPosition + 1. Earlier offsets are counted from 0 as if every position
   * had the default width. A negative offset gives -1.
   */
  private int estimateIndex(float offset)
  {
    int i = -1;
    if (offset >= 0.0F)
    {
      if (offset >= this.currentOffset)
        i = (int)(this.lastPosition + (offset - this.currentOffset) / SheetLayout.defaultColumnWidth + 1.0F);
      else
        i = (int)(offset / SheetLayout.defaultColumnWidth + 1.0F);
    }
    return i;
  }

  // ThreadUtil.checkpoint's AppException (an aborted render) leaves through the public lookups
  // unchecked, to the render loop that catches it.
  @SneakyThrows
  private int findIndex(float offset) {
    // Binary search, valid because entries are sorted by offset. Zero-width hidden entries never
    // contain an offset. An offset before the first entry resolves to that entry's position. An
    // offset past the end that matched nothing is estimated.
    int n;
    if ((this.entries == null) || (this.entries.isEmpty())) {
      n = estimateIndex(offset);
    } else {
      n = -1;
      int i = 0;
      int j = this.entries.size() - 1;

      // Binary search over the known entries.
      while (i <= j) {
        // Checked on each step, so an aborted render can stop a long search.
        ThreadUtil.checkpoint();
        int k = i + (j - i) / 2;
        RangeEntry rangeEntry = (RangeEntry)this.entries.get(k);
        if (rangeEntry.contains(offset)) {
          n = rangeEntry.getIndex();
          break;
        }
        if (rangeEntry.isBefore(offset))
        {
          if (k == 0) {
            n = rangeEntry.getIndex();
            break;
          }
          j = k - 1;
        }
        else {
          i = k + 1;
        }
      }

      if ((-1 == n) && (offset >= this.currentOffset))
        n = estimateIndex(offset);
    }
    return n;
  }

  /**
   * After the last position, default widths continue from currentOffset: with lastPosition 10,
   * position 13 starts two default widths after currentOffset. Otherwise the position is placed as
   * if all earlier ones had the default width.
   */
  private RangeEntry createPlaceholder(int position) {
    float left;
    if (position > this.lastPosition)
      left = this.currentOffset + (position - this.lastPosition - 1) * SheetLayout.defaultColumnWidth;
    else
      left = (position - 1) * SheetLayout.defaultColumnWidth;
    return new RangeEntry(this, position, left, left + SheetLayout.defaultColumnWidth, null);
  }

  /**
   * Never returns null. A missing list or slot, or a stale slot, yields a placeholder.
   */
  private RangeEntry getOrCreateEntry(int position)
  {
    RangeEntry entry;
    if ((this.entries == null) || (this.indexByPosition == null)) {
      entry = createPlaceholder(position);
    } else {
      try {
        Integer slot = (Integer)this.indexByPosition.get(Integer.valueOf(position));
        entry = slot != null ? (RangeEntry)this.entries.get(slot.intValue()) : createPlaceholder(position);
      } catch (IndexOutOfBoundsException e) {
        e.printStackTrace();
        entry = createPlaceholder(position);
      }
    }
    return entry;
  }

  public RangeEntry getEntry(int position) {
    return getOrCreateEntry(position);
  }

  /**
   * Spans from the left of the first position to the right of the last, placeholders included.
   */
  public Bundle getBoundsBundle(int first, int last) {
    Bundle bundle = null;
    RangeEntry firstEntry = getOrCreateEntry(first);
    RangeEntry lastEntry = getOrCreateEntry(last);
    if ((firstEntry != null) && (lastEntry != null)) {
      bundle = new Bundle();
      bundle.putFloat("left", firstEntry.left);
      bundle.putFloat("right", lastEntry.right);
    }
    return bundle;
  }

  public RangeEntry getEntryAt(float offset) {
    return getOrCreateEntry(findIndex(offset));
  }

  /**
   * Inclusive walk over position indexes. A hidden entry jumps to the end of its run and stops the
   * walk if that reaches the end index. The list holds only visible entries and placeholders.
   */
  public ArrayList getEntriesBetween(float startOffset, float endOffset) {
    ArrayList list = new ArrayList();
    int i = findIndex(startOffset);
    int j = findIndex(endOffset);
    while (i <= j) {
      RangeEntry rangeEntry = getOrCreateEntry(i);
      if (rangeEntry.hidden) {
        i = applySkipRanges(i);
        if (i >= j)
          break;
      } else {
        list.add(rangeEntry);
      }
      i++;
    }
    return list;
  }

  /**
   * Same walk as getEntriesBetween, keyed by position in ascending order.
   */
  public TreeMap getEntryMapBetween(float startOffset, float endOffset) {
    TreeMap map = new TreeMap();
    int i = findIndex(startOffset);
    int j = findIndex(endOffset);
    while (i <= j) {
      RangeEntry rangeEntry = getOrCreateEntry(i);
      if (rangeEntry.hidden) {
        i = applySkipRanges(i);
        if (i >= j)
          break;
      } else {
        map.put(Integer.valueOf(i), rangeEntry);
      }
      i++;
    }
    return map;
  }

  public void recycle() {
    if (this.entries != null) {
      this.entries.clear();
    }
    if (this.indexByPosition != null) {
      this.indexByPosition.clear();
    }
    if (this.skipRanges != null) {
      this.skipRanges.clear();
    }
    if (this.auxMap != null) {
      this.auxMap.clear();
    }
    this.currentOffset = 0.0F;
    this.lastPosition = 0;
    this.lastTextPosition = 0;
  }
}
