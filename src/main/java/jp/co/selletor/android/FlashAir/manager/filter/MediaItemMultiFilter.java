/*
 * Combines filters with logical AND: an item matches unless some contained filter rejects it, and
 * null entries are skipped. Before adding a mode filter or a download state filter, addFilter
 * removes any existing filter of the same class, so the new one replaces the old.
 */
package jp.co.selletor.android.FlashAir.manager.filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import jp.co.selletor.android.FlashAir.model.MediaItem;

/**
 * Multiple filters.<br>
 */
public class MediaItemMultiFilter implements MediaItemFilter
{
    private final List<MediaItemFilter> mFilters;

    public MediaItemMultiFilter()
    {
        mFilters = new ArrayList<MediaItemFilter>();
    }

    public MediaItemMultiFilter(final MediaItemFilter[] filters)
    {
        // Copies the array into a growable list, so later add and remove calls never write through
        // to the caller's array.
        mFilters = new ArrayList<MediaItemFilter>(Arrays.asList(filters));
    }

    public MediaItemMultiFilter addFilter(final MediaItemFilter filter)
    {
        /*
         * If a mode or download state filter of the same type already exists,
         * remove the old filter first.
         */
        if (filter instanceof MediaItemModeFilter || filter instanceof MediaItemDownloadStateFilter)
        {
            final Iterator<MediaItemFilter> iterator = mFilters.iterator();
            while(iterator.hasNext())
            {
                final MediaItemFilter existFilter = iterator.next();
                if (existFilter.getClass().equals(filter.getClass()))
                {
                    iterator.remove();
                }
            }
        }
        mFilters.add(filter);
        // Returning this lets calls be chained, as in addFilter(a).addFilter(b).
        return this;
    }

    /**
     * A nested multi filter is refused with false; any other filter is removed by equals, first
     * occurrence only.
     */
    public boolean removeFilter(final MediaItemFilter filter)
    {
        /* Is not MediaItemMultiFilter */
        if (!(filter instanceof MediaItemMultiFilter))
            return mFilters.remove(filter);
        else
            return false;
    }

    public boolean isEmpty()
    {
        return mFilters.isEmpty();
    }

    @Override
    public boolean isMatched(final MediaItem mediaItem)
    {
        if (mFilters == null)
            return false;

        for (final MediaItemFilter filter : mFilters)
        {
            if (filter != null && !filter.isMatched(mediaItem))
                return false;
        }
        // An empty list matches every item.
        return true;
    }
}
