/*
 * Binds MediaItem rows to recycled list views and turns taps and long presses into selection
 * changes or into opening the item. getView keeps one ViewHolder per inflated row in the view's
 * tag. The holder's update fills the row and starts the thumbnail load unless the list is
 * scrolling. It also registers the holder with DownloadManager so download callbacks redraw that
 * row's icon. Taps go from the holder to onItemClick, which subclasses override for normal mode;
 * this class's version and changeSelection toggle items and keep mSelectedItems in step.
 * startOpenInAction opens a local or cached file through MainActivity, or downloads it first.
 */
package jp.co.selletor.android.FlashAir.adapter;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import jp.co.selletor.android.FlashAir.R;
import jp.co.selletor.android.FlashAir.activity.MainActivity;
import jp.co.selletor.android.FlashAir.manager.ApplicationSettingManager;
import jp.co.selletor.android.FlashAir.manager.CacheManager;
import jp.co.selletor.android.FlashAir.manager.DiskUtility;
import jp.co.selletor.android.FlashAir.manager.DownloadManager;
import jp.co.selletor.android.FlashAir.manager.EnumDefinition;
import jp.co.selletor.android.FlashAir.manager.HistoryManager;
import jp.co.selletor.android.FlashAir.manager.Logger;
import jp.co.selletor.android.FlashAir.manager.ThumbnailManager;
import jp.co.selletor.android.FlashAir.manager.UICommon;
import jp.co.selletor.android.FlashAir.manager.Utils;
import jp.co.selletor.android.FlashAir.manager.filter.MediaItemMultiFilter;
import jp.co.selletor.android.FlashAir.manager.singleclick.OnSingleClickListener;
import jp.co.selletor.android.FlashAir.model.MediaItem;
import jp.co.selletor.android.FlashAir.utils.FileUtils;

/**
 * カテゴリ表示画面のListViewのAdapter
 */
public class CategoryListAdapter extends BaseListAdapter {

    private static final String TAG = CategoryListAdapter.class.getSimpleName();
    /**
     * ダウンロード済みアイテムの選択を許可するか。
     */
    private boolean mIsAllowSelectDownloadItem = false;

    /**
     * コンストラクタ
     *
     * @param c    コンテキスト
     * @param list アイテムリスト
     */
    public CategoryListAdapter(Context c, List<MediaItem> list, EnumDefinition.SortOrder sortOrder, MediaItemMultiFilter filter) {
        super(c, list, sortOrder, filter);
    }

    // ------------------------------------------------------------------------------
    // BaseAdatpter
    // ------------------------------------------------------------------------------
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        MediaItem item = getMediaItem(position);
        // A position without an item gives a null view instead of an empty row, so callers must
        // keep positions inside the item list.
        if (item == null) {
            Logger.d(TAG, "currentItem is null");
            return null;
        }
        // viewがnullの場合、新規作成
        if (convertView == null) {
            // The row is inflated against the parent for its layout params but not attached,
            // because the ListView attaches the returned view itself.
            convertView = mInflater.inflate(R.layout.listview_category_item, parent, false);
            holder = new ViewHolder(convertView);
            // The holder is stored as the tag because onSingleClick and changeSelection read it
            // back from the clicked view.
            convertView.setTag(holder);
        } else {
            // viewが非null場合
            holder = (ViewHolder) convertView.getTag();
        }
        // Binding runs on every call, because a recycled view may still show another item.
        holder.update(item, position);
        return convertView;
    }

    @Override
    public void changeItemSelectionState(boolean isSelected) {
        // The base class runs first. After that, every non-directory item is set to isSelected,
        // and the selected ones are appended to mSelectedItems.
        super.changeItemSelectionState(isSelected);

        for (MediaItem mediaItem : mMediaItems) {
            if (mediaItem.isDirectory()) {
                continue;
            }
            mediaItem.setSelected(isSelected);
            // Downloaded items stay unselected unless the flag is set. The flag takes isSelected
            // only after the loop, so it reflects the previous call. Example: the first call with
            // true leaves downloaded items out and sets the flag. A second call with true then
            // selects them too. A call with false clears the flag again.
            if (!mIsAllowSelectDownloadItem && mediaItem.isDownloaded()) {
                // ダウンロード済みは選択を無効にする
                mediaItem.setSelected(false);
            }
            if (mediaItem.isSelected()) {
                mSelectedItems.add(mediaItem);
            }
        }
        mIsAllowSelectDownloadItem = isSelected;
        // This redraws every row so its checkbox matches the new selection state.
        notifyDataSetChanged();
    }

    /**
     * アプリ連携アクションを実行する。
     *
     * @param item MediaItem
     */
    void startOpenInAction(MediaItem item) {
        // The method does nothing unless the adapter was built with MainActivity as its context,
        // because opening and downloading are done there.
        if (mContext == null || !(mContext instanceof MainActivity)) {
            return;
        }
        MainActivity mainActivity = (MainActivity) mContext;

        // The source is chosen by mode. FLASHAIR items use their cache file. Other items are
        // either a MediaStore URI, handled by URI below, or a plain file path.
        boolean isFlashAirItem = (item.getItemMode() == EnumDefinition.SwitchMode.FLASHAIR);

        boolean isLocalFile = false;
        File fileToMediaStore = null;
        if (isFlashAirItem) {
            fileToMediaStore = CacheManager.getCacheFile(item);
            isLocalFile = true;
        } else {
            if (DiskUtility.isMediaStoreUri(item.getFullFilePath())) {
                isLocalFile = false;
            } else {
                fileToMediaStore = new File(item.getFullFilePath());
                isLocalFile = true;
            }
        }

        if (isLocalFile) {
            // A local copy whose length differs from the item's size is deleted, so the next check
            // fails and a FLASHAIR item is downloaded again. Example: a 1024-byte cache file for a
            // 2048-byte item is removed and fetched anew.
            if (fileToMediaStore.exists() && fileToMediaStore.length() != Long.valueOf(item.getSize())) {
                fileToMediaStore.delete();
            }

            if (fileToMediaStore.exists()) {
                mainActivity.doOpenInAction(fileToMediaStore);
            } else if (isFlashAirItem) {
                if (!DiskUtility.isEnoughStorageFreeSpace(null, item)) {
                    Toast.makeText(mainActivity, mainActivity.getString(R.string.view_not_enough_free_space),
                            Toast.LENGTH_SHORT).show();
                } else {
                    // The download API takes a list, so the single item is wrapped. OPEN_IN marks
                    // the download so that it leads to opening the file.
                    List<MediaItem> items = new ArrayList<MediaItem>();
                    items.add(item);
                    mainActivity.startDownloadItems(EnumDefinition.DownloadType.OPEN_IN, true, items);
                }
            }
        } else {
            // A MediaStore URI is handed over only while it still resolves to an entry.
            if (DiskUtility.isExistsMediaStoreUri(item.getFullFilePath())) {
                mainActivity.doOpenInActionForMediaStore(item.getFullFilePath());
            }
        }
    }

    /**
     * ViewHolder
     */
    private class ViewHolder extends OnSingleClickListener implements DownloadManager.DownloadedIconListener, View.OnLongClickListener {
        /**
         * These are the views of one row, looked up once per inflated layout. key is the item
         * currently bound, which the click and download callbacks use because the holder outlives
         * any single item.
         */
        View parentLayout;
        ImageView thumbnailImage;
        TextView txtFileName;
        TextView txtInformation;
        ImageView imgMultiSelected;
        ImageView imgDownloaded;
        ImageView imgMovieIcon;
        ProgressBar progressBar;
        MediaItem key;

        private ViewHolder(View layout) {
            parentLayout = layout;
            thumbnailImage = layout.findViewById(R.id.content_cell_thumbnail);
            txtFileName = layout.findViewById(R.id.txt_file_name);
            if (!Utils.isAndroid6andAbove()) {
                // Android6.0以降は折返しがおかしいので、android5.1までの場合のみ
                txtFileName.setSingleLine();
            }
            txtInformation = layout.findViewById(R.id.txt_information);
            imgMultiSelected = layout.findViewById(R.id.content_cell_selection_state);
            imgDownloaded = layout.findViewById(R.id.content_cell_download_state);
            imgMovieIcon = layout.findViewById(R.id.content_cell_movie_icon);
            progressBar = layout.findViewById(R.id.content_cell_loading);

            // The holder is both listeners, so each row's clicks are routed through its own key.
            parentLayout.setOnLongClickListener(this);
            parentLayout.setOnClickListener(this);
        }

        private void update(MediaItem item, int position) {
            // Without a context the row keeps whatever it showed before.
            if (mContext == null) {
                Logger.d(TAG, "mContext is null");
                return;
            }
            // The old image is cleared and the spinner shown first, so a recycled row does not
            // show the previous item's thumbnail while the new one loads.
            thumbnailImage.setImageDrawable(null);
            progressBar.setVisibility(View.VISIBLE);
            key = item;

            // 正方形サムネイル表示指定の場合、表示設定
            if (ApplicationSettingManager.getSquareThumbnail(mContext)) {
                thumbnailImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            } else {
                thumbnailImage.setScaleType(ImageView.ScaleType.CENTER);
                thumbnailImage.setAdjustViewBounds(true);
            }

            // The checkbox background is reset on every bind because directories swap it for an
            // invisible drawable below. Without the reset, a recycled folder row would hide the
            // checkbox of a file.
            imgMultiSelected.setBackgroundResource(R.drawable.on_focus_checkbox);
            imgMultiSelected.setVisibility(mIsSelectionMode ? View.VISIBLE : View.GONE);

            boolean isDeviceMode = (item.getItemMode() == EnumDefinition.SwitchMode.DEVICE) ? true : false;

            if (!item.isDirectory()) {
                if (mIsSelectionMode) {
                    imgMultiSelected.setSelected(item.isSelected());
                }
                // 端末内のアイテムはダウンロードアイコンを表示しない
                if (!isDeviceMode) {
                    if (item.isDownloaded()) {
                        imgDownloaded.setImageResource(R.drawable.download);
                        imgDownloaded.setVisibility(View.VISIBLE);
                    } else {
                        imgDownloaded.setVisibility(View.GONE);
                        // 前回ダウンロード未完の画像かどうかをチェックし、している場合は百分比を表示
                        if (DownloadManager.INSTANCE.isDownloading()) {
                            int percent = DownloadManager.INSTANCE.getProgress(item);
                            if (percent > -1) {
                                imgDownloaded.setVisibility(View.VISIBLE);
                                UICommon.updateProgressForDownloadIcon(imgDownloaded, percent);
                            }
                        }
                    }
                } else {
                    imgDownloaded.setVisibility(View.GONE);
                }
            } else {
                // フォルダーはダウンロードアイコンを表示しない
                imgMultiSelected.setBackgroundResource(R.drawable.checkbox_invisible);
                imgDownloaded.setVisibility(View.GONE);
            }

            imgMovieIcon.setVisibility(FileUtils.isVideo(item.getFileName()) ? View.VISIBLE : View.GONE);
            txtFileName.setText(item.getFileName());
            // The position is made 1-based for accessibility. For example, position 0 gives "1,"
            // followed by the item's full path.
            parentLayout.setContentDescription((position + 1) + "," + item.getFullFilePath());
            String dateTime = "";
            if (item.getDateTime() != null) {
                // The date follows the device's date format setting, while the time is always
                // 24-hour HH:mm:ss.
                String strDate = DateFormat.getDateFormat(mContext).format(item.getDateTime());
                String strTime = new SimpleDateFormat("HH:mm:ss").format(item.getDateTime());
                dateTime = strDate + " " + strTime;
            }
            String fileSize = "";
            if (!item.isDirectory()) {
                // Directories get no size, so their information line holds only the date and time.
                long size = Long.valueOf(item.getSize());
                fileSize = Formatter.formatShortFileSize(mContext, size);
            }

            String information;

            if (!item.isDirectory()) {
                information = dateTime + " " + fileSize;
            } else {
                information = dateTime;
            }

            txtInformation.setText(information);

            // Rows bound during a scroll keep the spinner and load no thumbnail until they are
            // bound again.
            if (!mIsListViewScrolling) {
                ThumbnailManager.INSTANCE.displayThumbnail(mContext, item, thumbnailImage, progressBar, true);
            }

            // Only non-DEVICE rows listen for download events. A row recycled for a device item
            // unregisters, so downloads of other items no longer repaint it.
            if (item.getItemMode() != EnumDefinition.SwitchMode.DEVICE) {
                DownloadManager.INSTANCE.addDownloadedIconListener(this);
            } else {
                DownloadManager.INSTANCE.removeDownloadedIconListener(this);
            }
        }

        @Override
        public void onStartDownload() {
            // The grayed icon marks a download that has started but reported no progress yet.
            imgDownloaded.setImageResource(R.drawable.download_grayed);
            imgDownloaded.setVisibility(View.VISIBLE);
        }

        @Override
        public void onProgressUpdate(long progress, long bytesTotal) {
            imgDownloaded.setImageResource(R.drawable.download_progress);
            imgDownloaded.setVisibility(View.VISIBLE);

            int percent;
            // A 0-of-0 report counts as complete rather than being divided. Otherwise, for
            // example, 512 of 2048 bytes gives 25.
            if (progress == 0 && bytesTotal == 0) {
                percent = 100;
            } else {
                percent = (int) (progress * 100 / bytesTotal);
            }
            if (imgDownloaded.getVisibility() != View.VISIBLE) {
                imgDownloaded.setVisibility(View.VISIBLE);
            }
            UICommon.updateProgressForDownloadIcon(imgDownloaded, percent);
        }

        @Override
        public void onCancel() {
            // On cancel the full download icon returns if the history already records the file.
            // Otherwise the icon is hidden.
            if (HistoryManager.fileHasBeenDownloaded(key)) {
                imgDownloaded.setImageResource(R.drawable.download);
            } else {
                imgDownloaded.setVisibility(View.GONE);
            }
        }

        @Override
        public String getLog() {
            // Before the first bind there is no item, so null is returned.
            if (key != null) {
                return key.getLog();
            }
            return null;
        }

        @Override
        public boolean onLongClick(View v) {
            // A long press switches modes. From normal mode it enters selection mode, selects the
            // pressed item and updates the title. In selection mode it returns to normal mode.
            // Returning true consumes the press.
            int index = getPosition(key);
            if (mContext != null && (mContext instanceof MainActivity)) {
                MainActivity mMainActivity = (MainActivity) mContext;
                if (index >= 0) {
                    if (!mIsSelectionMode) {
                        mMainActivity.onChangeAppearanceMode(MainActivity.AppearanceMode.SELECTION_MODE);
                        changeSelection(v, index);
                        mMainActivity.updateActionModeTitle();
                    } else {
                        mMainActivity.onChangeAppearanceMode(MainActivity.AppearanceMode.NORMAL_MODE);
                    }
                }
            }
            return true;
        }

        @Override
        public void onSingleClick(View v) {
            // v is the row layout, whose tag is this holder, so the current index is looked up
            // from the bound key.
            Object object = v.getTag();
            if (object == null) {
                return;
            }
            if (object instanceof ViewHolder) {
                ViewHolder holder = (ViewHolder) object;
                int index = getPosition(holder.key);
                onItemClick(v, index);
            }
        }

        @Override
        protected boolean doNormalConstrain() {
            // In selection mode the base check is bypassed, so quick successive toggles all
            // register.
            if (!mIsSelectionMode) {
                return super.doNormalConstrain();
            }
            return true;
        }

        @Override
        protected boolean doAdditionConstrain() {
            if (mIsSelectionMode) {
                return true;
            }
            // In normal mode a click is rejected within 800 ms of mClickDiaLogTime or of the last
            // accepted click. Only accepted clicks move mLastClick. Example: accepted at 1000,
            // rejected at 1500, accepted at 1900.
            long currentTime = System.currentTimeMillis();
            if (currentTime - mClickDiaLogTime < 800L) {
                return false;
            }

            if (currentTime - mLastClick < 800L) {
                return false;
            }
            mLastClick = currentTime;
            return true;
        }
    }

    /**
     * アイテムの位置を取得する(ItemCache)。
     *
     * @param item MediaItem
     * @return positon
     */
    private int getPosition(MediaItem item) {
        // The lookup uses indexOf on the current list, so it returns -1 for an item no longer
        // present.
        int index = mMediaItems.indexOf(item);
        return index;
    }

    /**
     * The base version only toggles selection in selection mode. Normal-mode taps do nothing here
     * and are handled by subclass overrides.
     */
    protected void onItemClick(View view, int position) {
        if (mIsSelectionMode && mContext != null && (mContext instanceof MainActivity)) {
            MainActivity mainActivity = (MainActivity) mContext;
            changeSelection(view, position);
            mainActivity.updateActionModeTitle();
        }
    }

    /**
     * 選択状態を切り替える
     *
     * @param view
     * @param position
     */
    private void changeSelection(View view, int position) {
        if (mIsSelectionMode) {
            MediaItem item = getMediaItem(position);
            // Directories can never be selected, which matches changeItemSelectionState skipping
            // them.
            if (item == null || item.isDirectory()) {
                return;
            }

            if (item.isSelected()) {
                item.setSelected(false);
                // Deselecting removes the item from both the live and the restore list, so the
                // item is not reselected when the selection is restored.
                mSelectedItems.remove(item);
                mRestoreSelectedItems.remove(item);
            } else {
                item.setSelected(true);
                // This indexOf check keeps an item from being added to mSelectedItems twice.
                if (mSelectedItems.indexOf(item) < 0) {
                    mSelectedItems.add(item);
                }
            }

            // Only this row's checkbox is updated directly, instead of redrawing the whole list.
            Object object = view.getTag();
            if (object != null && object instanceof ViewHolder) {
                ViewHolder holder = (ViewHolder) object;
                holder.imgMultiSelected.setSelected(item.isSelected());
            }
        }
    }
}
