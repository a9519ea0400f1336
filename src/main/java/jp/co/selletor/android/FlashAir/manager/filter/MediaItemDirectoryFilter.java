/*
 * Matches media items whose file path equals the full path of the given directory item, so only
 * items directly inside that directory pass; the comparison is case-sensitive.
 */
package jp.co.selletor.android.FlashAir.manager.filter;

import jp.co.selletor.android.FlashAir.model.MediaItem;

/**
 * Filter by directory.<br>
 */
public class MediaItemDirectoryFilter implements MediaItemFilter
{
    private final MediaItem mDirectoryItem;

    public MediaItemDirectoryFilter(final MediaItem directoryItem)
    {
        mDirectoryItem = directoryItem;
    }

    @Override
    public boolean isMatched(final MediaItem mediaItem)
    {
        return mediaItem.getFilePath().equals(mDirectoryItem.getFullFilePath());
    }
}
