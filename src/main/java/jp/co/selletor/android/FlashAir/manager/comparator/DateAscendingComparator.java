package jp.co.selletor.android.FlashAir.manager.comparator;

import java.util.Calendar;

import jp.co.selletor.android.FlashAir.model.MediaItem;

/**
 * The date ascending media item comparator.<br>
 */
public class DateAscendingComparator extends MediaItemComparator
{
    /**
     * Fixed at construction; 5 and 2 equal Calendar.DATE and Calendar.MONTH, so callers may pass
     * those constants directly.
     */
    private final int mCompareBy;

    public DateAscendingComparator(final int comparedMode)
    {
        mCompareBy = comparedMode;
    }

    @Override
    public int compare(MediaItem leftItem, MediaItem rightItem)
    {
        // 5: compare by date, 2: compare by month, otherwise compare by year
        if (mCompareBy == 5)
            return compareDateAscending(leftItem, rightItem);
        else if (mCompareBy == 2)
            return compareMonthYearAscending(leftItem, rightItem, Calendar.MONTH);
        else
            return compareMonthYearAscending(leftItem, rightItem, Calendar.YEAR);
    }
}
