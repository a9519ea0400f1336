/*
 * Shows the filtered, sorted and grouped item keys as a multi-column grid and opens the item the
 * user taps. A factory method stores the filter, sorter, grouper, thumbnail shape and layout ids
 * in the argument Bundle, and the column count in a field. onActivityCreated reads these back,
 * restores the column count after recreation, and builds the adapter with the Builder. A tap
 * outside selection mode sends images and videos to FSLargeViewActivity. Any other file gets a
 * progress dialog and is handed to FSPreviewManager.displayViewIntent.
 */
package jp.co.selletor.android.FlashAir.app;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;

import java.io.Serializable;
import java.util.Comparator;

import jp.co.selletor.android.FlashAir.FSLargeViewActivity;
import jp.co.selletor.android.FlashAir.FSPreviewManager;
import jp.co.selletor.android.FlashAir.FSUiCommon;
import jp.co.selletor.android.FlashAir.FSUserConfigManager;
import jp.co.selletor.android.FlashAir.FSViewDefine;
import jp.co.selletor.android.FlashAir.R;
import jp.co.selletor.android.FlashAir.utility.FSItemKey;
import jp.co.selletor.android.FlashAir.utility.filter.FSItemKeyCompositeFilter;
import jp.co.selletor.android.FlashAir.utility.filter.FSItemKeyExtensionFilter;
import jp.co.selletor.android.FlashAir.utility.filter.FSItemKeyFilter;
import jp.co.selletor.android.FlashAir.widget.FSBaseViewer;
import jp.co.selletor.android.FlashAir.widget.FSBaseViewerAdapter;

/**
 * グリッドビューワー Fragmentクラス<br>
 * グリッドビューワーを表示するFragmentです
 */
public class FSCategoryGridViewerFragment extends FSBaseViewerFragment {

	/** 引数・状態保存のキー **/
	public static final String ARG_NORMAL_MODE_RESOURCE_IDS = "normalModeResourceIds";
	public static final String ARG_SELECTION_MODE_RESOURCE_IDS = "selectionModeResourceIds";
	public static final String ARG_SQUARE_THUMBNAIL = "square";
	/**
	 * The column count is kept only in saved state, never in the arguments, so it survives
	 * recreation only through onSaveInstanceState.
	 */
	public static final String STATE_NUM_COLUMNS = "numColumns";

	/** 列数 */
	private int mNumColumns = 4;

	// OPEN IN利用
	private FSProgressDialogFragment.FSProgressDialogFragmentListener mOpenInListener = null;
	/**
	 * Holds the value returned by FSPreviewManager.displayViewIntent for the last file opened
	 * outside the large view.
	 */
	private Drawable mDrawable = null;

	/**
	 * Each resource-id array must have the cell layout at index 0 and the section header layout at
	 * index 1, because onActivityCreated reads exactly those two indexes.
	 */
	public static FSCategoryGridViewerFragment newInstance(
            FSItemKeyFilter filter, Comparator<FSItemKey> sorter, Comparator<FSItemKey> grouper,
            int columnNum, boolean isSquareNail,
            int[] normalModeResourceIds, int[] selectionModeResourceIds
    ) {
		Bundle args = new Bundle();
		args.putSerializable("filter", filter);
		// These casts throw ClassCastException if the comparator does not implement Serializable,
		// so only serializable comparators can be passed in.
		args.putSerializable("sorter", (Serializable) sorter);
		args.putSerializable("grouper", (Serializable) grouper);
		args.putBoolean(ARG_SQUARE_THUMBNAIL, isSquareNail);
		args.putIntArray(ARG_NORMAL_MODE_RESOURCE_IDS, normalModeResourceIds);
		args.putIntArray(ARG_SELECTION_MODE_RESOURCE_IDS, selectionModeResourceIds);

		FSCategoryGridViewerFragment instance = new FSCategoryGridViewerFragment();
		instance.setArguments(args);
		// The column count goes straight into the field rather than the Bundle, so a fragment
		// recreated by the system starts from the default of 4 until saved state restores it.
		instance.mNumColumns = columnNum;
		return instance;
	}

	/**
	 * デフォルトのレイアウトリソースIDを使用してインスタンスを生成します<br>
	 * {@link #newInstance(FSItemKeyFilter, Comparator, Comparator, int, boolean, int[], int[])}
	 */
	public static FSCategoryGridViewerFragment newInstance(
            FSItemKeyFilter filter, Comparator<FSItemKey> sorter, Comparator<FSItemKey> grouper,
            int columnNum, boolean isSquareNail
    ) {
		Bundle args = new Bundle();
		args.putSerializable("filter", filter);
		args.putSerializable("sorter", (Serializable) sorter);
		args.putSerializable("grouper", (Serializable) grouper);
		args.putBoolean(ARG_SQUARE_THUMBNAIL, isSquareNail);
		// The default layouts keep the cell-then-header order that onActivityCreated expects.
		int[] normalModeResourceIds = {
				R.layout.grid_viewer_cell,	// グリッドセルの表示
				R.layout.grid_viewer_header	// セクションヘッダーの表示
		};
		int[] selectionModeResourceIds = {
				R.layout.grid_viewer_cell_selection,	// グリッドセルの表示
				R.layout.grid_viewer_header_selection	// セクションヘッダーの表示
		};
		args.putIntArray(ARG_NORMAL_MODE_RESOURCE_IDS, normalModeResourceIds);
		args.putIntArray(ARG_SELECTION_MODE_RESOURCE_IDS, selectionModeResourceIds);

		FSCategoryGridViewerFragment instance = new FSCategoryGridViewerFragment();
		instance.setArguments(args);
		instance.mNumColumns = columnNum;
		return instance;
	}

	/**
	 * 列数の設定
	 *
	 * @param numColumns 列数
	 */
	public void setNumberOfColumns(int numColumns) {
		// The viewer and its adapter must already exist, so this only works after
		// onActivityCreated. The field is updated as well so the next onSaveInstanceState stores
		// the new count.
		FSBaseViewerAdapter adapter = getBaseViewer().getBaseViewerAdapter();
		adapter.setNumberOfColumns(numColumns);
		mNumColumns = numColumns;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The superclass saves its state first, then the current column count is added under
		// STATE_NUM_COLUMNS.
		super.onSaveInstanceState(outState);
		// 列数の保持
		outState.putInt(STATE_NUM_COLUMNS, mNumColumns);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// アダプターをビルダーで作って設定
		int[] normalModeResourceIds = getArguments().getIntArray(ARG_NORMAL_MODE_RESOURCE_IDS);
		int[] selectionModeResourceIds = getArguments().getIntArray(ARG_SELECTION_MODE_RESOURCE_IDS);

		// The square flag is false when the arguments do not contain it.
		boolean isSquare = getArguments().getBoolean(ARG_SQUARE_THUMBNAIL);

		// 列数の復元
		if (savedInstanceState != null) {
			// Saved state takes priority over the factory value. For example, after a switch to 3
			// columns and a rotation, the new instance starts at 4 and is set back to 3 here.
			mNumColumns = savedInstanceState.getInt(STATE_NUM_COLUMNS);
		}

		// The adapter gets the cell and header pair for each appearance mode, plus the current
		// keys and group headers from the base fragment.
		FSBaseViewerAdapter adapter = new FSBaseViewerAdapter.Builder()
		.addLayoutResource(FSBaseViewerAdapter.AppearanceMode.NORMAL_MODE, normalModeResourceIds[0], normalModeResourceIds[1])
		.addLayoutResource(FSBaseViewerAdapter.AppearanceMode.SELECTION_MODE, selectionModeResourceIds[0], selectionModeResourceIds[1])
		.setContent(getItemKeys(), getGroupHeaders())
		.setThumbnailType(isSquare)
		.setNumColumns(mNumColumns)
		.create(getActivity());

		setBaseViewerAdapter(adapter);
	}

	@Override
	public void onCellClick(FSBaseViewer parent, View view, int position, long id) {
		super.onCellClick(parent, view, position, id);
		// In selection mode the superclass call above is the only reaction to a tap.
		if(parent.isSelectionMode() == false) {
			// 選択モードでない場合
			if (isCellClickable() == false) {
				return;
			}

			// Positions at or past the end of the key list are ignored; with 5 keys, position 5
			// does nothing.
			if(getItemKeys().size() > position) {
				FSItemKey key = getItemKeys().get(position);
				if (FSUiCommon.isImage(key) || FSUiCommon.isVideo(key)) {
					// イメージかムービーを開いたときは、ラージビューを起動
					Intent intent = new Intent(getActivity().getBaseContext(), FSLargeViewActivity.class);
					intent.putExtra("itemKey", key);
					// The large view gets the current filter combined with the extension list of
					// the photo/movie category, along with the sorter, so it can build its own
					// list of items.
					intent.putExtra("filter", new FSItemKeyCompositeFilter(
                            getFilter(),
                            new FSItemKeyExtensionFilter(FSUserConfigManager.getCategory(FSViewDefine.DefaultCategory.PHOTO_MOVIE.ordinal()).getExtensionsList())
                    ));
					intent.putExtra("sorter", (Serializable) getSorter());
					startActivityForResult(intent, 0);
				} else {
					// それ以外はダウンロードして外部アプリで開く
					FSProgressDialogFragment dialogFragment = createDownloadProgressDialog("downloadModalProgressDialog");

					// The single file being opened is inserted as the remaining count into the
					// download_left_text format string.
					String totalDownloadFiles = String.format(getString(R.string.download_left_text), 1);
					dialogFragment.setProgressMessage(totalDownloadFiles);
					dialogFragment.setProgress(0);
					// The size message starts at 0 of the key's full size.
					dialogFragment.setSizeMessage(0, key.getSize());
					dialogFragment.setFileName(key.getName());

					dialogFragment.show(getFragmentManager(), "downloadModalProgressDialog");
					mOpenInListener = new FSProgressDialogFragment.FSProgressDialogFragmentListener() {

						@Override
						public void onProgressDialogEvent(int id) {
							// Only event id 2 cancels the preview download; every other id is
							// ignored.
							if(id == 2) {
								FSPreviewManager.cancelPreviewFiles();
							}
						}
					};
					// The dialog and the listener are handed to the preview manager, which drives
					// the download of this key.
					mDrawable = FSPreviewManager.displayViewIntent(getActivity(), dialogFragment, mOpenInListener, key);
				}
			}
		}
	}

}
