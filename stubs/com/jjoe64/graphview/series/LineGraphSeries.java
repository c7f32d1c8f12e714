// Stand-in for GraphView (com.jjoe64.graphview; the code calls a fork's members no served version
// has): a line through points sorted by x, optionally filled below with a colour or a gradient.
package com.jjoe64.graphview.series;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.Viewport;

import java.util.Arrays;
import java.util.List;

public class LineGraphSeries<E extends DataPoint> {

    private final List<E> data;
    private int color = 0xff0077cc;
    private int thickness = 5;
    private boolean drawBackground;
    private int backgroundColor = 0x880077cc;
    // Fill from gradientBottom at the x axis to gradientTop at the top; unset when both are 0
    private int gradientBottom;
    private int gradientTop;

    public LineGraphSeries(E[] data) {
        // No order check here; GraphView throws IllegalArgumentException when the x values are not
        // ascending. This stub keeps any order and draws in that order, and its lowest and highest
        // x are just the first and last points.
        this.data = Arrays.asList(data.clone());
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setThickness(int thickness) {
        this.thickness = thickness;
    }

    public void setDrawBackground(boolean drawBackground) {
        this.drawBackground = drawBackground;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
        gradientBottom = gradientTop = 0;
    }

    public void setBackgroundGradient(int bottomColor, int topColor) {
        gradientBottom = bottomColor;
        gradientTop = topColor;
    }

    public boolean isEmpty() {
        return data.isEmpty();
    }

    public double getLowestValueX() {
        return data.isEmpty() ? 0 : data.get(0).getX();
    }

    public double getHighestValueX() {
        return data.isEmpty() ? 0 : data.get(data.size() - 1).getX();
    }

    public double getLowestValueY() {
        double y = Double.MAX_VALUE;
        for (E p : data) y = Math.min(y, p.getY());
        return data.isEmpty() ? 0 : y;
    }

    public double getHighestValueY() {
        double y = -Double.MAX_VALUE;
        for (E p : data) y = Math.max(y, p.getY());
        return data.isEmpty() ? 0 : y;
    }

    // Draws the points within the viewport's window onto the graph's content area.
    public void draw(GraphView graph, Canvas canvas) {
        Viewport vp = graph.getViewport();
        double minX = vp.getScrollMinX(), maxX = vp.getScrollMaxX();
        double minY = vp.getMinY(false), maxY = vp.getMaxY(false);
        if (data.isEmpty() || maxX <= minX || maxY <= minY) return;
        float left = graph.getGraphContentLeft(), top = graph.getGraphContentTop();
        float width = graph.getGraphContentWidth(), height = graph.getGraphContentHeight();
        float bottom = top + height;
        Path line = new Path();
        float firstX = 0, lastX = 0;
        boolean started = false;
        for (E p : data) {
            float x = (float) (left + (p.getX() - minX) / (maxX - minX) * width);
            float y = (float) (bottom - (p.getY() - minY) / (maxY - minY) * height);
            if (!started) {
                line.moveTo(x, y);
                firstX = x;
                started = true;
            } else {
                line.lineTo(x, y);
            }
            lastX = x;
        }
        canvas.save();
        canvas.clipRect(left, top, left + width, bottom);
        if (drawBackground) {
            Path fill = new Path(line);
            fill.lineTo(lastX, bottom);
            fill.lineTo(firstX, bottom);
            fill.close();
            Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            fillPaint.setStyle(Paint.Style.FILL);
            if (gradientBottom != 0 || gradientTop != 0) {
                fillPaint.setShader(new LinearGradient(0, bottom, 0, top, gradientBottom, gradientTop, Shader.TileMode.CLAMP));
            } else {
                fillPaint.setColor(backgroundColor);
            }
            canvas.drawPath(fill, fillPaint);
        }
        Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(color);
        linePaint.setStrokeWidth(thickness);
        canvas.drawPath(line, linePaint);
        canvas.restore();
    }
}
