/*
 * Single callback interface for a UI layer that gathers list, download, thumbnail, preview, share
 * and cache-clear events in one type, unlike the separate listeners of FSResourceManagerInterface.
 */
package jp.co.selletor.android.FlashAir;

import java.io.File;
import java.util.ArrayList;

import jp.co.selletor.android.FlashAir.utility.FSError;
import jp.co.selletor.android.FlashAir.utility.FSItemKey;

public interface FSResourceUiListener {

    public void onListError(FSError err);

    public void onListStart();

    public void onListEnd();

    public void onListProgressUpdate(int per);

    /**
     * List results arrive as the key they belong to plus separate added and removed key lists, and
     * onListProgressUpdate reports progress as a plain int.
     */
    public void onListComplete(FSItemKey key, ArrayList<FSItemKey> addedKeys, ArrayList<FSItemKey> removedKeys);

    public void onDownloadComplete(FSItemKey key);

    public void onDownloadError(FSItemKey key, FSError err);

    public void onDownloadProgressUpdate(FSItemKey key, int per);

    public void onThumnbnailComplete(FSItemKey ket, File file, int w, int h, int orientation);

    public void onThumbnailError(FSError err, FSItemKey key);

    public void onPreviewComplete(FSItemKey key, File file);

    public void onPreviewError(FSError err, FSItemKey key);

    public void onPreviewProgressUpdate(FSItemKey key, int per);

    /**
     * Unlike OnShareListener.onShareComplete, no File is passed here, only the key.
     */
    public void onShareComplete(FSItemKey key);

    public void onShareError(FSError err);

    public void onShareProgressUpdate(FSItemKey key, int per);

    public void onCachClearError(FSError err);

    public void onCacheClearComplete();

}
