/*
 * Queues FlashAir file downloads per purpose (save, auto-save, share, edit, preview, open-in) so
 * that each purpose has at most one request in flight, and forwards other requests straight to
 * FlashAirRequestManager. Each purpose pairs a priority queue with a downloading flag. Public
 * getters enqueue through execDownloadRequest, which sends the next entry only when the flag is
 * false. RequestManagerReceiver gets the results, advances or stops the matching queue, and passes
 * results on through the inherited notify methods.
 */
package jp.co.selletor.android.FlashAir.manager;

import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;

import jp.co.selletor.android.FlashAir.model.MediaItem;

public class FlashAirFileManager extends FileManager {
    private static final String TAG = FlashAirFileManager.class.getSimpleName();
    /**
     * Declared before mFileManger so that static initialization creates the listener first; the
     * constructor then registers a non-null receiver.
     */
    private static final FlashAirRequestManager.RequestManagerListener mRequestReceiver = new RequestManagerReceiver();
    /**
     * Built once during class initialization, so the listener is added to FlashAirRequestManager a
     * single time.
     */
    private static final FileManager mFileManger = new FlashAirFileManager();

    /**
     * PriorityBlockingQueue orders entries by RequestData's natural ordering, not by arrival. Its
     * iterator is weakly consistent, so the remove-while-iterating loops below do not throw
     * ConcurrentModificationException.
     */
    protected static final BlockingQueue<RequestData> mSaveFileQueue = new PriorityBlockingQueue<RequestData>();
    protected static final BlockingQueue<RequestData> mPreviewFileQueue = new PriorityBlockingQueue<RequestData>();
    protected static final BlockingQueue<RequestData> mShareFileQueue = new PriorityBlockingQueue<RequestData>();
    protected static final BlockingQueue<RequestData> mEditFileQueue = new PriorityBlockingQueue<RequestData>();
    protected static final BlockingQueue<RequestData> mOpenInFileQueue = new PriorityBlockingQueue<RequestData>();
    protected static final BlockingQueue<RequestData> mAutoSaveFileQueue = new PriorityBlockingQueue<RequestData>();

    /**
     * True while a request from the matching queue is with the request manager. Callers write
     * these flags from execDownloadRequest's return value while holding the queue's lock.
     */
    protected static boolean mSaveFileDownloading = false;
    protected static boolean mPreviewFileDownloading = false;
    protected static boolean mShareFileDownloading = false;
    protected static boolean mEditFileDownloading = false;
    protected static boolean mOpenInFileDownloading = false;
    protected static boolean mAutoSaveFileDownloading = false;

    private FlashAirFileManager() {
        FlashAirRequestManager.addListener(mRequestReceiver);
    }

    protected static FileManager getInstance() {
        return mFileManger;
    }

    @Override
    public void getThumbnail(RequestData data) {
        // Thumbnails bypass the queues and flags, so any number can be outstanding at once.
        FlashAirRequestManager.setRequest(data);
    }

    @Override
    public void getSaveFile(RequestData data) {
        synchronized (mSaveFileQueue) {
            // The flag is passed by value, so the returned value must be stored back. For example,
            // when idle and connected, saving A sends A at once and sets the flag to true. Saving
            // B only queues B until A completes.
            mSaveFileDownloading = execDownloadRequest(data, mSaveFileQueue, mSaveFileDownloading);
        }
    }

    @Override
    public void getPreviewFile(RequestData data) {
        synchronized (mPreviewFileQueue) {
            mPreviewFileDownloading = execDownloadRequest(data, mPreviewFileQueue, mPreviewFileDownloading);
        }
    }

    @Override
    public void getShareFile(RequestData data) {
        synchronized (mShareFileQueue) {
            mShareFileDownloading = execDownloadRequest(data, mShareFileQueue, mShareFileDownloading);
        }
    }

    @Override
    public void getEditFile(RequestData data) {
        synchronized (mEditFileQueue) {
            mEditFileDownloading = execDownloadRequest(data, mEditFileQueue, mEditFileDownloading);
        }
    }


    @Override
    public void getOpenFile(RequestData data) {
        synchronized (mOpenInFileQueue) {
            mOpenInFileDownloading = execDownloadRequest(data, mOpenInFileQueue, mOpenInFileDownloading);
        }
    }

    @Override
    public void getAutoSaveFile(RequestData data) {
        synchronized (mAutoSaveFileQueue) {
            mAutoSaveFileDownloading = execDownloadRequest(data, mAutoSaveFileQueue, mAutoSaveFileDownloading);
        }
    }

    /**
     * Check Status of Queue and Execute Download file Request
     * @return value of isDownloading
     */
    private static synchronized boolean execDownloadRequest(RequestData data, BlockingQueue<RequestData> queue, boolean isDownloading) {
        if (data != null) {
            try {
                // The queue is unbounded, so put does not wait for space.
                queue.put(data);
            } catch (InterruptedException e) {
                onErrorNotify(data, new RequestError(RequestError.ErrorLevel.WARN));
            }
        }

        if (!isDownloading) {
            // When the card is disconnected, every queued entry is failed with ERROR, not only the
            // new one, and the result is false.
            if (!FlashAirInfoManager.INSTANCE.isFlashAirConnected()) {
                for (RequestData d : queue) {
                    // Only entries this loop actually removes are reported, so an entry polled
                    // elsewhere meanwhile is not failed twice.
                    if (queue.remove(d)) {
                        onErrorNotify(d, new RequestError(RequestError.ErrorLevel.ERROR));
                    }
                }
                isDownloading = false;
            } else {
                // Sends one entry at most; an empty queue leaves the result false.
                RequestData d = queue.poll();
                if (d != null) {
                    FlashAirRequestManager.setRequest(d);
                    isDownloading = true;
                }
            }
        }
        return isDownloading;
    }

    @Override
    public void getFileList(RequestData data) {
        FlashAirRequestManager.setRequest(data);
    }

    /**
     * Drops every queued entry with the same command group and an equal media item, so duplicates
     * of one item all go.
     */
    private static void removeQueueData(BlockingQueue<RequestData> queue, RequestData data) {
        for (RequestData d : queue) {
            if (data.mCommandType.getGroup() == d.mCommandType.getGroup() &&
                data.mCurrentMediaItem.equals(d.mCurrentMediaItem))
            { // these are the same items
                removeQueue(queue, d);
            }
        }
    }

    /**
     * Clears the queues only; the downloading flags keep their values.
     */
    protected static void removeAll() {
        removeQueueType(mShareFileQueue);
        removeQueueType(mPreviewFileQueue);
        removeQueueType(mSaveFileQueue);
        removeQueueType(mAutoSaveFileQueue);
        removeQueueType(mOpenInFileQueue);
        removeQueueType(mEditFileQueue);
    }

    protected static void removeQueueType(BlockingQueue<RequestData> queue) {
        for (RequestData d : queue) {
            removeQueue(queue, d);
        }
    }

    protected static void removeQueue(BlockingQueue<RequestData> queue, RequestData data) {
        // Completion is reported with a null file, and only when this call removed the entry.
        if (queue.remove(data)) {
            onFileCompleteNotify(data, null);
        }
    }

    @Override
    public void cancelType(FlashAirCommandType.CommandGroup group) {
        Logger.d(TAG, "cancelType - " + group);
        // Returns before the request manager call at the end of this method.
        if (group == null) { // cancel all files
            removeAll();
            return;
        }

        switch (group) {
        case GET_SAVE_FILE:
            mSaveFileDownloading = false;
            removeQueueType(mSaveFileQueue);
            break;
        case GET_AUTO_SAVE_FILE:
            // With the queue just emptied, the call below normally leaves the flag false, and
            // queued items added in between can be sent.
            removeQueueType(mAutoSaveFileQueue);
            synchronized (mAutoSaveFileQueue) {
                mAutoSaveFileDownloading = execDownloadRequest(null, mAutoSaveFileQueue, false);
            }
            break;
        case GET_SHARE_FILE:
            mShareFileDownloading = false;
            removeQueueType(mShareFileQueue);
            break;
        case GET_EDIT_FILE:
            mEditFileDownloading = false;
            removeQueueType(mEditFileQueue);
            break;
        case GET_PREVIEW_FILE:
            mPreviewFileDownloading = false;
            removeQueueType(mPreviewFileQueue);
            break;
        case GET_OPEN_IN_FILE:
            mOpenInFileDownloading = false;
            removeQueueType(mOpenInFileQueue);
            break;
        default:
            break;
        }
        FlashAirRequestManager.cancelType(group);
    }

    @Override
    public void cancelItemKey(RequestData data) {
        // Switches on the exact command type, not its group; only queued previews are removed
        // here, and every type still reaches the request manager below.
        switch (data.mCommandType) {

        case GET_PREVIEW_FILE:
            removeQueueData(mPreviewFileQueue, data);
            break;
        default:

            break;
        }
        FlashAirRequestManager.cancelItemKey(data);
    }

    @Override
    public MediaItem getMediaItemFromPath(String path) {
        // Builds the item from the path alone, without a request.
        return MediaItem.createMediaItemFromPath(false, path);
    }

    @Override
    public boolean isRequestExecuting(FlashAirCommandType.CommandGroup group) {
        return FlashAirRequestManager.isRequestExecuting(group);
    }

    protected static class RequestManagerReceiver implements FlashAirRequestManager.RequestManagerListener {

        /**
         * A null path gives a null File, which is passed on to listeners as is.
         */
        protected File getFileObject(String filePath) {
            return (filePath != null) ? new File(filePath) : null;
        }

        /**
         * Returns an empty list for null input but null when the text has fewer than two
         * CRLF-separated lines. Lines kept must be non-empty, have at least six comma fields, and
         * not be flagged by isSpecialFile, and the requested item must be a directory.
         */
        protected List<MediaItem> getMediaItemListFromString(RequestData data, String input) {
            List<MediaItem> items = new ArrayList<MediaItem>();

            if (input != null) {
                String str[] = input.split("\r\n");
                if (str.length < 2 ) {
                    return null; // no media items
                }
                String cardBssid = FlashAirInfoManager.INSTANCE.getCardBssid();
                String cid = "";
                // The CID is fetched only for cards below version 4.
                if (!FlashAirInfoManager.INSTANCE.isCard4xAndAbove()) {
                    cid = FlashAirInfoManager.INSTANCE.getCID();
                }
                for (String filePath : str) {
                    // The field-count test runs before isSpecialFile, which reads the
                    // third-from-last field. For example, "a,b,c,d,e" (five fields) stops here and
                    // is never parsed.
                    if (!TextUtils.isEmpty(filePath) && filePath.split(",").length >= 6 &&
                        !isSpecialFile(filePath) && data.mCurrentMediaItem.isDirectory())
                    { // this is a media item
                        MediaItem item = MediaItem.createFlashAirMediaItem(data.mCurrentMediaItem.getFullFilePath(), filePath, cardBssid, cid);
                        // Marks items already recorded by HistoryManager so listeners can tell
                        // downloaded files apart.
                        item.setDownloaded(HistoryManager.fileHasBeenDownloaded(item));
                        items.add(item);
                    }
                }
            }
            return items;
        }

        protected boolean isSpecialFile(String filePath) {
            String[] strPart = filePath.split(",");
            // The attribute is a decimal bit field; parseInt throws NumberFormatException if the
            // field is not numeric.
            int att = Integer.parseInt(strPart[strPart.length-3]);
            // Bits 3, 2 and 1 are tested. For example, 2 gives (2>>1)&1 = 1, so the line is
            // special, while 32 sets none of them, so it is kept.
            if ( (att>>3 & 0x01) == 0x01 || (att>>2 & 0x01) == 0x01 || (att>>1 & 0x01) == 0x01 )
                return true; // volume label, system or hidden file
            else
                return false;
        }

        @Override
        public void onComplete(RequestData data, String filePath) {
            switch (data.mCommandType.getGroup()) {
            case GET_SAVE_FILE:
                synchronized (mSaveFileQueue) {
                    // The next queued save is dispatched before listeners hear of this one. For
                    // example, with B queued, B is sent here and the flag stays true; with the
                    // queue empty the flag becomes false.
                    mSaveFileDownloading = execDownloadRequest(null, mSaveFileQueue, false);
                }
                onFileCompleteNotify(data, getFileObject(filePath));
                break;
            case GET_AUTO_SAVE_FILE:
                Logger.d(TAG, "=== Auto-save file complete: " + data.mCurrentMediaItem.getFullFilePath() + " | mAutoSaveFileQueue.size(): " + mAutoSaveFileQueue.size());
                synchronized (mAutoSaveFileQueue) {
                    mAutoSaveFileDownloading = execDownloadRequest(null, mAutoSaveFileQueue, false);
                }
                onFileCompleteNotify(data, getFileObject(filePath));
                break;
            case GET_SHARE_FILE:
                synchronized (mShareFileQueue) {
                    mShareFileDownloading = execDownloadRequest(null, mShareFileQueue, false);
                }
                onFileCompleteNotify(data, getFileObject(filePath));
                break;
            case GET_EDIT_FILE:
                synchronized (mEditFileQueue) {
                    mEditFileDownloading = execDownloadRequest(null, mEditFileQueue, false);
                }
                onFileCompleteNotify(data, getFileObject(filePath));
                break;
            case GET_PREVIEW_FILE:
                // Preview and open-in only clear the flag without polling. The next queued entry
                // is sent on a later getPreviewFile or getOpenFile call.
                mPreviewFileDownloading = false;
                onFileCompleteNotify(data, getFileObject(filePath));
                break;
            case GET_OPEN_IN_FILE:
                mOpenInFileDownloading = false;
                onFileCompleteNotify(data, getFileObject(filePath));
                break;
            case GET_FILE_LIST:
                // Here filePath holds the listing text rather than a local path.
                onFileListCompleteNotify(data, getMediaItemListFromString(data, filePath));
                break;
            case GET_THUMBNAIL:
                onFileCompleteNotify(data, getFileObject(filePath));
                break;
            default:
                break;
            }
        }

        @Override
        public void onError(RequestData data, RequestError error) {
            switch (data.mCommandType.getGroup()) {
            case GET_SAVE_FILE:
                mSaveFileDownloading = false;
                break;
            case GET_AUTO_SAVE_FILE:
                // When storage is full the flag is left as it was. Later getAutoSaveFile calls
                // then only enqueue until cancelType for GET_AUTO_SAVE_FILE runs
                // execDownloadRequest again.
                if (error.getErrorCode() != RequestError.ErrorCode.FREE_SPACE_OF_STORAGE) { // don't keep trying to download the next files if the storage is full
                    Logger.d(TAG, "GET_AUTO_SAVE_FILE, error: " + error.toString() + " | Continue download next files");
                    synchronized (mAutoSaveFileQueue) {
                        mAutoSaveFileDownloading = execDownloadRequest(null, mAutoSaveFileQueue, false);
                    }
                }
                break;
            case GET_SHARE_FILE:
                mShareFileDownloading = false;
                break;
            case GET_EDIT_FILE:
                mEditFileDownloading = false;
                break;
            case GET_PREVIEW_FILE:
                mPreviewFileDownloading = false;
                break;
            case GET_OPEN_IN_FILE:
                mOpenInFileDownloading = false;
                break;
            default:
                break;
            }
            // Listeners are notified for every group, including those with no case above.
            onErrorNotify(data, error);
        }

        @Override
        public void onProgress(RequestData data, long size) {
            // Progress from groups not listed here is dropped.
            switch (data.mCommandType.getGroup()) {
            case GET_SAVE_FILE:
            case GET_AUTO_SAVE_FILE:
            case GET_SHARE_FILE:
            case GET_EDIT_FILE:
            case GET_PREVIEW_FILE:
            case GET_OPEN_IN_FILE:
            case GET_FILE_LIST:
            case GET_THUMBNAIL:
                onProgressNotify(data, size);
                break;
            default:
                break;
            }
        }
    }
}
