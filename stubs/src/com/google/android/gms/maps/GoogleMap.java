/*
 * Stand-in for the Maps API's GoogleMap (the map renderer is not had here): keeps the camera
 * position, markers and circles that SupportMapFragment's plain view draws. Animations end at once.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    final List<MarkerOptions> markers = new ArrayList<>();
    final List<CircleOptions> circles = new ArrayList<>();
    LatLng target = new LatLng(0, 0);
    float zoom = 2;
    private final Runnable mOnChange;

    GoogleMap(Runnable onChange) {
        mOnChange = onChange;
    }

    public void clear() {
        markers.clear();
        circles.clear();
        mOnChange.run();
    }

    /**
     * Returns no Marker here, unlike the real map.
     */
    public void addMarker(MarkerOptions options) {
        markers.add(options);
        mOnChange.run();
    }

    public void addCircle(CircleOptions options) {
        circles.add(options);
        mOnChange.run();
    }

    public void moveCamera(CameraUpdate update) {
        if (update.target != null) target = update.target;
        zoom = Math.max(2, Math.min(21, (update.zoom != null ? update.zoom : zoom) + update.zoomBy));
        mOnChange.run();
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /**
     * durationMs is ignored and onFinish runs at once, before returning, not after an animation as
     * on the real map.
     */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        moveCamera(update);
        if (callback != null) callback.onFinish();
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }
}
