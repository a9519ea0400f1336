/*
 * Tracks preview downloads requested from FSResourceManager and routes their progress, completion
 * and errors to the FSDelayDrawable returned for each request. getPreview records an entry that
 * pairs the item key with a weak reference to the drawable, then asks FSResourceManager for the
 * file. The OnPreviewListener registered in the constructor finds entries by key and posts each
 * notification to the UI thread. Completion and error remove the entry, while progress leaves it
 * in place. displayViewIntent builds on getPreview to download a file behind a progress dialog and
 * hand it to an external viewer.
 */
package jp.co.selletor.android.FlashAir;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Pair;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import jp.co.selletor.android.FlashAir.app.FSProgressDialogFragment;
import jp.co.selletor.android.FlashAir.utility.FSError;
import jp.co.selletor.android.FlashAir.utility.FSItemKey;
import jp.co.selletor.android.FlashAir.utility.FSLog;
import jp.co.selletor.android.FlashAir.widget.FSDelayDrawable;

/**
 * プレビュー取得のためのシングルトン。
 */
public enum FSPreviewManager {
    /**
     * Enum singleton: the constructor, and with it the listener registration, runs once, when
     * INSTANCE is first used.
     */
    INSTANCE;

    /**
     * TAG
     */
    private static final String TAG =
            FSPreviewManager.class.getName();
    /**
     * 同時に複数のプレビュー要求が来た場合のためのリスナー登録のためのリスト。
     */
    private static class Entry {
        /**
         * 進捗などを受け取るリスナー。
         */
        WeakReference<FSDelayDrawable> listenerRef;
    }

    /**
     * Pending requests in insertion order; it is a list rather than a map, so one key can hold
     * several entries. Each entry keeps only a weak reference to its drawable, and every access
     * synchronizes on the list itself.
     */
    private ArrayList<Pair<FSItemKey, Entry>> mActiveEntries = new ArrayList<Pair<FSItemKey, Entry>>();

    /**
     * プレビュー取得の結果を受け取るコールバック。
     */
    public interface Callback {
        /**
         * プレビューイメージをキャッシュに入れたときに呼び出されます。
         */
        void onPreviewComplete(File file);

        /**
         * プレビュー画像のキャッシュ中に何らかのエラーが発生したときに呼び出されます。
         */
        void onPreviewError(FSError err);

        /**
         * プレビュー画像のキャッシュ進捗
         *
         * @param position
         */
        void onPreviewProgressUpdate(int position);
    }

    /**
     * Entryを登録する。
     *
     * @param key
     * @param e
     */
    private void pushEntry(FSItemKey key, Entry e) {
        synchronized (mActiveEntries) {
            // Appends without looking for an existing entry, so a second request for the same key
            // adds a second entry.
            mActiveEntries.add(new Pair<FSItemKey, Entry>(key, e));
        }

    }

    /**
     * keyに対応するEntryを取得する。
     *
     * @param key
     * @return 見つからない場合はnull
     */
    private Entry getEntry(FSItemKey key) {
        synchronized (mActiveEntries) {
            Iterator<Pair<FSItemKey, Entry>> iter = mActiveEntries.iterator();
            while (iter.hasNext()) {
                Pair<FSItemKey, Entry> e = iter.next();
                // Keys match by reference identity (==), not equals, so callbacks must carry the
                // same FSItemKey instance that was given to getPreview; with duplicates, the
                // oldest entry is returned.
                if (e.first == key)
                    return e.second;
            }
        }
        return null;
    }

    /**
     * keyに対応するEntryを取り出して削除する。
     *
     * @param key
     * @return 見つからない場合はnull
     */
    private Entry popEntry(FSItemKey key) {
        synchronized (mActiveEntries) {
            Iterator<Pair<FSItemKey, Entry>> iter = mActiveEntries.iterator();
            while (iter.hasNext()) {
                Pair<FSItemKey, Entry> e = iter.next();
                // Same identity match as getEntry; removing through the iterator avoids a
                // ConcurrentModificationException. Only the first match goes, so two requests for
                // one key need two completions or errors to empty the list.
                if (e.first == key) {
                    // Entryを削除する。
                    iter.remove();
                    return e.second;
                }
            }
        }
        return null;
    }

    /**
     * {@link FSResourceManagerInterface.OnPreviewListener} を実装し、プレビューイメージが
     * キャッシュに入れたときの通知を受信します。
     */
    private FSResourceManagerInterface.OnPreviewListener mListener
            = new FSResourceManagerInterface.OnPreviewListener() {
        @Override
        public void onPreviewComplete(final FSItemKey key, final File file) {
            // 処理完了
            final Entry entry = popEntry(key);
            // Completion is final, so the entry is removed before the UI post; an unknown key,
            // such as one already completed, is ignored.
            if (entry != null) {
                // The drawable is notified on the UI thread, through FSResourceManager.
                FSResourceManager.getInstance().runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            // 通知を受け取るリスナークラスが残っている場合は、onCompleteを呼ぶ
                            if (entry.listenerRef.get() != null) {
                                FSDelayDrawable dd = entry.listenerRef.get();
                                // Width and height are passed as -1 and orientation as 0; the
                                // forwarding listener built in getPreview passes only the file on
                                // to the Callback.
                                dd.notifyComplete(file, -1, -1, 0);
                            } else {
                                // The drawable has been collected, so the result is only logged.
                                FSLog.d("onPreviewComplete:error " + key.toString());
                            }
                        }
                    });
            }
        }

        @Override
        public void onPreviewProgressUpdate(final FSItemKey key, final int progress) {
            // プログレスを通知する。
            final Entry entry = getEntry(key);
            // Progress keeps the entry, because completion or an error is still to come.
            if (entry != null) {
                FSResourceManager.getInstance().runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            if (entry.listenerRef.get() != null) {
                                FSDelayDrawable dd = entry.listenerRef.get();
                                dd.notifyProgressUpdate(progress);
                            }
                        }
                    });
            }
        }

        @Override
        public void onPreviewError(final FSError err, final FSItemKey key) {

            // エラーを通知する。
            final Entry entry = popEntry(key);
            // An error ends the request just as completion does, so the entry is popped.
            if (entry != null) {
                FSResourceManager.getInstance().runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            if (entry.listenerRef.get() != null) {
                                FSLog.d("onPreviewError: " + key.toString());
                                FSDelayDrawable dd = entry.listenerRef.get();
                                dd.notifyError(err);
                            } else {
                                FSLog.d("onPreviewError:error " + key.toString());
                            }
                        }
                    });
            }
        }
    };

   /**
     * コンストラクタ
     */
    private FSPreviewManager() {
        // Runs once, so this one listener serves every request made through getPreview.
        FSResourceManager.INSTANCE.addOnPreviewListener(mListener);
        FSLog.d("Registering PreviewManager to ResourceManager.");
    }

    /**
     * プレビュー取得処理をキャンセルする。
     */
    public static void cancelPreviewFiles() {
        // Leaves mActiveEntries untouched; entries are removed only by the completion and error
        // callbacks.
        FSResourceManager.INSTANCE.cancelPreviewFiles();
    }

    /**
     * プレビューの取得を要求し、結果を描画するDrawableを返す。
     *
     * @param context
     * @param key
     * @param openIn
     * @param bitmap
     * @param cb
     * @return
     */
    public static Drawable getPreview(final Context context, final FSItemKey key,
                                      boolean openIn, Bitmap bitmap, final Callback cb) {

        // The drawable shows the given bitmap, which may be null as in displayViewIntent, until
        // the async result arrives; its listener forwards to cb and drops width, height and
        // orientation.
        final FSDelayDrawable dd = new FSDelayDrawable(context.getResources(),
                                                       bitmap,
                                                       new FSDelayDrawable.OnAsyncPreviewListener(){
            @Override
            public void onProgressUpdate(final int progress) {
                cb.onPreviewProgressUpdate(progress);
            }

            @Override
            public void onComplete(
                    final File file, final int width,
                    final int height, final int orientation) {
                cb.onPreviewComplete(file);
            }

            @Override
            public void onError(final FSError err) {
                cb.onPreviewError(err);
            }
        });

        Entry entry = new Entry();
        entry.listenerRef = new WeakReference<FSDelayDrawable>(dd);

        // Pushed before the request is issued, so a callback that arrives at once still finds the
        // entry.
        INSTANCE.pushEntry(key, entry);
        FSResourceManager.getInstance().getPreviewFile(key, openIn);
        // The caller has to keep a strong reference to this drawable, or the entry's weak
        // reference may clear and the results are then only logged.
        return dd;
    }

    /**
     * ファイルアイテムをダウンロードし、外部アプリで開く。ダウンロード中はプログレスダイアログを表示します
     * @param activity    親アクティビティ
     * @param dialog      プログレスダイアログ
     * @param listener    プログレスダイアログ前景リスナー
     * @param key         {@link FSItemKey} ファイルアイテム
     * @return preview描画を管理する{@link Drawable}
     */
    public static Drawable displayViewIntent(final Activity activity,
                                final FSProgressDialogFragment dialog,
                                final FSProgressDialogFragment.FSProgressDialogFragmentListener listener,
                                final FSItemKey key) {
        FSLog.d("displayViewIntent call");
        // Attached before getPreview, so the dialog has its listener from the first progress
        // update.
        dialog.setListener(listener);
        // openIn is true, and no placeholder bitmap is given.
        return getPreview(activity, key, true, null,
                new Callback () {

                    @Override
                    public void onPreviewComplete(File file) {

                        // A null or unreadable file counts as cancelled: the dialog is closed and
                        // nothing is launched.
                        if (file != null && file.canRead()) {
                            FSLog.d("displayViewIntent onPreviewComplete file = " + file);
                            // Progress runs from 0 to 10000, so 10000 fills the dialog.
                            dialog.setProgress(10000);
                            String extension = MimeTypeMap.getFileExtensionFromUrl(file.getPath());
                            // Lowercased with a fixed locale so the lookup does not depend on the
                            // device language, e.g. "photo.JPG" gives "JPG", then "jpg", which
                            // MimeTypeMap maps to image/jpeg.
                            extension = extension.toLowerCase(Locale.ENGLISH);
                            String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                            if (mimetype == null) {
                                mimetype = "*/*";
                            }

                            Uri uri = Uri.fromFile(file);
                            FSLog.d("displayViewIntent onPreviewComplete mimetype = "
                                                 + mimetype + " uri = " + uri);
                            Intent view = new Intent(Intent.ACTION_VIEW);
                            view.setDataAndType(uri, mimetype);
                            // NEW_TASK starts the viewer in its own task.
                            view.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            Intent chooser =
                                Intent.createChooser(view, activity.getString(R.string.menu_openin));
                            // The dialog is dismissed before the chooser starts.
                            dialog.dismiss();
                            activity.startActivity(chooser);
                        } else {
                            FSLog.w("displayViewIntent onPreview cancel.");
                            dialog.dismiss();
                        }
                    }

                    @Override
                    public void onPreviewProgressUpdate(int position) {
                        dialog.setProgress(position);
                        // Converts the 0 to 10000 progress scale to bytes, multiplying before
                        // dividing, e.g. position 2500 of a 4,000,000-byte file gives 1,000,000.
                        long current = position * key.getSize() / 10000L;
                        dialog.setSizeMessage(current, key.getSize());
                    }

                    @Override
                    public void onPreviewError(FSError err) {
                        FSLog.w("displayViewIntent onPreviewError", err.getError());
                        // An error closes the dialog and shows a long toast instead of launching a
                        // viewer.
                        dialog.dismiss();
                        Toast.makeText(
                                activity, R.string.download_failed, Toast.LENGTH_LONG).show();
                    }
                });
    }
}
