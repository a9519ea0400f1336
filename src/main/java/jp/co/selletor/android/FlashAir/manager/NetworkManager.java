/*
 * Manages the device's Wi-Fi for the app as a single enum instance: it scans access points and
 * filters them by BSSID prefix, joins secured or open networks, watches supplicant and
 * network-state broadcasts, and probes internet reachability. Below API 29, joins go through
 * WifiManager configurations and return their result at once. From API 29 they go through
 * ConnectivityManager.requestNetwork with a WifiNetworkSpecifier, return before the link exists,
 * and report success only by calling callConnectToNetwork on the activity given to
 * setWifiSateListener, so that setter must run first. bindToApplicationContext registers the state
 * receiver and the network callback that fills mCurrentWiFiNetwork, which checkWifiState and
 * isInternetAvailable depend on.
 */
package jp.co.selletor.android.FlashAir.manager;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import jp.co.selletor.android.FlashAir.FlashAirApplication;
import jp.co.selletor.android.FlashAir.R;
import jp.co.selletor.android.FlashAir.activity.MainActivity;
import jp.co.selletor.android.FlashAir.activity.MediaViewActivity;
import jp.co.selletor.android.FlashAir.activity.WalkThroughActivity;

/**
 * ネットワークに関するリソースを管理します
 *
 */
public enum NetworkManager {

    // シングルトンパターン
    INSTANCE;

    // ログ出力用タグ
    private static final String TAG = NetworkManager.class.getSimpleName();

    // 取得するURL
    private static final String CHECK_INTERNET_URL = "https://www.connectivity-check.example/";

    // Wi-Fiの優先度
    private static final Short WIFI_PRIORITY = 100;

    /** インターネット接続判定用短URL */
    private static final String CHECK_INTERNET_SHORT_URL = "www.connectivity-check.example";

    /** リダイレクト用HTTPステータスコード */
    private static final Short TEMPORARY_REDIRECT = 307;

    /** 接続タイムアウト時間 */
    private static final Short CONNECTION_TIMEOUT = 5 * 1000;

    /** 読み込みタイムアウト時間 */
    private static final Short READ_TIMEOUT = CONNECTION_TIMEOUT;

    /** スキャン中かを示すフラグ */
    private boolean mIsScanning = false;

    /** 処理を送ってくる元のActivity */
    private Activity mActivitySender;

    /** スキャン結果を受け取るリスナー */
    private ScanningNetworkListener mScanningNetworkListener;

    /** ステート変更を受け取るリスナー */
    private WifiStateListener mWifiStateListener;

    /** スキャン結果をFlashAirリスト - FlashAirList - を格納する変数 */
    private ArrayList<String> mFlashAirDeviceList;

    /** Wi-Fiスキャン タイプ - 通信スキャンタイプ: FLASHAIR, INTERNET - */
    private EnumDefinition.ScanningType mScanningType = EnumDefinition.ScanningType.FLASHAIR;

    /** FlashAirが利用可能かを示すフラグ */
    private boolean mIsFlashAirAvailable = false;

    /**  現在の接続SSID */
    private String mCurrentSSID = "";

    /** モバイル通信の有無 */
    private boolean mHaveMobileNetwork = false;

    // requestNetworkで取得したWi-Fiネットワーク
    private Network mCurrentWiFiNetwork;

    // requestNetworkが使えない端末かを示すフラグ
    private boolean mIsUnSupportRequestNet = false;

    // 接続先のWi-Fi確認用Network
    private Network mToConnectNetwork = null;

    // 接続要求で登録中のコールバック
    private ConnectivityManager.NetworkCallback mConnectNetworkCallback = null;

    // 接続完了したフラッシュエアのSSIDとパスワードを保持するメンバ変数
    private HashMap<String, String> mConnectedFaMap = new HashMap<>();

    // 端末のMACアドレスと接続先のBSSID(省略形)
    private String mDefaultMasterCode;
    /**
     * Filled by initBSSID with the connected access point's BSSID in the twelve-digit form from
     * formatToBssidShortStyle. It stays null until then, or when the BSSID matches neither
     * accepted pattern.
     */
    private String mBssid;

    // Wi-Fiのスキャン終了を受け取るレシーバー
    private final WifiScanReceiver mWifiReceiver = new WifiScanReceiver();

    /**
     * Holds the supplicant state from the previous broadcast, so a FOUR_WAY_HANDSHAKE followed by
     * DISCONNECTED can be recognised across two separate broadcasts.
     */
    private static SupplicantState mLastSupplicantState = SupplicantState.DISCONNECTED;

    // Wi-Fiの接続状態変化を受け取るレシーバー
    private final WifiStateReceiver mWifiStateReceiver = new WifiStateReceiver();

    /**
     * Filter for mWifiStateReceiver; the instance initializer below fills it before
     * bindToApplicationContext registers the receiver.
     */
    private final IntentFilter mIntentFilter = new IntentFilter();

    // インテントフィルター設定
    {
        // Both actions are needed: supplicant changes drive authentication-error detection, and
        // network-state changes drive the resumed and disconnected callbacks.
        mIntentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        mIntentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
    }

    // オープン接続かどうかを判定
    public boolean isOpenWifiNetwork(String ssid) {
        // Checks the last scan results, not saved configurations, so an SSID that the most recent
        // scan did not see is reported as not open.
        WifiManager manager = getWifiManager();
        if (manager == null) return false;
        List<ScanResult> scanResults = manager.getScanResults();
        if (scanResults == null) return false;
        for (ScanResult item:scanResults) {
            // Both SSIDs go through Utils.getCorrectlySSID before comparing. A matching entry that
            // is not open does not end the loop, so a later scan entry with the same SSID can
            // still return true.
            if (Utils.getCorrectlySSID(item.SSID).equals(Utils.getCorrectlySSID(ssid))) {
                Log.d(TAG, "isOpenWifiNetwork() ssid:" + ssid +", capabilities:" + item.capabilities);

                // Below API 29, open means capabilities is empty or exactly "[ESS]";
                // "[WPA2-PSK-CCMP][ESS]" therefore counts as secured. From API 29, the only test
                // is that the string contains "[ESS]".
                if (Build.VERSION.SDK_INT < 29) {
                    if (item.capabilities != null && (item.capabilities.length() == 0 || "[ESS]".equals(item.capabilities))) {
                        return true;
                    }
                }else{
                    if (item.capabilities != null && item.capabilities.contains("[ESS]")) {
                        return true;
                    }
                }
                
            }
        }
        // Also reached when no scan entry matches the SSID.
        return false;
    }

    /**
     * The map is keyed by SSID exactly as passed to connectToSecurityNetwork on API 29 and up.
     * This class only ever adds entries, so once true the result stays true for the life of the
     * process.
     */
    public boolean isExistConnectedFaMap(String ssid){
        return mConnectedFaMap.get(ssid) != null;
    }

    // 前回の接続要求を解除してから新しい接続要求を行う
    private void requestConnectNetwork(ConnectivityManager connectivityManager, NetworkRequest networkRequest,
                                       ConnectivityManager.NetworkCallback callback) {
        // Only one join request is tracked. The previous callback is unregistered so its
        // onAvailable cannot later bind the process to an older network.
        if (mConnectNetworkCallback != null) {
            try {
                // The system may already have dropped the callback, for example after
                // onUnavailable, in which case unregistering throws IllegalArgumentException; that
                // exception is ignored.
                connectivityManager.unregisterNetworkCallback(mConnectNetworkCallback);
            } catch (IllegalArgumentException e) {
                // onUnavailable後はシステム側で解除済み
            }
        }
        // The new callback is recorded only after requestNetwork returns, so if requestNetwork
        // throws, the old reference is kept.
        connectivityManager.requestNetwork(networkRequest, callback);
        mConnectNetworkCallback = callback;
    }

    /**
     * Wi-Fi状態のレシーバーを登録し、Wi-Fiネットワークを要求する
     */
    public void bindToApplicationContext() {

        // Wi-Fi状態取得のレシーバーを登録
        FlashAirApplication.getAppContext().registerReceiver(mWifiStateReceiver, mIntentFilter);

        // Below Lollipop there is no NetworkRequest API, so only the receiver is registered;
        // isSupportTransferOnlyWiFi returns false on these devices through its own version check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }

        // Without a ConnectivityManager, mCurrentWiFiNetwork stays null and mIsUnSupportRequestNet
        // stays false.
        ConnectivityManager  connectivityManager = (ConnectivityManager)FlashAirApplication.getInstance()
                .getSystemService( Context.CONNECTIVITY_SERVICE);
        if ( connectivityManager == null) {
            return;
        }

        // Any exception from building or issuing the request marks the device as unsupported. From
        // then on, checkWifiState skips its mCurrentWiFiNetwork requirement and
        // isInternetAvailable uses the default route.
        try {
            NetworkRequest.Builder networkRequest = new NetworkRequest.Builder();
            networkRequest.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            // This callback is never unregistered and has no onLost, so mCurrentWiFiNetwork is
            // cleared only by WifiStateReceiver on DISCONNECTED and is replaced on the next
            // onAvailable.
            connectivityManager.requestNetwork(networkRequest.build(), new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {

                    if (network != null) {
                        Logger.d(TAG, String.format("Changed to Wi-Fi network: %s", network.toString()));
                    }

                    mCurrentWiFiNetwork = network;
                }
            });
        } catch(Exception e) {
            mIsUnSupportRequestNet = true;
            Logger.d(TAG, "requestNetwork exception", e);
        }
    }

    /**
     * SSID一覧をスキャニングする
     */
    public void startScanning(EnumDefinition.ScanningType type) {
        // Reset so that only a completed INTERNET scan on a device with a phone radio and a ready
        // SIM sets this again.
        mHaveMobileNetwork = false;

        // Stored before scanning because WifiScanReceiver reads it to choose its filter, and
        // checkWifiState reads it afterwards.
        mScanningType = type;
        // Wi-Fi ON
        enableWifi();

        // Wi-Fi SSID スキャン開始
        getWifiManager().startScan();

        // Wi-Fiスキャン終了の受け取りレシーバー登録
        FlashAirApplication.getAppContext().registerReceiver(mWifiReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

        // スキャンスタートフラグ
        mIsScanning = true;

        // Must be non-null before the result broadcast arrives, because WifiScanReceiver clears
        // this list without a null check.
        mFlashAirDeviceList = new ArrayList<>();
    }


    /** Wi-Fiのスキャン終了したかの受け取りレシーバー */
    class WifiScanReceiver extends BroadcastReceiver {
        /**
         * Runs when scan results are available. It rebuilds mFlashAirDeviceList from them,
         * unregisters itself and hands the list to the scanning listener.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // スキャン結果
            List<ScanResult> results = getWifiManager().getScanResults();
            // With null results the receiver stays registered and mIsScanning stays true, so a
            // later result broadcast is still handled.
            if (results == null) return;

            // 初期化
            mFlashAirDeviceList.clear();

            // モバイル通信が可能ならリストに追加する
            if (mScanningType == EnumDefinition.ScanningType.INTERNET && hasMobileNetwork()) {
                // The mobile entry goes first, using the same string resource that isMobileNetwork
                // compares against.
                mHaveMobileNetwork = true;
                String mobileText = FlashAirApplication.getInstance().getString(R.string.net_connection_mobile);
                mFlashAirDeviceList.add(mobileText);
            }
            
            // Many access points can share one SSID, so the list is kept to unique SSIDs in scan
            // order.
            for (ScanResult scan : results) {
                String ssid = scan.SSID;

                // An SSID already in the list is skipped, and so is a blank one. Only added
                // entries block later ones: in a FLASHAIR scan, a non-matching access point seen
                // first does not stop a matching one with the same SSID from being added.
                if (mFlashAirDeviceList.contains(ssid) || ssid.isEmpty()) continue;

                // An INTERNET scan keeps only SSIDs whose BSSID fails the prefix test. A FLASHAIR
                // scan keeps only those that pass it.
                if (mScanningType != EnumDefinition.ScanningType.FLASHAIR) {
                    // BSSIDがFlashAirの場合は除外
                    if (!isFlashAirBssid(scan.BSSID)) {
                        mFlashAirDeviceList.add(ssid);
                    }
                } else {
                    // BSSIDがFlashAirの場合のSSIDはスキャン結果に含める
                    if (isFlashAirBssid(scan.BSSID)) {
                        mFlashAirDeviceList.add(ssid);
                    }
                }
            }

            // スキャン結果のレシーバーを解除
            FlashAirApplication.getAppContext().unregisterReceiver(mWifiReceiver);

            // スキャン中フラグを下ろす
            mIsScanning = false;

            // The receiver is already unregistered and the flag cleared, so with no listener the
            // results stay only in mFlashAirDeviceList.
            if (mScanningNetworkListener == null) return;

            // スキャン終わったリスナー呼び出し
            mScanningNetworkListener.onScanningComplete(mFlashAirDeviceList, mScanningType);
        }
    }

    // Wi-Fi経由のみの通信に対応しているか
    public boolean isSupportTransferOnlyWiFi() {
        // isInternetAvailable uses this to decide whether it can open its probe through
        // mCurrentWiFiNetwork.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !mIsUnSupportRequestNet;
    }

    /**
     * Wi-Fiに接続する
     * @param ssid
     * @param password
     * @return 接続が成功したかの成否
     */
    public boolean connectToWifi(String ssid, String password) {
        // The SSID is passed through Utils.getCorrectlySSID once here, so both connection paths
        // get the same form.
        ssid = Utils.getCorrectlySSID(ssid);

        // Below API 29 the open-or-secured choice depends on the last scan results. From API 29
        // the secured path is always taken, and it always returns false; the outcome arrives only
        // through callConnectToNetwork on the registered activity.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // オープン接続時の処理追加
            if (isOpenWifiNetwork(ssid)) {
                return  connectToOpenWifi(ssid);
            } else {
                return connectToSecurityNetwork(ssid, password);
            }
        } else {
            // 暗号化された接続先
            return connectToSecurityNetwork(ssid, password);
        }
    }

    // 暗号化されたWi-Fiに接続するメソッド
    private boolean connectToSecurityNetwork(String ssid, String password) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {

            // WifiManagerを取得
            WifiManager manager = getWifiManager();
            // Without a WifiManager nothing is disconnected and false is returned.
            if (manager == null) return false;

            // 接続を無効にする
            manager.disconnect();

            // 設定を生成
            WifiConfiguration wificonfig = new WifiConfiguration();
            // WifiConfiguration takes the SSID and passphrase wrapped in double quotes; for
            // example, SSID abc becomes "abc" with the quote characters included.
            wificonfig.SSID = "\"" + ssid + "\"";
            wificonfig.preSharedKey = "\"" + password + "\"";
            wificonfig.status = WifiConfiguration.Status.ENABLED;
            // The configuration allows both TKIP and CCMP ciphers, with WPA_PSK key management
            // over the RSN protocol.
            wificonfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            wificonfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            wificonfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            wificonfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            wificonfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            wificonfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            wificonfig.priority = WIFI_PRIORITY;

            // addNetwork returns -1 on failure, and the short-circuit then skips enableNetwork.
            // Passing true to enableNetwork asks the system to disable the other configured
            // networks.
            int networkID = manager.addNetwork(wificonfig);
            boolean success = networkID >= 0 && manager.enableNetwork(networkID, true);
            // mCurrentSSID is what WifiStateReceiver passes to removeNetwork when it detects an
            // authentication error.
            if (success) mCurrentSSID = Utils.getCorrectlySSID(ssid);
            return success;
        } else {
            // Android10の処理
            WifiNetworkSpecifier wifiNetworkSpecifier = new WifiNetworkSpecifier.Builder()
                    .setSsid(ssid)
                    .setWpa2Passphrase(password)
                    .build();
            // Requests a Wi-Fi transport that matches the specifier's SSID and WPA2 passphrase.
            // The callback below handles the result asynchronously.
            NetworkRequest networkRequest = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .setNetworkSpecifier(wifiNetworkSpecifier)
                    .build();
            final ConnectivityManager connectivityManager = (ConnectivityManager) FlashAirApplication.getAppContext().
                    getSystemService(Context.CONNECTIVITY_SERVICE);

            // This callback stays registered until the next requestConnectNetwork call replaces
            // it.
            requestConnectNetwork(connectivityManager, networkRequest, new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    super.onAvailable(network);

                    // bindProcessToNetwork sends this process's new sockets over the granted
                    // network. mToConnectNetwork is stored even when binding fails, and
                    // checkWifiState falls back to it when there is no active network.
                    boolean success = connectivityManager.bindProcessToNetwork(network);
                    mToConnectNetwork = network;
                    if (success) {
                        // 接続完了したSSIDを配列に格納
                        mConnectedFaMap.put(ssid, password);
                        // mActivitySender must already be set through setWifiSateListener. Class
                        // equality is exact, so a subclass of these activities, or any other
                        // activity, is not notified. MainActivity gets an extra true argument.
                        if (mActivitySender.getClass().equals(MainActivity.class)) {
                            Log.d(TAG, "callConnectToNetwork() in MainActivity from connectToSecurityNetwork().");
                            ((MainActivity)mActivitySender).callConnectToNetwork(ssid, true);
                        } else if (mActivitySender.getClass().equals(WalkThroughActivity.class)) {
                            Log.d(TAG, "callConnectToNetwork() in WalkThroughActivity from connectToSecurityNetwork().");
                            ((WalkThroughActivity)mActivitySender).callConnectToNetwork(ssid);
                        } else if (mActivitySender.getClass().equals(MediaViewActivity.class)) {
                            Log.d(TAG, "callConnectToNetwork() in MediaViewActivity from connectToSecurityNetwork().");
                            ((MediaViewActivity)mActivitySender).callConnectToNetwork(ssid);
                        }
                    }
                    Log.d(TAG, "onAvailable() in connectToSecurityNetwork().");
                }

                // onLosing, onLost and onUnavailable only log; none of them clears
                // mToConnectNetwork or the process binding.
                @Override
                public void onLosing(Network network, int maxMsToLive) {
                    super.onLosing(network, maxMsToLive);
                    Log.e(TAG, "onLosing");
                }

                @Override
                public void onLost(Network network) {
                    super.onLost(network);
                    Log.d(TAG, "losing active connection");
                }

                @Override
                public void onUnavailable() {
                    super.onUnavailable();
                    Log.d(TAG, "onUnavailable");
                }

            });

            // The request is still pending at this point, so false here never reports the outcome.
            return false;
        }
    }

    /**
     * ステートを変化させるイベントを受け取るレシーバー
     */
    class WifiStateReceiver extends BroadcastReceiver {
        /**
         * Shadows the outer TAG so this receiver's log lines carry its own class name.
         */
        private final String TAG = WifiStateReceiver.class.getSimpleName();

        @Override
        public void onReceive(Context context, Intent intent) {

            // インテントのアクション取得
            final String action = intent.getAction();

            // 接続情報を取得
            WifiInfo info = getWifiManager().getConnectionInfo();
            // Connection info is read before the action is checked; a broadcast with either value
            // null is ignored.
            if(info == null || action == null) return;

            // ステートが変わったかどうかの値取得
            if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                // 接続状態の取得
                NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                // Only CONNECTED and DISCONNECTED are acted on; any other state leaves everything
                // unchanged.
                if (networkInfo == null || networkInfo.getState() == null) return;
                switch (networkInfo.getState()) {
                    case CONNECTED:
                        // The application context is told about every connection, whatever the
                        // BSSID. The registered listener hears only about access points whose
                        // BSSID passes the prefix test.
                        Context context2 = FlashAirApplication.getAppContext();
                        if (context2 instanceof WifiStateListener) {
                            ((WifiStateListener)context2).onWifiResumed(info);
                        }

                        boolean isFlashAir = isFlashAirBssid(info.getBSSID());

                        if (isFlashAir && mWifiStateListener != null) {
                            mWifiStateListener.onWifiResumed(info);
                        }
                        break;
                    case DISCONNECTED:
                        Logger.d(TAG, "onReceive() WIFI - DISCONNECTED");
                        // Clearing both values makes checkWifiState return false on supporting
                        // devices until bindToApplicationContext's callback supplies a new
                        // network.
                        mIsFlashAirAvailable = false;
                        mCurrentWiFiNetwork = null;

                        // A return here has the same effect as the break, since nothing follows
                        // the switch.
                        if (mWifiStateListener == null) return;
                        mWifiStateListener.onWifiDisconnected();
                        break;
                }

            } else if(action.equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {

                // Wi-Fi認証エラーチェック
                int supl_error = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, -1);
                // Stays null when the broadcast has no new-state extra.
                SupplicantState state = null;

                if (intent.hasExtra(WifiManager.EXTRA_NEW_STATE)) {
                    state = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
                }

                // Two signals count as an authentication failure: an explicit supplicant error, or
                // a step from FOUR_WAY_HANDSHAKE straight to DISCONNECTED across two consecutive
                // broadcasts.
                if (
                        supl_error == WifiManager.ERROR_AUTHENTICATING
                                || (mLastSupplicantState == SupplicantState.FOUR_WAY_HANDSHAKE && state == SupplicantState.DISCONNECTED)

                ) {
                    // The error is acted on only when the current connection info shows
                    // DISCONNECTED or COMPLETED, not while an intermediate state is reported.
                    if (info.getSupplicantState() == SupplicantState.DISCONNECTED || info.getSupplicantState() == SupplicantState.COMPLETED) {
                        // 認証エラー 接続情報を削除してリスナーに通知する
                        removeNetwork(mCurrentSSID);
                        if (mWifiStateListener != null) {
                            mWifiStateListener.onWifiAuthenticationError(true);
                        }
                    }
                }
                // A null state is stored as well, which breaks the handshake chain for the next
                // broadcast.
                mLastSupplicantState = state;
            }
        }
    }

    /**
     * Wi-Fiの状態を確認し、FlashAirフラグを立てる
     * @return Wi-Fi接続状態
     */
    public boolean checkWifiState(String ssid) {

        // Below API 29 the check uses getActiveNetworkInfo; from API 29 it uses getActiveNetwork
        // and its capabilities. Both paths then apply the same SSID and BSSID rules.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {

            // ConnectivityManager接続管理クラスを取得
            ConnectivityManager mng = (ConnectivityManager) FlashAirApplication.getAppContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo info = null;
            if (mng != null) {
                info = mng.getActiveNetworkInfo();
            }

            // The active network must be connected and the current Wi-Fi SSID must match the
            // requested one.
            if (info != null && info.getState() == NetworkInfo.State.CONNECTED && isCurrentConnectedWiFi(ssid)) {
                // 実際に繋がったwifiを取得
                WifiInfo wifiConnected = getConnectedWifiInfo();

                // getConnectedWifiInfo returns null unless association is complete and an IP
                // address is assigned.
                if (wifiConnected != null) {
                    // FlashAirスキャン中、またはFlashAirのBSSIDの場合
                    if (mScanningType == EnumDefinition.ScanningType.FLASHAIR || isFlashAirBssid(wifiConnected.getBSSID())) {

                        // requestNetwork対応端末ではWi-Fiネットワーク取得済みかを確認
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !mIsUnSupportRequestNet) {
                            // On devices where requestNetwork works, the connection is reported as
                            // not ready until the network callback has delivered a Wi-Fi network,
                            // because isInternetAvailable binds through it.
                            if (mCurrentWiFiNetwork == null) {
                                Logger.d(TAG, "checkWifiState() mCurrentWiFiNetwork is null");
                                return false;
                            }
                        }

                        // The flag is set only for a FLASHAIR scan or a matching BSSID. It is
                        // never cleared here, only by the DISCONNECTED broadcast.
                        mIsFlashAirAvailable = true;
                    }
                    // During an INTERNET scan with a non-matching BSSID this still returns true
                    // and leaves the flag untouched.
                    return true;
                }
            }

            return false;
        } else {

            ConnectivityManager mng = (ConnectivityManager) FlashAirApplication.getAppContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            if (mng != null) {
                // When there is no active network, the network from the last join request is used,
                // if there is one.
                Network network = mng.getActiveNetwork();

                // アクティブなネットワークがない場合は接続要求で得たネットワークを使う
                if (null == network) {
                    if (mToConnectNetwork != null){
                        network = mToConnectNetwork;
                    }
                }

                NetworkCapabilities networkCapabilities = mng.getNetworkCapabilities(network);

                boolean isVaildNet = false;
                if (networkCapabilities != null){

                    // Wi-Fi, cellular or Ethernet transport is accepted here; the SSID check that
                    // follows is what ties the result to the wanted Wi-Fi network.
                    if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                            || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                            || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                    ) {
                        isVaildNet = true;
                    }
                }

                if (isVaildNet && isCurrentConnectedWiFi(ssid)) {

                    // 実際に繋がったwifiを取得
                    WifiInfo wifiConnected = getConnectedWifiInfo();
                    // Unlike the older branch, a missing connection info ends the check at once
                    // with false.
                    if (wifiConnected == null)  return false;
                    if (mScanningType == EnumDefinition.ScanningType.FLASHAIR || isFlashAirBssid(wifiConnected.getBSSID())) {

                        // requestNetwork対応端末ではWi-Fiネットワーク取得済みかを確認
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !mIsUnSupportRequestNet) {
                            if (mCurrentWiFiNetwork == null) {
                                Logger.d(TAG, "checkWifiState() mCurrentWiFiNetwork is null");
                                return false;
                            }
                        }

                        mIsFlashAirAvailable = true;
                    }
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * 現在の繋がっているのが目的のWi-Fiかを判断
     * @return wifiの接続先判定結果
     */
    public boolean isCurrentConnectedWiFi(String ssid) {

        // 接続先のwifi情報を取得
        WifiInfo info = getConnectedWifiInfo();
        // A null SSID gives false before any comparison; otherwise both SSIDs pass through
        // Utils.getCorrectlySSID.
        if (info == null || ssid == null) return false;

        // 現在接続しているSSIDが比較対象となるSSIDと同じであるかを判定します。
        return Utils.getCorrectlySSID(info.getSSID()).equals(Utils.getCorrectlySSID(ssid));
    }


    /**
     * FlashAir一覧を取得できる状況かチェック用メソッド
     * @return FlashAir一覧を取得できるかどうかの成否
     */
    public boolean isFlashAirAvailable() {
        // Set by checkWifiState and cleared by the DISCONNECTED broadcast.
        return mIsFlashAirAvailable;
    }

    /**
     * 設定済みネットワークからSSIDに対応するconfigを取得する。
     * @param ssid 対象のFlashAir
     * @return 見つかった設定。見つからない場合はnull
     */
    public WifiConfiguration getSavedWifiConfig(String ssid) {
        WifiManager manager = getWifiManager();
        if (manager == null) return null;
        ssid = Utils.getCorrectlySSID(ssid);

        // getConfiguredNetworks can return null or an empty list; both give null.
        List<WifiConfiguration> networks = manager.getConfiguredNetworks();
        if (networks != null && networks.size() > 0) {

            // リストを逆順にして検索する
            Collections.reverse(networks);

            for (WifiConfiguration config:networks) {
                if (config != null && Utils.getCorrectlySSID(config.SSID).equals(ssid)) {
                    return config;
                }
            }
        }

        return null;
    }

    /**
     * 設定済みネットワークの削除
     * @param ssid 削除対象のSSID
     */
    public void removeNetwork(String ssid) {
        WifiManager manager = getWifiManager();
        if (manager == null) return;

        ssid = Utils.getCorrectlySSID(ssid);

        List<WifiConfiguration> networks = manager.getConfiguredNetworks();
        if (networks != null) {
            for (WifiConfiguration config:networks) {
                if (config != null && Utils.getCorrectlySSID(config.SSID).equals(ssid)) {
                    // Only the first configuration with a matching SSID is removed; the break
                    // stops the search.
                    removeNetwork(config.networkId);
                    break;
                }
            }
        }
    }

    /**
     * 設定済みネットワークを削除
     * @param networkId 削除対象のnetwork id
     * @return 削除の成否
     */
    public boolean removeNetwork(int networkId) {
        // A negative ID is rejected without calling WifiManager, and a null manager gives false.
        return networkId >= 0 && (getWifiManager() != null && getWifiManager().removeNetwork(networkId));
    }

    /**
     * configから、Wi-Fiに接続する
     * @param config AP設定
     * @return ステータスコード
     */
    public ConnectionResult connectToSavedConfiguration(WifiConfiguration config) {
        WifiManager manager = getWifiManager();
        if (manager == null) return ConnectionResult.ERROR;

        boolean success = false;

        // オープン接続
        // オープン接続はSSIDを指定して接続しなおし
        if (isOpenWifiNetwork(config.SSID)) {
            removeNetwork(config.networkId);
            success = connectToOpenWifi(config.SSID);
            return success ? ConnectionResult.SUCCESS:ConnectionResult.ERROR;
        }

        // 接続
        if (config.preSharedKey == null) {
            // With no stored key, the join goes through connectToWifi with an empty password. If
            // that fails, the saved configuration is deleted.
            success = connectToWifi(config.SSID, "");
            if (!success) removeNetwork(config.networkId);
        } else {
            try {

                // 接続を無効化
                manager.disconnect();

                // 保存済みconfigを有効化
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // From Lollipop on, enableNetwork(String) is used, which also turns Wi-Fi on
                    // and disables every other profile.
                    success = enableNetwork(config.SSID);
                } else {
                    success = manager.enableNetwork(config.networkId, true);
                }

                // The early ERROR return means success can only be false at the final line when it
                // comes from the no-key path.
                if (!success) return ConnectionResult.ERROR;

                // ネットワークを再接続
                manager.reconnect();
                // Recorded so that an authentication error from this join removes the right
                // configuration.
                mCurrentSSID = Utils.getCorrectlySSID(config.SSID);

            } catch (Exception e) {
                return ConnectionResult.ERROR;
            }
        }

        // For example, a failed no-key join gives AUTHENTICATION_ERROR, and every successful join
        // gives SUCCESS; ALREADY_CONNECTED is never returned here.
        return success ? ConnectionResult.SUCCESS : ConnectionResult.AUTHENTICATION_ERROR;
    }

    /**
     * 指定したネットワークを有効にし、他のプロファイルを無効にする
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private boolean enableNetwork(String ssid) {
        
        // result stays false when no configuration matches the SSID.
        boolean result = false;

        // Nothing is enabled when the request to turn Wi-Fi on returns false.
        if (!enableWifi()) return false;

        WifiManager manager = getWifiManager();
        List<WifiConfiguration> configs = manager.getConfiguredNetworks();
        for (WifiConfiguration config : configs) {
            // config.SSID is compared with ssid as given, without normalisation, so the caller
            // must pass the SSID in the same quoted form the configuration stores. If several
            // configurations match, the result of the last one is returned.
            if (config.SSID.equals(ssid)){
                result = manager.enableNetwork(config.networkId, true);
            } else {
                // Every non-matching profile is disabled, so it cannot be chosen instead of the
                // wanted one.
                manager.disableNetwork(config.networkId);
            }
        }

        // ネットワークを再接続
        manager.reconnect();

        // reconnect is called whatever the result, so the returned value reflects only
        // enableNetwork.
        return result;
    }

    /**
     * Wi-Fiの接続結果のステータス
     */
    public static enum ConnectionResult {
        /** 接続成功 */
        SUCCESS,
        /** 接続エラー */
        ERROR,
        /** すでに接続済み */
        ALREADY_CONNECTED,
        /** Wi-Fiの認証エラー */
        AUTHENTICATION_ERROR
    }

    /**
     * Receives connection events from WifiStateReceiver. The object passed to setWifiSateListener
     * is also cast to Activity, so it must be one.
     */
    public static interface WifiStateListener {
        public void onWifiResumed(WifiInfo info);
        public void onWifiDisconnected();
        public void onWifiAuthenticationError(boolean needSetConfig);
    }

    /**
     * Called once per completed scan with the filtered SSID list and the scan type used.
     */
    public static interface ScanningNetworkListener {
        public void onScanningComplete(ArrayList<String> deviceList, EnumDefinition.ScanningType type);
    }

    public WifiManager getWifiManager() {
        // Looked up again on each call through the application context rather than cached.
        return (WifiManager)FlashAirApplication.getAppContext().getSystemService(Context.WIFI_SERVICE);
    }

    public void setWifiSateListener(WifiStateListener listener) {
        mWifiStateListener = listener;
        // The cast throws ClassCastException if the listener is not an Activity. Passing null
        // clears both fields.
        mActivitySender = (Activity)listener;
    }

    public void setScanningNetworkListener(ScanningNetworkListener listener) {
        mScanningNetworkListener = listener;
    }

    /**
     * The test is a case-sensitive prefix match against each entry of
     * Constant.FLASH_AIR_BSSID_PREFIXES; a null BSSID returns false.
     */
    public boolean isFlashAirBssid(String bssid) {
        if (bssid != null) {
            for (String prefixes : Constant.FLASH_AIR_BSSID_PREFIXES) {
                if (bssid.startsWith(prefixes)){
                    return true;
                }
            }
        }
        return false;
    }


    private boolean hasMobileNetwork() {
        // Mobile data counts as available only when a phone radio exists and the SIM state is
        // READY.
        TelephonyManager tm = (TelephonyManager) FlashAirApplication.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
        return (tm != null)
                && (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
                && (tm.getSimState() == TelephonyManager.SIM_STATE_READY);
    }

    public boolean isInternetAvailable(boolean isWiFiNetwork) {
        boolean isReachable = false;
        HttpURLConnection conn = null;
        try {
            URL url = new URL(CHECK_INTERNET_URL);
            // When a Wi-Fi check is asked for and supported, the probe opens through
            // mCurrentWiFiNetwork so it does not leave over another network. If the network is
            // null or opening fails, the default route is used below.
            if (isWiFiNetwork && isSupportTransferOnlyWiFi()) {
                try {
                    if (mCurrentWiFiNetwork != null) {
                        conn = (HttpURLConnection) mCurrentWiFiNetwork.openConnection(url);
                    }
                } catch(IOException e) {
                    Logger.e(TAG, e.getMessage(), e);
                }
            }

            if (conn == null) conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(CONNECTION_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            // Redirects are not followed, so a 307 response and its Location header can be
            // inspected.
            conn.setInstanceFollowRedirects(false);
            // A 200 response counts as reachable. A 307 counts only if its Location contains
            // CHECK_INTERNET_SHORT_URL; any other code, such as 302, does not.
            int responseCode = conn.getResponseCode();
            // HTTPステータスコード307の場合、リダイレクト先が確認用ホストであれば接続可能とみなす
            if (responseCode == HttpURLConnection.HTTP_OK
                    || (responseCode == TEMPORARY_REDIRECT
                    && conn.getHeaderField("Location").indexOf(CHECK_INTERNET_SHORT_URL) != -1)) {
                isReachable = true;
            }
        } catch (IOException e) {
            // A timeout after the five-second connect or read limit lands here as an IOException
            // and gives false.
            isReachable = false;
        } finally {
            // The connection is released on every path, including failures.
            if (conn != null) conn.disconnect();
        }
        return isReachable;
    }

    public String getCardBSSID() {
        // Null until initBSSID succeeds.
        return mBssid;
    }

    /**
     * 渡された文字列がBSSIDの省略形かを確認する
     */
    public boolean isBssidShortStyle(String bssid) {

        // BSSIDの省略形は12文字（' : ' は含まれない）
        return bssid.matches("^[0-9a-f]{12}$");

    }

    /**
     * 渡された文字列がBSSIDのフルパスかを確認する
     */
    public boolean isBssidFullStyle(String bssid) {

        // BSSIDのフルパスは[xx:xx:xx:xx:xx:xx]の括り（' : 'も含まれる）
        return bssid.matches("^[0-9a-f]{2}:[0-9a-f]{2}:[0-9a-f]{2}:[0-9a-f]{2}:[0-9a-f]{2}:[0-9a-f]{2}$");

    }

    /**
     * 渡された文字列をフラッシュエアで使用されるBSSIDの省略形に変換する
     */
    public String formatToBssidShortStyle(String bssid) {
        // A null BSSID returns null before the patterns are tried.
        if (bssid == null) return null;

        // The input is lowercased with a fixed locale so that uppercase hex digits still match the
        // lowercase patterns. For example, "a0:b1:c2:d3:e4:f5" matches the full form and comes
        // back as "a0b1c2d3e4f5".
        String lowerBssid = bssid.toLowerCase(Locale.ENGLISH);

        // 省略形のBSSIDの場合
        if (isBssidShortStyle(lowerBssid)) return lowerBssid;

        // フルパスのBSSIDの場合
        if (isBssidFullStyle(lowerBssid)) return bssid.replace(":", "");

        // Anything else, such as a dash-separated address, gives null.
        return null;

    }

    public boolean initBSSID() {
        // getWifiManager is not null-checked here.
        WifiInfo info = getWifiManager().getConnectionInfo();
        if (info != null) {
            mBssid = formatToBssidShortStyle(info.getBSSID());
            mDefaultMasterCode = formatToBssidShortStyle(info.getMacAddress());
        }

        // Returns true only when both the BSSID and the MAC address converted.
        return mBssid != null && mDefaultMasterCode != null;
    }

    public boolean disableWifi() {
        return getWifiManager().setWifiEnabled(false);
    }

    public boolean enableWifi() {
        return getWifiManager().setWifiEnabled(true);
    }

    public boolean isWifiEnable() {
        return getWifiManager().isWifiEnabled();
    }



    public WifiInfo getConnectedWifiInfo() {
        WifiManager manager = getWifiManager();
        if (manager == null) return null;

        WifiInfo info = manager.getConnectionInfo();
        // A connection counts only when info exists, a BSSID is present, the supplicant state is
        // COMPLETED and the IP address is not 0, since 0 means no address has been assigned.
        return info == null || info.getBSSID() == null || info.getSupplicantState() != SupplicantState.COMPLETED || info.getIpAddress() == 0 ? null : info;
    }

    public boolean restoreWifiSetting(WifiSetting setting) {
        // A null setting means there is nothing to restore, so true is returned.
        if (setting == null) return true;

        WifiManager manager = getWifiManager();
        WifiInfo info = getConnectedWifiInfo();
        if (setting.isEnabled()) {
            // A network ID of -1 records that Wi-Fi was on but not connected, so the current
            // connection is dropped.
            if (setting.getNetworkId() == -1) {
                return manager.disconnect();
            } else {
                // The saved network is re-enabled only when the device is not already on its
                // BSSID.
                if (info == null || !setting.getBssid().equals(info.getBSSID())) {
                    return manager.enableNetwork(setting.getNetworkId(), true);
                }
                return true;
            }
        } else {
            return disableWifi();
        }
    }

    public WifiSetting getWifiSetting() {
        // Takes the snapshot that restoreWifiSetting later applies: Wi-Fi off, on but not
        // connected (ID -1), or on with the connected network's ID, SSID and BSSID.
        if (!isWifiEnable()) return new WifiSetting(false,-1, null, null);

        WifiInfo info = getConnectedWifiInfo();
        return info == null ? new WifiSetting(true,-1, null, null) : new WifiSetting(true, info.getNetworkId(), info.getSSID(), info.getBSSID());
    }

    public String getDefaultMasterCode() {
        return mDefaultMasterCode;
    }

    public void disconnect() {
        getWifiManager().disconnect();
    }

    /**
     * Cancels any scan in progress and detaches both listeners; mActivitySender is left as it was.
     */
    public void reset() {

        // Wi-Fiスキャンの終了
        stopScanningNetwork();

        mWifiStateListener = null;
        mScanningNetworkListener = null;
    }

    // Wi-Fiをスキャン中の場合はレシーバーを解除する
    public void stopScanningNetwork() {
        // Guarded by the flag because unregistering a receiver that is not registered throws
        // IllegalArgumentException.
        if (mIsScanning){
            FlashAirApplication.getAppContext().unregisterReceiver(mWifiReceiver);
            mIsScanning = false;

        }
    }

    // モバイルデータON/OFF切替メソッド setMobileDataEnabled
    public void setMobileDataEnabled(boolean enabled) {
        // Uses reflection to read the ConnectivityManager's private mService field and call its
        // setMobileDataEnabled(boolean). Any exception, including a missing field or method, is
        // ignored.
        try {
            final ConnectivityManager conman =
                    (ConnectivityManager) FlashAirApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);

            if ( conman == null ) {
                return;
            }

            final Class conmanClass = Class.forName(conman.getClass().getName());
            final Field iConnectivityManagerField = conmanClass.getDeclaredField("mService");
            iConnectivityManagerField.setAccessible(true);
            final Object iConnectivityManager = iConnectivityManagerField.get(conman);
            final Class iConnectivityManagerClass =
                    Class.forName(iConnectivityManager.getClass().getName());
            final Method setMobileDataEnabledMethod = iConnectivityManagerClass
                    .getDeclaredMethod("setMobileDataEnabled", Boolean.TYPE);
            setMobileDataEnabledMethod.setAccessible(true);
            setMobileDataEnabledMethod.invoke(iConnectivityManager, enabled);
        } catch ( Exception e ) {
            // 切替に失敗した場合は何もしない
        }
    }

    public boolean isMobileNetwork(String ssid) {
        String mobileText = FlashAirApplication.getInstance().getString(R.string.net_connection_mobile);
        // True only when the SSID equals the mobile label and the last INTERNET scan added that
        // entry.
        return mobileText.equals(ssid) && mHaveMobileNetwork;
    }

    // オープン接続用のWi-Fi接続メソッド
    public boolean connectToOpenWifi(String ssid) {
        // Below API 29, an open configuration is added and enabled at once; from API 29, the
        // request reuses the password that a previous secured join stored.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            boolean isSuccess;

            WifiManager manager = getWifiManager();
            if (manager == null) return false;

            String correctlySSID = Utils.getCorrectlySSID(ssid);

            // 接続を無効にする
            manager.disconnect();

            // 設定を生成
            WifiConfiguration wificonfig = new WifiConfiguration();
            // The SSID is quoted, and key management NONE marks the configuration as open.
            wificonfig.SSID = "\"" + correctlySSID + "\"";
            wificonfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

            int networkID = manager.addNetwork(wificonfig);
            // An ID of -1 from addNetwork skips enableNetwork and returns false.
            isSuccess = networkID >= 0 && manager.enableNetwork(networkID, true);
            if (isSuccess) mCurrentSSID = correctlySSID;

            return isSuccess;
        } else {

            // From API 29 this returns true whether or not a request is made; the real outcome
            // arrives only through callConnectToNetwork.
            boolean isSuccess = true;

            // The lookup uses ssid as passed, without Utils.getCorrectlySSID, so it must match the
            // key that connectToSecurityNetwork stored.
            String password = mConnectedFaMap.get(ssid);
            if (password == null) {
                // 接続済みのパスワードがない場合は接続要求を行わない
                return isSuccess;
            }

            WifiNetworkSpecifier wifiNetworkSpecifier = new WifiNetworkSpecifier.Builder()
                    .setSsid(ssid)
                    .setWpa2Passphrase(password)
                    .build();
            NetworkRequest networkRequest = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .setNetworkSpecifier(wifiNetworkSpecifier)
                    .build();

            final ConnectivityManager connectivityManager = (ConnectivityManager) FlashAirApplication.getAppContext().
                    getSystemService(Context.CONNECTIVITY_SERVICE);

            // Replaces any pending join request, so only this SSID's callback can bind the
            // process.
            requestConnectNetwork(connectivityManager, networkRequest, new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    super.onAvailable(network);

                    boolean success = connectivityManager.bindProcessToNetwork(network);
                    mToConnectNetwork = network;

                    // The same activity dispatch as the secured path, except that mConnectedFaMap
                    // is not updated here.
                    if (success) {
                        if (mActivitySender.getClass().equals(MainActivity.class)) {
                            Log.d(TAG, "callConnectToNetwork() in MainActivity from connectToSecurityNetwork().");
                            ((MainActivity)mActivitySender).callConnectToNetwork(ssid, true);
                        } else if (mActivitySender.getClass().equals(WalkThroughActivity.class)) {
                            Log.d(TAG, "callConnectToNetwork() in WalkThroughActivity from connectToSecurityNetwork().");
                            ((WalkThroughActivity)mActivitySender).callConnectToNetwork(ssid);
                        } else if (mActivitySender.getClass().equals(MediaViewActivity.class)) {
                            Log.d(TAG, "callConnectToNetwork() in MediaViewActivity from connectToSecurityNetwork().");
                            ((MediaViewActivity)mActivitySender).callConnectToNetwork(ssid);
                        }

                    }
                    Log.d(TAG, "onAvailable() in connectToSecurityNetwork().");

                }

                @Override
                public void onLosing(Network network, int maxMsToLive) {
                    super.onLosing(network, maxMsToLive);
                    Log.e(TAG, "onLosing");
                }

                @Override
                public void onLost(Network network) {
                    super.onLost(network);
                    Log.d(TAG, "losing active connection");
                }

                @Override
                public void onUnavailable() {
                    super.onUnavailable();
                    Log.d(TAG, "onUnavailable");
                }
            });

            // Still true here, because the request above has only been queued.
            return isSuccess;
        }
    }

    public boolean isHaveMobileNetwork() {
        // Set only by WifiScanReceiver during an INTERNET scan, and reset at the start of each
        // scan.
        return mHaveMobileNetwork;
    }

    public boolean isFlashAirWiFiConnected() {

        WifiInfo connectedWifiInfo = getConnectedWifiInfo();

        // Requires a completed connection with an IP address and a BSSID that passes the prefix
        // test.
        return connectedWifiInfo != null
                && connectedWifiInfo.getBSSID() != null
                && isFlashAirBssid(connectedWifiInfo.getBSSID());
    }

    public Network getCurrentWiFiNetwork() {
        // Null until bindToApplicationContext's callback fires, and null again after a
        // DISCONNECTED broadcast.
        return mCurrentWiFiNetwork;
    }
}
