/*
 * Stand-in for the AMap map SDK (a map renderer, not available here): no tiles are drawn;
 * the look of the blue dot; nothing is drawn, so the style changes nothing.
 */
package com.amap.api.maps.model;

public class MyLocationStyle {
    public MyLocationStyle strokeColor(int color) {
        return this;
    }

    public MyLocationStyle radiusFillColor(int color) {
        return this;
    }
}
