/*
 * Describes one queued request and orders requests by priority, then by creation order. A static
 * counter stamps each new instance, so of two requests with equal priority, the one built first
 * sorts first. Equality looks only at the request type and the current media item, so duplicate
 * requests for the same item match whatever their priority or parameters.
 */
package jp.co.selletor.android.FlashAir.manager;

import java.io.Serializable;

import jp.co.selletor.android.FlashAir.model.MediaItem;

public class RequestData implements Comparable, Serializable {
    /**
     * Static, so it is not serialised and starts at 0 in each process. Deserialised requests keep
     * their stored mReceiptOrder.
     */
    private static long COUNT = 0;
    /* リクエスト項目属性 */
    public EnumDefinition.RequestType mRequestType = null; // リクエスト種別
    public FlashAirCommandType mCommandType = null; // HTTPコマンド
    public int mPriority = 0; // 優先度
    public MediaItem mBaseMediaItem = null; // 基準メディア項目
    public MediaItem mCurrentMediaItem = null; // 指定メディア項目
    public String[] mRequestParams = null; // HTTPコマンドのパラメータ
    public String[] mExifInfo = null; // 画像取得リクエスト時に必要となるExif情報
    private final long mReceiptOrder = COUNT++; // 同優先度時の受付順
    public boolean mIsCancel = false; // キャンセル
    public String mOutputPath = ""; // 出力先パス

    @Override
    public int compareTo(Object o) {
        return compareTo((RequestData) o);
    }

    /**
     * このオブジェクトを他のオブジェクトと比較します。
     */
    public int compareTo(RequestData aRHS) {
        // 優先度の値が小さい方が先
        if (mPriority != aRHS.mPriority) {
            // Lower value first: priority 1 against 2 gives -1, so 1 sorts ahead.
            return (mPriority > aRHS.mPriority) ? 1 : -1;
        }

        // 受付順が早い方が先
        if (mReceiptOrder != aRHS.mReceiptOrder) {
            return (mReceiptOrder > aRHS.mReceiptOrder) ? 1 : -1;
        }

        // それ以外
        return 0;
    }

    /**
     * 指定されたオブジェクトが、自身のオブジェクトと等しいかを判定します。
     */
    public boolean equals(Object aObj) {

        // 自身と同一のオブジェクトか判断
        if (this == aObj) {
            return true;
        }

        // 型が異なる場合は等しくない
        if ((aObj == null) || !(aObj instanceof RequestData)) {
            return false;
        }

        // リクエスト種別が等しいか判断
        if (mRequestType != ((RequestData) aObj).mRequestType) {
            return false;
        }

        // メディア項目が等しいか判断
        if ((mCurrentMediaItem == null)
                || !mCurrentMediaItem.equals(((RequestData) aObj).mCurrentMediaItem)) {
            return false;
        }

        return true;
    }

    /**
     * このオブジェクトのハッシュコードを取得します。
     */
    public int hashCode() {
        return mRequestType.hashCode();
    }
}
