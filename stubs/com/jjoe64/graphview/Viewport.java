// Stand-in for GraphView (com.jjoe64.graphview; the code calls a fork's members no served version
// has): the axes' bounds and the visible x window. Without manual bounds an axis spans the data.
// The window follows the x bounds: setting a bound moves that edge of the window to it, as
// GraphView does, and the scroll calls move the window.
package com.jjoe64.graphview;

import com.jjoe64.graphview.series.LineGraphSeries;

public class Viewport {

    private final GraphView graph;
    private boolean xManual;
    private boolean yManual;
    private double minX;
    private double maxX;
    private double minY;
    private double maxY;
    private Double windowMinX;
    private Double windowMaxX;

    Viewport(GraphView graph) {
        this.graph = graph;
    }

    public void setXAxisBoundsManual(boolean manual) {
        xManual = manual;
    }

    public void setYAxisBoundsManual(boolean manual) {
        yManual = manual;
    }

    public void setMinX(double minX) {
        this.minX = minX;
        windowMinX = null;
    }

    public void setMaxX(double maxX) {
        this.maxX = maxX;
        windowMaxX = null;
    }

    public void setMinY(double minY) {
        this.minY = minY;
    }

    public void setMaxY(double maxY) {
        this.maxY = maxY;
    }

    // The window moves only through the calls below, not by touch.
    public void setScrollable(boolean scrollable) {
    }

    // The window starts at the first data x, keeping its width.
    public void fakeScrollStart() {
        double width = getScrollMaxX() - getScrollMinX();
        windowMinX = dataX(true);
        windowMaxX = windowMinX + width;
        graph.invalidate();
    }

    public void setAbsoluteScrollX(int from, int to) {
        windowMinX = (double) from;
        windowMaxX = (double) to;
        graph.invalidate();
    }

    // The window spans all the data.
    public void setFullX() {
        windowMinX = dataX(true);
        windowMaxX = dataX(false);
        graph.invalidate();
    }

    public double getScrollMinX() {
        return windowMinX != null ? windowMinX : xManual ? minX : dataX(true);
    }

    public double getScrollMaxX() {
        return windowMaxX != null ? windowMaxX : xManual ? maxX : dataX(false);
    }

    // completeRange: the data's range instead of the axis bounds
    public double getMinY(boolean completeRange) {
        return yManual && !completeRange ? minY : dataY(true);
    }

    public double getMaxY(boolean completeRange) {
        return yManual && !completeRange ? maxY : dataY(false);
    }

    private double dataX(boolean lowest) {
        Double v = null;
        for (LineGraphSeries<?> s : graph.series) {
            if (s.isEmpty()) continue;
            double x = lowest ? s.getLowestValueX() : s.getHighestValueX();
            v = v == null ? x : lowest ? Math.min(v, x) : Math.max(v, x);
        }
        return v == null ? 0 : v;
    }

    private double dataY(boolean lowest) {
        Double v = null;
        for (LineGraphSeries<?> s : graph.series) {
            if (s.isEmpty()) continue;
            double y = lowest ? s.getLowestValueY() : s.getHighestValueY();
            v = v == null ? y : lowest ? Math.min(v, y) : Math.max(v, y);
        }
        return v == null ? 0 : v;
    }
}
