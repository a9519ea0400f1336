/*
 * Folder view of the category list. In normal mode a tap opens a directory as the new current
 * folder, shows images and videos in the viewer, and hands any other file to startOpenInAction. In
 * selection mode taps fall back to CategoryListAdapter's selection toggling.
 */
package jp.co.selletor.android.FlashAir.adapter;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import java.util.List;

import jp.co.selletor.android.FlashAir.R;
import jp.co.selletor.android.FlashAir.activity.MainActivity;
import jp.co.selletor.android.FlashAir.manager.CacheManager;
import jp.co.selletor.android.FlashAir.manager.Constant;
import jp.co.selletor.android.FlashAir.manager.DiskUtility;
import jp.co.selletor.android.FlashAir.manager.EnumDefinition;
import jp.co.selletor.android.FlashAir.manager.Logger;
import jp.co.selletor.android.FlashAir.manager.filter.MediaItemExtensionFilter;
import jp.co.selletor.android.FlashAir.manager.filter.MediaItemModeFilter;
import jp.co.selletor.android.FlashAir.manager.filter.MediaItemMultiFilter;
import jp.co.selletor.android.FlashAir.model.MediaItem;
import jp.co.selletor.android.FlashAir.utils.FileUtils;

public class FolderCategoryListAdapter extends CategoryListAdapter {

    private static final String TAG = FolderCategoryListAdapter.class.getSimpleName();

    public FolderCategoryListAdapter(Context context, List<MediaItem> items, EnumDefinition
            .SortOrder sortOrder, MediaItemMultiFilter filter) {
        super(context, items, sortOrder, filter);
    }

    @Override
    protected void onItemClick(View view, int position) {
        // 非選択モード
        if (!mIsSelectionMode) {
            // Every normal-mode action goes through MainActivity, so nothing happens under any
            // other context.
            MainActivity mainActivity = null;
            if (mContext != null && (mContext instanceof MainActivity)) {
                mainActivity = (MainActivity) mContext;
            }
            if (mainActivity == null) {
                Logger.d(TAG, "mainActivity is null");
                return;
            }

            MediaItem mediaItem = getMediaItem(position);
            if (mediaItem == null) {
                return;
            }

            if (mediaItem.isDirectory()) {
                // Navigation is delegated to the activity, and the folder path is shown briefly as
                // feedback.
                mainActivity.onCurrentDirectoryChanged(mediaItem);
                Toast.makeText(mainActivity, mediaItem.getFullFilePath(), Toast.LENGTH_SHORT).show();

            } else if (FileUtils.isVideo(mediaItem.getFileName())||FileUtils.isImage(mediaItem.getFileName())) {
                // The viewer only starts when a cached copy exists or the storage has room for the
                // item.
                if(!isEnoughFreeSpace(mediaItem)){
                    Toast.makeText(mainActivity, mainActivity.getString(R.string.view_not_enough_free_space), Toast.LENGTH_SHORT).show();
                }else {
                    // The viewer's filter combines photo and video extensions, this adapter's own
                    // filter and the activity's current mode. The viewer therefore pages through
                    // only the media visible in this list.
                    mainActivity.startImageViewActivity(mediaItem,
                            new MediaItemMultiFilter().addFilter(new MediaItemExtensionFilter(Constant.PHOTO_VIDEO_TYPES))
                                    .addFilter(mFilter).addFilter(new MediaItemModeFilter(mainActivity.getCurrentSwitchMode())),
                            mainActivity.getSortOrder(), true);
                }
            } else {
                // 画像・動画以外は他のアプリで開く
                startOpenInAction(mediaItem);
            }
        } else {
            // 選択モード
            super.onItemClick(view, position);
        }
    }

    /***
     * 指定したプレビュー画像/動画のデータが空き容量を圧迫していないか判定する。</br>
     *      キャッシュフォルダ内にデータが存在すれば、そのデータは使い回すため判定不要。
     * @param item テスト対象データ
     * @return true ：空き容量が十分：キャッシュのデータも含む</br>
     *     　　false：空き容量が不足
     */
    private boolean isEnoughFreeSpace(MediaItem item){
        // An existing cache file is reused, so it needs no new space. Only items without a cached
        // copy are checked against free storage.
        return CacheManager.getCacheFile(item).exists() || DiskUtility.isEnoughStorageFreeSpace(null, item);
    }
}
