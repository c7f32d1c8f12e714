// Stand-in for Google Maps (com.google.android.gms.maps, needs Google Play services): a line drawn
// on a GoogleMap, with the points and style its options had when it was added.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Polyline {

    private final List<LatLng> points;
    private final int color;
    private final float width;
    private final float zIndex;
    private final List<Polyline> map;

    /** Made by GoogleMap.addPolyline, which passes the map's list of lines. */
    public Polyline(PolylineOptions options, List<Polyline> map) {
        points = Collections.unmodifiableList(new ArrayList<>(options.getPoints()));
        color = options.getColor();
        width = options.getWidth();
        zIndex = options.getZIndex();
        this.map = map;
        map.add(this);
    }

    public void remove() {
        map.remove(this);
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public int getColor() {
        return color;
    }

    public float getWidth() {
        return width;
    }

    public float getZIndex() {
        return zIndex;
    }
}
