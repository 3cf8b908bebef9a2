/*
 * Stand-in for the AMap map SDK (a map renderer, not available here): no tiles are drawn;
 * the map keeps its camera and the position shown as the blue dot; markers become child views
 * of the MapView.
 */
package com.amap.api.maps;

import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;

/**
 * Unlike the AMap SDK, nothing here draws or moves a map: the camera is only a stored value that
 * moveCamera replaces field by field.
 */
public class AMap {
    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    private final MapView view;
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(39.909, 116.397), 10);
    private LocationSource locationSource;
    private android.location.Location myLocation;
    private OnMarkerClickListener markerClickListener;

    AMap(MapView view) {
        this.view = view;
    }

    public void moveCamera(CameraUpdate update) {
        camera = new CameraPosition(update.target != null ? update.target : camera.target,
                update.zoom != null ? update.zoom : camera.zoom);
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMyLocationStyle(MyLocationStyle style) {
    }

    public void setLocationSource(LocationSource source) {
        locationSource = source;
    }

    public void setMyLocationEnabled(boolean enabled) {
        if (locationSource == null) {
            return;
        }
        if (enabled) {
            locationSource.activate(new LocationSource.OnLocationChangedListener() {
                @Override
                public void onLocationChanged(android.location.Location location) {
                    myLocation = location;
                }
            });
        } else {
            locationSource.deactivate();
        }
    }

    public android.location.Location getMyLocation() {
        return myLocation;
    }

    public void setOnMapClickListener(final OnMapClickListener listener) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any tap on the view reports the camera target, not the tapped point as the AMap
                // SDK does.
                listener.onMapClick(camera.target);
            }
        });
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    /** No info windows are shown, so none is ever clicked. */
    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
    }

    /** Like every view, markers are added on the main thread only. */
    public Marker addMarker(MarkerOptions options) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("addMarker off the main thread");
        }
        final Marker marker = new Marker(options.getPosition());
        BitmapDescriptor icon = options.getIcon();
        ImageView markerView = new ImageView(view.getContext());
        if (icon.getBitmap() != null) {
            markerView.setImageBitmap(icon.getBitmap());
        } else {
            markerView.setImageResource(icon.getResourceId());
        }
        markerView.setTag(marker);
        markerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (markerClickListener != null) {
                    // The returned boolean is ignored here; in the AMap SDK false lets the default
                    // marker handling run.
                    markerClickListener.onMarkerClick(marker);
                }
            }
        });
        view.addView(markerView);
        return marker;
    }
}
