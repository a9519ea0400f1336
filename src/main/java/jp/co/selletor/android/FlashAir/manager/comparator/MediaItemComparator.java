package jp.co.selletor.android.FlashAir.manager.comparator;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Comparator;

import jp.co.selletor.android.FlashAir.manager.EnumDefinition;
import jp.co.selletor.android.FlashAir.manager.Utils;
import jp.co.selletor.android.FlashAir.model.MediaItem;

/**
 * The base abstract class for media item comparator.<br>
 */
abstract class MediaItemComparator implements Comparator<MediaItem>, Serializable
{
    /**
     * Compare two media item by date time in ascending order.<br>
     * Performs FlashAir and local switch mode.<br>
     * 
     * @param leftItem the first media item
     * @param rightItem the second media item
     * @return a negative integer, zero, or a positive integer if the first
     *         argument is less than, equal to, or greater than the second.
     */
    protected static int compareDateTimeAscending(final MediaItem leftItem,
            final MediaItem rightItem)
    {
        // Performs FlashAir mode
        if (leftItem.getItemMode() == EnumDefinition.SwitchMode.FLASHAIR)
        {
            // Only the left item's mode picks the branch, so both items must be in the same mode.
            // FlashAir items compare by integer date, and by time only when the dates are equal.
            final int result = leftItem.getOriginalDate() - rightItem.getOriginalDate();
            if (result == 0)
            {
                // Both are same date, so pick sort by time
                return leftItem.getOriginalTime() - rightItem.getOriginalTime();
            }
            else
            {
                return result;
            }
        }
        else // Local mode
        {
            // Local items compare by their date-time objects, which must be non-null on both
            // sides.
            return leftItem.getDateTime().compareTo(rightItem.getDateTime());
        }
    }

    /**
     * Compare two media item by extension in ascending order.<br>
     * 
     * @param leftItem the first media item
     * @param rightItem the second media item
     * @return a negative integer, zero, or a positive integer if the first
     *         argument is less than, equal to, or greater than the second.
     */
    protected static int compareExtensionAscending(final MediaItem leftItem,
            final MediaItem rightItem)
    {
        // Case is ignored, so "JPG" and "jpg" tie and fall through to the caller's next key.
        return leftItem.getExtension().compareToIgnoreCase(rightItem.getExtension());
    }

    /**
     * Compare two media item by file name in ascending order.<br>
     * 
     * @param leftItem the first media item
     * @param rightItem the second media item
     * @return a negative integer, zero, or a positive integer if the first
     *         argument is less than, equal to, or greater than the second.
     */
    protected static int compareNameAscending(final MediaItem leftItem, final MediaItem rightItem)
    {
        // Case-insensitive; a null file name on either side throws NullPointerException.
        return leftItem.getFileName().compareToIgnoreCase(rightItem.getFileName());
    }

    /**
     * Compare two media item by file size in ascending order.<br>
     * 
     * @param leftItem the first media item
     * @param rightItem the second media item
     * @return a negative integer, zero, or a positive integer if the first
     *         argument is less than, equal to, or greater than the second.
     */
    protected static int compareSizeAscending(final MediaItem leftItem, final MediaItem rightItem)
    {
        // Sizes are held as decimal strings; a null or non-numeric size throws
        // NumberFormatException. The difference stays a long and is reduced to -1, 0 or 1, because
        // a gap such as 5,000,000,000 bytes would not fit in an int.
        long result = Long.parseLong(leftItem.getSize()) - Long.parseLong(rightItem.getSize());
        if (result > 0)
        {
            return 1;
        }
        else if (result < 0)
        {
            return -1;
        }
        else
        {
            return 0; // Equal
        }
    }

    /**
     * Compare two media item by date(no time) in ascending order.<br>
     * 
     * @param leftItem the first media item
     * @param rightItem the second media item
     * @return a negative integer, zero, or a positive integer if the first
     *         argument is less than, equal to, or greater than the second.
     */
    protected static int compareDateAscending(final MediaItem leftItem, final MediaItem rightItem)
    {
        // The time of day is dropped, so two items from the same day tie here.
        return leftItem.getDateWithoutTime().compareTo(rightItem.getDateWithoutTime());
    }

    /**
     * Compare two media item by full path in ascending order.<br>
     * 
     * @param leftItem the first media item
     * @param rightItem the second media item
     * @return a negative integer, zero, or a positive integer if the first
     *         argument is less than, equal to, or greater than the second.
     */
    protected static int compareFullPathAscending(final MediaItem leftItem, final MediaItem rightItem)
    {
        // Compares the full path including the file name, ignoring case.
        return leftItem.getFullFilePath().compareToIgnoreCase(rightItem.getFullFilePath());
    }

    /**
     * Compare two media item by month or year in ascending order.<br>
     * 
     * @param leftItem the first media item
     * @param rightItem the second media item
     * @param comparedMode One of the following constants {@link Calendar#MONTH}
     *            or {@link Calendar#YEAR}
     * @return a negative integer, zero, or a positive integer if the first
     *         argument is less than, equal to, or greater than the second.
     */
    protected static int compareMonthYearAscending(final MediaItem leftItem, final MediaItem rightItem,
            int comparedMode)
    {
        // Calendar.getInstance uses the default time zone, so year and month boundaries follow the
        // device setting.
        Calendar cal = Calendar.getInstance();
        cal.setTime(leftItem.getDateWithoutTime());
        int leftYear = cal.get(Calendar.YEAR);

        cal.setTime(rightItem.getDateWithoutTime());
        int rightYear = cal.get(Calendar.YEAR);

        // Month mode reuses the year variables to hold months, and only when the years are equal.
        // Calendar.MONTH runs 0 to 11, which still orders correctly. For example, March against
        // May 2020 is 2 against 4, giving -1, while March 2020 against May 2019 returns 1 on the
        // year alone.
        if (leftYear == rightYear && comparedMode == Calendar.MONTH)
        {
            cal.setTime(leftItem.getDateWithoutTime());
            leftYear = cal.get(Calendar.MONTH);

            cal.setTime(rightItem.getDateWithoutTime());
            rightYear = cal.get(Calendar.MONTH);
        }

        // The result is always -1, 0 or 1.
        if (leftYear > rightYear)
        {
            return 1;
        }
        else if (leftYear == rightYear)
        {
            return 0;
        }
        else
        {
            return -1;
        }
    }

    /**
     * Compare two media item by hour in ascending order.<br>
     * 
     * @param leftItem the first media item
     * @param rightItem the second media item
     * @return a negative integer, zero, or a positive integer if the first
     *         argument is less than, equal to, or greater than the second.
     */
    protected static int compareHourAscending(final MediaItem leftItem, final MediaItem rightItem)
    {
        // Hours are mapped to a weight first, so the order follows that weight rather than the
        // clock hour.
        final int leftOrder = Utils.getWeightTimeOfHour(leftItem.getHour());
        final int rightOrder = Utils.getWeightTimeOfHour(rightItem.getHour());
        int result = leftOrder - rightOrder;
        // Reduced to -1, 0 or 1 like the other helpers.
        if (result > 0)
        {
            return 1;
        }
        else if (result < 0)
        {
            return -1;
        }
        else
        {
            return 0; // Equal
        }
    }
}
