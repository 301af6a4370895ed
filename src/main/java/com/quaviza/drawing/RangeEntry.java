/*
 * One position's pixel span from left up to right in a PositionIndex, with its width step, hidden
 * flag and label.
 */
package com.quaviza.drawing;

public class RangeEntry
{
  final PositionIndex owner;
  int index = 0;
  public float left = 0.0F;
  public float right = 0.0F;
  public float step = SheetLayout.defaultColumnWidth;
  boolean hidden = false;
  String label;

  RangeEntry(PositionIndex owner, int index, float left, float right, String label)
  {
    this.owner = owner;
    this.index = index;
    this.left = left;
    this.right = right;
    this.label = label;
  }

  /**
   * Half-open, so a zero-width hidden entry never contains an offset.
   */
  boolean contains(float offset) {
    return (offset >= this.left) && (offset < this.right);
  }

  boolean isBefore(float offset) {
    return offset < this.left;
  }

  public int getIndex() {
    return this.index;
  }
}
