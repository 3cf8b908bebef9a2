/*
 * Stand-in for the AMap location SDK (a device service, not available here): positions come from
 * Android's LocationManager;
 * a position with the SDK's error code (0: located) and error info.
 */
package com.amap.api.location;

public class AMapLocation extends android.location.Location {
    private final int errorCode;
    private final String errorInfo;

    public AMapLocation(android.location.Location location) {
        super(location);
        errorCode = 0;
        errorInfo = "success";
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorInfo() {
        return errorInfo;
    }
}
