package jp.co.selletor.android.FlashAir.utility;

import android.annotation.SuppressLint;

/**
 * Utility code for text string.
 */
public class FSTextUtility {

    /**
     * Check whether the input string is valid as Hex style BSSID.
     * @param bssid   Hex style BSSID, such as "0123456789ab".
     * @return        true if the input string is valid as Hex style BSSID.
     */
    public static boolean isBssidHexStyle(String bssid) {
        // Only lowercase hex matches, so callers lower-case the input first.
        return bssid.matches("^[0-9a-f]{12}$");
    }
    
    /**
     * Check whether the input string is valid as Readable style BSSID.
     * @param bssid   Readable style BSSID, such as "01:23:45:67:89:ab".
     * @return        true if the input string is valid as Readable style BSSID.
     */
    public static boolean isBssidReadableStyle(String bssid) {
        return bssid.matches("^[0-9a-f]{2}:[0-9a-f]{2}:[0-9a-f]{2}:[0-9a-f]{2}:[0-9a-f]{2}:[0-9a-f]{2}$");
    }

    /**
     * Format BSSID to Hex style.
     * @param bssid   BSSID, such as "0123456789AB" or "0A:1B:2C:3D:4E:5F".
     * @return        Hex style BSSID.
     */
    @SuppressLint("DefaultLocale")
    public static String formatBssidToHexStyle(String bssid) {
        if (bssid == null) {
            FSLog.d("bssid is null");
            // Null yields "0:0:0:0:0:0", which is neither hex nor readable style. Unlike
            // formatBssidToReadableStyle, this method does not throw on null.
            return "0:0:0:0:0:0";
        }
        if (isBssidHexStyle(bssid.toLowerCase())) {
            return bssid.toLowerCase();
        }
        else if (isBssidReadableStyle(bssid.toLowerCase())) {
            StringBuilder strBuilder = new StringBuilder(bssid.toLowerCase());
            // Each deletion shifts later characters left, so the colons originally at 2, 5, 8, 11
            // and 14 are found at 2, 4, 6, 8 and 10.
            strBuilder.deleteCharAt(2);  // remove ":"
            strBuilder.deleteCharAt(4);
            strBuilder.deleteCharAt(6);
            strBuilder.deleteCharAt(8);
            strBuilder.deleteCharAt(10);
            return strBuilder.toString();
        }
        else {
            throw new IllegalArgumentException(bssid + " is invalid as a BSSID.");
        }
    }

    /**
     * Format BSSID to Readable style.
     * @param bssid   BSSID string
     * @return        Readable style BSSID, such as "01:23:45:67:89:ab".
     */
    @SuppressLint("DefaultLocale")
    public static String formatBssidToReadableStyle(String bssid) {
        if (bssid == null) throw new NullPointerException("bssid is null.");
        if (isBssidReadableStyle(bssid.toLowerCase())) {
            return bssid.toLowerCase();
        }
        else if (isBssidHexStyle(bssid.toLowerCase())) {
            StringBuilder strBuilder = new StringBuilder(bssid.toLowerCase());
            // Inserting from right to left keeps the earlier positions valid, so "0123456789ab"
            // becomes "01:23:45:67:89:ab". The output is always lowercase.
            strBuilder.insert(10, ':');  // Insert ":"
            strBuilder.insert(8, ':');
            strBuilder.insert(6, ':');
            strBuilder.insert(4, ':');
            strBuilder.insert(2, ':');
            return strBuilder.toString();
        }
        else {
            throw new IllegalArgumentException(bssid + " is invalid as a BSSID.");
        }
    }
}
