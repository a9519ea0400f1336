package jp.co.selletor.android.FlashAir.access;

import android.text.TextUtils;

import java.text.MessageFormat;
import java.util.Locale;

import jp.co.selletor.android.FlashAir.manager.Utils;

public class FlashAirUtils {
    private static String TAG = Utils.class.getSimpleName();

    /**
     * Every request URL is built on this host. BASE_DOWNLOAD holds the same value.
     */
    public static final String BASE = "http://flashair/";
    public static final String BASE_DOWNLOAD = BASE;
    
    // command up
    private static final String COMMAND = BASE + "command.cgi?";
    private static final String CONFIG = BASE + "config.cgi?";
    
    /**
     * Each query constant appends an op number to command.cgi. The getters return the raw reply of
     * accessToFlashAir.
     */
    private static final String HAS_UPDATE = COMMAND + "op=102";
    private static final String GET_SSID = COMMAND + "op=104";
    private static final String GET_NETWORK_PASS = COMMAND + "op=105";
    private static final String GET_MAC_ADDRESS = COMMAND + "op=106";
    private static final String GET_CONTROL_IMAGE_PATH = COMMAND + "op=109";
    private static final String GET_FIRMWARE_VER = COMMAND + "op=108";
    private static final String GET_APPMODE = COMMAND + "op=110";
    private static final String GET_APPAUTOTIME = COMMAND + "op=111";
    private static final String GET_CID = COMMAND + "op=120";
    private static final String GET_TIME_STAMP = COMMAND + "op=121";
    private static final String GET_SIZE = COMMAND + "op=140";
    private static final String GET_APP_BRIDGE_SSID_PASSWORD = COMMAND + "op=170";
    
    // command pp
    private static final String GET_SSID_PHOTO_SHARE = COMMAND + "op=203";
    /**
     * MessageFormat fills {0} with dir and {1} with date exactly as given.
     */
    private static final String ENABLE_PHOTO_SHARE = COMMAND + "op=200&DIR={0}&DATE={1}";
    private static final String DISABLE_PHOTO_SHARE = COMMAND + "op=201";
    private static final String GET_PHOTO_SHARE_STATUS = COMMAND + "op=202";
    
    // command WebDav
    private static final String GET_WEB_DAV_MODE = COMMAND + "op=220";
        
    // config up
    private static final String SET_MASTER_CODE = CONFIG + "MASTERCODE={0}";
    /**
     * CONFIG patterns always take the master code as {0}. Any {n,number,integer} slot formats an
     * int through the MessageFormat locale, which is why the callers filling such slots pass
     * Locale.ENGLISH.
     */
    private static final String CLEAR_MASTER_CODE = CONFIG + "MASTERCODE={0}&CLEARCODE=1";
    private static final String SET_APP_SSID_PASSWORD = CONFIG + "MASTERCODE={0}&APPSSID={1}&APPNETWORKKEY={2}";
    private static final String SET_APP_SSID_PASSWORD_PHOTO_SHARE = CONFIG + "MASTERCODE={0}&APPSSID={1}&APPNETWORKKEY={2}&NOMODIFY=1";
    /**
     * APPAUTOTIME is a plain {1} slot, and setAutoTimeOut passes the timeout already converted to
     * a String. Because of that it is not number formatted: 300000 stays "300000" rather than
     * "300,000".
     */
    private static final String SET_AUTO_TIME_OUT = CONFIG + "MASTERCODE={0}&APPAUTOTIME={1}&APPMODE={2,number,integer}";
    private static final String SET_APP_BRIDGE_SSID_PASSWORD = CONFIG + "MASTERCODE={0}&BRGSSID={1}&BRGNETWORKKEY={2}";
    
    // config pp
    private static final String SET_WEB_DAV_MODE = CONFIG + "MASTERCODE={0}&WEBDAV={1,number,integer}";
    private static final String SET_APP_MODE = CONFIG + "MASTERCODE={0}&APPMODE={1,number,integer}";
    
    // config eye-fi
    private static final String SET_EYEFI_MODE = CONFIG + "MASTERCODE={0}&FILEIO={1}";
    

    /**
     * check if flash air has a update file
     * 
     * @return true if flashair has a update file
     */
    public static boolean hasUpdate() {
        String result = FlashAirAccess.accessToFlashAir(HAS_UPDATE);
        if (result == null) {
            return false;
        }

        // Only the exact reply "1" counts as true. Null, "0" or any other text gives false.
        return result.equals("1") ? true : false;
    }

    /**
     * get ssid of flashair
     * 
     * @return ssid of flash air or null if fail to get
     */
    public static String getSSID() {
        return FlashAirAccess.accessToFlashAir(GET_SSID);
    }

    /**
     * get network pass of flashair
     * 
     * @return network pass of flash air or null id fail to get
     */
    public static String getNetworkPassword() {
        return FlashAirAccess.accessToFlashAir(GET_NETWORK_PASS);
    }

    /**
     * get firmware version of flashair
     * 
     * @return firmware version of flash air or null of fail to get
     */
    public static String getFirmwareVersion() {
        return FlashAirAccess.accessToFlashAir(GET_FIRMWARE_VER);
    }

    /**
     * get control image path of flashair
     * 
     * @return control image path
     */
    public static String getControlImagePath() {
        return FlashAirAccess.accessToFlashAir(GET_CONTROL_IMAGE_PATH);
    }

    /**
     * get mac address of flashair
     * 
     * @return mac address of flashair or null of fail to get
     */
    public static String getMacAddress() {
        return FlashAirAccess.accessToFlashAir(GET_MAC_ADDRESS);
    }

    /**
     * get app mode flashair
     * 
     * @return app mode and -1 of fail to get
     */
    public static int getAppMode() {
        try {
            String appMode = FlashAirAccess.accessToFlashAir(GET_APPMODE);
            // A null or non-numeric reply makes Integer.valueOf throw, and the catch turns that
            // into -1.
            return Integer.valueOf(appMode);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * get timeout milis from flashair
     * 
     * @param listener to listen access to flash air result
     */
    public static void getTimeoutMillis(RequestListener listener) {
        // The timeout is not parsed here. It reaches listener.onComplete as the raw reply string.
        FlashAirAccess.accessToFlashAirInThread(GET_APPAUTOTIME, listener);
    }

    /**
     * get card identifier from flashair
     * 
     * @return card identifier or null if fail to get
     */
    public static String getCardIdentifier() {
        try {
            String cardIdentifier = FlashAirAccess.accessToFlashAir(GET_CID);
            // Keeps the first 32 characters of the reply. A null reply or one shorter than 32
            // characters throws, and the catch returns null.
            return cardIdentifier.substring(0, 32);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * get size of flash air
     * 
     * @return the two block counts reported by flash air multiplied by the bytes per block,
     *         or null if fail to get
     */
    public static long[] getSize() {
        try {
            // The reply has the form "a/b,c": two block counts, then bytes per block. For example,
            // "100/200,512" gives {51200, 102400}. A null reply, a missing part or a non-numeric
            // field throws, and the catch returns null.
            String rawData = FlashAirAccess.accessToFlashAir(GET_SIZE);
            String[] fsize = rawData.split(",");
            // Bytes per block is read before fsize is reused for the split of the first field,
            // which would otherwise lose it.
            long bytesInBlock = Long.parseLong(fsize[1]);
            fsize = fsize[0].split("/");
            long[] size = new long[2];
            size[0] = Long.parseLong(fsize[0]) * bytesInBlock;
            size[1] = Long.parseLong(fsize[1]) * bytesInBlock;
            return size;
        } catch (Exception e) {
            return null;
        }
    }

    
    
    /***************************************************************/
    /* FlashAir PP Command                                         */
    /***************************************************************/

    
    /**
     * @param callback to listen access to flash air result
     */
    public static void getSSIDForPhotoShare(RequestListener callback) {
        FlashAirAccess.accessToFlashAirInThread(GET_SSID_PHOTO_SHARE, callback);
    }

    /**
     * Enable photo share mode
     * 
     * @param dir to set a photo folder
     * @param date to set a photo date time
     * @param callback to listen access to flash air result
     */
    public static void enablePhotoShareMode(String dir, String date, RequestListener callback) {
        MessageFormat messageFormat = new MessageFormat(ENABLE_PHOTO_SHARE);
        Object[] array = new Object[] {dir, date};
        FlashAirAccess.accessToFlashAirInThread(messageFormat.format(array), callback);
    }

    /**
     * Change SSID & Password in application mode
     * 
     * @param masterCode to authenticate
     * @param ssid is set ssid
     * @param password is set password
     * @param noModify if true, NOMODIFY=1 is added to the request
     * @param callback to listen access to flash air result
     */
    public static void setSSIDAndPassword(String masterCode, String ssid, String password,
            boolean noModify, RequestListener callback) {
        // noModify only chooses the pattern that adds NOMODIFY=1. Both patterns take the same
        // three arguments.
        MessageFormat messageFormat = new MessageFormat(
                noModify ? SET_APP_SSID_PASSWORD_PHOTO_SHARE : SET_APP_SSID_PASSWORD);
        Object[] array = new Object[] {masterCode, ssid, password};
        FlashAirAccess.accessToFlashAirInThread(messageFormat.format(array), callback);
    }

    /**
     * Change bridge SSID & Password in application mode
     *
     * @param masterCode to authenticate
     * @param ssid is set bridge ssid
     * @param password is set bridge password
     * @param callback to listen access to flash air result
     */
    public static void setBridgeSSIDAndPassword(String masterCode, String ssid, String password, RequestListener callback) {
        MessageFormat messageFormat = new MessageFormat(SET_APP_BRIDGE_SSID_PASSWORD);
        Object[] array = new Object[] {masterCode, ssid, password};
        FlashAirAccess.accessToFlashAirInThread(messageFormat.format(array), callback);
    }
    
    /**
     * set Auto Time Out
     * 
     * @param masterCode to authenticate
     * @param appMode is app mode to set
     * @param timeOut is a value of timeout
     * @param callback to listen access to flash air result
     */
    public static void setAutoTimeOut(String masterCode, int appMode, int timeOut, RequestListener callback) {
        // Locale.ENGLISH fixes the digits printed for appMode in its number slot whatever the
        // device locale. The timeout goes in as text.
        MessageFormat messageFormat = new MessageFormat(SET_AUTO_TIME_OUT, Locale.ENGLISH);
        Object[] array = new Object[] { masterCode, String.valueOf(timeOut), appMode};
        FlashAirAccess.accessToFlashAirInThread(messageFormat.format(array), callback);
    }

    /**
     * Disable photo share mode
     * 
     * @param callback to listen access to flash air result
     */
    public static void disablePhotoShareMode(RequestListener callback) {
        FlashAirAccess.accessToFlashAirInThread(DISABLE_PHOTO_SHARE, callback);
    }
    
    /**
     * Get bridge SSID and Password
     * 
     * @return bridge SSID and Password
     */
    public static String getBridgeInformation() {
        return FlashAirAccess.accessToFlashAir(GET_APP_BRIDGE_SSID_PASSWORD);
    }

    public static void getBridgeInformation(String masterCode, RequestListener callback) {
        // The master code is appended after the op parameter, giving "op=170&MASTERCODE={0}"
        // before formatting. The no-argument overload above sends the op alone.
        MessageFormat messageFormat = new MessageFormat(GET_APP_BRIDGE_SSID_PASSWORD + "&MASTERCODE={0}");
        Object[] array = new Object[] {masterCode};
        FlashAirAccess.accessToFlashAirInThread(messageFormat.format(array), callback);
    }
    
    /**
     * Get photo share Mode Status
     * 
     * @return status of photo share
     */
    public static String getPhotoShareModeStatus() {
        return FlashAirAccess.accessToFlashAir(GET_PHOTO_SHARE_STATUS);
    }
    
    /**
     * Set Web DAV Mode
     * 
     * @param masterCode to authenticate
     * @param webdav is webdav mode to set value
     * @param callback to listen access to flash air result
     */
    public static void setWebDavMode(String masterCode, int webdav, RequestListener callback) {
        // Locale.ENGLISH fixes how webdav is printed in the WEBDAV number slot regardless of
        // device locale.
        MessageFormat messageFormat = new MessageFormat(SET_WEB_DAV_MODE, Locale.ENGLISH);
        Object[] array = new Object[] {masterCode, webdav};
        FlashAirAccess.accessToFlashAirInThread(messageFormat.format(array), callback);
    }

    /**
     * Set App Mode
     * 
     * @param masterCode to authenticate
     * @param appMode is value mode to set
     * @param callback to listen access to flash air result
     */
    public static void setAppMode(String masterCode, int appMode, RequestListener callback) {
        // Same as setWebDavMode: Locale.ENGLISH fixes how appMode is printed in its number slot.
        MessageFormat messageFormat = new MessageFormat(SET_APP_MODE, Locale.ENGLISH);
        Object[] array = new Object[] {masterCode, appMode};
        FlashAirAccess.accessToFlashAirInThread(messageFormat.format(array), callback);
    }

    
    /**
     * Get Web DAV Mode
     * 
     * @param callback to listen access to flash air result
     */
    public static void getWebDavMode(RequestListener callback) {
        FlashAirAccess.accessToFlashAirInThread(GET_WEB_DAV_MODE, callback);
    }
    
    
    /***************************************************************/
    /* FlashAir Config Command                                     */
    /***************************************************************/
    
    /**
     * clear master code
     * 
     * @param masterCode is a variable to call to flash air
     * @param callback to listen access to flash air result
     */
    public static void clearMasterCode(String masterCode, RequestListener callback) {
        // Threaded variant that hands the reply to callback. The overload below returns the reply
        // directly on the calling thread.
        MessageFormat messageFormat = new MessageFormat(CLEAR_MASTER_CODE);
        Object[] array = new Object[] {masterCode};
        FlashAirAccess.accessToFlashAirInThread(messageFormat.format(array), callback);
    }

    /**
     * Clear master code
     *
     * @param masterCode is a variable to call to flash air
     * @return clear master code success or not
     */
    public static String clearMasterCode(String masterCode) {
        MessageFormat messageFormat = new MessageFormat(CLEAR_MASTER_CODE);
        Object[] array = new Object[] {masterCode};
        return FlashAirAccess.accessToFlashAir(messageFormat.format(array));
    }

    /**
     * set master code
     * 
     * @param masterCode is a variable to call to flash air
     * @param callback to listen access to flash air result
     */
    public static void setMasterCode(String masterCode, RequestListener callback) {
        MessageFormat messageFormat = new MessageFormat(SET_MASTER_CODE);
        Object[] array = new Object[] {masterCode};
        FlashAirAccess.accessToFlashAirInThread(messageFormat.format(array), callback);
    }

    /**
     * Calling-thread variant of setMasterCode that returns the reply of accessToFlashAir.
     */
    public static String setMasterCode(String masterCode) {
        MessageFormat messageFormat = new MessageFormat(SET_MASTER_CODE);
        Object[] array = new Object[] {masterCode};
        return FlashAirAccess.accessToFlashAir(messageFormat.format(array));
    }

    /**
     * return time stamp
     * 
     * @return time stamp of flash air
     */
    public static String getTimeStamp() {
        return FlashAirAccess.accessToFlashAir(GET_TIME_STAMP);
    }

    /**
     * get main page of flashair
     *
     * @return main page html content of flash air or null of fail to get
     */
    public static String getMainPage() {
        String mainPage = FlashAirAccess.accessToFlashAir(BASE);
        // An empty reply is turned into null, so callers only need to test for null.
        return TextUtils.isEmpty(mainPage) ? null : mainPage;
    }

    public static void getCardIdentifierInThread(RequestListener callback) {
        FlashAirAccess.accessToFlashAirInThread(GET_CID, callback);
    }

    public static void setEyefiMode(String masterCode, boolean isEnableEyefi, RequestListener callback) {
        MessageFormat messageFormat = new MessageFormat(SET_EYEFI_MODE, Locale.ENGLISH);
        // The flag is sent as FILEIO=1 or FILEIO=0. Locale.ENGLISH keeps that digit the same on
        // every device locale.
        Object[] array = new Object[] { masterCode, isEnableEyefi == true ? 1 : 0 };
        FlashAirAccess.accessToFlashAirInThread(messageFormat.format(array), callback);
    }

    /***************************************************************/
    /* Interface                                                   */
    /***************************************************************/
    
    public interface RequestListener {
        /**
         * Receives the raw reply string of the request.
         */
        public void onComplete(String result);
    }

}
