/*
 * Shows items in a grid whose adapter is built in onActivityCreated. The "photoshare" argument
 * picks the header layout, a 10 mm cell width sets the column count, and the "square" argument
 * sets the thumbnail type. Cell taps and long presses are ignored. Each visible header shows the
 * path of the first item in its group.
 */
package jp.co.selletor.android.FlashAir.app;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;

import jp.co.selletor.android.FlashAir.FSViewDefine;
import jp.co.selletor.android.FlashAir.R;
import jp.co.selletor.android.FlashAir.utility.FSItemKey;
import jp.co.selletor.android.FlashAir.utility.FSLog;
import jp.co.selletor.android.FlashAir.widget.FSBaseViewer;
import jp.co.selletor.android.FlashAir.widget.FSBaseViewerAdapter;

public class FSPhotoShareGridViewerFragment extends FSBaseViewerFragment {
	private FSItemKey mRootKey = null;
	private FSProgressDialogFragment.FSProgressDialogFragmentListener mOpenInListener = null;

	private Drawable mDrawable = null;

	public static FSPhotoShareGridViewerFragment newInstance() {
		FSPhotoShareGridViewerFragment fragment =
				new FSPhotoShareGridViewerFragment();
		return fragment;
	}

	public FSPhotoShareGridViewerFragment() {}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// newInstance sets no arguments, so the creator must supply "photoshare" and "square"
		// before the fragment is attached.
		int photoshareMode = getArguments().getInt("photoshare");

		int headerResourceId;
		// The value is compared with PhotoShareMode ordinals; any other value gets the plain
		// header.
		if (photoshareMode == FSViewDefine.PhotoShareMode.AVAILABLE.ordinal()) {
			headerResourceId = R.layout.grid_viewer_header_photoshare;
		} else if (photoshareMode == FSViewDefine.PhotoShareMode.ENABLED.ordinal()) {
			headerResourceId = R.layout.grid_viewer_header_photoshare_enabled;
		} else {
			headerResourceId = R.layout.grid_viewer_header;
		}

		boolean isSquare = getArguments().getBoolean("square");

		// Normal mode uses the header chosen above; selection mode has its own cell and header
		// layouts.
		setBaseViewerAdapter(new FSBaseViewerAdapter.Builder()
				.addLayoutResource(FSBaseViewerAdapter.AppearanceMode.NORMAL_MODE,
						R.layout.grid_viewer_cell, headerResourceId)
				.addLayoutResource(FSBaseViewerAdapter.AppearanceMode.SELECTION_MODE,
						R.layout.grid_viewer_cell_selection, R.layout.grid_viewer_header_selection)
				.setContent(getItemKeys(), getGroupHeaders())
				.setNumColumnsFromMillimeters(getActivity(), 10f)
				.setThumbnailType(isSquare)
				.create(getActivity()));
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onCellClick(FSBaseViewer parent, View view, int position, long id) {
		return;
	}

	@Override
	public boolean onCellLongClick(FSBaseViewer parent, View view, int position, long id) {
		// Returning false leaves the long press unconsumed.
		return false;
	}

	@Override
	public void onCellVisible(FSBaseViewer parent, View view, int position, long id) {
		super.onCellVisible(parent, view, position, id);
	}

	@Override
	public void onHeaderVisible(FSBaseViewer parent, View view, int position, long id) {
		FSLog.d("onHeaderVisible:" + position + " id:" + id);

		FSBaseViewerAdapter adapter = parent.getBaseViewerAdapter();
		// Maps the header position to the first item index of its group and shows that item's
		// path. The text is set only when the item exists and the holder has text1.
		Integer firstIndex = adapter.getGroupFirstIndex(position);
		FSBaseViewerAdapter.HeaderViewHolder holder = adapter.getHeaderViewHolder(view);
		FSItemKey itemKey = adapter.getItemKey(firstIndex);
		if (itemKey != null) {
			FSLog.d(itemKey.getPath());
			if (holder.text1 != null) {
				holder.text1.setText(itemKey.getPath());
			}
		}
	}
}
