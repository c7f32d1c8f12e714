// Stand-in for GraphView (com.jjoe64.graphview; the code calls a fork's members no served version
// has): turns axis values into label text.
package com.jjoe64.graphview;

public interface LabelFormatter {
    String formatLabel(double value, boolean isValueX);

    void setViewport(Viewport viewport);
}
