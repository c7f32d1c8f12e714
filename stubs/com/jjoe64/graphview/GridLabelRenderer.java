// Stand-in for GraphView (com.jjoe64.graphview; the code calls a fork's members no served version
// has): grid lines and axis labels. X labels stand every delta from the initial label on (five
// across the window when no delta is set); five Y labels span the y axis.
package com.jjoe64.graphview;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class GridLabelRenderer {

    /**
     * Always five Y labels, evenly spaced between the bounds without rounding to round numbers;
     * GraphView lets setNumVerticalLabels change the count.
     */
    private static final int Y_LABELS = 5;
    private static final int MAX_X_LABELS = 200;

    private final GraphView graph;
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint gridPaint = new Paint();
    private float textSize;
    private int deltaHorizontal;
    private int initialHorizontal;
    /**
     * In GraphView the default formatter is a DefaultLabelFormatter; here it is an anonymous one,
     * so casting getLabelFormatter() to that class would throw ClassCastException.
     */
    private LabelFormatter formatter = new LabelFormatter() {
        @Override
        public String formatLabel(double value, boolean isValueX) {
            NumberFormat f = NumberFormat.getNumberInstance();
            f.setMaximumFractionDigits(2);
            return f.format(value);
        }

        @Override
        public void setViewport(Viewport viewport) {
        }
    };

    GridLabelRenderer(GraphView graph) {
        this.graph = graph;
        textSize = 14 * graph.getResources().getDisplayMetrics().scaledDensity;
        textPaint.setColor(Color.GRAY);
        gridPaint.setColor(0xffcccccc);
        reloadStyles();
    }

    // Takes effect at reloadStyles().
    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }

    public void reloadStyles() {
        textPaint.setTextSize(textSize);
        graph.invalidate();
    }

    public void setDeltaHorizontalLabels(int delta) {
        deltaHorizontal = delta;
        graph.invalidate();
    }

    public void setInitialHorizontalLabel(int x) {
        initialHorizontal = x;
        graph.invalidate();
    }

    public LabelFormatter getLabelFormatter() {
        return formatter;
    }

    public void setLabelFormatter(LabelFormatter formatter) {
        this.formatter = formatter;
        formatter.setViewport(graph.getViewport());
        graph.invalidate();
    }

    float textHeight() {
        return textPaint.getTextSize();
    }

    float yLabelWidth() {
        float w = 0;
        for (double y : yValues()) w = Math.max(w, textPaint.measureText(formatter.formatLabel(y, false)));
        return w;
    }

    private double[] yValues() {
        Viewport vp = graph.getViewport();
        double min = vp.getMinY(false), max = vp.getMaxY(false);
        double[] ys = new double[Y_LABELS];
        for (int i = 0; i < Y_LABELS; i++) ys[i] = min + i * (max - min) / (Y_LABELS - 1);
        return ys;
    }

    private List<Double> xValues() {
        Viewport vp = graph.getViewport();
        double min = vp.getScrollMinX(), max = vp.getScrollMaxX();
        List<Double> xs = new ArrayList<>();
        if (deltaHorizontal > 0) {
            for (double k = Math.ceil((min - initialHorizontal) / deltaHorizontal); xs.size() < MAX_X_LABELS; k++) {
                double x = initialHorizontal + k * deltaHorizontal;
                if (x > max) break;
                xs.add(x);
            }
        } else {
            for (int i = 0; i < 5; i++) xs.add(min + i * (max - min) / 4);
        }
        return xs;
    }

    void draw(Canvas canvas) {
        Viewport vp = graph.getViewport();
        float left = graph.getGraphContentLeft(), top = graph.getGraphContentTop();
        float width = graph.getGraphContentWidth(), height = graph.getGraphContentHeight();
        float bottom = top + height;
        double minY = vp.getMinY(false), maxY = vp.getMaxY(false);
        textPaint.setTextAlign(Paint.Align.RIGHT);
        for (double y : yValues()) {
            float py = maxY > minY ? (float) (bottom - (y - minY) / (maxY - minY) * height) : bottom;
            canvas.drawLine(left, py, left + width, py, gridPaint);
            canvas.drawText(formatter.formatLabel(y, false), left - textHeight() / 2, py + textHeight() / 3, textPaint);
        }
        double minX = vp.getScrollMinX(), maxX = vp.getScrollMaxX();
        if (maxX <= minX) return;
        textPaint.setTextAlign(Paint.Align.CENTER);
        for (double x : xValues()) {
            float px = (float) (left + (x - minX) / (maxX - minX) * width);
            canvas.drawLine(px, top, px, bottom, gridPaint);
            canvas.drawText(formatter.formatLabel(x, true), px, bottom + textHeight() * 1.2f, textPaint);
        }
    }
}
