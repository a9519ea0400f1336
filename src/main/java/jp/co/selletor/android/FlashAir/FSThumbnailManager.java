/*
 * Supplies thumbnails to the UI. A cached bitmap is returned through the callback at once. JPEG
 * and video keys get a placeholder FSDelayDrawable, which is registered under its key before the
 * resource manager is asked for the thumbnail. The resource manager answers through the listener
 * registered in the constructor; it removes the entry and forwards the result to the drawable,
 * whose listener decodes, rotates, caches and delivers the bitmap. Other file types get the
 * default bitmap at once. Entries are weak references, so if the drawable has been collected the
 * result is dropped.
 */
package jp.co.selletor.android.FlashAir;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jp.co.selletor.android.FlashAir.framework.FSFwCommon;
import jp.co.selletor.android.FlashAir.utility.FSError;
import jp.co.selletor.android.FlashAir.utility.FSItemKey;
import jp.co.selletor.android.FlashAir.utility.FSLog;
import jp.co.selletor.android.FlashAir.widget.FSDelayDrawable;

/**
 * サムネイルデータを非同期に取得処理を提供する
 */
public enum FSThumbnailManager {
    INSTANCE;

    /** リクエスト送信待ち一覧 */
    private Map<FSItemKey, WeakReference<FSDelayDrawable>> mActiveEntries
            = new ConcurrentHashMap<FSItemKey, WeakReference<FSDelayDrawable>>();
    /** リソースマネージャからの非同期コールバッククラス */
    private FSResourceManagerInterface.OnThumbnailListener mListener = new FSResourceManagerInterface.OnThumbnailListener() {
        // The entry is removed before notifying, so each request is delivered at most once and a
        // repeated completion for the same key finds nothing.
        @Override
        public void onThumbnailComplete(FSItemKey key, File filePath, int h, int w, int orientation) {
            //リクエストした画像がダウンロードできたことを通知する
            WeakReference<FSDelayDrawable> listenerRef = popEntry(key);

            FSLog.d("ThumbnailComplete: " + key.toString());

            // Null when the request was replaced or the placeholder drawable has already been
            // garbage collected.
            if (listenerRef != null && listenerRef.get() != null) {
                FSDelayDrawable callback = listenerRef.get();
                callback.notifyComplete(filePath, h, w, orientation);
            } else {
                FSLog.d("Callback reference has gone: " + key.toString());
            }
        }

        @Override
        public void onThumbnailError(FSError err, FSItemKey key) {
            //リクエストした画像のダウンロードに失敗したことを通知する
            WeakReference<FSDelayDrawable> listenerRef = popEntry(key);

            if (listenerRef != null && listenerRef.get() != null) {
                FSDelayDrawable callback = listenerRef.get();
                callback.notifyError(err);
            }
        }
    };

    /**
     * コンストラクタ
     */
    private FSThumbnailManager() {
        // リスナーを登録する
        FSResourceManager.getInstance().addOnThumbnailListener(mListener);
        FSLog.d("Registering ThumbnailManager to ResourceManager.");
    }

    /**
     * サムネイルの取得可否を判別する
     *
     * @return falseの場合、サムネイルを取得して表示可能
     */
    public boolean isNoThumbnail(FSItemKey key) {
        return !isTypeThumbnailSupported(key);
    }

    /**
     * リクエストリストに非同期取得リストを登録する
     *
     * @param key  識別キー
     * @param data コールバックリスナー
     */
    private void pushEntry(FSItemKey key, WeakReference<FSDelayDrawable> data) {
        // Both push and pop lock the map, so pop's get-then-remove cannot interleave with a push
        // for the same key.
        synchronized (mActiveEntries) {
            mActiveEntries.put(key, data);
        }
    }

    /**
     * リクエストリストから非同期取得リストを取り出して削除する
     *
     * @param key
     * @return 該当するキーがある場合、キーに対応したコールバックリスナー
     */
    private WeakReference<FSDelayDrawable> popEntry(FSItemKey key) {
        synchronized (mActiveEntries) {
            WeakReference<FSDelayDrawable> e = null;
            e = mActiveEntries.get(key);
            mActiveEntries.remove(key);
            return e;
        }
    }

    /**
     * Only JPEG images and videos get fetched thumbnails; every other type falls back to a default
     * bitmap.
     */
    private static boolean isTypeThumbnailSupported(FSItemKey key) {
        return FSFwCommon.isJpegImage(key) || FSFwCommon.isVideo(key);
    }

    /**
     * サムネイルを取得する
     *
     * @param context
     * @param key     対象ファイルのキー情報
     * @param bitmp   デフォルトのBitmap画像 (Videoを含む)
     * @param cb      画像の取得完了を待機するコールバック
     * @return 非同期取得する場合は取得待ちのDrawable、それ以外はnull
     */
    public static Drawable getThumbnail(final Context context, final FSItemKey key,
                                        Bitmap bitmp, Callback cb) {

        // Stays null for cache hits and unsupported types; in both cases the callback has already
        // run on the calling thread before the method returns.
        FSDelayDrawable drawable = null;

        //キャッシュを取っている場合はここでsetするため、エラーもコールバックもかからない
        FSThumbnailCache cache = FSThumbnailCache.INSTANCE;
        Bitmap bitmap = cache.get(key);

        if (bitmap != null) {
            Drawable cacheDrawable = new BitmapDrawable(context.getResources(), bitmap);
            //キャッシュがある場合にはそのまま返す
            cb.onThumbnailComplete(cacheDrawable);
        } else if (isTypeThumbnailSupported(key)) {
            //ロード画面出力して、さらに内部のDefaultImageをロード画像に対応する。

            drawable = new FSDelayDrawable(context.getResources(), bitmp,
                    new FSDelayDrawable.OnAsyncPreviewListener() {
                        @Override
                        public void onProgressUpdate(int percentage) {
                        }

                        @Override
                        public void onComplete(File filePath, int h, int w, int orientation) {

                            Bitmap bitmap = null;

                            if (filePath != null) {
                                BitmapFactory.Options opt = new BitmapFactory.Options();
                                //JPEGとしてReadをするが、16bit画像にすることでヒープを抑える(適宜デコードが実行される)
                                opt.inPreferredConfig = Bitmap.Config.RGB_565;
                                bitmap = BitmapFactory.decodeFile(filePath.getPath(), opt);

                                // For a video whose thumbnail file does not decode as an image, a
                                // frame is taken from the file itself instead.
                                if (bitmap == null && FSFwCommon.isVideo(key)) {
                                    ThumbnailUtils tu = new ThumbnailUtils();
                                    bitmap = ThumbnailUtils.createVideoThumbnail(filePath.getPath(),
                                            MediaStore.Images.Thumbnails.MINI_KIND);
                                }
                            }

                            if (bitmap != null) {

                                FSLog.d("orientation code = " + orientation);
                                Matrix matrix = FSUiCommon.getOrientationMatrix(orientation);
                                // The orientation code becomes a matrix, and a rotated copy is
                                // made only when the matrix is not the identity.
                                if (!matrix.isIdentity()) {
                                    bitmap = Bitmap.createBitmap(bitmap, 0, 0,
                                            bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                                }
                                BitmapDrawable drawable = new BitmapDrawable(context.getResources(),
                                        bitmap);

                                // The rotated bitmap is cached, so a later cache hit needs no
                                // further rotation.
                                FSThumbnailCache.INSTANCE.put(key, bitmap);
                                cb.onThumbnailComplete(drawable);
                            } else {
                                // Failed decodes fall back to the default bitmap and are not
                                // cached, so a later call asks for the thumbnail again.
                                BitmapDrawable d = new BitmapDrawable(
                                        context.getResources(), FSUiCommon.getDefaultBitmap(context, key));
                                cb.onThumbnailComplete(d);
                            }
                        }

                        @Override
                        public void onError(FSError error) {
                            //デフォルト画像を返す
                            BitmapDrawable d = new BitmapDrawable(
                                    context.getResources(), FSUiCommon.getDefaultBitmap(context, key));
                            cb.onThumbnailComplete(d);
                        }
                    }
            );
            //コールバックリスナーをWeakReferenceに入れ、FSItemKeyをキーにコールバックオブジェクトを保持する
            WeakReference<FSDelayDrawable> listenerRef
                    = new WeakReference<FSDelayDrawable>(drawable);
            // Removing and then pushing replaces any earlier pending drawable for this key; the
            // replaced drawable never receives the result.
            INSTANCE.popEntry(key);
            INSTANCE.pushEntry(key, listenerRef);
            //リソースマネージャにリクエスト投げる
            FSResourceManager.getInstance().getThumbnail(key);
        } else {
            //非サムネイル対応ファイルの対応(対象拡張子が対応していないと現時点ではこちらにくる)
            BitmapDrawable d = new BitmapDrawable(
                    context.getResources(), FSUiCommon.getDefaultBitmap(context, key));
            // Unsupported types get the default bitmap at once, with no request and no cache
            // entry.
            cb.onThumbnailComplete(d);
        }

        return drawable;
    }

    /**
     * Called once for a cache hit or an unsupported type, on the calling thread; for fetched
     * thumbnails it is called later, through the placeholder drawable, only if that drawable is
     * still registered and reachable.
     */
    public interface Callback {
        /**
         * サムネイルのデータ取得完了を通知する
         */
        public void onThumbnailComplete(Drawable drawable);
    }
}
