package jp.co.selletor.android.FlashAir;

import jp.co.selletor.android.FlashAir.framework.FSFwCommon;
import jp.co.selletor.android.FlashAir.utility.FSError;
import jp.co.selletor.android.FlashAir.utility.FSFlashAirConnectionState;
import jp.co.selletor.android.FlashAir.utility.FSRequestType;

/**
 * カードコマンド用のコールバック
 *
 */
public interface FSFlashAirInfoUiListener {

    /**
     * FlashAirの接続と切断を通知するコールバック
     * @param state 発行した処理の結果
     */
    public void onFlashAirConnectionChanged(FSFlashAirConnectionState state);

    /**
     * FlashAirのコンテンツが変更されたことを通知するコールバック
     */
    public void onContentsChanged();

    /**
     * 設定したブリッジ先のＳＳＩＤを取得するコールバック
     * @param bridgeSsid ブリッジ先のＳＳＩＤ
     */
    public void onGetBridgeSsid(String bridgeSsid);

    /**
     * 設定したブリッジ先のパスワードを取得するコールバック
     * @param password ブリッジ先のパスワード
     */
    public void onGetBridgePassword(String password);

    /**
     * 設定したブリッジ先のＳＳＩＤとパスワードを取得するコールバック
     * @param bridgeSsid ブリッジ先のＳＳＩＤ
     * @param password ブリッジ先のパスワード
     */
    public void onGetBridgeSsidAndPassword(String bridgeSsid, String password);

    /**
     * ブリッジ先のＳＳＩＤとパスワードを設定したことを通知するコールバック
     * @param ret 発行した処理の結果 true:成功 false:失敗
     */
    public void onSetBridgeSsidAndPassword(boolean ret);

    /**
     * ウェブDAV機能とタイムゾーンが設定されたかどうかを通知するコールバック。
     * @param flg 結果
     */
    public void onSetWebDavAndTimezone(boolean flg);

    /**
     * ウェブDAV機能が使用可能かどうかを取得して通知するコールバック。
     * @param mode 結果
     */
    public void onGetWebDavMode(FSFwCommon.WebDavMode mode);

    /**
     * タイムゾーンの設定を取得して通知するコールバック。
     * @param timezone タイムゾーン
     */
    public void onGetTimezone(int timezone);

    /**
     * ウェブDAV機能が設定されたかどうかを通知するコールバック。
     * @param flg 結果
     */
    public void onSetWebDavMode(boolean flg);

    /**
     * SSIDとパスワードを設定したことを通知するコールバック
     * @param ret 発行した処理の結果
     */
    public void onSetSsidAndPassword(boolean ret);

    /**
     * 接続モードを設定したことを通知するコールバック
     * @param ret 発行した処理の結果 true:成功 false:失敗
     */
    public void onSetAppMode(boolean ret);

    /**
     * 自動終了時間を設定したことを通知するコールバック
     * @param ret 発行した処理の結果 true:成功 false:失敗
     */
    public void onSetAutoTimeout(boolean ret);

    /**
     * フォトシェアモードのアクセス先SSIDを取得する。
     * @param ret アクセス先SSID
     */
    public void onGetPhotoShareModeSsid(String ret);

    /**
     * フォトシェアモードの有効化されたことを通知するコールバック。
     * @param ret 発行した処理の結果 true:成功 false:失敗
     */
    public void onEnablePhotoShareMode(boolean ret);

    /**
     * フォトシェアモードの無効化されたことを通知するコールバック。
     * @param ret 発行した処理の結果 true:成功 false:失敗
     */
    public void onDisablePhotoShareMode(boolean ret);

    /**
     * 空き容量情報の取得時に通知するコールバック
     * <br>
     * @param totalKiloSectors 全容量
     * @param freeKiloSectors 空き容量
     * @param sectorSize セクターサイズ
     */
    public void onGetSpace(long totalKiloSectors, long freeKiloSectors, long sectorSize);

    /**
     * 自動終了時間を取得したことを通知するコールバック
     * @param autoTimeout 自動終了時間(分)
     */
    public void onGetAutoTimeout(int autoTimeout);

    /**
     * ウェブDAV機能が利用可能かどうかを通知するコールバック。
     * @param enable true: ウェブDAV機能利用可能, false: 利用不可
     */
    public void onIsWebdavAvailable(boolean enable);

    /**
     * マスターコードを設定したことを通知するコールバック。
     * @param enable true: マスターコード設定成功, false: 失敗
     */
    public void onSetMastercode(boolean enable);

    /**
     * 入力したマスターコードをクリアしたことを通知するコールバック。
     * @param flg true: マスターコードクリア成功, false: 失敗
     */
    public void onClearMastercode(boolean flg);

    /**
     * 各種処理中にエラーが発生したことを通知するコールバック。
     * @param requestType エラーが発生した要求の種類。
     * @param error エラーの詳細
     */
    public void onError(FSRequestType requestType, FSError error);

}
