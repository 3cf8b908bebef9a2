/*
 * Stand-in for the AMap map SDK (a map renderer, not available here): no tiles are drawn;
 * a marker on the map, with the object the app keeps on it.
 */
package com.amap.api.maps.model;

public class Marker {
    private final LatLng position;
    private Object object;

    public Marker(LatLng position) {
        this.position = position;
    }

    public LatLng getPosition() {
        return position;
    }

    public Object getObject() {
        return object;
    }

    public void setObject(Object object) {
        this.object = object;
    }

    /** Titles show in info windows, which this stand-in does not draw. */
    public void setTitle(String title) {
    }
}
