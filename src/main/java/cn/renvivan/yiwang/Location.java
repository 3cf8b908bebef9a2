/*
 * Sends the device position once to a handler, as a message whose arg1 is 10001 and whose obj is a
 * JSON string holding lat and lon. A cached fix is used first, GPS before network. Only when
 * neither exists does it ask GPS for a single update, whose listener runs on the main looper and
 * sends the same message. Status and provider changes are ignored, so nothing is sent until that
 * fix arrives.
 */
package cn.renvivan.yiwang;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.alibaba.fastjson.JSONObject;

/**
 * 取设备位置，以 arg1=10001、obj 为 {"lat":..,"lon":..} 的消息交给 handler
 */
public class Location {
    public void init(Context context, final Handler handler) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        android.location.Location last = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (last == null) {
            last = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        if (last != null) {
            send(handler, last);
            return;
        }
        manager.requestSingleUpdate(LocationManager.GPS_PROVIDER, new LocationListener() {
            @Override
            public void onLocationChanged(android.location.Location location) {
                send(handler, location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        }, Looper.getMainLooper());
    }

    private static void send(Handler handler, android.location.Location location) {
        JSONObject json = new JSONObject();
        json.put("lat", location.getLatitude());
        json.put("lon", location.getLongitude());
        Message msg = handler.obtainMessage();
        msg.arg1 = 10001;
        // The string is sent, not the JSONObject: latitude 30.2741 and longitude 120.1551 give
        // text containing "lat":30.2741 and "lon":120.1551.
        msg.obj = json.toJSONString();
        handler.sendMessage(msg);
    }
}
