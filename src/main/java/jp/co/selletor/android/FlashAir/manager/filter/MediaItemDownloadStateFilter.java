/*
 * Matches media items whose downloaded flag equals the flag given at construction, so true keeps
 * downloaded items and false keeps items not yet downloaded.
 */
package jp.co.selletor.android.FlashAir.manager.filter;

import jp.co.selletor.android.FlashAir.model.MediaItem;

/**
 * The media item filter by download state.<br>
 */
public class MediaItemDownloadStateFilter implements MediaItemFilter
{
    private final boolean mDownloadState;

    public MediaItemDownloadStateFilter(final boolean downloadState)
    {
        mDownloadState = downloadState;
    }

    @Override
    public boolean isMatched(final MediaItem mediaItem)
    {
        return mediaItem.isDownloaded() == mDownloadState;
    }
}
