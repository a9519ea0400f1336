/*
 * Orders media items by case-insensitive file name, consulting case-insensitive extension only
 * when names tie; for example, names "IMG" and "img" tie, so their extensions decide.
 */
package jp.co.selletor.android.FlashAir.manager.comparator;

import jp.co.selletor.android.FlashAir.model.MediaItem;

/**
 * The name ascending media item comparator.<br>
 */
public class NameAscendingComparator extends MediaItemComparator
{
    @Override
    public int compare(MediaItem leftItem, MediaItem rightItem)
    {
        int result = compareNameAscending(leftItem, rightItem);

        if (result == 0)
        {
            return compareExtensionAscending(leftItem, rightItem);
        }
        else
        {
            return result;
        }
    }
}
