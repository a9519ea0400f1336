/*
 * Image view with pinch zoom, drag panning and double-tap reset, all applied through one matrix.
 * The touch listener passes each event to a gesture detector and a scale detector, then handles
 * down, move and up itself for dragging and click detection, while ScaleListener does the scaling.
 * fitImageToScreen derives the fitted image size at scale 1 from the view size, and fixTrans
 * clamps the translation after each drag, zoom and fit. Zoom and double-tap act only after
 * setLoadPreviewComplete(true) has taken effect, and canScroll reports whether the scale differs
 * from 1.
 */
package jp.co.selletor.android.FlashAir.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

public class TouchImageView extends ImageView implements CustomViewPager.CanScroll {

    /**
     *  Scale listener, Gesture listener
     */
    private final ScaleGestureDetector mScaleDetector;
    private final GestureDetector mGestureDetector;

    /**
     *  store max scale
     */
    private float mMaxScale;

    /**
     *  store min scale
     */
    private float mMinScale;

    /**
     *  store fitted image width
     */
    private float mOrigWidth;

    /**
     *  store fitted image height
     */
    private float mOrigHeight;

    /**
     *  store view width
     */
    private int mViewWidth;

    /**
     *  store view height
     */
    private int mViewHeight;

    /**
     *  Save scale
     */
    private float mSaveScale;

    /**
     *  matrix: magnification
     */
    private Matrix mMatrix;

    /**
     *  store matrix values: magnification
     */
    private float[] mMatrixValues;
    /**
     * These hold the view size the last fit was computed for. fitImageToScreen returns early while
     * the size still matches, and setting them to 0 forces the next fit to run.
     */
    protected int mOldMeasuredWidth;
    private int mOldMeasuredHeight;


    /**
     * mLast is the previous touch point that each drag delta is measured from. mStart is where the
     * touch began, used on release to tell a click from a drag.
     */
    private final PointF mLast = new PointF();
    private final PointF mStart = new PointF();

    /**
     * Touch mode: DRAG from finger down until release, ZOOM once the scale detector begins; moves
     * pan the image only in DRAG.
     */
    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;
    private int mMode = NONE;

    /**
     * Pixel distance per axis under which a release counts as a click; e.g. a release 2 px from
     * the start on both axes calls performClick, but 3 px on either axis does not.
     */
    private static final int mClick = 3;

    /**
     * Held weakly so this view does not keep the listener alive; once it is collected, taps are
     * simply not reported.
     */
    private WeakReference<OnTouchEventListener> mEventListener;

    /**
     * set load complete
     */
    private boolean mIsLoadPreviewComplete = false;

    /**
     * set can scroll/swipe
     */
    private boolean mIsCanScroll = false;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Clickable, so the performClick on a short release is handled as a click.
        super.setClickable(true);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        init();
        mGestureDetector = new GestureDetector(context, new GestureListener());

        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Both detectors see every event before the handling below, so a pinch that begins
                // in this call sets ZOOM before the move case checks for DRAG.
                mGestureDetector.onTouchEvent(event);
                mScaleDetector.onTouchEvent(event);
                PointF curr = new PointF(event.getX(), event.getY());
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mLast.set(curr);
                        mStart.set(mLast);
                        mMode = DRAG;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (mMode == DRAG) {
                            float deltaX = curr.x - mLast.x;
                            float deltaY = curr.y - mLast.y;
                            // An axis pans only when the scaled image is wider or taller than the
                            // view on it; e.g. at scale 1 the fitted image is never larger, so
                            // drag deltas are dropped. fixTrans then clamps what remains.
                            float fixTransX = getFixDragTrans(deltaX, mViewWidth,
                                    mOrigWidth * mSaveScale);
                            float fixTransY = getFixDragTrans(deltaY, mViewHeight,
                                    mOrigHeight * mSaveScale);
                            mMatrix.postTranslate(fixTransX, fixTransY);
                            fixTrans();
                            mLast.set(curr.x, curr.y);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        mMode = NONE;
                        int xDiff = (int) Math.abs(curr.x - mStart.x);
                        int yDiff = (int) Math.abs(curr.y - mStart.y);
                        if (xDiff < mClick && yDiff < mClick) {
                            performClick();
                        }
                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        mMode = NONE;
                        break;
                    default:
                        break;
                }
                // The matrix is reapplied after every event, including ones that left it
                // unchanged.
                setImageMatrix(mMatrix);
                invalidate();
                return true; // indicate event was handled
            }
        });
    }

    private void init() {
        // Back to scale 1 within the 1 to 3 range, with an identity matrix and zeroed old size so
        // the next fitImageToScreen recomputes. mIsLoadPreviewComplete is left unchanged.
        mMinScale = 1f;
        mMaxScale = 3f;
        mSaveScale = 1f;
        mMatrix = new Matrix();
        mMatrixValues = new float[9];
        mOldMeasuredWidth = 0;
        mOldMeasuredHeight = 0;
        setImageMatrix(mMatrix);
        // MATRIX scale type makes the ImageView draw with mMatrix instead of its own fitting.
        setScaleType(ImageView.ScaleType.MATRIX);
        mIsCanScroll = false;
    }

    private void fixTrans() {
        // Reads the current translation and shifts it to the nearest bound from getFixTrans for
        // the scaled image size. A larger image then always covers the view, and a smaller one
        // stays inside it.
        mMatrix.getValues(mMatrixValues);
        float transX = mMatrixValues[Matrix.MTRANS_X];
        float transY = mMatrixValues[Matrix.MTRANS_Y];

        float fixTransX = getFixTrans(transX, mViewWidth, mOrigWidth
                * mSaveScale);
        float fixTransY = getFixTrans(transY, mViewHeight, mOrigHeight
                * mSaveScale);

        if (fixTransX != 0 || fixTransY != 0)
            mMatrix.postTranslate(fixTransX, fixTransY);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The spec sizes are taken as the view size; the fit reruns only when they differ from the
        // last fitted size, e.g. after rotation.
        mViewWidth = MeasureSpec.getSize(widthMeasureSpec);
        mViewHeight = MeasureSpec.getSize(heightMeasureSpec);
        // when screen rotate -> reset image view
        fitImageToScreen();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // Zeroing the old size forces a fit for the new drawable even though the view size has not
        // changed.
        mOldMeasuredWidth = 0;
        mOldMeasuredHeight = 0;
        fitImageToScreen();
    }

    /**
     * reset image view when screen rotate
     */
    public void fitImageToScreen() {
        int viewV = mViewWidth;
        int viewH = mViewHeight;

        // Skipped when both dimensions match the last fit, or when either view dimension is still
        // 0 because the view is not yet measured.
        if (mOldMeasuredWidth == mViewWidth
                && mOldMeasuredHeight == mViewHeight || mViewWidth == 0
                || mViewHeight == 0)
            return;
        mOldMeasuredHeight = mViewHeight;
        mOldMeasuredWidth = mViewWidth;

        // The fit is only recomputed at scale 1; while zoomed, the matrix is kept and only clamped
        // by fixTrans, but the stored size is still updated.
        if (mSaveScale == 1) {
            // set image view to fit screen
            Drawable drawable = getDrawable();
            if (drawable == null || drawable.getIntrinsicWidth() == 0
                    || drawable.getIntrinsicHeight() == 0)
                return;
            int bmWidth = drawable.getIntrinsicWidth();
            int bmHeight = drawable.getIntrinsicHeight();

            float scale;
            float redundantXSpace;
            float redundantYSpace;
            // scale: fit screen
            scale = Math.min((float) viewV / (float) bmWidth, (float) viewH
                    / (float) bmHeight);
            // Worked example: a view of 1080x1920 and an image of 4000x3000 give scale min(0.27,
            // 0.64) = 0.27, or 1080x810 on screen. redundantYSpace is (1920 - 810) / 2 = 555 and
            // redundantXSpace is 0, so the image is centred vertically.
            mMatrix.setScale(scale, scale);
            // Center the image
            redundantYSpace = (float) viewH - (scale * (float) bmHeight);
            redundantXSpace = (float) viewV - (scale * (float) bmWidth);
            redundantYSpace /= (float) 2;
            redundantXSpace /= (float) 2;

            mMatrix.postTranslate(redundantXSpace, redundantYSpace);

            // The view size minus both margins is the image size at scale 1, 1080x810 in the
            // example; drag and zoom bounds multiply it by mSaveScale.
            mOrigWidth = viewV - 2 * redundantXSpace;
            mOrigHeight = viewH - 2 * redundantYSpace;
            setImageMatrix(mMatrix);
        }
        fixTrans();
    }

    /*
     * set event listener
     */
    public void setOnTouchEventListener(final OnTouchEventListener eventListener) {
        mEventListener = new WeakReference<>(eventListener);
    }

    /**
     * set load preview complete
     */
    public void setLoadPreviewComplete(final boolean state) {
        // The flag is set through post, so it changes only when the UI thread runs the task, and
        // gestures handled before then still see the old value.
        post(new Runnable() {
            @Override
            public void run() {
                mIsLoadPreviewComplete = state;
            }
        });
    }

    /**
     * get can scroll boolean
     * @return true when scale != 1.0
     */
    @Override
    public boolean canScroll() {
        return mIsCanScroll;
    }

    /**
     * reset status
     */
    public void resetState() {
        init();
        fitImageToScreen();
    }

    private float getFixDragTrans(float delta, float viewSize, float contentSize) {
        // Returns 0 when the content fits on this axis, so no drag movement is applied there.
        if (contentSize <= viewSize) {
            return 0;
        }
        return delta;
    }

    private float getFixTrans(float trans, float viewSize, float contentSize) {
        float minTrans, maxTrans;

        // Allowed range: content no larger than the view may sit anywhere from 0 to viewSize -
        // contentSize; larger content must stay between viewSize - contentSize and 0 so the view
        // stays covered. The result is the shift to the nearest bound; e.g. view 1080, content
        // 2160: trans 100 returns -100, and trans -1500 returns 420.
        if (contentSize <= viewSize) {
            minTrans = 0;
            maxTrans = viewSize - contentSize;

        } else {
            minTrans = viewSize - contentSize;
            maxTrans = 0;
        }

        if (trans < minTrans)
            return -trans + minTrans;
        if (trans > maxTrans)
            return -trans + maxTrans;
        return 0;
    }

    private class GestureListener extends
            GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(final MotionEvent e) {
            super.onDoubleTap(e);
            // Double tap resets zoom and pan only after the preview has loaded; the tap is
            // consumed either way.
            if (mIsLoadPreviewComplete) {
                init();
                fitImageToScreen();
            }
            return true;
        }

        /*
         * notify the touch event listener
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            super.onSingleTapConfirmed(e);
            // Only a confirmed single tap reaches the listener, so the first tap of a double tap
            // is not reported.
            if (mEventListener != null) {
                OnTouchEventListener listener = mEventListener.get();
                if (listener != null) {
                    listener.onImageTouch(e);
                }
            }
            return true;
        }
    }

    private class ScaleListener extends
            ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Returning false before the preview has loaded makes the detector skip scaling for
            // this gesture.
            if (mIsLoadPreviewComplete) {
                mMode = ZOOM;
                return true;
            }
            return false;
        }


        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (mIsLoadPreviewComplete) {
                float mscaleFactor = detector.getScaleFactor();
                float origScale = mSaveScale;
                // The factor is recomputed when the scale is clamped; e.g. at 2.5 a factor of 1.5
                // would give 3.75, so the scale is capped at 3 and the applied factor becomes 3 /
                // 2.5 = 1.2, keeping mMatrix in step with mSaveScale.
                mSaveScale *= mscaleFactor;

                if (mSaveScale > mMaxScale) {
                    mSaveScale = mMaxScale;
                    mscaleFactor = mMaxScale / origScale;
                } else if (mSaveScale < mMinScale) {
                    mSaveScale = mMinScale;
                    mscaleFactor = mMinScale / origScale;
                }
                mIsCanScroll = mSaveScale != 1f;
                // While the scaled image is no larger than the view on either axis, zoom pivots on
                // the view centre, using integer halves of the view size. It follows the pinch
                // focus only when the image exceeds the view on both axes.
                if (mOrigWidth * mSaveScale <= mViewWidth
                        || mOrigHeight * mSaveScale <= mViewHeight)
                    mMatrix.postScale(mscaleFactor, mscaleFactor, mViewWidth / 2, mViewHeight / 2);
                else
                    mMatrix.postScale(mscaleFactor, mscaleFactor,
                            detector.getFocusX(), detector.getFocusY());
                // Clamping after each scale step removes empty space that zooming out around a
                // focus point can open.
                fixTrans();
                return true;
            }
            return false;
        }
    }

    /**
     *  on touch event Listener
     */
    public interface OnTouchEventListener {
        void onImageTouch(MotionEvent e);
    }
}
