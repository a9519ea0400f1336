package jp.co.selletor.android.FlashAir.framework;

import java.io.File;
import java.io.IOException;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;

import jp.co.selletor.android.FlashAir.utility.FSError;
import jp.co.selletor.android.FlashAir.utility.FSFlashAirConnectionState;
import jp.co.selletor.android.FlashAir.utility.FSLog;

/**
 * This class manages the communication with the FlashAir
 *
 */
public class FSFlashAirRequestManager {

    /**
     * Written only by FSFwNetworkStatusReceiver. While it is DISCONNECTED, setRequest reports a
     * WARN error and queues nothing.
     */
    protected static FSFlashAirConnectionState mStatus = FSFlashAirConnectionState.DISCONNECTED; //!< Connection status with FlashAir

    /**
     * Integer firmware version, set through onChangedVersion. For example, any value below 20002
     * (FSFwCommon.RANGE_SUPPORTED_VERSION) rules out the partial video fetch for thumbnails.
     */
    protected static int mVersion = 00000;																		//!< FW Version of FlashAir

    /**
     * Copy-on-write set: listeners may be added while a notification loop iterates, and adding the
     * same listener twice keeps one entry.
     */
    protected static Set<FSRequestManagerListener> mListenerSet = new CopyOnWriteArraySet<FSRequestManagerListener>();	//!< Listener to notify the result

    /**
     * Requests leave in the order defined by FSRequestData's natural ordering, not in insertion
     * order. Elements must therefore be Comparable. contains and remove match by equals.
     */
    protected static BlockingQueue<FSRequestData> mRequestDataQueue = new PriorityBlockingQueue<FSRequestData>();		//!< Request queue to be sent to FlashAir

    /**
     * Each executor has a single thread, so requests reach the card one at a time. File copies and
     * cache clearing run on their own threads and do not hold up sending.
     */
    protected static ExecutorService sendRequestExecutor = Executors.newSingleThreadExecutor();		//!< Request sending processing
    protected static ExecutorService fileCopyExecutor = Executors.newSingleThreadExecutor();		//!< Copy processing of files
    protected static ExecutorService cacheClearExecutor = Executors.newSingleThreadExecutor();		//!< Cache clear processing

    protected static Object mCacheLock = new Object();									//!< Cache lock

    /**
     * Registers the network status listener
     */
    static {
        // Runs on first use of this class, so status and version changes update mStatus and
        // mVersion from then on.
        FSFlashAirInfoProxy.setNetworkListener(new FSFwNetworkStatusReceiver());
    }

    /**
     * Sets listener
     * @param listener Listener
     */
    public static void setListener(FSRequestManagerListener listener) {
        // The same listener goes to FSFlashAirConnection and into the local set used by
        // onComplete, onError and progress.
        FSFlashAirConnection.setListener(listener);
        mListenerSet.add(listener);
    }

    /**
     * Returns the listener list
     * @return Listener list
     */
    public static Set<FSRequestManagerListener> getListenerSet() {
        // Returns the live set, not a copy.
        return mListenerSet;
    }

    /**
     * Cancels the request of the specified type
     * @param cancelType Type of cancellation (if null, cancel all)
     */
    public synchronized static void cancelType(FSFlashAirCommandType.FSCommandGroup cancelType){

        // A null type cancels every queued request. The queue's iterator walks a snapshot, so
        // removing inside the loop is allowed. Each removed request is reported through onComplete
        // with a null result.
        for (FSRequestData queueData : mRequestDataQueue) {
            if (cancelType == null) {
                removeQueue(queueData);
            }
            else if (cancelType == queueData.cmdType.getGroup()) {
                removeQueue(queueData);
            }
        }

        // Queued entries are handled above. The same type, including null, is then passed on to
        // the connection layer.
        FSFlashAirConnection.cancelType(cancelType);
    }

    /**
     * Cancels of target request
     * @param cancelData Request to be deleted (if null, cancel all)
     */
    public synchronized static void cancelItemKey(FSRequestData cancelData) {

        // With null, everything queued is removed. Otherwise a request matches only when both its
        // command group and its item key equal cancelData's. The same item queued under another
        // group stays.
        for (FSRequestData queueData : mRequestDataQueue) {
            if (cancelData == null ) {
                removeQueue(queueData);
            }
            else if (cancelData.cmdType.getGroup() == queueData.cmdType.getGroup() && cancelData.itemKey.equals(queueData.itemKey)) {
                removeQueue(queueData);
            }
        }

        // Queued entries are handled above. The same request, including null, is then passed on to
        // the connection layer.
        FSFlashAirConnection.cancelItemKey(cancelData);
    }

    /**
     * Acquires connection status to FlashAir
     * @return Whether the FlashAir is disconnected
     */
    public static boolean isDisconnected() {

        if ( mStatus == FSFlashAirConnectionState.DISCONNECTED) return true;
        return false;
    }

    /**
     * Sets the request
     * @param requestData Target request
     */
    public static void setRequest(FSRequestData requestData) {

        try {
            // A disconnected card gets an immediate WARN error. Nothing is put on the queue.
            if (mStatus == FSFlashAirConnectionState.DISCONNECTED) {
                onError(requestData, new FSError("", FSError.ErrorLevel.WARN, "FlashAir is disconnected."));
            }
            else if (requestData.cmdType.getGroup() == FSFlashAirCommandType.FSCommandGroup.GET_THUMBNAIL && mRequestDataQueue.contains(requestData)) {
                // Do not add the same thumbnail request to the queue
             }
            else {
                // An equal thumbnail request already queued is dropped silently above, with no
                // callback. Requests of other groups may be queued twice.
                mRequestDataQueue.put(requestData);
                // One runner is submitted per put. Each runner drains the queue until it is empty,
                // so later runners often find nothing and return at once.
                sendRequestExecutor.execute(new FSSendRequest());
            }
        }
        catch(InterruptedException ie){
            // put on an unbounded PriorityBlockingQueue does not block, but an interrupt is still
            // reported as a WARN.
            onError(requestData, new FSError("", FSError.ErrorLevel.WARN, ie));
        }
    }

    /**
     * Clear the cache
     * @param requestData Target request
     */
    public static void clearCache(FSRequestData requestData) {
        // The work done depends on requestData.reqType. With CLEAR_CACHE it deletes the whole
        // cache on the cache-clear thread.
        cacheClearExecutor.execute(new FSProcessThread(requestData, null, true));
    }

	/**
	 * Request queue to remove
	 * @param requestData Target request
	 */
    protected static void removeQueue(FSRequestData requestData){
        // Listeners get onComplete(null) only if this call actually took the request out. A
        // request the sender has already polled is not reported here.
        if(mRequestDataQueue.remove(requestData)) {
            onComplete(requestData, null);
        }
    }

	/**
	 * Notify the completion of the request
	 * @param requestData Target request
	 * @param result Result
	 */
    protected static void onComplete(FSRequestData requestData, String result) {

        // A null result marks a cancelled request, both from removeQueue and from FSSendRequest.
        for (FSRequestManagerListener listener : mListenerSet) {
            listener.onComplete(requestData, result);
        }
    }

	/**
	 * Notify the error of process
	 * @param requestData Target request
	 * @param error Information of error
	 */
    protected static void onError(FSRequestData requestData, FSError error) {

        for (FSRequestManagerListener listener : mListenerSet) {
            listener.onError(requestData, error);
        }
    }

    /**
     * Notify the progress of process
     * @param requestData Target request
     */
    protected static void progress(FSRequestData requestData) {
        for (FSRequestManagerListener listener : mListenerSet) {
            // For data served from the cache, progress jumps from 0 straight to the item size, so
            // listeners see a finished transfer.
            listener.onProgress(requestData, 0);
            listener.onProgress(requestData, requestData.itemKey.getSize());
        }
    }

	/**
	 * Request processing thread
	 *
	 */
    protected static class FSSendRequest implements Runnable {

        /**
         * Thread processing
         */
        public void run() {

            // Drains the queue until poll returns null and never waits for new requests. That is
            // why setRequest submits a runner with every put.
            while(true) {
            
                FSRequestData requestData = mRequestDataQueue.poll();

                if (requestData == null) {
                    break;
                }

                FSLog.d("Start RequestData=" + requestData);

                try {
                    // Initialize the cancellation
                    FSFlashAirConnection.resetCancel();
                    // Cancel state is reset before each request, so a cancel set for an earlier
                    // one does not carry over.
                    judgeProcess(requestData);
                }
                catch (CancellationException e) {
                    FSLog.w("Cancellation occurs");
                    // A cancelled running request is reported like one removed from the queue:
                    // complete with a null result.
                    onComplete(requestData, null);
                }
                catch (Exception e) {
                    FSLog.w("Exception", e);
                    // Any other exception, including FSFwException, becomes an ERROR, and the loop
                    // moves on to the next request.
                    onError(requestData, new FSError("", FSError.ErrorLevel.ERROR, e));
                }

                FSLog.d("End RequestData=" + requestData);
            }
        }

	    /**
	     * Judgment processing
	     * @param requestData Target request
	     */
	    protected void judgeProcess(FSRequestData requestData) throws IOException {

	        // OTHER_COMMAND takes the same path as GET_FLASHAIR_INFO. An unhandled group throws
	        // FSFwException, which run() turns into onError.
	        switch(requestData.cmdType.getGroup()) {
	        case GET_FLASHAIR_INFO:
	            getFlashAirInfo(requestData);
	            break;
	        case SET_FLASHAIR_INFO:
	            setFlashAirInfo(requestData);
	            break;
	        case GET_FILE_LIST:
	            getFileList(requestData);
	            break;
	        case GET_THUMBNAIL:
	            getThumbnail(requestData);
	            break;
	        case GET_SHARE_FILE:
	            getShareFile(requestData);
	            break;
	        case GET_PREVIEW_FILE:
	            getPreviewFile(requestData);
	            break;
	        case GET_SAVE_FILE:
	            getSaveFile(requestData);
	            break;
            case OTHER_COMMAND:
                getFlashAirInfo(requestData);
                break;
	        default:
	            throw new FSFwException(requestData.cmdType.getGroup().toString());
	        }
	    }

		/**
		 * Gets the device information
		 * @param requestData Target request
		 */
	    protected void getFlashAirInfo(FSRequestData requestData) throws IOException {

	        String result = FSFlashAirConnection.getFlashAirInfo(requestData);
	        onComplete(requestData, result);
	    }

	    /**
	     * Sets the device information
	     * @param requestData Target request
	     */
	    protected void setFlashAirInfo(FSRequestData requestData) throws IOException {
	        String result = FSFlashAirConnection.getFlashAirInfo(requestData);
	        onComplete(requestData, result);

	    }

	    /**
	     * Gets a list of files
	     * @param requestData Target request
	     */
	    protected void getFileList(FSRequestData requestData) throws IOException {
	        String result = FSFlashAirConnection.getFileList(requestData);
	        onComplete(requestData, result);
	    }

	    /**
	     * Gets thumbnail data
	     * @param requestData Target request
	     */
	    protected void getThumbnail(FSRequestData requestData) throws IOException {

	        // Checking the file.
	        checkFile(requestData);

	        // null means no cached thumbnail. On a hit, only progress events are sent before
	        // completion.
	        String result = FSCacheManager.existThumbnail(requestData);

	        if (result == null) {

	            if (FSFwCommon.isJpegImage(requestData.itemKey)) {
	                //Acquire thumbnail data through the FlashAir
	                String tempResult = FSFlashAirConnection.getThumbnail(requestData);
	                //Save the thumbnail data in the cache
	                String cachePath = FSCacheManager.moveThumbnail(requestData, tempResult);
	                // The temporary download is deleted whether or not the move succeeded. A null
	                // cachePath then becomes an exception.
	                FSFwCommon.delete(tempResult);
	                if (cachePath == null) {
	                    throw new FSFwException("Move file to the cache directory failed.");
	                }
	                result = cachePath;
	            }
	            else if (FSFwCommon.isVideo(requestData.itemKey)) {
	                
	                // Get the THM file
	                String thmFullPath = requestData.itemKey.getFullPath();
	                // The THM file shares the base name: /DCIM/A/CLIP.MP4 becomes
	                // /DCIM/A/CLIP.THM, because substring keeps the dot. A path with no dot skips
	                // the fetch and leaves result null.
	                int index = thmFullPath.lastIndexOf(".");
	                if (index != -1) {
	                    thmFullPath = thmFullPath.substring(0, index +1) + "THM";
	                    String[] params = {thmFullPath};
	                    // params is overwritten on the shared request object. The partial-video
	                    // fetch below overwrites it again.
	                    requestData.params = params;
	                    result = FSFlashAirConnection.getVideoThumbnail(requestData);
	                }

	                // Without a THM file, a part of the video is fetched only when ranges are supported and Wi-Fi mode is neither 3 nor 6
	                if ((result != null && result.length() != 0) ||
	                        (mVersion < FSFwCommon.RANGE_SUPPORTED_VERSION) ||
	                        (FSFlashAirInfoProxy.getWifiMode() == 3) ||
	                        (FSFlashAirInfoProxy.getWifiMode() == 6) ) {
	                    //Save the thumbnail data in the cache
	                    String cachePath = FSCacheManager.moveThumbnail(requestData, result);
	                    FSFwCommon.delete(result);
	                    if (cachePath == null) {
	                        throw new FSFwException("Move file to the cache directory failed.");
	                    }
	                    result = cachePath;
	                }
	                else {
	                    // Acquiring a part of the original video
	                    String[] params = {requestData.itemKey.getFullPath()};
	                    requestData.params = params;
	                    // Downloads part of the original video and builds a frame from it. The
	                    // partial file is deleted right after.
	                    String tempResult = FSFlashAirConnection.getVideoThumbnail(requestData);
	                    String movieThumb = FSFwCommon.getMovieThumbnail(tempResult);
	                    FSFwCommon.delete(tempResult);

	                    // getMovieThumbnail returns "" when no bitmap could be made. In that case
	                    // result keeps what the THM attempt left and nothing is cached.
	                    if (!"".equals(movieThumb)) {
	                        String cachePath = FSCacheManager.moveThumbnail(requestData, movieThumb);
	                        FSFwCommon.delete(movieThumb);
	                        if (cachePath == null) {
	                            throw new FSFwException("Move file to the cache directory failed.");
	                        }
	                        result = cachePath;
	                    }

	                }
	            }
	            else {
	                // Neither JPEG nor 3gp/mp4: completes with an empty result rather than an
	                // error.
	                result = "";
	            }
	        }
	        else {
	            // Issuance an event, because there is a cache
	            progress(requestData);
	        }

	        onComplete(requestData, result);
	    }

	    /**
	     * Gets data for preview
	     * @param requestData Target request
	     */
	    protected void getPreviewFile(FSRequestData requestData) throws IOException {

	        // Checking the file.
	        checkFile(requestData);

	        String result = FSCacheManager.existFile(requestData);

	        if (result == null) {
	            //Acquire file data through the FlashAir
	            String tempResult = FSFlashAirConnection.getFile(requestData);
	            // A short download re-queues the request and returns without notifying. Listeners
	            // hear about the retried request instead.
	            if (!checkComplete(requestData, tempResult)) {
	                return;
	            }

	            //Save the file data in the cache
	            String cachePath = FSCacheManager.moveFile(requestData, tempResult);
	            FSFwCommon.delete(tempResult);

	            if (cachePath == null) {
	                // moveFile returning null is reported as the cache capacity being exceeded.
	                throw new FSFwException("Capacity limit of over file. file=" + requestData.itemKey.getFullPath());
	            }

	            result = cachePath;
	        }
	        else {
	            // Issuance an event, because there is a cache
	            progress(requestData);
	        }

	        // openIn is a static flag, so it applies to every preview while set. The copy runs
	        // with cacheFlag true, so FSProcessThread copies from result and deletes nothing.
	        if (FSRequestData.openIn) {
	            // Copy data to openIn
	            fileCopyExecutor.execute(new FSProcessThread(requestData, result, true));
	        }
	        else {
	            onComplete(requestData, result);
	        }
	    }

	    /**
	     * Gets the data to share
	     * @param requestData Target request
	     */
	    protected void getShareFile(FSRequestData requestData) throws IOException {
	        // Checking the file.
	        checkFile(requestData);

	        // false means result is a temporary download. FSProcessThread then moves it into the
	        // cache and deletes it.
	        boolean isCache = true;
	        String result = FSCacheManager.existFile(requestData);

	        if (result == null) {
	            isCache = false;

	            //Acquire file data through the FlashAir
	            result = FSFlashAirConnection.getFile(requestData);
	            if (!checkComplete(requestData, result)) {
	                return;
	            }
	        }
	        else {
	            // Issuance an event, because there is a cache
	            progress(requestData);
	        }

	        // Copy data to share
	        fileCopyExecutor.execute(new FSProcessThread(requestData, result, isCache));
	    }

	    /**
	     * Gets the data to save
	     * @param requestData Target request
	     */
	    protected void getSaveFile(FSRequestData requestData) throws IOException {

	        // Checking the file.
	        checkFile(requestData);

	        // Same ownership rule as in getShareFile: false hands the temporary file to
	        // FSProcessThread.
	        boolean isCache = true;
	        String result = FSCacheManager.existFile(requestData);

	        if (result == null) {
	            isCache = false;

	            //Acquire file data through the FlashAir
	            result = FSFlashAirConnection.getFile(requestData);
	            if (!checkComplete(requestData, result)) {
	                return;
	            }
	        }
	        else {
	            // Issuance an event, because there is a cache
	            progress(requestData);
	        }

	        // Copy data to the specified folder
	        fileCopyExecutor.execute(new FSProcessThread(requestData, result, isCache));
	    }

	    /**
	     * Checking file size
	     * @param requestData Target request
	     * @param outputFilePath File path
	     */
	    protected boolean checkComplete(FSRequestData requestData, String outputFilePath) throws IOException {

	        boolean result = true;
	        File checkFile = new File(outputFilePath);
	
	        // Only a file shorter than the item size counts as interrupted. A missing file has
	        // length 0, so it is re-queued unless the size is 0.
	        if (checkFile.length() < requestData.itemKey.getSize()) {

	            // Push back the request, because it was interrupted
	            setRequest(requestData);
	            // There is no retry count. If the card has disconnected in the meantime,
	            // setRequest reports an error and the request is not queued again.
	            result = false;
	        }

	        return result;
	    }

	    /**
	     * Checking path, because it will cause an exception if the directory
	     * @param requestData Target request
	     */
	    protected void checkFile(FSRequestData requestData) {
	        // Directories are rejected before any cache lookup or download.
	        if (requestData.itemKey.isDirectory()) {
	            throw new FSFwException("is directory=" + requestData.itemKey.getPath());
	        }
	    }
    }

    /**
     * Processing thread
     *
     */
    protected static class FSProcessThread implements Runnable {

        protected FSRequestData mRequestData = null;    //!< Target request
        protected String mResult = null;                //!< Processing results

        /**
         * true means mResult is already in the cache: it is copied from and never deleted. false
         * means mResult is a temporary file this thread owns.
         */
        boolean mCacheFlag = false;                     //!< The flag indicating whether the data is already in the cache

        /**
         * Constructor
         * @param requestData Target request
         * @param result Processing results
         * @param cacheFlag Whether the data is already in the cache
         */
        protected FSProcessThread(FSRequestData requestData, String result, boolean cacheFlag) {
            mRequestData = requestData;
            mResult = result;
            mCacheFlag = cacheFlag;
        }

        /**
         * Thread processing
         */
        public void run() {

            FSLog.d("Start RequestData=" + mRequestData);

            String cachePath = null;

            try {
                // Dispatch follows reqType, while the default branch reports the command group.
                switch(mRequestData.reqType) {
                case CLEAR_CACHE :
                    {
                        // Processing to delete the cache file
                        FSLog.d("Cache clear start.=" + mRequestData);

                        boolean success = FSCacheManager.deleteAll();
                        if (success) {
                            onComplete(mRequestData, "Clear cache success.");
                        }
                        else {
                            onError(mRequestData, new FSError("", FSError.ErrorLevel.WARN, "Clear cache failure."));
                        }
                    }
                    break;
                case GET_SHARE_FILE :
                    {
                        // Data moves to the cache to share
                        FSLog.d("Copy start of share file.=" + mRequestData);

                        if (!mCacheFlag) {
                            // Save the data in the cache
                            cachePath = FSCacheManager.moveFile(mRequestData, mResult);
                        }

                        String copyPath = null;
                        // If moving into the cache fails (null), the copy is made straight from
                        // the temporary file.
                        if (cachePath == null) {
                            copyPath = mResult;
                        }
                        else {
                            copyPath = cachePath;
                        }

                        String resultPath = FSCacheManager.copyShareFile(mRequestData, copyPath);
                        // Deleted only when owned. After a successful move the file is already
                        // gone, and delete does nothing.
                        if (!mCacheFlag) {
                            FSFwCommon.delete(mResult);
                        }

                        onComplete(mRequestData, resultPath);
                    }
                    break;
                case GET_PREVIEW_FILE :
                    {
                        // Data moves to the cache to preview
                        FSLog.d("Copy start of preview file.=" + mRequestData);

                        if (!mCacheFlag) {
                            // Save the data in the cache
                            cachePath = FSCacheManager.moveFile(mRequestData, mResult);
                        }

                        String copyPath = null;
                        if (cachePath == null) {
                            copyPath = mResult;
                        }
                        else {
                            copyPath = cachePath;
                        }
                        // Differs from the share branch only in copying through
                        // FSDeviceFileManager.
                        String resultPath = FSDeviceFileManager.copyFile(mRequestData, copyPath);
                        if (!mCacheFlag) {
                            FSFwCommon.delete(mResult);
                        }

                        onComplete(mRequestData, resultPath);
                    }
                    break;
                case GET_SAVE_FILE :
                    {
                        // Data moves to the cache so that you specify the folder
                        FSLog.d("Copy start of save file.=" + mRequestData);

                        if (!mCacheFlag) {
                            // Save the data in the cache
                            cachePath = FSCacheManager.moveFile(mRequestData, mResult);
                        }

                        String copyPath = null;
                        if (cachePath == null) {
                            copyPath = mResult;
                        }
                        else {
                            copyPath = cachePath;
                        }
                        String resultPath = FSDeviceFileManager.copyFile(mRequestData, copyPath);
                        if (!mCacheFlag) {
                            FSFwCommon.delete(mResult);
                        }
                        onComplete(mRequestData, resultPath);
                    }
                    break;
                default :
                    {
                        FSFwException e = new FSFwException(mRequestData.cmdType.getGroup().toString());
                        onError(mRequestData, new FSError("", FSError.ErrorLevel.ERROR, e));
                    }
                    break;
                }

            }
            catch (Exception e) {
                // Any failure in the cache or copy calls reaches listeners as an ERROR.
                onError(mRequestData, new FSError("", FSError.ErrorLevel.ERROR, e));
            }

            FSLog.d("End RequestData=" + mRequestData);
        }

        private String getOpenInDir() {

            String openInDir = FSFwCommon.getOpenInDirPath();
            // Deletes each entry before returning the path. delete does not recurse, so a
            // subdirectory goes only if it is empty.
            File[] files = new File(openInDir).listFiles();
            if (files!=null) {
                for (int i =0; i < files.length; i++) {
                    FSFwCommon.delete(files[i].getPath());
                }
            }

            return openInDir;
        }
    }

    /**
     * Notification of changes in the network state
     *
     */
    protected static class FSFwNetworkStatusReceiver implements FSFwNetworkStatusListener {

        /**
         * Request manager update methods
         * @param status 状態
         */
        public void onChangedStatus(FSFlashAirConnectionState status) {
            // Stored before cancelling, so new setRequest calls are rejected while the queue is
            // being emptied.
            mStatus = status;
            if (status == FSFlashAirConnectionState.DISCONNECTED) {
                // Cancels everything queued and running. Each queued request is reported as
                // complete with a null result.
                cancelType(null);
            }
        }

        /**
         * Request manager update methods
         * @param hostName ホスト名
         */
        public void onChangedHostName(String hostName) {
            // Not to use
        }

        /**
         * Request manager update methods
         * @param bssid BSSID
         */
        public void onChangedBssid(String bssid) {
            // Not to use
        }

        /**
         * Request manager update methods
         * @param cid CID
         */
        public void onChangedCid(String cid) {
            // Not to use
        }

        /**
         * Request manager update methods
         * @param version FW version (Integer)
         */
        public void onChangedVersion(int version) {
            mVersion = version;
        }
    }
}
