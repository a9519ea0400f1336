/*
 * Static helpers used across the app: sorting, filtering and grouping lists of MediaItem, picking
 * a MIME type and file URI for sharing, converting between date strings and year/month/day arrays,
 * hashing and shaping analytics event names, parsing numeric strings, and checking device, locale,
 * permission and notification state. No mutable state is shared; each method reads only its
 * arguments and platform services. executeSort gets its ordering from getComparator, and
 * extractMediaGroups finds groups as runs of neighbouring items, so its list should already be
 * sorted with the same comparator.
 */
package jp.co.selletor.android.FlashAir.manager;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.Layout;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.selletor.android.FlashAir.manager.comparator.CompositeComparator;
import jp.co.selletor.android.FlashAir.manager.comparator.DateTimeAscendingComparator;
import jp.co.selletor.android.FlashAir.manager.comparator.ExtensionAscendingComparator;
import jp.co.selletor.android.FlashAir.manager.comparator.HashComparator;
import jp.co.selletor.android.FlashAir.manager.comparator.NameAscendingComparator;
import jp.co.selletor.android.FlashAir.manager.comparator.PathAscendingComparator;
import jp.co.selletor.android.FlashAir.manager.comparator.SizeAscendingComparator;
import jp.co.selletor.android.FlashAir.manager.filter.MediaItemFilter;
import jp.co.selletor.android.FlashAir.model.MediaItem;
import jp.co.selletor.android.FlashAir.utils.FileUtils;

public class Utils {
    /**
     * Log tag passed to Logger by the date and hashing helpers.
     */
    private static String TAG = Utils.class.getSimpleName();
    public static final String DIGITS_CHARACTER_REGULAR_EXPRESSION = "\\d+";
    public static final String NON_DIGITS_CHARACTER_REGULAR_EXPRESSION = "[^\\d]+";

    private static final String NON_WORD_CHARACTER_REGULAR_EXPRESSION = "\\W";

    private static final String PREFIX_URL_EVENT = "url_";
    private static final String JAPAN_LANGUAGE_CODE = Locale.JAPAN.getLanguage();
    private static final String JAPAN_TIMEZONE_ID = "Asia/Tokyo";

    /**
     * Length cap applied by subStringToFirebaseAnalyticEventName.
     */
    private static final int FIREBASE_ANALYTIC_EVENT_NAME_LIMIT = 40;

    // Get thumbnail size in millimeter.
    public static float getThumbnailSizeInMillimeter(Context context) {
        // The tablet size is used when isTablet sees no "Mobile" in the WebView user agent.
        if (isTablet(context))
            return 25.0F;
        else
            return 15.0F;
    }

    // Check device is tablet or mobile.
    public static boolean isTablet(Context context) {
        // Builds a throwaway WebView only to read the default user agent string, which normally
        // carries "Mobile" on phones.
        WebView webView = new WebView(context);
        return !webView.getSettings().getUserAgentString().contains("Mobile");
    }

    // Calculate number of columns in order to display in Grid view
    public static int calculateNumberOfColumnsFromMillimeters(Activity activity, float widthInMillimeter) {
        // A width of zero or less would divide by zero or go negative, so one column is returned
        // instead.
        if (widthInMillimeter > 0) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            // Pixels per millimetre is scaledDensity * 160 / 25.4. For example, 1080 px wide,
            // scaledDensity 3 and 15 mm give about 18.9 px/mm * 15 = 283.5 px, and 1080 / 283.5 =
            // 3.81 rounds up to 4 columns.
            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            // 25.4 millimeters per inch
            return (int) Math.ceil(displayMetrics.widthPixels / (displayMetrics.scaledDensity * DisplayMetrics.DENSITY_DEFAULT / 25.4 * widthInMillimeter));
        }

        return 1;
    }

    // Encode URL
    public static String getEncodeURL(String url, final String encoding) {
        String filteredURL;
        try {
            // URLEncoder also turns "/" into %2F and spaces into "+"; putting the slashes back
            // keeps the path structure, so "a b/c.jpg" becomes "a+b/c.jpg".
            filteredURL = URLEncoder.encode(url, encoding).replaceAll("%2F", "/");
        } catch (UnsupportedEncodingException e) {
            // An unknown encoding name returns the URL unencoded rather than failing.
            filteredURL = url;
        }
        return filteredURL;
    }

    // Return the items matched by the filter
    public static List<MediaItem> filterArray(final List<MediaItem> input, final MediaItemFilter filter) {
        // Always returns a new list, empty when input or filter is null.
        final List<MediaItem> output = new ArrayList<>();

        if (input != null && filter != null) {
            // Iterating a copy keeps the loop independent of changes made to the input list while
            // the filter runs.
            final List<MediaItem> copyInput = new ArrayList<>(input);
            try {
                for (MediaItem item : copyInput) {
                    // Null entries are skipped rather than passed to the filter.
                    if (item != null && filter.isMatched(item)) {
                        output.add(item);
                    }
                }
            } catch (Exception e) {
                // Nothing to do.
            }
        }

        return output;
    }

    // Check the selected files only have image or video
    public static String getTypeForShare(final List<MediaItem> fileItems) {
        String type = "*/*";
        int imagesize = 0, videosize = 0;
        for (final MediaItem fileItem : fileItems) {
            if (FileUtils.isImage(fileItem.getFileName())) {
                imagesize++;
            } else if (FileUtils.isVideo(fileItem.getFileName())) {
                videosize++;
            } else {
                type = "*/*";
                break;
            }

            // Once both kinds have been seen, the mix cannot become uniform, so the loop stops
            // early.
            if (imagesize > 0 && videosize > 0) {
                type = "*/*";
                break;
            }
        }
        if (imagesize == fileItems.size()) {
            type = "image/*";
        } else if (videosize == fileItems.size()) {
            type = "video/*";
        }

        return type;
    }

    public static String getMediumDateFormat(Context context, Date date) {
        java.text.DateFormat dateFormat = DateFormat.getMediumDateFormat(context);
        return dateFormat.format(date);
    }

    public static String getLocalFormattedDate(Context context, Date date) {
        java.text.DateFormat dateFormat = DateFormat.getDateFormat(context);
        return dateFormat.format(date);
    }

    /**
     * Maps each sort order to a comparator, with descending orders built by reversing the
     * ascending one. PATH has only an ascending form; any other value returns null.
     */
    public static Comparator<MediaItem> getComparator(final EnumDefinition.SortOrder sortOrder) {
        Comparator<MediaItem> comparator = null;

        switch (sortOrder) {
            case NAME_ASCEND:
                comparator = new NameAscendingComparator();
                break;
            case NAME_DESCEND:
                comparator = Collections.reverseOrder(new NameAscendingComparator());
                break;
            case DATE_ASCEND:
                comparator = new DateTimeAscendingComparator();
                break;
            case DATE_DESCEND:
                comparator = Collections.reverseOrder(new DateTimeAscendingComparator());
                break;
            case TYPE_ASCEND:
                comparator = new ExtensionAscendingComparator();
                break;
            case TYPE_DESCEND:
                comparator = Collections.reverseOrder(new ExtensionAscendingComparator());
                break;
            case SIZE_ASCEND:
                comparator = new SizeAscendingComparator();
                break;
            case SIZE_DESCEND:
                comparator = Collections.reverseOrder(new SizeAscendingComparator());
                break;
            case PATH_ASCEND:
                comparator = new PathAscendingComparator();
                break;
            default:
                break;
        }

        return comparator;
    }

    /**
     * Sorts mediaItems in place, replacing its contents. The list must be modifiable. A null
     * order, null list, empty list or order without a comparator leaves the list untouched.
     */
    public static void executeSort(EnumDefinition.SortOrder sortOrder,
                                   List<MediaItem> mediaItems) {
        if (sortOrder == null || mediaItems == null) {
            return;
        }

        final Comparator<MediaItem> comparator = getComparator(sortOrder);
        if (comparator != null && mediaItems.size() != 0) {
            final List<Comparator<MediaItem>> comparatorList = new ArrayList<Comparator<MediaItem>>();
            comparatorList.add(comparator);
            // The hash comparator breaks ties, because the TreeSet keeps only one of any items
            // that compare as equal; without it, items with the same name, date, type or size
            // would collapse into one.
            comparatorList.add(new HashComparator());

            final TreeSet<MediaItem> treeSet = new TreeSet<>(new CompositeComparator(comparatorList));
            treeSet.addAll(mediaItems);

            // The list is cleared and refilled from the set, so callers holding the same list
            // reference see the sorted order.
            mediaItems.clear();
            mediaItems.addAll(treeSet);
        }
    }

    /**
     * Returns an input filter for text fields that accepts an insertion only when it is entirely
     * ASCII and contains no ";", "&" or "=".
     */
    public static InputFilter validationFilter() {
        return new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                String regexASCII = "^\\p{ASCII}+$";
                String regexDenyKisyu = "^[^;&=]+$";
                String text = source.toString();
                // Both patterns use "+", so an empty source (a deletion) fails them, but returning
                // "" then leaves the deletion as it is.
                if (text.matches(regexASCII) && text.matches(regexDenyKisyu)) {
                    return source;
                }
                // A rejected insertion is dropped whole, not trimmed to its allowed characters.
                return "";
            }
        };
    }

    /**
     * Fills results with the index where each new group starts, ending with mediaItems.size() as
     * the closing boundary. For keys A,A,B,B,B,C the results are [2,5,6]. Index 0 is not added,
     * because the first item is compared with itself.
     */
    public static void extractMediaGroups(final List<MediaItem> mediaItems,
                                          final Comparator<MediaItem> comparator,
                                          List<Integer> results) {
        // Results are cleared first, so every early return leaves them empty.
        results.clear();
        if (mediaItems == null) {
            return;
        }
        if (mediaItems.size() == 0) {
            return;
        }
        if (comparator == null) {
            return;
        }

        MediaItem previous = mediaItems.get(0);

        if (previous == null) {
            return;
        }

        try {
            for (int i = 0; i < mediaItems.size(); i++) {
                final MediaItem current = mediaItems.get(i);
                // Null entries neither start a group nor change the current group head.
                if (current == null) {
                    continue;
                }

                final int returnCompare = comparator.compare(previous, current);
                if (returnCompare != 0) {
                    results.add(Integer.valueOf(i));
                    // The new item becomes the group head, so later items are compared with the
                    // first item of their group, not with their direct neighbour.
                    previous = current;
                }
            }

            // The closing size lets callers read group i as the range from one boundary to the
            // next; if the comparator throws, this end marker is not added.
            results.add(Integer.valueOf(mediaItems.size()));
        } catch (Exception e) {
            // Nothing to do
        }
    }

    /**
     * Returns the 32-character lowercase hex MD5 of the string's default-charset bytes, or "-" if
     * the MD5 algorithm is not available.
     */
    public static String getMD5(String password) {
        MessageDigest messageDigest = null;
        String md5 = "-";
        try {
            messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(password.getBytes());
            byte[] digest = messageDigest.digest();
            StringBuilder builder = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xFF turns negative bytes into 0..255 so each becomes exactly two
                // hex digits.
                builder.append(String.format("%02x", b & 0xFF));
            }

            md5 = builder.toString();
        } catch (NoSuchAlgorithmException e) {
            // Nothing to do
        }
        return md5;
    }

    /**
     * Removes the surrounding double quotes Android puts on SSIDs, so "\"Home\"" becomes "Home".
     * Unquoted names come back unchanged, and null becomes "".
     */
    public static String getCorrectlySSID(String ssid) {
        if (ssid == null) {
            return "";
        }
        Pattern SSIDPattern = Pattern.compile("^\"(.*)\"$");
        Matcher m = SSIDPattern.matcher(ssid);
        if (m.find()) {
            // Name in ""
            ssid = m.group(1);
        }
        return ssid;
    }

    public static String generateRandomHexaString(final int length) {
        Random random = new Random();
        StringBuilder sb = new StringBuilder();
        // Integer.toHexString drops leading zeros, so each chunk adds 1 to 8 characters; the loop
        // repeats until there are enough and then cuts to the exact length.
        while (sb.length() < length) {
            sb.append(Integer.toHexString(random.nextInt()));
        }
        return sb.toString().substring(0, length);
    }

    public static boolean isAndroidKitkatAndAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static boolean isAndroid6andAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean isAndroid7andAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    public static Locale getLocaleForLocation() {
        Locale locale = Locale.getDefault();
        // Only the language code is checked, so any region of a supported language keeps the full
        // default locale.
        if (Arrays.asList(Constant.SUPPORTED_LANGUAGES).contains(locale.getLanguage())) {
            return locale;
        }
        return Locale.ENGLISH;
    }

    public static boolean isLocationDisable(Context context) {
        // When the setting is missing, it is read as LOCATION_MODE_OFF, which counts as disabled.
        int locationMode = Settings.Secure.getInt(context.getContentResolver(),
                Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);

        // Location counts as on only in the three enabling modes; any other value, including off,
        // returns true.
        return locationMode != Settings.Secure.LOCATION_MODE_SENSORS_ONLY
                && locationMode != Settings.Secure.LOCATION_MODE_BATTERY_SAVING
                && locationMode != Settings.Secure.LOCATION_MODE_HIGH_ACCURACY;
    }

    public static boolean isAllNormalImage(final List<MediaItem> selectedItems) {
        // An empty selection returns true.
        for (MediaItem mediaItem : selectedItems) {
            if (!FileUtils.isNormalImage(mediaItem.getFullFilePath())) {
                return false;
            }
        }
        return true;
    }

    public static float roundFloat(float number, int afterComma) {
        // Scales by 10^afterComma, rounds to an int and scales back: 3.14159 with 2 gives 314.159,
        // then 314, then 3.14.
        float baseNumber = (int) Math.pow(10, afterComma);
        int shiftNumber = Math.round(number * baseNumber);
        return shiftNumber / baseNumber;
    }

    public static boolean isActivityExist(Activity activity) {
        return (activity != null) && !activity.isFinishing();
    }

    /**
     * Enable (or disable) all views in view group.
     * @param view
     * @param enabled
     * @param deep
     */
    public static void enableDisableView(View view, boolean enabled, boolean deep) {
        // The view itself is always set; children are visited only when deep is true, and then the
        // whole subtree is covered.
        view.setEnabled(enabled);
        if (view instanceof ViewGroup && deep) {
            ViewGroup group = (ViewGroup) view;

            for (int idx = 0; idx < group.getChildCount(); idx++) {
                enableDisableView(group.getChildAt(idx), enabled, true);
            }
        }
    }

    // Build FileUri with FileProvider on Android 7 and above.
    public static Uri getFileUri(final Context context, final File file) {
        if (isAndroid7andAbove()) {
            return FileProvider.getUriForFile(context,
                    "jp.co.selletor.android.FlashAir.fileProvider",
                    file);
        } else {
            return Uri.fromFile(file);
        }
    }

    /**
     * Show whether two lists are the same.
     *
     * @param list1 this is list 1 to be compared.
     * @param list2 this is list 2 to be compared.
     * @return returns true if two lists are the same.
     */
    public static boolean isTwoListsSame(final List<?> list1, final List<?> list2) {
        // Null on either side is never "same", even if both are null.
        if (list1 == null || list2 == null) {
            return false;
        }

        // Determine if it have the same list.
        if (list1 == list2) {
            return true;
        }

        final int size1 = list1.size();
        final int size2 = list2.size();

        // Two distinct empty lists count as different; only the same reference counts as same when
        // empty.
        if (size1 <= 0 || size2 <= 0 || size1 != size2) {
            return false;
        }

        for (int idx = 0; idx < size1; idx++) {
            // Compares element by element in order with equals, so the same elements in a
            // different order give false.
            if(!list1.get(idx).equals(list2.get(idx))) {
                return false;
            }
        }

        return true;
    }

    /**
     * Show 2 given objects who are the same.
     *
     * @param obj1 this object is one object to be compared.
     * @param obj2 this object is another object to be compared.
     * @return returns true if obj1 is the same as obj2.
     */
    public static boolean isEqual(final Object obj1, final Object obj2) {
        // Null-safe equality: two nulls are equal, and one null is not.
        if (obj1 == null && obj2 == null) {
            return true;
        }

        if (obj1 == null || obj2 == null) {
            return false;
        }

        return obj1.equals(obj2);
    }

    // TextView's getY is not true level position.
    // This point is correct level of textView.
    public static int[] getScrollSpot(final ScrollView scroller, final TextView tv) {
        // Records the character offset at the start of the first visible line and the pixel
        // distance scrolled past that line's top, so the position can be restored after the text
        // is laid out again. It returns null before the TextView has a layout.
        Layout layout = tv.getLayout();
        if (layout == null) {
            return null;
        }

        final int scrollY = scroller.getScrollY();
        final int line = layout.getLineForVertical(scrollY);
        final int start = layout.getLineStart(line);
        final int visibleTop = layout.getLineTop(line);
        // For example, scrollY 530 inside a line whose top is 500 gives {start offset, 30}.
        return new int[]{start, scrollY - visibleTop};
    }

    /**
     * Does the reverse of getScrollSpot: finds the line now holding the saved offset and scrolls
     * to its top plus the saved pixel distance, so the same text stays in view even if line
     * heights or wrapping changed.
     */
    public static void setScrollSpot(final ScrollView scroller, final TextView tv, final int[] spot) {
        if (spot.length != 2) {
            return;
        }

        Layout layout = tv.getLayout();
        if (layout == null) {
            return;
        }

        final int line = layout.getLineForOffset(spot[0]);
        final int newScrollY = spot[1] + layout.getLineTop(line);
        scroller.scrollTo(0, newScrollY);
    }

    /**
     * Convert a date string in the given format to year, month, day.
     *
     * @param date is input date string in the given format
     * @param format is the date format of the input
     * @return {year, month, day}, but return null if the input date is invalid. (Example: 31/04/2017 is invalid).
     * Although the input is null, return null.
     */
    public static int[] getDayMonthYearFromString(final String date, final String format) {
        int[] dayMonthYear = null;
        try {
            final SimpleDateFormat dateFormat = new SimpleDateFormat(format);
            // Strict parsing rejects out-of-range fields, such as a 31st day in a 30-day month,
            // instead of rolling them into the next month.
            dateFormat.setLenient(false);
            final Date actualDate = dateFormat.parse(date);
            final Calendar calendar = CalendarDateOnly.getInstance();
            calendar.setTime(actualDate);
            // The month is Calendar's zero-based value, so April comes back as 3.
            dayMonthYear = new int[]{
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH)
            };
        } catch (final ParseException e) {
            Logger.e(TAG, "Parse date exception or invalid date :" + e.toString());
        } catch (Exception e) {
            Logger.e(TAG, "Unknown exception :" + e.toString());
        }
        return dayMonthYear;
    }

    /**
     * Expects a zero-based month, as returned by getDayMonthYearFromString.
     */
    public static String getDateStringFromDayMonthYear(final int year, final int month, final int day, final String format) {
        String validDate = null;
        final Calendar calendar = CalendarDateOnly.getInstance();
        // With leniency off, an impossible combination such as day 31 of month 3 makes getTime
        // throw instead of rolling over, so null is returned.
        calendar.setLenient(false);
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        final SimpleDateFormat sdf = new SimpleDateFormat(format);
        try {
            validDate = sdf.format(calendar.getTime());
        } catch (Exception e) {
            Logger.e(TAG, "Invalid date");
        }
        return validDate;
    }

    /**
     * Returns today as {year, zero-based month, day}, in the same order as
     * getDayMonthYearFromString.
     */
    public static int[] getDayMonthYearToDay() {
        int[] dayMonthYear = new int[]{0, 0, 0};
        final Calendar calendar = CalendarDateOnly.getInstance();
        dayMonthYear[0] = calendar.get(Calendar.YEAR);
        dayMonthYear[1] = calendar.get(Calendar.MONTH);
        dayMonthYear[2] = calendar.get(Calendar.DAY_OF_MONTH);
        return dayMonthYear;
    }

    public static String getDateStringToDay(final String format) {
        final SimpleDateFormat sdf = new SimpleDateFormat(format);
        final Date date = CalendarDateOnly.getInstance().getTime();
        return sdf.format(date);
    }

    public static boolean isHasStoragePermission(final Context context) {
        // From API 33 on, the write permission is not checked and storage access is reported as
        // granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return true;
        }

        return context != null
                && (ContextCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED);
    }

    public static Intent getNotificationSettingsIntent(Context context) {
        final Intent intent = new Intent();
        // Android 8+ has a screen for the app's notification settings; older versions fall back to
        // the app details screen, found by package URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        } else {
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setData(Uri.parse("package:" + context.getPackageName()));
        }
        // NEW_TASK allows the intent to be started from a context that is not an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    public static boolean isNotificationEnabled(Context context, final String channelId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android 8+, an empty channel id is treated as disabled.
            if (TextUtils.isEmpty(channelId))
                return false;

            final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            if (notificationManager == null)
                return false;

            NotificationChannel channel = notificationManager.getNotificationChannel(channelId);
            if (channel == null) {
                // A channel that does not exist yet falls back to the app-wide switch alone.
                return NotificationManagerCompat.from(context).areNotificationsEnabled();
            }
            // Both the app-wide switch and the channel importance must allow notifications.
            return (NotificationManagerCompat.from(context).areNotificationsEnabled() && channel.getImportance() != NotificationManager.IMPORTANCE_NONE);
        } else {
            return NotificationManagerCompat.from(context).areNotificationsEnabled();
        }
    }

    public static <T> void removeDuplicateItems(final List<T> items) {
        // LinkedHashSet keeps the first occurrence of each equal item in its original order, e.g.
        // [a,b,a,c] becomes [a,b,c]; it relies on the items' equals and hashCode.
        Set<T> uniqueItems = new LinkedHashSet<>(items);
        items.clear();
        items.addAll(uniqueItems);
    }

    public static boolean isUserInJapan() {
        final String timezone = TimeZone.getDefault().getID();
        final String userLanguage = Locale.getDefault().getLanguage();
        // Both the time zone and the language must match; Japanese speakers elsewhere, or other
        // languages in Tokyo, return false.
        return timezone.equalsIgnoreCase(JAPAN_TIMEZONE_ID)
                && userLanguage.equalsIgnoreCase(JAPAN_LANGUAGE_CODE);
    }

    public static String convertUrlToFirebaseAnalyticEventName(final String url) {
        // "url_" plus a 32-character hash gives 36 characters, within the 40-character limit; if
        // hashing fails the name is just "url_".
        final String eventName = PREFIX_URL_EVENT + hashStringByMD5(url);
        return eventName;
    }

    public static String convertStringToFirebaseAnalyticEventName(final String eventName, final boolean needRestrictLength) {
        // Strips every character outside letters, digits and underscore, so "Photo-Upload Done!"
        // becomes "PhotoUploadDone".
        String result = eventName.replaceAll(NON_WORD_CHARACTER_REGULAR_EXPRESSION, "");
        if (needRestrictLength) {
            result = subStringToFirebaseAnalyticEventName(result);
        }
        return result;
    }

    public static String subStringToFirebaseAnalyticEventName(final String eventName) {
        return (eventName.length() > FIREBASE_ANALYTIC_EVENT_NAME_LIMIT)
                ? eventName.substring(0, FIREBASE_ANALYTIC_EVENT_NAME_LIMIT)
                : eventName;
    }

    /**
     * Produces the same lowercase hex digest as getMD5, padding single-digit bytes by hand, but
     * returns "" instead of "-" when MD5 is missing.
     */
    public static String hashStringByMD5(String input) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(input.getBytes());
            byte[] messageDigestByte = messageDigest.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigestByte) {
                String h = Integer.toHexString(0xFF & aMessageDigest);
                if (h.length() < 2) {
                    hexString.append("0");
                }
                hexString.append(h);
            }
            return hexString.toString().toLowerCase(Locale.ENGLISH);
        } catch (NoSuchAlgorithmException e) {
            Logger.d(TAG, "hash md5 exception: " + e.toString());
        }

        return "";
    }

    public static int getCardVersionFromFirmwareInfo(final String firmwareInfo) {
        if (null == firmwareInfo) {
            // 10000 is returned for null, for strings shorter than seven characters and for tails
            // that are not numeric.
            return 10000;
        }

        try {
            // Reads the last seven characters and removes dots; a tail of "1.23.45" would give
            // 12345.
            final String versionAfterParsed = firmwareInfo.substring(firmwareInfo.length() - 7).replace(".", "");

            return Integer.parseInt(versionAfterParsed);
        } catch (final NumberFormatException | IndexOutOfBoundsException e) {
            return 10000;
        }

    }

    public static String[] getDigitStringArr(final String input) {
        // Splits on runs of non-digits, so "1.2.3" gives ["1","2","3"], while "v1.2" gives
        // ["","1","2"] because a leading separator leaves an empty first element.
        return input.split(NON_DIGITS_CHARACTER_REGULAR_EXPRESSION);
    }

    public static int[] parseIntArr(final String[] strArr) {
        if (strArr == null) {
            return null;
        }
        try {
            final int[] intArr = new int[strArr.length];
            for (int idx = 0; idx < strArr.length; idx++) {
                // An empty or non-numeric element makes the whole result null, not a partial
                // array.
                intArr[idx] = Integer.parseInt(strArr[idx]);
            }
            return intArr;
        } catch (final NumberFormatException e) {
            return null;
        }
    }

    public static Integer parseInt(final String integerStr) {
        if (integerStr == null) {
            return null;
        }
        try {
            return Integer.parseInt(integerStr);
        } catch (final NumberFormatException e) {
            return null;
        }
    }

    public static String skipTrailingZero(final String input) {
        try {
            final BigDecimal inputInBigDecimal = new BigDecimal(input);

            // toPlainString avoids scientific notation after stripping, so "1.500" becomes "1.5"
            // and "100" stays "100" rather than "1E+2".
            return inputInBigDecimal.stripTrailingZeros().toPlainString();
        } catch (final NumberFormatException e) {
            return null;
        }
    }

    /**
     * Get time weight by divide hour of day.
     *
     * @param currentHour is the hour of day
     * @return weight number
     */
    public static int getWeightTimeOfHour(final int currentHour) {
        final int weight;
        // 0-11 gives 4 and 12-17 gives 3; 18 and above and any negative hour fall to 2.
        if (currentHour >= 0 && currentHour < 12) {
            weight = 4;
        } else if (currentHour >= 12 && currentHour < 18) {
            weight = 3;
        } else {
            weight = 2;
        }
        return weight;
    }

    public static boolean isValidOrientation(final int orientation) {
        // Rejects ORIENTATION_UNDEFINED and any other value not in these two.
        return orientation == Configuration.ORIENTATION_LANDSCAPE || orientation == Configuration.ORIENTATION_PORTRAIT;
    }
}
