/*
 * Orders media items by date and time, breaking ties by case-insensitive file name and then by
 * case-insensitive extension.
 */
package jp.co.selletor.android.FlashAir.manager.comparator;

import jp.co.selletor.android.FlashAir.model.MediaItem;

/**
 * The date time ascending media item comparator.<br>
 */
public class DateTimeAscendingComparator extends MediaItemComparator
{
    @Override
    public int compare(MediaItem leftItem, MediaItem rightItem)
    {
        // The switch mode is read from the left item only, and it decides between comparing
        // integer date/time fields and comparing date-time values.
        int result = compareDateTimeAscending(leftItem, rightItem);
        if (result == 0)
        {
            result = compareNameAscending(leftItem, rightItem);

            if (result == 0)
                result = compareExtensionAscending(leftItem, rightItem);
        }
        return result;
    }
}
