/*
 * Stand-in for the Maps API's SupportMapFragment (the map renderer is not had here): a plain view
 * that draws the map's circles and markers around its camera position, on a blank background.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * No map tiles are shown and no touch gestures are handled. The view draws only the circles and a
 * fixed red dot per marker over a flat background, where the real fragment renders a map that can
 * be panned and zoomed.
 */
public class SupportMapFragment extends Fragment {
    private MapView mView;
    private final GoogleMap mMap = new GoogleMap(new Runnable() {
        @Override
        public void run() {
            if (mView != null) mView.invalidate();
        }
    });

    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(mMap);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = new MapView(inflater.getContext());
        return mView;
    }

    @Override
    public void onDestroyView() {
        mView = null;
        super.onDestroyView();
    }

    private final class MapView extends View {
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        MapView(Context context) {
            super(context);
            setBackgroundColor(0xFFE8EAE0);
        }

        /** Pixels per metre at the camera's latitude and zoom (Web Mercator, 256 px tiles). */
        private float pixelsPerMetre() {
            double metresPerPixel = 156543.03392 * Math.cos(Math.toRadians(mMap.target.latitude)) / Math.pow(2, mMap.zoom);
            return (float) (getResources().getDisplayMetrics().density / metresPerPixel);
        }

        private float x(LatLng p) {
            return getWidth() / 2f + (float) ((p.longitude - mMap.target.longitude) * 111320
                    * Math.cos(Math.toRadians(mMap.target.latitude))) * pixelsPerMetre();
        }

        private float y(LatLng p) {
            return getHeight() / 2f - (float) ((p.latitude - mMap.target.latitude) * 110540) * pixelsPerMetre();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            for (CircleOptions circle : mMap.circles) {
                float r = (float) circle.getRadius() * pixelsPerMetre();
                mPaint.setStyle(Paint.Style.FILL);
                mPaint.setColor(circle.getFillColor());
                canvas.drawCircle(x(circle.getCenter()), y(circle.getCenter()), r, mPaint);
                mPaint.setStyle(Paint.Style.STROKE);
                mPaint.setColor(circle.getStrokeColor());
                canvas.drawCircle(x(circle.getCenter()), y(circle.getCenter()), r, mPaint);
            }
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(0xFFC62828);
            for (MarkerOptions marker : mMap.markers) {
                canvas.drawCircle(x(marker.getPosition()), y(marker.getPosition()), 8 * getResources().getDisplayMetrics().density, mPaint);
            }
        }
    }
}
