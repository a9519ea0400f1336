/*
 * Holds app-wide constants for screens and settings: navigation entries with an id plus string and
 * drawable resource ids, numeric app mode codes, timeout choices pairing a label with
 * milliseconds, sort orders with numeric ids, input length limits, and small enums for share mode,
 * default category and edit state. Nothing here keeps mutable state; callers only read the values.
 */
package jp.co.selletor.android.FlashAir;

/*
 *
 *
 * Declare Class
 *
 *
 */
public final class FSViewDefine {

    /*
     *
     *
     * View Define
     *
     *
     */

    // navigation items
    public enum NavigationItems {
        /**
         * Each entry ties a numeric id (100, 101 and 102 in declaration order) to its title string
         * and icon resource.
         */
        FLASHAIR_INFO(100, R.string.navigation_flashair_info,
                R.drawable.ic_action_flashair), SETTING(101,
                R.string.navigation_setting, R.drawable.ic_action_setting), SUPPORT(
                        102, R.string.navigation_support,
                        R.drawable.ic_action_support);

        private final int _id;
        private final int _titleId;
        private final int _iconId;

        NavigationItems(int id, int titleId, int iconId) {
            _id = id;
            _titleId = titleId;
            _iconId = iconId;
        }

        public int getId() {
            return (_id);
        }

        public int getTitleId() {
            return (_titleId);
        }

        public int getIconId() {
            return (_iconId);
        }
    }

    // app mode
    public static final int APPMODE_NORMAL_PROTECT_AP = 0;
    /**
     * Mode codes are not in declaration order and no constant has the value 1, so compare against
     * these constants rather than assuming a contiguous range.
     */
    public static final int APPMODE_NORMAL_PROTECT_ST = 2;
    public static final int APPMODE_BRIDGE = 6;
    public static final int APPMODE_BRIDGE_PROTECT = 3;
    public static final int APPMODE_NORMAL_AP = 4;
    public static final int APPMODE_NORMAL_ST = 5;

    // timeout label
    public enum TimeoutMin {

        /**
         * Values are milliseconds while labels hold minutes, e.g. THREE_MIN gives 3 * 60 * 1000 =
         * 180000; UNLIMITED pairs label "0" with value 0.
         */
        ONE_MIN("1", 1 * 60 * 1000), THREE_MIN("3", 3 * 60 * 1000), FIVE_MIN(
                "5", 5 * 60 * 1000), TEN_MIN("10", 10 * 60 * 1000), THIRTY_MIN(
                        "30", 30 * 60 * 1000), UNLIMITED("0", 0);

        // value
        private final int value;

        // time label
        private final String label;

        TimeoutMin(String label, int value) {
            this.label = label;
            this.value = value;
        }

        public String getLabel() {
            return label;
        }

        public int getValue() {
            return value;
        }
    }

    // photoShareMode
    public enum PhotoShareMode {
        NOT_AVAILABLE, AVAILABLE, ENABLED
    }

    // default category
    public enum DefaultCategory {
        PHOTO_MOVIE, MUSIC, FOLDER, SHARE
    }

    // max length
    // ssid
    public static final int SSID_MAX_LENGTH = 32;

    // password
    public static final int PASSWORD_MAX_LENGTH = 63;

    // edit mode
    public enum EditMode {
        ON, OFF, INVERT
    }

    // SortType
    public enum SortType {
        /**
         * Ids run 0 to 8 and currently equal the ordinals, with each ascending order followed by
         * its descending one; getId keeps a stored number fixed even if the constants are
         * reordered.
         */
        UNKNOWN(0), NAME_ASC(1), NAME_DESC(2), EXTENSION_ASC(3), EXTENSION_DESC(
                4), DATE_ASC(5), DATE_DESC(6), SIZE_ASC(7), SIZE_DESC(8);

        private final int id;

        SortType(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }
}
