/*
 * Matches media items whose date without time equals that of the reference item given at
 * construction, so only items from that same day pass.
 */
package jp.co.selletor.android.FlashAir.manager.filter;

import jp.co.selletor.android.FlashAir.model.MediaItem;

/**
 * The media item filter which filters by date(no time).<br>
 */
public class MediaItemDateFilter implements MediaItemFilter
{
    private final MediaItem mMediaItem;

    public MediaItemDateFilter(final MediaItem mediaItem)
    {
        mMediaItem = mediaItem;
    }

    @Override
    public boolean isMatched(final MediaItem mediaItem)
    {
        return (mediaItem.getDateWithoutTime()).equals(mMediaItem.getDateWithoutTime());
    }
}
