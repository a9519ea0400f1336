/*
 * Static front end that turns app requests for thumbnails, file copies, previews and directory
 * listings into RequestData objects. It hands each one to the FileManager instance for the item's
 * mode, then relays FileManager callbacks to registered listeners through ResourceProxyNotifier.
 * Cancels go to both the FLASHAIR and DEVICE managers unless a mode is given. Directory listings
 * share one pending list, mMediaItemList: an item is added before its listing is requested and
 * removed when the listing completes, fails or is cancelled, so an empty list means the listing
 * work has drained. A recursive walk runs on a single background thread, and each completed
 * directory queues its own subdirectories until none remain.
 */
package jp.co.selletor.android.FlashAir.manager;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.co.selletor.android.FlashAir.manager.EnumDefinition.DownloadType;
import jp.co.selletor.android.FlashAir.manager.EnumDefinition.RequestType;
import jp.co.selletor.android.FlashAir.manager.EnumDefinition.SortOrder;
import jp.co.selletor.android.FlashAir.manager.EnumDefinition.SwitchMode;
import jp.co.selletor.android.FlashAir.manager.FlashAirCommandType.CommandGroup;
import jp.co.selletor.android.FlashAir.manager.RequestError.ErrorLevel;
import jp.co.selletor.android.FlashAir.manager.filter.MediaItemFilter;
import jp.co.selletor.android.FlashAir.manager.filter.MediaItemModeFilter;
import jp.co.selletor.android.FlashAir.manager.filter.MediaItemMultiFilter;
import jp.co.selletor.android.FlashAir.model.MediaItem;

public class ResourceProxy {
    private static final String TAG = ResourceProxy.class.getSimpleName();

    /**
     * Defaults used when a caller passes a null priority; the value is stored in
     * RequestData.mPriority and its meaning is applied by FileManager. Share and edit requests
     * both default to 3.
     */
    private static final int DEFAULT_PRIORITY_FILE_LIST = 1;
    private static final int DEFAULT_PRIORITY_SAVE_FILE = 2;
    private static final int DEFAULT_PRIORITY_EDIT_FILE = 3;
    private static final int DEFAULT_PRIORITY_SHARE_FILE = 3;
    private static final int DEFAULT_PRIORITY_OPEN_IN_FILE = 4;
    private static final int DEFAULT_PRIORITY_PREVIEW_FILE = 5;
    private static final int DEFAULT_PRIORITY_THUMBNAIL = 6;
    private static final int DEFAULT_PRIORITY_AUTO_SAVE_FILE = 7;

    /**
     * One worker thread, so FileListAllExecutor batches run one after another in the order they
     * were queued, never at the same time.
     */
    private static final int FILE_LIST_ALL_MAX_THREAD_SIZE = 1;

    /**
     * Registered listeners, also read by ResourceProxyNotifier. The copy-on-write set ignores
     * duplicate registrations and lets the notifier iterate a snapshot while listeners are added
     * from other threads.
     */
    protected final static Set<ResourceProxyListener> mListenerSet = new CopyOnWriteArraySet<ResourceProxyListener>();
    /**
     * Pending directory listings. FileListAllExecutor skips items no longer present here, and the
     * receiver sends the completion callback when this list becomes empty.
     */
    private final static List<MediaItem> mMediaItemList = new CopyOnWriteArrayList<MediaItem>();
    private final static ExecutorService mFileListService = Executors.newFixedThreadPool(FILE_LIST_ALL_MAX_THREAD_SIZE);
    /**
     * Set by pauseGettingFileList and read by FileListAllExecutor only before it starts its batch,
     * so a batch that is already iterating keeps going.
     */
    private static boolean mPauseListAllFlag = false;
    /**
     * Registered with FileManager in the static block at class load; it updates the pending list
     * and forwards every event to the notifier.
     */
    private static final FileManager.FileManagerListener mFileManagerReceiver = new FileManagerReceiver();

    /**
     * Callbacks arrive on the notifier's single background thread, not on the thread that made the
     * request.
     */
    public interface ResourceProxyListener {
        public void onGetFileComplete(RequestData requestData, MediaItem mediaItem, File file);

        /**
         * @param requestData
         *            RequestData
         * @param file
         *            thumbnail file
         * @param width
         *            thumbnail width
         * @param height
         *            thumbnail height
         * @param orientation
         *            image orientation
         */
        public void onGetThumbnailComplete(RequestData requestData, File file, int width,
                int height, int orientation);

        public void onGetFileProgress(RequestType requestType, MediaItem mediaItem, long size);

        public void onGetFileListUpdate(RequestData requestData, List<MediaItem> mediaItemList);

        public void onGetFileListComplete(boolean cancel, MediaItem mediaItem);

        public void onError(RequestType requestType, MediaItem mediaItem, RequestError error);
    }

    static {

        // set the listener for dispatching the "action"
        FileManager.setListener(mFileManagerReceiver);
    }

    /**
     * The full path is the only request parameter and the item's mode picks the FileManager. On
     * completion the receiver adds width, height and orientation when EXIF info is present.
     */
    public static void getThumbnail(MediaItem mediaItem, Integer priority) {
        RequestData requestData = new RequestData();
        requestData.mRequestType = RequestType.GET_THUMBNAIL;
        requestData.mCommandType = FlashAirCommandType.GET_THUMBNAIL;
        requestData.mCurrentMediaItem = mediaItem;
        requestData.mRequestParams = new String[] {
            mediaItem.getFullFilePath()
        };
        requestData.mPriority = (priority == null) ? DEFAULT_PRIORITY_THUMBNAIL : priority;
        FileManager.getInstance(mediaItem.getItemMode()).getThumbnail(requestData);
    }

    /**
     * Copies the item to outputPath, with priority 2 when priority is null.
     */
    public static void getSaveFile(MediaItem mediaItem, String outputPath, Integer priority) {
        RequestData requestData = new RequestData();
        requestData.mRequestType = RequestType.GET_SAVE_FILE;
        requestData.mCommandType = FlashAirCommandType.GET_SAVE_FILE;
        requestData.mCurrentMediaItem = mediaItem;
        requestData.mRequestParams = new String[] {
            mediaItem.getFullFilePath()
        };
        requestData.mPriority = (priority == null) ? DEFAULT_PRIORITY_SAVE_FILE : priority;
        requestData.mOutputPath = outputPath;
        FileManager.getInstance(mediaItem.getItemMode()).getSaveFile(requestData);
    }

    /**
     * PREVIEW_5MB_FILE selects the 5 MB preview command and request type; every other download
     * type falls back to the plain preview. A null downloadType makes the switch throw
     * NullPointerException.
     */
    public static void getPreviewFile(MediaItem mediaItem, Integer priority, DownloadType downloadType) {
        FlashAirCommandType command;
        RequestType requestType;
        switch (downloadType) {
            case PREVIEW_5MB_FILE:
                command = FlashAirCommandType.GET_PREVIEW_5MB_FILE;
                requestType = RequestType.GET_PREVIEW_5MB_FILE;
                break;
            default:
                command = FlashAirCommandType.GET_PREVIEW_FILE;
                requestType = RequestType.GET_PREVIEW_FILE;
                break;
        }

        RequestData requestData = new RequestData();
        requestData.mRequestType = requestType;
        requestData.mCommandType = command;
        requestData.mCurrentMediaItem = mediaItem;
        requestData.mRequestParams = new String[] {
            mediaItem.getFullFilePath()
        };
        requestData.mPriority = (priority == null) ? DEFAULT_PRIORITY_PREVIEW_FILE : priority;
        FileManager.getInstance(mediaItem.getItemMode()).getPreviewFile(requestData);
    }

    public static void getShareFile(MediaItem item, Integer priority) {
        RequestData requestData = new RequestData();
        requestData.mRequestType = RequestType.GET_SHARE_FILE;
        requestData.mCommandType = FlashAirCommandType.GET_SHARE_FILE;
        requestData.mCurrentMediaItem = item;
        requestData.mRequestParams = new String[] {
            item.getFullFilePath()
        };
        requestData.mPriority = (priority == null) ? DEFAULT_PRIORITY_SHARE_FILE : priority;
        FileManager.getInstance(item.getItemMode()).getShareFile(requestData);
    }

    public static void getEditFile(MediaItem item, Integer priority) {
        RequestData requestData = new RequestData();
        requestData.mRequestType = RequestType.GET_EDIT_FILE;
        requestData.mCommandType = FlashAirCommandType.GET_EDIT_FILE;
        requestData.mCurrentMediaItem = item;
        requestData.mRequestParams = new String[] {
            item.getFullFilePath()
        };
        requestData.mPriority = (priority == null) ? DEFAULT_PRIORITY_EDIT_FILE : priority;
        FileManager.getInstance(item.getItemMode()).getEditFile(requestData);
    }

    public static void getOpenInFile(MediaItem item, Integer priority) {
        RequestData requestData = new RequestData();
        requestData.mRequestType = RequestType.GET_OPEN_IN_FILE;
        requestData.mCommandType = FlashAirCommandType.GET_OPEN_IN_FILE;
        requestData.mCurrentMediaItem = item;
        requestData.mRequestParams = new String[] {
            item.getFullFilePath()
        };
        requestData.mPriority = (priority == null) ? DEFAULT_PRIORITY_OPEN_IN_FILE : priority;
        // Open-in requests are routed to FileManager.getOpenFile.
        FileManager.getInstance(item.getItemMode()).getOpenFile(requestData);
    }

    /**
     * Same shape as getSaveFile but tagged as an automatic save with default priority 7, so it can
     * be cancelled on its own through cancelGettingAutoSaveFileAll.
     */
    public static void getAutoSaveFile(MediaItem mediaItem, String outputPath, Integer priority) {
        RequestData requestData = new RequestData();
        requestData.mRequestType = RequestType.GET_AUTO_SAVE_FILE;
        requestData.mCommandType = FlashAirCommandType.GET_AUTO_SAVE_FILE;
        requestData.mCurrentMediaItem = mediaItem;
        requestData.mRequestParams = new String[] {
            mediaItem.getFullFilePath()
        };
        requestData.mOutputPath = outputPath;
        requestData.mPriority = (priority == null) ? DEFAULT_PRIORITY_AUTO_SAVE_FILE : priority;
        FileManager.getInstance(mediaItem.getItemMode()).getAutoSaveFile(requestData);
    }

    public static void cancelThumbnails() {
        cancelType(CommandGroup.GET_THUMBNAIL);
    }

    /**
     * Builds a minimal RequestData carrying only the item and the thumbnail command and passes it
     * as the cancel key to both managers.
     */
    public static void cancelItemThumbnail(MediaItem item) {
        RequestData requestData = new RequestData();
        requestData.mCurrentMediaItem = item;
        requestData.mCommandType = FlashAirCommandType.GET_THUMBNAIL;
        cancelItemType(requestData);
    }

    /**
     * Cancels a group in one mode only; used by cancelGettingFileList.
     */
    private static void cancelType(FlashAirCommandType.CommandGroup group, SwitchMode mode) {
        FileManager.getInstance(mode).cancelType(group);
    }

    /**
     * Cancels the group in both modes, since requests for either mode may be queued.
     */
    public static void cancelType(FlashAirCommandType.CommandGroup group) {
        FileManager.getInstance(SwitchMode.FLASHAIR).cancelType(group);
        FileManager.getInstance(SwitchMode.DEVICE).cancelType(group);
    }

    public static void cancelItemType(RequestData requestData) {
        FileManager.getInstance(SwitchMode.FLASHAIR).cancelItemKey(requestData);
        FileManager.getInstance(SwitchMode.DEVICE).cancelItemKey(requestData);
    }

    /**
     * True while any directory listing is still pending, in either mode.
     */
    public static boolean hasFileList() {
        return (0 < mMediaItemList.size());
    }

    /**
     * Same check limited to one mode, by filtering the pending list with a mode filter and
     * counting what remains.
     */
    public static boolean hasFileList(SwitchMode mode) {
        MediaItemMultiFilter filter = new MediaItemMultiFilter(new MediaItemFilter[] {
            new MediaItemModeFilter(mode)
        });
        List<MediaItem> l = Utils.filterArray(mMediaItemList, filter);
        return (0 < l.size());
    }

    public static MediaItem getMediaItemFromPath(SwitchMode mode, String path) {
        return FileManager.getInstance(mode).getMediaItemFromPath(path);
    }

    /**
     * Starts a recursive walk rooted at item: the item is its own base, so each completed listing
     * queues its subdirectories and the final completion reports this item. The item joins the
     * pending list before the batch is queued; otherwise the executor's contains check would skip
     * it.
     */
    public static void getFileListForOneMediaItem(MediaItem item, Integer priority) {
        RequestData requestData = buildRequestDataForGettingFileList(item, priority, item);
        List<MediaItem> l = new ArrayList<MediaItem>();
        l.add(item);
        mMediaItemList.add(requestData.mCurrentMediaItem);
        mFileListService.execute(new FileListAllExecutor(requestData, l));
    }

    /**
     * A null base means a single-level listing; a non-null base marks the request as part of a
     * walk and is copied into every child request.
     */
    private static RequestData buildRequestDataForGettingFileList(
            MediaItem item, Integer priority, MediaItem base) {
        RequestData requestData = new RequestData();
        requestData.mRequestType = RequestType.GET_FILE_LIST;
        requestData.mCommandType = FlashAirCommandType.GET_FILE_LIST;
        requestData.mCurrentMediaItem = item;
        requestData.mRequestParams = new String[]{ item.getFullFilePath() };
        requestData.mBaseMediaItem = base;
        requestData.mPriority = (priority != null) ? priority : DEFAULT_PRIORITY_FILE_LIST;
        return requestData;
    }

    /**
     * Holds back batches that have not yet started; see FileListAllExecutor.run.
     */
    public static void pauseGettingFileList() {
        mPauseListAllFlag = true;
    }

    public static void resumeGettingFileList() {
        mPauseListAllFlag = false;
    }

    /**
     * Runs on the calling thread. If getFileList throws, the item leaves the pending list and only
     * an error is sent from here.
     */
    private static void execGetFileList(RequestData requestData) {
        try {
            FileManager.getInstance(requestData.mCurrentMediaItem.getItemMode()).getFileList(requestData);
        } catch (Exception e) {
            mMediaItemList.remove(requestData.mCurrentMediaItem);
            RequestError error = new RequestError(ErrorLevel.ERROR, e);
            ResourceProxyNotifier.onError(requestData, error);
        }
    }

    /**
     * Cancels listing requests in one mode and drops that mode's pending items, so queued batches
     * skip them.
     */
    public static void cancelGettingFileList(SwitchMode mode) {
        ResourceProxy.cancelType(CommandGroup.GET_FILE_LIST, mode);
        clearMediaItemList(mode);
    }

    private static void clearMediaItemList(SwitchMode mode) {
        // Iterates a copy-on-write snapshot, so removing inside the loop does not throw
        // ConcurrentModificationException.
        for (MediaItem item : mMediaItemList) {
            if (item.getItemMode() == mode) {
                mMediaItemList.remove(item);
            }
        }
    }

    /**
     * Cancels listings in both modes and empties the pending list, so every queued batch skips its
     * remaining items.
     */
    public static void cancelGettingFileListAll() {
        ResourceProxy.cancelType(CommandGroup.GET_FILE_LIST);
        mMediaItemList.clear();
    }

    public static void cancelGettingSaveFileAll() {
        ResourceProxy.cancelType(CommandGroup.GET_SAVE_FILE);
    }

    public static void cancelGettingPreviewFileAll() {
        ResourceProxy.cancelType(CommandGroup.GET_PREVIEW_FILE);
    }

    public static void cancelGettingShareFileAll() {
        ResourceProxy.cancelType(CommandGroup.GET_SHARE_FILE);
    }

    public static void cancelGettingEditFileAll() {
        ResourceProxy.cancelType(CommandGroup.GET_EDIT_FILE);
    }

    public static void cancelGettingAutoSaveFileAll() {
        ResourceProxy.cancelType(CommandGroup.GET_AUTO_SAVE_FILE);
    }

    public static void cancelGettingOpenInFileAll() {
        ResourceProxy.cancelType(CommandGroup.GET_OPEN_IN_FILE);
    }

    /**
     * Lists one directory without recursion: base is null, so the receiver sends completion right
     * after the update. The request runs on the caller's thread, not on the file list executor.
     */
    public static void getFileList(MediaItem mediaItem, Integer priority) {
        RequestData requestData = buildRequestDataForGettingFileList(mediaItem, priority, null);
        mMediaItemList.add(requestData.mCurrentMediaItem);
        execGetFileList(requestData);
    }

    public static void addListener(ResourceProxyListener listener) {
        mListenerSet.add(listener);
    }

    public static boolean isRequestExecuting(CommandGroup group, SwitchMode mode) {
        return FileManager.getInstance(mode).isRequestExecuting(group);
    }

    /**
     * Issues listing requests for a batch of directories on the file list thread, rebuilding each
     * request from the batch's priority and base item.
     */
    static private class FileListAllExecutor implements Runnable {
        private final List mItemList;
        private RequestData mRequestData = null;

        private FileListAllExecutor(RequestData requestData, List itemList) {
            mRequestData = requestData;
            mItemList = itemList;
        }

        @Override
        public void run() {
            // Waits in 100 ms steps while listing is paused; the flag is checked only here, before
            // the first item.
            while (mPauseListAllFlag) {
                UICommon.threadSleep(100);
            }
            Iterator iterator = mItemList.iterator();
            while (iterator.hasNext()) {
                MediaItem item = (MediaItem) iterator.next();
                // Items removed by a cancel are no longer in the pending list, which is how a
                // cancel stops a queued batch.
                if (!mMediaItemList.contains(item)) {
                    continue;
                }
                // Each child gets a fresh RequestData carrying the batch's priority and base, so
                // the walk's root stays attached at every level.
                RequestData requestData = buildRequestDataForGettingFileList(item,
                        mRequestData.mPriority, mRequestData.mBaseMediaItem);
                execGetFileList(requestData);
            }
        }
    }

    /***************************************************************************
     * FileManagerReceiver
     **************************************************************************/
    private static class FileManagerReceiver implements FileManager.FileManagerListener {
        @Override
        public void onGetFileProgress(RequestData requestData, long size) {
            ResourceProxyNotifier.onProgress(requestData, size);
        }

        @Override
        public void onGetFileListComplete(RequestData requestData, List<MediaItem> mediaItemList) {
            // Part of a walk: queue this listing's subdirectories, then settle this item.
            if (requestData.mBaseMediaItem != null) {
                List dirList = new ArrayList();
                if (mediaItemList != null) {
                    int size = mediaItemList.size();
                    // A listing whose first entry has file path "/" is treated as the card root.
                    // Directories keep listing order except DCIM, which goes to the front of both
                    // lists so it is walked first. Example: root dirs [A, DCIM, B] give [DCIM, A,
                    // B].
                    if (0 < size && mediaItemList.get(0) != null && mediaItemList.get(0).getFilePath().equals("/")) {
                        for (MediaItem item : mediaItemList) {
                            if (item.isDirectory()) {
                                if (item.getFileName().equals("DCIM")) {
                                    dirList.add(0, item);
                                    mMediaItemList.add(0, item);
                                } else {
                                    dirList.add(item);
                                    mMediaItemList.add(item);
                                }
                            }
                        }
                    } else if (0 < size) {
                        // Below the root the listing is sorted newest first in place, so listeners
                        // receive the sorted list and subdirectories are walked in that order.
                        Utils.executeSort(SortOrder.DATE_DESCEND, mediaItemList);
                        for (MediaItem item : mediaItemList) {
                            if (item.isDirectory()) {
                                dirList.add(item);
                                mMediaItemList.add(item);
                            }
                        }
                    }
                    // Queued even when dirList is empty; that batch then does nothing. The
                    // children joined the pending list above, before this item is removed, so the
                    // list cannot empty while subdirectories remain.
                    mFileListService.execute(new FileListAllExecutor(requestData, dirList));
                }
                mMediaItemList.remove(requestData.mCurrentMediaItem);
                ResourceProxyNotifier.onFileListUpdate(requestData, mediaItemList);
                // The list is empty only when this was the last outstanding directory, so
                // completion fires once when the shared list drains.
                if (mMediaItemList.size() < 1) {
                    ResourceProxyNotifier.onFileListComplete(requestData);
                }
            } else {
                // Single-level listing: completion always follows the update.
                mMediaItemList.remove(requestData.mCurrentMediaItem);
                ResourceProxyNotifier.onFileListUpdate(requestData, mediaItemList);
                ResourceProxyNotifier.onFileListComplete(requestData);
            }
            Logger.d(TAG, String.format("onGetFileListComplete() request type: %s - item: %s - mMediaItemList.size: %d",
                    requestData.mCommandType.toString(),
                    requestData.mCurrentMediaItem.getFullFilePath(),
                    mMediaItemList.size()));
        }

        @Override
        public void onGetFileComplete(RequestData requestData, File file) {
            // Thumbnail EXIF info is a string array: index 0 width, 1 height, 2 orientation, with
            // a null entry becoming 160, 120 or 0. Example: {"640", null, "6"} gives 640 by 120
            // with orientation 6. A non-numeric entry makes parseInt throw NumberFormatException.
            if (requestData.mCommandType.getGroup() == FlashAirCommandType.CommandGroup.GET_THUMBNAIL) {
                String[] exifInfo = requestData.mExifInfo;
                if (exifInfo == null) {
                   // Without EXIF info the notifier keeps -1 for width, height and orientation.
                   ResourceProxyNotifier.onFileComplete(requestData, file);
                } else {
                    int thumbWidth = (exifInfo[0] == null) ? 160 : Integer.parseInt(exifInfo[0]);
                    int thumbHeight = (exifInfo[1] == null) ? 120 : Integer.parseInt(exifInfo[1]);
                    int thumbOrientation = (exifInfo[2] == null) ? 0 : Integer.parseInt(exifInfo[2]);
                    ResourceProxyNotifier.onFileComplete(requestData, file,
                            thumbWidth, thumbHeight, thumbOrientation);
                }
            } else {
                ResourceProxyNotifier.onFileComplete(requestData, file);
            }
        }

        @Override
        public void onError(RequestData requestData, RequestError error) {
            Logger.d(TAG, String.format("FileManagerReceiver - onError() request type: %s - item: %s - mMediaItemList.size: %d",
                    requestData.mCommandType.toString(),
                    requestData.mCurrentMediaItem.getFullFilePath(),
                    mMediaItemList.size()));
            // A failed listing still counts as settled: it leaves the pending list and, if it was
            // the last one, completion is queued before the error. The notifier's single thread
            // therefore delivers complete, then error.
            if (requestData.mCommandType.getGroup() == CommandGroup.GET_FILE_LIST) {
                mMediaItemList.remove(requestData.mCurrentMediaItem);
                if (mMediaItemList.size() < 1) {
                    ResourceProxyNotifier.onFileListComplete(requestData);
                }
            }
            ResourceProxyNotifier.onError(requestData, error);
        }
    }
}
