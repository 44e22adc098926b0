/*
 * Stand-in for the PageIndicatorView library (not served here): dots for the pages of the
 * ViewPager beside it in the same parent, the selected one filled.
 */
package com.rd;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class PageIndicatorView extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mDensity;
    private int mRadiusDp = 6;
    private int mPaddingDp = 8;
    private ViewPager mPager;
    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            invalidate();
        }
    };
    private final ViewPager.OnPageChangeListener mPageListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            invalidate();
        }
    };
    private final ViewPager.OnAdapterChangeListener mAdapterListener = new ViewPager.OnAdapterChangeListener() {
        @Override
        public void onAdapterChanged(ViewPager pager, android.support.v4.view.PagerAdapter oldAdapter,
                                     android.support.v4.view.PagerAdapter newAdapter) {
            if (oldAdapter != null) oldAdapter.unregisterDataSetObserver(mObserver);
            if (newAdapter != null) newAdapter.registerDataSetObserver(mObserver);
            invalidate();
        }
    };

    /**
     * The library's piv_ layout attributes, such as radius, padding and colours, are not read
     * here; only setRadius and setPadding change the dots.
     */
    public PageIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = context.getResources().getDisplayMetrics().density;
    }

    public void setRadius(int radiusDp) {
        mRadiusDp = radiusDp;
        invalidate();
    }

    public void setPadding(int paddingDp) {
        mPaddingDp = paddingDp;
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        ViewGroup parent = (ViewGroup) getParent();
        // Takes the first ViewPager among its siblings, where the library takes one set with
        // setViewPager or named by id in the layout.
        for (int i = 0; i < parent.getChildCount() && mPager == null; i++) {
            if (parent.getChildAt(i) instanceof ViewPager) mPager = (ViewPager) parent.getChildAt(i);
        }
        if (mPager != null) {
            mPager.addOnPageChangeListener(mPageListener);
            mPager.addOnAdapterChangeListener(mAdapterListener);
            if (mPager.getAdapter() != null) mPager.getAdapter().registerDataSetObserver(mObserver);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (mPager != null) {
            mPager.removeOnPageChangeListener(mPageListener);
            mPager.removeOnAdapterChangeListener(mAdapterListener);
            if (mPager.getAdapter() != null) mPager.getAdapter().unregisterDataSetObserver(mObserver);
            mPager = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mPager == null || mPager.getAdapter() == null) return;
        int count = mPager.getAdapter().getCount();
        float radius = mRadiusDp * mDensity;
        float step = 2 * radius + mPaddingDp * mDensity;
        float x = (getWidth() - (count * step - mPaddingDp * mDensity)) / 2 + radius;
        for (int i = 0; i < count; i++, x += step) {
            // Colours are fixed, and the selection jumps with no animation, while the library
            // takes colours from attributes and animates the change.
            mPaint.setColor(i == mPager.getCurrentItem() ? 0xFFE67E00 : 0xFFBDBDBD);
            canvas.drawCircle(x, getHeight() / 2f, radius, mPaint);
        }
    }
}
