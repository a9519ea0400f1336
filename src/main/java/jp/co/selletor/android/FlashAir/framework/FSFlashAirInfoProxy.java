/*
 * Keeps a static, process-wide record of the FlashAir card reached over Wi-Fi and moves its state
 * from DISCONNECTED through TEMP_CONNECTED to CONNECTED. FSNetworkStatusReceiver records the SSID,
 * the BSSID and an IP-based server name, then requests the firmware version.
 * FSFwFlashAirInfoReceiver stores each answer, sets that item's flag and starts the next step:
 * version, then cid, then the rest of the card info. Getters wait up to ten seconds on those
 * flags, while the command methods check the firmware version and enqueue an FSRequestData.
 * Listeners learn of each state change through connectionStateNotify.
 */
package jp.co.selletor.android.FlashAir.framework;

import android.content.Context;
import android.net.wifi.ScanResult;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import jp.co.selletor.android.FlashAir.utility.FSError;
import jp.co.selletor.android.FlashAir.utility.FSFlashAirConnectionState;
import jp.co.selletor.android.FlashAir.utility.FSLog;
import jp.co.selletor.android.FlashAir.utility.FSNetworkStateManager;
import jp.co.selletor.android.FlashAir.utility.FSRequestType;
import jp.co.selletor.android.FlashAir.utility.FSTextUtility;

/**
 * FlashAirプロキシ.</br>
 * FlashAir本体から取得した情報を保持し、接続状態の変化をリスナへ通知する.</br>
 * ＜接続状態の遷移＞</br>
 * 未接続 → Wi-Fi接続で仮接続 → バージョン/cid/FlashAir情報の取得完了で本接続</br>
 * Wi-Fi切断で未接続</br>
 */
public class FSFlashAirInfoProxy {

    /** QUERY制限時間(msec). */
    protected static final long LIMIT_MSEC = 10 * 1000;

    /** 仮Cid. */
    protected static final String TEMP_CID = "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF";

    /** FlashAirInfoProxyListener. */
    protected static Set<FSFlashAirInfoProxyListener> mFaInfoListener =
            new CopyOnWriteArraySet<FSFlashAirInfoProxyListener>();

    /** FwNetworkStatusListener. */
    protected static Set<FSFwNetworkStatusListener> mConnectionStateListener =
            new CopyOnWriteArraySet<FSFwNetworkStatusListener>();

    /** FwFlashAirInfoReceiver. */
    protected static FSFwFlashAirInfoReceiver mInfoReceiver = new FSFwFlashAirInfoReceiver();

    /** NetworkStateReceiver. */
    protected static FSNetworkStatusReceiver mNetworkStatusReceiver = new FSNetworkStatusReceiver();

    /** FlashAir接続状態. */
    protected static FSFlashAirConnectionState mConnState = FSFlashAirConnectionState.DISCONNECTED;

    /** SSID. */
    protected static String mSsid = null;

    /** PASSWORD. */
    protected static String mPassword = null;

    /** VERSION. */
    protected static String mVersion = null;

    /** WIFI MODE. */
    protected static int mWifiMode = 0;

    /** SHAREMODE. */
    protected static boolean mPhotoShareMode = false;

    /** ServerName. */
    protected static String mServerName = "flashair";

    /** BSSID. */
    protected static String mBssid = null;

    /** Ci path. */
    protected static String mCiPath = null;

    /** cid. */
    protected static String mCid = null;

    /** 前回接続Cid. */
    protected static String mPrevCid = null;

    /** 前回接続Bssid. */
    protected static String mPrevBssid = null;

    /** 初回起動/未初期化/未PhotoShare時フラグ. */
    protected static boolean mIsFirstSetup = false;

    /** SSID取得経過. */
    protected static volatile boolean mIsUpdatedSsid = false;
    /** Password取得経過. */
    protected static volatile boolean mIsUpdatedPassword = false;
    /** Version取得経過. */
    protected static volatile boolean mIsUpdatedVersion = false;
    /** WifiMode取得経過. */
    protected static volatile boolean mIsUpdatedWifiMode = false;
    /** PhotoShareMode取得経過. */
    protected static volatile boolean mIsUpdatedPhotoshareMode = false;
    /** 初回起動/未初期化/未PhotoShare時取得経過. */
    protected static volatile boolean mIsUpdatedStarupInfo = false;
    /** Bssid取得経過. */
    protected static volatile boolean mIsUpdatedBssid = false;
    /** CiPath取得経過. */
    protected static volatile boolean mIsUpdatedCiPath = false;
    /** Cid取得経過. */
    protected static volatile boolean mIsUpdatedCid = false;
    /** Servername取得経過. */
    protected static volatile boolean mIsUpdatedServerName = false;

    /** 現在通常ServerName. */
    protected static String mNormalServerName = "flashair";

    /** ユーザ指定サーバ名で動作中はtrue. */
    protected static boolean mIsLabMode = false;

    /** 自動更新Thread. */
    protected static Thread _autoReloadThread = null;

    static {
        // レスポンスリスナ登録
        FSFlashAirRequestManager.setListener(mInfoReceiver);
        // ネットワーク構成リスナ登録
        FSNetworkStateManager netStateMng = FSNetworkStateManager.INSTANCE;
        // Runs in the static initializer when the class is first loaded, so the response receiver
        // and the network receiver are both registered before any method here executes. Each
        // receiver is a single static instance created by this class, which is why the
        // synchronized blocks inside FSNetworkStatusReceiver all lock one shared object.
        netStateMng.addListener(mNetworkStatusReceiver);
    }

    /**
     *
     * Fw通信情報リスナ登録.
     *
     * @param listener  Fw通信情報リスナ
     *
     */
    protected static void setNetworkListener(FSFwNetworkStatusListener listener) {
        // The set is a CopyOnWriteArraySet. Adding a listener that is already present by equals
        // keeps one entry. The for-each loops in connectionStateNotify and connectedState walk a
        // snapshot, so a listener added during a notification doesn't disturb it.
        mConnectionStateListener.add(listener);
    }

    /**
     *
     * ハンドラ登録.
     * 二重登録不可.
     *
     * @param listener  リスナ
     *
     */
    public static void setListener(FSFlashAirInfoProxyListener listener) {
        // Backed by a CopyOnWriteArraySet, so registering an equal listener a second time is
        // ignored rather than causing double calls.
        mFaInfoListener.add(listener);
    }

    /**
     *
     * FlashAir接続状態を取得.
     *
     * @return Flashair接続状態
     *
     */
    public static FSFlashAirConnectionState getFlashAirStatus() {

        // Returns at once and, unlike the getters below, waits on no flag. The value starts as
        // DISCONNECTED and changes through the state-transition methods and the two receivers.
        return mConnState;
    }

    /**
     * SSIDを取得する. </br>
     *
     * @return SSID
     *
     */
    public static String getSsid() {

        // Each getter from here to getCiPath works the same way. When its flag is clear, it polls
        // every 100 ms until a response sets the flag, the state becomes DISCONNECTED, or
        // LIMIT_MSEC (10 000 ms) has passed. It then returns the field as it stands, so an early
        // exit gives null, 0, false or a value left from an earlier card rather than throwing.
        if (!mIsUpdatedSsid) {
            // 更新状態チェック
            long startMsec = System.currentTimeMillis();
            // The flags are volatile, so a write made by the thread handling responses is seen by
            // this loop on its next pass.
            while (!mIsUpdatedSsid) {
                // Tested on every pass, so a disconnect that happens during the wait also ends it
                // without running to the ten-second limit.
                if (FSFlashAirConnectionState.DISCONNECTED == mConnState) {
                    // 未接続時は無限ループ回避
                    break;
                } else if (isLimitOver(startMsec)) {
                    // Example: started at 1 000 ms, isLimitOver first returns true once the clock
                    // reads 11 001 ms, after about 100 sleeps of 100 ms.
                    break;
                }
                // Sleeps the calling thread, so the whole call can hold its caller for about ten
                // seconds.
                FSFwCommon.threadSleep(100L);
            }
        }

        // Written by wifiConnected from the Wi-Fi event and by a GET_SSID response;
        // wifiDisconnected sets it to null.
        return mSsid;
    }

    /**
     * Wi-Fiのキー情報を取得する.</br>
     *
     * @return WI-Fiのキー情報
     *
     */
    public static String getWifiPassword() {

        // 値未取得
        if (!mIsUpdatedPassword) {
            // 更新状態チェック
            long startMsec = System.currentTimeMillis();
            while (!mIsUpdatedPassword) {
                if (FSFlashAirConnectionState.DISCONNECTED == mConnState) {
                    // 未接続時は無限ループ回避
                    break;
                } else if (isLimitOver(startMsec)) {
                    break;
                }
                FSFwCommon.threadSleep(100L);
            }
        }

        // Written only by a GET_WIFI_PASSWORD response and not reset on disconnect, so it keeps
        // the last key received.
        return mPassword;
    }

    /**
     *
     * 起動中のFlashAirのcidを取得.
     *
     *
     * @return cid
     *
     */
    public static String getCid() {

        if (!mIsUpdatedCid) {

            long startMsec = System.currentTimeMillis();
            // connectedState clears mIsUpdatedCid just before asking for the cid, so a call made
            // while that request is pending waits for its answer.
            while (!mIsUpdatedCid) {
                if (FSFlashAirConnectionState.DISCONNECTED == mConnState) {
                    // 未接続時は無限ループ回避
                    break;
                } else if (isLimitOver(startMsec)) {
                    break;
                }
                FSFwCommon.threadSleep(100L);
            }
        }

        // Either the first 32 characters of the GET_CID response, or TEMP_CID when the firmware is
        // older than GET_CID's supported version.
        return mCid;
    }

    /**
     *
     * 起動中のFlashAirのバージョンを取得.
     *
     *
     * @return version バージョン文字列
     *
     */
    public static String getVersion() {

        if (!mIsUpdatedVersion) {

            long startMsec = System.currentTimeMillis();
            while (!mIsUpdatedVersion) {
                if (FSFlashAirConnectionState.DISCONNECTED == mConnState) {
                    // 未接続時は無限ループ回避
                    break;
                } else if (isLimitOver(startMsec)) {
                    break;
                }
                FSFwCommon.threadSleep(100L);
            }
        }

        // The raw version text. getIntVersion reads its last seven characters to get the number
        // that the command version checks compare against.
        return mVersion;
    }

    /**
     *
     * 接続中のFlashAirのWi-Fiモードを取得.
     *
     *
     *@return WifiMode wifiのmode
     *
     */
    public static int getWifiMode() {

        // 値未取得
        if (!mIsUpdatedWifiMode) {
            // 更新状態チェック
            long startMsec = System.currentTimeMillis();
            while (!mIsUpdatedWifiMode) {
                if (FSFlashAirConnectionState.DISCONNECTED == mConnState) {
                    // 未接続時は無限ループ回避
                    break;
                } else if (isLimitOver(startMsec)) {
                    break;
                }
                FSFwCommon.threadSleep(100L);
            }
        }

        // Parsed from the GET_WIFI_MODE response. It starts at 0, so a wait that ends before any
        // response arrives returns 0.
        return mWifiMode;
    }

    /**
     *
     * 初回起動状態を返す.
     *
     * @return Flash_Setup_Flagの状態値
     *
     */
    public static boolean isFirstSetup() {

        // 値未取得
        if (!mIsUpdatedStarupInfo) {
            // 更新状態チェック
            long startMsec = System.currentTimeMillis();
            while (!mIsUpdatedStarupInfo) {
                if (FSFlashAirConnectionState.DISCONNECTED == mConnState) {
                    // 未接続時は無限ループ回避
                    break;
                } else if (isLimitOver(startMsec)) {
                    break;
                }
                FSFwCommon.threadSleep(100L);
            }
        }

        // Set from the FIRST_SETUP response and forced to false by a successful SET_MASTER_CODE;
        // it is false until either happens.
        return mIsFirstSetup;
    }

    /**
     *
     * Photoshareの状態を返す.
     *
     * @return Photoshareの状態
     *
     */
    public static boolean getPhotoShareModeStatus() {

        // 値未取得
        if (!mIsUpdatedPhotoshareMode) {
            // 更新状態チェック
            long startMsec = System.currentTimeMillis();
            while (!mIsUpdatedPhotoshareMode) {
                if (FSFlashAirConnectionState.DISCONNECTED == mConnState) {
                    // 未接続時は無限ループ回避
                    break;
                } else if (isLimitOver(startMsec)) {
                    break;
                }
                FSFwCommon.threadSleep(100L);
            }
        }

        // True only when the GET_PHOTO_SHARE_MODE_STATUS response equals SHAREMODE exactly, letter
        // case included.
        return mPhotoShareMode;
    }

    /**
     *
     * 現在アクセス中のFlashAirのServer名を取得.
     *
     * @return server名
     *
     */
    public static String getCurrentServerName() {

        // 値未取得
        if (!mIsUpdatedServerName) {
            // 更新状態チェック
            long startMsec = System.currentTimeMillis();
            while (!mIsUpdatedServerName) {
                if (FSFlashAirConnectionState.DISCONNECTED == mConnState) {
                    // 未接続時は無限ループ回避
                    break;
                } else if (isLimitOver(startMsec)) {
                    break;
                }
                FSFwCommon.threadSleep(100L);
            }
        }

        // Holds the dotted IP made by createServerName, a name given to setCurrentServerName, or
        // the initial flashair. Its flag is set true and never cleared in this class, so after
        // wifiDisconnected sets the name to null this returns null without waiting.
        return mServerName;
    }

    /**
     *
     * アクセス先のハードウェアアドレスを取得.
     *
     * @return MACアドレス
     *
     */
    public static String getBssid() {

        // 値未取得
        if (!mIsUpdatedBssid) {
            // 更新状態チェック
            long startMsec = System.currentTimeMillis();
            while (!mIsUpdatedBssid) {
                if (FSFlashAirConnectionState.DISCONNECTED == mConnState) {
                    // 未接続時は無限ループ回避
                    break;
                } else if (isLimitOver(startMsec)) {
                    break;
                }
                FSFwCommon.threadSleep(100L);
            }
        }

        // Stored in the form produced by FSTextUtility.formatBssidToHexStyle. Like the server-name
        // flag, mIsUpdatedBssid is only ever set true in this class, so after the first connection
        // this returns at once, giving null while disconnected.
        return mBssid;
    }

    /**
     *
     * CiPathを取得.
     *
     * @return CiPath
     *
     */
    public static String getCiPath() {

        // 値未取得
        if (!mIsUpdatedCiPath) {
            // 更新状態チェック
            long startMsec = System.currentTimeMillis();
            while (!mIsUpdatedCiPath) {
                if (FSFlashAirConnectionState.DISCONNECTED == mConnState) {
                    // 未接続時は無限ループ回避
                    break;
                } else if (isLimitOver(startMsec)) {
                    break;
                }
                FSFwCommon.threadSleep(100L);
            }
        }

        // updateFlashAriInfo clears mIsUpdatedCiPath, so a call made while card info is being
        // gathered waits for the GET_CIPATH response.
        return mCiPath;
    }

    /**
     *
     * 起動中のFlashAirからアプリの自動更新状態を取得.
     *
     * 非同期呼び出し.
     *
     */
    public static void getUpdateStatus() {

        // 有効なリクエストを判断
        int reqVersion = FSFlashAirCommandType.GET_UPDATE_STATUS
                .getSupportedVersion();
        int version = getIntVersion();
        // Each command method from here on starts with this guard. The card's number from
        // getIntVersion must be at least the command's supported version, or
        // UnsupportedOperationException is thrown and nothing is queued. With no version known yet
        // the number is 10000, so before the first GET_VERSION reply only commands supported at
        // that level get through.
        if (version < reqVersion) {

            throw new UnsupportedOperationException(
                    "getUpdateStatus() unsupported for current FlashAir version");
        }

        FSRequestData reqData = new FSRequestData();
        reqData.cmdType = FSFlashAirCommandType.GET_UPDATE_STATUS;
        // cmdType selects the branch in FSFwFlashAirInfoReceiver. reqType is the label that the
        // result or error is reported under through completeNotify or errorNotify.
        reqData.reqType = FSRequestType.GET_UPDATE_STATUS;

        // キューにリクエストを要求
        FSFlashAirRequestManager.setRequest(reqData);
    }

    /**
     *
     * ブラウザ言語情報を取得.
     *
     * 非同期呼び出し.
     *
     */
    public static void getBrowserLanguage() {

        // 有効なリクエストを判断
        int reqVersion = FSFlashAirCommandType.GET_BROWNSER_LENGUAGE
                .getSupportedVersion();
        // No case in the receiver's switch names GET_BROWNSER_LENGUAGE, so its response goes to
        // the default branch and the raw text is passed on through completeNotify.
        int version = getIntVersion();
        if (version < reqVersion) {

            throw new UnsupportedOperationException(
                    "getBrowserLanguage() unsupported for current FlashAir version");
        }

        FSRequestData reqData = new FSRequestData();
        reqData.cmdType = FSFlashAirCommandType.GET_BROWNSER_LENGUAGE;
        reqData.reqType = FSRequestType.GET_BROWNSER_LENGUAGE;

        // キューにリクエストを要求
        FSFlashAirRequestManager.setRequest(reqData);
    }

    /**
     *
     * 接続中のFlashAirからMACアドレスを取得.
     *
     * 非同期呼び出し.
     *
     *
     */
    public static void getMacAddress() {

        // 有効なリクエストを判断
        int reqVersion = FSFlashAirCommandType.GET_MAC_ADDRESS
                .getSupportedVersion();
        // Returns nothing here. The address comes back later as the response text handed to
        // completeNotify, and a failure comes back through errorNotify.
        int version = getIntVersion();
        if (version < reqVersion) {

            throw new UnsupportedOperationException(
                    "getMacAddress() unsupported for current FlashAir version");
        }

        FSRequestData reqData = new FSRequestData();
        reqData.cmdType = FSFlashAirCommandType.GET_MAC_ADDRESS;
        reqData.reqType = FSRequestType.GET_MAC_ADDRESS;

        // キューにリクエストを要求
        FSFlashAirRequestManager.setRequest(reqData);
    }

    /**
     *
     * 起動中のFlashAirに対してWi-Fi機能を停止させる.
     *
     * 非同期呼び出し.
     *
     *
     */
     public static void stopWifi() {

        // 有効なリクエストを判断
        int reqVersion = FSFlashAirCommandType.STOP_WIFI
                .getSupportedVersion();
        // Only queues the command and leaves mConnState untouched, so any change in connection
        // state has to come from later network events.
        int version = getIntVersion();
        if (version < reqVersion) {

            throw new UnsupportedOperationException(
                    "stopWifi() unsupported for current FlashAir version");
        }

        FSRequestData reqData = new FSRequestData();
        reqData.cmdType = FSFlashAirCommandType.STOP_WIFI;
        reqData.reqType = FSRequestType.STOP_WIFI;

        // キューにリクエストを要求
        FSFlashAirRequestManager.setRequest(reqData);
    }

    /**
     *
     * 起動中のFlashAirからアプリで使用できる情報を取得.
     *
     * 非同期呼び出し.
     *
     *
     */
     public static void getAppInfo() {

        // 有効なリクエストを判断
        int reqVersion = FSFlashAirCommandType.GET_APP_INFO
                .getSupportedVersion();
        int version = getIntVersion();
        if (version < reqVersion) {

            throw new UnsupportedOperationException(
                    "getAppInfo() unsupported for current FlashAir version");
        }

        // No params are assigned, so the request carries only its two types. The response is
        // handed on unchanged through the receiver's default branch.
        FSRequestData reqData = new FSRequestData();
        reqData.cmdType = FSFlashAirCommandType.GET_APP_INFO;
        reqData.reqType = FSRequestType.GET_APP_INFO;

        // キューにリクエストを要求
        FSFlashAirRequestManager.setRequest(reqData);
    }

    /**
     *
     * アップロードパラメータを取得.
     *
     * 非同期呼び出し.
     *
     *
     */
    public static void getUploadParam() {

        // 有効なリクエストを判断
        int reqVersion = FSFlashAirCommandType.GET_UPLOAD_PARAM
                .getSupportedVersion();
        int version = getIntVersion();
        if (version < reqVersion) {

            throw new UnsupportedOperationException(
                    "getUploadParam() unsupported for current FlashAir version");
        }

        FSRequestData reqData = new FSRequestData();
        reqData.cmdType = FSFlashAirCommandType.GET_UPLOAD_PARAM;
        // GET_UPLOAD_PARAM has no case of its own in the receiver, so callers get the response
        // only as completeNotify text; nothing is stored in this class.
        reqData.reqType = FSRequestType.GET_UPLOAD_PARAM;

        // キューにリクエストを要求
        FSFlashAirRequestManager.setRequest(reqData);
    }

    /**
     *
     * タイムスタンプを取得.
     *
     * 非同期呼び出し.
     *
     *
     */
    public static void getTimeStamp() {

        // 有効なリクエストを判断
        int reqVersion = FSFlashAirCommandType.GET_TIME_STAMP
                .getSupportedVersion();
        // The timestamp is not kept in any field here, so each call queues a fresh request and the
        // answer reaches only the notifier.
        int version = getIntVersion();
        if (version < reqVersion) {

            throw new UnsupportedOperationException(
                    "getTimeStamp() unsupported for current FlashAir version");
        }

        FSRequestData reqData = new FSRequestData();
        reqData.cmdType = FSFlashAirCommandType.GET_TIME_STAMP;
        reqData.reqType = FSRequestType.GET_TIME_STAMP;

        // キューにリクエストを要求
        FSFlashAirRequestManager.setRequest(reqData);
    }

    /**
     *
     * 共有メモリの中身を取得.
     *
     *
     * @param address  開始アドレス
     * @param length   取得の長さ
     *
     */
    public static void getSharedMemoryData(String address, String length) {

        // 有効なリクエストを判断
        int reqVersion = FSFlashAirCommandType.GET_SHARED_MEMORY_DATA
                .getSupportedVersion();
        // address and length are not checked here, so any string, including null, is placed in the
        // request as given.
        int version = getIntVersion();
        if (version < reqVersion) {

            throw new UnsupportedOperationException(
                    "getSharedMemoryData() unsupported for current FlashAir version");
        }

        FSRequestData reqData = new FSRequestData();
        reqData.cmdType = FSFlashAirCommandType.GET_SHARED_MEMORY_DATA;
        reqData.reqType = FSRequestType.GET_SHARED_MEMORY_DATA;
        // The params array keeps the caller's order: address first, then length.
        reqData.params = new String[] {address, length};

        // キューにリクエストを要求
        FSFlashAirRequestManager.setRequest(reqData);
    }

    /**
     *
     * 共有メモリにデータを設定.
     *
     *
     * @param address    開始アドレス
     * @param length     設定の長さ
     * @param setdata    設定内容
     *
     */
    public static void setDataToSharedMemory(
            String address, String length, String setdata) {

        // 有効なリクエストを判断
        int reqVersion = FSFlashAirCommandType.SET_DATA_TO_SHARED_MEMORY
                .getSupportedVersion();
        int version = getIntVersion();
        if (version < reqVersion) {

            throw new UnsupportedOperationException(
                    "setDataToSharedMemory() unsupported for current FlashAir version");
        }

        FSRequestData reqData = new FSRequestData();
        reqData.cmdType = FSFlashAirCommandType.SET_DATA_TO_SHARED_MEMORY;
        reqData.reqType = FSRequestType.SET_DATA_TO_SHARED_MEMORY;
        // params holds address, length and setdata in that order. A SET_DATA_TO_SHARED_MEMORY
        // response has no case in the receiver and is reported only through completeNotify.
        reqData.params = new String[] {address, length, setdata};

        // キューにリクエストを要求
        FSFlashAirRequestManager.setRequest(reqData);
    }

    /**
     * FlashAir本体メモリのサイズを取得.
     *
     * 非同期呼び出し.
     *
     *
     */
    public static void getSpace() {

        // 有効なリクエストを判断
        int reqVersion = FSFlashAirCommandType.GET_SPACE
                .getSupportedVersion();
        int version = getIntVersion();
        if (version < reqVersion) {

            throw new UnsupportedOperationException(
                    "getSpace() unsupported for current FlashAir version");
        }

        FSRequestData reqData = new FSRequestData();
        reqData.cmdType = FSFlashAirCommandType.GET_SPACE;
        // The reported size is not stored in this class; callers read it from the completeNotify
        // result under GET_SPACE.
        reqData.reqType = FSRequestType.GET_SPACE;

        // キューにリクエストを要求
        FSFlashAirRequestManager.setRequest(reqData);
    }

    /**
     *
     * FlashAirのインタフェースをIOとして制御.
     *
     *
     * @param ctrl   制御内容
     * @param dat    データ
     *
     */
    public static void ctrlFaInterfaceAsIO(String ctrl, String dat) {

        // 有効なリクエストを判断
        int reqVersion = FSFlashAirCommandType.CONTROL_FA_INTERFACE_AS_IO
                .getSupportedVersion();
        int version = getIntVersion();
        if (version < reqVersion) {

            throw new UnsupportedOperationException(
                    "ctrlFaInterfaceAsIO() unsupported for current FlashAir version");
        }

        FSRequestData reqData = new FSRequestData();
        reqData.cmdType = FSFlashAirCommandType.CONTROL_FA_INTERFACE_AS_IO;
        reqData.reqType = FSRequestType.CONTROL_FA_INTERFACE_AS_IO;
        // ctrl comes first and dat second in params, and both go in unchecked.
        reqData.params = new String[] {ctrl, dat};


        // キューにリクエストを要求
        FSFlashAirRequestManager.setRequest(reqData);
    }

    /**
     *
     * PhotoShareModeを有効にする.
     *
     * 非同期呼び出し.
     *
     *
     * @param dir     ディレクトリ
     * @param date    日付
     *
     */
    public static void enablePhotoShareMode(String dir
            , String date) {

        // 有効なリクエストを判断
        int reqVersion = FSFlashAirCommandType.ENABLE_PHOTO_SHARE_MODE
                .getSupportedVersion();
        int version = getIntVersion();
        if (version < reqVersion) {

            throw new UnsupportedOperationException(
                    "enablePhotoShareMode() unsupported for current FlashAir version");
        }

        FSRequestData reqData = new FSRequestData();
        reqData.cmdType = FSFlashAirCommandType.ENABLE_PHOTO_SHARE_MODE;
        reqData.reqType = FSRequestType.ENABLE_PHOTO_SHARE_MODE;
        // dir precedes date in params. When the response equals OK, ignoring case, the receiver
        // first calls completeNotify and then onFlashAirConfigChanged to read the card settings
        // back.
        reqData.params = new String[] {dir, date};

        // キューにリクエストを要求
        FSFlashAirRequestManager.setRequest(reqData);
    }

    /**
     *
     * PhotoShareModeを無効にする.
     *
     * 非同期呼び出し.
     *
     *
     */
    public static void disablePhotoShareMode() {

        // 有効なリクエストを判断
        int reqVersion = FSFlashAirCommandType.DISABLE_PHOTO_SHARE_MODE
                .getSupportedVersion();
        int version = getIntVersion();
        if (version < reqVersion) {

            throw new UnsupportedOperationException(
                    "disablePhotoShareMode() unsupported for current FlashAir version");
        }

        FSRequestData reqData = new FSRequestData();
        reqData.cmdType = FSFlashAirCommandType.DISABLE_PHOTO_SHARE_MODE;
        // Shares the enable case in the receiver, so an OK response here also triggers the
        // settings refresh.
        reqData.reqType = FSRequestType.DISABLE_PHOTO_SHARE_MODE;

        // キューにリクエストを要求
        FSFlashAirRequestManager.setRequest(reqData);
    }

    /**
     *
     * PhotoShareModeのSSID情報を取得.
     *
     * 非同期呼び出し.
     *
     *
     */
    public static void getPhotoShareModeSsid() {

        // 有効なリクエストを判断
        int reqVersion = FSFlashAirCommandType.GET_PHOTO_SHARE_MODE_SSID
                .getSupportedVersion();
        int version = getIntVersion();
        if (version < reqVersion) {

            throw new UnsupportedOperationException(
                    "getPhotoShareModeSsid() unsupported for current FlashAir version");
        }

        FSRequestData reqData = new FSRequestData();
        reqData.cmdType = FSFlashAirCommandType.GET_PHOTO_SHARE_MODE_SSID;
        // The share-mode SSID is read for the caller only and is not stored, unlike the share-mode
        // status held in mPhotoShareMode.
        reqData.reqType = FSRequestType.GET_PHOTO_SHARE_MODE_SSID;

        // キューにリクエストを要求
        FSFlashAirRequestManager.setRequest(reqData);
    }

    /**
     * Wi-Fiブリッジ情報を取得する.</br>
     *
     * 非同期呼び出し.
     *
     * @param mastercode    マスターコード
     */
    public static void getBridgeSsid(String mastercode) {

        // 有効なリクエストを判断
        int reqVersion = FSFlashAirCommandType.GET_BRIDGE_SSID
                .getSupportedVersion();
        int version = getIntVersion();
        if (version < reqVersion) {

            throw new UnsupportedOperationException(
                    "getBridgeConfig() unsupported for current FlashAir version");
        }

        FSRequestData reqData = new FSRequestData();
        reqData.cmdType = FSFlashAirCommandType.GET_BRIDGE_SSID;
        reqData.reqType = FSRequestType.GET_BRIDGE_SSID;

        // マスターコードの設定有無を判断
        // Ver2.00.03未満はマスターコードを送信しない
        if (version < 20003) {

            // getIntVersion maps 2.00.03 to 20003. An older card, such as 2.00.02 (20002), gets an
            // empty parameter and the master code is not sent at all.
            reqData.params = new String[] {""};
        } else {
            // The parameter already carries its leading & and key, so a code abc becomes
            // &MASTERCODE=abc. The code is neither encoded nor checked, and a null code gives
            // &MASTERCODE=null.
            reqData.params = new String[] {"&MASTERCODE=" + mastercode};
        }

        // キューにリクエストを要求
        FSFlashAirRequestManager.setRequest(reqData);
    }

    /**
     * Wi-Fiブリッジ情報を取得する.</br>
     *
     * 非同期呼び出し.
     *
     * @param mastercode    マスターコード
     */
    public static void getBridgePassword(String mastercode) {

        // 有効なリクエストを判断
        int reqVersion = FSFlashAirCommandType.GET_BRIDGE_PASSWORD
                .getSupportedVersion();
        int version = getIntVersion();
        if (version < reqVersion) {

            throw new UnsupportedOperationException(
                    "getBridgeConfig() unsupported for current FlashAir version");
        }

        FSRequestData reqData = new FSRequestData();
        reqData.cmdType = FSFlashAirCommandType.GET_BRIDGE_PASSWORD;
        reqData.reqType = FSRequestType.GET_BRIDGE_PASSWORD;

        // マスターコードの設定有無を判断
        // Ver2.00.03未満はマスターコードを送信しない
        if (version < 20003) {

            // Same 20003 cut-off as getBridgeSsid: older cards receive an empty parameter.
            reqData.params = new String[] {""};
        } else {
            // Built exactly as in getBridgeSsid, so the same text reaches the card for the
            // password read.
            reqData.params = new String[] {"&MASTERCODE=" + mastercode};
        }

        // キューにリクエストを要求
        FSFlashAirRequestManager.setRequest(reqData);
    }

    /**
     *
     * Wi-Fiブリッジ情報を取得する.</br>
     *
     * 非同期呼び出し.
     *
     * @param mastercode    マスターコード
     */
     public static void getBridgeSsidAndPassword(String mastercode) {

        // 有効なリクエストを判断
        int reqVersion = FSFlashAirCommandType.GET_BRIDGE_SSID_AND_PASSWORD
                .getSupportedVersion();
        int version = getIntVersion();
        if (version < reqVersion) {

            throw new UnsupportedOperationException(
                "getBridgeConfig() unsupported for current FlashAir version");
        }

        FSRequestData reqData = new FSRequestData();
        reqData.cmdType = FSFlashAirCommandType.GET_BRIDGE_SSID_AND_PASSWORD;
        reqData.reqType = FSRequestType.GET_BRIDGE_SSID_AND_PASSWORD;

        // マスターコードの設定有無を判断
        // Ver2.00.03未満はマスターコードを送信しない
        if (version < 20003) {

            // The combined read uses the same 20003 cut-off for sending the master code.
            reqData.params = new String[] {""};
        } else {
            // A single parameter carries the prefixed code, just as in the two separate bridge
            // reads.
            reqData.params = new String[] {"&MASTERCODE=" + mastercode};
        }

        // キューにリクエストを要求
      FSFlashAirRequestManager.setRequest(reqData);
     }

    /**
     * WiFi自動OFFのタイムアウトを取得する.</br>
     *
     * 非同期呼び出し.
     *
     */
    public static void getAutoTimeout() {

        // 有効なリクエストを判断
        int reqVersion = FSFlashAirCommandType.GET_AUTO_TIMEOUT
                .getSupportedVersion();
        int version = getIntVersion();
        if (version < reqVersion) {

            throw new UnsupportedOperationException(
                    "updateWifiTimeout() unsupported for current FlashAir version");
        }

        FSRequestData reqData = new FSRequestData();
        reqData.cmdType = FSFlashAirCommandType.GET_AUTO_TIMEOUT;
        // The timeout is not stored here; callers get it from completeNotify. setAutoTimeout, by
        // contrast, is one of the commands followed by a settings refresh on success.
        reqData.reqType = FSRequestType.GET_AUTO_TIMEOUT;

        // キューにリクエストを要求
        FSFlashAirRequestManager.setRequest(reqData);
    }

    /**
     * WebDAV機能の状態を取得する.
     *
     * 非同期呼び出し.
     *
     */
    public static void getWebDavMode() {

        // 有効なリクエストを判断
        int reqVersion = FSFlashAirCommandType.GET_WEB_DAV_MODE
                .getSupportedVersion();
        int version = getIntVersion();
        if (version < reqVersion) {

            throw new UnsupportedOperationException(
                    "getWebDavMode() unsupported for current FlashAir version");
        }

        FSRequestData reqData = new FSRequestData();
        reqData.cmdType = FSFlashAirCommandType.GET_WEB_DAV_MODE;
        // The WebDAV state is only reported, never kept. The setters for it trigger
        // onFlashAirConfigChanged, but that refresh does not read this value.
        reqData.reqType = FSRequestType.GET_WEB_DAV_MODE;

        // キューにリクエストを要求
        FSFlashAirRequestManager.setRequest(reqData);
    }

    /**
     * タイムゾーンの状態を取得する.
     *
     * 非同期呼び出し.
     *
     */
    public static void getTimezone() {
        // 有効なリクエストを判断
        int reqVersion = FSFlashAirCommandType.GET_TIME_ZONE
                .getSupportedVersion();
        int version = getIntVersion();
        if (version < reqVersion) {
            throw new UnsupportedOperationException(
                    "getTimezone() unsupported for current FlashAir version");
        }

        FSRequestData reqData = new FSRequestData();
        reqData.cmdType = FSFlashAirCommandType.GET_TIME_ZONE;
        // isSupport has no case for GET_TIME_ZONE and throws for it, so in this class the guard
        // above is the only version check for this read.
        reqData.reqType = FSRequestType.GET_TIME_ZONE;

        // キューにリクエストを要求
        FSFlashAirRequestManager.setRequest(reqData);
    }

    /**
     * プロトコルのバージョンを元にリクエストの有効性を取得する
     *
     * @param type リクエストタイプ
     * @return 有効であるか状態
     *
     */
    public static boolean isSupport(FSRequestType type) {
        // Starts as true, so a handled type is reported unsupported only when its command's
        // supported version exceeds the number chosen below.
        boolean isSupport = true;
        int version;

        // 有効なリクエストを判断
        if (FSFlashAirConnectionState.CONNECTED == mConnState) {
            // Only a CONNECTED card's version is used. In TEMP_CONNECTED or either disconnected
            // state the answer is judged against 10000, the same number getIntVersion gives for a
            // null version.
            version = getIntVersion();
        } else {
            // 未接続時は既定のバージョンで判断
            version = 10000;
        }

        // 無効リクエストの判定
        switch (type) {
        // Only CLEAR_MASTERCODE, GET_PHOTO_SHARE_MODE_SSID, GET_WEB_DAV_MODE,
        // GET_BRIDGE_SSID_AND_PASSWORD, GET_APP_INFO and GET_AUTO_TIMEOUT are handled. Any other
        // type reaches the default branch and throws instead of returning true.
        case CLEAR_MASTERCODE:
            if (FSFlashAirCommandType.CLEAR_MASTERCODE.getSupportedVersion()
                    > version) {
                // Example: while disconnected the number is 10000, so a type whose command needs
                // any version above 10000 reports false, whatever card is attached later.
                isSupport = false;
            }
            break;
        case GET_PHOTO_SHARE_MODE_SSID:
            if (FSFlashAirCommandType.GET_PHOTO_SHARE_MODE_SSID
                    .getSupportedVersion() > version) {
                isSupport = false;
            }
            break;
        case GET_WEB_DAV_MODE:
            if (FSFlashAirCommandType.GET_WEB_DAV_MODE
                    .getSupportedVersion() > version) {
                isSupport = false;
            }
            break;
        case GET_BRIDGE_SSID_AND_PASSWORD:
            if (FSFlashAirCommandType.GET_BRIDGE_PASSWORD
                    .getSupportedVersion() > version) {
                isSupport = false;
            }
            break;
        case GET_APP_INFO:
            if (FSFlashAirCommandType.GET_APP_INFO
                    .getSupportedVersion() > version) {
                isSupport = false;
            }
            break;
        case GET_AUTO_TIMEOUT:
            if (FSFlashAirCommandType.GET_AUTO_TIMEOUT
                    .getSupportedVersion() > version) {
                isSupport = false;
            }
            break;
        default:
            throw new UnsupportedOperationException(
                    "isSupport() unsupported for current FSRequestType");
        }

        return isSupport;
    }

    /**
     *
     * WiFi自動OFFのタイムアウトを変更する.
     *
     * 非同期呼び出し.
     *
     *
     * @param mastercode    マスターコード
     * @param apptime       タイムアウト時間
     * @param appmode       アプリケーションモード(未指定時は送信しない)
     *
     */
    public static void setAutoTimeout(
            String mastercode, String apptime, String appmode) {

        // 有効なリクエストを判断
        int reqVersion = FSFlashAirCommandType.SET_AUTO_TIMEOUT
                .getSupportedVersion();
        int version = getIntVersion();
        if (version < reqVersion) {

            throw new UnsupportedOperationException(
                    "setAutoTimeout() unsupported for current FlashAir version");
        }

        FSRequestData reqData = new FSRequestData();
        reqData.cmdType = FSFlashAirCommandType.SET_AUTO_TIMEOUT;
        reqData.reqType = FSRequestType.SET_AUTO_TIMEOUT;

        String strAppMode = "";
        // A null or empty appmode leaves the third parameter empty. Otherwise it gains its key, so
        // appmode 4 becomes &APPMODE=4.
        if (null != appmode && !"".equals(appmode)) {
            // APPMODE指定

            strAppMode = "&APPMODE=" + appmode;
        }
        // mastercode and apptime are passed raw; only appmode gets a key prefix here.
        reqData.params = new String[] {mastercode, apptime, strAppMode};

        // キューにリクエストを要求
        FSFlashAirRequestManager.setRequest(reqData);
    }

    /**
     *
     * アプリケーションパラメータを保存する.
     *
     * 非同期呼び出し.
     *
     * @param mastercode    マスターコード
     * @param appinfo       アプリケーションパラメータ
     *
     */
    public static void setAppInfo(String mastercode, String appinfo) {

        // 有効なリクエストを判断
        int reqVersion = FSFlashAirCommandType.SET_APP_INFO
                .getSupportedVersion();
        int version = getIntVersion();
        if (version < reqVersion) {

            throw new UnsupportedOperationException(
                    "setAppInfo() unsupported for current FlashAir version");
        }

        FSRequestData reqData = new FSRequestData();
        reqData.cmdType = FSFlashAirCommandType.SET_APP_INFO;
        reqData.reqType = FSRequestType.SET_APP_INFO;
        // SET_APP_INFO gets no refresh after success. The receiver handles it in the default
        // branch and only calls completeNotify.
        reqData.params = new String[] {mastercode, appinfo};

        // キューにリクエストを要求
        FSFlashAirRequestManager.setRequest(reqData);
    }

    /**
     *
     * アプリケーションのモードを変更する.
     *
     * 非同期呼び出し.
     *
     * @param mastercode    マスターコード
     * @param appmode       アプリケーションモード
     *
     */
     public static void setAppMode(String mastercode, String appmode) {

        // 有効なリクエストを判断
        int reqVersion = FSFlashAirCommandType.SET_APP_MODE
                .getSupportedVersion();
        int version = getIntVersion();
        if (version < reqVersion) {

            throw new UnsupportedOperationException(
                    "setAppMode() unsupported for current FlashAir version");
        }

        FSRequestData reqData = new FSRequestData();
        reqData.cmdType = FSFlashAirCommandType.SET_APP_MODE;
        reqData.reqType = FSRequestType.SET_APP_MODE;
        // SET_APP_MODE is one of the commands the receiver follows with onFlashAirConfigChanged
        // when the reply is success in any letter case. That refresh reads the Wi-Fi mode and the
        // other settings again.
        reqData.params = new String[] {mastercode, appmode};

        // キューにリクエストを要求
      FSFlashAirRequestManager.setRequest(reqData);
     }

    /**
     * SSIDを変更する.</br>
     *
     * 非同期呼び出し.
     *
     * @param mastercode    マスターコード
     * @param appssid       SSID
     */
     public static void setSsid(String mastercode, String appssid) {

        // 有効なリクエストを判断
        int reqVersion = FSFlashAirCommandType.SET_SSID
                .getSupportedVersion();
        int version = getIntVersion();
        if (version < reqVersion) {

            throw new UnsupportedOperationException(
                    "setSsid() unsupported for current FlashAir version");
        }

        FSRequestData reqData = new FSRequestData();
        reqData.cmdType = FSFlashAirCommandType.SET_SSID;
        reqData.reqType = FSRequestType.SET_SSID;
        // A SET_SSID reply only reaches completeNotify. Unlike setSsidAndPassword, it is not
        // followed by a settings refresh, so getSsid keeps the old name until another read.
        reqData.params = new String[] {mastercode, appssid};

        // キューにリクエストを要求
        FSFlashAirRequestManager.setRequest(reqData);
     }

    /**
     * Wi-Fiキーを変更する.</br>
     *
     * 非同期呼び出し.
     *
     * @param mastercode    マスターコード
     * @param networkKey    WI-Fiキー
     */
     public static void setWifiPassword(
             String mastercode, String networkKey) {

        // 有効なリクエストを判断
        int reqVersion = FSFlashAirCommandType.SET_WIFI_PASSWORD
                .getSupportedVersion();
        int version = getIntVersion();
        if (version < reqVersion) {

            throw new UnsupportedOperationException(
                    "setWifiPassword() unsupported for current FlashAir version");
        }

        FSRequestData reqData = new FSRequestData();
        reqData.cmdType = FSFlashAirCommandType.SET_WIFI_PASSWORD;
        reqData.reqType = FSRequestType.SET_WIFI_PASSWORD;
        // SET_WIFI_PASSWORD replies go through the default branch, so mPassword keeps its old
        // value until a later GET_WIFI_PASSWORD.
        reqData.params = new String[] {mastercode, networkKey};

        // キューにリクエストを要求
        FSFlashAirRequestManager.setRequest(reqData);
     }

    /**
     * SSIDとWi-Fiキーの設定を変更する.</br>
     *
     * 非同期呼び出し.
     *
     * @param mastercode    マスターコード
     * @param appssid       SSID
     * @param networkkey    WI-Fiキー
     * @param isNoModify    NOMODIFY指定有無
     */
     public static void setSsidAndPassword(String mastercode,
             String appssid, String networkkey, boolean isNoModify) {

        FSFlashAirCommandType cmdType;
        // The flag picks the command type, and with it both the version required and what the card
        // is sent. reqType is SET_SSID_AND_PASSWORD either way, so the result carries the same
        // label for both.
        if (isNoModify) {
            // NOMODIFY指定あり
            cmdType = FSFlashAirCommandType.SET_SSID_AND_PASSWORD_NOMODIFY;
        } else {
            // NOMODIFY指定なし
            cmdType = FSFlashAirCommandType.SET_SSID_AND_PASSWORD;
        }
        // 有効なリクエストを判断
        int reqVersion = cmdType.getSupportedVersion();
        int version = getIntVersion();
        if (version < reqVersion) {

            throw new UnsupportedOperationException(
                    "setSsidAndPassword() unsupported for current FlashAir version");
        }

        FSRequestData reqData = new FSRequestData();
        // The receiver refreshes settings only for SET_SSID_AND_PASSWORD. The NOMODIFY command has
        // no case there and goes to the default branch without a refresh.
        reqData.cmdType = cmdType;
        reqData.reqType = FSRequestType.SET_SSID_AND_PASSWORD;
        reqData.params = new String[] {mastercode, appssid, networkkey};

        // キューにリクエストを要求
        FSFlashAirRequestManager.setRequest(reqData);
     }

    /**
     * Wi-FiブリッジSSIDを変更する.</br>
     *
     * 非同期呼び出し.
     *
     * @param mastercode    マスターコード
     * @param brgssid       ブリッジSSID
     */
     public static void setBridgeSsid(String mastercode, String brgssid) {

        // 有効なリクエストを判断
        int reqVersion = FSFlashAirCommandType.SET_BRIDGE_SSID
                .getSupportedVersion();
        int version = getIntVersion();
        if (version < reqVersion) {

            throw new UnsupportedOperationException(
                    "setBridgeSsid() unsupported for current FlashAir version");
        }

        FSRequestData reqData = new FSRequestData();
        reqData.cmdType = FSFlashAirCommandType.SET_BRIDGE_SSID;
        reqData.reqType = FSRequestType.SET_BRIDGE_SSID;
        // SET_BRIDGE_SSID gets no refresh in the receiver. Only the combined
        // SET_BRIDGE_SSID_AND_PASSWORD is followed by one on success.
        reqData.params = new String[] {mastercode, brgssid};

        // キューにリクエストを要求
        FSFlashAirRequestManager.setRequest(reqData);
     }

    /**
     * Wi-FiブリッジPasswordを変更する.</br>
     *
     * 非同期呼び出し.
     *
     * @param mastercode        マスターコード
     * @param brgnetworkKey     ブリッジWI-Fiキー
     */
     public static void setBridgePassword(String mastercode
             , String brgnetworkKey) {

        // 有効なリクエストを判断
        int reqVersion = FSFlashAirCommandType.SET_BRIDGE_PASSWORD
                .getSupportedVersion();
        int version = getIntVersion();
        if (version < reqVersion) {

            throw new UnsupportedOperationException(
                    "setBridgePassword() unsupported for current FlashAir version");
        }

        FSRequestData reqData = new FSRequestData();
        reqData.cmdType = FSFlashAirCommandType.SET_BRIDGE_PASSWORD;
        reqData.reqType = FSRequestType.SET_BRIDGE_PASSWORD;
        // Same shape as setBridgeSsid: mastercode first, then the bridge key, both unchecked.
        reqData.params = new String[] {mastercode, brgnetworkKey};

        // キューにリクエストを要求
        FSFlashAirRequestManager.setRequest(reqData);
     }

    /**
     * WI-FiブリッジSSIDとWI-Fiブリッジキーの設定を変更する.</br>
     *
     * 非同期呼び出し.
     *
     * @param mastercode        マスターコード
     * @param brgssid           ブリッジSSID
     * @param brgnetworkKey     ブリッジWI-Fiキー
     */
     public static void setBridgeSsidAndPassword(String mastercode,
             String brgssid, String brgnetworkKey) {


        // 有効なリクエストを判断
        int reqVersion = FSFlashAirCommandType.SET_BRIDGE_SSID_AND_PASSWORD
                .getSupportedVersion();
        int version = getIntVersion();
        if (version < reqVersion) {

            throw new UnsupportedOperationException(
                    "setBridgeSsidAndPassword() unsupported for current FlashAir version");
        }

        FSRequestData reqData = new FSRequestData();
        reqData.cmdType = FSFlashAirCommandType.SET_BRIDGE_SSID_AND_PASSWORD;
        reqData.reqType = FSRequestType.SET_BRIDGE_SSID_AND_PASSWORD;
        // A success reply to this combined command makes the receiver call onFlashAirConfigChanged
        // after completeNotify.
        reqData.params = new String[] {mastercode, brgssid
                , brgnetworkKey};

        // キューにリクエストを要求
        FSFlashAirRequestManager.setRequest(reqData);
     }

    /**
     * CiPATHを変更する.</br>
     *
     * 非同期呼び出し.
     *
     *
     * @param mastercode    マスターコード
     * @param appcipath     CiPATH
     *
     */
    public static void setCiPath(String mastercode, String appcipath){

        // 有効なリクエストを判断
        int reqVersion = FSFlashAirCommandType.SET_CIPATH
                .getSupportedVersion();
        int version = getIntVersion();
        if (version < reqVersion) {

            throw new UnsupportedOperationException(
                    "setCiPath() unsupported for current FlashAir version");
        }

        FSRequestData reqData = new FSRequestData();
        reqData.cmdType = FSFlashAirCommandType.SET_CIPATH;
        reqData.reqType = FSRequestType.SET_CIPATH;
        reqData.params = new String[] {mastercode
                , appcipath};

        // A SET_CIPATH reply does not update mCiPath, so getCiPath keeps the old path until
        // another info round asks the card again.
        FSFlashAirRequestManager.setRequest(reqData);
    }


    /**
     * 起動中のFlashAirにマスターコードを変更させる.</br>
     *
     * 非同期呼び出し.
     *
     * @param context  Context
     * @param mastercode マスターコード
     * @param listener 結果通知リスナ
     */
    public static void setMastercode(
            Context context, String mastercode
            , FSRequestData.Listener listener) {

        // 有効なリクエストを判断
        int reqVersion = FSFlashAirCommandType.SET_MASTER_CODE
                .getSupportedVersion();
        int version = getIntVersion();
        if (version < reqVersion) {

            throw new UnsupportedOperationException(
                    "setMastercode() unsupported for current FlashAir version");
        }

        FSRequestData reqData = new FSRequestData();
        reqData.cmdType = FSFlashAirCommandType.SET_MASTER_CODE;
        reqData.reqType = FSRequestType.SET_MASTER_CODE;
        reqData.params = new String [] {mastercode};
        // The Context is held only through a WeakReference, so the queued request does not keep it
        // from being garbage collected. A null context gives a null ownerRef.
        reqData.ownerRef = (null == context) ? null
                : new WeakReference<Object>(context);
        // The listener and ownerRef travel with the request and are handed back through
        // completeNotify. On a success reply the receiver first sets mIsFirstSetup false and marks
        // startup info as updated.
        reqData.callback = listener;

        // キューにリクエストを要求
        FSFlashAirRequestManager.setRequest(reqData);
    }

    /**
     * Format setting flagを変更.</br>
     *
     * 非同期呼び出し.
     *
     * @param mastercode    マスターコード
     * @param formatsetmode Format setting flagの状態
     *
     */
    public static void setFormatSetMode(
            String mastercode, String formatsetmode){

        // 有効なリクエストを判断
        int reqVersion = FSFlashAirCommandType.SET_FORMAT_SET_MODE
                .getSupportedVersion();
        int version = getIntVersion();
        if (version < reqVersion) {

            throw new UnsupportedOperationException(
                    "setFormatSetMode() unsupported for current FlashAir version");
        }

        FSRequestData reqData = new FSRequestData();
        reqData.cmdType = FSFlashAirCommandType.SET_FORMAT_SET_MODE;
        reqData.reqType = FSRequestType.SET_FORMAT_SET_MODE;
        // formatsetmode follows mastercode in params, and the reply only reaches completeNotify.
        reqData.params = new String[] {mastercode
                , formatsetmode};

        FSFlashAirRequestManager.setRequest(reqData);
    }

    /**
     * NOMODIFYの設定を行う.</br>
     *
     * 非同期呼び出し.
     *
     * @param mastercode    マスターコード
     * @param nomodebit     設定値
     *
     */
    public static void setNoModify(String mastercode, String nomodebit){

        // 有効なリクエストを判断
        int reqVersion = FSFlashAirCommandType.SET_NO_MODIFY
                .getSupportedVersion();
        int version = getIntVersion();
        if (version < reqVersion) {

            throw new UnsupportedOperationException(
                    "setNoModify() unsupported for current FlashAir version");
        }

        FSRequestData reqData = new FSRequestData();
        reqData.cmdType = FSFlashAirCommandType.SET_NO_MODIFY;
        reqData.reqType = FSRequestType.SET_NO_MODIFY;
        // nomodebit follows mastercode; no stored field changes when the card replies.
        reqData.params = new String[] {mastercode
                , nomodebit};

        FSFlashAirRequestManager.setRequest(reqData);
    }

    /**
     * タイムゾーン設定を行う.</br>
     *
     * 非同期呼び出し.
     *
     * @param mastercode    マスターコード
     * @param timezone      タイムゾーン
     *
     */
    public static void setTimezone(String mastercode, String timezone) {
        // 有効なリクエストを判断
        int reqVersion = FSFlashAirCommandType.SET_TIME_ZONE
                .getSupportedVersion();
        int version = getIntVersion();
        if (version < reqVersion) {

            throw new UnsupportedOperationException(
                    "setTimezone() unsupported for current FlashAir version");
        }

        FSRequestData reqData = new FSRequestData();
        // The fields are filled in a different order from the other methods. This has no effect,
        // because setRequest runs only after all three are set.
        reqData.params = new String[] {mastercode, timezone};
        reqData.reqType = FSRequestType.SET_TIME_ZONE;
        reqData.cmdType = FSFlashAirCommandType.SET_TIME_ZONE;

        FSFlashAirRequestManager.setRequest(reqData);
    }

    /**
     * WebDav機能とタイムゾーン設定を行う.</br>
     *
     * 非同期呼び出し.
     *
     * @param mastercode    マスターコード
     * @param webDav        webdav有効無効フラグ
     * @param timezone      タイムゾーン
     *
     */
    public static void setWebDavModeAndTimezone(
            String mastercode, String webDav, String timezone) {
        // 有効なリクエストを判断
        int reqVersion = FSFlashAirCommandType.SET_WEB_DAV_MODE_AND_TIMEZONE
                .getSupportedVersion();
        int version = getIntVersion();
        if (version < reqVersion) {

            throw new UnsupportedOperationException(
                    "setWebDavModeAndTimezone() unsupported for current FlashAir version");
        }

        FSRequestData reqData = new FSRequestData();
        // The order is mastercode, webDav, timezone. This command is among those whose success
        // reply triggers onFlashAirConfigChanged.
        reqData.params = new String[] {mastercode, webDav, timezone};
        reqData.reqType = FSRequestType.SET_WEB_DAV_MODE_AND_TIMEZONE;
        reqData.cmdType = FSFlashAirCommandType.SET_WEB_DAV_MODE_AND_TIMEZONE;

        FSFlashAirRequestManager.setRequest(reqData);
    }

    /**
     * WebDav機能の設定を行う.</br>
     *
     * 非同期呼び出し.
     *
     * @param mastercode    マスターコード
     * @param webdav        webdav有効無効フラグ
     *
     */
    public static void setWebDavMode(
            String mastercode, String webdav) {
        // 有効なリクエストを判断
        int reqVersion = FSFlashAirCommandType.SET_WEB_DAV_MODE
                .getSupportedVersion();
        int version = getIntVersion();
        if (version < reqVersion) {

            throw new UnsupportedOperationException(
                    "setWebDavMode() unsupported for current FlashAir version");
        }

        FSRequestData reqData = new FSRequestData();
        // Also on the receiver's refresh list, so a success reply re-reads the card settings.
        reqData.params = new String[] {mastercode, webdav};
        reqData.reqType = FSRequestType.SET_WEB_DAV_MODE;
        reqData.cmdType = FSFlashAirCommandType.SET_WEB_DAV_MODE;

        FSFlashAirRequestManager.setRequest(reqData);
    }

    /**
     * マスターコードクリア機能を行う.</br>
     *
     * 非同期呼び出し.
     *
     * @param mastercode    マスターコード
     * @param checkcode     チェックコード
     *
     */
    public static void clearMasterCode(String mastercode, String checkcode) {
        // 有効なリクエストを判断
        int reqVersion = FSFlashAirCommandType.CLEAR_MASTERCODE
                .getSupportedVersion();
        int version = getIntVersion();
        if (version < reqVersion) {

            throw new UnsupportedOperationException(
                    "clearMasterCode() unsupported for current FlashAir version");
        }

        FSRequestData reqData = new FSRequestData();
        // CLEAR_MASTERCODE has its own entry in isSupport, so callers can test it there before
        // calling this method, which otherwise throws on an older card.
        reqData.params = new String[] {mastercode, checkcode};
        reqData.reqType = FSRequestType.CLEAR_MASTERCODE;
        reqData.cmdType = FSFlashAirCommandType.CLEAR_MASTERCODE;

        FSFlashAirRequestManager.setRequest(reqData);
    }

    /**
     * 複数の値を同時に設定する.</br>
     *
     * 非同期呼び出し.
     *
     * @param mastercode    マスターコード
     * @param params        HashMap<TYPE,VALUE>
     *
     */
    public static void setMultiInfo(
            String mastercode, Map<String, String> params){

        // 有効なリクエストを判断
        int reqVersion = FSFlashAirCommandType.SET_MULTI_INFO
                .getSupportedVersion();
        int version = getIntVersion();
        if (version < reqVersion) {

            throw new UnsupportedOperationException(
                    "setMultiInfo() unsupported for current FlashAir version");
        }

        FSRequestData reqData = new FSRequestData();

        // HashMap-> &TYPE=VALUE...
        StringBuffer buffString = new StringBuffer();
        // Builds one string of &KEY=VALUE pairs in the map's iteration order; a map holding A=1
        // and B=2 may give &A=1&B=2. A null value is appended as the text null, and a null map
        // throws NullPointerException.
        Iterator<String> it = params.keySet().iterator();
        while (it.hasNext()) {
            String type = it.next();
            buffString.append("&");
            buffString.append(type);
            buffString.append("=");
            buffString.append(params.get(type));
        }

        // The whole pair string travels as one parameter after mastercode, and nothing is encoded
        // or split here.
        reqData.params = new String[] {mastercode
                , buffString.toString()};

        reqData.reqType = FSRequestType.SET_MULTI_INFO;
        reqData.cmdType = FSFlashAirCommandType.SET_MULTI_INFO;

        FSFlashAirRequestManager.setRequest(reqData);
    }

    /**
     * リクエスト先のサーバ名を設定する.</br>
     *
     * nullの場合は通常のサーバ名に戻す.
     *
     * @param serverName ユーザ設定サーバ名
     *
     */
    public static void setCurrentServerName(String serverName) {
        // A null name ends lab mode and returns to mNormalServerName. That is the name saved at
        // the last CONNECTED notification sent outside lab mode, or flashair if there was none.
        if (null == serverName ) {
            mIsLabMode = false;
            mServerName = mNormalServerName;
        } else {
            mIsLabMode = true;
            // resetStoredInfo has an empty body, so no stored value changes here.
            resetStoredInfo(
                    FSFlashAirConnectionState.DISCONNECTED);
            mServerName = serverName;
            // Marks the name and BSSID as known, so getCurrentServerName and getBssid return at
            // once instead of waiting for a Wi-Fi event.
            mIsUpdatedServerName = true;
            mIsUpdatedBssid = true;
        }

        // Both branches end here. The state becomes TEMP_CONNECTED, listeners get the current host
        // name, and a GET_VERSION request restarts the chain toward CONNECTED against that server.
        tempConnectedState();
    }

    /**
     * 自動更新Threadスタート.
     *
     */
    public static void startAutoReload() {
        // Delegates wholly to FSAutoReloadWatcher; no state of this proxy changes here.
        FSAutoReloadWatcher.start();
    }

    /**
     * 自動更新Threadストップ.
     *
     */
    public static void stopAutoReload() {

        FSAutoReloadWatcher.stop();
    }

    /**
     * 全リクエスト停止.
     *
     */
    public static void cancelAll() {
        // Cancels both the info-gathering group and the settings group, and leaves requests of any
        // other group queued. The update flags are not touched, so waiting getters still run until
        // a reply, their limit or a disconnect.
        FSFlashAirRequestManager.cancelType(
                FSFlashAirCommandType.FSCommandGroup.GET_FLASHAIR_INFO);
        FSFlashAirRequestManager.cancelType(
                FSFlashAirCommandType.FSCommandGroup.SET_FLASHAIR_INFO);
    }

    /**
     * SSIDを取得するリクエストを行う.</br>
     *
     * 非同期呼び出し.
     *
     */
    protected static void updateSsid() {
        // 有効なリクエストを判断
        int reqVersion = FSFlashAirCommandType.GET_SSID
                .getSupportedVersion();
        int version = getIntVersion();
        if (version < reqVersion) {

            throw new UnsupportedOperationException(
                    "updateSsid() unsupported for current FlashAir version");
        }

        FSRequestData reqData = new FSRequestData();
        reqData.cmdType = FSFlashAirCommandType.GET_SSID;
        // reqType stays null for internal reads. The receiver has its own GET_SSID case in both
        // onComplete and onError, so this null never reaches completeNotify or errorNotify, which
        // throw NullPointerException on a null type.
        reqData.reqType = null;

        FSFlashAirRequestManager.setRequest(reqData);
    }

    /**
     * Wi-Fiパスワードの取得リクエストを行う.</br>
     *
     * 非同期呼び出し.
     *
     */
    protected static void updateWifiPassword() {
        // 有効なリクエストを判断
        int reqVersion = FSFlashAirCommandType.GET_WIFI_PASSWORD
                .getSupportedVersion();
        int version = getIntVersion();
        if (version < reqVersion) {

            throw new UnsupportedOperationException(
                    "updateWifiPassword() unsupported for current FlashAir version");
        }

        FSRequestData reqData = new FSRequestData();
        reqData.cmdType = FSFlashAirCommandType.GET_WIFI_PASSWORD;
        // Same internal form as updateSsid; the reply sets mPassword and then mIsUpdatedPassword
        // in the receiver.
        reqData.reqType = null;

        FSFlashAirRequestManager.setRequest(reqData);
    }

    /**
     * FlashAirのcidを取得する.</br>
     *
     * 非同期呼び出し.
     *
     */
    protected static void updateCid() {
        // 有効なリクエストを判断
        int reqVersion = FSFlashAirCommandType.GET_CID
                .getSupportedVersion();
        int version = getIntVersion();
        if (version < reqVersion) {

            throw new UnsupportedOperationException(
                    "getCid() unsupported for current FlashAir version");
        }

        FSRequestData reqData = new FSRequestData();
        reqData.cmdType = FSFlashAirCommandType.GET_CID;
        // The reply is cut to 32 characters. It then decides between gathering the card info and
        // going straight to CONNECTED.
        reqData.reqType = null;

        FSFlashAirRequestManager.setRequest(reqData);
    }

    /**
     * FlashAirのバージョンを取得する.</br>
     *
     * 非同期呼び出し.
     *
     */
    protected static void updateVersion() {

        // 有効なリクエストを判断
        int reqVersion = FSFlashAirCommandType.GET_VERSION
                .getSupportedVersion();
        int version = getIntVersion();
        if (version < reqVersion) {

            throw new UnsupportedOperationException(
                    "updateVersion() unsupported for current FlashAir version");
        }

        FSRequestData reqData = new FSRequestData();
        reqData.cmdType = FSFlashAirCommandType.GET_VERSION;
        // A GET_VERSION reply drives connectedState. A failure while TEMP_CONNECTED leads to
        // disconnectedState.
        reqData.reqType = null;

        FSFlashAirRequestManager.setRequest(reqData);
    }

    /**
     * wifi Modeを取得する.</br>
     *
     * 非同期呼び出し.
     *
     */
    protected static void updateWifiMode() {

        // 有効なリクエストを判断
        int reqVersion = FSFlashAirCommandType.GET_WIFI_MODE
                .getSupportedVersion();
        int version = getIntVersion();
        if (version < reqVersion) {

            throw new UnsupportedOperationException(
                    "updateWifiMode() unsupported for current FlashAir version");
        }

        FSRequestData reqData = new FSRequestData();
        reqData.cmdType = FSFlashAirCommandType.GET_WIFI_MODE;
        // The receiver parses the reply with Integer.parseInt, so a non-numeric reply throws
        // NumberFormatException there.
        reqData.reqType = null;

        FSFlashAirRequestManager.setRequest(reqData);
    }

    /**
     * PhotoShareMode がオンかをオフかを取得する.</br>
     *
     * 非同期呼び出し.
     *
     */
    protected static void updatePhotoShareModeStatus() {
        // 有効なリクエストを判断
        int reqVersion = FSFlashAirCommandType.GET_PHOTO_SHARE_MODE_STATUS
                .getSupportedVersion();
        int version = getIntVersion();
        if (version < reqVersion) {

            throw new UnsupportedOperationException(
                    "updatePhotoShareModeStatus() unsupported for current FlashAir version");
        }

        FSRequestData reqData = new FSRequestData();
        reqData.cmdType = FSFlashAirCommandType.GET_PHOTO_SHARE_MODE_STATUS;
        // The reply becomes a boolean in the receiver, true only for the exact text SHAREMODE.
        reqData.reqType = null;

        FSFlashAirRequestManager.setRequest(reqData);
    }

    /**
     * Ci pathを取得するリクエストを行う.</br>
     *
     * 非同期呼び出し.
     *
     */
    protected static void updateCiPath() {
        // 有効なリクエストを判断
        int reqVersion = FSFlashAirCommandType.GET_CIPATH
                .getSupportedVersion();
        int version = getIntVersion();
        if (version < reqVersion) {

            throw new UnsupportedOperationException(
                    "updateCiPath() unsupported for current FlashAir version");
        }

        FSRequestData reqData = new FSRequestData();
        reqData.cmdType = FSFlashAirCommandType.GET_CIPATH;
        // The reply text is stored in mCiPath as received, with no trimming.
        reqData.reqType = null;

        FSFlashAirRequestManager.setRequest(reqData);
    }

    /**
     * 初回起動状態を取得する.</br>
     *
     * 非同期呼び出し.
     *
     */
    protected static void updateStartupInfo() {
        // 有効なリクエストを判断
        int reqVersion = FSFlashAirCommandType.FIRST_SETUP
                .getSupportedVersion();
        int version = getIntVersion();
        if (version < reqVersion) {

            throw new UnsupportedOperationException(
                    "updatedStartupInfo() unsupported for current FlashAir version");
        }

        FSRequestData reqData = new FSRequestData();
        reqData.cmdType = FSFlashAirCommandType.FIRST_SETUP;
        // The reply is classed by whether it starts with an HTML doctype, in the FIRST_SETUP case
        // of the receiver.
        reqData.reqType = null;

        FSFlashAirRequestManager.setRequest(reqData);
    }

    /**
     * FlashAirの情報を更新する.</br>
     *
     * 非同期呼び出し.
     *
     * 未対応バージョンの項目は取得済みとして扱う.
     * 完了通知は行われない
     */
    protected static void updateFlashAriInfo() {

        // Clears the five flags that isEndedAllInfoUpdate checks. Both the getters and the
        // CONNECTED check then wait for this round's answers rather than the last one's.
        mIsUpdatedPassword = false;
        mIsUpdatedWifiMode = false;
        mIsUpdatedPhotoshareMode = false;
        mIsUpdatedCiPath = false;
        mIsUpdatedStarupInfo = false;

        // パスワード
        int reqVersion = FSFlashAirCommandType.GET_WIFI_PASSWORD
                .getSupportedVersion();
        int version = getIntVersion();
        // An item the firmware can't supply is marked done straight away. For example, if
        // GET_WIFI_PASSWORD needs a higher number than the card's, mIsUpdatedPassword becomes true
        // and mPassword keeps its old value.
        if (version >= reqVersion) {

            updateWifiPassword();
        } else {

            mIsUpdatedPassword = true;
        }

        // WI-FIMODE
        reqVersion = FSFlashAirCommandType.GET_WIFI_MODE.getSupportedVersion();
        version = getIntVersion();
        if (version >= reqVersion) {

            updateWifiMode();
        } else {

            mIsUpdatedWifiMode = true;
        }

        // PhotoShareMode
        reqVersion = FSFlashAirCommandType.GET_PHOTO_SHARE_MODE_STATUS
                .getSupportedVersion();
        version = getIntVersion();
        if (version >= reqVersion) {

            updatePhotoShareModeStatus();
        } else {

            mIsUpdatedPhotoshareMode = true;
        }

        // CI-path
        reqVersion = FSFlashAirCommandType.GET_CIPATH.getSupportedVersion();
        version = getIntVersion();
        if (version >= reqVersion) {

            updateCiPath();
        } else {

            mIsUpdatedCiPath = true;
        }

        // 初回起動状態(Other系のバージョンで判断)
        reqVersion = FSFlashAirCommandType.OTHER_COMMAND.getSupportedVersion();
        // The startup item is gated on OTHER_COMMAND's version. updateStartupInfo then runs its
        // own check against FIRST_SETUP's version and throws if that one is not met.
        version = getIntVersion();
        if (version >= reqVersion) {

            updateStartupInfo();
        } else {

            mIsUpdatedStarupInfo = true;
        }
    }

    /**
     * 表示情報リフレッシュリクエスト.</br>
     *
     * 非同期呼び出し.
     *
     * 完了通知は行われない
     */
    protected static void onFlashAirConfigChanged() {

        // SSID
        int reqVersion = FSFlashAirCommandType.GET_SSID.getSupportedVersion();
        // Unlike updateFlashAriInfo, this clears no flags, so the getters keep returning the
        // values held now without waiting for these replies. It also asks for the SSID, which the
        // card-info round leaves to the Wi-Fi event.
        int version = getIntVersion();
        if (version >= reqVersion) {

            updateSsid();
        } else {

            mIsUpdatedSsid = true;
        }

        // WI-FIMODE
        reqVersion = FSFlashAirCommandType.GET_WIFI_MODE.getSupportedVersion();
        version = getIntVersion();
        if (version >= reqVersion) {

            updateWifiMode();
        } else {

            mIsUpdatedWifiMode = true;
        }

        // パスワード
        reqVersion = FSFlashAirCommandType.GET_WIFI_PASSWORD
                .getSupportedVersion();
        version = getIntVersion();
        if (version >= reqVersion) {

            updateWifiPassword();
        } else {

            mIsUpdatedPassword = true;
        }

        // PhotoShareMode
        reqVersion = FSFlashAirCommandType.GET_PHOTO_SHARE_MODE_STATUS
                .getSupportedVersion();
        version = getIntVersion();
        if (version >= reqVersion) {

            updatePhotoShareModeStatus();
        } else {

            mIsUpdatedPhotoshareMode = true;
        }

        // CI-path
        reqVersion = FSFlashAirCommandType.GET_CIPATH.getSupportedVersion();
        version = getIntVersion();
        if (version >= reqVersion) {

            updateCiPath();
        } else {

            mIsUpdatedCiPath = true;
        }

        // 初回起動状態(Other系のバージョンで判断)
        reqVersion = FSFlashAirCommandType.OTHER_COMMAND.getSupportedVersion();
        version = getIntVersion();
        if (version >= reqVersion) {

            updateStartupInfo();
        } else {

            mIsUpdatedStarupInfo = true;
        }

    }

    /**
     *
     * FlashAirの情報収集経過のチェック処理.
     *
     * @param  requestData リクエストデータ
     * @return true:完了/false:未完了
     *
     */
    protected static boolean isEndedAllInfoUpdate(
            FSRequestData requestData) {

        // Returns true only when the reply being handled is one of the five info commands and all
        // five flags are already set at that point.
        boolean result = false;

        // 情報収集コマンドの応答か判断
        boolean isEndedTimming = (
                requestData.cmdType
                        == FSFlashAirCommandType.GET_WIFI_PASSWORD
                        || requestData.cmdType
                        == FSFlashAirCommandType.GET_WIFI_MODE
                        || requestData.cmdType
                        == FSFlashAirCommandType.GET_PHOTO_SHARE_MODE_STATUS
                        || requestData.cmdType
                        == FSFlashAirCommandType.GET_CIPATH
                        || requestData.cmdType
                        == FSFlashAirCommandType.FIRST_SETUP
                );

        // 情報更新が既に行われているか判断
        boolean isEnded = (
                mIsUpdatedPassword
                && mIsUpdatedWifiMode
                && mIsUpdatedPhotoshareMode
                && mIsUpdatedCiPath
                && mIsUpdatedStarupInfo
                );

        // Example: with password, mode, share status and Ci path done, a FIRST_SETUP reply sets
        // the last flag and this returns true. A GET_SSID reply at that same moment would give
        // false, because GET_SSID is not in the list.
        if (isEndedTimming && isEnded) {
            result = true;
        }

        return result;
    }

    /**
     *
     * 前後の接続が同じFlashAirか判断.<br/>
     *
     * @return true:同じ/false:異なる
     *
     */
    protected static boolean isSameFlashAir() {

        // Both previous values must be non-null and equal to the current ones. The first
        // connection after start has null previous values, so it always counts as a different
        // card.
        boolean isSame = false;

        // bssidとcidの両方が前回と一致する場合に同一と判断
        // NPE対策
        if (
                mPrevBssid != null
                && mPrevBssid.equals(mBssid)
                && mPrevCid != null
                && mPrevCid.equals(mCid)
                ) {

            isSame = true;
        }

        return isSame;
    }

    /**
     * 保持情報のリセット.</br>
     *
     * 現在は何も行わない.
     *
     * @param status 変わった接続状態
     *
     */
    protected static void resetStoredInfo(
            FSFlashAirConnectionState status) {
    }

    /**
     *
     * FlashAirのバージョンを取得.
     *
     *
     * @return FlashAirバージョン(int)
     *
     */
    protected static int getIntVersion() {
        int versionNum;
        // A null version counts as 10000, the same number 1.00.00 gives, so before the first
        // GET_VERSION reply the guards run against that level.
        if (null == mVersion) {
            versionNum = 10000;
        } else {
            // 末尾7文字(例:2.00.03)から数値化
            String version = mVersion.substring(
                    mVersion.length() - 7).replace(".", "");
            // Example: text ending in 2.00.03 keeps those seven characters, drops the dots and
            // parses 20003. Text shorter than seven characters throws
            // StringIndexOutOfBoundsException, and a non-digit left after removing the dots throws
            // NumberFormatException.
            versionNum = Integer.parseInt(version);
        }
        return versionNum;
    }

    /**
     *
     * 登録されたリスナに通知を行う.
     * FlashAirに何らかの状態変化が有った場合.
     *
     */
    protected static void connectionStateNotify() {
        FSLog.d(mConnState);
        // Holding the class lock keeps two notifications from interleaving, so each listener
        // receives one state's calls together and in order.
        synchronized (FSFlashAirInfoProxy.class) {
            switch (mConnState) {
            // TEMP_DISCONNECTED falls through, so listeners get the same single status call for
            // both disconnected states.
            case TEMP_DISCONNECTED:
                // スルー
            case DISCONNECTED:
                for (FSFwNetworkStatusListener listener : mConnectionStateListener) {
                    listener.onChangedStatus(mConnState);
                }
                break;
            case CONNECTED:
                for (FSFwNetworkStatusListener listener : mConnectionStateListener) {
                    // The BSSID and cid go out before the status, so a listener reacting to
                    // CONNECTED already has the new values.
                    listener.onChangedBssid(mBssid);
                    listener.onChangedCid(mCid);
                    listener.onChangedStatus(mConnState);
                }

                // 接続完了時点のサーバ名を通常サーバ名として保持
                if (!mIsLabMode) {
                    // Only a name reached outside lab mode is kept as the normal name, which
                    // setCurrentServerName(null) returns to.
                    mNormalServerName = mServerName;
                }
                break;
            case TEMP_CONNECTED:
                for (FSFwNetworkStatusListener listener : mConnectionStateListener) {
                    // The host name goes out first, so a listener acting on TEMP_CONNECTED already
                    // knows which server to address.
                    listener.onChangedHostName(mServerName);
                    listener.onChangedStatus(mConnState);   // ホスト名通知後に状態を通知
                }
                break;
            default:
                // Reached only by a state value that has no case above.
                throw new UnsupportedOperationException(
                        "Unsupported for this connection state.");
            }
                // Every case that doesn't throw ends here. The notifier therefore hears each state
                // after the per-listener calls, still under the lock.
                FSFlashAirInfoProxyNotifier
                        .onFlashAirConnectionChanged(mConnState);
        }
    }

    /**
     * 仮切断状態へ移行.</br>
     *
     */
    protected static void tempDisconnectedState() {
        FSLog.d(mConnState);

        //情報をリセット
        resetStoredInfo(
                FSFlashAirConnectionState.TEMP_DISCONNECTED);

        // 仮切断状態に移行
        mConnState = FSFlashAirConnectionState.TEMP_DISCONNECTED;
        // The state is set before notifying, because connectionStateNotify reads mConnState to
        // choose what to send.
        connectionStateNotify();

    }

    /**
     * 切断状態へ移行.</br>
     *
     */
    protected static void disconnectedState() {
        // The receiver calls this when GET_VERSION fails during TEMP_CONNECTED. Unlike
        // wifiDisconnected, it keeps the BSSID, SSID and server name.
        FSLog.d(mConnState);

        //情報をリセット
        resetStoredInfo(FSFlashAirConnectionState.DISCONNECTED);

        // 切断状態に移行
        mConnState = FSFlashAirConnectionState.DISCONNECTED;
        connectionStateNotify();
    }

    /**
     * 仮接続状態へ移行.</br>
     *
     */
    protected static void tempConnectedState() {
        FSLog.d(mConnState);

        // 仮接続状態に移行
        mConnState = FSFlashAirConnectionState.TEMP_CONNECTED;
        // TEMP_CONNECTED is announced first, then the version is requested. Its reply moves on to
        // connectedState, and its failure while still TEMP_CONNECTED falls back to
        // disconnectedState.
        connectionStateNotify();

        // バージョンを取得
        updateVersion();
    }

    /**
     * 接続状態へ移行.</br>
     *
     */
    protected static void connectedState() {

        // バージョンを通知
        for (FSFwNetworkStatusListener listener : mConnectionStateListener) {
            // Every network listener receives the numeric version before the cid step begins,
            // whatever then happens with the cid.
            listener.onChangedVersion(getIntVersion());
        }

        // CIDを取得
        mIsUpdatedCid = false;
        int reqVersion = FSFlashAirCommandType.GET_CID.getSupportedVersion();
        int version = getIntVersion();
        if (version >= reqVersion) {

            // With GET_CID supported, the choice below is left to the GET_CID reply in the
            // receiver, which applies the same rule.
            updateCid();
        } else {

            mCid = TEMP_CID;
            // The flag is set at once because no cid request will be made for this card.
            mIsUpdatedCid = true;

            // CID取得に未対応のFlashAir
            // FlashAir情報を更新
            if (!isSameFlashAir() && !mIsLabMode
                    || mIsLabMode) {
                // Because && binds tighter than ||, this runs when lab mode is on or the card
                // differs from the previous one. The else branch is therefore reached only for the
                // same card outside lab mode.
                updateFlashAriInfo();
            } else if (isSameFlashAir()) {

                // 前回と同じFlashAirなら接続済みへ移行
                mConnState = FSFlashAirConnectionState.CONNECTED;
                // The same card skips gathering its info again and goes straight to CONNECTED with
                // the values kept from before.
                connectionStateNotify();
            }
        }
    }

    /**
     * 完了通知.
     *
     *
     * @param type
     *            リクエストタイプ
     * @param result
     *            結果
     * @param ownerRef
     *            オーナーリクエストで指定されたオブジェクトのWeakReference
     * @param callback
     *            オーナーリクエストで指定されたFSRequestData.Listener
     */
    protected static void completeNotify(
            FSRequestType type, String result
            , WeakReference<Object> ownerRef
            , FSRequestData.Listener callback) {
        if (null == type) {

            // The notifier is told which request finished by this type. Internal reads carry a
            // null type but are handled in their own cases and never come here.
            throw new NullPointerException(
                    "Type of request is null");
        }
        FSFlashAirInfoProxyNotifier.onComplete(
                type, result, ownerRef, callback);
    }

    /**
     * エラー通知.</br>
     *
     * @param type リクエストタイプ
     * @param error エラー情報
     *
     */
    protected static void errorNotify(FSRequestType type, FSError error) {
        // Same null rule as completeNotify; the error object is forwarded as received.
        if (null == type) {

            throw new NullPointerException(
                    "Request type is null.");
        }

        FSFlashAirInfoProxyNotifier.onError(type, error);
    }


    /**
     * QUERY制限時間経過判定.</br>
     *
     * @param startMsec 経過判定開始時刻(msec)
     *
     * @return true:経過/false:未経過
     *
     */
    protected static boolean isLimitOver(long startMsec) {
        boolean isLimitOver = false;
        long nowMsec = System.currentTimeMillis();

        // The comparison is strictly greater than: with a start of 5 000 ms, 15 000 ms is not yet
        // over and 15 001 ms is.
        if (nowMsec > (LIMIT_MSEC + startMsec)) {
            isLimitOver = true;
        }

        return isLimitOver;
    }


    /**
     *
     * ネットワークの環境変化を受信するReceiver.
     *
     */
    protected static class FSNetworkStatusReceiver implements FSNetworkStateManager.Listener {

        @Override
        public void onConnectionRestored(String ssid, String bssid, int ipAddress) {
            // Restored and changed connections go straight to wifiConnected, without the FlashAir
            // BSSID test that onConnected applies.
            wifiConnected(ssid, bssid, ipAddress);
        }

        @Override
        public void onConnectionChanged(String ssid, String bssid, int ipAddress) {
            wifiConnected(ssid, bssid, ipAddress);
        }

        @Override
        public void onConnected(String ssid, String bssid, int ipAddress) {
            FSLog.d();

            // BSSIDがFlashAirのものか判断
            if (!FSNetworkStateManager.isFlashAirBssid(bssid)) {

                // 接続状態をキャンセル
                wifiDisconnected();

            } else {

                // Only a BSSID that FSNetworkStateManager.isFlashAirBssid accepts reaches
                // wifiConnected; any other network is handled as a disconnection.
                wifiConnected(ssid, bssid, ipAddress);
            }
        }

        /**
         * Scan results and scan or connection errors change nothing here; the state follows
         * connects and disconnects only.
         */
        @Override
        public void onScanComplete(List<ScanResult> results) {
            // スルー
        }

        @Override
        public void onConnectionLost() {

            // Loss and an explicit disconnect share one path, so through this class listeners
            // cannot tell them apart.
            wifiDisconnected();
        }

        @Override
        public void onDisconnected() {

            wifiDisconnected();
        }

        @Override
        public void onScanError(FSNetworkStateManager.AttemptResult reason) {
            // スルー
        }

        @Override
        public void onConnectionError(String ssid, FSNetworkStateManager.AttemptResult reason) {
            // スルー
        }

        /**
         * Wifi接続時の処理.</br>
         *
         * @param ssid SSID
         * @param bssid BSSID
         * @param ipAddress iPAddress
         *
         */
        protected void wifiConnected(String ssid, String bssid, int ipAddress) {

            // Locks this receiver instance, so a connect and a disconnect on different threads
            // don't mix their field updates. The response receiver does not take this lock.
            synchronized (this) {
                // 前回予定分を消す
                FSFlashAirRequestManager.cancelType(
                        FSFlashAirCommandType.FSCommandGroup.GET_FLASHAIR_INFO);

                // Copies the current BSSID and cid into the previous-value fields before mBssid is
                // overwritten. isSameFlashAir later compares against these.
                mPrevBssid = mBssid;
                mPrevCid = mCid;
                // An address of 0 leaves mServerName as it was, and after a disconnect that value
                // is null.
                if (ipAddress != 0) {
                    // IPアドレス
                    mServerName = createServerName(ipAddress);
                }

                mBssid = FSTextUtility.formatBssidToHexStyle(bssid);
                mSsid = ssid;
                // These three values are known from the Wi-Fi event itself, so their getters stop
                // waiting. The version and the card info are still pending.
                mIsUpdatedSsid = true;
                mIsUpdatedServerName = true;
                mIsUpdatedBssid = true;

                // 仮接続状態に移行
                tempConnectedState();
            }
        }

        /**
         * Wifi切断時の処理.</br>
         *
         */
        protected void wifiDisconnected() {

            // Takes the same lock as wifiConnected.
            synchronized (this) {
                // 前回予定分を消す
                FSFlashAirRequestManager.cancelType(
                        FSFlashAirCommandType.FSCommandGroup.GET_FLASHAIR_INFO);

                // Saves the outgoing BSSID and cid as the previous values before mBssid is cleared
                // below.
                mPrevBssid = mBssid;
                mPrevCid = mCid;
                // 切断状態に移行
                mConnState =FSFlashAirConnectionState.DISCONNECTED;

                // The cid, version, password and other card info are kept; only the Wi-Fi-level
                // values are cleared.
                mBssid = null;
                mSsid = null;
                mServerName = null;
                connectionStateNotify();
            }
        }

        /**
         *
         * IPアドレス形成.
         *
         * @param int32IP 4バイトint型の数値
         *
         * @return IPアドレス文字列
         *
         */
        protected String createServerName(int int32IP) {
            // IPアドレス生成
            String ipString = String.format(
                    "%d.%d.%d.%d"
                    , int32IP & 0xff
                    , (int32IP >> 8) & 0xff
                    , (int32IP >> 16) & 0xff
                    , (int32IP >> 24) & 0xff
                    );

            return ipString;
        }
    }

    /**
     *
     * FlashAir情報を受信するReceiver.
     *
     */
    protected static class FSFwFlashAirInfoReceiver implements FSRequestManagerListener {

        /**
         * Progress is ignored; only final results and errors change state.
         */
        @Override
        public void onProgress(FSRequestData requestData, long length) {

            // スルー
        }

        @Override
        public void onComplete(FSRequestData requestData, String response) {

            // 結果NULLチェック
            if (null == response) {
                // A null response is turned into an error, so it follows the same path as a failed
                // request.
                FSError error = new FSError("",
                        FSError.ErrorLevel.ERROR, "Response from FlashAir is null");
                onError(requestData, error);

            } else {
                // Only commands in the info and settings groups are handled. Responses of any
                // other group are dropped here without notice.
                if (requestData.cmdType.getGroup()
                        == FSFlashAirCommandType.FSCommandGroup.GET_FLASHAIR_INFO
                        || requestData.cmdType.getGroup()
                        == FSFlashAirCommandType.FSCommandGroup.SET_FLASHAIR_INFO) {

                    switch (requestData.cmdType) {

                    case GET_SSID:
                        // ssid
                        mSsid = response;
                        // Each read stores its value before setting its flag, so a waiting getter
                        // that sees the flag also reads the new value.
                        mIsUpdatedSsid = true;
                        break;
                    case GET_WIFI_PASSWORD:
                        //password
                        mPassword = response;
                        mIsUpdatedPassword = true;
                        break;
                    case GET_VERSION:
                        // version
                        if (response.length() == 0) {
                            // FlashAir未接続
                            onError(
                                    requestData, new FSError(
                                            ""
                                            , FSError.ErrorLevel.ERROR
                                            , "No FlashAir connected"));
                            // An empty version reply is treated as no card. onError clears the
                            // version flag and, while TEMP_CONNECTED, drops to DISCONNECTED; the
                            // break skips the assignment below.
                            break;
                        }
                        mVersion = response;
                        mIsUpdatedVersion = true;
                        // The version must be stored before connectedState runs, because both
                        // connectedState and the cid step use getIntVersion.
                        connectedState();
                        break;
                    case GET_WIFI_MODE:
                        // wifi mode
                        mWifiMode = Integer.parseInt(response);
                        mIsUpdatedWifiMode = true;
                        break;
                    case GET_PHOTO_SHARE_MODE_STATUS:
                        // photoshare mode status
                        mPhotoShareMode = response.equals("SHAREMODE");
                        mIsUpdatedPhotoshareMode = true;
                        break;
                    case GET_CIPATH:
                        // Ci path
                        mCiPath = response;
                        mIsUpdatedCiPath = true;
                        break;
                    case GET_CID:
                        // cidは先頭32文字を使用
                        mCid = (response.length() > 32)
                                ? response.substring(0, 32) : response;
                        // Example: a 40-character reply keeps its first 32 characters; a shorter
                        // reply is kept whole.
                        mIsUpdatedCid = true;

                        // 前回と異なるFlashAirの場合はFlashAir情報を更新
                        if (!isSameFlashAir() && !mIsLabMode
                                || mIsLabMode) {

                            // Same rule as in connectedState. A new card or lab mode gathers the
                            // card info, while the same card outside lab mode goes straight to
                            // CONNECTED.
                            updateFlashAriInfo();

                        } else if (isSameFlashAir()) {

                            // 前回と同じFlashAirなら接続済みへ移行
                            FSLog.d();
                            mConnState = FSFlashAirConnectionState.CONNECTED;
                            connectionStateNotify();
                        }
                        break;
                    case FIRST_SETUP:
                        if (response == null || "".equals(response)) {
                            mIsFirstSetup = false;
                        }

                        // 「<!DOCTYPE html>」で始まらない場合は初回設定状態とみなす
                        String keyword = "<!DOCTYPE html>";
                        // An empty reply does not start with the keyword either, so it also leaves
                        // mIsFirstSetup true.
                        mIsFirstSetup = !response.startsWith(keyword);
                        mIsUpdatedStarupInfo = true;
                        break;
                    case SET_WEB_DAV_MODE_AND_TIMEZONE:
                    case SET_WEB_DAV_MODE:
                    case SET_AUTO_TIMEOUT:
                    case SET_APP_MODE:
                    case SET_BRIDGE_SSID_AND_PASSWORD:
                    case SET_SSID_AND_PASSWORD:
                        // The caller is told first. The settings refresh follows only for a
                        // success reply, compared ignoring case.
                        completeNotify(
                                requestData.reqType, response
                                , requestData.ownerRef, requestData.callback);
                        // 成功時は設定情報を再取得
                        if (0 == response.compareToIgnoreCase("success")) {
                            onFlashAirConfigChanged();
                        }
                        break;
                    case ENABLE_PHOTO_SHARE_MODE:
                    case DISABLE_PHOTO_SHARE_MODE:
                        completeNotify(
                                requestData.reqType, response
                                , requestData.ownerRef, requestData.callback);
                        // 成功時は設定情報を再取得
                        if (0 == response.compareToIgnoreCase("OK")) {
                            onFlashAirConfigChanged();
                        }
                        break;
                    case SET_MASTER_CODE:
                        // マスターコード変更はsuccess応答有
                        if (0 == response.compareToIgnoreCase("success")) {
                            // 初回設定が完了したことになる
                            mIsFirstSetup = false;
                            // No break follows, so control falls into default and the caller gets
                            // completeNotify with the raw reply whatever it was.
                            mIsUpdatedStarupInfo = true;
                        }
                        //スルー
                    default:
                        // その他のリクエストの結果通知
                        completeNotify(
                                requestData.reqType, response
                                , requestData.ownerRef, requestData.callback);
                        break;
                    }

                    // Checked after every handled reply, settings replies included. Only a reply
                    // that completes the five info items moves TEMP_CONNECTED to CONNECTED.
                    if (FSFlashAirConnectionState.TEMP_CONNECTED == mConnState) {
                        // 情報収集完了の確認
                        if (isEndedAllInfoUpdate(requestData)) {
                            FSLog.d();
                            mConnState = FSFlashAirConnectionState.CONNECTED;
                            connectionStateNotify();
                        }
                    }
                }

            }

        }

        @Override
        public void onError(FSRequestData requestData, FSError error) {
            // Same group filter as onComplete; errors for other groups are not reported from here.
            FSLog.d(requestData.cmdType);

            if (requestData.cmdType.getGroup()
                    == FSFlashAirCommandType.FSCommandGroup.GET_FLASHAIR_INFO
                    || requestData.cmdType.getGroup()
                    == FSFlashAirCommandType.FSCommandGroup.SET_FLASHAIR_INFO) {

                switch (requestData.cmdType) {

                case GET_SSID:
                    // ssid
                    mIsUpdatedSsid = false;
                    // Clearing a flag makes its getter wait again, until a new reply, a disconnect
                    // or the time limit.
                    break;
                case GET_WIFI_PASSWORD:
                    //password
                    mIsUpdatedPassword = false;
                    break;
                case GET_VERSION:
                    // version
                    mIsUpdatedVersion = false;

                    // 仮接続中なら切断状態へ移行
                    if (FSFlashAirConnectionState.TEMP_CONNECTED == mConnState) {
                        // A failed version read during TEMP_CONNECTED ends the attempt, because
                        // the cid step and the info round both depend on the version.
                        disconnectedState();
                    }
                    break;
                case GET_WIFI_MODE:
                    // wifi mode
                    mIsUpdatedWifiMode = false;
                    break;
                case GET_PHOTO_SHARE_MODE_STATUS:
                    // photoshare mode status
                    mIsUpdatedPhotoshareMode = false;
                    break;
                case GET_CIPATH:
                    // CIpath
                    mIsUpdatedCiPath = false;
                    break;
                case GET_CID:
                    mIsUpdatedCid = false;
                    break;
                case FIRST_SETUP:
                    mIsUpdatedStarupInfo = false;
                    break;

                default:
                    // その他のリクエストのエラー通知
                    errorNotify(requestData.reqType, error);
                    break;
                }

                // If the state is still TEMP_CONNECTED after the switch, listeners get
                // TEMP_CONNECTED again, together with the host name.
                if (FSFlashAirConnectionState.TEMP_CONNECTED == mConnState) {
                    // 内部情報を破棄して状態を通知
                    resetStoredInfo(FSFlashAirConnectionState.DISCONNECTED);
                    connectionStateNotify();
                }
            }

        }

    }



    /**
     *
     * 自動更新通知リスナ.
     *
     */
    protected class FSAutoReloadWatcherReceiver implements FSAutoReloadWatcherListener {

        /**
         * This inner class is not static, so each instance needs an enclosing proxy object. It
         * forwards the watcher's update to the notifier as a content change and alters no state
         * here.
         */
        @Override
        public void onFlashAirUpdate() {

            // 登録済みのListenerへ通知
            FSFlashAirInfoProxyNotifier.onContentsChanged();
        }

    }
}
