/*
 * Feeds a horizontal RecyclerView strip of square media thumbnails and keeps a selected thumbnail
 * highlighted and centered on screen. The constructor wraps the caller's list with a blank item at
 * each end. onBindViewHolder sizes those two blanks as spacers half a screen wide, so the first
 * and last real thumbnails can also reach the center. Each bound ImageView stores its adapter
 * position as its view id, and the touch listener and the border loop read that id back. Taps,
 * onChangeThumbnail and onConfigurationChanged all end in the same two steps: redraw borders on
 * the attached children, and post a centering scroll computed from mScreenWidth and mImageWidth.
 */
package jp.co.selletor.android.FlashAir.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import jp.co.selletor.android.FlashAir.R;
import jp.co.selletor.android.FlashAir.activity.BaseActivity;
import jp.co.selletor.android.FlashAir.activity.EditImageActivity;
import jp.co.selletor.android.FlashAir.activity.MediaViewActivity;
import jp.co.selletor.android.FlashAir.manager.Logger;
import jp.co.selletor.android.FlashAir.manager.ThumbnailManager;
import jp.co.selletor.android.FlashAir.manager.UICommon;
import jp.co.selletor.android.FlashAir.model.MediaItem;
import jp.co.selletor.android.FlashAir.utils.FileUtils;
import jp.co.selletor.android.FlashAir.widget.SlideThumbnailListView;
import jp.co.selletor.android.FlashAir.widget.SquareFrameLayout;

/**
 * Adapter for Slide Thumbnail List
 */

public class SlideThumbnailAdapter extends RecyclerView.Adapter<SlideThumbnailAdapter.IViewHolder> {
    private static final String TAG = SlideThumbnailAdapter.class.getSimpleName();
    /**
     * Border width in pixels passed to GradientDrawable.setStroke.
     */
    private static final int STROKE_SIZE = 5;

    /**
     * Full display width in pixels, set by initScreenWidth; it stays 0 if no WindowManager was
     * available.
     */
    private int mScreenWidth;
    /**
     * Adapter index of the highlighted thumbnail, spacer included; -1 matches no bound view, so
     * nothing is highlighted.
     */
    private int mCurrentSelectPosition = -1;
    /**
     * Copied from the inflated item's layout params in onCreateViewHolder and used for the spacer
     * width and the centering offset.
     */
    private int mImageWidth;
    private int mImageHeight;
    private final List<MediaItem> mMediaItemList;

    private final RecyclerView mRecyclerView;
    private final Context mContext;
    private boolean mIsScrolling;
    private final SlideThumbnailListView.ThumbnailListListener mListener;
    /**
     * One-shot flag: the first onAllThumbnailLoaded call scrolls to the selection and clears it.
     */
    private boolean mIsNeedToScrollToSelectedImage = true;
    /**
     * Toggled by enableScroll; it gates only the tap path, not onChangeThumbnail.
     */
    private boolean mIsNeedToScrollWhenTapping = true;

    public static class IViewHolder extends RecyclerView.ViewHolder {
        final ImageView mImageView;
        final ImageView mMovieIcon;
        final ProgressBar mProgressBar;
        final SquareFrameLayout mParentLayout;

        /**
         * Looks up the four views once per inflated item, so binding does not repeat findViewById.
         */
        private IViewHolder(final View view) {
            super(view);
            mImageView = (ImageView) view.findViewById(R.id.thumbnail_image);
            mMovieIcon = (ImageView) view.findViewById(R.id.movie_icon);
            mProgressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
            mParentLayout = (SquareFrameLayout) view.findViewById(R.id.parent_layout);
        }
    }

    public SlideThumbnailAdapter(final List<MediaItem> mediaItems, final Context context,
                              final SlideThumbnailListView.ThumbnailListListener listener,
                                 RecyclerView recyclerView) {
        // The list is kept by reference, so the two adds below also change the caller's list;
        // afterwards index i here is index i - 1 in the caller's original order.
        mMediaItemList = mediaItems;
        //add empty item to the first and last item, to fill the space of padding
        mMediaItemList.add(new MediaItem());
        // Appending first and then inserting at 0 leaves one placeholder at each end, e.g. [A,B]
        // becomes [blank,A,B,blank].
        mMediaItemList.add(0, new MediaItem());
        mContext = context;
        mListener = listener;
        mRecyclerView = recyclerView;
        // Needs mContext, so it runs after the context is stored.
        initScreenWidth();
    }

    @Override
    public IViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.slide_thumbnail_item, parent, false);
        final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
        // Every item uses the same layout, so each inflation overwrites these fields with the same
        // values.
        mImageWidth = params.width;
        mImageHeight = params.height;
        return new IViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final IViewHolder holder, final int position) {
        //add padding to the first and last item, to make the first and last item can put to the center
        if (position == 0 || position == mMediaItemList.size() - 1) {
            final ViewGroup.MarginLayoutParams params =
                    (ViewGroup.MarginLayoutParams) holder.mParentLayout.getLayoutParams();
            // Half the screen minus half a thumbnail: a 1080 px screen and a 200 px thumbnail give
            // 440, so the first real item spans 440 to 640 and its middle sits at 540, the screen
            // center.
            final int paddingImageView = mScreenWidth / 2 - mImageWidth / 2;
            // Keeps the spacer's existing height; the whole layout params object is replaced.
            final FrameLayout.LayoutParams paddingParams = new FrameLayout.LayoutParams(paddingImageView, params.height);
            holder.mParentLayout.setLayoutParams(paddingParams);
            // INVISIBLE rather than GONE keeps the spacer's width in the layout; the invisible
            // image also marks the view as a spacer for the next block when it is recycled.
            holder.mImageView.setVisibility(View.INVISIBLE);
            holder.mMovieIcon.setVisibility(View.INVISIBLE);
            holder.mProgressBar.setVisibility(View.INVISIBLE);
            return;
        }

        // A recycled spacer arrives with an invisible image; restoring the captured width and
        // height turns it back into a normal thumbnail cell.
        if (holder.mImageView.getVisibility() == View.INVISIBLE) {
            final ViewGroup.MarginLayoutParams params =
                    (ViewGroup.MarginLayoutParams) holder.mParentLayout.getLayoutParams();
            params.width = mImageWidth;
            params.height = mImageHeight;
            holder.mImageView.setVisibility(View.VISIBLE);
        }

        final MediaItem item = mMediaItemList.get(position);
        // Whether an item is a video is decided from its file name alone, and this only toggles
        // the movie overlay.
        final boolean isVideo = FileUtils.isVideo(item.getFileName());

        holder.mMovieIcon.setVisibility(isVideo ? View.VISIBLE : View.INVISIBLE);

        holder.mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        //clear the previous image of the recycled view
        holder.mImageView.setImageBitmap(null);

        holder.mImageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View view, final MotionEvent event) {
                // A tap counts only on release, and only while the hosting BaseActivity is not
                // paused; a context that is not a BaseActivity never reports taps.
                if (event.getAction() == MotionEvent.ACTION_UP &&
                        mContext instanceof BaseActivity &&
                        !((BaseActivity) mContext).isOnPauseState()) {
                    // Read from the id at touch time rather than captured from the bind parameter,
                    // so it reflects the latest bind of this recycled view.
                    final int position = holder.mImageView.getId();
                    // In EditImageActivity a tap still reports the click but never moves or
                    // highlights the strip.
                    if (mIsNeedToScrollWhenTapping && !(mContext instanceof EditImageActivity)) {// Prohibit scroll when tap
                        setStrokeColorForSelectedItem(position);
                        putSelectedThumbnailToCenter(position);
                        mCurrentSelectPosition = position;
                    }
                    // Subtracting one removes the leading placeholder, giving the index into the
                    // caller's original list.
                    mListener.onThumbnailClicked(position - 1);
                    return true;

                } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    // Delivered when the parent takes over the gesture, for example when a drag
                    // turns into a RecyclerView scroll.
                    mListener.onThumbnailActionCancel();
                    return true;

                } else if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
                    mListener.onThumbnailActionTouch();
                    return true;
                }

                return false;
            }
        });

        final GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(Color.WHITE);
        final int colorRes = ContextCompat.getColor(mContext, R.color.image_focus);
        // A stroke color of 0 is fully transparent, so only the selected position shows a visible
        // border.
        drawable.setStroke(STROKE_SIZE, (mCurrentSelectPosition != position) ? 0 : colorRes);
        UICommon.setBackgroundDrawable(holder.mImageView, drawable);

       //use mImageView id as the position inside itemList, because setStrokeColorForSelectedItem use item position, actual item.position will have one offset to start at 1
        holder.mImageView.setId(position);

        // While the list is scrolling the cell stays blank and no thumbnail load starts.
        if (!isScrolling()) {
            ThumbnailManager.INSTANCE.displayThumbnail(mContext, item, holder.mImageView, holder.mProgressBar, false);
        }
    }

    /**
     * position is an adapter index with the spacer counted, e.g. caller index 3 is passed as 4.
     */
    public void onChangeThumbnail(final int position) {
        Logger.d(TAG, "onChangeThumbnail() position : " + position + "| size: " + mMediaItemList.size());
        mCurrentSelectPosition = position;

        // Jumping first brings the target into the layout before the posted offset scroll and the
        // border pass over attached children run.
        mRecyclerView.scrollToPosition(position);

        putSelectedThumbnailToCenter(position);
        // Only attached children are updated here; views bound later get their border from
        // mCurrentSelectPosition in onBindViewHolder.
        setStrokeColorForSelectedItem(position);
    }

    private void setStrokeColorForSelectedItem(final int selectedPosition) {
        //highlight the border of the selected thumbnail, clear the others
        for (int i = 0; i < mRecyclerView.getChildCount(); i++) {
            // Assumes each child is a ViewGroup whose first child is the thumbnail ImageView, as
            // in the item layout.
            final ViewGroup viewGroup = (ViewGroup) mRecyclerView.getChildAt(i);
            if (viewGroup.getChildAt(0) instanceof ImageView) {
                final ImageView imageView = (ImageView) viewGroup.getChildAt(0);
                if (imageView.getBackground() instanceof GradientDrawable) {
                    final GradientDrawable drawable = (GradientDrawable) imageView.getBackground();
                    if (null != drawable) {
                        final int colorRes = (imageView.getId() == selectedPosition) ? ContextCompat.getColor(mContext,
                                R.color.image_focus) : 0;
                        drawable.setStroke(STROKE_SIZE, colorRes);
                    }
                }
            }
        }
    }

    /**
     * The first call centers and highlights the pending selection; every later call instead tells
     * a MediaViewActivity host that the strip has loaded.
     */
    public void onAllThumbnailLoaded() {
        if (mIsNeedToScrollToSelectedImage) {
            onChangeThumbnail(mCurrentSelectPosition);
            mIsNeedToScrollToSelectedImage = false;
        } else {
            if (mContext instanceof MediaViewActivity) {
                ((MediaViewActivity) mContext).onLoadedSlideThumbnail();
            }
        }
    }

    private void putSelectedThumbnailToCenter(final int position) {
        // Posting delays the scroll until pending layout passes, such as those from
        // scrollToPosition or notifyItemChanged, have run.
        mRecyclerView.post(new Runnable() {
            @Override
            public void run() {
                final LinearLayoutManager llm = (LinearLayoutManager) mRecyclerView.getLayoutManager();
                // Same value as the spacer width, so putting the item's left edge there centers
                // it: 1080 and 200 give 440, and the item's middle lands at 540.
                final int offset = mScreenWidth / 2 - mImageWidth / 2;
                llm.scrollToPositionWithOffset(position, offset);
            }
        });
    }

    @Override
    public int getItemCount() {
        // Counts the two placeholders, so a caller list of 3 items reports 5.
        return (mMediaItemList == null) ? 0 : mMediaItemList.size();
    }

    /**
     * Track if the RecyclerView is scrolling
     *
     * @param isScrolling is recyclerView scrolling
     */
    public void setIsScrolling(final boolean isScrolling) {
        mIsScrolling = isScrolling;
    }

    /**
     * Whether the RecyclerView is currently scrolling
     *
     * @return true if RecyclerView is scrolling
     */
    private boolean isScrolling() {
        return mIsScrolling;
    }

    /**
     * The width must be refreshed before the spacers rebind, because their width comes from it.
     */
    public void onConfigurationChanged() {
        initScreenWidth();

        notifyItemChanged(0);
        // Rebinding only the two spacers resizes them for the new screen width; real thumbnails
        // keep their size.
        notifyItemChanged(getItemCount() - 1);
        //Need to put the selected to center again
        onChangeThumbnail(mCurrentSelectPosition);
    }

    public void notifyItemChange(final MediaItem mediaItem) {
        //find mediaItem need to notify update or not
        final int index = mMediaItemList.indexOf(mediaItem);
        if (index >= 0) {
            notifyItemChanged(index);
        }
    }

    /**
     * Init Screen width for calculation
     */
    private void initScreenWidth() {
        // Uses the full display width rather than the RecyclerView's width; if the service is
        // absent, the previous value stays.
        final WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            final Display display = wm.getDefaultDisplay();
            final DisplayMetrics displayMetrics = new DisplayMetrics();
            display.getMetrics(displayMetrics);
            mScreenWidth = displayMetrics.widthPixels;
        }
    }

    /**
     * Affects only taps; onChangeThumbnail still scrolls.
     */
    public void enableScroll(final boolean isNeedToScroll) {
        mIsNeedToScrollWhenTapping = isNeedToScroll;
    }
}
