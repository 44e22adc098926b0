/*
 * SwipeRefreshLayout that shortens the pull needed to trigger a refresh and lets sideways drags
 * pass to its children. After the first layout it writes the parent class's private trigger
 * distance through reflection, then stops listening for layout. While intercepting touches it
 * remembers where a gesture started and declines any move that drifts horizontally past the system
 * touch slop.
 */
package co.lordaren.butterfleye;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;

import java.lang.reflect.Field;

public class CustomSwipeRefresh extends SwipeRefreshLayout implements ViewTreeObserver.OnGlobalLayoutListener {

    private final static float MAX_SWIPE_DISTANCE_FACTOR = 0.6f;
    /**
     * In density-independent pixels; multiplied by screen density in onGlobalLayout.
     */
    private final static int DEFAULT_REFRESH_TRIGGER_DISTANCE = 200;

    private int refreshTriggerDistance = DEFAULT_REFRESH_TRIGGER_DISTANCE;
    ViewTreeObserver vto = getViewTreeObserver();

    private int mTouchSlop;
    private float mPrevX;

    public CustomSwipeRefresh(Context context, AttributeSet attrs) {
        super(context, attrs);
        vto.addOnGlobalLayoutListener(this);

        final ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
    }

    @Override
    public void onGlobalLayout() {

        final DisplayMetrics metrics = getResources().getDisplayMetrics();

        // Capped at 60% of the parent's height: for a 1000 px parent at density 2.0, min(600, 200
        // × 2 = 400) gives 400 px.
        final Float distance = Math.min(((View)getParent()).getHeight() *
                MAX_SWIPE_DISTANCE_FACTOR, getRefreshTriggerDistance() * metrics.density);

        try {
            // If the field is absent or inaccessible, the stack trace is printed and the default
            // trigger distance stays.
            Field f = SwipeRefreshLayout.class.getDeclaredField("mDistanceToTriggerSync");
            f.setAccessible(true);
            f.setFloat(this, distance);
        } catch (final NoSuchFieldException | IllegalAccessException e) {
            e.printStackTrace();
        }
        // Removing the listener makes the adjustment happen once, after the first layout.
        getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mPrevX = MotionEvent.obtain(ev).getX();
                break;
            case MotionEvent.ACTION_MOVE:
                final float eventX = ev.getX();
                float xDiff = Math.abs(eventX - mPrevX);
                // With a slop of 16 px, for example, a 20 px sideways drift returns false so a
                // child such as a horizontal list keeps the gesture; smaller drifts fall through
                // to the normal pull handling.
                if (xDiff > mTouchSlop) {
                    return false;
                }
        }

        return super.onInterceptTouchEvent(ev);
    }

    private int getRefreshTriggerDistance() {
        return refreshTriggerDistance;
    }

    private void setRefreshTriggerDistance(int refreshTriggerDistance) {
        this.refreshTriggerDistance = refreshTriggerDistance;
    }

}
