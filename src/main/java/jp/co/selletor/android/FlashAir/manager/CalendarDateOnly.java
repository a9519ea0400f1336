/*
 * Each call returns a new Calendar set to today's midnight in the default time zone.
 */
package jp.co.selletor.android.FlashAir.manager;

import java.util.Calendar;

/**
 * A Calendar of the current day with the time of day cleared.
 */
public class CalendarDateOnly {

    public static Calendar getInstance() {
        Calendar calendar = Calendar.getInstance();
        // HOUR_OF_DAY is used because clearing HOUR would leave afternoon calls at noon.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }
}
