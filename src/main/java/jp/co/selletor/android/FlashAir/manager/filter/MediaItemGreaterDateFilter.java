package jp.co.selletor.android.FlashAir.manager.filter;

import java.util.Date;

import jp.co.selletor.android.FlashAir.model.MediaItem;

/**
 * The media item filter which matches items dated on or after the filter date(no time).<br>
 */
public class MediaItemGreaterDateFilter implements MediaItemFilter
{
    private final Date mFilterDate;

    public MediaItemGreaterDateFilter(final Date date)
    {
        mFilterDate = date;
    }

    @Override
    public boolean isMatched(final MediaItem mediaItem)
    {
        // Inclusive bound: an item whose date equals the filter date also matches.
        return ((mediaItem.getDateWithoutTime()).compareTo(mFilterDate) >= 0);
    }
}
