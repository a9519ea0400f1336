/*
 * Orders media items by the weight Utils.getWeightTimeOfHour gives each item's hour, reduced to
 * -1, 0 or 1.
 */
package jp.co.selletor.android.FlashAir.manager.comparator;

import jp.co.selletor.android.FlashAir.model.MediaItem;

/**
 * The hour media item comparator.<br>
 */
public class HourComparator extends MediaItemComparator
{
    @Override
    public int compare(MediaItem leftItem, MediaItem rightItem)
    {
        return compareHourAscending(leftItem, rightItem);
    }
}
