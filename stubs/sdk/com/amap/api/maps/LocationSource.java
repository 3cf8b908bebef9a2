/*
 * Stand-in for the AMap map SDK (a map renderer, not available here): no tiles are drawn;
 * the source of the positions shown as the blue dot, activated by setMyLocationEnabled(true).
 */
package com.amap.api.maps;

public interface LocationSource {
    void activate(OnLocationChangedListener listener);

    void deactivate();

    interface OnLocationChangedListener {
        void onLocationChanged(android.location.Location location);
    }
}
