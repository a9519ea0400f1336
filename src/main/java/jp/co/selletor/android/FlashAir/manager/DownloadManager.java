/*
 * Coordinates file transfers queued on the ResourceManager singleton for saving, auto-save,
 * sharing, editing, opening in another app and previews, and relays their progress and results to
 * the UI. StartDownloadFile records the activity, listener and item list, sets a remaining-file
 * counter, optionally shows a progress dialog and queues one request per item. Progress,
 * completion, error and cancel events come back only through the callback object that
 * bindDownloadFileToApplication registers with ResourceManager, so that call has to happen first.
 * Each callback maps the request type to a download type, updates the shared counters and flags,
 * and posts listener, dialog and icon updates onto the UI thread of the remembered activity.
 */
package jp.co.selletor.android.FlashAir.manager;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.co.selletor.android.FlashAir.FlashAirApplication;
import jp.co.selletor.android.FlashAir.dialog.DownloadProgressDialog;
import jp.co.selletor.android.FlashAir.dialog.DownloadProgressDialog.ProgressInformation;
import jp.co.selletor.android.FlashAir.manager.EnumDefinition.DownloadType;
import jp.co.selletor.android.FlashAir.manager.EnumDefinition.RequestType;
import jp.co.selletor.android.FlashAir.manager.EnumDefinition.Result;
import jp.co.selletor.android.FlashAir.model.MediaItem;
import jp.co.selletor.android.FlashAir.utils.FileUtils;

/**
 * Single-constant enum used as a process-wide singleton, so every caller shares one set of
 * counters, one progress dialog and one listener list.
 */
public enum DownloadManager {
    INSTANCE;
    private final static String TAG = DownloadManager.class.getSimpleName();
    /**
     * Once the icon-listener list grows past this many entries, addDownloadedIconListener sweeps
     * out cleared and log-less references.
     */
    private static final int CLEAN_SIZE = 100;

    /**
     * Receives progress, the final result and user cancellation for the current batch; only the
     * most recently passed listener is held.
     */
    public interface DownloadListener {
        void onProgressUpdate(final ProgressInformation progressInformation);

        void onDownloadComplete(final DownloadType downloadType, final List<MediaItem> items,
                                final EnumDefinition.Result result);

        void onCancelDownload();
    }

    /**
     * Preview listener variant whose log string lets a 5 MB preview cancel reach only the view
     * showing the cancelled item.
     */
    public interface DownloadPreviewMediaViewFragmentListener extends DownloadListener{
        String getLog();
    }

    /**
     * Per-item icon callback, matched to a MediaItem by comparing getLog() with the item's
     * getLog(); it only hears about DOWNLOAD_FILE and AUTO_SAVE work.
     */
    public interface DownloadedIconListener{
        void onStartDownload();

        void onProgressUpdate(long progress, long max);

        void onCancel();

        String getLog();
    }

    /**
     * Set to true when a DOWNLOAD_FILE or AUTO_SAVE item completes, and cleared only by
     * resetHasDownloadFile.
     */
    public boolean isHasFileDownloaded() {
        return mIsHasFileDownloaded;
    }

    /**
     * Counts down as non-auto-save items complete; it reaches zero when the whole batch is done.
     */
    public int getRemainingDownloadFileCount() {
        return mRemainingDownloadFileCount;
    }

    /**
     * Returns the live list, not a copy, of auto-save items that failed; callers can modify it.
     */
    public List<MediaItem> getIgnoreList() {
        return mIgnoreList;
    }

    public void clearIgnoreList() {
        mIgnoreList.clear();
    }

    /**
     * Replaced on every StartDownloadFile call, so events from an earlier batch reach the newest
     * listener.
     */
    private DownloadListener mDownloadListener;

    /**
     * Weak references keep this list from holding views alive; cleared entries stay in the list
     * until a remove or the size-triggered sweep drops them.
     */
    private final List<WeakReference<DownloadedIconListener>> mDownloadedIconListeners = new ArrayList<>();

    /**
     * Static weak reference used as the target for all UI-thread posting; while it is null or
     * cleared, runOnUiThread silently drops the work.
     */
    private static WeakReference<AppCompatActivity> mCurrentActivity;

    /**
     * One dialog instance is reused for every batch and is reconfigured before each show.
     */
    private final DownloadProgressDialog mProgressDialog = new DownloadProgressDialog();

    /**
     * Starts as a copy-on-write list but is replaced by the caller's list, so its type afterwards
     * depends on the caller.
     */
    private List<MediaItem> mDownloadItems = new CopyOnWriteArrayList<>();

    /**
     * Only the most recent batch sets this; a new batch overwrites it even if an earlier one is
     * still counting down.
     */
    private int mRemainingDownloadFileCount = 0;
    /**
     * Auto-save counts separately, so an auto-save batch and a user download can be counted at the
     * same time.
     */
    private int mRemainingAutoSaveFileCount = 0;
    /**
     * Last reported percent (0 to 100), shared by all items; it is reset to 0 on every completion,
     * error and cancel so the next item starts reporting from zero.
     */
    private long mLastProgress = 0;
    private boolean mIsDownloading = false;
    private boolean mIsHasFileDownloaded = false;
    /**
     * Set by progress events for DOWNLOAD_FILE only, and used by getProgress to decide which item
     * the shared percent belongs to.
     */
    private MediaItem mCurrentDownloadItem;
    /**
     * Items whose auto-save failed are collected here; this class only adds to the list, and
     * clearing it is up to callers.
     */
    private final List<MediaItem> mIgnoreList = new ArrayList<>();

    /**
     * Listener controller
     */
    private final ResourceManagerInterface.OnDownloadListener mDownloadListenerController =
            new ResourceManagerInterface.OnDownloadListener() {
                // Converts the byte counts to a whole percent and passes an update on only when
                // the percent has risen by at least one point, which limits UI posts.
                @Override
                public void onDownloadProgressUpdate(final RequestType requestType, final MediaItem item,
                                                     final long downloadedSize, final long totalSize) {
                    // Only user saves mark the manager busy and remember the current item; other
                    // types leave both untouched.
                    final DownloadType downloadType = getDownloadType(requestType);
                    if (downloadType == DownloadType.DOWNLOAD_FILE) {
                        mIsDownloading = true;
                        mCurrentDownloadItem = item;
                    }

                    // A zero total is reported as complete rather than being divided by zero.
                    int downloadProgress = 0;
                    if (totalSize == 0) {
                        downloadProgress = 100;
                    } else {
                        // Long arithmetic multiplies before dividing, so 1500 of 6000 bytes gives
                        // 150000 / 6000 = 25, not 0.
                        downloadProgress = (int) (100 * downloadedSize / totalSize);
                    }

                    // Auto-save never reaches the dialog or listener here; with mLastProgress at
                    // 24, a step to 25 is reported, while a value that has not risen is skipped.
                    if (downloadType != DownloadType.AUTO_SAVE && downloadProgress - mLastProgress >= 1) {
                        final ProgressInformation progressInformation = new ProgressInformation();
                        progressInformation.setProgressInformation(item.getFileName(), mRemainingDownloadFileCount,
                                totalSize, downloadedSize, downloadProgress, item);

                        notifyProgressUpdate(downloadType, item, progressInformation);
                        mLastProgress = downloadProgress;
                    }
                }

                @Override
                public void onDownloadComplete(final RequestType requestType, final MediaItem item,
                                               final File destinationFile) {

                    final DownloadType downloadType = getDownloadType(requestType);
                    Logger.d(TAG, "onDownloadComplete, downloadType: " + downloadType.toString() + " | item: " + item.getFullFilePath());
                    // Reset before the next item so its first percent point is compared against
                    // zero and not against the finished item's 100.
                    mLastProgress = 0;

                    // finalize progress
                    updateProgressForDownloadIcon(downloadType, item, 1, 1);

                    int index = -1;
                    switch (downloadType) {
                        case DOWNLOAD_FILE:
                        case SHARE:
                        case EDIT:
                        case OPEN_IN:
                        case PREVIEW_FILE:
                        case PREVIEW_5MB_FILE:
                            // Every user-facing type shares one counter; DOWNLOAD_FILE
                            // additionally registers the file with the media scanner and history.
                            mRemainingDownloadFileCount--;

                            if (downloadType == DownloadType.DOWNLOAD_FILE) {
                                onDownloadedItem(item, destinationFile);
                            }

                            // all remaining files are downloaded successfully
                            if (mRemainingDownloadFileCount == 0) {
                                if (downloadType == DownloadType.DOWNLOAD_FILE) {
                                    mIsDownloading = false;
                                }
                                closeDownloadProgressDialog();
                                notifyComplete(downloadType, mDownloadItems, EnumDefinition.Result.SUCCESS);
                            } else {
                                // Finds the item after the finished one so the dialog can show it
                                // at zero progress. For example, with three items, once the first
                                // completes the counter drops from 3 to 2, index goes from 0 to 1,
                                // and item 1 is shown with its parsed size and 0 bytes.
                                index = mDownloadItems.indexOf(item);
                                index++;
                                if (index >= 0 && index < mDownloadItems.size()) {
                                    final MediaItem nextItem = mDownloadItems.get(index);

                                    final ProgressInformation progressInfomation = new ProgressInformation();
                                    // Long.parseLong throws if the item's size string is not
                                    // numeric.
                                    progressInfomation.setProgressInformation(nextItem.getFileName(), mRemainingDownloadFileCount,
                                            Long.parseLong(nextItem.getSize()), 0, 0, nextItem);
                                    notifyProgressUpdate(downloadType, nextItem, progressInfomation);
                                }
                            }

                            break;
                        case AUTO_SAVE:
                            // Auto-save reports success only once its own counter reaches zero,
                            // and it never touches the dialog.
                            mRemainingAutoSaveFileCount--;
                            Logger.d(TAG, " onDownloadComplete - mRemainingAutoSaveFileCount: " + mRemainingAutoSaveFileCount);
                            onDownloadedItem(item, destinationFile);
                            if (mRemainingAutoSaveFileCount == 0) {
                                notifyComplete(downloadType, mDownloadItems, EnumDefinition.Result.SUCCESS);
                            }
                            break;
                        default:
                            break;
                    }

                    // Marks that at least one file was written locally, for isHasFileDownloaded.
                    if (downloadType == DownloadType.DOWNLOAD_FILE ||
                            downloadType == DownloadType.AUTO_SAVE) {
                        mIsHasFileDownloaded = true;
                    }
                }

                @Override
                public void onDownloadError(final RequestType requestType, final MediaItem item,
                                            final RequestError error) {
                    Logger.d(TAG, "onDownloadError() Cancel request: "
                            + requestType + " getting item name: " + item.getFileName());
                    final DownloadType downloadType = getDownloadType(requestType);
                    // Auto-save and previews never open the dialog, so only the other types close
                    // it.
                    if (isShowDownloadDialog(downloadType)) {
                        closeDownloadProgressDialog();
                    }
                    mLastProgress = 0;
                    switch (downloadType) {
                        case DOWNLOAD_FILE:
                            mIsDownloading = false;
                            // A failed save cancels the remaining save requests and clears the
                            // icons of the items in the batch.
                            ResourceManager.cancelSaveFile();
                            notifyCancelForDownloadIcon();
                            break;
                        case OPEN_IN:
                            ResourceManager.cancelOpenIn();
                            break;
                        case SHARE:
                        case EDIT:
                            ResourceManager.cancelShare();
                            // For an error-level failure, share and edit report only the files
                            // that finished. With 5 items and 2 remaining, numDownloaded is 3, so
                            // the first three list entries are passed with Result.ERROR; the
                            // general report at the end of this method is skipped.
                            if (RequestError.ErrorLevel.ERROR == error.getLevel()) {
                                final int numDownloaded = mDownloadItems.size() - mRemainingDownloadFileCount;
                                final List<MediaItem> downloadedItems = mDownloadItems.subList(0,
                                        numDownloaded);
                                notifyComplete(downloadType, downloadedItems, EnumDefinition.Result.ERROR);
                                return;
                            }
                            break;
                        case PREVIEW_FILE:
                        case PREVIEW_5MB_FILE:
                            ResourceManager.cancelPreview();
                            break;
                        case AUTO_SAVE:
                            // A failed auto-save item is skipped and recorded, and the batch goes
                            // on unless storage is full.
                            mIgnoreList.add(item);

                            mRemainingAutoSaveFileCount--;
                            Logger.d(TAG, " onDownloadError - mRemainingAutoSaveFileCount: " + mRemainingAutoSaveFileCount);
                            // Running out of space stops all auto-save and reports immediately,
                            // even if other items are still counted as remaining.
                            if (error.getErrorCode() == RequestError.ErrorCode.FREE_SPACE_OF_STORAGE) {
                                notifyComplete(downloadType, mDownloadItems, EnumDefinition.Result.NOT_ENOUGH_FREE_SPACE);
                                ResourceManager.cancelAutoSave();
                            } else if (mRemainingAutoSaveFileCount == 0) {
                                notifyComplete(downloadType, mDownloadItems, EnumDefinition.Result.ERROR);
                            }
                            return;
                        default:
                            break;
                    }
                    // The shared report for the other types: a storage-space error maps to
                    // NOT_ENOUGH_FREE_SPACE and anything else to ERROR, with the whole item list
                    // attached.
                    notifyComplete(downloadType,
                            mDownloadItems,
                            error.getErrorCode() == RequestError.ErrorCode.FREE_SPACE_OF_STORAGE
                                    ? EnumDefinition.Result.NOT_ENOUGH_FREE_SPACE
                                    : EnumDefinition.Result.ERROR);
                }

                @Override
                public void onDownloadCancel(final RequestType requestType, final MediaItem item) {
                    Logger.d(TAG, "onDownloadCancel() Cancel request: " + requestType + " getting item name: " + item.getFileName());

                    mLastProgress = 0;
                    final DownloadType downloadType = getDownloadType(requestType);
                    // A 5 MB preview cancel goes only to onCancelDownload, and only to the preview
                    // view whose log matches the item if the listener supports matching; no
                    // completion result is sent.
                    if (downloadType == DownloadType.PREVIEW_5MB_FILE) {
                        if (mDownloadListener != null) {
                            if (mDownloadListener instanceof DownloadPreviewMediaViewFragmentListener) {
                                // only notify the listener whose log matches the cancelled item
                                if (((DownloadPreviewMediaViewFragmentListener) mDownloadListener).getLog().equals(item.getLog())) {
                                    mDownloadListener.onCancelDownload();
                                }
                            } else {
                                mDownloadListener.onCancelDownload();
                            }
                        }
                        return;
                    }

                    // Types that show the dialog close it and report TASK_CANCEL; previews and
                    // auto-save send nothing here.
                    if (isShowDownloadDialog(downloadType)) {
                        closeDownloadProgressDialog();
                        notifyComplete(downloadType, mDownloadItems, EnumDefinition.Result.TASK_CANCEL);
                    }

                    if (downloadType == DownloadType.DOWNLOAD_FILE) {
                        mIsDownloading = false;
                        notifyCancelForDownloadIcon();
                    }
                }
            };

    /**
     * Ignores the call if any argument is null. The method assumes items is non-empty whenever a
     * dialog type is used, because it reads the first element without checking.
     */
    public void StartDownloadFile(final DownloadType downloadType, final boolean displayDialog,
                                  final List<MediaItem> items,
                                  final AppCompatActivity activity,
                                  final DownloadListener downloadListener) {
        if (downloadType == null || items == null || activity == null || downloadListener == null) {
            return;
        }
        // These fields are overwritten for every batch, so callbacks still pending from an earlier
        // batch are reported against this batch's list and listener.
        mCurrentActivity = new WeakReference<>(activity);
        mDownloadListener = downloadListener;
        mDownloadItems = items;

        // Auto-save and the other types keep separate counters, so starting one does not reset the
        // other.
        if (downloadType == DownloadType.AUTO_SAVE) {
            mRemainingAutoSaveFileCount = mDownloadItems.size();
        } else {
            mRemainingDownloadFileCount = mDownloadItems.size();
        }

        // The dialog setup and show are posted to the UI thread, but the first item's progress is
        // set on it right away from the calling thread.
        if (isShowDownloadDialog(downloadType)) {
            initDownloadProgressDialog(downloadType, displayDialog);

            initProgressInfoAtFirst(mDownloadItems.get(0));

            showDownloadProgressDownload();
        }

        // Icons are told that downloading has started before any request is queued, so the start
        // signal comes ahead of the first progress event.
        if (downloadType == DownloadType.DOWNLOAD_FILE) {
            notifyStartDownloadItem();
        }

        // The requests are only queued here; results arrive later through
        // mDownloadListenerController.
        startDownloadListMediaItem(downloadType, items);
    }

    /**
     * Configures the shared dialog on the UI thread; its cancel button cancels the whole batch,
     * notifies the listener, and sets DiskUtility's cancel flag to stop copying that is in
     * progress.
     */
    private void initDownloadProgressDialog(final DownloadType downloadType, final boolean displayDialog) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                final DownloadProgressDialog.Listener cancelListener = new DownloadProgressDialog.Listener() {
                    @Override
                    public void onCancelDownloadingDialog(final ProgressInformation progressInformation) {
                        cancelDownload(downloadType, true);

                        if (downloadType == DownloadType.DOWNLOAD_FILE) {
                            notifyCancelForDownloadIcon();
                        }

                        // Set status to canceled
                        DiskUtility.setCancelCopyFile(true);
                    }
                };

                // The activity is read back from the weak reference when this runs, after
                // runOnUiThread has found it non-null.
                mProgressDialog.setParameters((Context) mCurrentActivity.get(), displayDialog, mDownloadItems);
                mProgressDialog.setCancelable(false);
                mProgressDialog.setListener(cancelListener);
            }
        });
    }

    /**
     * Seeds the dialog with the first item at 0 bytes and 0 percent, using the whole batch size as
     * the remaining count.
     */
    private void initProgressInfoAtFirst(final MediaItem item) {
        final ProgressInformation info = new ProgressInformation();
        info.setProgressInformation(item.getFileName(), mRemainingDownloadFileCount, Long.parseLong(item.getSize()), 0, 0,
                item);
        mProgressDialog.setProgressInformation(info);
    }

    /**
     * Queues one ResourceManager request per item in list order; only the save and auto-save
     * requests use the computed destination directory.
     */
    private void startDownloadListMediaItem(final DownloadType downloadType, final List<MediaItem> items) {
        for (MediaItem item : items) {
            // The folder part of the saved location: the user's folder (and SSID folder) or the
            // default store for the file type.
            final String savedLocation = DiskUtility.getSavedLocation(FlashAirApplication.getAppContext(), item);
            // Keeps everything before the last slash, so a location ending in "/Pictures/a.jpg"
            // gives "/Pictures"; a location without a slash makes substring throw.
            final String destinationDirectory = savedLocation.substring(0, savedLocation.lastIndexOf("/"));
            switch (downloadType) {
                case OPEN_IN:
                    ResourceManager.INSTANCE.getOpenInFile(item);
                    break;
                case EDIT:
                    ResourceManager.INSTANCE.getEditFile(item);
                    break;
                case SHARE:
                    ResourceManager.INSTANCE.getShareFile(item);
                    break;
                case DOWNLOAD_FILE:
                    // Setting the flag before queuing lets isDownloading report true before the
                    // first progress event arrives.
                    mIsDownloading = true;
                    ResourceManager.INSTANCE.getSaveFile(item, destinationDirectory);
                    break;
                case PREVIEW_FILE:
                case PREVIEW_5MB_FILE:
                    ResourceManager.INSTANCE.getPreviewFile(item, downloadType);
                    break;
                case AUTO_SAVE:
                    ResourceManager.INSTANCE.getAutoSaveFile(item, destinationDirectory);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Shows the dialog on the UI thread; an exception from show, for example after the activity
     * has saved its state, is logged and not rethrown.
     */
    private void showDownloadProgressDownload() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    mProgressDialog.show(((AppCompatActivity) mCurrentActivity.get())
                            .getSupportFragmentManager(), "downloadProgressDialog");
                } catch (final Exception e) {
                    Log.e(TAG, "onPreExecute() - Exception: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Sends a progress update to the batch listener and, for dialog types, to the dialog, then
     * forwards the byte counts to the matching icon.
     */
    private void notifyProgressUpdate(final DownloadType downloadType, final MediaItem item, final ProgressInformation progressInformation) {
        // This method returns without updating the listener or dialog when no icon listener is
        // registered or no activity has been set.
        if (mDownloadedIconListeners.size() <= 0 || mCurrentActivity == null) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mDownloadListener.onProgressUpdate(progressInformation);
                if (isShowDownloadDialog(downloadType)) {
                    mProgressDialog.updateProgress(progressInformation);
                }
            }
        });

        updateProgressForDownloadIcon(downloadType, item, progressInformation.getDownloadedSize(), progressInformation.getTotalSize());
    }

    /**
     * Passes byte counts to the first live icon listener whose log equals the item's log; the type
     * check runs inside the posted runnable.
     */
    private void updateProgressForDownloadIcon(final DownloadType downloadType, final MediaItem item, final long downloadedSize, final long totalSize){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(!isNeedUpdateDownloadedIcon(downloadType)){
                    return;
                }

                for (WeakReference<DownloadedIconListener> listener : mDownloadedIconListeners) {
                    final DownloadedIconListener downloadedIconListener = listener.get();
                    if (downloadedIconListener == null) {
                        continue;
                    }
                    // A null item or a log mismatch skips that listener; at most one listener is
                    // updated for each call.
                    if (item == null || !item.getLog().equals(downloadedIconListener.getLog())) {
                        continue;
                    }

                    downloadedIconListener.onProgressUpdate(downloadedSize, totalSize);

                    // Notify single item
                    // will run in UI thread
                    break;
                }
            }
        });
    }

    /**
     * Only user saves and auto-save show progress on per-item icons.
     */
    private boolean isNeedUpdateDownloadedIcon(DownloadType downloadType) {
        return downloadType == DownloadType.AUTO_SAVE || downloadType == DownloadType.DOWNLOAD_FILE;
    }

    /**
     * Registers the internal callback object with ResourceManager; the application argument is not
     * read. Without this call, no download events reach this class.
     */
    public synchronized void bindDownloadFileToApplication(final Application myApplication) {
        ResourceManager.INSTANCE.addDownloadFileListener(mDownloadListenerController);
    }

    /**
     * Tells each live icon listener that its item has started, if one of the batch items has a
     * matching log.
     */
    private void notifyStartDownloadItem() {
        if (mDownloadedIconListeners.size() <= 0 || mCurrentActivity == null) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // have 1 item must notify download starting
                final List<MediaItem> downloadItems = new CopyOnWriteArrayList<>(mDownloadItems);

                for (WeakReference<DownloadedIconListener> listener : mDownloadedIconListeners) {
                    final DownloadedIconListener downloadedIconListener = listener.get();
                    if (downloadedIconListener == null) {
                        continue;
                    }

                    for (MediaItem item : downloadItems) {
                        if (item != null && item.getLog().equals(downloadedIconListener.getLog())) {
                            downloadedIconListener.onStartDownload();

                            // Notify single item
                            // will run in UI thread
                            break;
                        }
                    }
                }
            }
        });
    }

    /**
     * Same matching as the start notification, but calls onCancel on each icon listener that
     * belongs to an item in the batch.
     */
    private void notifyCancelForDownloadIcon() {
        if (mDownloadedIconListeners.size() <= 0 || mCurrentActivity == null) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // have 1 item must notify download canceled
                final List<MediaItem> downloadItems = new CopyOnWriteArrayList<MediaItem>(mDownloadItems);

                for (WeakReference<DownloadedIconListener> listener : mDownloadedIconListeners) {
                    final DownloadedIconListener downloadedIconListener = listener.get();
                    if (downloadedIconListener == null) {
                        continue;
                    }

                    for (MediaItem item : downloadItems) {
                        if (item != null && item.getLog().equals(downloadedIconListener.getLog())) {
                            downloadedIconListener.onCancel();

                            // Notify single item
                            // will run in UI thread
                            break;
                        }
                    }
                }
            }
        });
    }

    /**
     * Posts the final result to the batch listener; nothing is delivered if no activity is set or
     * it has been cleared.
     */
    private void notifyComplete(final DownloadType downloadType, final List<MediaItem> mediaItemList,
                                final Result result) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mDownloadListener.onDownloadComplete(downloadType, mediaItemList, result);
            }
        });
    }

    /**
     * Removing any entry with the same log first keeps at most one registration per log string, so
     * a recreated view replaces its old entry.
     */
    public void addDownloadedIconListener(final DownloadedIconListener downloadedIconListener) {
        removeDownloadedIconListener(downloadedIconListener);
        mDownloadedIconListeners.add(new WeakReference<>(downloadedIconListener));

        // The sweep runs only after the list has passed CLEAN_SIZE, so cleared references can
        // build up until then.
        if (mDownloadedIconListeners.size() > CLEAN_SIZE) {
            removeUnusedDownloadedIconListener();
        }
    }

    /**
     * Removes the first entry whose log equals the given listener's log, and drops cleared or
     * log-less entries found before it.
     */
    public void removeDownloadedIconListener(final DownloadedIconListener downloadedIconListener) {
        final Iterator<WeakReference<DownloadedIconListener>> iterator = mDownloadedIconListeners
                .iterator();
        while (iterator.hasNext()) {
            final Object o = iterator.next().get();

            if (o == null) {
                iterator.remove();
                continue;
            }
            // The list's element type makes this check pass for every non-null entry, so such
            // entries always reach the log check.
            if (!(o instanceof DownloadedIconListener)) {
                continue;
            }
            final String log = ((DownloadedIconListener) o).getLog();
            if (log == null) {
                iterator.remove();
                continue;
            }

            // Matching is by log string, not object identity, so a different instance with the
            // same log is removed too.
            if (log.equals(downloadedIconListener.getLog())) {
                iterator.remove();
                return;
            }
        }
    }

    /**
     * Drops cleared references and listeners whose log is null; all other entries are kept.
     */
    private void removeUnusedDownloadedIconListener() {
        final Iterator<WeakReference<DownloadedIconListener>> iterator = mDownloadedIconListeners
                .iterator();
        while (iterator.hasNext()) {
            final Object o = iterator.next().get();

            if (o == null) {
                iterator.remove();
                continue;
            }
            if (!(o instanceof DownloadedIconListener)) {
                continue;
            }
            final String log = ((DownloadedIconListener) o).getLog();
            if (log == null) {
                iterator.remove();
                continue;
            }
        }
    }

    /**
     * Runs on the UI thread: clears the busy flag for saves, cancels the matching ResourceManager
     * requests and closes the dialog for dialog types.
     */
    public void cancelDownload(final DownloadType downloadType, final boolean isSendListener) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (downloadType == DownloadType.DOWNLOAD_FILE) {
                    mIsDownloading = false;
                }
                cancelRequest(downloadType);
                if (isShowDownloadDialog(downloadType)) {
                    closeDownloadProgressDialog();
                }
                // The listener is told about the cancel only when the caller asks for it.
                if (mDownloadListener != null && isSendListener) {
                    mDownloadListener.onCancelDownload();
                }
            }
        });
    }

    /**
     * Auto-save and both preview types run without the progress dialog; every other type uses it.
     */
    private boolean isShowDownloadDialog(final DownloadType downloadType) {
        switch (downloadType) {
            case AUTO_SAVE:
            case PREVIEW_FILE:
            case PREVIEW_5MB_FILE:
                return false;
            default:
                return true;
        }
    }

    /**
     * SHARE cancels both share and edit requests, while EDIT cancels only edit requests.
     */
    private void cancelRequest(final DownloadType downloadType) {
        switch (downloadType) {
            case OPEN_IN:
                ResourceManager.cancelOpenIn();
                break;
            case SHARE:
                ResourceManager.cancelShare();
                // falls through
            case EDIT:
                ResourceManager.cancelEdit();
                break;
            case DOWNLOAD_FILE:
                ResourceManager.cancelSaveFile();
                break;
            case AUTO_SAVE:
                ResourceManager.cancelAutoSave();
                break;
            case PREVIEW_FILE:
                ResourceManager.cancelPreview();
                break;
            case PREVIEW_5MB_FILE:
                ResourceManager.cancelPreview();
                break;
            default:
                break;
        }
    }

    /**
     * Dismissing allows state loss so it works after onSaveInstanceState; failures when the dialog
     * was never shown are ignored.
     */
    public void closeDownloadProgressDialog() {
        try {
            mProgressDialog.dismissAllowingStateLoss();
        } catch (Exception e) {
            // dialog can be not attached
        }
    }

    public boolean isDownloading() {
        return mIsDownloading;
    }

    /**
     * Posts to the remembered activity; with no activity, or one that has been garbage-collected,
     * the runnable is dropped without an error.
     */
    private void runOnUiThread(final Runnable r) {
        if (mCurrentActivity != null) {
            final AppCompatActivity activity = mCurrentActivity.get();
            if (activity != null) {
                activity.runOnUiThread(r);
            }
        }
    }

    /**
     * Makes a saved file visible to media apps, either by inserting a MediaStore row directly or
     * by sending a scan-file broadcast.
     */
    public void registerToMediaScanner(Context context, File destinationFile){
        final boolean isGreaterThanKitKat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
        // The direct insert is tried only on KitKat or later, when the saved-location setting
        // returns 2, and only for image or video files.
        final boolean isSavedToSD = ApplicationSettingManager.getSavedLocationType(context) == 2;
        final String filePath = destinationFile.getAbsolutePath();
        boolean isManuallyScan = true;

        if (isGreaterThanKitKat) {
            if (isSavedToSD) {
                final boolean isImage = FileUtils.isNormalImage(filePath);
                final boolean isVideo = FileUtils.isVideo(filePath);

                // An image goes into the images table and any other match into the video table;
                // the MIME type is looked up from the lower-cased extension.
                if (isImage || isVideo) {
                    final String fileExtension = FileUtils.getFileExtension(filePath).toLowerCase(Locale.ENGLISH);
                    final String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);
                    // If no MIME type is found or there is no resolver, isManuallyScan stays true
                    // and the broadcast is used instead.
                    if (mimeType != null) {
                        final ContentValues values = new ContentValues();
                        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
                        values.put(MediaStore.MediaColumns.DATA, filePath);
                        final ContentResolver resolver = context.getContentResolver();
                        if (resolver != null) {
                            resolver.insert(isImage ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                                    : MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
                            isManuallyScan = false;
                        }
                    }
                }
            }
        }

        // This fallback covers every case where no row was inserted, including all files on
        // devices older than KitKat.
        if (isManuallyScan) {
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                    Uri.parse("file://" + filePath)));
        }
    }

    /**
     * Registers the file with the media scanner every time, but caches it and records it in
     * history only the first time the item completes.
     */
    private void onDownloadedItem(final MediaItem item, File destinationFile) {
        registerToMediaScanner(FlashAirApplication.getAppContext(), destinationFile);
        if(!item.isDownloaded()) {
            // Cache downloaded file to memory
            ResourceManager.INSTANCE.setDownloadedItem(item);
            // Put file to history manager
            HistoryManager.setDownloadedFile(item);
        }
    }

    /**
     * Returns -1 for an item outside the current batch, 0 for a batch item that is not the current
     * download, and otherwise the last reported percent.
     */
    public int getProgress(MediaItem item){
        if(mDownloadItems == null || mDownloadItems.size() <= 0 || !mDownloadItems.contains(item)){
            return -1;
        }
        // Items are compared with equals(), so the result depends on how MediaItem defines
        // equality.
        if(mCurrentDownloadItem == null || !mCurrentDownloadItem.equals(item)){
            return 0;
        }
        return (int)mLastProgress;
    }

    public void resetHasDownloadFile(){
        mIsHasFileDownloaded = false;
    }

    /**
     * Maps each ResourceManager request type to the matching download type used by the callbacks.
     */
    private DownloadType getDownloadType(final RequestType requestType) {
        DownloadType downloadType;
        switch (requestType) {
            case GET_AUTO_SAVE_FILE:
                downloadType = DownloadType.AUTO_SAVE;
                break;
            case GET_SAVE_FILE:
                downloadType = DownloadType.DOWNLOAD_FILE;
                break;
            case GET_SHARE_FILE:
                downloadType = DownloadType.SHARE;
                break;
            case GET_EDIT_FILE:
                downloadType = DownloadType.EDIT;
                break;
            case GET_OPEN_IN_FILE:
                downloadType = DownloadType.OPEN_IN;
                break;
            case GET_PREVIEW_FILE:
                downloadType = DownloadType.PREVIEW_FILE;
                break;
            case GET_PREVIEW_5MB_FILE:
                downloadType = DownloadType.PREVIEW_5MB_FILE;
                break;
            // Any request type not listed here is treated as a user save, so it updates the busy
            // flag and the icons.
            default:
                downloadType = DownloadType.DOWNLOAD_FILE;
        }
        return downloadType;
    }
}
