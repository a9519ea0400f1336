/*
 * Shows the current item keys as a one-column list and opens the item the user taps.
 * onActivityCreated builds the list adapter from the base fragment's keys and group headers.
 * onResume reloads the sorter from the user's saved sort order. A tap outside selection mode sends
 * images and videos to FSLargeViewActivity, and hands other files to FSPreviewManager with a
 * download progress dialog.
 */
package jp.co.selletor.android.FlashAir.app;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;

import java.io.Serializable;

import jp.co.selletor.android.FlashAir.FSLargeViewActivity;
import jp.co.selletor.android.FlashAir.FSPreviewManager;
import jp.co.selletor.android.FlashAir.FSUiCommon;
import jp.co.selletor.android.FlashAir.FSUserConfigManager;
import jp.co.selletor.android.FlashAir.FSViewDefine;
import jp.co.selletor.android.FlashAir.R;
import jp.co.selletor.android.FlashAir.utility.FSArrayUtility;
import jp.co.selletor.android.FlashAir.utility.FSItemKey;
import jp.co.selletor.android.FlashAir.utility.filter.FSItemKeyCompositeFilter;
import jp.co.selletor.android.FlashAir.utility.filter.FSItemKeyExtensionFilter;
import jp.co.selletor.android.FlashAir.widget.FSBaseViewer;
import jp.co.selletor.android.FlashAir.widget.FSBaseViewerAdapter;

/**
 * リストビューワー Fragmentクラス<br>
 * リストビューワーを表示するFragmentです
 */
public class FSCategoryListViewerFragment extends FSBaseViewerFragment {

	// OPEN IN利用
	private FSProgressDialogFragment.FSProgressDialogFragmentListener mOpenInListener = null;
	/**
	 * Holds the value returned by FSPreviewManager.displayViewIntent for the last file opened
	 * outside the large view.
	 */
	private Drawable mDrawable = null;

	public static FSCategoryListViewerFragment newInstance() {
		FSCategoryListViewerFragment instance = new FSCategoryListViewerFragment();
		return instance;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The thumbnail flag is read with the grid fragment's argument key, so whoever sets the
		// arguments must use that constant.
		boolean isSquare = getArguments().getBoolean(FSCategoryGridViewerFragment.ARG_SQUARE_THUMBNAIL);

		// Unlike the grid, the layouts are fixed list layouts and the column count is fixed at 1,
		// so no column state is saved.
		FSBaseViewerAdapter adapter = new FSBaseViewerAdapter.Builder()
		.addLayoutResource(FSBaseViewerAdapter.AppearanceMode.NORMAL_MODE, R.layout.list_viewer_cell, R.layout.list_viewer_header)
		.addLayoutResource(FSBaseViewerAdapter.AppearanceMode.SELECTION_MODE, R.layout.list_viewer_cell_selection, R.layout.list_viewer_header_selection)
		.setNumColumns(1) // リストは常に1列
		.setContent(getItemKeys(), getGroupHeaders())
		.setThumbnailType(isSquare)
		.create(getActivity());

		setBaseViewerAdapter(adapter);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The sorter is rebuilt on every resume, so a sort order changed in the user settings
		// takes effect when the fragment comes back to the foreground.
		setSorter(FSArrayUtility.getComparator(FSUserConfigManager.getSortOrder(getActivity())));
	}

	@Override
	public void onCellClick(FSBaseViewer parent, View view, int position, long id) {
		super.onCellClick(parent, view, position, id);

		if (!parent.isSelectionMode()) {
			// 選択モードでない場合

			if (isCellClickable() == false) {
				return;
			}

			// Taps past the end of the key list are ignored.
			if(getItemKeys().size() > position) {
				FSItemKey key = getItemKeys().get(position);
				if (FSUiCommon.isImage(key) || FSUiCommon.isVideo(key)) {
					// イメージかムービーを開いたときは、ラージビューを起動
					Intent intent = new Intent(getActivity().getBaseContext(), FSLargeViewActivity.class);
					// The large view gets the tapped key, the current filter combined with the
					// photo/movie extension filter, and the current sorter.
					intent.putExtra("itemKey", key);
					// 写真・動画をリストに含める
					intent.putExtra("filter", new FSItemKeyCompositeFilter(
                            getFilter(),
                            new FSItemKeyExtensionFilter(FSUserConfigManager.getCategory(FSViewDefine.DefaultCategory.PHOTO_MOVIE.ordinal()).getExtensionsList())
                    ));
					// ソート順を指定
					intent.putExtra("sorter", (Serializable) getSorter());
					startActivityForResult(intent, 0);
				} else {
					// それ以外はダウンロードして外部アプリで開く
					FSProgressDialogFragment dialogFragment = createDownloadProgressDialog("downloadModalProgressDialog");

					// The single file being opened fills the remaining count of the
					// download_left_text format string, and the size message starts at 0 of the
					// key's size.
					String totalDownloadFiles = String.format(getString(R.string.download_left_text), 1);
					dialogFragment.setProgressMessage(totalDownloadFiles);
					dialogFragment.setProgress(0);
					dialogFragment.setSizeMessage(0, key.getSize());
					dialogFragment.setFileName(key.getName());

					dialogFragment.show(getFragmentManager(), "downloadModalProgressDialog");
					mOpenInListener = new FSProgressDialogFragment.FSProgressDialogFragmentListener() {

						@Override
						public void onProgressDialogEvent(int id) {
							// Only event id 2 cancels the preview download.
							if(id == 2) {
								FSPreviewManager.cancelPreviewFiles();
							}
						}
					};
					// The preview manager receives the dialog and the listener, and drives the
					// download and the open of this key.
					mDrawable = FSPreviewManager.displayViewIntent(getActivity(), dialogFragment, mOpenInListener, key);
				}
			}
		}
	}

}
