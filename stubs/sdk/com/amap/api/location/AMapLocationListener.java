/*
 * Stand-in for the AMap location SDK (a device service, not available here): positions come from
 * Android's LocationManager;
 * receives each position.
 */
package com.amap.api.location;

public interface AMapLocationListener {
    void onLocationChanged(AMapLocation location);
}
