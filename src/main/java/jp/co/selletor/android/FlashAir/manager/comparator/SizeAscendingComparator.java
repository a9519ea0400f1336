/*
 * Orders media items by size, then by case-insensitive name and extension. The size is parsed from
 * its string as a long, so "900" sorts before "1200", unlike plain string order.
 */
package jp.co.selletor.android.FlashAir.manager.comparator;

import jp.co.selletor.android.FlashAir.model.MediaItem;

/**
 * The size ascending media item comparator.<br>
 */
public class SizeAscendingComparator extends MediaItemComparator
{
    @Override
    public int compare(MediaItem leftItem, MediaItem rightItem)
    {
        int result = compareSizeAscending(leftItem, rightItem);
        if (result == 0)
        {
            result = compareNameAscending(leftItem, rightItem);

            if (result == 0)
                result = compareExtensionAscending(leftItem, rightItem);
        }
        return result;
    }
}
