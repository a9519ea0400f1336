/*
 * Backs a grouped photo and video grid: it turns a media list into header rows and multi-column
 * item rows, and handles clicks for selection, viewing and PhotoShare. onDataChanged rebuilds the
 * group boundaries (mHeaders) and the per-group expand state (mMoreModeOfHeader) from the sort
 * setting and grouping type. The base class then lays out rows, and getHeaderView and
 * getMediaRowView fill them through the view-holder classes. The sort setting 102 (Limit mode in
 * the code's comments) groups by date with drill-down. Setting 103 (Detail mode) shows a
 * date-filtered, hour-grouped copy held in mFilterMediaItems. Selection state lives on each
 * MediaItem and in the inherited mSelectedItems and mRestoreSelectedItems lists, which every
 * selection path keeps in step.
 */
package jp.co.selletor.android.FlashAir.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Locale;

import jp.co.selletor.android.FlashAir.R;
import jp.co.selletor.android.FlashAir.activity.MainActivity;
import jp.co.selletor.android.FlashAir.activity.MainActivity.AppearanceMode;
import jp.co.selletor.android.FlashAir.activity.PhotoShareSettingActivity;
import jp.co.selletor.android.FlashAir.activity.PhotoShareViewActivity;
import jp.co.selletor.android.FlashAir.dialog.ErrorDialog;
import jp.co.selletor.android.FlashAir.dialog.SimpleOKDialog;
import jp.co.selletor.android.FlashAir.manager.ApplicationSettingManager;
import jp.co.selletor.android.FlashAir.manager.CacheManager;
import jp.co.selletor.android.FlashAir.manager.DiskUtility;
import jp.co.selletor.android.FlashAir.manager.DownloadManager;
import jp.co.selletor.android.FlashAir.manager.DownloadManager.DownloadedIconListener;
import jp.co.selletor.android.FlashAir.manager.EnumDefinition.AlertLevel;
import jp.co.selletor.android.FlashAir.manager.EnumDefinition.CommandType;
import jp.co.selletor.android.FlashAir.manager.EnumDefinition.SortOrder;
import jp.co.selletor.android.FlashAir.manager.EnumDefinition.SwitchMode;
import jp.co.selletor.android.FlashAir.manager.FlashAirInfoManager;
import jp.co.selletor.android.FlashAir.manager.FlashAirInfoManager.FlashAirRequestListener;
import jp.co.selletor.android.FlashAir.manager.HistoryManager;
import jp.co.selletor.android.FlashAir.manager.Logger;
import jp.co.selletor.android.FlashAir.manager.ResourceManager;
import jp.co.selletor.android.FlashAir.manager.ThumbnailManager;
import jp.co.selletor.android.FlashAir.manager.UICommon;
import jp.co.selletor.android.FlashAir.manager.Utils;
import jp.co.selletor.android.FlashAir.manager.comparator.DateAscendingComparator;
import jp.co.selletor.android.FlashAir.manager.comparator.HourComparator;
import jp.co.selletor.android.FlashAir.manager.filter.MediaItemDateFilter;
import jp.co.selletor.android.FlashAir.manager.filter.MediaItemFilter;
import jp.co.selletor.android.FlashAir.manager.filter.MediaItemModeFilter;
import jp.co.selletor.android.FlashAir.manager.filter.MediaItemMultiFilter;
import jp.co.selletor.android.FlashAir.manager.singleclick.OnSingleClickListener;
import jp.co.selletor.android.FlashAir.model.MediaItem;
import jp.co.selletor.android.FlashAir.utils.FileUtils;

/**
 * Adapter for the grouped photo/video list.
 */
public class PhotoVideoListAdapter extends BaseGroupListAdapter implements Serializable {
	
    private static final String TAG = PhotoVideoListAdapter.class.getSimpleName();
    
    /**
     * Filters media items of Photo/Video List.
     */
    private MediaItemFilter mDetailViewFilter;
    
    /**
     * Media items filtered and sorted for the detail view.
     */
    private final List<MediaItem> mFilterMediaItems;
    
    /**
     * Downloaded item selectable flag.
     */
    private boolean mDownloadedItemSelectableForAllGroup;

    /**
     * Downloaded item selectable flag for each Item.
     */
    private boolean mDownloadedItemSelectableForEachGroup;
    
    /**
     * Old header index.
     */
    private int mOldGroupIndex;

    /**
     * Displaying type of group.
     */
    private int mTypeGroup;

    /**
     * Scrolling position.
     */
    private int mScrollToPosition;
    
    /**
     * Listener for scroll and filter menu events.
     */
    private final PhotoVideoListener mListener;
    
    /**
     * MainActivity reference
     */
    private MainActivity mMainActivity;
    
    /**
     * Dialog entering Master Code
     */
    private AlertDialog mMasterCodeAlertDialog = null;
    
    /**
     * First index of Group.
     */
    private int mFirstIndexOfGroup;
    
    /**
     * The time last item is clicked.
     */
    private long mLastClick;
    
    /**
     * Callbacks to the hosting screen: scroll the list to a row, show or hide the date filter
     * menu, and note that a group was opened in full.
     */
    public interface PhotoVideoListener {
        public void onScrollAction(int position);
        public void showFilterMenu(boolean visible);
        public void onShowMoreAction();
    }

    /**
     * Caches a header row's views and handles its date block, select-all and select-none buttons,
     * and PhotoShare text. The row field is refreshed on each update so that click handlers act on
     * the group currently bound to this recycled view.
     */
    @SuppressWarnings("unused")
    private final class HeaderViewHolder implements OnClickListener {

        TextView dateTime;
        TextView photoShare;
        ImageView viewAll;
        TextView showMore;
        TextView total;
        TextView titleHeader;
        TextView photoShareInDetail;
        ImageButton selectAll;
        ImageButton selectNone;
        LinearLayout leftHeader;
        RowInfo row;

        OnSingleClickListener onSingleClickListener;
        HeaderViewHolder(View view) {
            dateTime = (TextView) view.findViewById(R.id.date_time);
            photoShare = (TextView) view.findViewById(R.id.photo_share);
            showMore = (TextView) view.findViewById(R.id.more);
            selectAll = (ImageButton) view.findViewById(R.id.imv_selectAll);
            selectNone = (ImageButton) view.findViewById(R.id.imv_selectNone);
            viewAll = (ImageView) view.findViewById(R.id.show_all);
            total = (TextView) view.findViewById(R.id.total);
            titleHeader = (TextView) view.findViewById(R.id.title_header);
            photoShareInDetail = (TextView) view.findViewById(R.id.title_photoshare);
            leftHeader = (LinearLayout) view.findViewById(R.id.left_header);

            // Right-to-left layouts flip the arrow icon so it points along the reading direction.
            if (UICommon.isRTLLayout()) {
                viewAll.setRotation(180);
            }

            // PhotoShare taps go through a single-click filter rather than the plain onClick, so
            // they also get the 800 ms debounce below.
            onSingleClickListener = new OnSingleClickListener() {

                @Override
                protected void onSingleClick(View v) {
                    switch (v.getId()) {

                        case R.id.photo_share:
                        case R.id.title_photoshare:
                            // If PhotoShare is enabled, show a dialog, else start PhotoShare.
                            if (FlashAirInfoManager.INSTANCE.isPhotoShareModeEnable()) {
                                showPhotoShareNowDialog();
                            } else {
                                onPhotoShareClicked(row.group);
                            }
                            break;
                        default:
                            break;
                    }
                }

                @Override
                protected boolean doAdditionConstrain() {
                    long now = System.currentTimeMillis();
                    if ((now - mClickDiaLogTime) < 800) {
                        // Dialog shown in last 800 ms, ignore this click.
                        return false;
                    }
                    
                    if ((now - mLastClick) < 800) {
                        // The previous click occurred in last 800 ms, ignore this click.
                        return false;
                    } else {
                        mLastClick = now;
                        return true;
                    }
                }
            };

            // Clears any long-click handler on the header so that a long press here does not
            // switch the list into selection mode as item cells do.
            view.setOnLongClickListener(null);
            leftHeader.setOnClickListener(this);
            selectAll.setOnClickListener(this);
            selectNone.setOnClickListener(this);
        }

        /**
         * Rebinds the header for list row position: its title text, more-items count and arrow,
         * select buttons, and PhotoShare label. The group's first item supplies the date; if that
         * index is outside the current list, the method returns before touching any view.
         */
        void update(int position) {
            SwitchMode switchMode = mMainActivity.getCurrentSwitchMode();
            boolean isDeviceMode = (switchMode == SwitchMode.DEVICE);
            // 102 is the setting the code's comments call Limit mode: date-grouped headers with
            // drill-down. Other settings use time-of-day labels.
            boolean isLimitSort = (ApplicationSettingManager.getSettingSort() == 102);

            row = getRowInfo(position);
            int g = row.group;
            int index = getFirstItemIndexOfGroup(g);
            List<MediaItem> currentListMediaItem = getCurrentListMediaItem();
            MediaItem currentItem;
            try {
                currentItem = currentListMediaItem.get(index);
            } catch (Exception e) {
                return;
            }
            String dateText = "";
            // In Limit mode the header date follows the grouping depth: for example, type 2 gives
            // a month-and-year label built with the default locale, and type 5 gives a medium
            // date.
            if (isLimitSort) {
                switch (mTypeGroup) {
                    case 2:
                    case 1:
                        dateText = new SimpleDateFormat((mTypeGroup == 2) ? "MMM yyyy":"yyyy", Locale.getDefault()).format(currentItem.getDateTime());
                        break;
                    case 5:
                        dateText = Utils.getMediumDateFormat(mMainActivity, currentItem.getDateTime());
                        break;
                    default:
                        break;
                }
                titleHeader.setVisibility(View.GONE);
                photoShareInDetail.setVisibility(View.GONE);
            } else {
                dateText = getTimeStringOfItem(currentItem);
                // Outside Limit mode, only the first group carries the full-date title and the
                // detail PhotoShare label; later headers show just morning, afternoon or evening.
                if (g == 0) {
                    titleHeader.setText(Utils.getMediumDateFormat(mMainActivity, currentItem.getDateTime()));
                    titleHeader.setVisibility(View.VISIBLE);
                    photoShareInDetail.setVisibility(isDeviceMode ? View.GONE : View.VISIBLE);
                } else {
                    titleHeader.setVisibility(View.GONE);
                    photoShareInDetail.setVisibility(View.GONE);
                }
            }

            String group;
            // The count in parentheses is the number of the group's items not yet shown, and it
            // and the more text appear only when the group has hidden items.
            int restItems = getRemainItemCount(g);
            boolean submit = isHasMoreItems(g);
            viewAll.setVisibility(submit && mTypeGroup == 5 ? View.VISIBLE : View.GONE);
            showMore.setVisibility(submit ? View.VISIBLE : View.GONE);
            group = " (" + restItems + ")";
            total.setText(group);
            total.setVisibility(submit ? View.VISIBLE : View.GONE);
            dateTime.setText(dateText);

            // Day mode is set by onDataChanged when grouping type 5 is built; here each group's
            // MoreMode decides between collapse and expand visuals.
            if (mIsDayMode) {
                MoreMode modeOfHeader = mMoreModeOfHeader.get(g);
                if (modeOfHeader == MoreMode.ALL) {
                    showMore.setText("");
                    group = " ";
                    total.setText(group);
                    Resources res = mMainActivity.getResources();

                    // Rotate the show-more icon by 180 degrees
                    Bitmap tempBitmap = BitmapFactory.decodeResource(res, R.drawable.show_more);
                    Matrix mat = new Matrix();
                    mat.postRotate(180);
                    Bitmap rotatedBitmap = Bitmap.createBitmap(tempBitmap, 0, 0, tempBitmap.getWidth(),
                            tempBitmap.getHeight(), mat, true);
                    tempBitmap.recycle();
                    viewAll.setImageBitmap(rotatedBitmap);

                } else if (modeOfHeader == MoreMode.PART) {
                    showMore.setText(R.string.group_by_date_more_button);
                    group = " (" + restItems + ")";
                    total.setText(group);

                    Resources res = mMainActivity.getResources();
                    Bitmap tempBitmap = BitmapFactory.decodeResource(res, R.drawable.show_more);

                    viewAll.setImageBitmap(tempBitmap);
                }
            } else {
                // Outside day mode, the arrow shows whenever the group has hidden items,
                // overriding the type-5 check a few lines up.
                viewAll.setVisibility(submit ? View.VISIBLE : View.GONE);
            }

            // Selection mode trades both PhotoShare labels for the group select-all and
            // select-none buttons.
            if (mIsSelectionMode) {
                selectNone.setVisibility(View.VISIBLE);
                selectAll.setVisibility(View.VISIBLE);
                photoShare.setVisibility(View.GONE);
                photoShareInDetail.setVisibility(View.GONE);
            } else {
                selectNone.setVisibility(View.GONE);
                selectAll.setVisibility(View.GONE);
                // PhotoShare is offered only for card data, only when the card supports the status
                // command, and only at day grouping.
                boolean enable = (isDeviceMode == false && FlashAirInfoManager.INSTANCE.isSupport(CommandType.GET_PHOTO_SHARE_STATUS) &&
						mTypeGroup == 5);
                photoShare.setVisibility(enable && isLimitSort ? View.VISIBLE : View.GONE);

                if (enable) {
                    // Support photoshare feature.
                    photoShare.setOnClickListener(null);
                    photoShareInDetail.setOnClickListener(null);
                    boolean photoShareModeEnbable = FlashAirInfoManager.INSTANCE.isPhotoShareModeEnable();
                    TextView target = isLimitSort ? photoShare : photoShareInDetail;
                    target.setText(photoShareModeEnbable ? mMainActivity.getString(R.string.disable_photoshare) : mMainActivity.getString(R.string.photoshare));
                    target.setOnClickListener(onSingleClickListener);
                }
            }
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.left_header:
                    boolean restItems = isHasMoreItems(row.group);
                    int option = ApplicationSettingManager.getSettingSort();
                    topClick:
                    if (!mIsSelectionMode && option == 102) {
                        // A day group with nothing hidden has nothing to expand. Year and month
                        // groups can still drill down.
                        if (restItems || mTypeGroup != 5) {
                            int index = getFirstItemIndexOfGroup(row.group);
                            List<MediaItem> currentListMediaItem = getCurrentListMediaItem();
                            MediaItem currentItem;

                            try {
                                currentItem = currentListMediaItem.get(index);
                            } catch (Exception e) {
                                Logger.d(TAG, "currentItem is null");
                                break topClick;
                            }

                            // Pending thumbnail loads are cancelled because the rebuild below
                            // replaces the visible rows. The group's first index is stored so that
                            // onDataChanged can scroll back to it.
                            ResourceManager.INSTANCE.cancelThumbnails();
                            mFirstIndexOfGroup = index;
                            // Year grouping (1) drills into month grouping (2), and month grouping
                            // drills into day grouping (5), both storing the new type and
                            // scrolling. At type 5 the tap flips the group between PART and ALL
                            // and rebuilds without a scroll.
                            switch (mTypeGroup) {
                                case 1:
                                    onDataChanged(2, true, true);
                                    break;
                                case 2:
                                    onDataChanged(5, true, true);
                                    break;
                                case 5:
                                    MoreMode modeOfHeader = mMoreModeOfHeader.get(row.group);
                                    if (modeOfHeader == MoreMode.PART) {
                                        mMoreModeOfHeader.set(row.group, MoreMode.ALL);
                                    } else if (modeOfHeader == MoreMode.ALL) {
                                        mMoreModeOfHeader.set(row.group, MoreMode.PART);
                                    }
                                    onDataChanged(5, true, false);
                                    break;
                                default:
                                    break;
                            }

                        } 
                    }
                    break;
                case R.id.imv_selectAll:
                    if (mIsSelectionMode) {
                        // Changes the selection of the tapped group's items, then refreshes the
                        // action-mode title with the new selected count.
                        resetGroupSelectionState(true, row.group);
                        mMainActivity.updateActionModeTitle();
                    }
                    break;
                case R.id.imv_selectNone:
                    if (mIsSelectionMode) {
                        resetGroupSelectionState(false, row.group);
                        mMainActivity.updateActionModeTitle();
                    }
                    break;
                default:
                    break;
            }
        }

        /**
         * Maps the item's hour through Utils.getWeightTimeOfHour: weight 4 gives morning, 3
         * afternoon, and 2 or any other value the evening string.
         */
        private String getTimeStringOfItem(MediaItem currentItem) {

            String date;
            int weight = Utils.getWeightTimeOfHour(currentItem.getHour());

            switch (weight) {
                case 4:
                    date = mMainActivity.getString(R.string.morning_text);
                    break;
                case 3:
                    date = mMainActivity.getString(R.string.afternoon_text);
                    break;
                case 2:
                    date = mMainActivity.getString(R.string.evening_text);
                    break;
                default:
                    date = mMainActivity.getString(R.string.evening_text);
                    break;
            }
            return date;
        }
    }

    /**
     * Builds one list row holding mNumberOfColumns item cells, each with its own
     * MediaItemViewHolder as the view tag. The array length is checked in getMediaRowView to find
     * rows built for another column count.
     */
    private final class ContentViewHolder {

        View[] contents = new View[mNumberOfColumns];
        RowInfo row;

        ContentViewHolder(ViewGroup parent, ViewGroup root) {
            for (int i = 0; i < mNumberOfColumns; i++) {
                LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);
                // Equal weights with MATCH_PARENT give every cell the same share of the row width.
                param.weight = 1f;

                View content = mInflater.inflate(R.layout.grid_item, root, false);
                parent.addView(content, param);

                content.setTag(new MediaItemViewHolder(content));

                contents[i] = content;
            }
        }

        /**
         * Binds the row's cells to consecutive items starting at row.index. For example, with 4
         * columns, row.index 8 and row.count 2, items 8 and 9 are shown and the last two cells
         * become INVISIBLE, so the shown cells keep their width.
         */
        void update(int position) {
            row = getRowInfo(position);
            for (int i = 0; i < mNumberOfColumns; i++) {
                View view = contents[i];
                int index = row.index + i;
                MediaItem item = getMediaItem(index);
                // getMediaItem returns null past the end of the list, so a short final row is
                // handled here as well as by row.count.
                if (item == null || i >= row.count || view == null) {
                    if (view != null) {
                        view.setVisibility(View.INVISIBLE);
                    }
                } else {
                    view.setVisibility(View.VISIBLE);
                    MediaItemViewHolder holder = (MediaItemViewHolder) view.getTag();
                    holder.update(item, index);
                }
            }
        }
    }

    /**
     * View Holder showing MediaItem.
     */
    private final class MediaItemViewHolder extends OnSingleClickListener
            implements OnLongClickListener, DownloadedIconListener {
        ImageView thumbnail;
        ProgressBar progress;
        ImageView downloadState;
        ImageView selectionState;
        ImageView movieIcon;
        View parentLayout;
        View bottomView1;
        View bottomView2;
        int index;
        MediaItem key;

        MediaItemViewHolder(View parent) {
            downloadState = (ImageView) parent.findViewById(R.id.content_cell_download_state);
            movieIcon = (ImageView) parent.findViewById(R.id.content_cell_movie_icon);
            progress = (ProgressBar) parent.findViewById(R.id.content_cell_loading);
            selectionState = (ImageView) parent.findViewById(R.id.content_cell_selection_state);
            thumbnail = (ImageView) parent.findViewById(R.id.content_cell_thumbnail);
            bottomView1 = parent.findViewById(R.id.bottom_view_1);
            bottomView2 = parent.findViewById(R.id.bottom_view_2);

            parentLayout = parent;
            parent.setOnClickListener(this);
            parent.setOnLongClickListener(this);
        }

        /**
         * Order matters: reset() hides every overlay, then selection and download icons are turned
         * on as needed, and only after that does resetBottomView read their visibility.
         */
        void update(MediaItem item, int index) {
            reset();
            this.index = index;
            key = item;

            // Content description combines the one-based position with the item's full path, for
            // example "13,<path>" for index 12.
            parentLayout.setContentDescription((index + 1) + "," + item.getFullFilePath());
            if (mIsSelectionMode) {
                selectionState.setVisibility(View.VISIBLE);
                selectionState.setSelected(key.isSelected());
            }

            // Download badges apply only while browsing card data: a finished download shows the
            // done icon, and an item in a running batch shows progress if DownloadManager reports
            // a value above -1.
            if (mMainActivity.getCurrentSwitchMode() == SwitchMode.FLASHAIR) {
                if (item.isDownloaded()) {
                    downloadState.setImageResource(R.drawable.download);
                    downloadState.setVisibility(View.VISIBLE);
                } else if (DownloadManager.INSTANCE.isDownloading()) {
                    int progress = DownloadManager.INSTANCE.getProgress(item);
                    if (progress > -1) {
                        downloadState.setVisibility(View.VISIBLE);
                        UICommon.updateProgressForDownloadIcon(downloadState, progress);
                    }
                }
            }

            if (FileUtils.isVideo(key.getFileName())) {
                movieIcon.setVisibility(View.VISIBLE);
            }

            resetBottomView();

            if (ApplicationSettingManager.getSquareThumbnail(mMainActivity)) {
                // Display thumbnail images, which height and width are same.
                thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
            } else {
                // Display original thumbnail images.
                thumbnail.setScaleType(ImageView.ScaleType.CENTER);
                thumbnail.setAdjustViewBounds(true);
            }

            // Thumbnails are not requested while the list is scrolling; reset() has cleared the
            // image and shown the spinner, and the cell stays that way until it is bound again.
            if (!mIsListViewScrolling) {
                ThumbnailManager.INSTANCE.displayThumbnail(mMainActivity, item, thumbnail, progress, true);
            }

            // Card items register for download callbacks and on-device items unregister, so a
            // recycled holder stops getting updates once it shows a device item.
            if (item.getItemMode() != SwitchMode.DEVICE) {
                DownloadManager.INSTANCE.addDownloadedIconListener(this);
            } else {
                DownloadManager.INSTANCE.removeDownloadedIconListener(this);
            }
        }

        /**
         * Clears overlays left from the previous binding of this recycled cell and shows the
         * loading spinner.
         */
        private void reset() {
            downloadState.setVisibility(View.GONE);
            movieIcon.setVisibility(View.GONE);
            selectionState.setVisibility(View.GONE);
            thumbnail.setImageDrawable(null);
            progress.setVisibility(View.VISIBLE);
        }

        /**
         * Sets the two bottom spacer views from which of the two corner icons are visible. It must
         * run after any change to those icons, as the download callbacks below do.
         */
        private void resetBottomView() {
                boolean isDownloadIconVisible = downloadState.getVisibility() == View.VISIBLE;
                boolean isSelectionStateVisible = selectionState.getVisibility() == View.VISIBLE;
                if (isDownloadIconVisible && isSelectionStateVisible) {
                    // Both the download icon and the selection icon are shown.
                    bottomView1.setVisibility(View.GONE);
                    bottomView2.setVisibility(View.VISIBLE);
                } else if (!isDownloadIconVisible && !isSelectionStateVisible) {
                    // Neither icon is shown.
                    bottomView1.setVisibility(View.GONE);
                    bottomView2.setVisibility(View.GONE);
                } else {
                    // Only one of the icons is shown.
                    bottomView1.setVisibility(View.VISIBLE);
                    bottomView2.setVisibility(View.VISIBLE);
                }
        }

        @Override
        public boolean onLongClick(View view) {
            switchSelectMode(view);
            return true;
        }

        /*
        * (non-Javadoc)
        * @see jp.co.selletor.android.FlashAir.manager.DownloadManager.DownloadedIconListener#onStartDownload()
        */
        @Override
        public void onStartDownload() {
            // A started download shows the grayed icon and resizes the bottom spacers to match.
            downloadState.setImageResource(R.drawable.download_grayed);
            downloadState.setVisibility(View.VISIBLE);
            resetBottomView();
        }

        /*
        * (non-Javadoc)
        * @see jp.co.selletor.android.FlashAir.manager.DownloadManager.DownloadedIconListener#onProgressUpdate(long, long)
        */
        @Override
        public void onProgressUpdate(long downloadedSize, long totalSize) {
            int progress = 0;
            if (downloadedSize == 0 && totalSize == 0) {
                progress = 100;
            } else {
                progress = (int) (downloadedSize * 100 / totalSize);
            }

            // The badge may have been hidden by reset(), so it is shown again and the spacers
            // recomputed before drawing progress.
            if (downloadState.getVisibility() != View.VISIBLE) {
                downloadState.setVisibility(View.VISIBLE);
                resetBottomView();
            }

            UICommon.updateProgressForDownloadIcon(downloadState, progress);
        }

        /*
        * (non-Javadoc)
        * @see jp.co.selletor.android.FlashAir.manager.DownloadManager.DownloadedIconListener#onCancel()
        */
        @Override
        public void onCancel() {
            if (HistoryManager.fileHasBeenDownloaded(key)) {
                downloadState.setImageResource(R.drawable.download);
            } else {
                downloadState.setVisibility(View.GONE);
            }
        }

        /*
        * (non-Javadoc)
        * @see jp.co.selletor.android.FlashAir.manager.DownloadManager.DownloadedIconListener#getLog()
        */
        @Override
        public String getLog() {
            // Returns the bound item's log, or null before the first bind.
            return ((key == null) ? null : key.getLog());
        }

        @Override
        protected void onSingleClick(View v) {
            onMediaItemClicked(v);
        }

        @Override
        protected boolean doNormalConstrain() {
            if (!mIsSelectionMode) {
                return super.doNormalConstrain();
            } else {
                return true;
            }
        }

        @Override
        protected boolean doAdditionConstrain() {
            if (mIsSelectionMode) {
                return true;
            }

            long now = System.currentTimeMillis();
            if ((now - mClickDiaLogTime) < 800) {
                // Dialog shown in last 800 ms, ignore this click.
                return false;
            }

            if ((now - mLastClick) < 800) {
                // The previous click occurred in last 800 ms, ignore this click.
                return false;
            } else {
                mLastClick = now;
                return true;
            }
        }
    }

    /**
     * Constructor
     * 
     * @param context
     *            Context
     * @param value
     *            object data to display
     * @param option
     *            preference order
     */
    public PhotoVideoListAdapter(Context context, List<MediaItem> value,
            SortOrder option, MediaItemMultiFilter filter, PhotoVideoListener fragment) {
        super(context, value, option, filter);

        // Any other context leaves mMainActivity null.
        if (context instanceof MainActivity) {
            mMainActivity = (MainActivity) context;
        }

        mListener = fragment;

        mFilterMediaItems = new ArrayList<MediaItem>();
        mDownloadedItemSelectableForAllGroup = false;
        mDownloadedItemSelectableForEachGroup = false;
        mOldGroupIndex = 0;
        mTypeGroup = 5;
        mScrollToPosition = 0;
        mFirstIndexOfGroup = 0;
        mIsDisplayLimitItem = false;
        mIsDayMode = true;
        mLastClick = 0;
        onDataRowChanged();
    }

    /**
     * Get Header View at given position
     * 
     * @param position
     *            row position
     * @param convertView
     *            view object
     * @param viewGroup
     *            parent view
     */
    @Override
    protected View getHeaderView(int position, View convertView, ViewGroup viewGroup) {
        // Reuses a header view only through its HeaderViewHolder tag. Header and item rows are
        // assumed to be recycled separately, since the tag is cast without a check.
        View view = convertView;
        HeaderViewHolder holder = null;

        if (view != null) {
            holder = (HeaderViewHolder) view.getTag();
        } else {
            view = mInflater.inflate(R.layout.group_header_item, viewGroup,
                    false);
            holder = new HeaderViewHolder(view);
            view.setTag(holder);
        }

        holder.update(position);

        return view;
    }

    /**
     * Get Media Row View at given position
     * 
     * @param position
     *            row position
     * @param convertView
     *            view object
     * @param viewGroup
     *            parent view
     */
    @Override
    protected View getMediaRowView(int position, View convertView, ViewGroup viewGroup) {
        View view = convertView;
        ContentViewHolder holder = null;

        if (view != null) {
            holder = (ContentViewHolder) view.getTag();
            // A recycled row built for a different column count is dropped and rebuilt, for
            // example after the grid changes from 3 to 4 columns.
            if (holder.contents.length != mNumberOfColumns) {
                view = null;
            }
        }

        if (view == null) {
            AbsListView.LayoutParams param = new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT,
                    AbsListView.LayoutParams.MATCH_PARENT);

            // Each item row is a horizontal LinearLayout created in code; the item cells are
            // inflated into it by ContentViewHolder.
            LinearLayout mInner = new LinearLayout(mMainActivity);
            view = mInner;
            mInner.setOrientation(LinearLayout.HORIZONTAL);
            mInner.setLayoutParams(param);
            // Clears any long-click handler on the row container; long presses are handled by the
            // individual cells.
            mInner.setOnLongClickListener(null);

            holder = new ContentViewHolder(mInner, viewGroup);

            view.setTag(holder);
        }

        holder.update(position);

        return view;
    }

    /**
     * This is called just after switching edit mode. If you want to add
     * separate implementation, you should override this method.
     * 
     * @param selectionMode
     *            true when entering selection mode
     */
    @Override
    public void onChangeAppearanceMode(boolean selectionMode) {

        // The filter menu is shown only in normal mode, outside sort setting 103, and when dates
        // are displayed. The per-group downloaded-item flag is also cleared on every mode change.
        super.onChangeAppearanceMode(selectionMode);
        if (mListener != null) {
            boolean fragmentVisible = !selectionMode && (ApplicationSettingManager.getSettingSort() != 103) && ApplicationSettingManager.getDisplayDate(mMainActivity);
            mListener.showFilterMenu(fragmentVisible);
        }
        mDownloadedItemSelectableForEachGroup = false;
    }

    /**
     * Change selection state of items which are not downloaded all group.
     * 
     * @param selected
     *            new selection state
     */
    @Override
    public void changeItemSelectionState(boolean selected) {
        // Applies the state to every item of the current list, not just loaded rows, and keeps
        // mSelectedItems and mRestoreSelectedItems in line with each item's flag.
        super.changeItemSelectionState(selected);

        for (MediaItem item : getCurrentListMediaItem()) {
            item.setSelected(selected);
            // Selecting of downloaded media item is forbidden, so should set downloaded items to false.
            if (!mDownloadedItemSelectableForAllGroup) {
                if (item.isDownloaded()) {
                    item.setSelected(false);
                }
            }

            if (item.isSelected()) {
                mSelectedItems.add(item);
            } else {
                mSelectedItems.remove(item);
                mRestoreSelectedItems.remove(item);
            }
        }

        notifyDataSetChanged();

        // Downloaded items become selectable for all groups next time only after selecting all.
        mDownloadedItemSelectableForAllGroup = selected;
        // Reset the flag for each group.
        mDownloadedItemSelectableForEachGroup = false;
    }

    @Override
    public MediaItem getMediaItem(int position) {
        List<MediaItem> mediaItems = getCurrentListMediaItem();
        return (position >= 0 && position < mediaItems.size()) ? mediaItems.get(position) : null;
    }

    @Override
    public void onFileListComplete() {
        super.onFileListComplete();

        // If the Detail view ends up empty after a file listing, the sort setting falls back to
        // 102, day grouping is rebuilt, and the filter menu returns unless selection mode is on.
        if (ApplicationSettingManager.getSettingSort() == 103) {
            if (getCurrentListMediaItem().size() == 0) {
                ApplicationSettingManager.setSettingSort(102);
                onDataChanged(5, true, false);
                if (!mIsSelectionMode && mListener != null) {
                    mListener.showFilterMenu(true);
                }
            }
        }
    }

    @Override
    public int getSelectableItemCount() {
        return getCurrentListMediaItem().size();
    }

    /**
     * This is called just after group header is changed.
     * If you want to add separate implementation, you should override this
     * method.
     */
    @Override
    protected void onDataRowChanged() {
        // Must be set before super.onDataRowChanged, which is where the base class lays out rows
        // for the current mode.
        mIsDisplayLimitItem = (ApplicationSettingManager.getSettingSort() == 102);
        super.onDataRowChanged();
    }

    /**
     * Get list of media items to display. when Limit mode or Detail mode, the
     * list of items will be different from each other. In Limit mode, it's all
     * items, and in Detail mode, it's only one group of all items.
     * 
     * @return list of media items to display
     */
    public List<MediaItem> getCurrentListMediaItem() {
        List<MediaItem> mediaItemList;

        if (ApplicationSettingManager.getSettingSort() == 103) {
            mediaItemList = mFilterMediaItems;
        } else {
            mediaItemList = mMediaItems;
        }

        return mediaItemList;
    }

    /**
     * Rebuilds the group headers and refreshes the list.
     * 
     * @param typeOfGroup
     *            grouping type to use
     * @param needUpdateHeaders
     *            true to store typeOfGroup as the current grouping type
     * @param needScroll
     *            true to scroll to the last selected group
     */
    public void onDataChanged(int typeOfGroup, boolean needUpdateHeaders, boolean needScroll) {
        // Rebuilds group headers for the current sort setting, then relays out rows and optionally
        // scrolls. Outside setting 103 grouping follows mTypeGroup and date display. In 103 the
        // filtered items are grouped by hour.
        boolean isDetailSortingMode = (ApplicationSettingManager.getSettingSort() == 103);

        if (!isDetailSortingMode) {
            if (ApplicationSettingManager.getDisplayDate(mContext)) {
                if (needUpdateHeaders) {
                    mTypeGroup = typeOfGroup;
                }

                // mHeaders is filled in place from the current list with a date comparator at the
                // stored grouping depth. The new type is stored first when needUpdateHeaders is
                // true.
                Utils.extractMediaGroups(getCurrentListMediaItem(), new DateAscendingComparator(mTypeGroup), mHeaders);

                if (needScroll) {
                    mScrollToPosition = calculateScrollPosition(mFirstIndexOfGroup, mHeaders);
                }

                // Day mode follows the typeOfGroup argument, not the stored mTypeGroup, so a call
                // with needUpdateHeaders false can still switch day mode.
                if (typeOfGroup == 5) {
                    mIsDayMode = true;

                    if (mHeaders.size() <= 0) {
                        mMoreModeOfHeader.clear();
                    } else {
                        // Kept expand states are discarded when they no longer match: a group that
                        // now has hidden items but is marked NONE, or one that has none but is not
                        // NONE. Example: modes [PART, NONE, ALL] where group 1 now has hidden
                        // items triggers a clear.
                        if (mHeaders.size() == mMoreModeOfHeader.size()) {
                            for (int i = 0; i < mHeaders.size(); i++) {
                                if (isHasMoreItems(i) && mMoreModeOfHeader.get(i) == MoreMode.NONE) {
                                    mMoreModeOfHeader.clear();
                                    break;
                                } else if (!isHasMoreItems(i) && mMoreModeOfHeader.get(i) != MoreMode.NONE) {
                                    mMoreModeOfHeader.clear();
                                    break;
                                }
                            }
                        }
                    }

                    // After a clear or a change in header count, modes are rebuilt as PART for
                    // groups with hidden items and NONE for the rest, so any ALL state is lost.
                    if (mHeaders.size() > 0 && mHeaders.size() != mMoreModeOfHeader.size()) {
                        int ite = 0;
                        mMoreModeOfHeader.clear();
                        for (ite = 0; ite < mHeaders.size(); ite++) {
                            getItemOfGroupCount(ite);
                            if (isHasMoreItems(ite)) {
                                mMoreModeOfHeader.add(MoreMode.PART);
                            } else {
                                mMoreModeOfHeader.add(MoreMode.NONE);
                            }
                        }
                    }

                } else {
                    mIsDayMode = false;
                    mMoreModeOfHeader.clear();
                }
            } else {
                // Dates are not displayed, so there are no group headers.
                mHeaders.clear();
                mIsDayMode = false;
                mMoreModeOfHeader.clear();
            }
        } else {
            updateFilterMediaItems();
            List<MediaItem> mediaItemList = mFilterMediaItems;

            // Sort Media Items beforehand when Detail mode.
            Utils.executeSort(SortOrder.DATE_DESCEND, mediaItemList);
            // Group by hour
            Utils.extractMediaGroups(mediaItemList, new HourComparator(), mHeaders);
        }

        // Rows are relaid out before notifying the list, and the scroll is requested only
        // afterwards, when the stored position is within the new row count.
        onDataRowChanged();
        notifyDataSetChanged();
        if (needScroll && mScrollToPosition < getCount()) {
            mListener.onScrollAction(mScrollToPosition);
        }
    }

    /**
     * Dismiss Dialog entering Master Code
     */
    public void hideMasterCodeDialog() {
        try {
            if (mMasterCodeAlertDialog != null && mMasterCodeAlertDialog.isShowing()) {
                mMasterCodeAlertDialog.dismiss();
            }
        } catch (Exception e) {
        } finally {
            mMasterCodeAlertDialog = null;
        }
    }

    /**
     * array filter applications
     */
    private void updateFilterMediaItems() {
        if (ApplicationSettingManager.getSettingSort() == 103) {

            List<MediaItem> mediaItemList = Utils.filterArray(mMediaItems, mDetailViewFilter);
            Utils.executeSort(SortOrder.DATE_DESCEND, mediaItemList);

            mFilterMediaItems.clear();
            mFilterMediaItems.addAll(mediaItemList);

        }
    }

    /**
     * calculate scroll position
     * 
     * @param lastSelectedGroupItem
     *            first item index of the selected group
     */
    private int calculateScrollPosition(int lastSelectedGroupItem, List<Integer> mHeader) {
        int groupIndx = 0;
        int itemCount;
		int adjustValue;
        int headerCount = mHeader.size();

        // Find the group the item belongs to
        if (headerCount > 1) {
            int scrollIndex = 0;
            int useCache = 0;
            for (int i : mHeader) {
                int index = i;
                itemCount = index - scrollIndex;

                if (mIsDayMode == true) {
                    if (mMoreModeOfHeader.get(i) == MoreMode.PART && (itemCount) > (mNumberOfColumns * 1)) {
                        useCache++;
                    } else {
                        groupIndx++;
                    }
                } else {
                    if (itemCount > (mNumberOfColumns * 1)) {
                        useCache++;
                    } else {
                        groupIndx++;
                    }
                }

                if (i == lastSelectedGroupItem) {
                    break;
                }

                scrollIndex = index;
            }

            adjustValue = (groupIndx * 2) + (useCache + (useCache * 2));

            groupIndx = adjustValue;
        } else {
            groupIndx = 0;
        }

        return groupIndx;
    }

    /**
     * show a Dialog entering Master Code
     */
    private void showMasterCodeDialog(Context context, final List<MediaItem> mediaItems) {

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);

        final EditText editView = new EditText(context);
        CheckBox showPassword = new CheckBox(context);

        editView.setMaxLines(1);
        editView.setId(1);
        editView.setSingleLine();
        editView.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // Input is capped at 12 characters.
        editView.setFilters(new InputFilter[] { new InputFilter.LengthFilter(12) });

        layout.addView(editView);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, (int) context.getResources().getDimension(R.dimen.dialog_margin_bottom));

        showPassword.setText(R.string.show_password);
        showPassword.setId(2);
        showPassword.setLayoutParams(params);
        showPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checked drops TYPE_CLASS_TEXT and keeps only the password variation; unchecked
                // restores the text class with the password variation. The cursor is then put back
                // at the end of the text.
                if (isChecked) {
                    editView.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
                } else {
                    editView.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
                editView.setSelection(editView.getText().length());
            }
        });

        layout.addView(showPassword);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {

            if (UICommon.isRTLLayout()) {
                editView.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
            }

        }

        // Dismisses any earlier prompt first so that mMasterCodeAlertDialog tracks only the one
        // shown.
        hideMasterCodeDialog();
        mMasterCodeAlertDialog = new AlertDialog.Builder(context)
                .setTitle(R.string.message_edit_mastercode)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Dismiss errors are ignored so the code is still sent.
                        if (dialog != null) {
                            try {
                                dialog.dismiss();
                            } catch (Exception e) {
                            }
                        }
                        openPhotoShareScreen(editView.getText().toString(), mediaItems);
                    }
                })
                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {

                        dialog.dismiss();
                    }
                })

                .setView(layout).setCancelable(true).create();
        mMasterCodeAlertDialog.show();
    }

    /**
     * Transition to the Photo Share Screen
     * 
     * @param mastercode
     *            MasterCode
     * @param mediaList
     *            MediaItems to show on Photo Share Screen
     */
    private void openPhotoShareScreen(final String mastercode, final List<MediaItem> mediaList) {

        FlashAirRequestListener listener = new FlashAirRequestListener() {

            @Override
            public void onComplete(boolean canChangeMode, String errorMessage) {

                if (canChangeMode) {
                    ApplicationSettingManager.setMasterCode(FlashAirInfoManager.INSTANCE.getCardBssid(), mastercode, mMainActivity);
                    Intent intent;
                    Bundle bundle = new Bundle();

                    // Items from more than one folder open the PhotoShare view with a combined
                    // filter: the adapter filter, the first item's date and the current switch
                    // mode. It uses request code 500 so the result returns to MainActivity. A
                    // single folder opens the settings screen for the first item.
                    if (isContainsMultipleFolder(mediaList)) {
                        // launch PhotoShareView Activity
                        intent = new Intent(mMainActivity, PhotoShareViewActivity.class);
                        bundle.putSerializable(
                                "filter",
                                new MediaItemMultiFilter().addFilter(mFilter).
                                        addFilter(new MediaItemDateFilter(mediaList.get(0))).
                                        addFilter(new MediaItemModeFilter(mMainActivity.getCurrentSwitchMode())));
                        bundle.putString("photoShareDate",
                                Utils.getLocalFormattedDate(mMainActivity, mediaList.get(0).getDateTime()));
                        intent.putExtras(bundle);
                        mMainActivity.startActivityForResult(intent, 500);
                    } else {
                        // launch PhotoShareSetting Activity
                        intent = new Intent(mMainActivity, PhotoShareSettingActivity.class);
                        bundle.putSerializable("mediaItem", mediaList.get(0));
                        intent.putExtras(bundle);
                        mMainActivity.startActivity(intent);
                    }
                } else {
                    // Enter Master Code
                    showMasterCodeDialog(mMainActivity, mediaList);
                }
            }

            @Override
            public void onConnectionError() {
                // The error dialog is skipped when the activity is gone or finishing.
                if (mMainActivity != null && !mMainActivity.isFinishing()) {
                    ErrorDialog.show(mMainActivity, AlertLevel.ERROR, R.string.view_communication_error, null);
                }
            }

        };
        FlashAirInfoManager.INSTANCE.setMasterCode(mastercode, listener, true);
    }

    /**
     * check whether MediaItems contain multiple folders
     * 
     * @param mediaList
     *            List of MediaItems
     * @return Return true if there are multiple folders in mediaList. Return
     *         false if not.
     */
    private boolean isContainsMultipleFolder(List<MediaItem> mediaList) {
        // Compares each item's folder path with the first one and returns true at the first
        // difference. A ConcurrentModificationException ends the scan with false. The first-item
        // read sits outside that catch, so the list must be non-empty.
        try {
            String folder = mediaList.get(0).getFilePath();
            for (MediaItem item : mediaList) {
                if (!item.getFilePath().equals(folder)) {
                    return true;
                }
            }
        } catch (ConcurrentModificationException e) {
            // do nothing
        }
        return false;
    }

    /**
     * Switches the select mode
     * 
     * @param view
     *            Item view that was long-clicked.
     */
    private void switchSelectMode(View view) {
        // The mode change is requested before onMediaItemClicked, which branches on
        // mIsSelectionMode, so that the long-pressed item can become the first selection. Long
        // press in selection mode returns to normal mode.
        if (!mIsSelectionMode) {
            mMainActivity.onChangeAppearanceMode(AppearanceMode.SELECTION_MODE);
            onMediaItemClicked(view);
        } else {
            mMainActivity.onChangeAppearanceMode(AppearanceMode.NORMAL_MODE);
        }

        if (mListener != null) {
            // Uses the same filter-menu rule as onChangeAppearanceMode, and then redraws all rows
            // for the new mode.
            boolean showMenu = !mIsSelectionMode && ApplicationSettingManager.getSettingSort() != 103 && ApplicationSettingManager.getDisplayDate(mMainActivity);
            mListener.showFilterMenu(showMenu);
        }

        notifyDataSetChanged();
    }

    /**
     * Action performed when the photo share button is clicked.
     */
    private void onPhotoShareClicked(int currentGroup) {

        List<MediaItem> list = getCurrentListMediaItem();
        List<MediaItem> result = new ArrayList<MediaItem>();

        // In Limit mode only the tapped group's items are shared. Example: group 2 starting at
        // item 12 and group 3 at item 20 gives items 12 to 19, copied out of the subList view.
        if (ApplicationSettingManager.getSettingSort() == 102) {
            // modify cell range in Limit mode
            int start = getFirstItemIndexOfGroup(currentGroup);
            int end = getFirstItemIndexOfGroup(currentGroup + 1);
            result.addAll(list.subList(start, end));
            list = result;
        }

        // checks for MasterCode
        String masterCode = FlashAirInfoManager.INSTANCE.getMasterCode(mMainActivity);
        // Falls back to the card's default master code when none is saved for this activity.
        if (masterCode == null) {
            masterCode = FlashAirInfoManager.INSTANCE.getDefaultMasterCode();
        }

        // No new request is sent while a master-code prompt is open.
        if (mMasterCodeAlertDialog == null || !mMasterCodeAlertDialog.isShowing()) {
            openPhotoShareScreen(masterCode, list);
        }
    }

    /**
     * A MediaList item is clicked.
     * 
     * @param v
     *            View object
     */
    private void onMediaItemClicked(View v) {
        MediaItemViewHolder target = (MediaItemViewHolder) v.getTag();

        int index = target.index;
        // Reads the item by the holder's stored index, and ignores the tap if the list has shrunk
        // below that index since binding.
        if (index >= 0 && index < getCurrentListMediaItem().size()) {
            final MediaItem item = getCurrentListMediaItem().get(index);
            if (mIsSelectionMode) {
                // A selection toggle keeps both lists consistent: deselecting removes the item
                // from the selected and restore lists; selecting adds it only if not already
                // present.
                if (item.isSelected()) {
                    // Deselection mode
                    item.setSelected(false);

                    // Remove element
                    mSelectedItems.remove(item);

                    // Remove element from the restore list
                    mRestoreSelectedItems.remove(item);
                } else {
                    // select mode
                    item.setSelected(true);

                    // Add the item if it is not in the selected list yet
                    if (mSelectedItems.indexOf(item) < 0) {
                        mSelectedItems.add(item);
                    }
                }
                
                target.selectionState.setSelected(item.isSelected());
                mMainActivity.updateActionModeTitle();
                
            } else {
                File cacheFile = CacheManager.getCacheFile(item);
                // Opening a card item that is not cached needs room to download it; without enough
                // free space a toast is shown and the viewer is not started.
                if (item.getItemMode() == SwitchMode.FLASHAIR && !cacheFile.exists()
                        && !DiskUtility.isEnoughStorageFreeSpace(null, item)) {
                    Toast.makeText(mMainActivity, mMainActivity.getString(R.string.view_not_enough_free_space),
                            Toast.LENGTH_SHORT).show();
                } else {
                    MediaItemMultiFilter filter =
                            new MediaItemMultiFilter().addFilter(mFilter).addFilter(new MediaItemModeFilter(item.getItemMode()));
                    SortOrder order = SortOrder.DATE_DESCEND;

                    // In Detail mode the viewer is further limited to the date of the first item
                    // in the filtered list.
                    if (ApplicationSettingManager.getSettingSort() == 103) {
                        // Order in Detail mode is Date descend
                        filter.addFilter(new MediaItemDateFilter(getCurrentListMediaItem().get(0)));
                    }

                    mMainActivity.startImageViewActivity(target.key, filter, order, false);
                }
            }
        }
    }

    /**
     * Reset group selection state
     * 
     * @param selectState
     *            new selection state of the group's items
     * @param lastTouchedGroupItem
     *            index of the touched group
     */
    private void resetGroupSelectionState(boolean selectState, int lastTouchedGroupItem) {

        // Touching a different group clears the per-group flag, so downloaded items there start
        // out protected.
        if (mOldGroupIndex != lastTouchedGroupItem) {
            mOldGroupIndex = lastTouchedGroupItem;
            // If another group is clicked, corresponding flag should be shut down.
            mDownloadedItemSelectableForEachGroup = false;
        }

        // The group change is recorded before this check, so it is kept even outside selection
        // mode.
        if (!mIsSelectionMode) {
            return;
        }

        int itemStartIndex = getFirstItemIndexOfGroup(lastTouchedGroupItem);
        int itemEndIndex = getFirstItemIndexOfGroup(lastTouchedGroupItem + 1);
        List<MediaItem> mediaItemList = getCurrentListMediaItem();

        while (itemStartIndex < itemEndIndex) {
            MediaItem item = mediaItemList.get(itemStartIndex);
            // change selection state of item
            item.setSelected(selectState);
            // Downloaded items shouldn't be operated.
            if (!mDownloadedItemSelectableForEachGroup) {
                if (item.isDownloaded()) {
                    item.setSelected(false);
                }
            }

            // Add or remove from Selected list.
            if (item.isSelected()) {
                mSelectedItems.add(item);
            } else {
                mSelectedItems.remove(item);
                mRestoreSelectedItems.remove(item);
            }
            itemStartIndex++;
        }

        Utils.removeDuplicateItems(mSelectedItems);
        notifyDataSetChanged();
        /*
          Downloaded items of this group become selectable next time only after selecting the group.
         */
        mDownloadedItemSelectableForEachGroup = selectState;
    }

    /**
     * view action in case of a group selection text
     * 
     * @param mediaItem
     *            item whose date is used for the detail view
     */
    @SuppressWarnings("unused")
    private void onShowAllAction(MediaItem mediaItem) {
        ApplicationSettingManager.setSettingSort(103);
        mDetailViewFilter = new MediaItemDateFilter(mediaItem);

        onDataChanged(5, false, false);

        if (mListener != null) {
            mListener.showFilterMenu(false);
            mListener.onScrollAction(0);
            mListener.onShowMoreAction();
        }
    }

    /**
     * fragment to confirm whether to shut-off the function now
     */
    private void showPhotoShareNowDialog() {
        // The fragment tag guards against stacking a second copy of the notice;
        // hidePhotoShareNowDialog dismisses it by the same tag.
        if (!UICommon.isDialogFragmentShowing(mMainActivity, "photoShareNowDialog")) {
            SimpleOKDialog dialog = new SimpleOKDialog();
            // show dialog fragment to warn photo share function now
            Bundle args = new Bundle();
            args.putString("dialogTitle", mMainActivity.getString(R.string.disable_photoshare));
            args.putString("dialogMessage", mMainActivity.getString(R.string.disable_photoshare_msg));
            dialog.setArguments(args);
            dialog.show(mMainActivity.getSupportFragmentManager(), "photoShareNowDialog");
        }
    }

    /**
     * Close {@link SimpleOKDialog} showing "photoshare is in use".
     */
    public void hidePhotoShareNowDialog() {
        // Uses the same "photoShareNowDialog" tag as showPhotoShareNowDialog.
        UICommon.dismissDialogFragment(mMainActivity, "photoShareNowDialog");
    }
}
