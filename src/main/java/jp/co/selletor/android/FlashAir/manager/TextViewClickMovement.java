/*
 * Sends every touch on a text view both to a GestureDetector and to Touch scrolling. On a single
 * tap, the detector's callback finds the URLSpan under the finger and runs its click. It then
 * reports the link to the listener, with any tel: or mailto: prefix stripped and a LinkType chosen
 * from that prefix. onTouchEvent must store the widget and buffer before feeding the detector,
 * because the callback reads them from these fields.
 */
package jp.co.selletor.android.FlashAir.manager;

import android.content.Context;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.Touch;
import android.text.style.URLSpan;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * Movement method for a text view holding links: a tap (not the end of a scroll) on a link opens it
 * as LinkMovementMethod does and tells the listener which link it was.
 */
public class TextViewClickMovement extends LinkMovementMethod {
    private static final String TAG = TextViewClickMovement.class.getSimpleName();

    public enum LinkType {
        WEB_URL,
        PHONE,
        EMAIL_ADDRESS
    }

    public interface OnTextViewClickMovementListener {
        void onLinkClicked(String text, LinkType type, View view);
    }

    private final OnTextViewClickMovementListener mListener;
    private final GestureDetector mGestureDetector;
    /**
     * Set on each touch, so the tap callback, which receives only the MotionEvent, knows which
     * view and text were hit.
     */
    private TextView mWidget;
    private Spannable mBuffer;

    public TextViewClickMovement(final OnTextViewClickMovementListener listener, final Context context) {
        mListener = listener;
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent event) {
                URLSpan link = getLinkAt(event);
                if (link == null) {
                    return false;
                }
                link.onClick(mWidget);
                String url = link.getURL();
                Logger.d(TAG, "onLinkClicked: " + url);
                // For "tel:0123" the listener gets "0123" and PHONE. substring(4) and substring(7)
                // cut exactly the "tel:" and "mailto:" prefixes, and any other scheme is passed
                // whole as WEB_URL.
                if (url.startsWith("tel:")) {
                    mListener.onLinkClicked(url.substring(4), LinkType.PHONE, mWidget);
                } else if (url.startsWith("mailto:")) {
                    mListener.onLinkClicked(url.substring(7), LinkType.EMAIL_ADDRESS, mWidget);
                } else {
                    mListener.onLinkClicked(url, LinkType.WEB_URL, mWidget);
                }
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        mWidget = widget;
        mBuffer = buffer;
        mGestureDetector.onTouchEvent(event);
        // Scrolling as the ScrollingMovementMethod does; links are opened only by the tap above.
        return Touch.onTouchEvent(widget, buffer, event);
    }

    private URLSpan getLinkAt(MotionEvent event) {
        // Converts the touch point to layout coordinates by removing the padding and adding the
        // scroll offset, so a point on a scrolled view maps to the text actually shown there.
        int x = (int) event.getX() - mWidget.getTotalPaddingLeft() + mWidget.getScrollX();
        int y = (int) event.getY() - mWidget.getTotalPaddingTop() + mWidget.getScrollY();
        Layout layout = mWidget.getLayout();
        int offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);
        URLSpan[] links = mBuffer.getSpans(offset, offset, URLSpan.class);
        return links.length > 0 ? links[0] : null;
    }
}
