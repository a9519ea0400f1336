/*
 * Shows a download count as text in a badge. The constructors inflate the badge layout into this
 * view and keep its text child, which setCount then fills with the formatted number.
 */
package jp.co.selletor.android.FlashAir.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Locale;

import jp.co.selletor.android.FlashAir.R;

public class DownloadBadgeView extends RelativeLayout {

    /**
     *  Download notification view
     */
    private TextView mTextView;

    public DownloadBadgeView(Context context) {
        super(context, null);
        initView(context);
    }

    public DownloadBadgeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    /**
     * init view
     * @param context
     */
    private void initView(Context context) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        final View view = inflater.inflate(R.layout.badge_view, this);
        mTextView = view.findViewById(R.id.badge_textview);
    }

    /**
     * set download number
     * @param number
     */
    public void setCount(final int number) {
        // Counts up to 99 are shown as the number in the default locale, and anything larger is
        // capped at the text 99+; e.g. 120 shows as 99+. Negative counts are shown unchanged.
        String showNumber = number <= 99 ? String.format(Locale.getDefault(), "%1$d", number) : String.format(Locale.getDefault(), "%1$d" + "+", 99);
        mTextView.setText(showNumber);
    }

}
