package com.quaviza.drawing;

import android.graphics.DashPathEffect;
import android.graphics.Paint;

/**
 * The borders of one cell format. A side without a line is null. diagonalUp and diagonalDown are
 * "1" when that diagonal is drawn with the diagonal line.
 */
public class BorderSet {
	public BorderLine left;
	public BorderLine right;
	public BorderLine top;
	public BorderLine bottom;
	public BorderLine diagonal;
	public String diagonalUp;
	public String diagonalDown;

	private BorderLine get(BorderSide side) {
		switch (side) {
			case left:
				return left;
			case right:
				return right;
			case top:
				return top;
			case bottom:
				return bottom;
			default:
				return diagonal;
		}
	}

	/**
	 * Sets the paint's colour, stroke width and dash pattern for the side. A side without a line
	 * leaves the paint as it is.
	 */
	public void applyTo(BorderSide side, Paint paint) {
		BorderLine line = get(side);
		if (line == null || line.style == 0)
			return;
		paint.setColor(line.color);
		paint.setStrokeWidth(line.style == BorderLine.DOUBLE ? 1.0F : getBorderWidth(side));
		float[] dashes = null;
		switch (line.style) {
			case 3:
				dashes = new float[] {4, 2};
				break;
			case 4:
			case 7:
				dashes = new float[] {1, 1};
				break;
			case 8:
				dashes = new float[] {8, 3};
				break;
			case 9:
			case 10:
			case 13:
				dashes = new float[] {6, 2, 2, 2};
				break;
			case 11:
			case 12:
				dashes = new float[] {6, 2, 2, 2, 2, 2};
				break;
			default:
				break;
		}
		paint.setPathEffect(dashes != null ? new DashPathEffect(dashes, 0) : null);
	}

	public boolean isDouble(BorderSide side) {
		BorderLine line = get(side);
		return line != null && line.style == BorderLine.DOUBLE;
	}

	/**
	 * The width the side takes, in sheet units: 0 without a line, 2 for medium styles, 3 for thick
	 * and double, 1 for the rest.
	 */
	public float getBorderWidth(BorderSide side) {
		BorderLine line = get(side);
		if (line == null)
			return 0.0F;
		switch (line.style) {
			case 0:
				return 0.0F;
			case 2:
			case 8:
			case 10:
			case 12:
			case 13:
				return 2.0F;
			case 5:
			case BorderLine.DOUBLE:
				return 3.0F;
			default:
				return 1.0F;
		}
	}
}
