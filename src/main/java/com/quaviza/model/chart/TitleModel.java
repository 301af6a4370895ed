package com.quaviza.model.chart;

import android.graphics.RectF;

/**
 * A chart or axis title: its text (null when the chart supplies it), size in hundredths of a
 * point (0 for the default), colour, and manual position.
 */
public class TitleModel {
    public String text;
    public int fontSize;
    public int textColor = 0xFF595959;
    public boolean bold;
    public boolean overlay;
    public RectF layout;
}
