/*
 * Horizontal strip of media thumbnails, pinned to the bottom of an anchor ViewGroup. The
 * three-argument constructor supplies the context, listener and items. setAnchorView then builds
 * the RecyclerView and adapter, which onDataChange, onConfigurationChanged,
 * onThumbnailSelectionChange and enableScroll use without a null check, so it must run before
 * them. show and hide toggle visibility and attach this view to the anchor on first show. Scroll
 * state is passed to the adapter, and when scrolling stops, pending thumbnail loads are cancelled
 * and the list is rebound.
 */
package jp.co.selletor.android.FlashAir.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import jp.co.selletor.android.FlashAir.R;
import jp.co.selletor.android.FlashAir.adapter.SlideThumbnailAdapter;
import jp.co.selletor.android.FlashAir.manager.ResourceManager;
import jp.co.selletor.android.FlashAir.model.MediaItem;

public class SlideThumbnailListView extends FrameLayout {

    /**
     * vertical margin of the thumbnail bar
     */
    private static final int BOTTOM_MARGIN = 0;

    /**
     * thumbnail context
     */
    private Context mContext;

    /**
     * anchor
     */
    private ViewGroup mAnchor;

    /**
     * whether the thumbnail bar is shown
     */
    private boolean mShowing = false;

    /**
     * list view thumbnail
     */
    private final List<MediaItem> mMediaItemList = new ArrayList<>();

    /**
     * thumbnail adapter
     */
    private SlideThumbnailAdapter mThumbnailAdapter;

    /**
     * the listener for communication with manager
     */
    private ThumbnailListListener mListener;

    /**
     * constructor
     * @param context
     */
    public SlideThumbnailListView(Context context) {
        super(context);
    }

    /**
     * constructor
     * @param context
     * @param attrs
     */
    public SlideThumbnailListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * constructor
     * @param context context
     * @param listItem listitem
     * @param item item
     */
    public SlideThumbnailListView(final Context context, final ThumbnailListListener listItem, final List<MediaItem> item) {
        super(context);
        mContext = context;
        mListener = listItem;
        // The given items are added to this view's own list, and that list is the one handed to
        // the adapter in makeSlideView.
        mMediaItemList.addAll(item);
    }

    /**
     * set anchor view
     * @param view view
     */
    public void setAnchorView(final ViewGroup view) {
        mAnchor = view;
        final FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Any earlier strip is removed before a new one is built, so calling this again replaces
        // the strip instead of stacking a second one. The anchor is only stored here; this view
        // joins it when show runs.
        removeAllViews();
        View v = makeSlideView(mAnchor);
        if (v != null) {
            addView(v, frameParams);
        }
    }

    /**
     * add to anchor view
     */
    private void addToAnchorView() {
        // Full width, content height and bottom gravity, with BOTTOM_MARGIN above and below; the
        // gravity applies when the anchor lays out FrameLayout parameters.
        final FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        frameParams.setMargins(0, BOTTOM_MARGIN, 0, BOTTOM_MARGIN);
        mAnchor.addView(this, frameParams);
    }

    /**
     * make view slide
     * @param root
     * @return slide view
     */
    private View makeSlideView(final ViewGroup root) {
        LayoutInflater layoutInflater;
        layoutInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Without an inflater no strip is built, and setAnchorView then adds nothing.
        if (layoutInflater == null) {
            return null;
        }
        // attachToRoot is false, so the anchor only supplies layout parameters; setAnchorView adds
        // the result to this FrameLayout.
        View v = layoutInflater.inflate(R.layout.slide_thumbnail_list, root, false);
        final RecyclerView lv = v.findViewById(R.id.slideBar);
        mThumbnailAdapter = new SlideThumbnailAdapter(mMediaItemList, mContext, mListener, lv);
        // onLayoutCompleted runs after every layout pass of the list, so the adapter's
        // onAllThumbnailLoaded is called after each pass, not just once.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext()) {
            @Override
            public void onLayoutCompleted(RecyclerView.State state) {
                super.onLayoutCompleted(state);
                mThumbnailAdapter.onAllThumbnailLoaded();
            }
        };
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        lv.setLayoutManager(linearLayoutManager);
        lv.setAdapter(mThumbnailAdapter);
        lv.setHasFixedSize(false);
        lv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Dragging or settling marks the adapter as scrolling. On return to idle,
                // outstanding thumbnail requests in ResourceManager are cancelled, scrolling is
                // cleared, and the whole list is rebound.
                if (newState != RecyclerView.SCROLL_STATE_IDLE) {
                    mThumbnailAdapter.setIsScrolling(true);
                } else {
                    ResourceManager.INSTANCE.cancelThumbnails();
                    mThumbnailAdapter.setIsScrolling(false);
                    mThumbnailAdapter.notifyDataSetChanged();
                }
            }
        });
        return v;
    }

    /**
     * on configuration changed
     * @param newConfig
     */
    @Override
    protected void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mThumbnailAdapter.onConfigurationChanged();
    }

    /**
     * callback when select another thumbnail
     * @param pos
     */
    public void onThumbnailSelectionChange(final int pos) {
        // Negative positions are ignored. The adapter gets pos + 1 because onDataChange puts an
        // empty MediaItem at index 0; e.g. selection 0 maps to adapter index 1.
        if (pos < 0) {
            return;
        }
        mThumbnailAdapter.onChangeThumbnail(pos + 1);
    }

    /**
     * set visible
     * @param visible
     */
    public void setVisible(final boolean visible) {
        if (visible) {
            show();
        } else {
            hide();
        }
    }

    /**
     * show
     */
    private void show() {
        // Nothing happens while already showing or before an anchor has been set.
        if (mShowing || mAnchor == null) {
            return;
        }
        final ViewParent viewParent = getParent();
        // On first show this view has no parent and is added to the anchor. If it sits in another
        // parent, it is detached first, since a view has only one parent, and exceptions from that
        // removal are ignored. If it is already in the anchor, it is only made visible.
        if(viewParent == null) {
            addToAnchorView();
        } else if(viewParent != mAnchor){
            try {
                ((ViewGroup)viewParent).removeView(this);
            }catch (Exception ignore) {  }
            addToAnchorView();
        }
        setVisibility(View.VISIBLE);
        mShowing = true;
    }

    /**
     * hide
     */
    private void hide() {
        if (mAnchor == null) {
            return;
        }
        // Hiding only sets GONE and leaves the view attached, so the next show finds the anchor as
        // parent and does not re-add it.
        setVisibility(View.GONE);
        mShowing = false;
    }

    /**
     * on data change
     * @param item
     */
    public void onDataChange(final List<MediaItem> item) {
        // The list is cleared and refilled, then padded with an empty MediaItem at each end; e.g.
        // three items become five, with the real ones at indices 1 to 3. The constructor's list
        // gets no such padding.
        mMediaItemList.clear();
        mMediaItemList.addAll(item);
        mMediaItemList.add(new MediaItem());
        mMediaItemList.add(0, new MediaItem());
        mThumbnailAdapter.notifyDataSetChanged();
    }

    /**
     * notify list change
     */
    public void notifyDataSetChanged(){
        mThumbnailAdapter.notifyDataSetChanged();
    }

    /**
     *  notify change item
     */
    public void notifyItemChange(final MediaItem mediaItem) {
        // Unlike the other adapter calls here, this one is skipped when setAnchorView has not yet
        // created the adapter.
        if (mThumbnailAdapter != null) {
            mThumbnailAdapter.notifyItemChange(mediaItem);
        }
    }

    /**
     *  enable scrollable
     */
    public void enableScroll(final boolean isEnable) {
        mThumbnailAdapter.enableScroll(isEnable);
    }

    /**
     * ThumbnailListListener
     * listener for communication with manager
     */
    public interface ThumbnailListListener {
        void onThumbnailClicked(final int position);
        void onThumbnailActionTouch();
        void onThumbnailActionCancel();
    }
}
