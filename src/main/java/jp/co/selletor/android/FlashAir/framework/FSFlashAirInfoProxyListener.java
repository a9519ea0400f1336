package jp.co.selletor.android.FlashAir.framework;

import java.lang.ref.WeakReference;

import jp.co.selletor.android.FlashAir.utility.FSError;
import jp.co.selletor.android.FlashAir.utility.FSFlashAirConnectionState;
import jp.co.selletor.android.FlashAir.utility.FSRequestType;

/**
 * Receives connection, content-change, completion and error events. In the second onComplete, the
 * caller is held only through a WeakReference, so a pending request does not keep it reachable.
 */
public interface FSFlashAirInfoProxyListener {

    /**
     * FlashAirとの接続状態を通知します。<br>
     * @param state 接続状態
     */
    void onFlashAirConnectionChanged(FSFlashAirConnectionState state);

    /**
     * FlashAir上のファイルが変更された時に通知します。<br>
     */
    void onContentsChanged();

    /**
     * 指定した操作を終了した時に通知します。<br>
     * <br>
     * @param result 結果
     * @param requestType 指定した操作
     * @param object 通知するオブジェクト
     */
    <T> void onComplete(boolean result, FSRequestType requestType, T object);

    /**
     * 指定した操作を終了した時に通知します。<br>
     * <br>
     * @param result 結果
     * @param requestType 指定した操作
     * @param object 通知するオブジェクト
     * @param weakObject 呼び出し元インスタンス
     * @param listener コールバックのリスナー内部クラス
     */
    <T> void onComplete(boolean result, FSRequestType requestType, T object, WeakReference<Object> weakObject, FSRequestData.Listener listener);

    /**
     * 操作中に発生したエラーを通知します。<br>
     * 
     * @param requestType 操作
     * @param error エラー
     */
    void onError(FSRequestType requestType, FSError error);

}
