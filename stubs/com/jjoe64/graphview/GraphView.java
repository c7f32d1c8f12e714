// Stand-in for GraphView (com.jjoe64.graphview; the code calls a fork's members no served version
// has): a view that draws its line series in a content area framed by the y labels on the left
// and the x labels below.
package com.jjoe64.graphview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.jjoe64.graphview.series.LineGraphSeries;

import java.util.ArrayList;
import java.util.List;

public class GraphView extends View {

    final List<LineGraphSeries<?>> series = new ArrayList<>();
    private final Viewport viewport = new Viewport(this);
    private final GridLabelRenderer gridLabelRenderer = new GridLabelRenderer(this);

    public GraphView(Context context) {
        super(context);
    }

    public GraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Viewport getViewport() {
        return viewport;
    }

    public GridLabelRenderer getGridLabelRenderer() {
        return gridLabelRenderer;
    }

    public void addSeries(LineGraphSeries<?> s) {
        series.add(s);
        invalidate();
    }

    public void removeAllSeries() {
        series.clear();
        invalidate();
    }

    // Bounds and labels are worked out at each draw, so this only redraws.
    public void onDataChanged(boolean keepLabelsSize, boolean keepViewport) {
        invalidate();
    }

    public int getGraphContentLeft() {
        return (int) (getPaddingLeft() + gridLabelRenderer.yLabelWidth() + gridLabelRenderer.textHeight());
    }

    public int getGraphContentTop() {
        return (int) (getPaddingTop() + gridLabelRenderer.textHeight());
    }

    public int getGraphContentWidth() {
        return Math.max(0, getWidth() - getPaddingRight() - (int) gridLabelRenderer.textHeight() - getGraphContentLeft());
    }

    public int getGraphContentHeight() {
        return Math.max(0, getHeight() - getPaddingBottom() - (int) (gridLabelRenderer.textHeight() * 2) - getGraphContentTop());
    }

    // The x of the content area's right edge
    public int getGraphContentRight() {
        return getGraphContentLeft() + getGraphContentWidth();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        gridLabelRenderer.draw(canvas);
        for (LineGraphSeries<?> s : series) s.draw(this, canvas);
    }
}
