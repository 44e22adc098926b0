/*
 * One Matrix and the current scale are shared by two gesture detectors. A pinch rescales the
 * matrix about the fingers' focus point, and a drag moves it only while zoomed. Every change goes
 * through applyMatrix, which limits the translation and passes the matrix to setTransform.
 * onTouchEvent gives each event to both detectors and always consumes it.
 */
package co.lordaren.butterfleye;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.TextureView;

/**
 * A video surface that zooms by pinch (1x to 4x) and pans while zoomed, never showing less than
 * the whole view. A single tap that is neither a pan nor a zoom is reported to the listener.
 * While zoomed it keeps the touch from the list or pager around it.
 */
public class ZoomableTextureView extends TextureView {
    /**
     * Upper limit for mScale; the lower limit of 1 is set in onScale.
     */
    private static final float MAX_SCALE = 4f;

    public interface ZoomableTextureViewTouchListener {
        void onTap();
    }

    private ZoomableTextureViewTouchListener mTouchListener;
    private final Matrix mMatrix = new Matrix();
    /**
     * Must match the scale held in mMatrix, because onScale posts only the ratio of the new scale
     * to this one.
     */
    private float mScale = 1f;
    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mGestureDetector;

    public ZoomableTextureView(Context context) {
        this(context, null);
    }

    public ZoomableTextureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ZoomableTextureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamps the running scale before the matrix is touched: at 3.5x a pinch factor of
                // 1.5 gives 5.25, which is cut to 4, so the matrix is scaled by 4/3.5, about 1.14,
                // and not by 1.5.
                float scale = Math.max(1f, Math.min(MAX_SCALE, mScale * detector.getScaleFactor()));
                mMatrix.postScale(scale / mScale, scale / mScale, detector.getFocusX(), detector.getFocusY());
                mScale = scale;
                applyMatrix();
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (mTouchListener != null) {
                    mTouchListener.onTap();
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // At 1x a drag changes nothing, so the picture cannot be pushed off-centre before
                // it is zoomed.
                if (mScale > 1f) {
                    // The detector reports distances as the previous position minus the current
                    // one, so negating them moves the picture with the finger.
                    mMatrix.postTranslate(-distanceX, -distanceY);
                    applyMatrix();
                }
                return true;
            }
        });
    }

    public void setZoomableTextureViewTouchListener(ZoomableTextureViewTouchListener listener) {
        mTouchListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        if (getParent() != null) {
            // The parent may take the gesture only at 1x with one finger; a zoomed pan or any
            // two-finger touch stays with this view.
            getParent().requestDisallowInterceptTouchEvent(mScale > 1f || event.getPointerCount() > 1);
        }
        return true;
    }

    /** Keeps the zoomed picture covering the whole view, then shows it. */
    private void applyMatrix() {
        float[] values = new float[9];
        mMatrix.getValues(values);
        // Example: a 1080 px wide view at 2x draws a 2160 px picture, so its left edge may lie
        // anywhere from 0 down to -1080. Clamping to that range keeps both edges at or beyond the
        // view's sides.
        float minX = getWidth() * (1 - mScale);
        float minY = getHeight() * (1 - mScale);
        values[Matrix.MTRANS_X] = Math.max(minX, Math.min(0, values[Matrix.MTRANS_X]));
        values[Matrix.MTRANS_Y] = Math.max(minY, Math.min(0, values[Matrix.MTRANS_Y]));
        mMatrix.setValues(values);
        setTransform(mMatrix);
        invalidate();
    }
}
