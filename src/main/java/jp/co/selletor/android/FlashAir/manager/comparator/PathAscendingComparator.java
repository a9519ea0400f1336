/*
 * Orders media items by the case-insensitive order of their file path (not the full path), with no
 * further tie-breaking.
 */
package jp.co.selletor.android.FlashAir.manager.comparator;

import jp.co.selletor.android.FlashAir.model.MediaItem;

/**
 * The path ascending media item comparator.<br>
 */
public class PathAscendingComparator extends MediaItemComparator
{
    @Override
    public int compare(MediaItem leftItem, MediaItem rightItem)
    {
        return leftItem.getFilePath().compareToIgnoreCase(rightItem.getFilePath());
    }
}
