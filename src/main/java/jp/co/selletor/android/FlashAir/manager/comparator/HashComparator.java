/*
 * Orders media items by subtracting their hash codes, an order unrelated to their name, date or
 * size.
 */
package jp.co.selletor.android.FlashAir.manager.comparator;

import jp.co.selletor.android.FlashAir.model.MediaItem;

/**
 * The hash media item comparator.<br>
 */
public class HashComparator extends MediaItemComparator
{
    @Override
    public int compare(MediaItem leftItem, MediaItem rightItem)
    {
        return leftItem.hashCode() - rightItem.hashCode();
    }
}
