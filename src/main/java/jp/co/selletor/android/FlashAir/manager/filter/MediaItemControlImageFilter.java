/*
 * Matches every media item except the one whose full path equals the given control image path,
 * ignoring case, so that image is left out of filtered lists.
 */
package jp.co.selletor.android.FlashAir.manager.filter;

import jp.co.selletor.android.FlashAir.model.MediaItem;

/**
 * The media item filter for excluded control image.<br>
 */
public class MediaItemControlImageFilter implements MediaItemFilter
{
    private final String mControlImagePath;

    public MediaItemControlImageFilter(final String controlImagePath)
    {
        mControlImagePath = controlImagePath;
    }

    @Override
    public boolean isMatched(final MediaItem mediaItem)
    {
        return !mediaItem.getFullFilePath().equalsIgnoreCase(mControlImagePath);
    }
}
