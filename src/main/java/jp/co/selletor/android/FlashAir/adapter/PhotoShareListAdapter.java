/*
 * Builds a grouped thumbnail list. Each group gets a header showing its first item's path and a
 * photo-share link, followed by rows of up to mNumberOfColumns thumbnail cells. The constructor
 * passes mMediaItems and a path-ascending comparator to Utils.extractMediaGroups to fill mHeaders,
 * then calls onDataRowChanged. getHeaderView and getMediaRowView recycle views through holders
 * stored as tags and refresh them for the requested position. Tapping the header link opens
 * PhotoShareSettingActivity for a result with the group's first item.
 */
package jp.co.selletor.android.FlashAir.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

import jp.co.selletor.android.FlashAir.R;
import jp.co.selletor.android.FlashAir.activity.PhotoShareSettingActivity;
import jp.co.selletor.android.FlashAir.manager.ApplicationSettingManager;
import jp.co.selletor.android.FlashAir.manager.EnumDefinition;
import jp.co.selletor.android.FlashAir.manager.ThumbnailManager;
import jp.co.selletor.android.FlashAir.manager.Utils;
import jp.co.selletor.android.FlashAir.manager.comparator.PathAscendingComparator;
import jp.co.selletor.android.FlashAir.manager.filter.MediaItemMultiFilter;
import jp.co.selletor.android.FlashAir.manager.singleclick.OnSingleClickListener;
import jp.co.selletor.android.FlashAir.model.MediaItem;
import jp.co.selletor.android.FlashAir.utils.FileUtils;

public class PhotoShareListAdapter extends BaseGroupListAdapter {
    private static final String TAG = PhotoShareListAdapter.class.getSimpleName();

    /**
     * Views of one grid cell. index and key record the item most recently bound to the cell.
     */
    private class MediaItemViewHolder {
        ImageView thumbnail;
        ImageView movieIcon;
        ProgressBar progress;

        MediaItemViewHolder(View itemView) {
            thumbnail = (ImageView)itemView.findViewById(R.id.content_cell_thumbnail);
            movieIcon  = (ImageView)itemView.findViewById(R.id.content_cell_movie_icon);
            progress = itemView.findViewById(R.id.content_cell_loading);
        }

        int index;
        MediaItem key;

        /**
         * The old bitmap is cleared and the spinner shown first, so a recycled cell never shows
         * the previous item's image while loading. The item index is the row's first index plus
         * the column: row index 8 and column 2 give item 10. If no item exists there, the cell
         * stays blank with the spinner, and index and key keep their old values.
         */
        void update(RowInfo rowInfo, int column) {
            thumbnail.setImageBitmap(null);
            progress.setVisibility(View.VISIBLE);
            MediaItem mediaItem = getMediaItem(rowInfo.index + column);
            if(mediaItem == null) return;

            this.index = rowInfo.index + column;
            this.key = mediaItem;
            // With square thumbnails enabled, the image is cropped to fill the cell. Otherwise it
            // is centered without scaling and the view bounds follow the image.
            if (ApplicationSettingManager.getSquareThumbnail(mContext)) {
                thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
            } else {
                thumbnail.setScaleType(ImageView.ScaleType.CENTER);
                thumbnail.setAdjustViewBounds(true);
            }
            // No thumbnail load starts while the list is scrolling. The cell then keeps its
            // cleared image and visible spinner.
            if (!mIsListViewScrolling) {
                ThumbnailManager.INSTANCE.displayThumbnail(mContext, mediaItem, thumbnail, progress, true);
            }

            // The movie badge is chosen from the bound item's file name alone.
            movieIcon.setVisibility(FileUtils.isVideo(key.getFileName()) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Holds the header's two text views and also acts as the click listener for the photo-share
     * text.
     */
    private class HeaderViewHolder extends OnSingleClickListener{
        TextView folderText;
        TextView photoShareText;

        HeaderViewHolder(View headerView) {
            folderText = (TextView) headerView.findViewById(R.id.folder_text);
            photoShareText = (TextView) headerView.findViewById(R.id.photo_share_text);
            headerView.setOnLongClickListener(null);
            photoShareText.setOnClickListener(this);
        }

        /**
         * Set by update and read by onSingleClick, so a click uses the group of the last bound
         * position.
         */
        RowInfo row;
        void update(int position) {
            row = getRowInfo(position);

            int group = row.group;

            // The group's first item is used only when its index falls inside mMediaItems.
            // Otherwise the header keeps whatever texts it showed before.
            int itemIndex = getFirstItemIndexOfGroup(group);
            MediaItem mediaItem = null;
            if(itemIndex > -1 && itemIndex < mMediaItems.size()){
                mediaItem = mMediaItems.get(itemIndex);
            }
            if (mediaItem == null) return;

            folderText.setText(mediaItem.getFilePath());

            photoShareText.setText(mContext.getString(R.string.photoshare));
        }

        /**
         * mContext must be an Activity for the cast to work. The item travels under the key
         * "mediaItem", and request code 200 is what the host Activity's onActivityResult receives
         * for this screen.
         */
        @Override
        protected void onSingleClick(View v) {
            int group = row.group;
            int itemIndex = getFirstItemIndexOfGroup(group);

            Intent intent = new Intent(mContext, PhotoShareSettingActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("mediaItem", mMediaItems.get(itemIndex));
            intent.putExtras(bundle);
            ((Activity)mContext).startActivityForResult(intent, 200);
        }

        /**
         * Returns false if less than 800 ms have passed since mClickDiaLogTime or since the last
         * accepted click, and true otherwise. Only an accepted click updates mLastClick. For
         * example, with an accepted click at 500, a click at 1000 is refused (500 < 800). A click
         * at 1400 is accepted (900) and moves mLastClick to 1400.
         */
        @Override
        protected boolean doAdditionConstrain() {
            long now = System.currentTimeMillis();
            long mLastMillis = 800;
            if(now - mClickDiaLogTime < mLastMillis) {
                return false;
            }
            if(now - mLastClick < mLastMillis) {
                return false;
            }
            mLastClick = now;
            return true;
        }
    }

    /**
     * One list row: a horizontal strip of mNumberOfColumns cells, each with its
     * MediaItemViewHolder stored as the tag.
     */
    private class ContentViewHolder {
        RowInfo row;
        final View[] contents;

        /**
         * Each cell is inflated against rootView for its layout params but added to content. Equal
         * weight 1 splits the row's width evenly among the cells.
         */
        ContentViewHolder(ViewGroup content, ViewGroup rootView) {
            contents = new View[mNumberOfColumns];
            for (int j = 0 ; j < mNumberOfColumns ; ++j) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                params.weight = 1;
                View view = mInflater.inflate(R.layout.grid_item, rootView, false);
                content.addView(view, params);
                MediaItemViewHolder holder = new MediaItemViewHolder(view);
                view.setTag(holder);
                contents[j] = view;
            }
        }

        /**
         * Cells past row.count become INVISIBLE rather than GONE, so the visible ones keep their
         * width. With 4 columns and 3 items, the fourth slot stays empty and the first three do
         * not stretch.
         */
        void update(int position) {
            row = getRowInfo(position);

            for (int j = 0 ; j < mNumberOfColumns ; ++j) {
                View view = contents[j];
                if (j < row.count) {
                    view.setVisibility(View.VISIBLE);

                    MediaItemViewHolder holder = (MediaItemViewHolder)view.getTag();
                    holder.update(row, j);
                } else {
                    view.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    public PhotoShareListAdapter(Context context, List<MediaItem> allItems, EnumDefinition.SortOrder sortOrder
            , MediaItemMultiFilter filter) {
        super(context, allItems, sortOrder, filter);

        // mHeaders must be filled here, before onDataRowChanged sets up the rows below.
        Utils.extractMediaGroups(mMediaItems, new PathAscendingComparator(), mHeaders);

        mThumbnailSizeInMilli = 10;
        onDataRowChanged();
    }

    @Override
    protected View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.group_header_photoshare, parent, false);
            holder = new HeaderViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder)convertView.getTag();
        }
        holder.update(position);

        return convertView;
    }

    @Override
    protected View getMediaRowView(int position, View convertView, ViewGroup parent) {
        ContentViewHolder holder = null;
        if (convertView != null) {
            holder = (ContentViewHolder)convertView.getTag();
            if (holder.contents.length != mNumberOfColumns) {
                convertView = null;
            }
        }

        if (convertView == null) {
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT);
            LinearLayout content = new LinearLayout(mContext);
            content.setOrientation(LinearLayout.HORIZONTAL);
            content.setLayoutParams(params);
            content.setOnLongClickListener(null);
            convertView = content;

            holder = new ContentViewHolder((ViewGroup)convertView, parent);
            convertView.setTag(holder);
        }
        holder.update(position);
        return convertView;
    }

    /**
     * Rows are recomputed before notifying, so the views the list requests next are bound from the
     * new row data.
     */
    public void onDataChanged() {
        onDataRowChanged();
        notifyDataSetChanged();
    }
}
