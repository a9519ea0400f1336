/*
 * Keeps thumbnail bitmaps for the whole process in an LRU cache keyed by item key and limited to 4
 * MiB of pixel data, evicting the least recently used bitmaps first. Every method synchronizes on
 * the single instance.
 */
package jp.co.selletor.android.FlashAir;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import jp.co.selletor.android.FlashAir.utility.FSItemKey;

/**
 * サムネイルキャッシュを保持する機能を提供する
 */
public enum FSThumbnailCache {
    INSTANCE;

    private int cacheSize = 4 * 1024 * 1024; // 4MiB

    private LruCache<FSItemKey, Bitmap> mCache;

    {
        mCache = new LruCache<FSItemKey, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(FSItemKey key, Bitmap bitmap) {
                // Entries are weighed in bytes, rowBytes × height. For example, a 160×120 RGB_565
                // bitmap weighs 320 × 120 = 38,400 bytes, so about 109 of them fit in 4 MiB.
                return bitmap.getRowBytes() * bitmap.getHeight();
            }
        };
    }

    /**
     * サムネイルに変換された画像をキーに対応したキャッシュデータから取得する
     * @param key 取得したいファイルのキー
     * @return キャッシュデータ(存在しない場合はnullが返る)
     */
    public synchronized Bitmap get(FSItemKey key) {
        return mCache.get(key);
    }

    /**
     * ファイルキーに対応したサムネイルデータをキャッシュデータに保存する
     * @param key キャッシュ先を指定するキーデータ
     * @param bitmap 保存するBitmapオブジェクト
     */
	public synchronized void put(FSItemKey key, Bitmap bitmap) {
        if(bitmap == null) {
            // Rejecting null here means a null from get always indicates a cache miss.
            throw new RuntimeException("bitmap must not null.");
        }
        mCache.put(key, bitmap);
    }

    /**
     * キャッシュを全削除する
     */
    public synchronized void removeAll() {
        //キャッシュ初期化で対処
        mCache = new LruCache<FSItemKey, Bitmap>(cacheSize) {
            // removeAll swaps in a new cache with the same limit and sizing; the old bitmaps are
            // dropped, not recycled.
            @Override
            protected int sizeOf(FSItemKey key, Bitmap bitmap) {
                return bitmap.getRowBytes() * bitmap.getHeight();
            }
        };
    }
}
