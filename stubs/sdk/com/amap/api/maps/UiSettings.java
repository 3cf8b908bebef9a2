/*
 * Stand-in for the AMap map SDK (a map renderer, not available here): no tiles are drawn;
 * the map's controls; none are drawn, so the settings change nothing.
 */
package com.amap.api.maps;

public class UiSettings {
    public void setMyLocationButtonEnabled(boolean enabled) {
    }

    public void setZoomPosition(int position) {
    }
}
