/*
 * ViewPager whose touch paging and scrolling can be switched off with setPagingEnabled; it starts
 * enabled. While disabled it neither handles nor intercepts touches, so they go to child views,
 * and it drops every scrollTo and scrollBy call.
 */
package co.lordaren.butterfleye;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

//Custom ViewPager to prevent swiping between pages

public class CustomViewPager extends ViewPager {

    //whether user can swipe between pages
    private boolean mSwipeEnabled;

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mSwipeEnabled = true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // The short-circuit keeps the parent class from seeing the event at all while disabled.
        return mSwipeEnabled && super.onTouchEvent(e);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return mSwipeEnabled && super.onInterceptTouchEvent(event);
    }

    public void setPagingEnabled(boolean enabled) {
        mSwipeEnabled = enabled;
    }

    @Override
    public void scrollTo(int x, int y) {
        // Ignoring scroll calls as well keeps the view's offset fixed for any movement routed
        // through these methods.
        if (mSwipeEnabled)
            super.scrollTo(x, y);
    }

    @Override
    public void scrollBy(int x, int y) {
        if (mSwipeEnabled)
            super.scrollBy(x, y);
    }
}
