/*
 * Stand-in for the AMap map SDK (a map renderer, not available here): no tiles are drawn;
 * a camera move: a new target, a new zoom, or both.
 */
package com.amap.api.maps;

import com.amap.api.maps.model.LatLng;

public class CameraUpdate {
    final LatLng target;
    final Float zoom;

    CameraUpdate(LatLng target, Float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
