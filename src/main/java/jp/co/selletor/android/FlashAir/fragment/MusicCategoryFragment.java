/*
 * Shows the music category as a list of media items kept only when their extension is mp3, aac,
 * wav or aiff. The base category fragment calls getAdapterInitialization for its adapter, which
 * pairs that extension filter with the sort order saved in settings. After the activity is
 * created, and on each refresh request, the file list is read again through the base getFileList.
 * Selection mode is taken from the main activity's appearance mode.
 */
package jp.co.selletor.android.FlashAir.fragment;

import android.os.Bundle;

import java.util.List;

import jp.co.selletor.android.FlashAir.activity.MainActivity;
import jp.co.selletor.android.FlashAir.adapter.BaseListAdapter;
import jp.co.selletor.android.FlashAir.adapter.MusicCategoryListAdapter;
import jp.co.selletor.android.FlashAir.manager.ApplicationSettingManager;
import jp.co.selletor.android.FlashAir.manager.EnumDefinition;
import jp.co.selletor.android.FlashAir.manager.filter.MediaItemExtensionFilter;
import jp.co.selletor.android.FlashAir.manager.filter.MediaItemMultiFilter;
import jp.co.selletor.android.FlashAir.model.MediaItem;

public class MusicCategoryFragment extends BaseCategoryFragment
{

    // Variable
    private static final String[] mMusicTypes = "mp3,aac,wav,aiff".split(",", 0);

    // Create a new instance of MusicCategoryFragment
    public static MusicCategoryFragment newInstance()
    {
        return new MusicCategoryFragment();
    }

    // Override method

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Read file list if list adapter is not null
        if (mListAdapter != null)
        {
            // Only SELECTION_MODE counts as selection; any other appearance mode loads the list in
            // normal mode.
            boolean isSelectionMode = mMainAct.getCurrentAppearanceMode() == MainActivity.AppearanceMode.SELECTION_MODE ? true : false;

            getFileList(false, mMainAct.getCurrentSwitchMode(), isSelectionMode);
        }
    }

    @Override
    public void onRefreshFileList(boolean isBackground, EnumDefinition.SwitchMode switchMode, boolean isSelectionMode, boolean needClearData)
    {
        super.onRefreshFileList(isBackground, switchMode, isSelectionMode, needClearData);

        if (mMainAct != null && mListAdapter != null)
        {
            // Update sort order
            mListAdapter.setSortOrder(ApplicationSettingManager.getSortOrder(mMainAct), false);

            // Read file list
            getFileList(isBackground, switchMode, isSelectionMode);
        }
    }

    // Protected method

    @Override
    protected BaseListAdapter getAdapterInitialization(List<MediaItem> mediaItems)
    {
        MusicCategoryListAdapter musicListAdapter = new MusicCategoryListAdapter(mMainAct, mediaItems, 
                ApplicationSettingManager.getSortOrder(mMainAct),
                new MediaItemMultiFilter()
                .addFilter(new MediaItemExtensionFilter(mMusicTypes)));

        return musicListAdapter;
    }

}
