/*
 * Orders media items by case-insensitive extension, falling back to case-insensitive file name, so
 * "JPG" and "jpg" tie and the names decide.
 */
package jp.co.selletor.android.FlashAir.manager.comparator;

import jp.co.selletor.android.FlashAir.model.MediaItem;

/**
 * The extension ascending media item comparator.<br>
 */
public class ExtensionAscendingComparator extends MediaItemComparator
{
    @Override
    public int compare(MediaItem leftItem, MediaItem rightItem)
    {
        int result = compareExtensionAscending(leftItem, rightItem);
        if (result == 0)
            return compareNameAscending(leftItem, rightItem);
        else
            return result;
    }
}
