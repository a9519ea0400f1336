/*
 * Lists the contents of one directory as a single-column list and lets the user step into
 * subfolders or open files. The current directory key is taken from saved state, or else from the
 * arguments. The list for that directory is requested from FSResourceManager on every resume and
 * every list refresh. Tapping a directory calls notifyCurrentDirectoryChanged. Images and videos
 * go to FSLargeViewActivity along with the thumbnail shape. Other files are downloaded through
 * FSPreviewManager under a progress dialog.
 */
package jp.co.selletor.android.FlashAir.app;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;

import java.io.Serializable;

import jp.co.selletor.android.FlashAir.FSLargeViewActivity;
import jp.co.selletor.android.FlashAir.FSPreviewManager;
import jp.co.selletor.android.FlashAir.FSResourceManager;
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
 * フォルダビューワー Fragmentクラス<br>
 * フォルダを指定してフォルダ内のファイルを一覧表示するFragmentです。
 */
public class FSFolderViewerFragment extends FSBaseViewerFragment {

	/**
	 * Serves as both the argument key and the saved-state key for the current directory.
	 */
	private static final String CURRENT_DIR_KEY = "currentDirectory";

	/** カレントディレクトリ **/
	private FSItemKey mCurrentDirectoryKey = null;

	/**
	 * Holds the value returned by FSPreviewManager.displayViewIntent for the last file opened
	 * outside the large view.
	 */
	private Drawable mDrawable = null;
	// OPEN IN利用
	private FSProgressDialogFragment.FSProgressDialogFragmentListener mOpenInListener = null;

	public static FSFolderViewerFragment newInstance() {
		FSFolderViewerFragment instance = new FSFolderViewerFragment();
		return instance;
	}

	public FSItemKey getCurrentDirectoryKey() {
		return mCurrentDirectoryKey;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The square-thumbnail flag uses the grid fragment's argument key; it is read here for the
		// adapter and again on tap for the large view.
		boolean isSquare = getArguments().getBoolean(FSCategoryGridViewerFragment.ARG_SQUARE_THUMBNAIL);

		FSBaseViewerAdapter adapter = new FSBaseViewerAdapter.Builder()
		.addLayoutResource(FSBaseViewerAdapter.AppearanceMode.NORMAL_MODE, R.layout.list_viewer_cell, R.layout.list_viewer_header)
		.addLayoutResource(FSBaseViewerAdapter.AppearanceMode.SELECTION_MODE, R.layout.list_viewer_cell_selection, R.layout.list_viewer_header_selection)
		.setNumColumns(1) // リストは常に1列
		.setContent(getItemKeys(), getGroupHeaders())
		.setThumbnailType(isSquare)
		.create(getActivity());

		setBaseViewerAdapter(adapter);

		// Saved state wins over arguments. If neither holds the key, the directory stays null, and
		// the assert catches that only when assertions are enabled.
		mCurrentDirectoryKey = null;
		if (savedInstanceState != null) {
			mCurrentDirectoryKey = (FSItemKey) savedInstanceState.getSerializable(CURRENT_DIR_KEY);
		} else {
			// savedInstanceState がnullの場合は、パラメータから指定
			Bundle argument = getArguments();
			if(getArguments() != null && argument.containsKey(CURRENT_DIR_KEY)) {
				mCurrentDirectoryKey = (FSItemKey) argument.getSerializable(CURRENT_DIR_KEY);
			}
		}
		assert mCurrentDirectoryKey != null;

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// 現在表示しているフォルダの保持
		outState.putSerializable(CURRENT_DIR_KEY, mCurrentDirectoryKey);
	}

	@Override
	public void onResume() {
		super.onResume();
		setSorter(FSArrayUtility.getComparator(FSUserConfigManager.getSortOrder(getActivity())));
		// Each resume asks FSResourceManager for the current directory's file list, after the
		// sorter has been reloaded from user settings.
		FSResourceManager.getInstance().getFileList(mCurrentDirectoryKey);
	}

	@Override
	public void onCellClick(FSBaseViewer parent, View view, int position, long id) {
		super.onCellClick(parent, view, position, id);

		if(parent.isSelectionMode() == false) {
			// 選択モードでない場合

			if (isCellClickable() == false) {
				return;
			}

			if(getItemKeys().size() > position) {
				FSItemKey key = getItemKeys().get(position);
				// Directories are checked before the image and video test, so a folder never opens
				// in the large view.
				if (key.isDirectory() == true) {
					notifyCurrentDirectoryChanged(key);
				} else if (FSUiCommon.isImage(key) || FSUiCommon.isVideo(key)) {
					// イメージかムービーを開いたときは、ラージビューを起動
					Intent intent = new Intent(getActivity().getBaseContext(), FSLargeViewActivity.class);
					// Besides the key, filter and sorter, this intent also forwards the
					// square-thumbnail flag from the arguments, which the category fragments do
					// not pass.
					intent.putExtra("itemKey", key);

					// 写真・動画をリストに含める
					intent.putExtra("filter", new FSItemKeyCompositeFilter(
                            getFilter(),
                            new FSItemKeyExtensionFilter(FSUserConfigManager.getCategory(FSViewDefine.DefaultCategory.PHOTO_MOVIE.ordinal()).getExtensionsList())
                    ));
					// ソート順を指定
					intent.putExtra("sorter", (Serializable) getSorter());
					// サムネイルの形を指定
					intent.putExtra(FSCategoryGridViewerFragment.ARG_SQUARE_THUMBNAIL, getArguments().getBoolean(FSCategoryGridViewerFragment.ARG_SQUARE_THUMBNAIL));
					startActivityForResult(intent, 0);
				} else {
					// それ以外はダウンロードして外部アプリで開く
					FSProgressDialogFragment dialogFragment = createDownloadProgressDialog("downloadModalProgressDialog");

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
					mDrawable = FSPreviewManager.displayViewIntent(getActivity(), dialogFragment, mOpenInListener, key);
				}
			}
		}
	}

	/**
	 * Returns null for the tag downloadModalProgressDialog, so no dialog is built for opening a
	 * file. For any other tag it builds a dialog with close and cancel-download buttons.
	 */
	protected FSProgressDialogFragment createOpenInProgressDialog(String tag) {

		FSProgressDialogFragment dialogFragment = null;

		// 開く時のダイアログは表示しない
		if(tag.equals("downloadModalProgressDialog")) {
			return dialogFragment;
		}

		String upDownStr = getString(R.string.dialog_button_close);
		String cancelStr = getString(R.string.dialog_button_cancel_download);
		dialogFragment= FSProgressDialogFragment.newInstance(tag);
		dialogFragment.setNeutralButtonText(upDownStr);
		dialogFragment.setNegativeButtonText(cancelStr);
		// The progress range is 0 to 10000.
		dialogFragment.setMax(10000);
		return dialogFragment;
	}

	/**
	 * フォルダ内の表示リストの更新イベント
	 */
	@Override
	protected void onItemListRefresh() {
		super.onItemListRefresh();
		// After the superclass handles the refresh, the list for the same current directory is
		// requested again.
		FSResourceManager.getInstance().getFileList(mCurrentDirectoryKey);
	}

}
