package jp.co.selletor.android.FlashAir.fragment;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import java.util.List;

import jp.co.selletor.android.FlashAir.activity.MainActivity;
import jp.co.selletor.android.FlashAir.adapter.BaseListAdapter;
import jp.co.selletor.android.FlashAir.adapter.FolderCategoryListAdapter;
import jp.co.selletor.android.FlashAir.manager.ApplicationSettingManager;
import jp.co.selletor.android.FlashAir.manager.EnumDefinition;
import jp.co.selletor.android.FlashAir.manager.ResourceManager;
import jp.co.selletor.android.FlashAir.manager.filter.MediaItemDirectoryFilter;
import jp.co.selletor.android.FlashAir.manager.filter.MediaItemModeFilter;
import jp.co.selletor.android.FlashAir.manager.filter.MediaItemMultiFilter;
import jp.co.selletor.android.FlashAir.model.MediaItem;

/**
 * Lists the contents of one folder, given as a MediaItem under CURRENT_DIRECTORY in the arguments.
 */
public class FolderCategoryFragment extends BaseCategoryFragment {

	private static final String TAG = FolderCategoryFragment.class
			.getSimpleName();

	public static final String CURRENT_DIRECTORY = "currentDirectory";

	private MediaItem mCurrentDirectoryItem;

	public static FolderCategoryFragment newInstance() {
		FolderCategoryFragment fragment = new FolderCategoryFragment();
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			// Without arguments the directory stays null, and getFileList and onRefreshFileList
			// then do nothing.
			mCurrentDirectoryItem = (MediaItem) args
					.getSerializable(CURRENT_DIRECTORY);
		}

	}

	/**
	 * Updates the FilterOptions and retrieves the FileList.
	 */
	@Override
	public void onResume() {
		
		if (mListAdapter != null) {

			// The filter is rebuilt before the fetch so a switch-mode change is applied to the
			// list.
			mListAdapter.setFilter(getNewFilter(), false);
		}

		if (mMainAct != null) {
			
			Fragment currFrag = mMainAct.getCurrentFragment();

			// A different FolderCategoryFragment being current means this one does not fetch; the
			// fetch happens when this fragment is current or the current one is of another type.
			if (currFrag instanceof FolderCategoryFragment &&  currFrag != this){
				// another FolderCategoryFragment is current, nothing to do
			}
			else{
				EnumDefinition.SwitchMode switchMode = mMainAct.getCurrentSwitchMode();
				boolean selectionmode = (mMainAct.getCurrentAppearanceMode() == MainActivity.AppearanceMode.SELECTION_MODE);
				
				getFileList(false, switchMode,selectionmode);
			}
		}
		super.onResume();
	}

	/**
	 * Refresh the FileList Filter and retrieves the FileList.
	 * 
	 *  @param refresh
	 *            if true the Timestamp in the Cache will be ignored.
	 *  @param targetMode
	 *            the SwitchMode that will be used to refresh the File List.
	 *  @param selectionmode refresh list in selection mode or not
	 */
	@Override
	public void onRefreshFileList(boolean refresh, EnumDefinition.SwitchMode targetMode, boolean selectionmode, boolean keepSelected) {
		
		super.onRefreshFileList(refresh, targetMode, selectionmode, keepSelected);
		if (mMainAct != null && mCurrentDirectoryItem != null && mListAdapter != null) {
			
			if (refresh) {
				if (targetMode == EnumDefinition.SwitchMode.DEVICE) {
					// On a forced refresh only DEVICE mode drops the cached device folder list;
					// other modes keep theirs.
					ResourceManager.INSTANCE.resetDeviceFolderList();
				}
			}
			// Rebuilding the filter may move the directory to the current mode's root before the
			// fetch below.
			mListAdapter.setFilter(getNewFilter(), false);

			getFileList(refresh, targetMode, selectionmode);
		}

	}

	/**
	 * Retrieves the FileList within the FolderItem either from the cache or the
	 * FlashAir or the Device.
	 * 
	 * @param refresh
	 *            if true the Timestamp in the Cache will be ignored.
	 * 
	 */
	@Override
	protected void getFileList(boolean refresh, EnumDefinition.SwitchMode mode, boolean selectionmode) {
		
		if (mMainAct != null && mCurrentDirectoryItem != null
				&& mListAdapter != null) {

			// Device directories are loaded here; every other mode or item goes to the base class.
			if (mCurrentDirectoryItem.isDirectory() && mode == EnumDefinition.SwitchMode.DEVICE) {
				if (refresh
						|| !ResourceManager.INSTANCE.isFolderLoadedFileList(mCurrentDirectoryItem)) {
					// Cleared first so entries from an earlier load are not mixed into the new
					// list.
					ResourceManager.INSTANCE.clearListForFolderItem(mCurrentDirectoryItem);
					ResourceManager.INSTANCE.getFileList(mCurrentDirectoryItem);
				} else {
					// Already loaded and no refresh requested: the previously loaded device list
					// is reused without reloading.
					updateAdapterData(ResourceManager.INSTANCE.getOldFolderDeviceFileList());

				}
			} else {
				super.getFileList(refresh, mode,selectionmode);
			}

		}

	}
	
	@Override
	public void onStop() {
		
		super.onStop();
		
		// save current scroller position
		mScrollBackToPositionMainScreen = mListView.getFirstVisiblePosition();
		View v = mListView.getChildAt(0);
		// An empty list has no child, so the offset falls back to 0.
		mScrollBackTopMainScreen = (v == null) ? 0 : (v.getTop() - mListView.getPaddingTop());
	}

	/**
	 * Updates and return the new FilterOptions.
	 *
	 * @return MediaItemFilter a new MediaItemMultiFilter.
	 */
	private MediaItemMultiFilter getNewFilter() {

		
		if (mMainAct != null) {
			// A directory from another switch mode is replaced by the root folder of the current
			// mode, so the filter never pairs a folder with the wrong mode.
			if (mCurrentDirectoryItem != null
					&& (mCurrentDirectoryItem.getItemMode() != mMainAct
							.getCurrentSwitchMode())) {
				mCurrentDirectoryItem = mMainAct
						.getCurrentFolderRootItem();
			}
		}

		MediaItemMultiFilter filter = new MediaItemMultiFilter();
		// Combines the directory filter with a filter on the current switch mode.
		filter.addFilter(new MediaItemDirectoryFilter(mCurrentDirectoryItem));
		filter.addFilter(new MediaItemModeFilter(mMainAct.getCurrentSwitchMode()));
		return filter;
	}

	/**
	 * Creates and returns a new FolderCategoryListAdapter.
	 * 
	 * @param contentList
	 *            List instance that represents the content list of the
	 *            ListAdapter
	 *@return FolderCategoryListAdapter that is used to display the FolderList of the FolderCategory
	 */
	@Override
	protected BaseListAdapter getAdapterInitialization(List<MediaItem> contentList) {
		// Items are ordered by the sort order saved in the application settings.
		BaseListAdapter baseListAdapter = new FolderCategoryListAdapter(mMainAct, contentList,
                ApplicationSettingManager.getSortOrder(mMainAct), null);
		return baseListAdapter;
	}

}
