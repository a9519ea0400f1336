/*
 * Persists the app's user settings through static accessors over one private SharedPreferences
 * file, and each setter commits its change synchronously. Flags, numbers and strings are stored
 * directly, and enums are stored by name or by ordinal. Keyed collections are each stored as one
 * JSON object string, read through getPreferenceList and rewritten whole on every change: master
 * codes per SSID, failed downloads per path, firmware versions per file name and guide time specs.
 * Per-extension display and auto-save flags are JSON objects checked against two fixed key maps.
 * Reads drop unknown keys and fall back to the map defaults, and writes accept only known keys. A
 * few static fields hold menu and running state in memory only and never reach the file.
 */
package jp.co.selletor.android.FlashAir.manager;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has no instance state; every method is static and looks up the preferences file again through
 * the Context it is given.
 */
public class ApplicationSettingManager {

    private static final String TAG = ApplicationSettingManager.class.getSimpleName();

    /**
     * Name of the private preferences file that holds every persisted value below; changing it
     * leaves all earlier stored settings unreachable.
     */
    private static final String SHARED_REFERENCE_NAME = "UserConf";

    /**
     * Read back as -1 when nothing has been stored, so callers can tell an empty store from a
     * stored version number.
     */
    private static final String CURRENT_APP_VERSION = "CurrentAppVer";
    /**
     * Cap on entries under FIRMWARE_VERSION; makeJsonObjectSizeBelowMaxFirmwareVersion trims to
     * one below it before each insert, so that adding a new file name brings the object back up to
     * this count.
     */
    private static final int MAXIMUM_CARD_FIRMWARE_VERSION = 15;

    /**
     * The constant values are the literal keys written to the file, so editing a value orphans
     * previously stored data; the Java names need not match them.
     */
    private static final String SAVED_LOCATION_TYPE = "DirectoryType";
    private static final String SAVED_LOCATION_PATH = "destination";
    private static final String LAST_SELECTED_CATEGORY = "CategoryId";
    private static final String LAST_SELECTED_SWITCH_MODE = "ItemType";
    private static final String PREVIOUS_CONNECTION = "PreviousConnection";

    private static final String AGREEMENT_USER_STATE = "AgreementUserState";
    private static final String PUSH_NOTIFICATION_LOG_STATE = "PushNotificationState";
    public static final String AUTO_SAVE_STATE = "AutoSaveState";

    /**
     * MASTER_CODES, FAILED_DOWNLOAD_ITEMS, FIRMWARE_VERSION and TIME_SPEC each hold a whole JSON
     * object serialized as a string, not a primitive value.
     */
    private static final String MASTER_CODES = "Mastercodes";
    /**
     * These two are names inside the TIME_SPEC object, not preference keys of their own.
     */
    private static final String START_UP_GUIDE_TIME_SPEC = "startUpGuideTimeSpec";
    private static final String START_UP_GUIDE_SETTING_TIME_SPEC = "startUpGuideSettingTimeSpec";
    private static final String IS_WALK_THROUGH_SCREEN_HAS_BEEN_SHOWN = "isWalkThroughScreenHasBeenShown";


    private static final String SORT_ORDER = "SortingOrder";
    private static final String DISPLAY_DATE = "DisplayDate";
    private static final String SQUARE_THUMBNAIL = "SquareThumbnail";
    private static final String AUTO_RELOAD = "AutoReload";
    private static final String AUTO_CONNECT = "AutoConnect";
    private static final String SORT_BY_SSID = "SeparateDirectory";
    private static final String DISPLAY_EULA = "DidDisplayEULA";
    private static final String DISPLAY_AUTO_SAVE_INTRODUCTION = "DidDisplayAutoSaveIntro";
    private static final String SHOW_GUIDE_SETTING_STORAGE_PERMISSION = "showGuideSettingStoragePermission";
    private static final String SHOW_GUIDE_SETTING_LOCATION_PERMISSION = "showGuideSettingLocationPermission";
    private static final String SHOW_GUIDE_SETTING_POST_NOTIFICATION_PERMISSION = "showGuideSettingPostNotificationPermission";

    /**
     * Preference keys of the two per-extension JSON objects; getKeyMap and getDefaultValue switch
     * on exactly these two strings.
     */
    private static final String DISPLAY_SETTING = "DisplaySetting";
    private static final String AUTO_SAVE_SETTING = "AutoSaveSetting";

    private static final String PREF_USER_LEARNED_DRAWER = "FrefUserLearnedDrawer";

    /**
     * Extension names used as keys in both per-extension maps; they are upper case here, and
     * getExpectExtensionArr lower-cases them on output.
     */
    private static final String PHOTO_JPEG = "JPEG";
    private static final String PHOTO_PNG = "PNG";
    private static final String PHOTO_GIF = "GIF";
    private static final String PHOTO_WINDOWS_BITMAP = "BMP";

    private static final String VIDEO_MOV = "MOV";
    private static final String VIDEO_MP4 = "MP4";
    private static final String VIDEO_3GP = "3GP";
    private static final String VIDEO_MTS = "MTS";

    private static final String SUBSCRIBED_TOPIC_NAME = "subscribedTopicName";

    // Raw
    private static final String RAW_ARW = "ARW";
    private static final String RAW_CR2 = "CR2";
    private static final String RAW_CRW = "CRW";
    private static final String RAW_DNG = "DNG";
    private static final String RAW_NEF = "NEF";
    private static final String RAW_NRW = "NRW";
    private static final String RAW_ORF = "ORF";
    private static final String RAW_PEF = "PEF";
    private static final String RAW_RAF = "RAF";
    private static final String RAW_RAW = "RAW";
    private static final String RAW_RW2 = "RW2";
    private static final String RAW_RWL = "RWL";
    private static final String RAW_SR2 = "SR2";
    private static final String RAW_SRF = "SRF";
    private static final String RAW_SRW = "SRW";
    private static final String RAW_TIF = "TIF";
    private static final String RAW_TIFF = "TIFF";
    private static final String RAW_X3F = "X3F";
    private static final String RAW_X3I = "X3I";
    /**
     * Holds a date string that getAutoSaveSettingDate parses with the pattern dd-MM-yyyy.
     */
    private static final String AUTO_SAVE_DATE_SETTING = "autoSaveDateSetting";

    private static final String FIRMWARE_VERSION = "FirmWareVersion";
    private static final String FAILED_DOWNLOAD_ITEMS = "failedDownloadItems";

    private static final String TIME_SPEC = "timeSpec";

    // Raw Thumbnail
    private static final String THUMBNAIL_RAW = "ThumbnailRAW";


    // Menu
    private static int mSettingSort = 102;
    /**
     * These static fields live only in memory: they start from their initializers each time the
     * process starts and are shared by every caller in the process, unlike the persisted values.
     */
    private static boolean mShowMenuFilter =false;

    private static boolean mIsMainRunning = false;

    private static boolean mUsemediaStore = false;

    /**
     * Each call opens a new editor, so every setter commits its own single change; commit blocks
     * until written and returns whether the write succeeded.
     */
    private static SharedPreferences.Editor getEditor(Context context){
        return getSharedPref(context).edit();
    }

    private static SharedPreferences getSharedPref(Context context){
        // MODE_PRIVATE keeps the file readable only by this app.
        return context.getSharedPreferences(SHARED_REFERENCE_NAME, Context.MODE_PRIVATE);
    }

    public static void setCurrentApplicationVersion(Context context,int currentAppVer){
        SharedPreferences.Editor editor = getEditor(context);
        // The commit result is discarded here, so a failed write goes unnoticed by the caller.
        editor.putInt(CURRENT_APP_VERSION,currentAppVer).commit();
    }

    public static int getCurrentApplicationVersion(Context context){
        return getSharedPref(context).getInt(CURRENT_APP_VERSION, -1);
    }

    public static void setLastSelectedCategory(Context context,int categoryId){
        SharedPreferences.Editor editor = getEditor(context);
        editor.putInt(LAST_SELECTED_CATEGORY,categoryId).commit();
    }

    public static int getLastSelectedCategory(Context context){
        return getSharedPref(context).getInt(LAST_SELECTED_CATEGORY, 0);
    }

    public static void setLastSelectedSwitchMode(Context context,EnumDefinition.SwitchMode switchMode){
        SharedPreferences.Editor editor = getEditor(context);
        // Stored by enum name, so the getter depends on the constant names staying stable.
        editor.putString(LAST_SELECTED_SWITCH_MODE, switchMode.name()).commit();

    }

    public static EnumDefinition.SwitchMode getLastSelectedSwitchMode(Context context){
        // Falls back to FLASHAIR when unset; Enum.valueOf throws IllegalArgumentException if the
        // stored name matches no constant, so renaming a SwitchMode constant breaks reads of
        // values stored earlier.
        String returnString = getSharedPref(context).getString(LAST_SELECTED_SWITCH_MODE, EnumDefinition.SwitchMode.FLASHAIR.name());
        return EnumDefinition.SwitchMode.valueOf(returnString);
    }

    public static int getSavedLocationType(Context context){
        return getSharedPref(context).getInt(SAVED_LOCATION_TYPE, 0);
    }

    public static void setSavedLocationType(Context context, int type){
        SharedPreferences.Editor editor = getEditor(context);
        editor.putInt(SAVED_LOCATION_TYPE,type).commit();
    }

    public static String getSavedLocationPath(Context context){
        return getSharedPref(context).getString(SAVED_LOCATION_PATH, "");
    }

    public static void setSavedLocationPath(Context context, String path){
        SharedPreferences.Editor editor = getEditor(context);
        editor.putString(SAVED_LOCATION_PATH, path).commit();
    }

    public static EnumDefinition.SortOrder getSortOrder(Context context){
        // Defaults to NAME_ASCEND when unset; like the switch mode, a stored name that no longer
        // matches a constant makes valueOf throw.
        String sortOrder = getSharedPref(context).getString(SORT_ORDER, EnumDefinition.SortOrder.NAME_ASCEND.name());
        return EnumDefinition.SortOrder.valueOf(sortOrder);
    }

    public static void setSortOrder(Context context, EnumDefinition.SortOrder order){
        SharedPreferences.Editor editor = getEditor(context);
        editor.putString(SORT_ORDER, order.name()).commit();
    }

    public static boolean getDisplayDate(Context context){
        // Defaults differ by flag: display date, square thumbnail, auto connect and sort by SSID
        // read true when unset, auto reload reads false.
        return getSharedPref(context).getBoolean(DISPLAY_DATE, true);
    }

    public static void setDisplayDate(Context context, boolean displayDate){
        getEditor(context).putBoolean(DISPLAY_DATE,displayDate).commit();
    }

    public static void setSquareThumbnail(Context context, boolean square){
        getEditor(context).putBoolean(SQUARE_THUMBNAIL,square).commit();
    }

    public static boolean getSquareThumbnail(Context context){
        return getSharedPref(context).getBoolean(SQUARE_THUMBNAIL, true);
    }

    public static void setAutoReload(Context context, boolean reload){
        getEditor(context).putBoolean(AUTO_RELOAD,reload).commit();
    }

    public static boolean getAutoReload(Context context){
        return getSharedPref(context).getBoolean(AUTO_RELOAD, false);
    }

    public static void setAutoConnect(Context context, boolean connect){
        getEditor(context).putBoolean(AUTO_CONNECT, connect).commit();
    }

    public static boolean getAutoConnect(Context context){
        return getSharedPref(context).getBoolean(AUTO_CONNECT, true);
    }

    public static void setSortByFlashAirSSID(Context context, boolean sort){
        getEditor(context).putBoolean(SORT_BY_SSID, sort).commit();
    }

    public static boolean getSortByFlashAirSSID(Context context){
        return getSharedPref(context).getBoolean(SORT_BY_SSID, true);
    }

    public static String getMasterCode(String SSID, Context context){
        String masterCode = null;

        // Both a missing or unparsable store and an SSID absent from it give null, because
        // getString throws for a missing name and the catch turns that into null.
        JSONObject object = getPreferenceList(context, MASTER_CODES);
        if(object != null){
            try{
                masterCode = object.getString(SSID);
            }catch (Exception ex){
                masterCode = null;
            }
        }

        return masterCode;
    }

    /**
     * Rewrites the whole MASTER_CODES object to store one SSID's code.
     */
    public static void setMasterCode(String SSID, String masterCode, Context context){
        JSONObject object = getPreferenceList(context, MASTER_CODES);
        if(object != null){
            try {
                // An unchanged code returns early without writing; for an SSID not yet present
                // getString throws, the empty catch swallows it and the code falls through to put.
                if(object.getString(SSID).equals(masterCode)){
                    return;
                }
                object.remove(SSID);
            } catch (JSONException e) {}
        }else{
            // Nothing stored, or text that could not be parsed, starts a fresh object, so the
            // commit below replaces any unreadable text.
            object = new JSONObject();
        }

        try {
            // If put fails the method returns without writing anything.
            object.put(SSID, masterCode);
        } catch (JSONException e) {
            return;
        }

        getEditor(context).putString(MASTER_CODES, object.toString()).commit();
    }

    /**
     * Every exception is caught, so stored text that cannot become a JSONObject yields null;
     * callers treat null as nothing stored and either answer null or start a new object.
     */
    private static JSONObject getPreferenceList(Context context, String preferenceKey){
        try{
            String preList = getSharedPref(context).getString(preferenceKey, null);
            return new JSONObject(preList);
        }catch(Exception ex){
            return null;
        }

    }

    /**
     * Used by removeFailedDownloadItems as a presence check; answers null when the store or the
     * path entry is missing.
     */
    private static String getFailedDownloadItems(String filePath, Context context) {
        String failedItem = null;
        JSONObject object = getPreferenceList(context, FAILED_DOWNLOAD_ITEMS);
        if (object != null) {
            try {
                failedItem = object.getString(filePath);
            } catch (Exception ex) {
                failedItem = null;
            }
        }
        return failedItem;
    }

    /**
     * Puts the message under its path, replacing any earlier message for the same path, so the
     * object keeps one entry per file.
     */
    public static void setFailedDownloadItems(String filePath, String errorMsgInfo, Context context) {
        JSONObject object = getPreferenceList(context, FAILED_DOWNLOAD_ITEMS);
        if (object == null) {
            object = new JSONObject();
        }

        try {
            object.put(filePath, errorMsgInfo);
        } catch (JSONException e) {
            return;
        }

        getEditor(context).putString(FAILED_DOWNLOAD_ITEMS, object.toString()).commit();
    }

    public static void removeFailedDownloadItems(String filePath, Context context) {
        JSONObject object = getPreferenceList(context, FAILED_DOWNLOAD_ITEMS);
        if (object == null) {
            return;
        }

        // Reads the store a second time through getFailedDownloadItems and writes only when the
        // path is present, so removing an unknown path commits nothing.
        if (getFailedDownloadItems(filePath, context) != null){
            object.remove(filePath);
            getEditor(context).putString(FAILED_DOWNLOAD_ITEMS, object.toString()).commit();
        }
    }

    public static String getPreviousConnection(Context context){
        // Returns an empty string rather than null when no previous SSID was saved.
        return getSharedPref(context).getString(PREVIOUS_CONNECTION, "");
    }

    public static void setPreviousConnection(String previousSSID, Context context){
        getEditor(context).putString(PREVIOUS_CONNECTION, previousSSID).commit();
    }

    public static boolean showGuideSettingStoragePermission(Context context){
        // The three guide-permission flags read false until their setters store true.
        return getSharedPref(context).getBoolean(SHOW_GUIDE_SETTING_STORAGE_PERMISSION, false);
    }

    public static void setShowGuideSettingStoragePermission(boolean isShow, Context context){
        getEditor(context).putBoolean(SHOW_GUIDE_SETTING_STORAGE_PERMISSION,isShow).commit();
    }

    public static boolean showGuideSettingLocationPermission(Context context){
        return getSharedPref(context).getBoolean(SHOW_GUIDE_SETTING_LOCATION_PERMISSION, false);
    }

    public static void setShowGuideSettingLocationPermission(boolean isShow, Context context){
        getEditor(context).putBoolean(SHOW_GUIDE_SETTING_LOCATION_PERMISSION,isShow).commit();
    }

    public static boolean showGuideSettingPostNotificationPermission(Context context){
        return getSharedPref(context).getBoolean(SHOW_GUIDE_SETTING_POST_NOTIFICATION_PERMISSION, false);
    }

    public static void setShowGuideSettingPostNotificationPermission(boolean isShow, Context context){
        getEditor(context).putBoolean(SHOW_GUIDE_SETTING_POST_NOTIFICATION_PERMISSION,isShow).commit();
    }

    public static boolean isDisplayedEULA(Context context){
        return getSharedPref(context).getBoolean(DISPLAY_EULA, false);
    }

    public static void setDisplayEULA(Context context, boolean didDisplay){
        getEditor(context).putBoolean(DISPLAY_EULA, didDisplay).commit();
    }

    public static boolean isDisplayedAutoSaveIntro(Context context){
        return getSharedPref(context).getBoolean(DISPLAY_AUTO_SAVE_INTRODUCTION, false);
    }

    public static void setDisplayAutoSaveIntro(Context context){
        // Only ever stores true; no method in this class stores false for this key, so once set
        // the intro counts as shown for good.
        getEditor(context).putBoolean(DISPLAY_AUTO_SAVE_INTRODUCTION, true).commit();
    }


    /**
     * Resets only auto reload (off) and sort by SSID (on); display date, square thumbnail, auto
     * connect and the other stored values keep their current values.
     */
    public static void resetSettings(Context context){
        setAutoReload(context, false);
        setSortByFlashAirSSID(context, true);
        setSavedLocationType(context, getSavedLocationType(context));
    }

    public static String getSubscribedTopicName(Context context) {
        // Empty string when no topic has been stored.
        return getSharedPref(context).getString(SUBSCRIBED_TOPIC_NAME, "");
    }

    public static void setSubscribeTopicName(Context context, String subscribedTopic) {
        getEditor(context).putString(SUBSCRIBED_TOPIC_NAME, subscribedTopic).commit();
    }

    public static void setSettingSort(int settingSort){
        // Held only in memory, so the value returns to its initializer after a process restart.
        mSettingSort = settingSort;
    }

    public static int getSettingSort(){
        return mSettingSort;
    }

    public static void setShowMenuFilter(boolean showMenuFilter){
        mShowMenuFilter = showMenuFilter;
    }

    public static boolean getShowMenuFilter(){
        return mShowMenuFilter;
    }

    public static boolean isMainRunning(){
        // In-memory flag that starts false in each new process; nothing here persists it.
        return mIsMainRunning;
    }

    public static void setMainIsRunning(boolean isRunning){
        mIsMainRunning = isRunning;
    }

    public static boolean getPrefUserLearnedDrawer(Context context) {
        // Reads false until setPrefUserLearnedDrawer runs, which can only set it to true.
        return getSharedPref(context).getBoolean(PREF_USER_LEARNED_DRAWER, false);
    }

    public static void setPrefUserLearnedDrawer(Context context){
        getEditor(context).putBoolean(PREF_USER_LEARNED_DRAWER, true).commit();
    }

    // **********************************************************************************************
    // API of accessing to Display set
    // ********************************************************************************************** */
    // Key:(["JPEG", "PNG", "GIF", "BMP", "MOV", "MP4", "3GP", "MTS", "ARW", "CR2", "CRW", "DNG", "NEF", "NRW", "ORF", "PEF", "RAF", "RAW", "RW2", "RWL", "SR2", "SRF", "SRW", "TIF", "TIFF", "X3F", "X3I"])
    // Value:(false or true)
    //
    // OBJECT used to get and put
    // **********************************************************************************************

    public static boolean setDisplaySettingValue(Context context, String key, boolean value){
        // Returns false and leaves the store unchanged for a key outside
        // DEFAULT_DISPLAY_SETTING_KEY_MAP; otherwise returns the commit result.
        return setSettingValue(context, DISPLAY_SETTING, key, value);
    }

    public static Boolean getDisplaySettingValue(Context context, String key){
        // Returns null, not false, for an unknown key, so callers unboxing the result must check
        // for null first.
        return getSettingValue(context, DISPLAY_SETTING, key);
    }

    public static String[] getShowExtensionArr(Context context){
        // Lower-cased extensions whose display flag is true, with jpg added alongside jpeg.
        return getExpectExtensionArr(context, DISPLAY_SETTING, true);
    }

    public static String getDisplaySettingString(Context context) {
        // For a setting never stored this is the text of the full default object, with every key
        // true.
        return getSettingString(context, DISPLAY_SETTING);
    }

    // **********************************************************************************************
    // API of accessing to Auto Save（自動保存）
    // ********************************************************************************************** */
    // Key:(["JPEG", "PNG", "GIF", "BMP", "MOV", "MP4", "3GP", "MTS", "ARW", "CR2", "CRW", "DNG", "NEF", "NRW", "ORF", "PEF", "RAF", "RAW", "RW2", "RWL", "SR2", "SRF", "SRW", "TIF", "TIFF", "X3F", "X3I"])
    // Value:(false or true)
    //
    // OBJECT used to get and put
    // **********************************************************************************************
    public static boolean setAutoSaveSettingValue(Context context, String key, boolean value){
        // Accepts only the 27 keys of the auto-save key map; other keys return false without a
        // write.
        return setSettingValue(context, AUTO_SAVE_SETTING, key, value);
    }

    public static Boolean getAutoSaveSettingValue(Context context, String key){
        // Null for an unknown key, otherwise the stored flag or the map default of false.
        return getSettingValue(context, AUTO_SAVE_SETTING, key);
    }

    public static String[] getEnableExtensionArr(Context context){
        // Lower-cased extensions whose auto-save flag is true; empty on a fresh install because
        // every default is false.
        return getExpectExtensionArr(context, AUTO_SAVE_SETTING, true);
    }

    public static String getAutoSaveSettingString(Context context) {
        return getSettingString(context, AUTO_SAVE_SETTING);
    }

    public static boolean isAtLeastOneFileAutoSaveIsOn(Context context) {
        // True once any flag in the stored auto-save object is true; with nothing stored the
        // defaults are all false, so this is false.
        return isAtLeastOneItemHasValue(context, AUTO_SAVE_SETTING, true);
    }

    // **********************************************************************************************
    // Private Methods
    // ********************************************************************************************** */
    // Set value
    private static boolean setSettingValue(Context context, String settingName, String key, boolean value){
        // Returns false without writing when the setting has no key map or the key is unknown. A
        // known key is written into the pruned object, so this write also drops any unknown keys
        // from storage: stored {"JPEG":true,"XYZ":true} plus PNG=false commits
        // {"JPEG":true,"PNG":false}.
        boolean ret = false;

        JSONObject object = getSettingJSONObjectByMap(context, settingName);
        if (object == null) {
            return ret;
        }

        Map<String, Boolean> defaultDic = getKeyMap(settingName);
        if (defaultDic == null) {
            return ret;
        }

        try {
            if (defaultDic.containsKey(key)) {
                object.put(key, value);
                SharedPreferences.Editor editor = getEditor(context);
                ret = editor.putString(settingName, object.toString()).commit();
            }
        } catch (JSONException e) {
            ret = false;
        }
        return ret;
    }

    // get value
    private static Boolean getSettingValue(Context context, String settingName, String key){
        // A stored flag wins; a known key absent from the stored object falls back to the map
        // default. For example, auto-save stored as {"PNG":true} answers true for PNG and false
        // for JPEG, and a stored value getBoolean cannot read yields null.
        Boolean ret = null;

        JSONObject object = getSettingJSONObjectByMap(context, settingName);
        if (object == null) {
            return ret;
        }

        Map<String, Boolean> defaultDic = getKeyMap(settingName);
        if (defaultDic == null) {
            return ret;
        }

        try {
            if (defaultDic.containsKey(key)){
                ret = object.has(key) ? Boolean.valueOf(object.getBoolean(key)) : defaultDic.get(key);
            }
        } catch (Exception ex) {
            ret = null;
        }
        return ret;
    }

    // get String array with value filter conditional
    private static String[] getExpectExtensionArr(Context context, String settingName, boolean expectValue){
        // Returns an empty array rather than null when the setting is unknown.
        JSONObject object = getSettingJSONObjectByMap(context, settingName);
        if (object == null) {
            return new String[0];
        }

        Map<String, Boolean> defaultDic = getKeyMap(settingName);
        if (defaultDic == null) {
            return new String[0];
        }

        List<String> list = new ArrayList<String>();
        for (String key : defaultDic.keySet()) {
            try {
                // Takes the stored flag when present and the map default otherwise; a key whose
                // stored value getBoolean cannot read throws into the empty catch and is left out.
                if ((object.has(key) && object.getBoolean(key) == expectValue) || (!object.has(key) && defaultDic.get(key) != null && defaultDic.get(key) == expectValue)) {
                    // JPEG yields two entries, jpg then jpeg, so both spellings match; every other
                    // key yields only its lower-cased name, and the order follows HashMap
                    // iteration, so it is not fixed.
                    if (key.equalsIgnoreCase("JPEG")) {
                        list.add("jpg");
                    }
                    // Locale.ENGLISH keeps the result independent of the device locale; under
                    // Turkish casing TIF would lower-case to a dotless-i form and fail to match
                    // file names.
                    list.add(key.toLowerCase(Locale.ENGLISH));
                }
            } catch (Exception ex) {

            }
        }

        String[] strings = new String[list.size()];
        strings = list.toArray(strings);
        return strings;
    }

    // get String
    private static String getSettingString(Context context, String settingName) {
        // For either of the two known setting names this does not return null, because a missing
        // store falls back to the default object.
        JSONObject object = getSettingJSONObjectByMap(context, settingName);
        if (object == null) {
            return null;
        }
        return object.toString();
    }

    private static boolean isAtLeastOneItemHasValue(Context context, String settingName, boolean expectValue) {
        boolean ret = false;
        // Only keys present in the stored object are checked; a known key missing from it is not
        // compared against its map default.
        JSONObject object = getSettingJSONObjectByMap(context, settingName);
        if (object == null) {
            return ret;
        }

        Iterator<String> keys = object.keys();
        while(keys.hasNext()) {
            String key = keys.next();
            try {
                // The first true ends the scan with true; a value getBoolean cannot read ends it
                // with false, even if a later key would have been true.
                if (object.getBoolean(key) == expectValue) {
                    ret = true;
                    break;
                }
            } catch (Exception ex) {
                Logger.e(TAG, ex.toString());
                ret = false;
                break;
            }
        }
        return ret;
    }

    // Loads the stored setting (or its default) and drops keys unknown to the key map
    private static JSONObject getSettingJSONObjectByMap(Context context, String settingName) {
        // Pruning touches only this in-memory copy; the stored text keeps its extra keys until a
        // setter rewrites it. A stored object that lacks some known keys is not filled in here,
        // and the getters fall back to the key map for those keys.
        JSONObject object = getPreferenceList(context, settingName);
        if (object == null) {
            object = getDefaultSettingJSONObject(settingName);
            if (object == null) {
                return null;
            }
        }

        Map<String, Boolean> defaultDic = getKeyMap(settingName);
        if (defaultDic != null){
            Iterator<?> keys = object.keys();
            while( keys.hasNext() ){
                String key = (String)keys.next();
                if (!defaultDic.containsKey(key)) {
                    keys.remove();
                }
            }
        }
        return object;
    }

    /**
     * Builds a full object with one entry per key map entry, so every known key is present; a null
     * map value would take the setting-wide default from getDefaultValue.
     */
    private static JSONObject getDefaultSettingJSONObject(String settingName) {
        Map<String, Boolean> map = getKeyMap(settingName);
        if (map == null) {
            return null;
        }

        JSONObject defaultSetting = null;
        boolean defaultValue = getDefaultValue(settingName);
        defaultSetting = new JSONObject();
        try {
            for (Map.Entry<String, Boolean> entry : map.entrySet()) {
                defaultSetting.put(entry.getKey(), entry.getValue() != null ? entry.getValue().booleanValue() : defaultValue);
            }
        } catch (JSONException e) {
            Logger.e(TAG, "getDefaultSettingJSONObject exception :" + e.toString());
            defaultSetting = null;
        }
        return defaultSetting;
    }

    //Please see below for the key value of the default value.
    private final static Map<String, Boolean> DEFAULT_DISPLAY_SETTING_KEY_MAP = new HashMap<String, Boolean>(){
        {
            // Double-brace initialization creates an anonymous HashMap subclass filled once at
            // class load; every one of the 27 display flags defaults to true, so
            // getShowExtensionArr returns 28 strings on a fresh install, counting the extra jpg.
            put(PHOTO_JPEG,true);
            put(PHOTO_PNG,true);
            put(PHOTO_GIF,true);
            put(PHOTO_WINDOWS_BITMAP,true);

            put(VIDEO_MOV,true);
            put(VIDEO_MP4,true);
            put(VIDEO_3GP,true);
            put(VIDEO_MTS,true);

            put(RAW_ARW,true);
            put(RAW_CR2,true);
            put(RAW_CRW,true);
            put(RAW_DNG,true);
            put(RAW_NEF,true);
            put(RAW_NRW,true);
            put(RAW_ORF,true);
            put(RAW_PEF,true);
            put(RAW_RAF,true);
            put(RAW_RAW,true);
            put(RAW_RW2,true);
            put(RAW_RWL,true);
            put(RAW_SR2,true);
            put(RAW_SRF,true);
            put(RAW_SRW,true);
            put(RAW_TIF,true);
            put(RAW_TIFF,true);
            put(RAW_X3F,true);
            put(RAW_X3I,true);
        }
    };

    /**
     * Same 27 keys as the display map but all false, so auto-save covers no extension until one is
     * enabled through setAutoSaveSettingValue.
     */
    private final static Map<String, Boolean> DEFAULT_AUTO_SAVE_SETTING_KEY_MAP = new HashMap<String, Boolean>(){
        {
            put(PHOTO_JPEG,false);
            put(PHOTO_PNG,false);
            put(PHOTO_GIF,false);
            put(PHOTO_WINDOWS_BITMAP,false);

            put(VIDEO_MOV,false);
            put(VIDEO_MP4,false);
            put(VIDEO_3GP,false);
            put(VIDEO_MTS,false);

            put(RAW_ARW,false);
            put(RAW_CR2,false);
            put(RAW_CRW,false);
            put(RAW_DNG,false);
            put(RAW_NEF,false);
            put(RAW_NRW,false);
            put(RAW_ORF,false);
            put(RAW_PEF,false);
            put(RAW_RAF,false);
            put(RAW_RAW,false);
            put(RAW_RW2,false);
            put(RAW_RWL,false);
            put(RAW_SR2,false);
            put(RAW_SRF,false);
            put(RAW_SRW,false);
            put(RAW_TIF,false);
            put(RAW_TIFF,false);
            put(RAW_X3F,false);
            put(RAW_X3I,false);
        }
    };

    /**
     * Returns null for any other name; a null settingName would throw NullPointerException from
     * the String switch, but every caller here passes one of the two constants.
     */
    private static Map<String, Boolean> getKeyMap(String settingName) {
        Map<String, Boolean> defaultDic = null;
        switch (settingName) {
            case DISPLAY_SETTING:
                defaultDic = DEFAULT_DISPLAY_SETTING_KEY_MAP;
                break;
            case AUTO_SAVE_SETTING:
                defaultDic = DEFAULT_AUTO_SAVE_SETTING_KEY_MAP;
                break;
        }
        return defaultDic;
    }

    private static boolean getDefaultValue(String settingName) {
        // Mirrors the values in the two maps and is consulted only when a map entry is null;
        // unknown names get false.
        boolean defaultValue = false;
        switch (settingName) {
            case DISPLAY_SETTING:
                defaultValue = true;
                break;
            case AUTO_SAVE_SETTING:
                defaultValue = false;
                break;
        }
        return defaultValue;
    }
    // ---------------------------------------------------------------------------------------------
    //
    // **********************************************************************************************

    public static String getAutoSaveSettingDateString(Context context) {
        // Null both when no date was ever set and after disableAutoSaveSettingDate.
        return getSharedPref(context).getString(AUTO_SAVE_DATE_SETTING, null);
    }

    public static Date getAutoSaveSettingDate(Context context) {
        Date date = null;
        try {
            String dateString = getAutoSaveSettingDateString(context);
            Calendar calendar = CalendarDateOnly.getInstance();
            if (dateString != null) {
                // The English locale makes parsing independent of the device locale; only
                // ParseException is caught, so a malformed string returns null while other
                // exceptions propagate.
                calendar.setTime(new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH).parse(dateString));
                date = calendar.getTime();
            }
        } catch (ParseException e) {
            Logger.e(TAG, "getAutoSaveSettingDate() exception: " + e.getMessage());
            date = null;
        }
        return date;
    }

    public static boolean setAutoSaveSettingDateString(Context context, String date) {
        return getEditor(context).putString(AUTO_SAVE_DATE_SETTING, date).commit();
    }

    public static boolean disableAutoSaveSettingDate(Context context) {
        // SharedPreferences treats a null string value as removal of the key, so the getter then
        // returns its null default.
        return getEditor(context).putString(AUTO_SAVE_DATE_SETTING, null).commit();
    }

    // Save push Notification log
    public static EnumDefinition.PushNotificationLogState getPushNotificationLogSaved(Context context){
        // Stores the enum ordinal: unset reads -1, and -1 or any ordinal beyond the current
        // constants throws ArrayIndexOutOfBoundsException, which is caught as null. Reordering or
        // inserting PushNotificationLogState constants changes what stored numbers mean.
        int status = getSharedPref(context).getInt(PUSH_NOTIFICATION_LOG_STATE, -1);

        try{
            return EnumDefinition.PushNotificationLogState.values()[status];
        }catch (Exception ex){
            return null;
        }
    }

    public static boolean setPushNotificationLog(Context context, EnumDefinition.PushNotificationLogState state){
        // A null state throws NullPointerException here, unlike setAgreementUserState, which
        // treats null as removal.
        int status = state.ordinal();
        return getEditor(context).putInt(PUSH_NOTIFICATION_LOG_STATE, status).commit();
    }

    // Save Agreement

    public static EnumDefinition.AgreementUserState getAgreementUserState(Context context){
        // Same ordinal scheme as the push notification state: unset or out of range reads as null.
        int status = getSharedPref(context).getInt(AGREEMENT_USER_STATE, -1);
        try{
            return EnumDefinition.AgreementUserState.values()[status];
        }catch (Exception ex){
            return null;
        }
    }

    public static boolean setAgreementUserState(Context context, EnumDefinition.AgreementUserState state){
        if(state == null){
            // A null state removes the key, so the getter then sees -1 and returns null.
            return getEditor(context).remove(AGREEMENT_USER_STATE).commit();
        }
        int status = state.ordinal();
        return getEditor(context).putInt(AGREEMENT_USER_STATE, status).commit();
    }

    // Save Firm Ware Version

    public static String getSavedFirmWareVersion(Context context, String fileName){
        // Null when nothing is stored for the file name or the store cannot be parsed.
        JSONObject object = getPreferenceList(context, FIRMWARE_VERSION);
        if(object != null){
            try{
                return object.getString(fileName);
            }catch (Exception ex){
                return null;
            }
        }
        return null;
    }

    public static boolean setSavedFirmWareVersion(Context context, String fileName, String Version){
        JSONObject object = getPreferenceList(context, FIRMWARE_VERSION);
        if(object == null){
            object = new JSONObject();
        }else{
            // Trims before inserting so the object stays within MAXIMUM_CARD_FIRMWARE_VERSION; a
            // new object needs no trimming.
            object = makeJsonObjectSizeBelowMaxFirmwareVersion(object);
        }
        try {
            object.put(fileName, Version);
        } catch (JSONException e) {
            return false;
        }
        return getEditor(context).putString(FIRMWARE_VERSION, object.toString()).commit();
    }

    private static JSONObject makeJsonObjectSizeBelowMaxFirmwareVersion(JSONObject keys){
        // At or above the cap, enough names are dropped to leave one slot free. With 16 stored
        // entries, extraFirmWare = 16 - 15 + 1 = 2, so the first two names from names() go,
        // leaving 14 before the caller's put brings it to 15.
        if(keys.length() >= MAXIMUM_CARD_FIRMWARE_VERSION){
            int extraFirmWare = keys.length() - MAXIMUM_CARD_FIRMWARE_VERSION + 1;
            List<String> deletedFirware = new ArrayList<>();
            JSONArray jsonArray = keys.names();
            for(int index = 0; index < jsonArray.length() && extraFirmWare > 0; index ++){
                try {
                    Object object = jsonArray.get(index);
                    // Only String names are collected and counted, and each one counts toward
                    // extraFirmWare.
                    if(object instanceof String){
                        deletedFirware.add((String)object);
                        -- extraFirmWare;
                    }
                } catch (JSONException e) {
                    Logger.d(TAG, "exception: " + e.toString());
                    break;
                }
            }
            // Names are collected first and removed after the loop, so the array being walked is
            // not changed during iteration.
            for(String deletedFW : deletedFirware){
                keys.remove(deletedFW);
            }
        }
        return keys;
    }

    // Prevent Guide show again (use timeSpec)
    private static long getTimeSpecByKey(Context context, String key){
        // Returns 0 when nothing is stored, when the key is missing or when the value cannot be
        // read as a long, so callers cannot tell these cases from a stored 0.
        JSONObject object = getPreferenceList(context, TIME_SPEC);
        if(object != null){
            try{
                return object.getLong(key);
            }catch (Exception ex){
                return 0;
            }
        }
        return 0;
    }

    private static boolean setTimeSpecByKey(Context context, String key, long timeSpec){
        // Reads, updates and rewrites the whole TIME_SPEC object, so both guide keys share one
        // stored string.
        JSONObject object = getPreferenceList(context, TIME_SPEC);
        if(object == null){
            object = new JSONObject();
        }

        try {
            object.put(key, timeSpec);
        } catch (JSONException e) {
            return false;
        }
        return getEditor(context).putString(TIME_SPEC, object.toString()).commit();
    }

    public static long getStartUpGuideTimeSpec(Context context) {
        // Zero until setStartUpGuideTimeSpec stores a value.
        return getTimeSpecByKey(context, START_UP_GUIDE_TIME_SPEC);
    }

    public static boolean setStartUpGuideTimeSpec(Context context, long timeSpec) {
        return setTimeSpecByKey(context, START_UP_GUIDE_TIME_SPEC, timeSpec);
    }

    public static long getStartUpGuideSettingTimeSpec(Context context) {
        // Kept under its own name in the same TIME_SPEC object as the start-up guide value, so the
        // two never overwrite each other.
        return getTimeSpecByKey(context, START_UP_GUIDE_SETTING_TIME_SPEC);
    }

    public static boolean setStartUpGuideSettingTimeSpec(Context context, long timeSpec) {
        return setTimeSpecByKey(context, START_UP_GUIDE_SETTING_TIME_SPEC, timeSpec);
    }

    public static boolean setWalkThroughHasBeenShown(Context context, boolean isShown){
        return getEditor(context).putBoolean(IS_WALK_THROUGH_SCREEN_HAS_BEEN_SHOWN, isShown).commit();
    }

    public static boolean isWalkThroughHasBeenShown(Context context){
        // Reads false until setWalkThroughHasBeenShown stores true.
        return getSharedPref(context).getBoolean(IS_WALK_THROUGH_SCREEN_HAS_BEEN_SHOWN, false);
    }

    public static boolean setAutoSaveState(Context context,boolean isEnable){
        // A single stored switch, separate from the per-extension auto-save flags;
        // isAutoSaveEnable reads only this key and never consults the auto-save map.
        return getEditor(context).putBoolean(AUTO_SAVE_STATE, isEnable).commit();
    }

    public static boolean isAutoSaveEnable(Context context){
        return getSharedPref(context).getBoolean(AUTO_SAVE_STATE, false);
    }

    // Raw Thumbnail
    public static boolean setThumbnailRAW(Context context,boolean isEnable){
        return getEditor(context).putBoolean(THUMBNAIL_RAW, isEnable).commit();
    }

    public static boolean isThumbnailRAWEnable(Context context){
        // Defaults to false until setThumbnailRAW stores true.
        return getSharedPref(context).getBoolean(THUMBNAIL_RAW, false);
    }
}
