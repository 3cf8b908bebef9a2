/*
 * Stand-in for the AMap map SDK (a map renderer, not available here): no tiles are drawn;
 * where the camera looks and at what zoom.
 */
package com.amap.api.maps.model;

public class CameraPosition {
    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
