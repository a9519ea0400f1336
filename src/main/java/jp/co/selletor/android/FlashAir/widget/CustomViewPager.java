/*
 * Extends ViewPager in two ways. First, a page that reports it can scroll keeps horizontal drags.
 * Second, errors of the two types caught here, when thrown from the pager's touch handling, are
 * absorbed. Both touch entry points send such exceptions through onScrolledErr, which logs them
 * and notifies the registered callback if there is one. The event is then reported as unhandled.
 */
package jp.co.selletor.android.FlashAir.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import jp.co.selletor.android.FlashAir.manager.Logger;

/**
 * ViewPager that leaves a swipe to a page view that can scroll itself (a zoomed image), and reports
 * the errors its touch handling throws (a stray pointer index, or the item list changed before the
 * adapter was told) so the caller can refresh the adapter.
 */
public class CustomViewPager extends ViewPager {
    private static final String TAG = CustomViewPager.class.getSimpleName();

    /**
     * Null until setOnPageScrolledErrCallBack is called; while null, errors are only logged.
     */
    private OnPageScrolledErr mOnPageScrolledErr;

    /**
     * Implemented by page views that take horizontal drags themselves.
     */
    public interface CanScroll {
        boolean canScroll();
    }

    public interface OnPageScrolledErr {
        void onPageScrolledErr();
    }

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnPageScrolledErrCallBack(OnPageScrolledErr callBack) {
        mOnPageScrolledErr = callBack;
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        // Returning true tells ViewPager the child takes this drag, so the pager does not change
        // page; views without CanScroll fall back to the default check of scrollable children.
        if (v instanceof CanScroll && ((CanScroll) v).canScroll()) {
            return true;
        }
        return super.canScroll(v, checkV, dx, x, y);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException | IllegalStateException e) {
            onScrolledErr(e);
            // Returning false after the error leaves this event unhandled by the pager instead of
            // letting the exception reach the view system.
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException | IllegalStateException e) {
            onScrolledErr(e);
            return false;
        }
    }

    private void onScrolledErr(RuntimeException e) {
        Logger.e(TAG, "page scroll error", e);
        if (mOnPageScrolledErr != null) {
            mOnPageScrolledErr.onPageScrolledErr();
        }
    }
}
