/*
 * Lays out media items as a grid inside a list, where each list row is either a group header or a
 * row of up to mNumberOfColumns items. mHeaders stores the cumulative item count at the end of
 * each group, so [5, 12] means group 0 is items 0–4 and group 1 is items 5–11. onDataRowChanged
 * turns those boundaries into the row total that getCount reports. convertListPositionToRowInfo
 * walks the same boundaries to map a list position to a header or an item slice, and getView uses
 * that type to pick the subclass's header or row view. Both walks apply the same two-row caps, so
 * the row total and the positions it maps stay in step.
 */
package jp.co.selletor.android.FlashAir.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import jp.co.selletor.android.FlashAir.manager.ApplicationSettingManager;
import jp.co.selletor.android.FlashAir.manager.EnumDefinition;
import jp.co.selletor.android.FlashAir.manager.Utils;
import jp.co.selletor.android.FlashAir.manager.filter.MediaItemMultiFilter;
import jp.co.selletor.android.FlashAir.model.MediaItem;

public abstract class BaseGroupListAdapter extends BaseListAdapter {
	private static final String TAG = BaseGroupListAdapter.class.getSimpleName();

	/**
	 * 各グループ末尾までの累計アイテム数
	 */
	protected final List<Integer> mHeaders = new ArrayList<Integer>();
	/**
	 * ヘッダの「もっと見る」
	 */
	protected final List<MoreMode> mMoreModeOfHeader = new ArrayList<BaseGroupListAdapter.MoreMode>();

	/**
	 * 画面上に表示されるアイテムの種類
	 */
	protected static final class RowInfo {
		/**
		 * アイテムの種類
		 */
		int type;
		/**
		 * 表示されるグループ（日または年月）
		 */
		int group;
		/**
		 * 表示される行の先頭アイテムのインデックス
		 */
		int index;
		/**
		 * 表示される行のアイテム数
		 *     ※ヘッダーの場合は0
		 */
		int count;
	}

	/**
	 * モア表示選択
	 */
	protected enum MoreMode {
		/**
		 * なし
		 */
		NONE,
		/**
		 * もっと見る
		 */
		PART,
		/**
		 * 閉じる
		 */
		ALL,
	}

	/**
	 * 日別グループ設定
	 */
	protected boolean mIsDayMode = false;
	/**
	 * 表示列数
	 */
	protected int mNumberOfColumns = 0;
	/**
	 * 行数
	 */
	protected int mRowsCount = 0;
	/**
	 * サムネイルサイズ（mm）
	 */
	protected float mThumbnailSizeInMilli = Utils.getThumbnailSizeInMillimeter(mContext);

	/**
	 * リストの値がLIMITになっているかどうか
	 */
	protected boolean mIsDisplayLimitItem = false;

	/**
	 * コンストラクタ
	 *
	 * @param context コンテキスト
	 * @param targets MediaItemリスト
	 * @param sortType ソートタイプ
	 * @param filter フィルター
	 */
	public BaseGroupListAdapter(Context context, List<MediaItem> targets, EnumDefinition.SortOrder sortType, MediaItemMultiFilter filter) {
		// Field initializers such as mThumbnailSizeInMilli run after this super call, so mContext
		// is already assigned when the thumbnail size is read.
		super(context, targets, sortType, filter);
	}

	/**
	 * 指定位置のアイテムタイプを返します
	 */
	@Override
	public int getItemViewType(int position) {
		RowInfo info = getRowInfo(position);
		return info.type;
	}

	/**
	 * アイテム数を返します
	 */
	@Override
	public int getCount() {
		return mRowsCount;
	}

	/**
	 * 指定位置のビューを返します
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Type 0 marks a header row; any other type renders a media row.
		if (getItemViewType(position) == 0) {
			// ヘッダビュー取得
			return getHeaderView(position, convertView, parent);
		} else {
			// メディアビュー取得
			return getMediaRowView(position, convertView, parent);
		}
	}

	/**
	 * タイプ数を返します
	 */
	@Override
	public int getViewTypeCount() {
		// Two view types, header and media row, matching the 0 and 1 values that
		// convertListPositionToRowInfo assigns.
		return 2;
	}

	/**
	 * 指定位置のタイプ情報を取得します
	 *
	 * @param position 位置
	 * @return タイプ情報
	 */
	protected RowInfo getRowInfo(int position) {
		return convertListPositionToRowInfo(position);
	}

	/**
	 * リスト行数とアイテム情報を計算します
	 */
	protected void onDataRowChanged() {

		// 表示列数更新
		mNumberOfColumns = Utils.calculateNumberOfColumnsFromMillimeters((Activity) mContext, mThumbnailSizeInMilli);

		// ヘッダ対応のリストが有る場合
		if (mHeaders.size() > 0) {
			int rowsCount = 0;
			int hs = 0;
			for (int i = 0, liCountList = mHeaders.size(); i < liCountList; i++) {
				int he = mHeaders.get(i);
				// Ceiling division: with 3 columns and boundaries [5, 12], group 0 gives (5-0+2)/3
				// = 2 rows and group 1 gives (12-5+2)/3 = 3 rows; the column count is a divisor
				// here and must be at least 1.
				int rowCount = ((he - hs + mNumberOfColumns - 1) / mNumberOfColumns);

				if (mIsDayMode) {
					// In day mode each group is capped separately, at two rows when its mode is
					// PART; outside day mode mIsDisplayLimitItem caps every group.
					// mMoreModeOfHeader needs an entry for each header in day mode.
					if (mMoreModeOfHeader.get(i) == MoreMode.PART) {
						rowCount = Math.min(rowCount, 2);
					}
				} else if (mIsDisplayLimitItem) {
					rowCount = Math.min(rowCount, 2);
				}

				rowsCount += rowCount;
				hs = he;
			}
			// One extra row per header; the example above with no caps gives 2 + 3 + 2 = 7 rows.
			mRowsCount = rowsCount + mHeaders.size(); /* ヘッダの分 */
		} else {
			// Without headers the items fill rows straight through, e.g. 7 items in 3 columns give
			// 3 rows.
			mRowsCount = ((mMediaItems.size() + mNumberOfColumns - 1) / mNumberOfColumns);
		}
	}

	/**
	 * ヘッダ部のView取得
	 *
	 * @param position 位置
	 * @param convertView ConvertView
	 * @param parent Viewグループ
	 * @return View
	 */
	protected abstract View getHeaderView(int position, View convertView, ViewGroup parent);

	/**
	 * コンテンツ部のView取得
	 *
	 * @param position 位置
	 * @param convertView ConvertView
	 * @param parent Viewグループ
	 * @return View
	 */
	protected abstract View getMediaRowView(int position, View convertView, ViewGroup parent);

	/**
	 * 指定位置のタイプ情報を作成します
	 *
	 * @param position 位置
	 * @return タイプ情報
	 */
	private RowInfo convertListPositionToRowInfo(int position) {
		RowInfo ret = new RowInfo();

		// ヘッダーがない場合
		if ((mHeaders == null) || mHeaders.isEmpty()) {
			ret.type = 1;
			ret.group = 0;
			// Example: 7 items in 3 columns at position 2 give index 6 and count min(3, 1) = 1 for
			// the short last row.
			ret.index = position * mNumberOfColumns;
			ret.count = Math.min(mNumberOfColumns, mMediaItems.size() - ret.index);
			return ret;
		}

		int hs = 0;
		int prevHs = 0;
		int previous = 0;
		int prevPlace = 0;
		int cols = mNumberOfColumns;
		for (int i = 0, liCountList = mHeaders.size(); i < liCountList; i++) {
			int he = mHeaders.get(i);
			// Same ceiling and caps as onDataRowChanged, plus one row for the group's own header.
			int rowCount = ((he - hs + cols - 1) / cols);
			if (mIsDayMode) {
				if (mMoreModeOfHeader.get(i) != MoreMode.PART) {
					rowCount = rowCount + 1;
				} else {
					rowCount = Math.min(rowCount, 2) + 1;
				}
			} else if (mIsDisplayLimitItem) {
				rowCount = Math.min(rowCount, 2) + 1;
			} else {
				rowCount = rowCount + 1;
			}
			// place is the first position after this group; previous is the position of the
			// group's header.
			int place = previous + rowCount;
			if ((position >= previous) && (position < place)) {
				if (position == previous) {
					ret.type = 0;
					ret.group = i;
					ret.index = 0;
					ret.count = 0;
					return ret;
				}
				ret.type = 1;
				ret.group = i;
				// Example with [5, 12], 3 columns and no caps: group 0 takes positions 0–2 and
				// group 1 takes 3–6; position 5 gives index 5 + (5-3-1)*3 = 8 and count min(3,
				// 12-8) = 3, and position 6 gives index 11 and count 1.
				ret.index = hs + ((position - previous - 1) * cols);
				ret.count = Math.min(cols, he - 1 - ret.index + 1);
				return ret;
			}
			// prevHs and prevPlace keep the start item and header position of the group just
			// passed, for the case below where the position lies past every group.
			prevHs = hs;
			hs = he;
			prevPlace = previous;
			previous = place;
		}

		// 範囲外の位置は最後のグループの値を基準に計算する
		if (position == prevPlace) {
			ret.type = 0;
			ret.group = mHeaders.size();
			ret.index = 0;
			ret.count = 0;
			return ret;
		}
		ret.type = 1;
		ret.group = mHeaders.size();
		ret.index = prevHs + ((position - prevPlace - 1) * cols);
		ret.count = Math.min(cols, hs - ret.index);
		return ret;
	}

	/**
	 * リストに表示する1グループの最初のアイテムのインデックスを取得します。<br>
	 * または、ヘッダのリストがない場合は-1を返します。
	 *
	 * @param groupIndex グループのインデックス
	 * @return インデックス
	 */
	protected int getFirstItemIndexOfGroup(int groupIndex) {
		if (mHeaders != null) {
			if (groupIndex == 0) {
				return 0;
			} else {
				// Group g starts where group g-1 ended, so the boundary stored at g-1 is its first
				// item index.
				return mHeaders.get(groupIndex - 1).intValue();
			}
		} else {
			return -1;
		}
	}

	/**
	 * 指定グループ内にリストに表示し切れていないアイテムがあるかどうかを判定します。
	 *
	 * @param groupIndex グループのインデックス
	 * @return true:リストに表示し切れていないアイテムがある場合
	 */
	protected boolean isHasMoreItems(int groupIndex) {
		int remain = getRemainItemCount(groupIndex);
		// ソート順を取得
		int sort = ApplicationSettingManager.getSettingSort();

		// True only when the group holds more items than two full rows and the sort setting equals
		// 102.
		return remain > 0 && sort == 102;
	}

	/**
	 * <p>
	 * 指定グループのリストに表示されていないアイテムの数を取得します。
	 * <p>
	 * [注意] リストに2行（ヘッダ行は除く）を表示する構成を前提としています。
	 *
	 * @param groupIndex グループのインデックス
	 * @return 表示されていないアイテムの数
	 */
	protected int getRemainItemCount(int groupIndex) {
		int remain = getItemOfGroupCount(groupIndex);
		if (remain < 0) {
			return -1;
		}
		// Example: a group of 7 items in 3 columns leaves 7 - 6 = 1 item unseen; zero or less
		// means the group fits in two rows.
		return remain - (mNumberOfColumns * 2);
	}

	/**
	 * 指定グループに含まれるアイテムの数を取得します。
	 *
	 * @param groupIndex グループのインデックス
	 * @return アイテムの数（グループのインデックスが負の場合は-1）
	 */
	protected int getItemOfGroupCount(int groupIndex) {
		if (groupIndex < 0) {
			return -1;
		}
		int start = getFirstItemIndexOfGroup(groupIndex);
		// The end is the next group's start, i.e. mHeaders at groupIndex, so groupIndex must be
		// below the header count or the lookup fails.
		int end = getFirstItemIndexOfGroup(groupIndex + 1);
		return end - start;
	}
}
