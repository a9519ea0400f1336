package jp.co.selletor.android.FlashAir.widget;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import java.io.File;

/**
 * Bitmap drawable that carries a preview listener; the notify methods forward events to it.
 */
public class DelayDrawable extends BitmapDrawable {
    private final OnAsyncPreviewListener mCallback;

    public DelayDrawable(final Resources res, final Bitmap bitmap, final OnAsyncPreviewListener callback) {
        super(res, bitmap);
        mCallback = callback;
    }

    /**
     * Listener イベント発行
     * @param item アイテム
     * @param keyPoint キー番号
     * @param width 画像の幅
     * @param height 画像の高さ
     * @param isRequestCancel リクエストのキャンセル
     */
    public void notifyComplete(final File item, final int keyPoint, final int width, final int height, final boolean isRequestCancel) {
        // The listener is optional; with a null callback every notify call drops the event.
        if (mCallback != null) {
            mCallback.onComplete(item, keyPoint, width, height, isRequestCancel);
        }
    }

    /**
     * Listener イベント発行
     */
    public void notifyError() {
        if (mCallback != null) {
            mCallback.onError();
        }
    }

    /**
     * @param progress progress.
     */
    public void notifyProgressUpdate(final int progress) {
        if (mCallback != null) {
            mCallback.onProgressUpdate(progress);
        }
    }

    /**
     * Callbacks of an asynchronous preview load: completion with the file, key number and size,
     * failure, or progress.
     */
    public interface OnAsyncPreviewListener {

        /**
         * @param item アイテム
         * @param keyPoint キー番号
         * @param width 画像の幅
         * @param height 画像の高さ
         * @param isRequestCancel リクエストのキャンセル
         */
        void onComplete(File item, final int keyPoint, final int width, final int height, final boolean isRequestCancel);

        /**
         *  Method that is called when an asynchronous task fails
         */
        void onError();

        /**
         * @param progress progress.
         */
        void onProgressUpdate(int progress);
    }

}
