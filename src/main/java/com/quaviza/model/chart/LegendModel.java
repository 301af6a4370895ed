/*
 * Holds a chart legend's placement, text style and the entries it draws. ChartModel.build clears
 * entries and refills them: one per series or, for a chart of a single series varying its colours,
 * one per category. Entries are therefore only complete after build has run on the owning chart.
 */
package com.quaviza.model.chart;

import android.graphics.RectF;

import java.util.ArrayList;

public class LegendModel {
    public static final int POSITION_RIGHT = 0;
    public static final int POSITION_LEFT = 1;
    public static final int POSITION_TOP = 2;
    public static final int POSITION_BOTTOM = 3;
    public static final int POSITION_TOP_RIGHT = 4;

    /**
     * False until set, so a legend stays hidden unless the reader switches it on.
     */
    public boolean visible;
    public boolean overlay;
    public int position = POSITION_RIGHT;
    public RectF layout;
    public int textColor = 0xFF595959;
    /** Hundredths of a point; 0 for the default size. */
    public int fontSize;
    /** Filled by ChartModel.build. */
    public ArrayList<Entry> entries = new ArrayList<>();

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setOverlay(boolean overlay) {
        this.overlay = overlay;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setLayout(RectF layout) {
        this.layout = layout;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    /**
     * label may be null, because build passes the series name as it stands; color is the series or
     * point colour build picked.
     */
    public static class Entry {
        public String label;
        public int color;
        /** Drawn as a short line with a dot rather than a square. */
        public boolean line;

        public Entry(String label, int color, boolean line) {
            this.label = label;
            this.color = color;
            this.line = line;
        }
    }
}
