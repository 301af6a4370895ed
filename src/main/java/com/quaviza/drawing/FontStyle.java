package com.quaviza.drawing;

import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.StrikethroughSpan;
import android.text.style.TextAppearanceSpan;
import android.text.style.UnderlineSpan;

/**
 * A font of styles.xml or of a rich-text run. size is in points; sheet units are pixels at 96
 * dpi, so the text is drawn at size * 4 / 3 units. color is ARGB, or null for automatic (the
 * paint's own colour stays).
 */
public class FontStyle {
	public String name = "Calibri";
	public float size = 11.0F;
	public boolean bold = false;
	public boolean italic = false;
	public boolean underline = false;
	public boolean strike = false;
	public Integer color = null;

	FontStyle copy() {
		FontStyle font = new FontStyle();
		font.name = name;
		font.size = size;
		font.bold = bold;
		font.italic = italic;
		font.underline = underline;
		font.strike = strike;
		font.color = color;
		return font;
	}

	private int getTypefaceStyle() {
		return (bold ? Typeface.BOLD : 0) | (italic ? Typeface.ITALIC : 0);
	}

	private float getTextSize() {
		return size * 4.0F / 3.0F;
	}

	/**
	 * Sets size, typeface and, when the font has one, colour on the paint, so that measuring and
	 * line metrics follow this font.
	 */
	public void applyTo(TextPaint paint) {
		paint.setTextSize(getTextSize());
		paint.setTypeface(Typeface.create(name, getTypefaceStyle()));
		if (color != null)
			paint.setColor(color);
	}

	public TextAppearanceSpan getAppearanceSpan() {
		ColorStateList textColor = color != null ? ColorStateList.valueOf(color) : null;
		return new TextAppearanceSpan(name, getTypefaceStyle(), Math.round(getTextSize()), textColor, null);
	}

	public StrikethroughSpan getStrikethroughSpan() {
		return strike ? new StrikethroughSpan() : null;
	}

	public UnderlineSpan getUnderlineSpan() {
		return underline ? new UnderlineSpan() : null;
	}
}
