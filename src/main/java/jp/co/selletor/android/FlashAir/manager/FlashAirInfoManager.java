/*
 * Holds the state of the connected card in one shared singleton and wraps the card's requests
 * behind version checks. initFlashAirInformation reads the firmware version, SSID, CID, password,
 * app mode, bridge data and MAC address in a fixed order. It stops at the first failed step and
 * sets mIsGetAllInfo only when every step passes. isSupport gates most steps and requests by
 * comparing mCardVersion with fixed thresholds, so mCardVersion must be set before any gated call.
 * init must run before startAutoReload, because it builds the Handler and the self-reposting
 * Runnable that poll the card and report changes to the auto-reload listener.
 */
package jp.co.selletor.android.FlashAir.manager;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

import jp.co.selletor.android.FlashAir.FlashAirApplication;
import jp.co.selletor.android.FlashAir.access.FlashAirUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single-element enum, so every caller shares INSTANCE and all of its fields, including
 * listeners and cached card values.
 */
public enum FlashAirInfoManager {

    INSTANCE;

    /**
     * Every asynchronous wrapper calls onConnectionError when FlashAirUtils returns a null
     * response. Otherwise it calls onComplete with the raw response for reads, or with
     * isSuccess(response) and an empty string for writes.
     */
    public interface FlashAirRequestListener {
        void onComplete(boolean isSuccess, String result);

        void onConnectionError();
    }

    public interface FlashAirAutoReloadListener {
        void onContentChange();
    }

    /**
     * The two calls are paired around each wrapped request: start before the request is sent,
     * complete inside its callback before the caller's listener runs.
     */
    public interface RequestSendingStateListener {
        void onStartSendRequest();

        void onCompleteSendRequest();
    }

    private final String TAG = FlashAirInfoManager.class.getSimpleName();

    /**
     * Cached card values written by initFlashAirInformation; getBridgeInformation(password,
     * listener) also refreshes mBridgeInformation, and setSSID and setPassword can overwrite the
     * SSID and password.
     */
    private String mSSID, mCID, mCardPassword, mBridgeInformation,
            mFirmwareVersion, mMacAddress;
    private Handler mAutoReloadHandler;
    private Runnable mAutoReloadChecker;
    private FlashAirAutoReloadListener mAutoReloadListener;
    /**
     * MD5 hex strings that isNewFlashAirCardOfOldSolution compares against; init fills the list,
     * so that method needs init to have run first.
     */
    private List<String> mFirstSetupCheckHashList;
    private RequestSendingStateListener mRequestSendingStateListener;
    /**
     * The poll period is in milliseconds and is 2000 unless initFlashAirInformation picks 45000.
     * mCurrentAppMode stays -1 until read, and -1 returned by the card aborts initialization.
     */
    private int mAutoReloadInterval = 2000, mCurrentAppMode = -1;
    private boolean mIsPhotoShareEnable = false, mAutoReloadStart = false;
    private String mControlImagePath = null;
    /**
     * The last numeric timestamp seen by the poll. Starting at 0 means the first non-zero
     * timestamp always counts as a change.
     */
    private long mLastTimeUpdated = 0;
    private boolean mIsNewCard = false, mEmulatorAvailable = false;
    /**
     * Default used before the firmware is read: at 10000 every threshold in isSupport is higher,
     * so every listed command reports unsupported.
     */
    private int mCardVersion = 10000;
    private String mSupportCharacter = CHARACTER_UTF8;
    /**
     * True only after every step of initFlashAirInformation succeeds; isFlashAirConnected requires
     * it.
     */
    private boolean mIsGetAllInfo = false;
    private boolean mIsConnetedInternetByInternetPassThru = false;

    private static final String FLASH_AIR_REQUEST_SUCCESS = "SUCCESS";
    private static final String BRIDGE_KEY = "Bridge";
    private static final String INTERNET_PASS_THRU_SUCCESS = "SUCCESS";
    private static final String BRIDGE_SSID_KEY = "BRGSSID";
    private static final String BRIDGE_NETWORK_KEY = "BRGNETWORKKEY";
    /**
     * Threshold for isCard4xAndAbove; it has the same value as SUPPORT_VERSION_EYEFI.
     */
    private static final int CARD_VERSION_4 = 40000;

    // Support versions
    private static final int SUPPORT_VERSION_GET_CID = 10003;
    /**
     * Each threshold is compared with >= in isSupport, so a card reporting exactly the threshold
     * version is supported.
     */
    private static final int SUPPORT_VERSION_GET_APP_INFO = 20000;
    private static final int SUPPORT_VERSION_AUTO_TIME_OUT = 20000;
    private static final int SUPPORT_VERSION_WEB_DAV_MODE = 30000;
    private static final int SUPPORT_VERSION_BRIDGE_SSID_PASSWORD = 20002;
    private static final int SUPPORT_VERSION_GET_CIPATH = 20000;
    private static final int SUPPORT_VERSION_GET_APPMODE = 20000;
    private static final int SUPPORT_VERSION_ENABLE_DISABLE_PHOTO_SHARE = 20000;
    private static final int SUPPORT_VERSION_GET_SIZE = 10003;
    private static final int SUPPORT_VERSION_GET_SSID_PHOTO_SHARE = 20000;
    private static final int SUPPORT_VERSION_GET_PHOTO_SHARE_STATUS = 20000;
    private static final int SUPPORT_VERSION_GET_THE_CONTROL_IMAGE = 20000;
    private static final int SUPPORT_VERSION_CLEAR_MASTERCODE = 30000;
    private static final int SUPPORT_VERSION_GET_TIME_STAMP = 20002;
    private static final int SUPPORT_VERSION_EYEFI = 40000;

    // character set
    private static final String CHARACTER_SJIS = "SJIS";
    private static final String CHARACTER_UTF8 = "UTF8";
    /**
     * Cards whose version is below this value get SJIS URL encoding; others get UTF8.
     */
    private static final int CHARACTER_SJIS_VERSION = 20000;

    // Mode
    private static final String SHARE_MODE = "SHAREMODE";

    /**
     * Length passed to generateRandomHexaString when checkNewFlashAirCard makes a trial master
     * code.
     */
    private static final int MAX_LENGTH_MASTER_CODE = 12;
    private static final String FLASH_AIR_REQUEST_OK = "OK";

    /**
     * Repeated calls rebuild the hash list, but the Handler and Runnable are created only once.
     * new Handler() binds to the calling thread's Looper, so the first call must come from a
     * thread that has one.
     */
    public void init() {
        mFirstSetupCheckHashList = new ArrayList<String>();
        mFirstSetupCheckHashList.add("5f480e031f319800a699a914bdcc3529");
        mFirstSetupCheckHashList.add("ecc13003ca2030d4d47bfcbf76f42a2a");

        if (mAutoReloadHandler == null || mAutoReloadChecker == null) {
            mAutoReloadHandler = new Handler();
            mAutoReloadChecker = new Runnable() {
                @Override
                public void run() {
                    // Marks polling as running so startAutoReload will not start a second chain of
                    // posts.
                    mAutoReloadStart = true;
                    AsyncTask<String, Void, Boolean> task = new AsyncTask<String, Void, Boolean>() {
                        @Override
                        protected Boolean doInBackground(String... params) {
                            boolean isUpdated = false;
                            // Cards at 20002 or above are polled by timestamp comparison; older
                            // cards ask FlashAirUtils.hasUpdate directly.
                            if (isSupport(EnumDefinition.CommandType.GET_TIME_STAMP)) {
                                String stamp = INSTANCE.getTimeStamp();
                                if (stamp != null) {
                                    long timeStamp = 0;
                                    try {
                                        // A non-numeric stamp ends this run with no change
                                        // reported and leaves mLastTimeUpdated untouched; a null
                                        // stamp also reports no change.
                                        timeStamp = Long.valueOf(stamp);
                                    } catch (NumberFormatException e) {
                                        return false;
                                    }

                                    // Example: mLastTimeUpdated is 0 and the stamp is "123", so
                                    // isUpdated is true and 123 is stored; the next run returning
                                    // "123" reports false.
                                    if (mLastTimeUpdated != timeStamp) {
                                        isUpdated = true;
                                        mLastTimeUpdated = timeStamp;
                                    }
                                }
                            } else {
                                isUpdated = INSTANCE.hasUpdate();
                            }

                            return isUpdated;
                        }

                        @Override
                        protected void onPostExecute(Boolean isUpdated) {
                            // onPostExecute runs on the UI thread, and the listener is checked
                            // because it may never have been set.
                            if (isUpdated && mAutoReloadListener != null) {
                                mAutoReloadListener.onContentChange();
                            }
                        }
                    };

                    // The task is started but not awaited. The next run is posted right away, so
                    // runs repeat every mAutoReloadInterval ms even if a check is still in
                    // progress.
                    task.execute();
                    mAutoReloadHandler.postDelayed(mAutoReloadChecker, mAutoReloadInterval);
                }
            };
        }
    }

    /**
     * Returns false at the first failing step. Fields read before that step keep their new values,
     * and mIsGetAllInfo stays false.
     */
    public boolean initFlashAirInformation() {
        // The thumbnail cache is emptied before any card data is read, even when initialization
        // later fails.
        ThumbnailCache.INSTANCE.removeAll();

        long startMilliSecond = System.currentTimeMillis();
        mIsGetAllInfo = false;

        Logger.d(TAG, "initFlashAirInformation() - start");

        // Reset first so that a failed firmware read leaves the UTF8 default rather than the
        // previous card's charset.
        mSupportCharacter = CHARACTER_UTF8;

        // Get FirmwareVersion
        mFirmwareVersion = FlashAirUtils.getFirmwareVersion();
        Logger.d(TAG, "initFlashAirInformation() FirmwareVersion = " + mFirmwareVersion);
        if (mFirmwareVersion == null) {
            return false;
        }

        // mCardVersion must be set here, before the first isSupport call below. Example: a version
        // of 10002 selects SJIS, and 20000 selects UTF8.
        mCardVersion = Utils.getCardVersionFromFirmwareInfo(mFirmwareVersion);
        mSupportCharacter = mCardVersion < CHARACTER_SJIS_VERSION ? CHARACTER_SJIS
                : CHARACTER_UTF8;

        // Get SSID
        mSSID = FlashAirUtils.getSSID();
        Logger.d(TAG, "initFlashAirInformation() SSID = " + mSSID);
        if (mSSID == null) {
            return false;
        }

        // Get Card id
        if (isSupport(EnumDefinition.CommandType.GET_CID)) {
            mCID = FlashAirUtils.getCardIdentifier();
        } else {
            mCID = "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF";
        }
        Logger.d(TAG, "initFlashAirInformation() CID = " + mCID);
        if (mCID == null) {
            return false;
        }

        // Config Auto Reload Interval
        if (isSupport(EnumDefinition.CommandType.CHANGE_EYEFI_MODE)) {
            if (mCID.contains("4559454649")) {
                mAutoReloadInterval = 45000;
            } else {
                mAutoReloadInterval = 2000;
            }
        } else {
            mAutoReloadInterval = 2000;
        }

        // Get Photo Share Mode
        if (isSupport(EnumDefinition.CommandType.GET_PHOTO_SHARE_STATUS)) {
            // When status is unsupported, mIsPhotoShareEnable keeps its previous value. When
            // supported, only an exact SHARE_MODE string enables it.
            String status = FlashAirUtils.getPhotoShareModeStatus();
            Logger.d(TAG, "initFlashAirInformation() PhotoShare mode = " + status);
            if (status == null) {
                return false;
            }
            mIsPhotoShareEnable = status.equals(SHARE_MODE);
        }

        // Get Password
        mCardPassword = FlashAirUtils.getNetworkPassword();
        Logger.d(TAG, "initFlashAirInformation() Card Password obtained = " + (mCardPassword != null));
        if (mCardPassword == null) {
            return false;
        }

        // Get Application Mode
        if (isSupport(EnumDefinition.CommandType.GET_APPMODE)) {
            // Cards below 20000 skip this step, so mCurrentAppMode keeps whatever value it had
            // before.
            mCurrentAppMode = FlashAirUtils.getAppMode();
            Logger.d(TAG, "initFlashAirInformation() App Mode = " + mCurrentAppMode);
            if (mCurrentAppMode == -1) {
                return false;
            }
        }


        // Init BSSID
        if (!NetworkManager.INSTANCE.initBSSID()) {
            return false;
        }

        // This sends a real set-master-code request to the card; see checkNewFlashAirCard.
        mIsNewCard = checkNewFlashAirCard();
        Logger.d(TAG, "initFlashAirInformation() New Card = " + (mIsNewCard ? "True" : "False"));

        // Control Image Path
        mControlImagePath = null;
        if (isSupport(EnumDefinition.CommandType.GET_THE_CONTROL_IMAGE)) {
            mControlImagePath = FlashAirUtils.getControlImagePath();
            Logger.d(TAG, "initFlashAirInformation() Control Image Path = " + mControlImagePath);
            if (mControlImagePath == null) {
                return false;
            }
        }

        // On cards below 20002, mBridgeInformation and the pass-thru flag keep their previous
        // values.
        if (isSupport(EnumDefinition.CommandType.GET_BRIDGE_SSID_PASSWORD)) {
            // Get Bridge Info
            mBridgeInformation = FlashAirUtils.getBridgeInformation();
            if (mBridgeInformation == null) {
                return false;
            }

            // Short-circuit: the internet reachability check runs only when the cached bridge JSON
            // has Bridge equal to SUCCESS.
            mIsConnetedInternetByInternetPassThru = isInternetPassThruConnected() && NetworkManager.INSTANCE.isInternetAvailable(true);
        }

        if (Utils.isAndroid6andAbove()) {
            // On Android 6 and above, the MAC address is required and becomes the default master
            // code in getDefaultMasterCode.
            mMacAddress = FlashAirUtils.getMacAddress();
            Logger.d(TAG, "initFlashAirInformation() Mac address = " + mMacAddress);
            if (mMacAddress == null) {
                return false;
            }
        }

        long total = System.currentTimeMillis() - startMilliSecond;
        Logger.d(TAG, "initFlashAirInformation() - end within milliseconds:" + total);

        // Set last, so isFlashAirConnected is true only after a fully successful pass.
        mIsGetAllInfo = true;

        // Logs the card's BSSID and firmware version once per successful initialization.
        FirebaseUtils.logFirmwareEvent(FlashAirApplication.getAppContext(), getCardBssid(), mFirmwareVersion);

        return true;
    }

    public String getSSID() {
        return mSSID;
    }

    public void setSSID(String ssid) {
        mSSID = ssid;
    }

    public String getFirmwareVersion() {
        return mFirmwareVersion;
    }

    public String getCID() {
        return mCID;
    }

    /**
     * Not cached; each call asks the card again.
     */
    public long[] getSize() {
        return FlashAirUtils.getSize();
    }

    /**
     * A read request: any non-null response is passed on unchanged with success true.
     */
    public void getSSIDForPhotoShare(final FlashAirRequestListener listener) {

        FlashAirUtils.RequestListener requestListener = new FlashAirUtils.RequestListener() {

            @Override
            public void onComplete(String response) {

                // Completion is reported to the sending-state listener before the caller's
                // listener, which keeps the start and complete calls paired.
                if (mRequestSendingStateListener != null) {
                    mRequestSendingStateListener.onCompleteSendRequest();
                }

                if (response == null) {
                    listener.onConnectionError();
                } else {
                    listener.onComplete(true, response);
                }
            }
        };

        if (mRequestSendingStateListener != null) {
            mRequestSendingStateListener.onStartSendRequest();
        }

        FlashAirUtils.getSSIDForPhotoShare(requestListener);
    }

    public void enablePhotoShareMode(String ssid, String photoShareCode, final FlashAirRequestListener listener) {

        FlashAirUtils.RequestListener requestListener = new FlashAirUtils.RequestListener() {

            @Override
            public void onComplete(String response) {

                if (mRequestSendingStateListener != null) {
                    mRequestSendingStateListener.onCompleteSendRequest();
                }

                if (response == null) {
                    listener.onConnectionError();
                } else {
                    listener.onComplete(isSuccess(response), "");
                }
            }
        };

        // The SSID is URL-encoded with the charset chosen from the card version (SJIS below 20000,
        // else UTF8).
        String encodeSSID = Utils.getEncodeURL(ssid, mSupportCharacter);

        if (mRequestSendingStateListener != null) {
            mRequestSendingStateListener.onStartSendRequest();
        }

        FlashAirUtils.enablePhotoShareMode(encodeSSID, photoShareCode, requestListener);
    }

    public void setSSIDAndPassword(String ssid, String password, String masterCode, boolean isCheckWibreeChange, final FlashAirRequestListener listener) {

        FlashAirUtils.RequestListener requestListener = new FlashAirUtils.RequestListener() {

            @Override
            public void onComplete(String response) {

                if (mRequestSendingStateListener != null) {
                    mRequestSendingStateListener.onCompleteSendRequest();
                }

                if (response == null) {
                    listener.onConnectionError();
                } else {
                    listener.onComplete(isSuccess(response), "");
                }
            }
        };

        // Only the password and master code are encoded here; the SSID is passed as given.
        String encodePassword = Utils.getEncodeURL(password, mSupportCharacter);
        String encodeMasterCode = Utils.getEncodeURL(masterCode, mSupportCharacter);

        if (mRequestSendingStateListener != null) {
            mRequestSendingStateListener.onStartSendRequest();
        }

        FlashAirUtils.setSSIDAndPassword(ssid, encodePassword, encodeMasterCode, isCheckWibreeChange, requestListener);
    }

    public void setBridgeSSIDAndPassword(String ssid, String password, String masterCode, final FlashAirRequestListener listener) {

        FlashAirUtils.RequestListener requestListener = new FlashAirUtils.RequestListener() {

            @Override
            public void onComplete(String response) {

                if (mRequestSendingStateListener != null) {
                    mRequestSendingStateListener.onCompleteSendRequest();
                }

                if (response == null) {
                    listener.onConnectionError();
                } else {
                    listener.onComplete(isSuccess(response), "");
                }
            }
        };

        // Same encoding rule as setSSIDAndPassword: password and master code encoded with
        // mSupportCharacter, SSID unchanged.
        String encodePassword = Utils.getEncodeURL(password, mSupportCharacter);
        String encodeMasterCode = Utils.getEncodeURL(masterCode, mSupportCharacter);

        if (mRequestSendingStateListener != null) {
            mRequestSendingStateListener.onStartSendRequest();
        }

        FlashAirUtils.setBridgeSSIDAndPassword(ssid, encodePassword, encodeMasterCode, requestListener);
    }

    public void setAppMode(String masterCode, int appMode, final FlashAirRequestListener listener) {

        FlashAirUtils.RequestListener requestListener = new FlashAirUtils.RequestListener() {

            @Override
            public void onComplete(String response) {

                if (mRequestSendingStateListener != null) {
                    mRequestSendingStateListener.onCompleteSendRequest();
                }

                if (response == null) {
                    listener.onConnectionError();
                } else {
                    listener.onComplete(isSuccess(response), "");
                }
            }
        };

        if (mRequestSendingStateListener != null) {
            mRequestSendingStateListener.onStartSendRequest();
        }

        FlashAirUtils.setAppMode(masterCode, appMode, requestListener);
    }

    public void setAutoTimeOut(String masterCode, int interval, int type, final FlashAirRequestListener listener) {

        FlashAirUtils.RequestListener requestListener = new FlashAirUtils.RequestListener() {

            @Override
            public void onComplete(String response) {

                if (mRequestSendingStateListener != null) {
                    mRequestSendingStateListener.onCompleteSendRequest();
                }

                if (response == null) {
                    listener.onConnectionError();
                } else {
                    listener.onComplete(isSuccess(response), "");
                }
            }
        };

        if (mRequestSendingStateListener != null) {
            mRequestSendingStateListener.onStartSendRequest();
        }

        FlashAirUtils.setAutoTimeOut(masterCode, interval, type, requestListener);
    }

    /**
     * Unlike the other wrappers, this passes the caller's listener straight through, so the
     * sending-state listener is not notified.
     */
    public void disablePhotoShareMode(FlashAirUtils.RequestListener listener) {
        FlashAirUtils.disablePhotoShareMode(listener);
    }

    public boolean isPhotoShareModeEnable() {
        return mIsPhotoShareEnable;
    }

    /**
     * Stored master codes are keyed by the card BSSID, so this depends on NetworkManager.initBSSID
     * having run.
     */
    public String getMasterCode(Context context) {
        return ApplicationSettingManager.getMasterCode(getCardBssid(), context);
    }

    public String getCardBssid() {
        return NetworkManager.INSTANCE.getCardBSSID();
    }

    /**
     * Uses the MAC address read during initialization on Android 6 and above; if none was read, or
     * on older versions, it uses NetworkManager's default.
     */
    public String getDefaultMasterCode() {
        if (Utils.isAndroid6andAbove() && mMacAddress != null) {
            return mMacAddress;
        } else {
            return NetworkManager.INSTANCE.getDefaultMasterCode();
        }
    }

    public boolean hasUpdate() {
        return FlashAirUtils.hasUpdate();
    }

    public String getPassword() {
        return mCardPassword;
    }

    public void setPassword(String pass) {
        mCardPassword = pass;
    }

    public int getAppMode() {
        return mCurrentAppMode;
    }

    public String getBridgeInformation() {
        return mBridgeInformation;
    }

    /**
     * Unlike the no-argument getter, this refreshes the cached bridge JSON on any non-null
     * response, so getBridgeSSID and getBridgePassword then parse the new data.
     */
    public void getBridgeInformation(String password, final FlashAirRequestListener listener) {

        FlashAirUtils.RequestListener requestListener = new FlashAirUtils.RequestListener() {

            @Override
            public void onComplete(String response) {

                if (mRequestSendingStateListener != null) {
                    mRequestSendingStateListener.onCompleteSendRequest();
                }

                if (response == null) {
                    listener.onConnectionError();
                } else {
                    mBridgeInformation = response;
                    listener.onComplete(true, response);
                }
            }
        };

        if (mRequestSendingStateListener != null) {
            mRequestSendingStateListener.onStartSendRequest();
        }

        FlashAirUtils.getBridgeInformation(password, requestListener);
    }

    /**
     * Parses the cached bridge JSON on every call; a JSONException, such as a missing key or
     * malformed text, yields an empty string.
     */
    public String getBridgeSSID() {
        String ssid = "";
        try {
            JSONObject obj = new JSONObject(mBridgeInformation);
            ssid = (String) obj.get(BRIDGE_SSID_KEY);

        } catch (JSONException e) {

        }

        return ssid;
    }

    /**
     * Same parsing as getBridgeSSID but reads BRGNETWORKKEY; an empty string means the key could
     * not be read.
     */
    public String getBridgePassword() {
        String ssid = "";
        try {
            JSONObject obj = new JSONObject(mBridgeInformation);
            ssid = (String) obj.get(BRIDGE_NETWORK_KEY);

        } catch (JSONException e) {

        }

        return ssid;
    }

    /**
     * True only when the Bridge value is exactly SUCCESS; a JSON error is logged and treated as
     * false.
     */
    public boolean isInternetPassThruConnected() {
        try {
            JSONObject obj = new JSONObject(mBridgeInformation);
            String info = (String) obj.get(BRIDGE_KEY);
            return info.equals(INTERNET_PASS_THRU_SUCCESS);

        } catch (JSONException e) {
            Logger.e(TAG, e.getMessage(), e);
        }

        return false;
    }

    public boolean isConnectedInternetByInternetPassThru() {
        return mIsConnetedInternetByInternetPassThru;
    }

    /**
     * Example: at version 20002, GET_TIME_STAMP and GET_BRIDGE_SSID_PASSWORD are supported, but
     * GET_WEB_DAV_MODE (30000) and CHANGE_EYEFI_MODE (40000) are not. Types not listed always
     * return false.
     */
    public boolean isSupport(EnumDefinition.CommandType type) {
        boolean isSupport = false;
        int version = getCardVersion();

        switch (type) {
            case GET_APP_INFO:
                isSupport = version >= SUPPORT_VERSION_GET_APP_INFO;
                break;
            case GET_AUTO_TIME_OUT:
                isSupport = version >= SUPPORT_VERSION_AUTO_TIME_OUT;
                break;
            case GET_WEB_DAV_MODE:
                isSupport = version >= SUPPORT_VERSION_WEB_DAV_MODE;
                break;
            case GET_BRIDGE_SSID_PASSWORD:
                isSupport = version >= SUPPORT_VERSION_BRIDGE_SSID_PASSWORD;
                break;
            case GET_CIPATH:
                isSupport = version >= SUPPORT_VERSION_GET_CIPATH;
                break;
            case GET_APPMODE:
                isSupport = version >= SUPPORT_VERSION_GET_APPMODE;
                break;
            case GET_CID:
                isSupport = version >= SUPPORT_VERSION_GET_CID;
                break;
            case GET_SIZE:
                isSupport = version >= SUPPORT_VERSION_GET_SIZE;
                break;
            case GET_PHOTO_SHARE_STATUS:
                isSupport = version >= SUPPORT_VERSION_GET_PHOTO_SHARE_STATUS;
                break;
            case GET_SSID_PHOTO_SHARE:
                isSupport = version >= SUPPORT_VERSION_GET_SSID_PHOTO_SHARE;
                break;
            case GET_THE_CONTROL_IMAGE:
                isSupport = version >= SUPPORT_VERSION_GET_THE_CONTROL_IMAGE;
                break;
            case ENABLE_DISABLE_PHOTO_SHARE:
                isSupport = version >= SUPPORT_VERSION_ENABLE_DISABLE_PHOTO_SHARE;
                break;
            case CLEAR_MASTERCODE:
                isSupport = version >= SUPPORT_VERSION_CLEAR_MASTERCODE;
                break;
            case GET_TIME_STAMP:
                isSupport = version >= SUPPORT_VERSION_GET_TIME_STAMP;
                break;
            case CHANGE_EYEFI_MODE:
                isSupport = version >= SUPPORT_VERSION_EYEFI;
                break;

            default:
                isSupport = false;
                break;
        }

        return isSupport;
    }

    public boolean isSupportDownloadPartial() {

        // Uses a strict greater-than: 20003 gives false and 20004 gives true. App modes 3 and 6,
        // the ones isInternetPassThruModeON checks, always give false.
        return mCurrentAppMode != 3
                && mCurrentAppMode != 6
                && mCardVersion > 20003;
    }

    public boolean isSupportGetVideoThumbnail() {

        // Unlike partial download, this uses >=, so exactly 20002 qualifies; app modes 3 and 6 are
        // still excluded.
        return mCurrentAppMode != 3
                && mCurrentAppMode != 6
                && (mCardVersion >= 20002);
    }

    public int getCardVersion() {
        return mCardVersion;
    }

    public boolean isCard4xAndAbove() {
        return mCardVersion >= CARD_VERSION_4;
    }

    public void getAutoTimeout(final FlashAirRequestListener listener) {

        FlashAirUtils.RequestListener requstListener = new FlashAirUtils.RequestListener() {

            @Override
            public void onComplete(String response) {

                if (mRequestSendingStateListener != null) {
                    mRequestSendingStateListener.onCompleteSendRequest();
                }

                if (response == null) {
                    listener.onConnectionError();
                } else {
                    listener.onComplete(true, response);
                }
            }
        };

        if (mRequestSendingStateListener != null) {
            mRequestSendingStateListener.onStartSendRequest();
        }

        FlashAirUtils.getTimeoutMillis(requstListener);
    }

    public void setWebDavMode(String masterCode, int mode, final FlashAirRequestListener listener) {

        FlashAirUtils.RequestListener requestListener = new FlashAirUtils.RequestListener() {

            @Override
            public void onComplete(String response) {

                if (mRequestSendingStateListener != null) {
                    mRequestSendingStateListener.onCompleteSendRequest();
                }

                if (response == null) {
                    listener.onConnectionError();
                } else {
                    listener.onComplete(isSuccess(response), "");
                }
            }
        };

        if (mRequestSendingStateListener != null) {
            mRequestSendingStateListener.onStartSendRequest();
        }

        FlashAirUtils.setWebDavMode(masterCode, mode, requestListener);
    }

    public void getWebDavMode(final FlashAirRequestListener listener) {
        FlashAirUtils.RequestListener requestListener = new FlashAirUtils.RequestListener() {

            @Override
            public void onComplete(String response) {

                if (mRequestSendingStateListener != null) {
                    mRequestSendingStateListener.onCompleteSendRequest();
                }

                if (response == null) {
                    listener.onConnectionError();
                } else {
                    listener.onComplete(true, response);
                }
            }
        };

        if (mRequestSendingStateListener != null) {
            mRequestSendingStateListener.onStartSendRequest();
        }

        FlashAirUtils.getWebDavMode(requestListener);
    }

    public void clearMasterCode(String masterCode, final FlashAirRequestListener listener) {
        FlashAirUtils.RequestListener requestListener = new FlashAirUtils.RequestListener() {

            @Override
            public void onComplete(String response) {

                if (mRequestSendingStateListener != null) {
                    mRequestSendingStateListener.onCompleteSendRequest();
                }

                if (response == null) {
                    listener.onConnectionError();
                } else {
                    listener.onComplete(isSuccess(response), "");
                }
            }
        };

        if (mRequestSendingStateListener != null) {
            mRequestSendingStateListener.onStartSendRequest();
        }

        FlashAirUtils.clearMasterCode(masterCode, requestListener);
    }

    /**
     * The sending-state listener is notified only when isFromPhotoShare is true, both on start and
     * on completion, so the pair stays balanced.
     */
    public void setMasterCode(String masterCode, final FlashAirRequestListener listener, final boolean isFromPhotoShare) {
        FlashAirUtils.RequestListener requestListener = new FlashAirUtils.RequestListener() {

            @Override
            public void onComplete(String response) {

                if (mRequestSendingStateListener != null && isFromPhotoShare) {
                    mRequestSendingStateListener.onCompleteSendRequest();
                }

                if (response == null) {
                    listener.onConnectionError();
                } else {
                    listener.onComplete(isSuccess(response), "");
                }
            }
        };

        if (mRequestSendingStateListener != null && isFromPhotoShare) {
            mRequestSendingStateListener.onStartSendRequest();
        }

        FlashAirUtils.setMasterCode(masterCode, requestListener);
    }

    public void getCardIdentifierInThread(final FlashAirRequestListener listener) {
        FlashAirUtils.RequestListener requestListener = new FlashAirUtils.RequestListener() {

            @Override
            public void onComplete(String response) {

                if (mRequestSendingStateListener != null) {
                    mRequestSendingStateListener.onCompleteSendRequest();
                }

                if (response == null) {
                    listener.onConnectionError();
                } else {
                    listener.onComplete(true, response);
                }
            }
        };

        if (mRequestSendingStateListener != null) {
            mRequestSendingStateListener.onStartSendRequest();
        }

        FlashAirUtils.getCardIdentifierInThread(requestListener);
    }

    public void setEyefiMode(String masterCode, boolean isEyefiOn, final FlashAirRequestListener listener) {
        FlashAirUtils.RequestListener requestListener = new FlashAirUtils.RequestListener() {

            @Override
            public void onComplete(String response) {

                if (mRequestSendingStateListener != null) {
                    mRequestSendingStateListener.onCompleteSendRequest();
                }

                if (response == null) {
                    listener.onConnectionError();
                } else {
                    listener.onComplete(isSuccess(response), "");
                }
            }
        };

        if (mRequestSendingStateListener != null) {
            mRequestSendingStateListener.onStartSendRequest();
        }

        FlashAirUtils.setEyefiMode(masterCode, isEyefiOn, requestListener);
    }

    public boolean isFlashAirConnected() {
        // Both must hold: the network reports the card reachable, and initialization finished
        // fully.
        return NetworkManager.INSTANCE.isFlashAirAvailable() && mIsGetAllInfo;
    }

    public void setAutoReloadListener(FlashAirAutoReloadListener listener) {
        mAutoReloadListener = listener;
    }

    /**
     * Runs the first check immediately on the calling thread, after which it reposts itself.
     * Requires init to have built mAutoReloadChecker, and does nothing if polling is already on or
     * the card is not connected.
     */
    public void startAutoReload() {
        if (!mAutoReloadStart) {
            if (isFlashAirConnected()) {
                mAutoReloadChecker.run();
            }
        }
    }

    public void stopAutoReload() {

        if (!mAutoReloadStart) {
            return;
        }

        mAutoReloadStart = false;
        // Only pending posts are removed; a task already started can still call onContentChange
        // after this.
        mAutoReloadHandler.removeCallbacks(mAutoReloadChecker);
    }

    public String getControlImagePath() {
        return mControlImagePath;
    }

    public String getTimeStamp() {
        return FlashAirUtils.getTimeStamp();
    }

    /**
     * Hashes the page from its start through the closing title tag and looks for that MD5 in the
     * list from init. Example: "</title>" at index 40 gives substring(0, 48), since the tag is 8
     * characters.
     */
    public boolean isNewFlashAirCardOfOldSolution() {

        String html = FlashAirUtils.getMainPage();
        if (html != null && html.length() > 0) {
            int index = html.indexOf("</title>");
            if (index < 0) {
                return false;
            }

            String start = html.substring(0, index + 8);
            String md5 = Utils.getMD5(start);

            return mFirstSetupCheckHashList.contains(md5);
        }

        return false;
    }

    /**
     * Returns true whenever the card accepts a freshly generated master code. On cards at 30000 or
     * above the code is then cleared; older cards keep it and it is saved under the card's BSSID.
     */
    private boolean checkNewFlashAirCard() {
        String masterCode = Utils.generateRandomHexaString(MAX_LENGTH_MASTER_CODE);

        // A stored code for this BSSID is preferred; the default master code is used only when
        // none is stored.
        String defaultMasterCode = INSTANCE.getMasterCode(FlashAirApplication.getAppContext());
        if (defaultMasterCode == null) {
            defaultMasterCode = getDefaultMasterCode();
        }

        // Regenerates until the trial code differs from the known one, so the check never reuses
        // an existing code.
        while (masterCode.equals(defaultMasterCode)) {
            masterCode = Utils.generateRandomHexaString(MAX_LENGTH_MASTER_CODE);
        }

        String response = FlashAirUtils.setMasterCode(masterCode);
        if (isSuccess(response)) {
            if (isSupport(EnumDefinition.CommandType.CLEAR_MASTERCODE)) {
                response = FlashAirUtils.clearMasterCode(masterCode);
            } else {
                // The code stays on older cards, so it is saved for getMasterCode to return later
                // for this BSSID.
                ApplicationSettingManager.setMasterCode(INSTANCE.getCardBssid(), masterCode,
                        FlashAirApplication.getAppContext());
            }
            return true;
        }

        return false;
    }

    public boolean isNewCard() {
        return mIsNewCard;
    }


    public boolean isInternetPassThruModeON() {
        // Requires version 20002 or above and app mode 3 or 6; these are the same modes excluded
        // by the partial-download and video-thumbnail checks.
        return isSupport(EnumDefinition.CommandType.GET_BRIDGE_SSID_PASSWORD)
                && (mCurrentAppMode == 3
                    || mCurrentAppMode == 6);
    }

    private boolean isSuccess(String response) {
        // Null is a failure; only the exact strings SUCCESS or OK count as success.
        return response != null && (response.equals(FLASH_AIR_REQUEST_SUCCESS)
                    || response.equals(FLASH_AIR_REQUEST_OK));
    }

    public void resetNewCardStatus() {
        mIsNewCard = false;
    }

    public void setEmulatorAvailable(boolean available) {
        mEmulatorAvailable = available;
    }

    public boolean isSupportGetBridgeInfoWithMasterCode() {
        // Strictly greater than 20002: 20002 gives false and 20003 gives true.
        return mCardVersion > SUPPORT_VERSION_GET_TIME_STAMP;
    }

    public String getSupportCharacter() {
        return mSupportCharacter;
    }

    /**
     * Holds one listener; setting a new one replaces the old one, and null turns notifications
     * off.
     */
    public void setRequestSendingStateListener(RequestSendingStateListener listener) {
        mRequestSendingStateListener = listener;
    }
}
