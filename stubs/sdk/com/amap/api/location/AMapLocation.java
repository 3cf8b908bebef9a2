/*
 * Stand-in for the AMap location SDK (a device service, not available here): positions come from
 * Android's LocationManager;
 * a position with the SDK's error code and error info: always 0 (located), as each one is a device fix.
 */
package com.amap.api.location;

public class AMapLocation extends android.location.Location {
    public AMapLocation(android.location.Location location) {
        super(location);
    }

    public int getErrorCode() {
        return 0;
    }

    public String getErrorInfo() {
        return "success";
    }
}
