/*
 * Badge view that shows the download count kept by FSDownloadManager. On construction it inflates
 * its layout into itself, finds the text view and registers a listener with the shared manager
 * instance, so each count change the manager reports goes through setCount.
 */
package jp.co.selletor.android.FlashAir.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.co.selletor.android.FlashAir.FSDownloadManager;
import jp.co.selletor.android.FlashAir.R;

public class FSDownloadBadgeView extends RelativeLayout {
	private View mLayout;
	private TextView mTextView;
	
	private FSDownloadManager.Listener mDownloadListener = new FSDownloadManager.SimpleListener() {
		@Override
		public void onCountChange(int count) {
			setCount(count);
		}
	};

	public FSDownloadBadgeView(Context context) {
		super(context, null);
		init(context);
	}

	public FSDownloadBadgeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	private void init(Context context) {
		mLayout = LayoutInflater.from(context).inflate(R.layout.badge_view, this);
		mTextView = (TextView)mLayout.findViewById(R.id.badge_textview);
		FSDownloadManager.INSTANCE.addListener(mDownloadListener);
	}
	
	/**
	 * Counts above 99 are shown as "99+" to keep the badge short; anything else, including 0 and
	 * negatives, is shown as its decimal value, e.g. 150 gives "99+" and 99 gives "99".
	 */
	public void setCount(int count) {
		String countStr = "";
		if(count > 99) {
			countStr = "99+";
		}
		else {
			countStr = String.valueOf(count);
		}
		mTextView.setText(countStr);
	}
}
