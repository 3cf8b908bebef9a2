/*
 * Stand-in for the AMap map SDK (a map renderer, not available here): no tiles are drawn;
 * the map's control settings, kept as set.
 */
package com.amap.api.maps;

public class UiSettings {
    private boolean myLocationButtonEnabled = true;
    private int zoomPosition;

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }

    public void setZoomPosition(int position) {
        zoomPosition = position;
    }
}
