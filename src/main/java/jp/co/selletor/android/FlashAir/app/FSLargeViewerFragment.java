/*
 * Shows items one page at a time in a swipeable pager and keeps the current item key, its
 * position, the action bar title and the host activity's menu in step with the page on screen.
 * onCreate takes the starting key from saved state or the arguments, onCreateView builds the pager
 * and its adapter over getItemKeys(), and onResume moves the pager to that key and registers the
 * activity as the page listener. Swipes and list updates both end in updateCurrentStatus, which
 * records the position and key, refreshes title and menu and notifies the listener. onPause
 * cancels preview downloads still running.
 */
package jp.co.selletor.android.FlashAir.app;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;

import jp.co.selletor.android.FlashAir.FSLargeViewActivity;
import jp.co.selletor.android.FlashAir.FSResourceManager;
import jp.co.selletor.android.FlashAir.FSUiCommon;
import jp.co.selletor.android.FlashAir.R;
import jp.co.selletor.android.FlashAir.utility.FSItemKey;
import jp.co.selletor.android.FlashAir.utility.FSLabMode;
import jp.co.selletor.android.FlashAir.utility.FSLog;
import jp.co.selletor.android.FlashAir.utility.filter.FSItemKeyFilter;
import jp.co.selletor.android.FlashAir.widget.FSLargeViewPagerAdapter;
import jp.co.selletor.android.FlashAir.widget.FSViewPager;

public class FSLargeViewerFragment extends FSResourceFragment
{
	private static final String TAG = FSLargeViewerFragment.class.getName();
	private static final String ITEM_KEY = "itemKey";
	private static final String GROUPER = "grouper";
	private static final String SORTER = "sorter";
	private static final String FILTER = "filter";

	private ViewPager mViewPager = null;
	private FSLargeViewPagerAdapter mPagerAdapter = null;
	private FSItemKey mCurrentItemKey = null;
	private int mCurrentItemPosition;
	private OnTouchEventListener mOnTouchEventListener = null;

	/**
	 * Packs the starting key, grouper, sorter and filter into the arguments; the comparators are
	 * cast to Serializable, so any passed here must implement it or the cast throws. This class
	 * itself reads back only ITEM_KEY.
	 */
	public static FSLargeViewerFragment newInstance(
			FSItemKey itemKey, Comparator<FSItemKey> grouper,
			Comparator<FSItemKey> sorter, FSItemKeyFilter filter) {
		FSLargeViewerFragment fragment = new FSLargeViewerFragment();
		Bundle args = new Bundle();
		args.putSerializable(ITEM_KEY, itemKey);
		args.putSerializable(GROUPER, (Serializable) grouper);
		args.putSerializable(SORTER, (Serializable) sorter);
		args.putSerializable(FILTER, filter);
		fragment.setArguments(args);
		return fragment;
	}

	public FSLargeViewerFragment() {}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// mViewPager is null until onCreateView has run, so a configuration change arriving
		// earlier is ignored.
		if (mViewPager != null) {
			mViewPager.invalidate();
			mViewPager.setCurrentItem(mViewPager.getCurrentItem(), false);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Saved state is preferred over the arguments, so after recreation the page last shown is
		// restored rather than the one first opened.
		Bundle args = savedInstanceState;
		if (args == null) {
			args = getArguments();
		}
		if (args != null) {
			mCurrentItemKey = (FSItemKey) args.getSerializable(ITEM_KEY);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		FSLog.d("onSaveInstanceState");
		outState.putSerializable(ITEM_KEY, mCurrentItemKey);
	}

	@Override
	public View onCreateView(
			LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.v(TAG, "onCreateView start");
		View layout = inflater.inflate(R.layout.fragment_large_view, container, false);

		mViewPager = (FSViewPager) layout.findViewById(R.id.viewPager);

		// Needs mViewPager, so it must come after the findViewById above.
		updateDisplayConfigurations();

		mPagerAdapter = new FSLargeViewPagerAdapter(getActivity().getSupportFragmentManager(), getItemKeys(), mViewPager);
		mViewPager.setOnPageChangeListener(mOnPageChangeListener);
		mViewPager.setAdapter(mPagerAdapter);
		return layout;
	}

	@Override
	public void onResume() {
		super.onResume();

		mPagerAdapter.notifyDataSetChanged();
		mViewPager.setCurrentItem(getItemKeys().indexOf(mCurrentItemKey), false);
		// Taken from the same lookup as the pager position, so getCurrentPosition agrees with the
		// key restored here.
		mCurrentItemPosition = getItemKeys().indexOf(mCurrentItemKey);

		updateTitle();
		// The host activity must implement OnTouchEventListener, or this cast throws.
		setOnTouchEventListener((OnTouchEventListener) getActivity());
	}

	@Override
	public void onPause() {
		super.onPause();
		// ダウンロード中のプレビューデータの終了
		FSResourceManager.INSTANCE.cancelPreviewFiles();
	}

	@Override
	protected void onItemListUpdate(ArrayList<FSItemKey> itemKeys, ArrayList<Integer> headers) {
		super.onItemListUpdate(itemKeys, headers);
		FSLog.d("onItemListUpdate");

		int position;
		// An empty list closes the viewer at once, before the adapter or pager is touched.
		if (getItemKeys().size() == 0) {
			getActivity().finish();
			return;
		} else if (getItemKeys().contains(mCurrentItemKey)) {
			// If the pager was on the first page and the key has moved, the pager stays on page 0.
			// For example, with the key at index 0 and a new item inserted before it, indexOf
			// gives 1 but position stays 0, so the new first item is shown.
			if (mCurrentItemPosition == 0 &&
				getItemKeys().indexOf(mCurrentItemKey) != 0) {
				position = 0;
			} else {
				position = getItemKeys().indexOf(mCurrentItemKey);
			}
		} else {
			position = 0;
		}

		mPagerAdapter.notifyDataSetChanged();
		mViewPager.setCurrentItem(position, false);
		mViewPager.invalidate();
		// updateCurrentStatus replaces mCurrentItemKey with the key now at this position, so when
		// the old key is gone the viewer follows page 0 rather than the vanished item.
		updateCurrentStatus(position);
	}

    public FSItemKey getCurrentItemKey() {
        return mCurrentItemKey;
    }
    
    public int getCurrentPosition() {
        return mCurrentItemPosition;
    }

	@SuppressWarnings("deprecation")
	private void updateDisplayConfigurations() {
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);

		// 4/162インチ相当のページマージンを設定
		int pageMargin = (int) ((4 * metrics.xdpi / 162));
		// With xdpi 324 the margin is 4 * 324 / 162 = 8 pixels; the int cast truncates any
		// fraction.
		mViewPager.setPageMargin(pageMargin);
	}

	public interface OnTouchEventListener {
		void onPageClicked();
		void onPageSelected(FSItemKey itemKey);
	}

	public void setOnTouchEventListener(OnTouchEventListener listener) {
		mOnTouchEventListener = listener;
	}

	private void updateTitle() {
		FSLog.d("onItemListUpdate title:" + getItemKeys().indexOf(mCurrentItemKey) + ":" + mCurrentItemKey.getName());
		// Shows the one-based position over the total; a key at index 2 of 10 gives "3 / 10". In
		// lab mode the key's name is appended with no separator.
		String title = String.format(
				"%d / %d", getItemKeys().indexOf(mCurrentItemKey) + 1, getItemKeys().size());
		if (FSLabMode.isEnabled()) {
			title += mCurrentItemKey.getName();
		}
		((ActionBarActivity)getActivity()).getSupportActionBar().setTitle(title);
	}

	/**
	 * Looks up the page fragment for the current key and casts it by media type, so the adapter
	 * must return an FSVideoViewerFragment for videos and an FSImageViewerFragment otherwise. The
	 * host must be FSLargeViewActivity to receive the result.
	 */
	private void updateMenuItems() {
		boolean isPreviewDownloaded = false;
		if (FSUiCommon.isVideo(mCurrentItemKey)) {
			FSVideoViewerFragment currentFragment = (FSVideoViewerFragment) mPagerAdapter.getItem(getItemKeys().indexOf(mCurrentItemKey));
			isPreviewDownloaded = currentFragment.isPreviewDownloaded();
		} else {
			FSImageViewerFragment currentFragment = (FSImageViewerFragment) mPagerAdapter.getItem(getItemKeys().indexOf(mCurrentItemKey));
			isPreviewDownloaded = currentFragment.isPreviewDownloaded();
		}

		((FSLargeViewActivity) getActivity()).updateMenuItems(isPreviewDownloaded);
	}

	private void updateCurrentStatus(int position) {
		FSLog.d("onPageSelected position:" + position);
		mCurrentItemPosition = position;
		// The key comes from the adapter for that position, so key and position cannot drift
		// apart.
		mCurrentItemKey = mPagerAdapter.getCurrentItemKey(position);
		updateTitle();
		updateMenuItems();
		// instanceof also rules out null, so no notification is sent before onResume registers a
		// listener.
		if (mOnTouchEventListener instanceof OnTouchEventListener) {
		    mOnTouchEventListener.onPageSelected(mCurrentItemKey);
		}
	}

	private ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
		@Override
		public void onPageSelected(int position) {
			FSLog.d("onPageSelected position:" + position);
			updateCurrentStatus(position);
		}
	};
}
