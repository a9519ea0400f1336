/*
 * Supplies the ViewPager with one fragment per MediaItem: a video page for video file names and an
 * image page otherwise. It also tracks which page is current so that only that page loads its
 * preview. setPrimaryItem deselects the previous page, then marks the new one current and starts
 * its preview. onDataChanged drops the tracked page, and getItemPosition returns POSITION_NONE, so
 * every page is rebuilt after a data change. The reload methods act only on the tracked page.
 */
package jp.co.selletor.android.FlashAir.adapter;

import android.net.Uri;
import android.provider.DocumentsContract;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.List;

import jp.co.selletor.android.FlashAir.FlashAirApplication;
import jp.co.selletor.android.FlashAir.dialog.ErrorDialog;
import jp.co.selletor.android.FlashAir.fragment.ImagePageFragment;
import jp.co.selletor.android.FlashAir.fragment.VideoPageFragment;
import jp.co.selletor.android.FlashAir.manager.Logger;
import jp.co.selletor.android.FlashAir.manager.UICommon;
import jp.co.selletor.android.FlashAir.model.MediaItem;
import jp.co.selletor.android.FlashAir.utils.FileUtils;

/**
 * 各種メディアファイルを表示するViewPager用Adapter
 */
public class MediaViewPagerAdapter extends FragmentStatePagerAdapter {

    private static final String TAG = MediaViewPagerAdapter.class.getSimpleName();
    private List<MediaItem> mMediaItems;
    private MediaPageInterface mCurrentSelectedPage;
    private MediaItem mCurrentSelectedItem;

    /**
     * コンストラクタ
     *
     * @param fm ViewPagerのFragmentManager
     * @param mediaItems メディアアイテム
     */
    public MediaViewPagerAdapter(FragmentManager fm, List<MediaItem> mediaItems) {
        super(fm);
        // A null or empty list is stored as null, which getCount reports as zero pages.
        if (mediaItems != null && mediaItems.size() != 0) {
            mMediaItems = mediaItems;
        }
    }

    @Override
    public int getCount() {
        if (mMediaItems == null) {
            return 0;
        } else {
            return mMediaItems.size();
        }
    }

    @Override
    public Fragment getItem(int position) {
        if (mMediaItems == null) {
            return null;
        }
        MediaItem item = mMediaItems.get(position);
        if (FileUtils.isVideo(item.getFileName())) {
            return VideoPageFragment.newInstance(item);
        } else {
            return ImagePageFragment.newInstance(item);
        }
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        // A position beyond the list is ignored, which can happen while the data is being
        // replaced.
        if (mMediaItems != null && position < mMediaItems.size()) {
            MediaItem item = mMediaItems.get(position);
            // 現在と同様のものを選択した場合、何もしない。
            if ((item == mCurrentSelectedItem) && (object == mCurrentSelectedPage)) {
                return;
            }

            // Only fragments that implement MediaPageInterface can be selected.
            if (!(object instanceof Fragment) || !(object instanceof MediaPageInterface)) {
                return;
            }

            Fragment fragment = (Fragment) object;

            // A page that is not yet visible is left unselected. A later call selects it once it
            // is shown, so its preview is not loaded early.
            if (!fragment.isVisible()) {
                return;
            }

            // The previous page is told it lost focus before the new one is marked current. This
            // lets it stop its own work first.
            if (mCurrentSelectedPage != null) {
                // 選択状態を解除
                mCurrentSelectedPage.onPageUnselected();
                mCurrentSelectedPage.setCurrentFragment(false);
                Logger.d(TAG, String.format("onPageUnselected() item: %s",
                        mCurrentSelectedItem.getFileName()));
            }

            // 選択状態に設定
            mCurrentSelectedPage = (MediaPageInterface) object;
            mCurrentSelectedItem = item;
            // An error dialog left open from the previous page is closed before the new page
            // loads.
            ErrorDialog.closeDialog();
            mCurrentSelectedPage.setCurrentFragment(true);
            mCurrentSelectedPage.loadPreviewFile();
            Logger.d(TAG, String.format("onPageSelected() item: %s",
                    mCurrentSelectedItem.getFileName()));
        }
    }

    /**
     * アダプターのデータを変更する際に呼ぶ
     */
    public void onDataChanged() {
        // Forgetting the page keeps the next selection from calling into a fragment that the
        // rebuild may discard. It also stops the same-page check from skipping reselection.
        mCurrentSelectedPage = null;
        notifyDataSetChanged();
    }

    /**
     * 現在のアイテムをリロード
     */
    public void reloadCurrentPage() {
        // Both page types reload their thumbnail and preview, but only while their fragment exists
        // and is visible.
        if (mCurrentSelectedPage != null) {
            if (mCurrentSelectedPage instanceof ImagePageFragment) {
                ImagePageFragment imagePageFragment = (ImagePageFragment) mCurrentSelectedPage;
                if (UICommon.isFragmentInvisible(imagePageFragment)) {
                    Logger.d(TAG, "imagePageFragment is not exist or invisible");
                    return;
                }
                if (imagePageFragment.isVisible()) {
                    mCurrentSelectedPage.loadThumbnail();
                    mCurrentSelectedPage.loadPreviewFile();
                }
            } else if (mCurrentSelectedPage instanceof VideoPageFragment) {
                VideoPageFragment videoPageFragment = (VideoPageFragment) mCurrentSelectedPage;
                if (UICommon.isFragmentInvisible(videoPageFragment)) {
                    Logger.d(TAG, "videoPageFragment is not exist or invisible");
                    return;
                }
                if (videoPageFragment.isVisible()) {
                    mCurrentSelectedPage.loadThumbnail();
                    mCurrentSelectedPage.loadPreviewFile();
                }
            }
        }
    }

    public void reloadThumbnailFromSaf() {
        // A page must already have been selected, because the current item's path is parsed here.
        // Only document URIs on a video page reload the thumbnail.
        boolean isSaf = DocumentsContract.isDocumentUri(FlashAirApplication.getAppContext(), Uri.parse(mCurrentSelectedItem.getFullFilePath()));

        if (isSaf) {
            if (mCurrentSelectedPage instanceof VideoPageFragment){
                mCurrentSelectedPage.loadThumbnail();
            }
        }

    }

    /**
     * Reporting every page as gone makes notifyDataSetChanged destroy and recreate all fragments
     * instead of keeping stale ones.
     */
    @Override
    public int getItemPosition(Object object) {
        // 全再描画
        return POSITION_NONE;
    }

    /**
     * MediaPageインタフェース
     */
    public interface MediaPageInterface {
        /**
         * プレビューを表示
         */
        void loadPreviewFile();

        /**
         * 現在のアイテムが非選択状態になる時に呼ぶ
         */
        void onPageUnselected();

        /**
         * サムネイルを表示
         */
        void loadThumbnail();

        /**
         * 現在のアイテムを設定
         *
         * @param isCurrent 現在のアイテムか
         */
        void setCurrentFragment(boolean isCurrent);
    }
}
