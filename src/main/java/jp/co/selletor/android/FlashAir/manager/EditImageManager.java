/*
 * Copies a user's selection of media items into temporary edit files on a background AsyncTask,
 * and exposes the resulting device items for editing. setSelectedItemsToEdit must run first: it
 * stores the originals and marks a copy as pending. buildItemsForEdit then either calls back at
 * once (no copy pending and a callback given) or starts BuildEditItem, which fills the edit list
 * and reports through the stored callback. All state is static and shared by every caller.
 * cancelBuildForEditItem stops a running task and can ask for the callback and task reference to
 * be cleared once the cancel arrives.
 */
package jp.co.selletor.android.FlashAir.manager;

import android.os.AsyncTask;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.selletor.android.FlashAir.model.MediaItem;

public class EditImageManager {

    private static BuildEditItem 		mBuildEditItemAsyncTask 		= null;
    private static EditItemCallback 	mEditItemCallback				= null;

    /**
     * Filled by the background task with one device item per copied temp file, in the same order
     * as the originals.
     */
    private static final List<MediaItem> mEditItemList 					= new ArrayList<>();
    private static final List<MediaItem> mOriginalEditItemList			= new ArrayList<>();

    /**
     * True from a non-empty selection until a copy finishes successfully, so a repeated build for
     * the same selection skips copying.
     */
    private static boolean 				mIsNeedToCopy					= false;
    /**
     * Read by onCopyCancel, which runs later on the main thread after the task reports
     * cancellation.
     */
    private static boolean 				mIsResetAfterCancelAsyncTask	= false;

    public interface EditItemCallback {
        void onCopyItemComplete();
    }

    /**
     * Both lists are cleared on every call, even for an empty list, so the previous edit items are
     * always dropped; returns true only when something was stored.
     */
    public static boolean setSelectedItemsToEdit(List<MediaItem> mediaItems) {
        mIsNeedToCopy = false;
        mOriginalEditItemList.clear();
        mEditItemList.clear();

        if (mediaItems.size() > 0) {
            mOriginalEditItemList.addAll(mediaItems);
            mIsNeedToCopy = true;

            return true;
        }

        return false;
    }

    /**
     * After a successful build mIsNeedToCopy is false, so a second call with a callback just fires
     * onCopyItemComplete against the existing edit list.
     */
    public static void buildItemsForEdit(final EditItemCallback editItemCallback) {
        if (!mIsNeedToCopy && editItemCallback != null) {
            editItemCallback.onCopyItemComplete();
            return;
        }
        mEditItemCallback = editItemCallback;
        mBuildEditItemAsyncTask = new BuildEditItem();
        mBuildEditItemAsyncTask.execute();
    }

    /**
     * Only a RUNNING task is cancelled; for a pending or finished task nothing happens and isReset
     * is not recorded.
     */
    public static void cancelBuildForEditItem(boolean isReset) {
        if (mBuildEditItemAsyncTask != null && mBuildEditItemAsyncTask.getStatus() == AsyncTask.Status.RUNNING) {
            mBuildEditItemAsyncTask.cancel(true);
            mIsResetAfterCancelAsyncTask = isReset;
        }
    }

    /**
     * Without the reset flag the callback and task reference stay as they were.
     */
    private static void onCopyCancel() {
        if (mIsResetAfterCancelAsyncTask) {
            reset();
        }
    }

    private static void onCopySuccess() {
        mIsNeedToCopy = false;
        reset();
    }

    /**
     * Clears only the task, callback and flag; both item lists keep their contents.
     */
    private static void reset() {
        mIsResetAfterCancelAsyncTask = false;
        mBuildEditItemAsyncTask = null;
        mEditItemCallback = null;
    }

    public static List<MediaItem> getSelectedItemsForEdit() {
        // The live static list is returned, so later builds change what the caller holds.
        return mEditItemList;
    }

    public static List<MediaItem> getOriginalEditItemList() {
        return mOriginalEditItemList;
    }

    private static class BuildEditItem extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... voids) {
            // Cleared so a rebuild does not append to an earlier run's items.
            mEditItemList.clear();
            for (int i = 0; i < mOriginalEditItemList.size(); i++) {
                MediaItem mediaItem = mOriginalEditItemList.get(i);
                final String tempEditFilePath = DiskUtility.getTempEditFullFilePath(mediaItem);
                // Copy failures are ignored; the temp item is still added below
                if (DiskUtility.isMediaStoreUri(mediaItem.getFullFilePath())) {
                    if (mediaItem.getItemMode() == EnumDefinition.SwitchMode.DEVICE) {
                        final String deviceFileUri = mediaItem.getFullFilePath();
                        try {
                            DiskUtility.copyFileUriToFileForMediaStore(deviceFileUri, new File(tempEditFilePath));
                        } catch (IOException e) {
                        }
                    } else {
                        final File cacheImageFile = CacheManager.getCacheFile(mediaItem);
                        try {
                            DiskUtility.copyFile(cacheImageFile, new File(tempEditFilePath));
                        } catch (IOException e) {
                        }
                    }
                } else {
                    final File imageFile = mediaItem.getItemMode() == EnumDefinition.SwitchMode.DEVICE ? new File(mediaItem.getFullFilePath()) : CacheManager.getCacheFile(mediaItem);
                    try {
                        DiskUtility.copyFile(imageFile, new File(tempEditFilePath));
                    } catch (IOException e) {
                    }
                }
                final File tempEditImage = new File(tempEditFilePath);
                // Cancellation is checked once per item after its copy: the current temp file is
                // removed and false is returned, leaving items added earlier in the list.
                if (isCancelled()) {
                    if (tempEditImage.exists()) {
                        tempEditImage.delete();
                    }
                    return false;
                }
                // If the copy failed the temp file may be missing; File then reports 0 for both
                // lastModified and length, so the item gets an epoch date and size "0".
                MediaItem tempEditImageItem = MediaItem.createDeviceMediaItem(
                        tempEditImage.getAbsolutePath(),
                        false,
                        new Date(tempEditImage.lastModified()),
                        Long.toString(tempEditImage.length()));

                mEditItemList.add(tempEditImageItem);
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean isSuccess) {
            // The callback runs before onCopySuccess, because reset clears mEditItemCallback.
            if (!isCancelled()) {
                if (mEditItemCallback != null) {
                    mEditItemCallback.onCopyItemComplete();
                }
                if (isSuccess) {
                    onCopySuccess();
                }
            }
        }

        @Override
        protected void onCancelled() {
            // AsyncTask calls this on the main thread instead of onPostExecute once cancel
            // succeeds.
            super.onCancelled();
            onCopyCancel();
        }
    }
}
