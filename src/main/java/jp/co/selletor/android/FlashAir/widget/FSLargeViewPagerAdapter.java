/*
 * Pager adapter that turns a list of FSItemKey into one viewer fragment per page: a video viewer
 * for keys that FSUiCommon.isVideo accepts and an image viewer otherwise. The list is stored, not
 * copied, so getCount follows changes the caller makes to it. setPrimaryItem tracks which page is
 * really selected and notifies fragments implementing OnPageSelectListener, calling
 * onPageUnselected on the old page before onPageSelected on the new one.
 */
package jp.co.selletor.android.FlashAir.widget;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import java.util.ArrayList;

import jp.co.selletor.android.FlashAir.FSUiCommon;
import jp.co.selletor.android.FlashAir.app.FSImageViewerFragment;
import jp.co.selletor.android.FlashAir.app.FSVideoViewerFragment;
import jp.co.selletor.android.FlashAir.utility.FSItemKey;
import jp.co.selletor.android.FlashAir.utility.FSLog;

public class FSLargeViewPagerAdapter extends FragmentStatePagerAdapter {
	public interface OnPageSelectListener {
		void onPageSelected(FSLargeViewPagerAdapter adapter);
		void onPageUnselected(FSLargeViewPagerAdapter adapter);
	}

	private ArrayList<FSItemKey> mItemKeys;
	private FSItemKey mCurrentSelectedKey = null;
	private Fragment mCurrentSelectedPage = null;
	private ViewPager mViewPager = null;

	public FSLargeViewPagerAdapter(FragmentManager fm, ArrayList<FSItemKey> keys, ViewPager pager) {
		super(fm);
		mItemKeys = keys;
		mViewPager= pager;
	}

	@Override
	public Fragment getItem(int position) {
		final FSItemKey item = mItemKeys.get(position);
		final String fileName = item.getExtension();
		Fragment fragment = null;
		if (FSUiCommon.isVideo(item)) {
			FSLog.d("video extension: " + fileName);
			//動画ファイルの場合には動画プレイヤの画面遷移をもつFragmentを返す
			fragment = FSVideoViewerFragment.newInstance(item);
		} else {
			//画像ファイルの場合　→　画像表示のFragmentを返す
			FSLog.d("image extension: " + fileName);
			fragment = FSImageViewerFragment.newInstance(item);
		}
		return fragment;
	}

	@Override
	public int getCount() {
		return mItemKeys.size();
	}

	public FSItemKey getCurrentItemKey(int position) {
		return mItemKeys.get(position);
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return "Page " + position;
	}

	@Override
	public int getItemPosition(Object object) {
		FSLog.d("getItemPosition" + object.toString());

		// Reporting POSITION_NONE for every fragment makes notifyDataSetChanged destroy and
		// recreate all pages, so the pages follow changes to the key list.
		return POSITION_NONE;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		FSLog.d("destroyItem:" + position + ":" + object.getClass().getName());
		super.destroyItem(container, position, object);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Object obj = super.instantiateItem(container, position);
		FSLog.d(obj.getClass().getName());
		return obj;
	}

	@Override
	public void startUpdate(ViewGroup container) {
		super.startUpdate(container);

		FSLog.d("startUpdate");
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		// ViewPager calls this repeatedly for the same page, and the checks below reduce that to
		// one notification per real change.
		super.setPrimaryItem(container, position, object);

		// Guards against reading past the end of the key list.
		if(position >= mItemKeys.size()) {
			return;
		}

		final FSItemKey newSelectedKey = mItemKeys.get(position);

		// Key and fragment are both compared by reference, so a recreated fragment for the same
		// key still counts as a change.
		if(newSelectedKey == mCurrentSelectedKey && object == mCurrentSelectedPage) {
			// 選択中のページが変わらない場合は何もしない
			return;
		}

		if(!(object instanceof Fragment)) {
			// FragmentStatePagerAdapterを継承しているのでFragmentが渡されるはず
			return;
		}

		// A fragment that is not resumed is ignored and the stored selection stays unchanged; the
		// selection is reported on a later call made while the fragment is resumed.
		if(((Fragment)object).isResumed() == false) {
			// Active状態では無い場合は見向きもする必要なし
			return;
		}

		FSLog.d("Page changing!! " + ((mCurrentSelectedKey != null) ? mCurrentSelectedKey.getName() : "null")+ " --> " + newSelectedKey.getName());

		// 直前のページがOnPageSelectListenerの場合は選択解除を通知する
		if(mCurrentSelectedPage != null && mCurrentSelectedPage instanceof OnPageSelectListener) {
			((OnPageSelectListener)mCurrentSelectedPage).onPageUnselected(this);
		}

		mCurrentSelectedPage = (Fragment) object;
		mCurrentSelectedKey = newSelectedKey;


		if(mCurrentSelectedPage != null && mCurrentSelectedPage instanceof OnPageSelectListener) {
			((OnPageSelectListener)mCurrentSelectedPage).onPageSelected(this);
		}

	}

}
