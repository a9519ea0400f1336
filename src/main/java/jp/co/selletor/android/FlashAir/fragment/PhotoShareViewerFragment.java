/*
 * Shows a list of the media items that ResourceManager holds as its old list, filtered by a
 * MediaItemMultiFilter passed in the arguments under "filter" and always sorted by path ascending.
 * onCreate must run before onCreateView: it fetches both the filter and the list, and the view is
 * built only when that list has items. The fragment listens to its own ListView's scrolling. It
 * tells the adapter when the user drags or flings, and it cancels pending thumbnails once the list
 * stops.
 */
package jp.co.selletor.android.FlashAir.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.util.List;

import jp.co.selletor.android.FlashAir.R;
import jp.co.selletor.android.FlashAir.adapter.PhotoShareListAdapter;
import jp.co.selletor.android.FlashAir.manager.EnumDefinition;
import jp.co.selletor.android.FlashAir.manager.ResourceManager;
import jp.co.selletor.android.FlashAir.manager.filter.MediaItemMultiFilter;
import jp.co.selletor.android.FlashAir.model.MediaItem;

public class PhotoShareViewerFragment extends Fragment implements AbsListView.OnScrollListener
{

    // Variables
    private static final String TAG = PhotoShareViewerFragment.class.getSimpleName();
    /**
     * Host context saved in onAttach; onCreate casts it to Activity to close the screen when no
     * filter was passed.
     */
    private Context mContext;
    private List<MediaItem> mMediaItems;
    private PhotoShareListAdapter mListAdapter;
    private MediaItemMultiFilter mFilter;

    // Create a new instance of PhotoShareViewerFragment
    public static PhotoShareViewerFragment newInstance()
    {
        return new PhotoShareViewerFragment();
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        this.mContext = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null)
        {
            // A bundle without the filter finishes the host activity and leaves mMediaItems null,
            // so onCreateView then returns no view.
            mFilter = (MediaItemMultiFilter) bundle.getSerializable("filter");
            if (mFilter == null)
            {
                ((Activity) mContext).finish();
                return;
            }
            mMediaItems = ResourceManager.INSTANCE.getOldMediaItemList();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        // Also reached when there were no arguments at all: both fields stay null and the fragment
        // shows nothing.
        if (mMediaItems == null || mMediaItems.size() == 0)
        {
            return null;
        }
        View view = null;
        mListAdapter = new PhotoShareListAdapter(
                mContext, mMediaItems, EnumDefinition.SortOrder.PATH_ASCEND, mFilter);

        view = inflater.inflate(R.layout.fragment_photo_share_layout, container, false);

        final ListView listView = (ListView) view.findViewById(R.id.list_view);
        listView.setDivider(null);
        listView.setDividerHeight(0);
        listView.setOnScrollListener(this);
        listView.setAdapter(mListAdapter);

        return view;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // The adapter exists only if onCreateView built a view; on a configuration change it is
        // notified of a data change.
        if (mListAdapter != null)
        {
            mListAdapter.onDataChanged();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState)
    {
        // Touch scrolling and flinging mark the list as scrolling; SCROLL_STATE_IDLE falls to the
        // else branch.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL
                || scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING)
        {
            if (mListAdapter != null)
            {
                mListAdapter.setListViewScrolling(true, false);
            }
        } else
        {
            // Otherwise cancel thumbnail loading
            ResourceManager.INSTANCE.cancelThumbnails();
            if (mListAdapter != null)
            {
                // Thumbnail requests are cancelled first, then the adapter is told scrolling
                // stopped, with its second flag set to true only on this path.
                mListAdapter.setListViewScrolling(false, true);
            }

        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount)
    {
        // Nothing to do
    }
}
