/*
 * Stand-in for the AMap map SDK (a map renderer, not available here): no tiles are drawn;
 * a marker on the map, with the object the app keeps on it.
 */
package com.amap.api.maps.model;

public class Marker {
    private final LatLng position;
    private Object object;
    private String title;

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

    public void setTitle(String title) {
        this.title = title;
    }
}
