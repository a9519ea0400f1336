/*
 * Keeps a fitted image, its rotation and a crop frame, all in view coordinates, and cuts the
 * framed part from a bitmap. applyMatrix maps the drawable, turned by mDrawAngle, to mImageRect
 * and the image matrix, and resetFrame lays mFrameRect and its copy mInitialFrameRect inside that
 * rectangle for the crop mode. On touch down getTouchMode picks what a drag does. Moves then shift
 * the whole frame or go through resizeFrame, whose helpers getAnchor, getRoom and getStart keep a
 * fixed ratio. getCropRectBitmap maps the frame back to pixels of a bitmap of the requested size.
 */
package jp.co.selletor.android.FlashAir.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image view of the edit screen: shows the image fitted to the view, turns it by 90 degrees with an
 * animation, and lays a crop frame over it that the finger moves and resizes, freely or at a fixed
 * ratio.
 */
public class EditImageView extends AppCompatImageView {
    /**
     * Length of the rotate animation in milliseconds.
     */
    private static final int ROTATE_DURATION = 300;
    /**
     * Distance from a frame side within which a touch grabs that side, inside or outside the
     * frame; the constructor converts it to pixels by display density.
     */
    private static final float TOUCH_EDGE_DP = 16f;
    /**
     * Smallest frame side while resizing, unless the image itself is smaller (see resizeFrame).
     */
    private static final float MIN_FRAME_DP = 48f;
    private static final float FRAME_STROKE_DP = 2f;
    /**
     * Packed ARGB colour painted over the image outside the frame.
     */
    private static final int DIM_COLOR = 0x99000000;

    // Touch modes: the frame sides a touch drags, or the whole frame.
    private static final int EDGE_LEFT = 1;
    /**
     * Each side is its own bit so a corner touch combines two, e.g. EDGE_LEFT | EDGE_TOP = 3.
     */
    private static final int EDGE_TOP = 2;
    private static final int EDGE_RIGHT = 4;
    private static final int EDGE_BOTTOM = 8;
    /**
     * Never combined with a side bit: getTouchMode gives it only when no side bit is set, and 0
     * means the touch missed the frame.
     */
    private static final int MOVE_FRAME = 16;

    /**
     * Shape of the crop frame: free, the image's own ratio, or width:height.
     */
    public enum CropMode {
        /**
         * CROP_FREE and FIT_IMAGE carry 0:0; getFrameRatio handles both before dividing, so a zero
         * height never reaches the division.
         */
        CROP_FREE(0, 0),
        FIT_IMAGE(0, 0),
        RATIO_CROP_9_16(9, 16),
        RATIO_CROP_2_3(2, 3),
        RATIO_CROP_3_4(3, 4),
        RATIO_CROP_1_1(1, 1),
        RATIO_CROP_4_3(4, 3),
        RATIO_CROP_3_2(3, 2),
        RATIO_CROP_16_9(16, 9);

        private final int mRatioWidth;
        private final int mRatioHeight;

        CropMode(int ratioWidth, int ratioHeight) {
            mRatioWidth = ratioWidth;
            mRatioHeight = ratioHeight;
        }
    }

    /**
     * Clockwise and counter-clockwise quarter turns.
     */
    public enum RotateDegrees {
        ROTATE_90D(90),
        ROTATE_M90D(-90);

        private final int mDegrees;

        RotateDegrees(int degrees) {
            mDegrees = degrees;
        }
    }

    /**
     * rotateImage calls onRotating before its animator starts and onRotateComplete after the angle
     * has settled and the layout is redone.
     */
    public interface RotateListener {
        void onRotateComplete();

        void onRotating();
    }

    /**
     * Reused by applyMatrix on every layout and animation frame; the view draws with it once
     * setImageMatrix hands it over.
     */
    private final Matrix mMatrix = new Matrix();
    /**
     * Where the image is drawn, in view coordinates.
     */
    private final RectF mImageRect = new RectF();
    /**
     * Crop frame in view coordinates; the touch code keeps it inside mImageRect.
     */
    private final RectF mFrameRect = new RectF();
    /**
     * The frame as the crop mode first lays it, to tell whether the user changed it.
     */
    private final RectF mInitialFrameRect = new RectF();
    private final Paint mFramePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mDimPaint = new Paint();
    /**
     * Pixel sizes derived from the dp constants, fixed at construction.
     */
    private final float mTouchEdge;
    private final float mMinFrameSize;

    private Bitmap mBitmap;
    private CropMode mCropMode = CropMode.CROP_FREE;
    private RotateListener mRotateListener;
    /**
     * Settled rotation, one of -90, 0, 90, 180.
     */
    private float mAngle = 0;
    /**
     * Rotation as drawn, which runs ahead of mAngle while animating.
     */
    private float mDrawAngle = 0;
    /**
     * Set by setCrop; isCrop also reports true when the frame was changed without it.
     */
    private boolean mIsCrop = false;
    private boolean mIsShowCropFrame = false;
    /**
     * EDGE_* bits or MOVE_FRAME, picked on ACTION_DOWN; 0 when no frame drag is active.
     */
    private int mTouchMode = 0;
    /**
     * Position of the previous event; ACTION_MOVE measures its delta from these, so every handled
     * event updates them.
     */
    private float mLastX;
    private float mLastY;

    public EditImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // With the MATRIX scale type the view draws with the matrix applyMatrix sets instead of
        // fitting the image by itself.
        setScaleType(ScaleType.MATRIX);
        float density = getResources().getDisplayMetrics().density;
        mTouchEdge = TOUCH_EDGE_DP * density;
        mMinFrameSize = MIN_FRAME_DP * density;
        mFramePaint.setStyle(Paint.Style.STROKE);
        mFramePaint.setStrokeWidth(FRAME_STROKE_DP * density);
        mFramePaint.setColor(Color.WHITE);
        mDimPaint.setColor(DIM_COLOR);
    }

    /**
     * A new image starts unrotated, with the frame laid again for it.
     */
    @Override
    public void setImageBitmap(Bitmap bm) {
        mBitmap = bm;
        mAngle = 0;
        mDrawAngle = 0;
        // updateLayout runs after super so applyMatrix measures the new drawable.
        super.setImageBitmap(bm);
        updateLayout();
    }

    @Override
    public void setImageResource(int resId) {
        // A resource image leaves mBitmap null, which turns off drawing the frame and handling its
        // touches.
        mBitmap = null;
        mAngle = 0;
        mDrawAngle = 0;
        super.setImageResource(resId);
        updateLayout();
    }

    /**
     * @return The image set by setImageBitmap, or null when none is shown.
     */
    public Bitmap getImageBitmap() {
        return mBitmap;
    }

    public void setRotateListener(RotateListener listener) {
        mRotateListener = listener;
    }

    /**
     * Turns the image a quarter turn, animated; the listener hears onRotating at the start and
     * onRotateComplete once getAngleRotate gives the new angle. Null does nothing.
     */
    public void rotateImage(RotateDegrees degrees) {
        if (degrees == null) {
            return;
        }
        // Example: mAngle 90 with ROTATE_90D gives target 180, kept as 180; 180 with 90 gives 270,
        // stored as -90; -90 with -90 gives -180, stored as 180.
        float target = mAngle + degrees.mDegrees;
        // Kept within (-180, 180].
        final float newAngle = target > 180 ? target - 360 : (target <= -180 ? target + 360 : target);
        if (mRotateListener != null) {
            mRotateListener.onRotating();
        }
        // The animation runs to the unwrapped target, so a turn from 180 to 270 moves 90 degrees
        // and not 270 back through 0; only the stored value is wrapped.
        ValueAnimator animator = ValueAnimator.ofFloat(mAngle, target);
        animator.setDuration(ROTATE_DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Only mDrawAngle moves during the animation, so getAngleRotate and the frame keep
                // the old values until the end; between quarter turns the rotated box is larger,
                // so the image shrinks while it turns.
                mDrawAngle = (float) animation.getAnimatedValue();
                applyMatrix();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mAngle = newAngle;
                mDrawAngle = newAngle;
                // Refits the image at the settled angle and lays the frame anew, so a rotation
                // drops any frame the user had set.
                updateLayout();
                if (mRotateListener != null) {
                    mRotateListener.onRotateComplete();
                }
            }
        });
        animator.start();
    }

    /**
     * @return The rotation in degrees, clockwise positive.
     */
    public float getAngleRotate() {
        return mAngle;
    }

    /**
     * @return The quarter turn that brings the given angle back toward 0, or null for 0.
     */
    public RotateDegrees getNegativeRotateDegrees(int angle) {
        // Example: 90 gives ROTATE_M90D and -90 gives ROTATE_90D; 180 also gives ROTATE_M90D,
        // which is one of the two turns needed.
        if (angle > 0) {
            return RotateDegrees.ROTATE_M90D;
        }
        if (angle < 0) {
            return RotateDegrees.ROTATE_90D;
        }
        return null;
    }

    /**
     * @return Whether saving should crop: cropping was switched on, or the frame was changed.
     */
    public boolean isCrop() {
        return mIsCrop || isCropFrameChange();
    }

    public void setCrop(boolean isCrop) {
        mIsCrop = isCrop;
    }

    public void setCropMode(CropMode cropMode) {
        mCropMode = cropMode;
        // Changing the mode discards the current frame.
        resetFrame();
    }

    /**
     * Shows or hides the crop frame; while hidden the frame takes no touches.
     */
    public void isShowCropFrame(boolean isShow) {
        mIsShowCropFrame = isShow;
        invalidate();
    }

    /**
     * @return Whether the frame differs from where the crop mode laid it.
     */
    public boolean isCropFrameChange() {
        // Compared exactly on all four sides; resetFrame makes both equal.
        return !mFrameRect.equals(mInitialFrameRect);
    }

    /**
     * @return Whether a touch at the point would move or resize the crop frame.
     */
    public boolean isTouchingOnFrame(float x, float y) {
        return getTouchMode(x, y) != 0;
    }

    /**
     * Ends a frame drag, as when the finger lifts.
     */
    public void onUp() {
        mTouchMode = 0;
    }

    /**
     * Fits the image to the view again and lays the crop frame anew.
     */
    public void updateLayout() {
        // Order matters: resetFrame lays the frame inside mImageRect, which applyMatrix computes
        // for the current size and angle.
        applyMatrix();
        resetFrame();
    }

    /**
     * The part of the image inside the frame, cut from a bitmap of the image at the given size.
     */
    public Bitmap getCropRectBitmap(Bitmap bitmap, int width, int height) {
        // The scales turn drawn pixels into pixels of the given size. Example: image drawn 500
        // wide with width 2000 gives scaleX 4, so a frame left edge 50 px right of the image's
        // left becomes x 200. createBitmap throws when the rectangle falls outside the bitmap, so
        // the bitmap must cover width by height.
        float scaleX = width / mImageRect.width();
        float scaleY = height / mImageRect.height();
        int left = Math.round((mFrameRect.left - mImageRect.left) * scaleX);
        int top = Math.round((mFrameRect.top - mImageRect.top) * scaleY);
        int right = Math.round((mFrameRect.right - mImageRect.left) * scaleX);
        int bottom = Math.round((mFrameRect.bottom - mImageRect.top) * scaleY);
        // Each side is rounded on its own, so the result may be one pixel off the rounded frame
        // width.
        return Bitmap.createBitmap(bitmap, left, top, right - left, bottom - top);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A size change refits the image and resets the frame, so a frame set before the change is
        // lost.
        updateLayout();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!mIsShowCropFrame || mBitmap == null) {
            return;
        }
        // Dims the image outside the frame.
        canvas.drawRect(mImageRect.left, mImageRect.top, mImageRect.right, mFrameRect.top, mDimPaint);
        canvas.drawRect(mImageRect.left, mFrameRect.bottom, mImageRect.right, mImageRect.bottom, mDimPaint);
        canvas.drawRect(mImageRect.left, mFrameRect.top, mFrameRect.left, mFrameRect.bottom, mDimPaint);
        canvas.drawRect(mFrameRect.right, mFrameRect.top, mImageRect.right, mFrameRect.bottom, mDimPaint);
        canvas.drawRect(mFrameRect, mFramePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves the gesture to parents when there is no frame to edit.
        if (!isEnabled() || !mIsShowCropFrame || mBitmap == null) {
            return false;
        }
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            // Down only picks the mode. A touch outside the frame's reach gets 0, so later moves
            // change nothing, yet the view still consumes the gesture.
            mTouchMode = getTouchMode(event.getX(), event.getY());
            break;
        case MotionEvent.ACTION_MOVE:
            float dx = event.getX() - mLastX;
            float dy = event.getY() - mLastY;
            if (mTouchMode == MOVE_FRAME) {
                // Each delta is clamped to the room between the frame and the image sides, so the
                // frame stops at the edge and keeps its size. Example: with the frame 10 px right
                // of the image's left, dx -30 gives an offset of -10.
                mFrameRect.offset(clamp(dx, mImageRect.left - mFrameRect.left, mImageRect.right - mFrameRect.right),
                        clamp(dy, mImageRect.top - mFrameRect.top, mImageRect.bottom - mFrameRect.bottom));
            } else if (mTouchMode != 0) {
                resizeFrame(dx, dy);
            }
            invalidate();
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            onUp();
            break;
        default:
            break;
        }
        // Stored for every action, DOWN included, so the first MOVE measures from the touch point.
        mLastX = event.getX();
        mLastY = event.getY();
        return true;
    }

    /**
     * Fits the drawable, turned by mDrawAngle, into the view's padded area, centred.
     */
    private void applyMatrix() {
        // Does nothing until the view has a size and a drawable of known size, leaving mImageRect
        // as it was.
        Drawable drawable = getDrawable();
        int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0 || viewWidth <= 0
                || viewHeight <= 0) {
            return;
        }
        RectF bounds = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        // The first pass rotates about the drawable's centre and maps its bounds to the rotated
        // box, whose size decides the fit; e.g. a 400x300 image at 90 degrees gives a 300x400 box.
        mMatrix.setRotate(mDrawAngle, bounds.centerX(), bounds.centerY());
        mMatrix.mapRect(mImageRect, bounds);
        // Fits the box inside the padded area: 300x400 in 600x600 gives min(2, 1.5) = 1.5.
        float scale = Math.min(viewWidth / mImageRect.width(), viewHeight / mImageRect.height());
        // Moves the box centre to the origin, scales, then moves it to the padded area's centre;
        // the second mapRect gives the drawn rectangle the frame and crop code use.
        mMatrix.postTranslate(-mImageRect.centerX(), -mImageRect.centerY());
        mMatrix.postScale(scale, scale);
        mMatrix.postTranslate(getPaddingLeft() + viewWidth / 2f, getPaddingTop() + viewHeight / 2f);
        mMatrix.mapRect(mImageRect, bounds);
        setImageMatrix(mMatrix);
    }

    /**
     * Lays the frame over the whole image, or as the largest centred frame of the fixed ratio.
     */
    private void resetFrame() {
        float ratio = getFrameRatio();
        mInitialFrameRect.set(mImageRect);
        if (ratio > 0) {
            // Largest width the ratio allows. Example: image 600x400 at 16/9 gives min(600, 711.1)
            // = 600 and height 337.5, inset 31.25 at top and bottom.
            float width = Math.min(mImageRect.width(), mImageRect.height() * ratio);
            float height = width / ratio;
            mInitialFrameRect.inset((mImageRect.width() - width) / 2, (mImageRect.height() - height) / 2);
        }
        mFrameRect.set(mInitialFrameRect);
        invalidate();
    }

    /**
     * @return Width / height the frame keeps, or 0 when free.
     */
    private float getFrameRatio() {
        if (mCropMode == CropMode.FIT_IMAGE) {
            // The ratio of the drawn, rotated image, so a turned image gives the inverse ratio.
            return mImageRect.height() > 0 ? mImageRect.width() / mImageRect.height() : 0;
        }
        return mCropMode == CropMode.CROP_FREE ? 0 : mCropMode.mRatioWidth / (float) mCropMode.mRatioHeight;
    }

    /**
     * Left is tested before right and top before bottom, so on a frame narrower than twice
     * mTouchEdge the left or top side wins. A corner touch gives e.g. EDGE_RIGHT | EDGE_BOTTOM =
     * 12; inside the reach but away from every side is a move.
     */
    private int getTouchMode(float x, float y) {
        RectF reach = new RectF(mFrameRect);
        reach.inset(-mTouchEdge, -mTouchEdge);
        // The visibility check also makes isTouchingOnFrame false while the frame is hidden.
        if (!mIsShowCropFrame || !reach.contains(x, y)) {
            return 0;
        }
        int mode = 0;
        if (Math.abs(x - mFrameRect.left) < mTouchEdge) {
            mode |= EDGE_LEFT;
        } else if (Math.abs(x - mFrameRect.right) < mTouchEdge) {
            mode |= EDGE_RIGHT;
        }
        if (Math.abs(y - mFrameRect.top) < mTouchEdge) {
            mode |= EDGE_TOP;
        } else if (Math.abs(y - mFrameRect.bottom) < mTouchEdge) {
            mode |= EDGE_BOTTOM;
        }
        return mode == 0 ? MOVE_FRAME : mode;
    }

    /**
     * Drags the touched sides within the image, keeping a minimum size. At a fixed ratio the dragged
     * width (or height, for a top or bottom side alone) sets the size, and the opposite side, or the
     * centre line when neither side of that axis is dragged, stays in place.
     */
    private void resizeFrame(float dx, float dy) {
        // The minimum shrinks to the image size so the clamp bounds below do not cross on a small
        // image.
        float minWidth = Math.min(mMinFrameSize, mImageRect.width());
        float minHeight = Math.min(mMinFrameSize, mImageRect.height());
        RectF r = new RectF(mFrameRect);
        // Free pass: each dragged side moves by the delta, stopped by the image edge and by the
        // minimum distance from the opposite side.
        if ((mTouchMode & EDGE_LEFT) != 0) {
            r.left = clamp(r.left + dx, mImageRect.left, r.right - minWidth);
        } else if ((mTouchMode & EDGE_RIGHT) != 0) {
            r.right = clamp(r.right + dx, r.left + minWidth, mImageRect.right);
        }
        if ((mTouchMode & EDGE_TOP) != 0) {
            r.top = clamp(r.top + dy, mImageRect.top, r.bottom - minHeight);
        } else if ((mTouchMode & EDGE_BOTTOM) != 0) {
            r.bottom = clamp(r.bottom + dy, r.top + minHeight, mImageRect.bottom);
        }
        // With a fixed ratio only the size of the free result is used; the frame is rebuilt around
        // the anchors.
        float ratio = getFrameRatio();
        if (ratio > 0) {
            float anchorX = getAnchor(EDGE_LEFT, EDGE_RIGHT, r.left, r.right);
            float anchorY = getAnchor(EDGE_TOP, EDGE_BOTTOM, r.top, r.bottom);
            float roomWidth = getRoom(EDGE_LEFT, EDGE_RIGHT, anchorX, mImageRect.left, mImageRect.right);
            float roomHeight = getRoom(EDGE_TOP, EDGE_BOTTOM, anchorY, mImageRect.top, mImageRect.bottom);
            // Size comes from the width when a left or right side is dragged, otherwise from the
            // height times the ratio.
            float width = (mTouchMode & (EDGE_LEFT | EDGE_RIGHT)) != 0 ? r.width() : r.height() * ratio;
            // Lower bound is the minimum width or the width giving the minimum height, whichever
            // is larger; the upper bound, the room on both axes, wins when they cross. Example:
            // ratio 1, right-bottom drag from anchor (100,100) in an image ending at (400,300)
            // gives room 300 and 200, so width at most 200.
            width = Math.min(Math.max(width, Math.max(minWidth, minHeight * ratio)), Math.min(roomWidth, roomHeight * ratio));
            float height = width / ratio;
            float left = getStart(EDGE_LEFT, EDGE_RIGHT, anchorX, width);
            float top = getStart(EDGE_TOP, EDGE_BOTTOM, anchorY, height);
            r.set(left, top, left + width, top + height);
        }
        mFrameRect.set(r);
    }

    /**
     * The fixed coordinate of an axis while resizing: the side not dragged, or the centre.
     */
    private float getAnchor(int lowEdge, int highEdge, float low, float high) {
        // Called on the frame after the free pass, which never moves the side that serves as the
        // anchor.
        if ((mTouchMode & lowEdge) != 0) {
            return high;
        }
        return (mTouchMode & highEdge) != 0 ? low : (low + high) / 2;
    }

    /**
     * The length the frame may reach on an axis from its anchor within the image.
     */
    private float getRoom(int lowEdge, int highEdge, float anchor, float min, float max) {
        if ((mTouchMode & lowEdge) != 0) {
            return anchor - min;
        }
        // A centred axis grows both ways, so the room is twice the distance to the nearer image
        // edge; e.g. centre 100 in an image spanning 0..300 gives 200.
        return (mTouchMode & highEdge) != 0 ? max - anchor : 2 * Math.min(anchor - min, max - anchor);
    }

    /**
     * Turns an anchor and a size into the low coordinate, matching getAnchor: the size ends at the
     * anchor, starts at it, or is centred on it.
     */
    private float getStart(int lowEdge, int highEdge, float anchor, float size) {
        if ((mTouchMode & lowEdge) != 0) {
            return anchor - size;
        }
        return (mTouchMode & highEdge) != 0 ? anchor : anchor - size / 2;
    }

    /**
     * When min exceeds max the result is min.
     */
    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }
}
