/*
 * Keeps the adapter's items in two lists: mAllMediaItems holds every item as supplied, and
 * mMediaItems holds what is shown, rebuilt by excuseSortAndFilter from a filtered copy and then
 * sorted. Filter and sort setters only mark the shown list stale; the work runs on the next
 * notifyDataSetChanged, which always re-runs excuseSortAndFilter before notifying. Selections live
 * in mSelectedItems. While the file list reloads, onFileListStart parks them in
 * mRestoreSelectedItems, setMediaItems re-selects matching items from the new list, and
 * onFileListComplete drops whatever is still parked, so these calls are expected in that order.
 */
package jp.co.selletor.android.FlashAir.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.co.selletor.android.FlashAir.activity.MainActivity;
import jp.co.selletor.android.FlashAir.manager.DiskUtility;
import jp.co.selletor.android.FlashAir.manager.EnumDefinition;
import jp.co.selletor.android.FlashAir.manager.Utils;
import jp.co.selletor.android.FlashAir.manager.filter.MediaItemFilter;
import jp.co.selletor.android.FlashAir.manager.filter.MediaItemMultiFilter;
import jp.co.selletor.android.FlashAir.model.MediaItem;

public abstract class BaseListAdapter extends BaseAdapter {
	private final static String TAG = BaseListAdapter.class.getSimpleName();

	/**
	 * コンテキスト
	 */
	protected final Context mContext;
	/**
	 * インフレータ
	 */
	protected final LayoutInflater mInflater;
	/**
	 * アイテムリスト
	 */
	protected final List<MediaItem> mMediaItems;
	/**
	 * フィルタ前のアイテムリスト
	 */
	private final List<MediaItem> mAllMediaItems = new ArrayList<MediaItem>();
	/**
	 * 選択アイテムリスト
	 *
	 * 実際にユーザが選択したアイテムの一覧。フィルタやソートで決定されるこのUIに表示されたアイテムに対する選択とは異なるので注意。
	 * ワークアラウンドで、表示上で選択扱いにしているファイルは以下のメンバを参照する
	 * 
	 * @see #mRestoreSelectedItems
	 */
	protected final List<MediaItem> mSelectedItems;

	/**
	 * 選択アイテムのソートやフィルタに備えた選択保存リスト
	 */
	protected final List<MediaItem> mRestoreSelectedItems;
	/**
	 * 選択中フラグ
	 */
	protected boolean mIsSelectionMode;
	/**
	 * リストビューのスクロールフラグ
	 */
	protected boolean mIsListViewScrolling;
	/**
	 * ソート済みフラグ
	 */
	private boolean mIsSorted = false;
	/**
	 * フィルタ済みフラグ
	 */
	private boolean mIsFiltered = false;
	/**
	 * 操作ダイアログを表示した時刻
	 */
	protected long mClickDiaLogTime = 0L;
	/**
	 * ラストクリック
	 */
	protected long mLastClick = 0L;

	/**
	 * フィルタ
	 */
	protected MediaItemMultiFilter mFilter = null;
	/**
	 * ソートオーダー
	 */
	protected EnumDefinition.SortOrder mSortOrder = null;

	/**
	 * コンストラクタ
	 *
	 * @param context コンテキスト
	 * @param targetItems アイテムリスト
	 * @param sortOrder ソートタイプ
	 * @param filter フィルター
	 */
	public BaseListAdapter(Context context, List<MediaItem> targetItems, EnumDefinition.SortOrder sortOrder, MediaItemMultiFilter filter) {
		this.mContext = context;
		mInflater = LayoutInflater.from(mContext);
		mMediaItems = new ArrayList<MediaItem>();
		// Two separate copies: filtering rebuilds mMediaItems from mAllMediaItems, so the
		// unfiltered items stay available when the filter changes.
		mMediaItems.addAll(targetItems);
		mAllMediaItems.addAll(targetItems);
		mSelectedItems = new ArrayList<MediaItem>();
		mRestoreSelectedItems = new ArrayList<MediaItem>();
		mIsSelectionMode = false;
		mIsListViewScrolling = false;
		mIsSorted = false;
		mIsFiltered = false;
		mClickDiaLogTime = 0L;
		mLastClick = 0L;
		mFilter = filter;
		// A null sort order becomes NONE, so later comparisons against mSortOrder never see null.
		if (sortOrder != null) {
			mSortOrder = sortOrder;
		} else {
			mSortOrder = EnumDefinition.SortOrder.NONE;
		}

		// Filter and sort are applied once here, so getCount and getItem are already correct
		// before the first notify.
		excuseSortAndFilter();
	}

	/**
	 * アイテム数の取得
	 *
	 * @return アイテム数
	 */
	@Override
	public int getCount() {
		return mMediaItems.size();
	}

	@Override
	public Object getItem(int position) {
		Object result = null;
		int count = mMediaItems.size();
		// Out-of-range positions, including any position on an empty list, return null rather than
		// throwing.
		if (count > 0 && (position >= 0 && position < count)) {
			result = mMediaItems.get(position);
		}
		return result;
	}

	/**
	 * Itemのidを取得する
	 * id=positionとする
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * データセットが変更されたことを知らせる
	 */
	@Override
	public void notifyDataSetChanged() {

		// Filtering and sorting finish before the base notify, so a view refreshed by it reads the
		// already filtered and sorted list.
		excuseSortAndFilter();

		super.notifyDataSetChanged();
	}

	/**
	 * オブジェクトをキャストして、MediaItemを取得
	 *
	 * @param position 位置
	 * @return MediaItem
	 */
	public MediaItem getMediaItem(int position) {
		Object object = getItem(position);
		MediaItem result = null;
		if (object != null && object instanceof MediaItem) {
			result = (MediaItem) object;
		}
		return result;
	}
	/**
	 * 選択アイテムオブジェクトを取得
	 *
	 * @param position
	 * @return MediaItem 選択アイテム
	 */
	public MediaItem getSelectedMediaItem(int position) {
		// position indexes the selection list, not the displayed list; out-of-range positions
		// return null.
		MediaItem result = null;
		MediaItem item = null;
		int count = mSelectedItems.size();
		if (count > 0 && (position >= 0 && position < count)) {
			item = mSelectedItems.get(position);
			result = item;
		}
		return result;
	}

	/**
	 * ファイル一覧取得
	 *
	 * @return ファイル一覧
	 */
	public List<MediaItem> getMediaItems() {
		// Returns a copy, so callers cannot change the adapter's list through it.
		return new ArrayList<MediaItem>(mMediaItems);
	}

	/**
	 * ファイル一覧設定
	 * @param mediaItems アイテムリスト
	 */
	public void setMediaItems(List<MediaItem> mediaItems) {
		mMediaItems.clear();
		mMediaItems.addAll(mediaItems);
		mAllMediaItems.clear();
		mAllMediaItems.addAll(mediaItems);
		// Clearing both flags makes the notifyDataSetChanged below refilter and resort the new
		// items.
		mIsFiltered = false;
		mIsSorted = false;

		// ファイルリスト更新時に選択アイテムを復旧させる
		if (mRestoreSelectedItems.size() > 0) {
			// Runs before the notify, so selections are matched against the new items in the order
			// supplied, before filtering or sorting.
			restoreSelectedItems();
		}

		notifyDataSetChanged();
	}

	/**
	 * 選択アイテム一覧取得 *
	 * @return アイテムリスト
	 */
	public List<MediaItem> getSelectedItems() {
		return new ArrayList<MediaItem>(mSelectedItems);
	}

	/**
	 * Filterの設定
	 *
	 * @param filter
	 * @param notify 設定変更されたことをAdapterに知らせるかどうか
	 */
	public void setFilter(MediaItemMultiFilter filter, boolean notify) {
		boolean ischanged = false;
		if (mFilter != null || filter != null) {
			// Counts as a change when exactly one of the two is null, or when both are set and not
			// equal; two nulls leave everything as is.
			if (mFilter == null || filter == null) {
				mFilter = filter;
				ischanged = true;
			} else if (!mFilter.equals(filter)) {
				mFilter = filter;
				ischanged = true;
			}
		}
		if (ischanged) {
			// Only marks the shown list stale; with notify false the refilter waits for the next
			// notifyDataSetChanged.
			mIsFiltered = false;
			if (notify) {
				notifyDataSetChanged();
			}
		}
	}

	/**
	 * Filter に新たなFliterを追加
	 *
	 * @param filter
	 * @param notify 設定変更されたことをAdapterに知らせるかどうか
	 */
	public void addFilter(MediaItemFilter filter, boolean notify) {
		if (mFilter == null) {
			mFilter = new MediaItemMultiFilter();
		}
		// Adds to the current filter object in place, so any other holder of the same
		// MediaItemMultiFilter sees the new filter too; the list is marked stale on every call.
		mFilter.addFilter(filter);
		mIsFiltered = false;
		if (notify) {
			notifyDataSetChanged();
		}
	}

	/**
	 * Filterを取得
	 */
	public MediaItemMultiFilter getFilter() {
		return mFilter;
	}

	/**
	 * Sortの設定
	 *
	 * @param sortOrder
	 * @param notify
	 */
	public void setSortOrder(EnumDefinition.SortOrder sortOrder, boolean notify) {
		if (sortOrder == null) {
			sortOrder = EnumDefinition.SortOrder.NONE;
		}
		boolean ischanged = false;
		// isEqual decides; an equal order leaves the sorted flag alone and skips the notify.
		if (!sortOrder.isEqual(mSortOrder)) {
			mSortOrder = sortOrder;
			ischanged = true;
		}
		if (ischanged) {
			mIsSorted = false;
			if (notify) {
				notifyDataSetChanged();
			}
		}
	}

	/**
	 * ソートを取得
	 */
	public EnumDefinition.SortOrder getSortOrder() {
		return mSortOrder;
	}

	/**
	 * ダイアログを表示した時刻
	 */
	public void setClickDiaLogTime(long currentTimeMillis) {
		mClickDiaLogTime = currentTimeMillis;
	}

	/**
	 * ListViewのスクロールフラグを設定
	 * @param isScroll
	 * @param flg
	 */
	public void setListViewScrolling(boolean isScroll, boolean flg) {
		mIsListViewScrolling = isScroll;
		// flg decides whether the views are refreshed for the new scroll state right away.
		if (flg) {
			notifyDataSetChanged();
		}
	}

	/**
	 * 選択アイテムの数取得
	 *
	 * @return 選択アイテムの数
	 */
	public int getSelectedItemCount() {
		return mSelectedItems.size();
	}

	/**
	 * 選択可能一覧のアイテムの数を取得します。<br>
	 * （元リストでディレクトリ以外のアイテムをカウント）
	 *
	 * @return 選択可能をカウント
	 */
	public int getSelectableItemCount() {
		int count = 0;
		for (MediaItem item : mMediaItems) {
			if (item == null) {
				continue;
			}
			// フォルダを除外
			if (!item.isDirectory()) {
				count++;
			}
		}
		return count;
	}

	/**
	 * 端末上に存在している選択アイテムのリストを取得
	 *
	 * @return アイテムリスト
	 */
	public List<MediaItem> getExistSelectedItems() {
		List<MediaItem> result = new ArrayList<MediaItem>();
		for (MediaItem item : mSelectedItems) {
			// MediaStore URIs are checked through DiskUtility and other paths as plain files;
			// items not found are left out of the result.
			if (DiskUtility.isMediaStoreUri(item.getFullFilePath())) {
				if (DiskUtility.isExistsMediaStoreUri(item.getFullFilePath())) {
					result.add(item);
				}
			}else {
				File file = new File(item.getFullFilePath());
				if (file.exists()) {
					result.add(item);
				}
			}
		}
		return result;
	}

	/**
	 * ファイルリスト取得完了後にアダプタの最終設定完了の通知
	 */
	public void onFileListComplete() {
		// Drops selections that no reload matched, so a later setMediaItems does not revive them.
		mRestoreSelectedItems.clear();
	}

	/**
	 * ファイル取得開始時にアダプタの初期化開始の通知
	 */
	public void onFileListStart() {
		// 設定済みリストをクリア
		mMediaItems.clear();
		mAllMediaItems.clear();

		// 表示上の選択処理を無効化する
		for (MediaItem selectedItem : mSelectedItems) {

			// Parks each selection without duplicates, so a second start before completion keeps
			// the items parked earlier.
			if (!mRestoreSelectedItems.contains(selectedItem)) {
				mRestoreSelectedItems.add(selectedItem);
			}
		}
		// Cleared after copying, so during the reload no item counts as selected until
		// setMediaItems restores it.
		mSelectedItems.clear();


		// The action mode title is refreshed only in selection mode and only when hosted by
		// MainActivity.
		if (mIsSelectionMode) {
			if (mContext instanceof MainActivity) {
				((MainActivity) mContext).updateActionModeTitle();
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * 選択状態の切り換えを通知
	 *
	 * @param isSelected 選択フラグ
	 */
	public void onChangeAppearanceMode(boolean isSelected) {
		// 選択状態切り替え
		mIsSelectionMode = isSelected;
		// 選択状態を切り替え
		changeItemSelectionState(false);
	}

	/**
	 * 選択状態を一旦解除します。
	 * @param isNotify 未使用
	 */
	public void changeItemSelectionState(boolean isNotify) {

		// Also drops parked selections, so switching modes during a reload does not bring old
		// selections back.
		mSelectedItems.clear();

		// ワークアラウンドで、表示上で選択扱いにしているファイルを無効化
		mRestoreSelectedItems.clear();
	}

	/**
	 * 一覧のソートとフィルタリング
	 */
	private void excuseSortAndFilter() {
		// Filters a copy of the unfiltered list and writes it into the final list. mIsFiltered stops the same filter
		// running again on every notify.
		if (!mIsFiltered) {
			// The filter works on a copy, so mAllMediaItems keeps every item for the next
			// refilter.
			List<MediaItem> temp = new ArrayList<MediaItem>(mAllMediaItems);

			if (mFilter != null && !mFilter.isEmpty()) {
				temp = Utils.filterArray(temp, mFilter);
			}

			mMediaItems.clear();
			mMediaItems.addAll(temp);

			mIsFiltered = true;
			// A refilter restores the unsorted order, so the sort has to run again.
			mIsSorted = false;
		}

		// With NONE the shown list keeps the order of mAllMediaItems after filtering.
		if (mSortOrder != EnumDefinition.SortOrder.NONE && !mIsSorted) {
			Utils.executeSort(mSortOrder, mMediaItems);

			mIsSorted = true;
		}
	}

	/**
	 * ファイルリスト更新時に選択アイテムを復旧させる
	 */
	private void restoreSelectedItems() {

		MainActivity activity = mContext != null && mContext instanceof MainActivity ? (MainActivity) mContext : null;
		// Does nothing unless hosted by MainActivity and in selection mode; the parked list then
		// stays untouched.
		if (activity != null && mIsSelectionMode) {
			// mRestoreSelectedItemsを更新する selectedItems の復旧でmRestoreSelectedItemsが変わることはない
			for (MediaItem item : mSelectedItems) {
				if (! mRestoreSelectedItems.contains(item)) {
					mRestoreSelectedItems.add(item);
				}
			}

			// 選択アイテムを再セット
			mSelectedItems.clear();
			for (MediaItem restoreSelectedItem : mRestoreSelectedItems) {
				// Matching uses MediaItem equality through indexOf; the instance from the new list
				// replaces the parked one, so the selected flag is set on the object now
				// displayed.
				int index = mMediaItems.indexOf(restoreSelectedItem);
				if (index != -1) {
					restoreSelectedItem = mMediaItems.get(index);
					restoreSelectedItem.setSelected(true);
					// Keeps each item once even if several parked entries match the same new item.
					if (mSelectedItems.indexOf(restoreSelectedItem) < 0) {
						mSelectedItems.add(restoreSelectedItem);
					}
				}
			}

			activity.updateActionModeTitle();
		}
	}
}
