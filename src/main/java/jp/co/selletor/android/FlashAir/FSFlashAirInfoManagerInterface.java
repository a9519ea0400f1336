package jp.co.selletor.android.FlashAir;

import android.content.Context;

import jp.co.selletor.android.FlashAir.framework.FSFwCommon;
import jp.co.selletor.android.FlashAir.framework.FSRequestData;
import jp.co.selletor.android.FlashAir.utility.FSError;
import jp.co.selletor.android.FlashAir.utility.FSFlashAirConnectionState;
import jp.co.selletor.android.FlashAir.utility.FSRequestType;

/**
 * FlashAirInfo管理用のインターフェース
 * <br>
 * システムコード取り出し用などの呼び出しを行い、<br>
 * FSFlashAirInfoUiListenerで各種通知を発行するクラス。<br>
 */
public interface FSFlashAirInfoManagerInterface {

    /**
     * コールバックとして使用するインターフェース
     */
    interface OnSetMastercodeListener extends FSRequestData.Listener {
        /**
         * Called on the UI thread from the manager's SET_MASTER_CODE dispatch. This happens only
         * when a callback was supplied with the result and its owner reference is still alive. The
         * registered UI listener receives onSetMastercode first.
         */
        void onComplete(boolean isSuccessful);
        /**
         * The manager's onComplete dispatch delivers only onComplete to this listener. A request
         * failure does not reach this method through that path.
         */
        void onError(FSError error);
    }

    /**
     * インターネット接続可否の確認
     * @return 接続可能時:true, 接続不可時:false
     */
    public boolean isInternetAvailable();

    /**
     * FlashAir接続可否の確認
     * @return 接続可能時:true, 接続不可時:false
     */
    public boolean isFlashAirAvailable();

    /**
     * FlashAirの状態を取得する。<br>
     * <br>
     * @return FlashAirの状態
     */
    public FSFlashAirConnectionState getState();

    /**
     * マスターコードの設定
     * @param mastercode マスターコード
     */
    public void setMastercode(
            Context context,
            String mastercode,
            OnSetMastercodeListener listener);

    /**
     * マスターコードの削除
     * @param mastercode マスターコード
     */
    public void clearMastercode(String mastercode);

    /**
     * リクエストのキャンセルを行う。
     */
    public void cancelAll();

    /**
     * 登録済みSSIDを取得する。
     * @return SSID
     */
    public String getSsid();

    /**
     * 登録済みパスワードを取得する。
     * @return パスワード
     */
    public String getPassword();

    /**
     * 現在のログインサーバーを取得する。
     * @return ログインサーバーのアドレス
     */
    public String getCurrentServerName();

    /**
     * バージョン情報を取得する。
     * @return バージョン情報
     */
    public String getVersion();

    /**
     * FlashAirの動作モードを取得する。
     * @return FlashAirの動作モード
     */
    public int getAppMode();

    /**
     * 初回起動判定<br>
     * @return true:初回起動、false:初回起動ではない
     */
    public boolean isFirstSetup();

    /**
     * 個別識別番号(CID)の取得
     */
    public void getCid();

    /**
     * 空き容量情報の取得
     */
    public void getSpace();

    /**
     * 自動終了時間の取得
     */
    public void getAutoTimeout();

    /**
     * BSSIDの取得
     */
    public String getBssid();

    /**
     * フォトシェア機能が有効かどうか。
     * @return true: 有効, 無効:false
     */
    public boolean isPhotoShareEnabled();

    /**
     * プロトシェア機能でのSSIDを取得する。
     */
    public void getPhotoShareModeSsid();

    /**
     * 設定したブリッジ先のSSIDを取得する。
     * @param mastercode マスターコード
     */
    public void getBridgeSsid(String mastercode);

    /**
     * 設定したブリッジ先のパスワードを取得する。
     * @param mastercode マスターコード
     */
    public void getBridgePassword(String mastercode);

    /**
     * 登録されたブリッジ先のSSIDとパスワードを取得する。
     * @param mastercode マスターコード
     */
    public void getBridgeSsidAndPassword(String mastercode);

    /**
     * マスターコードを取得する。
     * @return マスターコード
     */
    public String getMastercode();

    /**
     * はウェブDAV機能が使用可能かどうかを取得する。
     */
    public void getWebDavMode();

    /**
     * タイムゾーンの設定を取得する。
     */
    public void getTimezone();

    /**
     * 現在のサーバー名を設定する。
     * @param currentServerName
     */
    public void setCurrentServerName(String currentServerName);

    /**
     * SSIDとパスワードを設定する。<br>
     * <br>
     * FlashAirが選択したり入力したりして取得したSSIDとパスワードを設定する。
     */
    public void setSsidAndPassword(String mastercode, String ssid, String password);

    /**
     * SSIDとパスワードを設定する。<br>
     * <br>
     * pass値を変更しない。<br>
     * FlashAirが選択したり入力したりして取得したSSIDを設定する。
     */
    public void setSsidAndPasswordNoModify(String mastercode, String ssid, String password);

    /**
     * ブリッジ先のSSIDとパスワードを設定する。
     * @param mastercode マスターコード
     */
    public void setBridgeSsidAndPassword(String mastercode, String bridgeSsid, String bridgePassword);

    /**
     * FlashAirの動作モードを設定する。
     * @param mastercode マスターコード
     * @param appMode FlashAirの動作モード
     */
    public void setAppMode(String mastercode, int appMode);

    /**
     * Flashairの自動終了間隔や、iPhone接続モードを設定する。
     * @param mastercode マスターコード
     * @param autoTimeout 自動終了時間
     */
    public void setAutoTimeout(String mastercode, int autoTimeout, int acceptFlag);

    /**
     * フォトシェアモードを有効化する。
     * @param ssid アクセス先SSID
     * @param bp BridgePassthrough
     */
    public void enablePhotoShareMode(String ssid, int bp);

    /**
     * スフォトシェアモードを無効化する。
     */
    public void disablePhotoShareMode();

    /**
     * ウェブDAV機能とタイムゾーンを設定する。
     * @param webDavMode ウェブDAV機能の設定
     * @param tz タイムゾーン
     */
    public void setWebDavModeAndTimezone(String mastercode, FSFwCommon.WebDavMode webDavMode, int tz);

    /**
     * ウェブDAV機能を設定する。
     * @param webDavMode ウェブDAV機能の設定
     */
    public void setWebDavMode(String mastercode, FSFwCommon.WebDavMode webDavMode);

    /**
     * 操作対象デバイスがコマンドをサポートしているか。
     * @param type サポートしているかどうかを確認したいコマンドの種類。
     * @return 対応状況
     */
    public boolean isSupported(FSRequestType type);

    /**
     * コントロールイメージファイルを指定するキーを取得。
     */
	public String getCiPath();

    /**
     * コントロールイメージファイルを指定するキーの取得を要求する。
     */
    public void getControlImageKey();

    /**
     * 自動更新を開始する。
     */
    public void startAutoReload();

    /**
     * 自動更新を停止する。
     */
    public void stopAutoReload();

}
