/*
 * Stand-in for the Maps API's CircleOptions: a circle of a radius in metres around a centre.
 */
package com.google.android.gms.maps.model;

/**
 * No strokeWidth, zIndex or visibility setters exist here.
 */
public final class CircleOptions {
    private LatLng mCenter;
    private double mRadius;
    private int mStrokeColor = 0xFF000000;
    private int mFillColor;

    public CircleOptions center(LatLng center) {
        mCenter = center;
        return this;
    }

    public CircleOptions radius(double radiusMeters) {
        mRadius = radiusMeters;
        return this;
    }

    public CircleOptions strokeColor(int color) {
        mStrokeColor = color;
        return this;
    }

    public CircleOptions fillColor(int color) {
        mFillColor = color;
        return this;
    }

    public LatLng getCenter() {
        return mCenter;
    }

    public double getRadius() {
        return mRadius;
    }

    public int getStrokeColor() {
        return mStrokeColor;
    }

    public int getFillColor() {
        return mFillColor;
    }
}
