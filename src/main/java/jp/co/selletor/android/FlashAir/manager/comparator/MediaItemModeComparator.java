/*
 * Orders media items by the declaration order of their switch mode, so items of one mode compare
 * equal and group together.
 */
package jp.co.selletor.android.FlashAir.manager.comparator;

import jp.co.selletor.android.FlashAir.model.MediaItem;

/**
 * The mode media item comparator.<br>
 */
public class MediaItemModeComparator extends MediaItemComparator
{

    @Override
    public int compare(MediaItem leftItem, MediaItem rightItem)
    {
        return leftItem.getItemMode().ordinal() - rightItem.getItemMode().ordinal();
    }
}
