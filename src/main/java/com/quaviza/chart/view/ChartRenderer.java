/*
 * Paints a ChartModel into a rectangle of an Android canvas. draw clips to the bounds and paints
 * the background and border. It then calls drawTitle and drawLegend, and each of them shrinks the
 * shared area rectangle in place, so the plot only gets the space they leave. The type of the
 * first chart group picks the pie, radar or cartesian path. Every drawing step goes through one
 * shared Paint and one shared text Paint, and each step sets style, colour and size through fill,
 * stroke and setText before it draws. maxText is recomputed on every draw, so text sizes only fit
 * the bounds once draw has started.
 */
package com.quaviza.chart.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.quaviza.chart.ChartNumbers;
import com.quaviza.model.chart.AxisModel;
import com.quaviza.model.chart.ChartGroupModel;
import com.quaviza.model.chart.ChartModel;
import com.quaviza.model.chart.DataLabelsModel;
import com.quaviza.model.chart.LegendModel;
import com.quaviza.model.chart.PlotAreaModel;
import com.quaviza.model.chart.TitleModel;
import com.quaviza.shapes.ColorFill;

import java.util.ArrayList;

/**
 * Draws a chart model into a rectangle of a canvas: background, title, legend, and the plot area
 * with its axes and series (bar and column, line, area, scatter on value and category axes; pie and
 * doughnut; radar). Sizes given in points are drawn at 96 pixels per inch.
 */
public class ChartRenderer {
    /**
     * 96 / 72 ≈ 1.333, so 9 pt text is drawn at 12 px.
     */
    private static final float PX_PER_PT = 96f / 72f;
    private static final int TEXT_COLOR = 0xFF595959;
    private static final int GRID_COLOR = 0xFFD9D9D9;
    private static final int AXIS_COLOR = 0xFFBFBFBF;

    /** Fill behind the chart; white when null. */
    public ColorFill background;

    /**
     * When this is null, draw paints nothing.
     */
    private final ChartModel chart;
    /**
     * One paint serves both fills and strokes. Its style and colour are whatever the last fill or
     * stroke call left, so every draw call is preceded by one of them.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** Upper bound for text sizes, so that small charts keep room for their plot. */
    private float maxText;

    public ChartRenderer(ChartModel chart) {
        this.chart = chart;
    }

    public void draw(Canvas canvas, RectF bounds) {
        // Nothing is drawn for a missing chart or for bounds of one pixel or less in either
        // direction.
        if (chart == null || bounds == null || bounds.width() <= 1 || bounds.height() <= 1) {
            return;
        }
        // The save here pairs with the restore at the end, which undoes the clip before the canvas
        // goes back to the caller.
        canvas.save();
        canvas.clipRect(bounds);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(background != null ? background.color : 0xFFFFFFFF);
        canvas.drawRect(bounds, paint);
        stroke(GRID_COLOR, 1);
        // The border is inset by half a pixel so that the whole 1 px stroke falls inside the clip.
        canvas.drawRect(bounds.left + 0.5f, bounds.top + 0.5f, bounds.right - 0.5f, bounds.bottom - 0.5f, paint);

        // Example: for 240×180 bounds, maxText is 180 / 12 = 15 px and pad is max(4, 180 × 0.03) =
        // 5.4 px.
        maxText = Math.max(6, Math.min(bounds.width(), bounds.height()) / 12);
        float pad = Math.max(4, Math.min(bounds.width(), bounds.height()) * 0.03f);
        // The title and legend both reduce this rectangle, so their call order decides who takes
        // space first.
        RectF area = new RectF(bounds.left + pad, bounds.top + pad, bounds.right - pad, bounds.bottom - pad);
        drawTitle(canvas, bounds, area, pad);
        drawLegend(canvas, bounds, area, pad);
        PlotAreaModel plotArea = chart.getPlotArea();
        // The plot is skipped when the title and legend leave 4 px or less in either direction.
        if (plotArea != null && !plotArea.chartGroups.isEmpty() && area.width() > 4 && area.height() > 4) {
            RectF manual = place(plotArea.layout, bounds);
            // Only the first group's type is checked. In the pie and radar branches any further
            // groups are not drawn.
            int type = plotArea.chartGroups.get(0).chartType;
            if (type == ChartGroupModel.TYPE_PIE || type == ChartGroupModel.TYPE_DOUGHNUT) {
                drawPie(canvas, plotArea, manual != null ? manual : area);
            } else if (type == ChartGroupModel.TYPE_RADAR) {
                drawRadar(canvas, plotArea.chartGroups.get(0), manual != null ? manual : area);
            } else {
                // The cartesian path gets both the free area and the manual rectangle, because it
                // computes label margins from the area and then lets a manual layout replace the
                // result.
                drawCartesian(canvas, plotArea, area, manual);
            }
        }
        canvas.restore();
    }

    // ---- title and legend ----------------------------------------------------------------

    private void drawTitle(Canvas canvas, RectF bounds, RectF area, float pad) {
        TitleModel title = chart.getTitle();
        if (title == null || title.text == null || title.text.isEmpty()) {
            return;
        }
        // fontSize is in hundredths of a point (1400 → 14 pt), and 14 pt is used when it is unset.
        // The size is still capped by maxText.
        setText(title.fontSize > 0 ? title.fontSize / 100f : 14, title.textColor, Paint.Align.CENTER);
        textPaint.setFakeBoldText(title.bold);
        RectF manual = place(title.layout, bounds);
        float height = textPaint.getFontSpacing();
        // A manual layout puts the title left-aligned at the layout's top-left corner and reserves
        // no space for it.
        if (manual != null) {
            textPaint.setTextAlign(Paint.Align.LEFT);
            // Adding half the line height to the top works because drawText centres text
            // vertically on y.
            drawText(canvas, title.text, manual.left, manual.top + height / 2);
        } else {
            drawText(canvas, title.text, area.centerX(), area.top + height / 2);
            // An overlaid title is drawn over the plot space instead of pushing the area down.
            if (!title.overlay) {
                area.top += height + pad / 2;
            }
        }
        // The bold setting is cleared because textPaint is shared with every later text call.
        textPaint.setFakeBoldText(false);
    }

    private void drawLegend(Canvas canvas, RectF bounds, RectF area, float pad) {
        LegendModel legend = chart.getLegend();
        if (legend == null || !legend.visible || legend.entries.isEmpty()) {
            return;
        }
        // The legend defaults to 9 pt, again in hundredths of a point when set.
        setText(legend.fontSize > 0 ? legend.fontSize / 100f : 9, legend.textColor, Paint.Align.LEFT);
        float line = textPaint.getFontSpacing();
        float key = line * 0.6f;
        float keyWidth = key * 1.6f;
        int count = legend.entries.size();
        float[] widths = new float[count];
        float widest = 0;
        for (int i = 0; i < count; i++) {
            // Each entry's width is the key, a half-key gap, the label and a trailing key-sized
            // space. Example: with line = 12 px, key is 7.2 and keyWidth is 11.52, so a 30 px
            // label gives 11.52 + 3.6 + 30 + 7.2 ≈ 52.3 px.
            widths[i] = keyWidth + key / 2 + textPaint.measureText(label(legend.entries.get(i).label)) + key;
            widest = Math.max(widest, widths[i]);
        }
        // The top-right position is laid out as a vertical column, just like left and right.
        boolean vertical = legend.position == LegendModel.POSITION_LEFT || legend.position == LegendModel.POSITION_RIGHT || legend.position == LegendModel.POSITION_TOP_RIGHT;
        RectF manual = place(legend.layout, bounds);
        // Rows of entries: one entry each when vertical, as many as fit the width otherwise.
        ArrayList<int[]> rows = new ArrayList<>();
        float available = manual != null ? manual.width() : area.width();
        int start = 0;
        // Every row takes at least one entry even when that entry is wider than the available
        // width, so the loop always advances.
        while (start < count) {
            int end = start + 1;
            float width = widths[start];
            while (!vertical && end < count && width + widths[end] <= available) {
                width += widths[end++];
            }
            rows.add(new int[]{start, end});
            start = end;
        }
        // Only vertical legends occupy a side column, capped at 40% of the area's width.
        // Horizontal rows are centred instead.
        float boxWidth = vertical ? Math.min(widest, area.width() * 0.4f) : 0;
        float boxHeight = Math.min(rows.size() * line, area.height());
        float x;
        float y;
        if (manual != null) {
            x = manual.left;
            y = manual.top;
        } else if (legend.position == LegendModel.POSITION_LEFT) {
            x = area.left;
            y = area.centerY() - boxHeight / 2;
        } else if (legend.position == LegendModel.POSITION_TOP) {
            // For top and bottom without a manual layout the legend is never vertical, so each
            // row's x is recomputed from the area's centre below and this 0 is not used.
            x = 0;
            y = area.top;
        } else if (legend.position == LegendModel.POSITION_BOTTOM) {
            x = 0;
            y = area.bottom - boxHeight;
        } else {
            x = area.right - boxWidth;
            y = legend.position == LegendModel.POSITION_TOP_RIGHT ? area.top : area.centerY() - boxHeight / 2;
        }
        // Rows that would run past the area's height are dropped. The half-pixel allowance keeps a
        // row that fits exactly.
        for (int r = 0; r < rows.size() && (r + 1) * line <= area.height() + 0.5f; r++) {
            int[] row = rows.get(r);
            float rowX = x;
            if (!vertical && manual == null) {
                float width = 0;
                for (int i = row[0]; i < row[1]; i++) {
                    width += widths[i];
                }
                rowX = area.centerX() - width / 2;
            }
            float centerY = y + r * line + line / 2;
            for (int i = row[0]; i < row[1]; i++) {
                LegendModel.Entry entry = legend.entries.get(i);
                // Line-type entries get a short line with a dot on it. All other entries get a
                // square swatch.
                if (entry.line) {
                    stroke(entry.color, Math.max(1.5f, key / 4));
                    canvas.drawLine(rowX, centerY, rowX + keyWidth, centerY, paint);
                    fill(entry.color);
                    canvas.drawCircle(rowX + keyWidth / 2, centerY, key / 3, paint);
                } else {
                    fill(entry.color);
                    canvas.drawRect(rowX + (keyWidth - key) / 2, centerY - key / 2, rowX + (keyWidth + key) / 2, centerY + key / 2, paint);
                }
                drawText(canvas, label(entry.label), rowX + keyWidth + key / 2, centerY);
                rowX += widths[i];
            }
        }
        // A manual or overlaid legend leaves the area unchanged.
        if (manual != null || legend.overlay) {
            return;
        }
        // The side the legend sits on is shrunk by its box plus padding. Top and bottom use half
        // the padding, just as the title does.
        if (legend.position == LegendModel.POSITION_LEFT) {
            area.left += boxWidth + pad;
        } else if (legend.position == LegendModel.POSITION_TOP) {
            area.top += boxHeight + pad / 2;
        } else if (legend.position == LegendModel.POSITION_BOTTOM) {
            area.bottom -= boxHeight + pad / 2;
        } else {
            area.right -= boxWidth + pad;
        }
    }

    // ---- pie, doughnut and radar ----------------------------------------------------------

    private void drawPie(Canvas canvas, PlotAreaModel plotArea, RectF area) {
        ChartGroupModel group = plotArea.chartGroups.get(0);
        // The radius is 95% of half the smaller side.
        float radius = Math.min(area.width(), area.height()) / 2 * 0.95f;
        float cx = area.centerX();
        float cy = area.centerY();
        boolean doughnut = group.chartType == ChartGroupModel.TYPE_DOUGHNUT;
        // A pie shows its first series; a doughnut draws one ring per series, the first inside.
        int rings = doughnut ? Math.max(1, group.series.size()) : 1;
        // holeSize is a percentage of the radius, defaulting to 50 and capped at 90. Example:
        // radius 100 with two series gives hole 50 and ring 25, so series 0 spans 50–75 and series
        // 1 spans 75–100.
        float hole = doughnut ? radius * (group.holeSize > 0 ? Math.min(group.holeSize, 90) : 50) / 100f : 0;
        float ring = (radius - hole) / rings;
        setText(9, TEXT_COLOR, Paint.Align.CENTER);
        for (int s = 0; s < rings && s < group.series.size(); s++) {
            ChartGroupModel.Series series = group.series.get(s);
            double total = 0;
            // Slices use absolute values, and blanks count as 0.
            for (double value : series.values) {
                total += Double.isNaN(value) ? 0 : Math.abs(value);
            }
            // A series whose values are all zero or blank gets no ring, and its ring space stays
            // empty.
            if (total <= 0) {
                continue;
            }
            float outer = hole + ring * (s + 1);
            float inner = hole + ring * s;
            RectF oval = new RectF(cx - outer, cy - outer, cx + outer, cy + outer);
            RectF innerOval = new RectF(cx - inner, cy - inner, cx + inner, cy + inner);
            // -90° is twelve o'clock. Positive sweeps run clockwise because canvas y grows
            // downward.
            float angle = -90;
            DataLabelsModel labels = series.dataLabels != null ? series.dataLabels : group.dataLabels;
            for (int i = 0; i < series.values.length; i++) {
                double value = Double.isNaN(series.values[i]) ? 0 : Math.abs(series.values[i]);
                // Example: values 1 and 3 give sweeps of 90° and 270°.
                float sweep = (float) (value / total * 360);
                if (sweep <= 0) {
                    continue;
                }
                Path path = new Path();
                // A ring segment runs along the outer arc forward, then back along the inner arc,
                // and close joins the ends.
                if (inner > 0) {
                    path.arcTo(oval, angle, sweep);
                    path.arcTo(innerOval, angle + sweep, -sweep);
                } else if (sweep >= 359.99f) {
                    path.addOval(oval, Path.Direction.CW);
                } else {
                    path.moveTo(cx, cy);
                    path.arcTo(oval, angle, sweep);
                }
                path.close();
                fill(series.getPointColor(i, false));
                canvas.drawPath(path, paint);
                // The white outline of width radius / 100 (at least 1 px) separates neighbouring
                // slices.
                stroke(0xFFFFFFFF, Math.max(1, radius / 100));
                canvas.drawPath(path, paint);
                if (labels != null && labels.isVisible()) {
                    double middle = Math.toRadians(angle + sweep / 2);
                    // Labels go at the middle of the ring, or at 65% of the radius for a pie,
                    // along the slice's middle angle.
                    float at = inner > 0 ? (inner + outer) / 2 : outer * 0.65f;
                    // The label gets the raw value, which may be negative, and the slice's
                    // fraction of the total for percent labels.
                    String text = labelText(labels, series, i, series.values[i], value / total);
                    drawText(canvas, text, cx + (float) Math.cos(middle) * at, cy + (float) Math.sin(middle) * at);
                }
                angle += sweep;
            }
        }
    }

    private void drawRadar(Canvas canvas, ChartGroupModel group, RectF area) {
        int count = categoryCount(group);
        setText(9, TEXT_COLOR, Paint.Align.CENTER);
        // 1.2 line heights are kept free around the radar for the category labels.
        float radius = Math.min(area.width(), area.height()) / 2 - textPaint.getFontSpacing() * 1.2f;
        if (count < 1 || radius <= 4) {
            return;
        }
        float cx = area.centerX();
        float cy = area.centerY();
        // The range starts at {0, 0}, so zero is always inside the scale.
        double[] range = {0, 0};
        for (ChartGroupModel.Series series : group.series) {
            extend(range, series.values);
        }
        double[] scale = niceScale(range[0], range[1], Double.NaN, Double.NaN);
        String format = group.series.isEmpty() ? null : group.series.get(0).formatCode;
        stroke(GRID_COLOR, 1);
        // The half-step allowance makes sure the top tick is reached despite floating-point drift
        // in the repeated additions.
        for (double tick = scale[0]; tick <= scale[1] + scale[2] / 2; tick += scale[2]) {
            float r = (float) ((tick - scale[0]) / (scale[1] - scale[0])) * radius;
            canvas.drawPath(polygon(cx, cy, r, count), paint);
            textPaint.setTextAlign(Paint.Align.RIGHT);
            // Each ring's value is drawn right-aligned just left of the centre, at the top of that
            // ring.
            drawText(canvas, ChartNumbers.format(tick, format), cx - 3, cy - r);
        }
        String[] categories = categories(group);
        textPaint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < count; i++) {
            // The spokes start at the top and step clockwise by 360 / count degrees.
            double a = Math.toRadians(-90 + 360.0 * i / count);
            stroke(GRID_COLOR, 1);
            canvas.drawLine(cx, cy, cx + (float) Math.cos(a) * radius, cy + (float) Math.sin(a) * radius, paint);
            float at = radius + textPaint.getFontSpacing() * 0.7f;
            drawText(canvas, i < categories.length ? label(categories[i]) : String.valueOf(i + 1), cx + (float) Math.cos(a) * at, cy + (float) Math.sin(a) * at);
        }
        for (ChartGroupModel.Series series : group.series) {
            Path path = new Path();
            float[] xs = new float[series.values.length];
            float[] ys = new float[series.values.length];
            for (int i = 0; i < series.values.length; i++) {
                // Blank values are plotted at the scale minimum, that is, at the centre.
                double value = Double.isNaN(series.values[i]) ? scale[0] : series.values[i];
                float r = (float) ((value - scale[0]) / (scale[1] - scale[0])) * radius;
                double a = Math.toRadians(-90 + 360.0 * i / count);
                xs[i] = cx + (float) Math.cos(a) * r;
                ys[i] = cy + (float) Math.sin(a) * r;
                if (i == 0) {
                    path.moveTo(xs[i], ys[i]);
                } else {
                    path.lineTo(xs[i], ys[i]);
                }
            }
            // A series with no values has an empty path and is skipped.
            if (xs.length == 0) {
                continue;
            }
            path.close();
            // Filled radars are painted as solid polygons. Other styles are stroked and get
            // markers.
            boolean filled = group.style == ChartGroupModel.STYLE_FILLED;
            int color = series.getColor(!filled);
            if (filled) {
                fill(color);
            } else {
                stroke(color, lineWidth());
            }
            canvas.drawPath(path, paint);
            if (!filled) {
                drawMarkers(canvas, group, series, xs, ys, markerColor(series));
            }
        }
    }

    // ---- bar, line, area and scatter ------------------------------------------------------

    private void drawCartesian(Canvas canvas, PlotAreaModel plotArea, RectF area, RectF manual) {
        // These flags combine over all groups. horizontal and percent turn on if any group
        // qualifies, while scatter and allArea need every group to qualify.
        boolean horizontal = false;
        boolean scatter = true;
        boolean allArea = true;
        boolean percent = false;
        int count = 0;
        double[] valueRange = {0, 0};
        double[] xRange = {0, 0};
        ChartGroupModel labelGroup = null;
        for (ChartGroupModel group : plotArea.chartGroups) {
            horizontal |= group.chartType == ChartGroupModel.TYPE_BAR && group.barDirection == ChartGroupModel.BAR_HORIZONTAL;
            scatter &= group.chartType == ChartGroupModel.TYPE_SCATTER;
            allArea &= group.chartType == ChartGroupModel.TYPE_AREA;
            percent |= group.style == ChartGroupModel.STYLE_PERCENT_STACKED;
            count = Math.max(count, categoryCount(group));
            // Category labels come from the first group that has any; later groups are only tried
            // while none has been found.
            if (labelGroup == null || categories(labelGroup).length == 0) {
                labelGroup = group;
            }
            for (int i = 0; i < group.series.size(); i++) {
                // Both the tops and the bottoms of stacked points widen the range, so negative
                // stacks below zero are covered too.
                extend(valueRange, stackedValues(group, i, true));
                if (group.isStacked()) {
                    extend(valueRange, stackedValues(group, i, false));
                }
                ChartGroupModel.Series series = group.series.get(i);
                // X values fall back to the positions 1..n, so a scatter series without x data
                // spreads evenly.
                extend(xRange, series.xValues != null ? series.xValues : indexes(series.values.length));
            }
        }
        // The value axis is taken as the left axis, else the right one. The other axis is the
        // bottom one, else the top one.
        AxisModel valueAxis = first(plotArea.getLeftAxis(), plotArea.getRightAxis());
        AxisModel otherAxis = first(plotArea.getBottomAxis(), plotArea.getTopAxis());
        // Horizontal bars run their values along the bottom, so the two axes swap roles.
        if (horizontal) {
            AxisModel swap = valueAxis;
            valueAxis = otherAxis;
            otherAxis = swap;
        }
        // An axis's own min or max, when set, replaces the computed end.
        double[] scale = niceScale(valueRange[0], valueRange[1], valueAxis != null ? valueAxis.min : Double.NaN, valueAxis != null ? valueAxis.max : Double.NaN);
        double[] xScale = scatter ? niceScale(xRange[0], xRange[1], otherAxis != null ? otherAxis.min : Double.NaN, otherAxis != null ? otherAxis.max : Double.NaN) : null;
        // Percent-stacked values are fractions, so they are labelled with "0%".
        String valueFormat = percent ? "0%" : format(valueAxis, plotArea);
        String xFormat = scatter ? format(otherAxis, null) : null;

        // Tick labels: value labels on the value side, category (or x) labels on the other.
        setText(9, TEXT_COLOR, Paint.Align.CENTER);
        float textHeight = textPaint.getFontSpacing();
        // With no axis, labels are shown. With an axis, they are shown only when it is not deleted
        // and its labels are visible.
        boolean valueLabels = valueAxis == null || !valueAxis.deleted && valueAxis.labelsVisible;
        boolean otherLabels = otherAxis == null || !otherAxis.deleted && otherAxis.labelsVisible;
        String[] categories = scatter ? new String[0] : categories(labelGroup);
        float valueLabelWidth = 0;
        // The widest value label sets the left margin when values run vertically.
        for (double tick = scale[0]; valueLabels && tick <= scale[1] + scale[2] / 2; tick += scale[2]) {
            valueLabelWidth = Math.max(valueLabelWidth, textPaint.measureText(ChartNumbers.format(tick, valueFormat)));
        }
        float categoryLabelWidth = 0;
        // Category label widths matter only for horizontal bars, where the categories sit on the
        // left.
        for (int i = 0; otherLabels && horizontal && i < count; i++) {
            categoryLabelWidth = Math.max(categoryLabelWidth, textPaint.measureText(label(i < categories.length ? categories[i] : String.valueOf(i + 1))));
        }
        float gap = textHeight / 3;
        RectF plot = new RectF(area);
        float valueTitle = valueAxis != null && valueAxis.title != null ? textHeight * 1.2f : 0;
        float otherTitle = otherAxis != null && otherAxis.title != null ? textHeight * 1.2f : 0;
        if (horizontal) {
            // Category labels may take at most 40% of the width. Axis titles get 1.2 line heights
            // on their side.
            plot.left += Math.min(categoryLabelWidth, area.width() * 0.4f) + (otherLabels ? gap : 0) + otherTitle;
            plot.bottom -= (valueLabels ? textHeight + gap : 0) + valueTitle;
        } else {
            plot.left += valueLabelWidth + (valueLabels ? gap : 0) + valueTitle;
            plot.bottom -= (otherLabels ? textHeight + gap : 0) + otherTitle;
        }
        // Half a line is kept at the top so that the top tick's label, which is centred on the
        // tick, stays inside.
        plot.top += textHeight / 2;
        if (manual != null) {
            // A manual plot layout replaces the computed rectangle entirely, and the labels are
            // then drawn outside it.
            plot = manual;
        }
        if (plot.width() < 2 || plot.height() < 2) {
            return;
        }
        if (plotArea.fill != null) {
            fill(plotArea.fill.color);
            canvas.drawRect(plot, paint);
        }
        // The arguments are given by screen side: the axis drawn on the left comes first and the
        // axis drawn at the bottom second.
        drawAxisTitles(canvas, horizontal ? otherAxis : valueAxis, horizontal ? valueAxis : otherAxis, plot, area);

        // Gridlines and value labels.
        boolean grid = valueAxis == null || valueAxis.majorGridlines;
        for (double tick = scale[0]; tick <= scale[1] + scale[2] / 2; tick += scale[2]) {
            // The horizontal flag of toPixel means the values run along x, which is the case for
            // horizontal bars.
            float at = toPixel(tick, scale, plot, horizontal);
            stroke(GRID_COLOR, 1);
            if (grid) {
                drawCross(canvas, at, plot, horizontal);
            }
            if (valueLabels) {
                String text = ChartNumbers.format(tick, valueFormat);
                textPaint.setTextAlign(horizontal ? Paint.Align.CENTER : Paint.Align.RIGHT);
                if (horizontal) {
                    drawText(canvas, text, at, plot.bottom + gap + textHeight / 2);
                } else {
                    drawText(canvas, text, plot.left - gap, at);
                }
            }
        }
        if (scatter) {
            // Scatter charts get a second numeric scale along x. Its gridlines are drawn only when
            // the x axis asks for them.
            for (double tick = xScale[0]; tick <= xScale[1] + xScale[2] / 2; tick += xScale[2]) {
                float at = toPixel(tick, xScale, plot, true);
                if (otherAxis != null && otherAxis.majorGridlines) {
                    stroke(GRID_COLOR, 1);
                    drawCross(canvas, at, plot, true);
                }
                if (otherLabels) {
                    textPaint.setTextAlign(Paint.Align.CENTER);
                    drawText(canvas, ChartNumbers.format(tick, xFormat), at, plot.bottom + gap + textHeight / 2);
                }
            }
        } else if (otherLabels && count > 0) {
            boolean reversed = otherAxis != null && otherAxis.reversed;
            float band = (horizontal ? plot.height() : plot.width()) / count;
            float widest = 0;
            for (int i = 0; i < count; i++) {
                widest = Math.max(widest, textPaint.measureText(label(i < categories.length ? categories[i] : String.valueOf(i + 1))));
            }
            // Labels are thinned so they do not collide. Example: widest 40 px, gap 4 and band 15
            // give ceil(44 / 15) = 3, so every third category is labelled.
            int step = horizontal ? (int) Math.ceil(textHeight / band) : (int) Math.ceil((widest + gap) / band);
            for (int i = 0; i < count; i += Math.max(1, step)) {
                float at = categoryCenter(i, count, plot, horizontal, reversed, allArea);
                String text = label(i < categories.length ? categories[i] : String.valueOf(i + 1));
                if (horizontal) {
                    textPaint.setTextAlign(Paint.Align.RIGHT);
                    drawText(canvas, text, plot.left - gap, at);
                } else {
                    textPaint.setTextAlign(Paint.Align.CENTER);
                    drawText(canvas, text, at, plot.bottom + gap + textHeight / 2);
                }
            }
        }
        // The category axis line stands at value 0 when 0 is in range.
        stroke(AXIS_COLOR, 1);
        // Zero is clamped into the range. With a scale of 10..50 the axis line sits at 10.
        float zero = toPixel(Math.max(scale[0], Math.min(scale[1], 0)), scale, plot, horizontal);
        drawCross(canvas, zero, plot, horizontal);

        canvas.save();
        // The clip reaches one pixel past the plot so that strokes on its edges are not cut in
        // half.
        canvas.clipRect(plot.left - 1, plot.top - 1, plot.right + 1, plot.bottom + 1);
        for (ChartGroupModel group : plotArea.chartGroups) {
            if (group.chartType == ChartGroupModel.TYPE_BAR) {
                drawBars(canvas, group, count, scale, plot, horizontal, otherAxis != null && otherAxis.reversed);
            } else if (group.chartType == ChartGroupModel.TYPE_SCATTER && scatter) {
                drawScatter(canvas, group, scale, xScale, plot);
            } else if (group.chartType == ChartGroupModel.TYPE_LINE || group.chartType == ChartGroupModel.TYPE_AREA || group.chartType == ChartGroupModel.TYPE_SCATTER) {
                drawLines(canvas, group, count, scale, plot, horizontal, otherAxis != null && otherAxis.reversed, allArea);
            }
        }
        canvas.restore();
    }

    private void drawAxisTitles(Canvas canvas, AxisModel vertical, AxisModel horizontal, RectF plot, RectF area) {
        float textHeight = textPaint.getFontSpacing();
        textPaint.setTextAlign(Paint.Align.CENTER);
        if (horizontal != null && horizontal.title != null) {
            drawText(canvas, horizontal.title.text, plot.centerX(), area.bottom - textHeight / 2);
        }
        if (vertical != null && vertical.title != null) {
            canvas.save();
            // The rotation of -90° around the label point makes the vertical title read from
            // bottom to top.
            canvas.rotate(-90, area.left + textHeight / 2, plot.centerY());
            drawText(canvas, vertical.title.text, area.left + textHeight / 2, plot.centerY());
            canvas.restore();
        }
    }

    private void drawBars(Canvas canvas, ChartGroupModel group, int count, double[] scale, RectF plot, boolean horizontal, boolean reversed) {
        int seriesCount = group.series.size();
        if (count == 0 || seriesCount == 0) {
            return;
        }
        // Each category gets an equal band along the category direction.
        float band = (horizontal ? plot.height() : plot.width()) / count;
        // The gap is measured in bar widths, and the default is 1.5. Example: band 60 with two
        // series, no overlap and gap 1.5 gives bar = 60 / 3.5 ≈ 17.1, a leading offset of about
        // 12.9, and slots at 12.9 and 30.
        float gap = group.gapWidth > 0 ? group.gapWidth : 1.5f;
        // Overlap is clamped to -1..1. Stacked bars share one slot, so they overlap fully.
        float overlap = group.isStacked() ? 1 : Math.max(-1, Math.min(1, group.overlap));
        int slots = group.isStacked() ? 1 : seriesCount;
        float bar = band / (slots - (slots - 1) * overlap + gap);
        float base = toPixel(Math.max(scale[0], Math.min(scale[1], 0)), scale, plot, horizontal);
        setText(9, TEXT_COLOR, Paint.Align.CENTER);
        for (int s = 0; s < seriesCount; s++) {
            ChartGroupModel.Series series = group.series.get(s);
            double[] top = stackedValues(group, s, true);
            double[] bottom = group.isStacked() ? stackedValues(group, s, false) : null;
            DataLabelsModel labels = series.dataLabels != null ? series.dataLabels : group.dataLabels;
            for (int i = 0; i < top.length && i < count; i++) {
                if (Double.isNaN(series.values[i])) {
                    continue;
                }
                // A reversed category axis mirrors the band index.
                int index = reversed ? count - 1 - i : i;
                int slot = group.isStacked() ? 0 : s;
                // Horizontal bands are counted up from the bottom edge, which matches
                // categoryCenter.
                float start = (horizontal ? plot.bottom - (index + 1) * band : plot.left + index * band) + gap * bar / 2 + slot * bar * (1 - overlap);
                // Unstacked bars grow from zero clamped into the scale. Stacked bars start where
                // the previous series ended.
                float from = bottom != null ? toPixel(bottom[i], scale, plot, horizontal) : base;
                float to = toPixel(top[i], scale, plot, horizontal);
                RectF rect = horizontal ? new RectF(Math.min(from, to), start, Math.max(from, to), start + bar)
                        : new RectF(start, Math.min(from, to), start + bar, Math.max(from, to));
                fill(series.getPointColor(i, false));
                canvas.drawRect(rect, paint);
                // The outline is drawn only when the series line colour has a non-zero alpha.
                if (series.line != null && (series.line.color >>> 24) != 0) {
                    stroke(series.line.color, 1);
                    canvas.drawRect(rect, paint);
                }
                if (labels != null && labels.isVisible()) {
                    String text = labelText(labels, series, i, series.values[i], Double.NaN);
                    if (horizontal) {
                        // Stacked labels sit inside the segment's centre. Unstacked labels sit
                        // just past the bar's end.
                        drawText(canvas, text, group.isStacked() ? rect.centerX() : rect.right + textPaint.measureText(text) / 2 + 2, rect.centerY());
                    } else {
                        drawText(canvas, text, rect.centerX(), group.isStacked() ? rect.centerY() : rect.top - textPaint.getFontSpacing() / 2);
                    }
                }
            }
        }
    }

    private void drawLines(Canvas canvas, ChartGroupModel group, int count, double[] scale, RectF plot, boolean horizontal, boolean reversed, boolean edges) {
        boolean areaType = group.chartType == ChartGroupModel.TYPE_AREA;
        // Areas are drawn last series first, so stacked ones do not hide each other.
        for (int n = 0; n < group.series.size(); n++) {
            // For area charts the index is reversed so the last series is painted first.
            int s = areaType ? group.series.size() - 1 - n : n;
            ChartGroupModel.Series series = group.series.get(s);
            double[] values = stackedValues(group, s, true);
            // Points past the category count are not drawn.
            int points = Math.min(values.length, count);
            if (points == 0) {
                continue;
            }
            float[] xs = new float[points];
            float[] ys = new float[points];
            for (int i = 0; i < points; i++) {
                float along = categoryCenter(i, count, plot, horizontal, reversed, edges);
                // Blanks are placed at 0 here. The line still breaks at them because drawPolyline
                // checks the raw series values.
                float across = toPixel(Double.isNaN(values[i]) ? 0 : values[i], scale, plot, horizontal);
                xs[i] = horizontal ? across : along;
                ys[i] = horizontal ? along : across;
            }
            // The area's outline follows the tops forward, then returns along the stack below or
            // along the clamped zero line.
            if (areaType) {
                double[] below = group.isStacked() ? stackedValues(group, s, false) : null;
                Path path = new Path();
                for (int i = 0; i < points; i++) {
                    if (i == 0) {
                        path.moveTo(xs[i], ys[i]);
                    } else {
                        path.lineTo(xs[i], ys[i]);
                    }
                }
                for (int i = points - 1; i >= 0; i--) {
                    float bottom = toPixel(below != null ? below[i] : Math.max(scale[0], Math.min(scale[1], 0)), scale, plot, horizontal);
                    path.lineTo(horizontal ? bottom : xs[i], horizontal ? ys[i] : bottom);
                }
                path.close();
                fill(series.getColor(false));
                canvas.drawPath(path, paint);
                continue;
            }
            int color = series.getColor(true);
            stroke(color, lineWidth());
            // The raw values are passed rather than the stacked ones, so the line breaks only
            // where this series itself is blank.
            drawPolyline(canvas, series.values, xs, ys);
            drawMarkers(canvas, group, series, xs, ys, markerColor(series));
            drawPointLabels(canvas, group, series, xs, ys);
        }
    }

    private void drawScatter(Canvas canvas, ChartGroupModel group, double[] scale, double[] xScale, RectF plot) {
        for (ChartGroupModel.Series series : group.series) {
            int points = series.values.length;
            float[] xs = new float[points];
            float[] ys = new float[points];
            // Without x values, the points are placed at x = 1..n.
            double[] x = series.xValues != null ? series.xValues : indexes(points);
            // The copy lets points without an x value be marked blank for the line without
            // changing the series.
            double[] values = series.values.clone();
            for (int i = 0; i < points; i++) {
                // A point with no x value, or a blank one, breaks the line.
                if (i >= x.length || Double.isNaN(x[i])) {
                    values[i] = Double.NaN;
                    continue;
                }
                xs[i] = toPixel(x[i], xScale, plot, true);
                ys[i] = toPixel(Double.isNaN(values[i]) ? 0 : values[i], scale, plot, false);
            }
            int color = series.getColor(true);
            // The marker-only style draws no connecting line.
            if (group.style != ChartGroupModel.STYLE_MARKER_ONLY) {
                stroke(color, lineWidth());
                drawPolyline(canvas, values, xs, ys);
            }
            drawMarkers(canvas, group, series, xs, ys, markerColor(series));
            drawPointLabels(canvas, group, series, xs, ys);
        }
    }

    /** A line through the points, broken where a value is blank; none when the line is off. */
    private void drawPolyline(Canvas canvas, double[] values, float[] xs, float[] ys) {
        // This reads the colour set by the caller's stroke call. A fully transparent line colour
        // means no line is drawn.
        if ((paint.getColor() >>> 24) == 0) {
            return;
        }
        Path path = new Path();
        boolean open = false;
        for (int i = 0; i < xs.length; i++) {
            // Indexes past the values array are not treated as blanks.
            if (i < values.length && Double.isNaN(values[i])) {
                open = false;
            } else if (open) {
                path.lineTo(xs[i], ys[i]);
            } else {
                path.moveTo(xs[i], ys[i]);
                open = true;
            }
        }
        canvas.drawPath(path, paint);
    }

    private void drawMarkers(Canvas canvas, ChartGroupModel group, ChartGroupModel.Series series, float[] xs, float[] ys, int color) {
        String symbol = series.marker;
        // Markers are off when the group hides them, when the series symbol is "none", or when the
        // style is line-only.
        if (!group.markerVisible || "none".equals(symbol) || group.style == ChartGroupModel.STYLE_LINE_ONLY) {
            return;
        }
        // size is the half-width: 3.5 pt ≈ 4.67 px, so a marker is about 9.3 px across.
        float size = 3.5f * PX_PER_PT;
        fill(color);
        for (int i = 0; i < xs.length; i++) {
            if (i < series.values.length && Double.isNaN(series.values[i])) {
                continue;
            }
            if ("square".equals(symbol)) {
                canvas.drawRect(xs[i] - size, ys[i] - size, xs[i] + size, ys[i] + size, paint);
            } else if ("diamond".equals(symbol) || "triangle".equals(symbol)) {
                Path path = new Path();
                path.moveTo(xs[i], ys[i] - size);
                path.lineTo(xs[i] + size, ys[i] + ("triangle".equals(symbol) ? size : 0));
                if ("diamond".equals(symbol)) {
                    path.lineTo(xs[i], ys[i] + size);
                }
                path.lineTo(xs[i] - size, ys[i] + ("triangle".equals(symbol) ? size : 0));
                path.close();
                canvas.drawPath(path, paint);
            } else {
                // Any other symbol, including none set, is drawn as a circle.
                canvas.drawCircle(xs[i], ys[i], size, paint);
            }
        }
    }

    /** The series' line colour, else its fill, else its automatic colour. */
    private static int markerColor(ChartGroupModel.Series series) {
        // An alpha of zero counts as no colour, so the lookup falls through to the next source.
        if (series.line != null && (series.line.color >>> 24) != 0) {
            return series.line.color;
        }
        return series.fill != null && (series.fill.color >>> 24) != 0 ? series.fill.color : series.autoColor;
    }

    private void drawPointLabels(Canvas canvas, ChartGroupModel group, ChartGroupModel.Series series, float[] xs, float[] ys) {
        // Series labels override the group's labels.
        DataLabelsModel labels = series.dataLabels != null ? series.dataLabels : group.dataLabels;
        if (labels == null || !labels.isVisible()) {
            return;
        }
        setText(9, TEXT_COLOR, Paint.Align.CENTER);
        for (int i = 0; i < xs.length && i < series.values.length; i++) {
            if (!Double.isNaN(series.values[i])) {
                // The label is centred 0.8 line heights above its point.
                drawText(canvas, labelText(labels, series, i, series.values[i], Double.NaN), xs[i], ys[i] - textPaint.getFontSpacing() * 0.8f);
            }
        }
    }

    // ---- scales and values ----------------------------------------------------------------

    /**
     * The top (or, with top false, the bottom) of each point of series s: its value, or for a
     * stacked group the running sum of the series up to it (positives and negatives apart), as a
     * fraction of the category's total for percent stacking.
     */
    private static double[] stackedValues(ChartGroupModel group, int s, boolean top) {
        // Example at one category with series values 3, -2 and 4. Series 2 stacks on the positives
        // before it (3), giving top 7 and bottom 3. Series 1 stacks on the negatives (0), giving
        // top -2 and bottom 0. With percent stacking the total is 9, so series 2's top becomes 7 /
        // 9 ≈ 0.78.
        ChartGroupModel.Series series = group.series.get(s);
        double[] result = new double[series.values.length];
        for (int i = 0; i < result.length; i++) {
            double value = series.values[i];
            if (!group.isStacked()) {
                result[i] = top ? value : 0;
                continue;
            }
            double positive = 0;
            double negative = 0;
            double total = 0;
            for (int k = 0; k < group.series.size(); k++) {
                double[] values = group.series.get(k).values;
                // Series shorter than this category, and blank values, count as 0.
                double v = i < values.length && !Double.isNaN(values[i]) ? values[i] : 0;
                total += Math.abs(v);
                // Only the series before s are summed into the stack base, but every series adds
                // to the percent total.
                if (k < s) {
                    positive += v > 0 ? v : 0;
                    negative += v < 0 ? v : 0;
                }
            }
            double own = Double.isNaN(value) ? 0 : value;
            double start = own < 0 ? negative : positive;
            double sum = top ? start + own : start;
            result[i] = group.style == ChartGroupModel.STYLE_PERCENT_STACKED ? (total > 0 ? sum / total : 0) : sum;
        }
        return result;
    }

    /**
     * Rounded axis bounds and step {min, max, step} covering the range and zero, with fixed ends
     * where the axis sets them.
     */
    static double[] niceScale(double min, double max, double fixedMin, double fixedMax) {
        // The range is widened to take in zero before any fixed ends are applied.
        min = Math.min(min, 0);
        max = Math.max(max, 0);
        if (!Double.isNaN(fixedMin)) {
            min = fixedMin;
        }
        if (!Double.isNaN(fixedMax)) {
            max = fixedMax;
        }
        // An empty or inverted range becomes one unit wide, which avoids a zero step and a
        // division by zero in toPixel.
        if (max <= min) {
            max = min + 1;
        }
        // The step aims at about five intervals, rounded up to 1, 2, 5 or 10 times a power of ten.
        // Example: 0..37 gives rough 7.4 and magnitude 1, so the step is 10 and the scale is
        // 0..40.
        double rough = (max - min) / 5;
        double magnitude = Math.pow(10, Math.floor(Math.log10(rough)));
        double step = magnitude * (rough <= magnitude ? 1 : rough <= 2 * magnitude ? 2 : rough <= 5 * magnitude ? 5 : 10);
        // The 1e-9 nudges keep floating-point error from adding an extra step, for example when 40
        // / 10 comes out a hair above 4. Fixed ends are kept exactly, and the ticks then start
        // from the fixed minimum.
        double low = Double.isNaN(fixedMin) ? Math.floor(min / step + 1e-9) * step : min;
        double high = Double.isNaN(fixedMax) ? Math.ceil(max / step - 1e-9) * step : max;
        return new double[]{low, high, step};
    }

    private static void extend(double[] range, double[] values) {
        for (double value : values) {
            // Blank and infinite values are skipped. The caller's starting range, {0, 0}
            // everywhere here, is never narrowed.
            if (!Double.isNaN(value) && !Double.isInfinite(value)) {
                range[0] = Math.min(range[0], value);
                range[1] = Math.max(range[1], value);
            }
        }
    }

    private static double[] indexes(int count) {
        double[] result = new double[count];
        for (int i = 0; i < count; i++) {
            // The positions are 1-based, matching the category numbering used in the fallback
            // labels.
            result[i] = i + 1;
        }
        return result;
    }

    private static int categoryCount(ChartGroupModel group) {
        int count = 0;
        for (ChartGroupModel.Series series : group.series) {
            // The count is the longest values or categories array over all series.
            count = Math.max(count, Math.max(series.values.length, series.categories.length));
        }
        return count;
    }

    private static String[] categories(ChartGroupModel group) {
        for (ChartGroupModel.Series series : group.series) {
            if (series.categories.length > 0) {
                return series.categories;
            }
        }
        return new String[0];
    }

    /**
     * The vertical direction is flipped because canvas y grows downward. Example: scale 0..40 on a
     * plot with bottom 300 and height 200 puts 10 at y = 250.
     */
    private static float toPixel(double value, double[] scale, RectF plot, boolean horizontal) {
        double fraction = (value - scale[0]) / (scale[1] - scale[0]);
        return horizontal ? plot.left + (float) (fraction * plot.width()) : plot.bottom - (float) (fraction * plot.height());
    }

    /** Middle of category i's band, or its edge position when areas span the whole width. */
    private static float categoryCenter(int i, int count, RectF plot, boolean horizontal, boolean reversed, boolean edges) {
        int index = reversed ? count - 1 - i : i;
        float length = horizontal ? plot.height() : plot.width();
        // With edges, the points run from edge to edge: count 5 on length 400 puts index 0 at 0
        // and index 4 at 400. Without edges each point is at its band's middle: index 0 at 40.
        float along = edges && count > 1 ? length * index / (count - 1) : length * (index + 0.5f) / count;
        return horizontal ? plot.bottom - along : plot.left + along;
    }

    private static AxisModel first(AxisModel one, AxisModel other) {
        return one != null ? one : other;
    }

    /** The axis' own number format, else the first series' source format. */
    private static String format(AxisModel axis, PlotAreaModel plotArea) {
        // "General" is treated like no format, so the first series' source format is used instead.
        if (axis != null && axis.formatCode != null && !axis.formatCode.equalsIgnoreCase("General")) {
            return axis.formatCode;
        }
        if (plotArea != null) {
            for (ChartGroupModel group : plotArea.chartGroups) {
                if (!group.series.isEmpty()) {
                    return group.series.get(0).formatCode;
                }
            }
        }
        return null;
    }

    /**
     * The parts are joined with ", " in the order series name, category, value, percent. The
     * percent part is left out when fraction is NaN, which is what bars and lines pass.
     */
    private static String labelText(DataLabelsModel labels, ChartGroupModel.Series series, int i, double value, double fraction) {
        StringBuilder text = new StringBuilder();
        if (labels.showSeriesName && series.name != null) {
            text.append(series.name);
        }
        if (labels.showCategory && i < series.categories.length && series.categories[i] != null) {
            text.append(text.length() > 0 ? ", " : "").append(series.categories[i]);
        }
        if (labels.showValue) {
            text.append(text.length() > 0 ? ", " : "").append(ChartNumbers.format(value, series.formatCode));
        }
        if (labels.showPercent && !Double.isNaN(fraction)) {
            text.append(text.length() > 0 ? ", " : "").append(ChartNumbers.format(fraction, "0%"));
        }
        return text.toString();
    }

    // ---- painting helpers -----------------------------------------------------------------

    /** A manual layout's fractions placed in the chart's bounds; null without one. */
    private static RectF place(RectF layout, RectF bounds) {
        // Example: a layout of 0.1..0.9 across 200 px bounds starting at x = 50 gives 70..210.
        if (layout == null) {
            return null;
        }
        return new RectF(bounds.left + layout.left * bounds.width(), bounds.top + layout.top * bounds.height(),
                bounds.left + layout.right * bounds.width(), bounds.top + layout.bottom * bounds.height());
    }

    private void drawCross(Canvas canvas, float at, RectF plot, boolean horizontal) {
        if (horizontal) {
            canvas.drawLine(at, plot.top, at, plot.bottom, paint);
        } else {
            canvas.drawLine(plot.left, at, plot.right, at, paint);
        }
    }

    private float lineWidth() {
        // Example: with maxText 15 the width is max(1.5, min(3, 3.75)) = 3 px. 2.25 pt is 3 px.
        return Math.max(1.5f, Math.min(2.25f * PX_PER_PT, maxText / 4));
    }

    private void fill(int color) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
    }

    private void stroke(int color, float width) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(width);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setColor(color);
    }

    private void setText(float points, int color, Paint.Align align) {
        // Sizes are converted from points to pixels and capped at maxText, so the call only fits
        // the bounds after draw has set maxText.
        textPaint.setTextSize(Math.min(points * PX_PER_PT, maxText));
        textPaint.setColor(color);
        textPaint.setTextAlign(align);
    }

    private static String label(String text) {
        return text != null ? text : "";
    }

    /** Draws text vertically centred on y. */
    private void drawText(Canvas canvas, String text, float x, float y) {
        if (text == null || text.isEmpty()) {
            return;
        }
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        // The ascent is negative, so shifting the baseline by -(ascent + descent) / 2 centres the
        // glyph box on y.
        canvas.drawText(text, x, y - (metrics.ascent + metrics.descent) / 2, textPaint);
    }

    /**
     * The vertices start at the top and run clockwise, matching the spoke angles used in
     * drawRadar.
     */
    private static Path polygon(float cx, float cy, float radius, int count) {
        Path path = new Path();
        for (int i = 0; i < count; i++) {
            double a = Math.toRadians(-90 + 360.0 * i / count);
            float x = cx + (float) Math.cos(a) * radius;
            float y = cy + (float) Math.sin(a) * radius;
            if (i == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }
        path.close();
        return path;
    }
}
