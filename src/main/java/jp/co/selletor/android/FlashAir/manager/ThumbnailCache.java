/*
 * Keeps thumbnail bitmaps in memory, keyed by media item, in one shared enum instance whose LRU
 * cache drops the least recently used entries once their total byte size exceeds the budget.
 */
package jp.co.selletor.android.FlashAir.manager;

import android.graphics.Bitmap;

import androidx.collection.LruCache;

import jp.co.selletor.android.FlashAir.model.MediaItem;

/** サムネイルキャッシュ. */
public enum ThumbnailCache {

    INSTANCE;

    private final int mCacheSize;
    private LruCache<MediaItem, Bitmap> mCache;

    ThumbnailCache() {
        // 4 MiB, measured in bitmap bytes
        mCacheSize = 4194304;

        mCache = new LruCache<MediaItem, Bitmap>(mCacheSize) {
            @Override
            protected int sizeOf(MediaItem key, Bitmap value) {
                // Weighs an entry as row bytes times height; a 100x100 ARGB_8888 bitmap counts 400
                // x 100 = 40000.
                return value.getRowBytes() * value.getHeight();
            }
        };
    }

    public Bitmap get(MediaItem item) {
        return mCache.get(item);
    }

    public void put(MediaItem item, Bitmap bitmap) {
        if (bitmap != null && item != null) {
            mCache.put(item, bitmap);
        }
    }

    public void removeAll() {
        // Clears by swapping in a new cache with the same budget and size rule.
        mCache = new LruCache<MediaItem, Bitmap>(mCacheSize) {
            @Override
            protected int sizeOf(MediaItem key, Bitmap value) {
                return value.getRowBytes() * value.getHeight();
            }
        };
    }

    public void remove(MediaItem item) {
        if (item == null) {
            return;
        }
        mCache.remove(item);
    }
}
