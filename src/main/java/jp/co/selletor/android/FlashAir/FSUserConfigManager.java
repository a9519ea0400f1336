/*
 * Reads and writes user settings in one private SharedPreferences file, and each getter returns a
 * fixed default when its key has not been stored. The file also holds the comma-separated photo,
 * movie and music extension lists that FSUiCommon and getDefaultPathToStore match against, and it
 * builds the fixed category list. getPathToStore combines the DirectoryType and SeparateDirectory
 * settings, the saved destination and the network SSID into a folder path. That path lies under a
 * public storage directory or under the user's chosen location. Mastercodes are kept per MAC
 * address as one JSON object serialized into a single string preference.
 */
package jp.co.selletor.android.FlashAir;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Environment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;

import jp.co.selletor.android.FlashAir.utility.FSArrayUtility.SortOrder;
import jp.co.selletor.android.FlashAir.utility.FSItemType;
import jp.co.selletor.android.FlashAir.widget.FSBaseViewer;

import org.json.JSONException;
import org.json.JSONObject;

public class FSUserConfigManager
{

    /**
     * Every getter and setter here opens this same file with mode 0, which is
     * Context.MODE_PRIVATE, so all keys share one namespace.
     */
    public static final String userConfigFileName = "UserConf";

    /**
     * Entries are lowercase, comma-separated and without spaces. Callers split on commas and
     * compare against a lowercased extension, so the entries must stay lowercase.
     */
    public static final String photoExtensions = "gif,bmp,png,jpg,jpeg";
    public static final String movieExtensions = "mp4,3gp";
    public static final String musicExtensions = "mp3,aac,wav,aiff";

    public static final int USE_APP_SPECIFIC_BEGIN = 100;
    public static final int USE_APP_SPECIFIC_END = 200;
    /**
     * These are the values stored under DirectoryType. getPathToStore sorts files into public
     * media folders by type for USE_SORT and uses the saved destination for every other value.
     */
    public static final int USE_SORT = 0;
    public static final int USE_USER = 1;

    public static final int USE_SD_CARD = 2;
    public static final int USE_REMOVABLE_BEGIN = 200;
    public static final int USE_REMOVABLE_END = 300;

    private static String tag = "FSUserConfigManager";
    
    /**
     *ユーザ設定の保存
     */
    public static int getSortingType(FSBaseViewer view)
    {
        // The key is prefixed with the viewer's class name, so each viewer class keeps its own
        // sort type. The default is the NAME_ASC ordinal. Because the value is stored as an
        // ordinal, reordering SortType would change the meaning of saved values.
        SharedPreferences pref = view.getContext().getSharedPreferences(userConfigFileName, 0);
        int recordID = pref.getInt(view.getClass().getName() + "SortingType", FSViewDefine.SortType.NAME_ASC.ordinal());

        return recordID;
    }

    public static void setSortingType(FSBaseViewer view, int sortPref)
    {
        SharedPreferences userSettings = view.getContext().getSharedPreferences(userConfigFileName, 0);
        Editor SPEditor= userSettings.edit();
        SPEditor.putInt(view.getClass().getName() + "SortingType", sortPref);
        // apply writes asynchronously, unlike the commit used by the other setters here.
        SPEditor.apply();
    }

    public static int getDefaultViewStyle(Context main)
    {
        SharedPreferences pref = main.getSharedPreferences(userConfigFileName, 0);

        // Defaults to 1 when no style has been saved.
        int recordID = pref.getInt("ViewStyle", 1);

        return recordID;
    }

    public static void setDefaultViewStyle(int viewID, FSBaseViewer viewr)
    {
        SharedPreferences userSettings = viewr.getContext().getSharedPreferences(userConfigFileName, 0);
        Editor SPEditor= userSettings.edit();
        SPEditor.putInt("ViewStyle", viewID);
        // commit writes synchronously on the calling thread; its boolean result is ignored, as in
        // the other setters.
        SPEditor.commit();
    }

    public static ArrayList<FSCategoryItem> getCategoryList() {

        // Register Category Item
        String photoExtensions =  FSUserConfigManager.photoExtensions + ","  + FSUserConfigManager.movieExtensions;
        String musicExtensions =  FSUserConfigManager.musicExtensions;
        ArrayList<FSCategoryItem> list = new ArrayList<FSCategoryItem>();
        list.add(new FSCategoryItem(FSViewDefine.DefaultCategory.PHOTO_MOVIE.ordinal(), "", photoExtensions, 0, R.drawable.ic_action_photo, 1, 0, 0, 0, 0, R.string.category_photo_video));
        list.add(new FSCategoryItem(FSViewDefine.DefaultCategory.MUSIC.ordinal(), "", musicExtensions, 1, R.drawable.ic_action_music, 1, 1, 0, 0, 0, R.string.category_music));
        list.add(new FSCategoryItem(FSViewDefine.DefaultCategory.FOLDER.ordinal(), "", "", 31, R.drawable.ic_action_folder, 1, 1, 1, 0, 0, R.string.category_folder));
        return list;
    }

    public static FSCategoryItem getCategory(int ID) {

        // Linear search over a freshly built list; returns null when no category has this id.
        ArrayList<FSCategoryItem> list =  FSUserConfigManager.getCategoryList();

        FSCategoryItem Category = null;
        Iterator<FSCategoryItem> it = list.iterator();
        while(it.hasNext()){
            FSCategoryItem item = it.next();
            if(ID == item.getId()) {
                Category = item;
                break;
            }
        }
        return Category;
    }

    public static void setAutoReload(boolean autoReload, Context main)
    {
        SharedPreferences userSettings = main.getSharedPreferences(userConfigFileName, 0);
        Editor SPEditor= userSettings.edit();
        SPEditor.putBoolean("AutoReload", autoReload);
        SPEditor.commit();
    }

    public static void setAutoConnect(boolean value, Context context)
    {
        SharedPreferences userSettings = context.getSharedPreferences(userConfigFileName, 0);
        Editor SPEditor= userSettings.edit();
        SPEditor.putBoolean("AutoConnect", value);
        SPEditor.commit();
    }

    public static void setSavedLocation(String location, Context main)
    {
        SharedPreferences userSettings = main.getSharedPreferences(userConfigFileName, 0);
        Editor SPEditor= userSettings.edit();
        SPEditor.putString("destination", location);
        SPEditor.commit();
    }

    public static void setSeparateDirectory(boolean separate, Context main)
    {
        SharedPreferences userSettings = main.getSharedPreferences(userConfigFileName, 0);
        Editor SPEditor= userSettings.edit();
        SPEditor.putBoolean("SeparateDirectory", separate);
        SPEditor.commit();
    }

    public static void setDirectoryType(int val, Context main)
    {
        SharedPreferences userSettings = main.getSharedPreferences(userConfigFileName, 0);
        Editor SPEditor= userSettings.edit();
        SPEditor.putInt("DirectoryType", val);
        SPEditor.commit();
    }

    public static void setCurrentAppVer(int verCode,Context main)
    {
        SharedPreferences userSettings = main.getSharedPreferences(userConfigFileName, 0);
        Editor SPEditor= userSettings.edit();
        SPEditor.putInt("CurrentAppVer", verCode);
        SPEditor.commit();
    }

    public static void setDisplayDate(boolean value,Context main)
    {
        SharedPreferences userSettings = main.getSharedPreferences(userConfigFileName, 0);
        Editor SPEditor= userSettings.edit();
        SPEditor.putBoolean("DisplayDate", value);
        SPEditor.commit();
    }

    public static void setSquareThumbnail(boolean value,Context main)
    {
        SharedPreferences userSettings = main.getSharedPreferences(userConfigFileName, 0);
        Editor SPEditor= userSettings.edit();
        SPEditor.putBoolean("SquareThumbnail", value);
        SPEditor.commit();
    }

    public static void setPreviousConnection(String value,Context context)
    {
        SharedPreferences userSettings = context.getSharedPreferences(userConfigFileName, 0);
        Editor SPEditor= userSettings.edit();
        SPEditor.putString("PreviousConnection", value);
        SPEditor.commit();
    }

    public static boolean getAutoReload(Context main)
    {
        SharedPreferences pref = main.getSharedPreferences(userConfigFileName, 0);

        // Auto reload is off until set, while auto connect, date display, square thumbnails and
        // separate directories default to on.
        boolean recordID = pref.getBoolean("AutoReload", false);

        return recordID;
    }

    public static boolean getAutoConnect(Context context)
    {
        SharedPreferences pref = context.getSharedPreferences(userConfigFileName, 0);

        boolean recordID = pref.getBoolean("AutoConnect", true);

        return recordID;
    }

    public static boolean getDisplayDate(Context context)
    {
        SharedPreferences pref = context.getSharedPreferences(userConfigFileName, 0);

        boolean recordID = pref.getBoolean("DisplayDate", true);

        return recordID;
    }

    public static boolean getSquareThumbnail(Context context)
    {
        SharedPreferences pref = context.getSharedPreferences(userConfigFileName, 0);

        boolean recordID = pref.getBoolean("SquareThumbnail", true);

        return recordID;
    }

    public static String getSavedLocation(Context main)
    {
        SharedPreferences pref = main.getSharedPreferences(userConfigFileName, 0);
        // Null until a destination has been saved; getPathToStore concatenates the value as it is.
        String Dir = pref.getString("destination", null);
        return Dir;
    }

    public static boolean getSeparateDirectory(Context main)
    {
        SharedPreferences pref = main.getSharedPreferences(userConfigFileName, 0);

        boolean recordID = pref.getBoolean("SeparateDirectory", true);

        return recordID;
    }

    public static int getDirectoryType(Context main)
    {
        SharedPreferences pref = main.getSharedPreferences(userConfigFileName, 0);

        // The default 0 equals USE_SORT.
        int dirType = pref.getInt("DirectoryType", 0);

        return dirType;
    }

    public static void setShareNetwork(Context main, String wifiSSID)
    {
        SharedPreferences userSettings = main.getSharedPreferences(userConfigFileName, 0);
        Editor SPEditor= userSettings.edit();
        SPEditor.putString("shareNetwork", wifiSSID);
        SPEditor.commit();
    }

    public static String getShareNetwork(Context main)
    {
        SharedPreferences pref = main.getSharedPreferences(userConfigFileName, 0);
        // Null until a sharing SSID has been stored.
        String ssid = pref.getString("shareNetwork", null);
        return ssid;
    }

    public static int getCurrentAppVer(Context main)
    {
        SharedPreferences pref = main.getSharedPreferences(userConfigFileName, 0);

        // -1 when no version has been recorded.
        int currentAppVer = pref.getInt("CurrentAppVer", -1);

        return currentAppVer;
    }

    public static void setCategoryId(Context main, int ID)
    {
        SharedPreferences pref = main.getSharedPreferences(userConfigFileName, 0);
        Editor SPEditor= pref.edit();
        SPEditor.putInt("CategoryId", ID);
        SPEditor.commit();
    }

    public static int getCategoryId(Context main)
    {
        SharedPreferences userSettings = main.getSharedPreferences(userConfigFileName, 0);
        // Defaults to the photo/movie category.
        int ID = userSettings.getInt("CategoryId", FSViewDefine.DefaultCategory.PHOTO_MOVIE.ordinal());
        return ID;
    }

    public static SortOrder getSortOrder(Context main)
    {
        SharedPreferences userSettings = main.getSharedPreferences(userConfigFileName, 0);
        // The order is stored by enum name, and the default is NAME_ASCEND. valueOf throws
        // IllegalArgumentException if a stored name no longer matches a SortOrder constant.
        SortOrder sortOrder = SortOrder.valueOf(userSettings.getString("SortingOrder", SortOrder.NAME_ASCEND.name()));

        return sortOrder;
    }

    public static void setSortOrder(SortOrder sortPref, Context main)
    {
        SharedPreferences userSettings = main.getSharedPreferences(userConfigFileName, 0);
        Editor SPEditor = userSettings.edit();
        SPEditor.putString("SortingOrder", sortPref.name());
        SPEditor.commit();
    }

    public static FSItemType getItemType(Context main)
    {
        SharedPreferences userSettings = main.getSharedPreferences(userConfigFileName, 0);
        // Stored by name like the sort order, with FLASHAIR as the default; an unknown stored name
        // makes valueOf throw.
        FSItemType itemType = FSItemType.valueOf(userSettings.getString("ItemType", FSItemType.FLASHAIR.name()));
        return itemType;
    }

    public static void setItemType(FSItemType itemType, Context context) {
        SharedPreferences userSettings = context.getSharedPreferences(userConfigFileName, 0);
        Editor SPEditor = userSettings.edit();
        SPEditor.putString("ItemType", itemType.name());
        SPEditor.commit();
    }

    public static String getDefaultPathToStore(String extension) {
        String defaultDir;
        // The extension must be non-null. It is lowercased and checked against the photo, movie
        // and music lists in that order. For example, MP4 gives the public Movies folder and txt
        // falls back to Downloads.
        String[] photoExtensionList = FSUserConfigManager.photoExtensions.split(",", 0);
        String[] movieExtensionList = FSUserConfigManager.movieExtensions.split(",", 0);
        String[] musicExtensionList = FSUserConfigManager.musicExtensions.split(",", 0);

        if (Arrays.asList(photoExtensionList).contains(extension.toLowerCase(Locale.getDefault()))) {
            defaultDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString();

        } else if (Arrays.asList(movieExtensionList).contains(extension.toLowerCase(Locale.getDefault()))) {
            defaultDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).toString();

        } else if (Arrays.asList(musicExtensionList).contains(extension.toLowerCase(Locale.getDefault()))) {
            defaultDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).toString();

        } else {
            defaultDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString();
        }

        return defaultDir;
    }

    private static final String shareDirName = "/FlashAirCache";
    public static String getDefaultPathToStore(int categoryId) {
        String defaultDir;

        // Photo/movie maps to Pictures, so videos land there too. Music maps to Music, SHARE maps
        // to a FlashAirCache folder inside Downloads, and any other id maps to Downloads.
        if( categoryId == FSViewDefine.DefaultCategory.PHOTO_MOVIE.ordinal() ) {
            defaultDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString();
        } else if( categoryId == FSViewDefine.DefaultCategory.MUSIC.ordinal() ) {
            defaultDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).toString();
        } else if( categoryId == FSViewDefine.DefaultCategory.SHARE.ordinal() ) {
            defaultDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString() + shareDirName;
        } else {
            defaultDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString();
        }

        return defaultDir;
    }

    public static String getPathToStore(Context context, String ssid, String extension) {
        String pathToStore;
        String savedLocation = FSUserConfigManager.getSavedLocation(context);

        String subFolderName = "";
        if(ssid != null) {
            // Removes one double quote at the start and one at the end, so an SSID reported
            // wrapped in quotes, such as Cam in quotes, becomes Cam. A null ssid leaves an empty
            // folder name.
            subFolderName = ssid.replaceAll("^\"|\"$", "");
        }

        int dirType = FSUserConfigManager.getDirectoryType(context);
        boolean sepDir = FSUserConfigManager.getSeparateDirectory(context);
        // Trace with USE_SORT, SeparateDirectory on, ssid Cam and extension jpg: the result is the
        // public Pictures path plus /Cam, and with separation off it is the Pictures path alone.
        // Any other directory type gives the saved destination plus /Cam, or the destination with
        // a trailing slash when separation is off.
        if (dirType == FSUserConfigManager.USE_SORT) {
            String subFolderString = "";
            //フォルダ分ける・分けないの設定
            if (sepDir) {
                subFolderString = "/" + subFolderName;
            }
            pathToStore = FSUserConfigManager.getDefaultPathToStore(extension) + subFolderString;

        } else {
            if (sepDir) {
                //保存先位置 + フォルダ
                pathToStore = savedLocation + "/" + subFolderName;
            } else {
                //保存先位置
                pathToStore = savedLocation + "/";
            }
        }

        return pathToStore;
    }

    public static String getPathToStore(Context context, String ssid, int categoryId) {
        String pathToStore;
        String savedLocation = FSUserConfigManager.getSavedLocation(context);

        String subFolderName = "";
        if(ssid != null) {
            subFolderName = ssid.replaceAll("^\"|\"$", "");
        }

        int dirType = FSUserConfigManager.getDirectoryType(context);
        boolean sepDir = FSUserConfigManager.getSeparateDirectory(context);
        if (dirType == FSUserConfigManager.USE_SORT) {
            String subFolderString = "";
            //フォルダ分ける・分けないの設定
            if (sepDir) {
                subFolderString = "/" + subFolderName;
            }
            // Same rules as the extension overload, except that the base folder comes from the
            // category id through getDefaultPathToStore(int).
            pathToStore = FSUserConfigManager.getDefaultPathToStore(categoryId) + subFolderString;

        } else {
            if (sepDir) {
                //保存先位置 + フォルダ
                pathToStore = savedLocation + "/" + subFolderName;
            } else {
                //保存先位置
                pathToStore = savedLocation + "/";
            }
        }

        return pathToStore;
    }

    public static String getPreviousConnection(Context context)
    {
        SharedPreferences userSettings = context.getSharedPreferences(userConfigFileName, 0);
        // Defaults to 0, when nothing has been stored.
        return userSettings.getString("PreviousConnection", "0,");
    }

    public static void setMastercode(String macaddress, String mastercode, Context context) {

        SharedPreferences userSettings = context.getSharedPreferences(userConfigFileName, 0);
        // A missing or unparsable stored value yields null, and a fresh object is started instead,
        // so corrupt JSON is replaced on the next write.
        JSONObject mastercodeList = getPreferenceList(context, "Mastercodes");
        if (mastercodeList != null) {
            try {
                // getString throws JSONException when this MAC has no entry yet. The exception is
                // logged, and the new code is still added below.
                String prevmastercode = mastercodeList.getString(macaddress);
                if (prevmastercode != null) {
                    // An unchanged code returns early and skips the write.
                    if (prevmastercode.equals(mastercode)) {
                        return;
                    }
                    mastercodeList.remove(macaddress);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {
            mastercodeList = new JSONObject();
        }

        try {
            mastercodeList.put(macaddress, mastercode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Editor SPEditor = userSettings.edit();
        // The whole map is rewritten as one string on each change.
        SPEditor.putString("Mastercodes", mastercodeList.toString());
        SPEditor.commit();
    }

    public static String getMastercode(String macaddress, Context context) {
        String mastercode = null;
        JSONObject mastercodeList = getPreferenceList(context, "Mastercodes");
        if (mastercodeList != null) {
            String prevmastercode = null;
            try {
                // A MAC with no entry throws JSONException, which is logged and leaves the result
                // null.
                prevmastercode = mastercodeList.getString(macaddress);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (prevmastercode != null) {
                mastercode = prevmastercode;
            }
        }
        return mastercode;
    }

    public static JSONObject getPreferenceList(Context context, String key)
    {
        SharedPreferences sharedPreferences = context.getSharedPreferences(userConfigFileName, 0);
        JSONObject list = null;
        try {
            // Any failure, including malformed JSON, is logged and turned into null, the same
            // result as a missing key.
            String listString = sharedPreferences.getString(key, null);
            if(listString != null) {
                list = new JSONObject(listString);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            list = null;
        }

        return list;
    }

    public static int getSendingUsageConsentStatus(Context context)
    {
        int status = 0;

        SharedPreferences pref = context.getSharedPreferences(userConfigFileName, 0);

        return status;
    }

    public static void setSendingUsageConsentStatus(Context context, int val)
    {
        SharedPreferences userSettings = context.getSharedPreferences(userConfigFileName, 0);
        Editor SPEditor= userSettings.edit();
        SPEditor.putInt("SendingUsageConsentStatus", val);
        SPEditor.commit();
    }


}
