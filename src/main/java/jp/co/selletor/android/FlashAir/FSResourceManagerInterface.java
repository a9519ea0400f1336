/*
 * Declares the contract between callers and a resource manager that lists, thumbnails, previews,
 * shares, stores and cache-clears items addressed by FSItemKey. Request methods return nothing,
 * and their outcomes come back through the six nested listener interfaces. Each listener is
 * registered and unregistered with a matching add/remove pair. Lookups such as getRootKey,
 * getItemKey, existsKey and getGroupList return values directly. Several requests have cancel
 * counterparts, some per key or item type and some covering all pending work of one kind.
 */
package jp.co.selletor.android.FlashAir;

import android.app.Activity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.co.selletor.android.FlashAir.utility.FSError;
import jp.co.selletor.android.FlashAir.utility.FSItemKey;
import jp.co.selletor.android.FlashAir.utility.FSItemType;

public interface FSResourceManagerInterface {

    /**
     * No-op implementation of OnListListener, so a caller can subclass it and override only the
     * list callbacks it needs instead of all four.
     */
    public static class SimpleOnListListener implements OnListListener {

        @Override
        public void onListUpdate(List<FSItemKey> increaseKeys, List<FSItemKey> decreaseKeys) {

        }

        @Override
        public void onListEnd() {

        }

        @Override
        public void onListStart() {

        }

        @Override
        public void onListError(FSError err) {

        }
    }

    public static interface OnListListener {

        /**
         * Reports a change in the listed items as two key lists, one of keys that appeared and one
         * of keys that went away.
         */
        public void onListUpdate(List<FSItemKey> increaseKeys, List<FSItemKey> decreaseKeys);

        public void onListEnd();

        public void onListStart();

        public void onListError(FSError err);
    }

    /**
     * Each download callback carries the FSItemKey, so one listener can tell several concurrent
     * downloads apart.
     */
    public static interface OnDownloadListener {

        public void onDownloadComplete(FSItemKey key);

        public void onDownloadError(FSItemKey key, FSError err);

        public void onDownloadProgressUpdate(FSItemKey key, int per);

        public void onDownloadCancel(FSItemKey key);
    }

    public static interface OnShareListener {

        public void onShareComplete(FSItemKey key, File file);

        public void onShareError(FSError err);

        public void onShareProgressUpdate(FSItemKey key, int per);

    }

    public static interface OnThumbnailListener {

        /**
         * Delivers the thumbnail file together with its width, height and orientation values. The
         * error callback below takes the error first and the key second, the reverse of
         * OnDownloadListener.
         */
        public void onThumbnailComplete(FSItemKey key, File file, int w, int h, int orientation);

        public void onThumbnailError(FSError err, FSItemKey key);
    }

    public static interface OnPreviewListener {

        public void onPreviewComplete(FSItemKey key, File file);

        public void onPreviewError(FSError err, FSItemKey key);

        public void onPreviewProgressUpdate(FSItemKey key, int per);
    }

    public static interface OnProcessListener {

        public void onClearCacheComplete();

        public void onClearCacheError(FSError err);
    }

    public void resetActivity();

    public void setActivity(Activity activity);

    public void runOnUiThread(Runnable r);

    public void addOnListListener(OnListListener listener);

    public void removeOnListListener(OnListListener listener);

    public void addOnDownloadListener(OnDownloadListener listener);

    public void removeOnDownloadListener(OnDownloadListener listener);

    public void addOnShareListener(OnShareListener listener);

    public void removeOnShareListener(OnShareListener listener);

    public void addOnThumbnailListener(OnThumbnailListener listener);

    public void removeOnThumbnailListener(OnThumbnailListener listener);

    public void addOnPreviewListener(OnPreviewListener listener);

    public void removeOnPreviewListener(OnPreviewListener listener);

    public void addOnProcessListener(OnProcessListener listener);

    public void removeOnProcessListener(OnProcessListener listener);

    /**
     * getFileListAll lists by item type, while getFileList starts from a parent key.
     */
    public void getFileListAll(FSItemType type);

    public ArrayList<FSItemKey> copyFileList();

    public void getFileList(FSItemKey parent);

    public boolean existsKey(FSItemKey key);

    public void clearList();

    public void clearList(FSItemType type);

    public void cancelFileList(FSItemType type);

    public void cancelAll();

    public FSItemKey getRootKey(FSItemType type);

    public FSItemKey getItemKey(FSItemType type, String path);

    public ArrayList<FSItemKey> getGroupList(FSItemKey key);

    public void getFileListAllInKey(FSItemKey key);

    public void getThumbnail(FSItemKey key);

    public void cancelThumbnail(FSItemKey key);

    public void getPreviewFile(FSItemKey key, boolean isKeepCache);

    public void cancelPreviewFile(FSItemKey key);

    public void cancelPreviewFiles();

    public void startShareFile(FSItemKey key);

    public void cancelShareFiles();

    public void startStoreFile(FSItemKey key, String path);

    public void cancelStoreFiles();

    public void clearCache();
}
