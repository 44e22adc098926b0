/*
 * Stand-in for the CarouselView library (not served here): a ViewPager whose pages come from a
 * ViewListener, with a row of dots for the current page and an optional auto-advance.
 */
package com.synnapps.carouselview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class CarouselView extends FrameLayout {
    private static final long SLIDE_INTERVAL_MS = 3500;
    private final ViewPager mPager;
    private final TextView mIndicator;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private ViewListener mViewListener;
    private int mPageCount;
    private boolean mStopped;
    private final Runnable mAdvance = new Runnable() {
        @Override
        public void run() {
            if (mPageCount > 0) {
                mPager.setCurrentItem((mPager.getCurrentItem() + 1) % mPageCount);
                mHandler.postDelayed(this, SLIDE_INTERVAL_MS);
            }
        }
    };

    /**
     * Layout attributes such as slideInterval or autoPlay are not read. The interval is fixed at
     * 3.5 s, and the dots are text characters rather than a drawn page indicator.
     */
    public CarouselView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPager = new ViewPager(context);
        addView(mPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mIndicator = new TextView(context);
        mIndicator.setTextColor(0xFFE67E00);
        addView(mIndicator, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateIndicator();
            }
        });
    }

    public void setViewListener(ViewListener viewListener) {
        mViewListener = viewListener;
        if (mPager.getAdapter() != null) mPager.getAdapter().notifyDataSetChanged();
    }

    /** Makes a new set of pages; their views are asked for from the ViewListener when shown. */
    public void setPageCount(int pageCount) {
        mPageCount = pageCount;
        mPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return mPageCount;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View page = mViewListener.setViewForPosition(position);
                if (page.getParent() != null) ((ViewGroup) page.getParent()).removeView(page);
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        updateIndicator();
        mHandler.removeCallbacks(mAdvance);
        if (!mStopped) mHandler.postDelayed(mAdvance, SLIDE_INTERVAL_MS);
    }

    public void setCurrentItem(int item) {
        mPager.setCurrentItem(item);
    }

    public int getCurrentItem() {
        return mPager.getCurrentItem();
    }

    public void addOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mPager.addOnPageChangeListener(listener);
    }

    public void setIndicatorVisibility(int visibility) {
        mIndicator.setVisibility(visibility);
    }

    /** Stops the auto-advance; swiping still changes pages. */
    public void pauseCarousel() {
        // There is no playCarousel here, so a pause lasts until the next setPageCount restarts the
        // timer.
        mHandler.removeCallbacks(mAdvance);
    }

    /** Stops the auto-advance for good, also for later page sets. */
    public void stopCarousel() {
        mStopped = true;
        mHandler.removeCallbacks(mAdvance);
    }

    private void updateIndicator() {
        StringBuilder dots = new StringBuilder();
        for (int i = 0; i < mPageCount; i++) {
            dots.append(i == mPager.getCurrentItem() ? '●' : '○');
        }
        mIndicator.setText(dots);
    }
}
