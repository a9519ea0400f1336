/*
 * Queues requests to a remote card connection for file lists, thumbnails and file downloads, and
 * runs them one at a time. setRequest puts a RequestData into a static priority queue and submits
 * a RequestSending task to a single-thread executor, which drains the queue, records the running
 * request in mCurrentRequest and dispatches on the command group. Downloads either reuse a cache
 * file whose length equals the item size, or fetch the file, check its length and re-queue it if
 * it is short. The result then goes to a second single-thread executor, where FSProcessThread
 * moves it into the cache and reports the cache path or copies the file to the output location.
 * Outcomes reach every registered RequestManagerListener; a cancellation is reported as onComplete
 * with a null result and mIsCancel set.
 */
package jp.co.selletor.android.FlashAir.manager;

import java.io.File;
import java.io.IOException;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;

import jp.co.selletor.android.FlashAir.manager.FlashAirCommandType.CommandGroup;
import jp.co.selletor.android.FlashAir.manager.RequestError.ErrorCode;
import jp.co.selletor.android.FlashAir.manager.RequestError.ErrorLevel;
import jp.co.selletor.android.FlashAir.utils.FileUtils;
import jp.co.selletor.android.FlashAir.utils.ThumbnailUtils;

/**
 * Every member is static, so the queue, both executors, the listener set and mCurrentRequest are
 * shared by all callers of the static methods.
 */
class FlashAirRequestManager {
    /**
     * Drains the shared queue until poll returns null. setRequest submits one of these per
     * accepted request, and the executor has a single thread, so a later task often finds the
     * queue already empty and exits at once.
     */
    private static class RequestSending implements Runnable {
        @Override
        public void run() {
            RequestData requestData;
            // poll does not block and returns the head of the priority queue under RequestData's
            // natural ordering.
            while ((requestData = mRequestDataQueue.poll()) != null) {
                try {
                    // Read by isRequestExecuting while this request runs; it is cleared below
                    // after every outcome, including a pause.
                    mCurrentRequest = requestData;
                    // Called before every request, ahead of executeRequest.
                    FlashAirConnection.resetCancel();

                    executeRequest(requestData);
                } catch (PauseException pe) {
                    //do nothing
                } catch (CancellationException ce) {
                    // Cancellation goes to listeners as onComplete with a null result rather than
                    // onError, so listeners must check mIsCancel to tell it from success.
                    requestData.mIsCancel = true;
                    onComplete(requestData, null);
                } catch (DeviceException de) {
                    Logger.e(TAG, "Writing data get exception: " + de.getMessage());
                    // A DeviceException is always reported as a storage free-space warning,
                    // whatever its message.
                    onError(requestData, new RequestError(ErrorLevel.WARN, ErrorCode.FREE_SPACE_OF_STORAGE));
                } catch (Exception e) {
                    Logger.e(TAG, "RequestSending get exception: " + e.getMessage());
                    // Any other exception, including a RequestException from dispatch or a
                    // NumberFormatException from parsing the item size, becomes a generic ERROR
                    // with no error code.
                    onError(requestData, new RequestError(ErrorLevel.ERROR));
                }

                mCurrentRequest = null;
            }
        }

        /**
         * Returns true when the local file holds at least the item's reported size; otherwise it
         * puts the same request back into the queue and returns false so the caller stops. For
         * example, size "1000" with a 600-byte file re-queues the request, and the loop in run
         * picks it up again. A null filePath makes new File throw NullPointerException, which run
         * reports as a generic ERROR.
         */
        protected boolean checkComplete(RequestData requestData, String filePath) {
            if (new File(filePath).length() >= Long.valueOf(requestData.mCurrentMediaItem.getSize())) {
                return true;
            } else {
                setRequest(requestData);
                return false;
            }
        }

        /**
         * Chooses the free-space check by the specific command type, not the group. Save and
         * auto-save call the four-argument overload; auto-save adds
         * ADDITIONAL_FREE_SPACE_FOR_AUTO_SAVE_FILE, while save adds 0. Share, open-in and preview
         * use the two-argument overload.
         */
        private static boolean checkFreeSpace(RequestData requestData) {
            File file = CacheManager.getCacheFile(requestData.mCurrentMediaItem);

            switch (requestData.mCommandType) {
			case GET_SAVE_FILE:
                // need check free space on storage
                return DiskUtility.isEnoughStorageFreeSpace(file, requestData.mCurrentMediaItem, 2, 0L);
			case GET_AUTO_SAVE_FILE:
			    return DiskUtility.isEnoughStorageFreeSpace(file, requestData.mCurrentMediaItem, 2, ADDITIONAL_FREE_SPACE_FOR_AUTO_SAVE_FILE);
			case GET_SHARE_FILE:
			case GET_OPEN_IN_FILE:
			case GET_PREVIEW_FILE:
                // need check free space on cache
                return DiskUtility.isEnoughStorageFreeSpace(file, requestData.mCurrentMediaItem);
			default:
				break;
            }

            // Any command type not listed above skips the check and counts as having enough space.
            return true;
        }

        /**
         * Dispatches on the command group. An unlisted group throws RequestException carrying the
         * group name, and run's catch blocks report it.
         */
        private void executeRequest(RequestData requestData) throws Exception {
            switch (requestData.mCommandType.getGroup()) {
            case GET_FILE_LIST:
                getFileList(requestData);
                break;
            case GET_THUMBNAIL:
                getThumbnail(requestData);
                break;
            case GET_OPEN_IN_FILE:
                getOpenFile(requestData);
                break;
            case GET_EDIT_FILE:
                getEditFile(requestData);
                break;
            case GET_SAVE_FILE:
                getSaveFile(requestData);
                break;
            case GET_AUTO_SAVE_FILE:
                getAutoSaveFile(requestData);
                break;
            case GET_SHARE_FILE:
                getShareFile(requestData);
                break;
            case GET_PREVIEW_FILE:
                getPreviewFile(requestData);
                break;
            default:
                throw new RequestException(requestData.mCommandType.getGroup().toString());
            }
        }

        /**
         * The connection's result string is passed to listeners unchanged.
         */
        private void getFileList(RequestData requestData) throws IOException {
            String result = FlashAirConnection.getFileList(requestData);
            onComplete(requestData, result);
        }

        /**
         * Reports an existing thumbnail at once, with full-size progress. Otherwise it builds one
         * by trying video, then RAW, then JPEG. Every branch ends in onComplete; an empty string
         * means no thumbnail, never an error.
         */
        private void getThumbnail(RequestData requestData) throws IOException {
            String filePath = ThumbnailUtils.getThumbnailFilePath(requestData);
            // A null path is treated the same as a path whose file is missing.
            boolean isThumbnailExist = (filePath == null) ? false : new File(filePath).exists();

            // create thumbnail file for movie, RAW and jpeg
            if (isThumbnailExist) {
                progress(requestData);
            } else if (FileUtils.isVideo(requestData.mCurrentMediaItem.getFullFilePath())) {
                // get thumbnail for movie
                filePath = getVideoThumbnailPath(requestData);
            } else if (FileUtils.isRawImage(requestData.mCurrentMediaItem.getFullFilePath())) {
                // get thumbnail for RAW
                filePath = getRAWThumbnailPath(requestData);
            } else if (FileUtils.isJpegImage(requestData.mCurrentMediaItem)){
                // get thumbnail with jpeg
                filePath = getJPEGThumbnailPath(requestData);
            } else {
                // Items that are neither video, RAW nor JPEG complete with an empty path instead
                // of failing.
                filePath = "";
            }

            onComplete(requestData, filePath);
        }
        
        /**
         * Returns the existing thumbnail path, or skips the download when a preview thumbnail or
         * preview file of the RAW item already exists. Otherwise it downloads the RAW thumbnail,
         * moves it into the cache preview folder and derives the thumbnail path again. Any failure
         * yields an empty string, never null.
         */
        private String getRAWThumbnailPath(RequestData requestData) throws IOException {
            String filePath = ThumbnailUtils.createRAWThumbnailFilePathFromFileInDevice(requestData);
            boolean isThumbnailExist = (filePath == null) ? false : new File(filePath).exists();
            // True only when the thumbnail and both kinds of RAW preview are all missing, so the
            // download below runs only in that case.
            boolean shouldReleaseCache = !isThumbnailExist && !ThumbnailUtils.isPreviewThumbnailFileOfRAWItemExist(requestData.mCurrentMediaItem) && !ThumbnailUtils.isPreviewFileOfRAWItemExist(requestData.mCurrentMediaItem);

            if (isThumbnailExist || !shouldReleaseCache) {
			    // thumbnail or preview of RAW already exists
			    return (filePath == null) ? "" : filePath;
            }

            boolean isMoved = false;
            // Download thumbnails from card
            String tempThumbnailFilePath = FlashAirConnection.getRAWThumbnail(requestData);

            // A null temp path means the connection produced no thumbnail file.
            if (tempThumbnailFilePath != null) {
                // Move thumbnail to cache thumbnail folder
                isMoved = CacheManager.moveFileToCachePreview(requestData.mCurrentMediaItem, new File(tempThumbnailFilePath), false);

                if (isMoved) {
                    // The path is computed again after the move, and accepted only if its file now
                    // exists.
                    filePath = ThumbnailUtils.createRAWThumbnailFilePathFromFileInDevice(requestData);
                    isThumbnailExist = (filePath == null) ? false : new File(filePath).exists();

                    if (!isThumbnailExist) {
                        // can't create thumbnail when download and move file from card to cache/preview
                        Logger.d(TAG, "getRAWThumbnailPath: Can't create thumbnail when download and move raw file to cache/preview");
                        filePath = null;
                    }
                } else {
                    // Delete temp thumbnail
                    DiskUtility.delete(tempThumbnailFilePath);

                    // Move to next request RAW item
                    filePath = null;
                }
            } else {
                filePath = null;
            }
            
            // Normalises every failure to an empty string for getThumbnail's onComplete.
            if (filePath == null) {
                filePath = "";
            }
            
            return filePath;
        }

        /**
         * Callers pass the download temp file as targetFile and the cache file as tempFile. For
         * RAW items only, when the cache holds an incomplete copy and the temp path is still free,
         * the cached bytes are copied to the temp path. Progress is then reported with the copied
         * length.
         */
        private void onCopyCacheToTempFolder(RequestData requestData, File targetFile, File tempFile, boolean isCached) throws IOException {
            if (FileUtils.isRawImage(requestData.mCurrentMediaItem.getFullFilePath())) {
                // Raw file
                if (!targetFile.exists()
                        && tempFile.exists()
                        && !isCached) {
                    // Copy cached file to the temp download path
                    DiskUtility.copyFile(tempFile, targetFile);

                    progress(requestData, targetFile.length());
                }
            }
        }
        
        /**
         * Downloads the thumbnail to a temp file and moves it into the thumbnail cache, returning
         * the cached path or an empty string.
         */
        private String getJPEGThumbnailPath(RequestData requestData) throws IOException {
            String jpegFilePath = null;
            String thumbnailPath = FlashAirConnection.getThumbnail(requestData);
            if (thumbnailPath != null) {
                try {
                    jpegFilePath = CacheManager.moveThumbnail(requestData, thumbnailPath);
                } catch (RequestException e) {
                    // A RequestException from the move marks the request cancelled. getThumbnail
                    // still calls onComplete, with an empty path.
                    requestData.mIsCancel = true;
                }
        
                // The temp download is deleted whether or not the move succeeded.
                DiskUtility.delete(thumbnailPath);
            }

            if (jpegFilePath == null) {
                jpegFilePath = "";
            }

            return jpegFilePath;
        }
        
        private String getVideoThumbnailPath(RequestData requestData) throws IOException {
            // A card that reports no video-thumbnail support makes this throw, so run reports a
            // generic ERROR instead of an empty path.
            if (!FlashAirInfoManager.INSTANCE.isSupportGetVideoThumbnail()) {
                throw new RequestException("The card does not support to get video thumbnail.");
            }

            String videoFilePath = null;
            String tempThumbnailFilePath  = FlashAirConnection.getVideoThumbnail(requestData);

            if (tempThumbnailFilePath != null) {
                // create thumbnail for movie
                String thumbnailFilePath = null;
                // An OutOfMemoryError while building the thumbnail is logged and treated like a
                // failed build, and the null path leads to the exception below.
                try {
                    thumbnailFilePath  = ThumbnailUtils.createVideoThumbnailFile(tempThumbnailFilePath, requestData.mCurrentMediaItem);
                } catch (OutOfMemoryError e) {
                    Logger.e(TAG, "Get thumbnail movie - out of memory", e);
                }

                // delete tempThumbnail file
                DiskUtility.delete(tempThumbnailFilePath);

                // move to next request if thumbnail file doesn't exist.
                if (thumbnailFilePath == null || !new File(thumbnailFilePath).exists()) {
                    // delete temp parent folder
                    String tempParentFolder = new File(tempThumbnailFilePath).getParent();
                    // The whole temp parent folder is removed only on this failure path, before
                    // throwing so that run reports an error.
                    DiskUtility.forceDelete(tempParentFolder);

                    throw new RequestException("Can not create video thumbnail.");
                }

                try {
                    // Move thumbnail to cache thumbnail folder
                    videoFilePath = CacheManager.moveThumbnail(requestData, thumbnailFilePath);
                } catch (RequestException e) {
                    // Same handling as the JPEG path: a failed move into the cache marks the
                    // request cancelled and yields an empty path.
                    requestData.mIsCancel = true;
                }
            }

            if (videoFilePath == null) {
                videoFilePath = "";
            }

            return videoFilePath;
        }
        
        /**
         * Shares its steps with the other five download methods below. Directory items return with
         * no listener callback. The item counts as cached only when the cache file exists and its
         * length equals the parsed size; for example, size "2048" with a 2048-byte cache file
         * skips the download and reports 2048 as progress. Otherwise free space is checked, the
         * file is downloaded, and a short file is re-queued through checkComplete.
         */
        private void getSaveFile(RequestData requestData) throws Exception {
            if (requestData.mCurrentMediaItem.isDirectory()) {
                return;
            }

            String path = DiskUtility.getTempFullFilePathForDownload(requestData.mCurrentMediaItem);
            File fileTemp = new File(path);
            File fileCache = CacheManager.getCacheFile(requestData.mCurrentMediaItem);
            long sizeMediaItem = Long.valueOf(requestData.mCurrentMediaItem.getSize());

            // An exact length match is required; a longer or shorter cache file forces a fresh
            // download.
            boolean isCache = (fileCache.exists() && (sizeMediaItem == fileCache.length()));
            onCopyCacheToTempFolder(requestData, fileTemp, fileCache, isCache);

            if (!isCache) {
                if (!checkFreeSpace(requestData)) {
                    // A space shortfall is reported as a warning, and the request is not
                    // re-queued.
                    onError(requestData, new RequestError(ErrorLevel.WARN, ErrorCode.FREE_SPACE_OF_STORAGE));
                    return;
                }

                String result = FlashAirConnection.getFile(requestData);

                // Download not complete
                if (!checkComplete(requestData, result)) {
                    // The request has already been re-queued, so it returns without any callback.
                    return;
                }
                path = result;
            } else {
                progress(requestData);
            }

            // Hands the file step to the copy executor so this thread can take the next queued
            // request. When isCache is true, path is still the unused temp path, because
            // FSProcessThread skips the move in that case.
            fileCopyExecutor.execute(new FSProcessThread(requestData, path, isCache));
        }

        /**
         * Same steps as getSaveFile; the final callback depends on the request type handled in
         * FSProcessThread.
         */
        private void getPreviewFile(RequestData requestData) throws Exception {
            if (requestData.mCurrentMediaItem.isDirectory()) {
                return;
            }

            String path = DiskUtility.getTempFullFilePathForDownload(requestData.mCurrentMediaItem);
            File fileTemp = new File(path);
            File fileCache = CacheManager.getCacheFile(requestData.mCurrentMediaItem);
            long sizeMediaItem = Long.valueOf(requestData.mCurrentMediaItem.getSize());
            
            boolean isCache = (fileCache.exists() && (sizeMediaItem == fileCache.length()));
            onCopyCacheToTempFolder(requestData, fileTemp, fileCache, isCache);

            if (!isCache) {
                if (!checkFreeSpace(requestData)) {
                    onError(requestData, new RequestError(ErrorLevel.WARN, ErrorCode.FREE_SPACE_OF_STORAGE));
                    return;
                }

                String result = FlashAirConnection.getFile(requestData);

                // Download not complete
                if (!checkComplete(requestData, result)) {
                    return;
                }
                path = result;
            } else {
                progress(requestData);
            }

            fileCopyExecutor.execute(new FSProcessThread(requestData, path, isCache));
        }

        /**
         * Same steps as getSaveFile, dispatched for the share-file group.
         */
        private void getShareFile(RequestData requestData) throws Exception {
            if (requestData.mCurrentMediaItem.isDirectory()) {
                return;
            }

            String path = DiskUtility.getTempFullFilePathForDownload(requestData.mCurrentMediaItem);
            File fileTemp = new File(path);
            File fileCache = CacheManager.getCacheFile(requestData.mCurrentMediaItem);
            long sizeMediaItem = Long.valueOf(requestData.mCurrentMediaItem.getSize());
            
            boolean isCache = (fileCache.exists() && (sizeMediaItem == fileCache.length()));
            onCopyCacheToTempFolder(requestData, fileTemp, fileCache, isCache);

            if (!isCache) {
                if (!checkFreeSpace(requestData)) {
                    onError(requestData, new RequestError(ErrorLevel.WARN, ErrorCode.FREE_SPACE_OF_STORAGE));
                    return;
                }

                String result = FlashAirConnection.getFile(requestData);

                // Download not complete
                if (!checkComplete(requestData, result)) {
                    return;
                }
                path = result;
            } else {
                progress(requestData);
            }

            fileCopyExecutor.execute(new FSProcessThread(requestData, path, isCache));
        }

        /**
         * Same steps as getSaveFile; checkFreeSpace applies no check unless the command type is
         * one it lists.
         */
        private void getEditFile(RequestData requestData) throws Exception {
            if (requestData.mCurrentMediaItem.isDirectory()) {
                return;
            }

            String path = DiskUtility.getTempFullFilePathForDownload(requestData.mCurrentMediaItem);
            File fileTemp = new File(path);
            File fileCache = CacheManager.getCacheFile(requestData.mCurrentMediaItem);
            long sizeMediaItem = Long.valueOf(requestData.mCurrentMediaItem.getSize());
            
            boolean isCache = (fileCache.exists() && (sizeMediaItem == fileCache.length()));
            onCopyCacheToTempFolder(requestData, fileTemp, fileCache, isCache);

            if (!isCache) {
                if (!checkFreeSpace(requestData)) {
                    onError(requestData, new RequestError(ErrorLevel.WARN, ErrorCode.FREE_SPACE_OF_STORAGE));
                    return;
                }

                String result = FlashAirConnection.getFile(requestData);

                // Download not complete
                if (!checkComplete(requestData, result)) {
                    return;
                }
                path = result;
            } else {
                progress(requestData);
            }

            fileCopyExecutor.execute(new FSProcessThread(requestData, path, isCache));
        }

        /**
         * Same steps as getSaveFile, dispatched for the open-in group.
         */
        private void getOpenFile(RequestData requestData) throws Exception {
            if (requestData.mCurrentMediaItem.isDirectory()) {
                return;
            }

            String path = DiskUtility.getTempFullFilePathForDownload(requestData.mCurrentMediaItem);
            File fileTemp = new File(path);
            File fileCache = CacheManager.getCacheFile(requestData.mCurrentMediaItem);
            long sizeMediaItem = Long.valueOf(requestData.mCurrentMediaItem.getSize());
            
            boolean isCache = (fileCache.exists() && (sizeMediaItem == fileCache.length()));
            onCopyCacheToTempFolder(requestData, fileTemp, fileCache, isCache);

            if (!isCache) {
                if (!checkFreeSpace(requestData)) {
                    onError(requestData, new RequestError(ErrorLevel.WARN, ErrorCode.FREE_SPACE_OF_STORAGE));
                    return;
                }

                String result = FlashAirConnection.getFile(requestData);

                // Download not complete
                if (!checkComplete(requestData, result)) {
                    return;
                }
                path = result;
            } else {
                progress(requestData);
            }

            fileCopyExecutor.execute(new FSProcessThread(requestData, path, isCache));
        }

        /**
         * Same steps as getSaveFile; the free-space check adds
         * ADDITIONAL_FREE_SPACE_FOR_AUTO_SAVE_FILE for the auto-save command type.
         */
        protected void getAutoSaveFile(RequestData requestData) throws Exception {
            if (requestData.mCurrentMediaItem.isDirectory()) {
                return;
            }

            String path = DiskUtility.getTempFullFilePathForDownload(requestData.mCurrentMediaItem);
            File fileTemp = new File(path);
            File fileCache = CacheManager.getCacheFile(requestData.mCurrentMediaItem);
            long sizeMediaItem = Long.valueOf(requestData.mCurrentMediaItem.getSize());
            
            boolean isCache = (fileCache.exists() && (sizeMediaItem == fileCache.length()));
            onCopyCacheToTempFolder(requestData, fileTemp, fileCache, isCache);

            if (!isCache) {
                if (!checkFreeSpace(requestData)) {
                    onError(requestData, new RequestError(ErrorLevel.WARN, ErrorCode.FREE_SPACE_OF_STORAGE));
                    return;
                }

                String result = FlashAirConnection.getFile(requestData);

                // Download not complete
                if (!checkComplete(requestData, result)) {
                    return;
                }
                path = result;
            } else {
                progress(requestData);
            }

            fileCopyExecutor.execute(new FSProcessThread(requestData, path, isCache));
        }
    }

    /**
     * Runs on fileCopyExecutor, one at a time and in submission order. It rechecks storage space,
     * moves a fresh download into the cache, then completes with the cache path or copies the file
     * to the requested output.
     */
    protected static class FSProcessThread implements Runnable {
        /**
         * True when the cache file was already complete; then mResult is not used.
         */
        final boolean mCacheFlag;
        private final RequestData mRequestData;
        private final String mResult;

        private FSProcessThread(RequestData requestData, String result, boolean isCaching) {
            mRequestData = requestData;
            mResult = result;
            mCacheFlag = isCaching;
        }

        @Override
        public void run() {
            // Passes a null file, unlike the checks in RequestSending, and fails with a free-space
            // warning before anything is moved.
            if (!DiskUtility.isEnoughStorageFreeSpace(null, mRequestData.mCurrentMediaItem)) {
                onError(mRequestData, new RequestError(ErrorLevel.WARN, ErrorCode.FREE_SPACE_OF_STORAGE));
                return;
            }

            if (!mCacheFlag) {
                // The move's boolean result is not checked; getCacheFile below is used either way.
                CacheManager.moveFileToCachePreview(mRequestData.mCurrentMediaItem, new File(mResult), false);
            }

            try {
                File cacheFile = CacheManager.getCacheFile(mRequestData.mCurrentMediaItem);

                // Switches on mRequestType, a separate field from the mCommandType that
                // RequestSending dispatched on.
                switch (mRequestData.mRequestType) {
                case GET_OPEN_IN_FILE:
                case GET_SHARE_FILE:
                case GET_EDIT_FILE:
                case GET_PREVIEW_FILE:
                case GET_PREVIEW_5MB_FILE:
                    // These request types finish with the cache file's path; nothing is copied.
                    onComplete(mRequestData, cacheFile.getPath());
                    break;

                case GET_SAVE_FILE:
                case GET_AUTO_SAVE_FILE:
                    // For a MediaStore destination, the file is copied under a name generated from
                    // the item's name and size, and listeners get the cache path rather than a
                    // destination path.
                    if(DiskUtility.isMediaStoreUri(mRequestData.mOutputPath) || DiskUtility.isMediaStoreDownloadsUri(mRequestData.mOutputPath)){
                        String outputPath = DiskUtility.getOutputFileNameForMediaStore(mRequestData.mCurrentMediaItem.getFileName(), mRequestData.mCurrentMediaItem.getSize());
                        copyCacheFileToDownloadLocationForMediaStore(cacheFile, outputPath);
                        onComplete(mRequestData, cacheFile.getPath());
                    }else{
                        // For a file-system destination, the output file comes from
                        // getValidFilePath, and listeners get that output path.
                        File tempFile = FileUtils.getValidFilePath(mRequestData.mOutputPath, mRequestData.mCurrentMediaItem.getFileName(), false);
                        copyCacheFileToDownloadLocation(cacheFile, tempFile);
                        onComplete(mRequestData, tempFile.getPath());
                    }
                    break;

                default:
                    RequestException requestException = new RequestException(mRequestData.mRequestType.toString());
                    // Any other request type is reported as an ERROR wrapping a RequestException
                    // named after the type.
                    onError(mRequestData, new RequestError(ErrorLevel.ERROR, requestException));
                    break;
                }
            } catch (DeviceException de) {
                Logger.e(TAG, "Writing data get exception: " + de.getMessage());
                // Maps exceptions as run does, except that generic exceptions are wrapped in the
                // RequestError here.
                onError(mRequestData, new RequestError(ErrorLevel.WARN, ErrorCode.FREE_SPACE_OF_STORAGE));
            } catch (CancellationException ce) {
                mRequestData.mIsCancel = true;
                onComplete(mRequestData, null);
            } catch (Exception e) {
                onError(mRequestData, new RequestError(ErrorLevel.ERROR, e));
            }

            // Logged after every outcome, including errors.
            Logger.d(TAG, "End RequestData="+mRequestData);
        }

        /**
         * A missing cache file or a false result from copyFile throws IOException. run reports
         * that as a generic ERROR, not as the storage warning.
         */
        private void copyCacheFileToDownloadLocation(File cache, File output) throws IOException {
            if (cache == null || !cache.exists() || !DiskUtility.copyFile(cache, output)) {
                throw new IOException("Copy file have device storage exception");
            }
        }

        /**
         * Checks only its inputs; the MediaStore copy call returns nothing that is checked here.
         */
        private void copyCacheFileToDownloadLocationForMediaStore(File cache, String output) throws IOException {
            if (cache == null || !cache.exists() || output == null) {
                throw new IOException("Copy file have device storage exception. (in copyCacheFileToDownloadLocationForMediaStore)");
            }
            DiskUtility.copyFilePathToDestFileNameForMediaStore(cache.getAbsolutePath(), output);
        }
    }

    /**
     * Callbacks usually run on the sending or copy executor thread. setRequest can call onError on
     * the caller's thread.
     */
    public static interface RequestManagerListener {
        public void onComplete(RequestData requestData, String result);

        public void onError(RequestData requestData, RequestError error);

        public void onProgress(RequestData requestData, long fileSize);
    }

    /**
     * Extra amount passed to the free-space check for auto-save downloads only.
     */
    private static final int ADDITIONAL_FREE_SPACE_FOR_AUTO_SAVE_FILE = 5248000;
    /**
     * Copy-on-write iteration lets callbacks run while listeners are added from other threads;
     * adding the same listener twice has no effect.
     */
    private static final Set<RequestManagerListener> mListenerSet = new CopyOnWriteArraySet<RequestManagerListener>();

    /**
     * Unbounded, and ordered by RequestData's natural ordering rather than arrival order.
     */
    private static final BlockingQueue<RequestData> mRequestDataQueue = new PriorityBlockingQueue<RequestData>();
    /**
     * Has a single thread, so requests run strictly one after another.
     */
    private static final ExecutorService sendRequestExecutor = Executors.newSingleThreadExecutor();
    private static final String TAG = FlashAirRequestManager.class.getSimpleName();
    /**
     * In the code shown, it is written only by RequestSending.run.
     */
    public static RequestData mCurrentRequest = null;

    private static final ExecutorService fileCopyExecutor = Executors.newSingleThreadExecutor();

    /**
     * Calls each listener in turn on the current thread. An exception thrown by a listener stops
     * the loop and propagates to the caller.
     */
    private static void onComplete(RequestData requestData, String result) {
        for (Object obj : mListenerSet) {
            if (obj != null && obj instanceof RequestManagerListener) {
                ((RequestManagerListener)obj).onComplete(requestData, result);
            }
        }
    }

    private static void onError(RequestData requestData, RequestError error) {
        for (Object obj : mListenerSet) {
            if (obj != null && obj instanceof RequestManagerListener) {
                ((RequestManagerListener)obj).onError(requestData, error);
            }
        }
    }

    /**
     * Reports the full item size; it is used when the data is already local.
     */
    private static void progress(RequestData requestData) {
        progress(requestData, Long.valueOf(requestData.mCurrentMediaItem.getSize()));
    }

    private static void progress(RequestData requestData, long fileSize) {
        for (Object obj : mListenerSet) {
            if (obj instanceof RequestManagerListener) {
                ((RequestManagerListener)obj).onProgress(requestData, fileSize);
            }
        }
    }

    /**
     * Registers the listener with the connection class as well as locally.
     */
    public static void addListener(RequestManagerListener requestListener) {
        FlashAirConnection.addListener(requestListener);
        mListenerSet.add(requestListener);
    }

    /**
     * A thumbnail request equal to one already queued is dropped; requests of other groups may be
     * queued twice. A running request is no longer in the queue, so it does not block a duplicate.
     * checkComplete also calls this from the sending thread to retry short downloads.
     */
    public static void setRequest(RequestData requestData) {
        try {
            if (requestData.mCommandType.getGroup() == CommandGroup.GET_THUMBNAIL && mRequestDataQueue.contains(requestData)) {
                return;
            }
            mRequestDataQueue.put(requestData);
            // One task is submitted per accepted request; surplus tasks find the queue empty and
            // exit.
            sendRequestExecutor.execute(new RequestSending());
        } catch (InterruptedException e) {
            Logger.e(TAG, "setRequest get exception: " + e.getMessage());
            onError(requestData, new RequestError(ErrorLevel.ERROR));
        }
    }

    /**
     * A null group removes every queued request. Removed requests get no callback here. The
     * queue's iterator works on a snapshot, so removing entries inside the loop is allowed.
     */
    public static void cancelType(CommandGroup commandType) {
        for (RequestData requestData: mRequestDataQueue) {
            if (commandType == requestData.mCommandType.getGroup()) {
                removeQueue(requestData);
            } else if (commandType == null) {
                removeQueue(requestData);
            }
        }
        // The group, or null, is also passed on to the connection class.
        FlashAirConnection.cancelType(commandType);
    }

    /**
     * Synchronized on the class. A null argument removes every queued request; otherwise it
     * removes requests with the same group and an equal media item. The argument, possibly null,
     * is then forwarded to the connection class.
     */
    public static synchronized void cancelItemKey(RequestData requestData) {
        for (RequestData request: mRequestDataQueue) {
            if (requestData == null) {
                removeQueue(request);
            } else if (requestData.mCommandType.getGroup() == request.mCommandType.getGroup() &&
                    requestData.mCurrentMediaItem.equals(request.mCurrentMediaItem)) {
                removeQueue(request);
            }
        }
        FlashAirConnection.cancelItemKey(requestData);
    }

    private static void removeQueue(RequestData requestData) {
        // Removes one element that equals the argument, if any.
        mRequestDataQueue.remove(requestData);
    }

    /**
     * Reads mCurrentRequest into a local so it cannot become null between the check and the use.
     * It then scans the queue. Work already handed to the copy executor is not counted.
     */
    public static boolean isRequestExecuting(CommandGroup commandGroup) {
        RequestData currentRequest = mCurrentRequest;
        if (currentRequest != null && currentRequest.mCommandType.getGroup() == commandGroup) {
            return true;
        } else {
            for (RequestData item : mRequestDataQueue) {
                if (item != null && item.mCommandType.getGroup() == commandGroup) {
                    return true;
                }
            }
        }

        return false;
    }
}
