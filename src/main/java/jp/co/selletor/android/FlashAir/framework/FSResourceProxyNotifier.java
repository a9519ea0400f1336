package jp.co.selletor.android.FlashAir.framework;

import java.io.File;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.co.selletor.android.FlashAir.utility.FSError;
import jp.co.selletor.android.FlashAir.utility.FSItemKey;
import jp.co.selletor.android.FlashAir.utility.FSLog;

/**
 * The class used for the inter-thread communication.
 */
public class FSResourceProxyNotifier {

    /** Thread pool size */
    protected static final int FILE_LIST_ALL_MAX_THREAD_SIZE = 1;

    /** Holds the set of listeners passed from the activity via the facade */
    protected static Set<FSResourceProxyListener> mListenerSet = FSResourceProxy.mListenerSet;

    /** Executor service to execute trivial thread tasks.*/
    protected static ExecutorService ex = Executors.newFixedThreadPool(FILE_LIST_ALL_MAX_THREAD_SIZE);

    /**
     * Calls a given half-baked listener's onProcessComplete() in a separate thread.
     * 
     * @param requestData Request data.
     * @param message Process result from the FlashAir.
     */
    public static void onProcessComplete(FSRequestData requestData, String message) {
        FSLog.d("requestData=" + requestData + "message=" + message);
        // Every notification is queued on ex. Its single worker thread runs tasks one at a time,
        // in the order they were submitted. So listeners see events in the order these methods
        // were called, and a slow listener delays every later event.
        ex.execute(new FSOnProcessComplete(requestData, message));
    }

    /**
     * Calls a given half-baked listener's onGetFileProgress() in a separate thread.
     * 
     * @param requestData Request data.
     * @param currentSize Size of the file already transfered in bytes.
     */
    public static void onProgress(FSRequestData requestData, long currentSize) {
        // Progress is queued like the other events, so it reaches listeners before any completion
        // or error posted later for the same request.
        ex.execute(new FSOnProgress(requestData, currentSize));
    }

    /**
     * Calls a given half-baked listener's onGetFileList() in a separate thread.
     * 
     * @param requestData Request data.
     * @param itemKeyList Obtained list of FSItemKey objects.
     */
    public static void onFileList(FSRequestData requestData, List<FSItemKey> itemKeyList) {

        // Logs itemKeyList if not null
        if (itemKeyList == null) {
            FSLog.d("requestData=" + requestData + " itemKeyList=null");
        }
        else {
            FSLog.d("requestData=" + requestData + " itemKeyList=" + itemKeyList.toString());
        }
        // A null list is passed to listeners unchanged; only the log line treats null separately.
        ex.execute(new FSOnGetFileList(requestData, itemKeyList));
    }

    /**
     * Calls a given half-baked listener's onGetFileListComplete() in a separate thread.
     * 
     * @param requestData Request data.
     */
    public static void onFileListComplete(FSRequestData requestData) {
        FSLog.d("requestData=" + requestData);
        ex.execute(new FSOnGetFileListComplete(requestData));
    }
    
    /**
     * Calls a given half-baked listener's onGetFileComplete() in a separate thread.
     * 
     * @param requestData Request data.
     * @param file Obtained/Downloaded file.
     */
    public static void onFileComplete(FSRequestData requestData, File file) {
        // Logs file if not null
        if (file == null) {
            FSLog.d("requestData=" + requestData + " file=null");
        }
        else {
            FSLog.d("requestData=" + requestData + " file=" + file.toString());
        }
        ex.execute(new FSOnGetFileComplete(requestData, file));
    }
    
    /**
     * Calls a given half-baked listener's onGetFileComplete() in a separate thread for thumbnails.
     * 
     * @param requestData Request data.
     * @param file Obtained file.
     */
    public static void onFileComplete(FSRequestData requestData, File file, int width, int height, int orientation) {
        // Logs file if not null
        if (file == null) {
            FSLog.d("requestData=" + requestData + " file=null width=" + width + " height=" + height + " orientation=" + orientation);
        }
        else {
            FSLog.d("requestData=" + requestData + " file=" + file.toString() + " width=" + width + " height=" + height + " orientation=" + orientation);
        }
        // Thumbnail requests need this overload. The two-argument form leaves width, height and
        // orientation at -1, and run() still passes those values to onGetThumbnailComplete when
        // the command group is GET_THUMBNAIL.
        ex.execute(new FSOnGetFileComplete(requestData, file, width, height, orientation));
    }
    
    /**
     * Calls a given half-baked listener's onError() in a separate thread.
     * 
     * @param requestData Request data.
     * @param error AnError object encapsulating errors thrown by an internal component of the framework.
     */
    public static void onError(FSRequestData requestData, FSError error) {
        
        // Logs the exception if not null
        if (error == null) {
            FSLog.d("requestData=" + requestData + " error=null");
        }
        else {
            FSLog.d("requestData=" + requestData + " error=" + error.getMessage(), error.getError());
        }
        // A null error is still queued, so a listener's onError can receive null.
        ex.execute(new FSOnError(requestData, error));
    }

    /**
     * A thread to notify errors thrown from an internal component.
     */
    protected static class FSOnError implements Runnable {

        /** The request data */
        protected FSRequestData mRequestData = null;

        /** The exception thrown by an internal component of the framework */
        protected FSError mError = null;

        /**
         * The constructor.
         * 
         * @param requestData Request data.
         * @param error An error object encapsulating errors thrown by the internal component of the framework.
         */
        public FSOnError(FSRequestData requestData, FSError error) {
            this.mRequestData = requestData;
            this.mError = error;
        }

        /**
         * The main notification task to be executed in a separate thread.
         */
        public void run() {
            try {
                // Listeners are called in the set's iteration order. The catch sits outside the
                // loop, so an exception from one listener means the listeners after it miss this
                // event.
                for (FSResourceProxyListener listener : mListenerSet) {
                    // A null requestData throws here. The catch below logs it, and no listener is
                    // notified.
                    listener.onError(mRequestData.reqType, mRequestData.itemKey, mError);
                }
            }
            catch (Throwable t) {
                FSLog.e("onError", t);
            }
        }
    }
    
    /**
     * The task definition to notify the half-baked listeners of process completion in a separate thread.
     */
    protected static class FSOnProcessComplete implements Runnable {

        /** The request data containing reqType, etc. */
        protected FSRequestData mRequestData = null;

        /** Process result from the FlashAir */
        protected String mMessage = null;

        /**
         * The constructor.
         * 
         * @param requestData Request data containing reqType, etc.
         * @param message Process result from the FlashAir.
         */
        public FSOnProcessComplete(FSRequestData requestData, String message) {
            this.mRequestData = requestData;
            this.mMessage = message;
        }

        /**
         * The main notification task to be executed in a separate thread.
         */
        public void run() {
            try {
                for (FSResourceProxyListener listener : mListenerSet) {
                    // Only CLEAR_CACHE reaches onProcessComplete. Every other type reaches
                    // listeners as onError, with a null item key and the request type in the
                    // message.
                    switch  (mRequestData.reqType) {
                    case CLEAR_CACHE:
                        listener.onProcessComplete(mRequestData.reqType, mMessage);
                        break;
                        // Request types without a handler are reported as errors
                        default:
                        FSError error = new FSError("", FSError.ErrorLevel.ERROR, "FSRequestType=" + mRequestData.reqType);
                        listener.onError(mRequestData.reqType, null, error);
                    }
                }
            }
            catch (Throwable t) {
                FSLog.e("onError", t);
            }
        }
    }

    /**
     * The task definition to notify the half-baked listeners of file completion in a separate thread.
     */
    protected static class FSOnGetFileComplete implements Runnable {

        /** The request data */
        protected FSRequestData mRequestData = null;

        /** The file obtained/downloaded */
        protected File mFile = null;
        
        /** The width of obtained thumbnail */
        protected int mWidth = -1;
        
        /** The height of obtained thumbnail */
        protected int mHeight = -1;
        
        /** The orientation of obtained thumbnail */
        protected int mOrientation = -1;
        
        /**
         * The constructor for files except for thumbnail.
         * 
         * @param requestData Request data containing reqType, itemKey, etc.
         * @param file Obtained/downloaded file.
         */
        public FSOnGetFileComplete(FSRequestData requestData, File file) {
            this.mRequestData = requestData;
            this.mFile = file;
        }
        
        /**
         * The constructor for files.
         * 
         * @param requestData Request data containing reqType, itemKey, etc.
         * @param file Obtained/downloaded file.
         * @param width The width of the thumbnail
         * @param height The height of the thumbnail
         * @param orientation The orientation of the thumbnail
         */
        public FSOnGetFileComplete(FSRequestData requestData, File file, int width, int height, int orientation) {
            this.mRequestData = requestData;
            this.mFile = file;
            this.mWidth = width;
            this.mHeight = height;
            this.mOrientation = orientation;
        }
        
        /**
         * The main notification task to be executed in a separate thread.
         */
        public void run() {
            
            try {
                // The command group decides which callback is used, not reqType. Thumbnail
                // callbacks carry the item key but no request type.
                FSRequestData requestData = mRequestData;
                File file = mFile;
                // Checks if the current request is for thumbnail
                if (requestData.cmdType.getGroup() == FSFlashAirCommandType.FSCommandGroup.GET_THUMBNAIL) {
                    // Handles thumbnail 
                    for (FSResourceProxyListener listener : mListenerSet) {
                        listener.onGetThumbnailComplete(requestData.itemKey, file, mWidth, mHeight, mOrientation);
                    }
                }
                else {
                    for (FSResourceProxyListener listener : mListenerSet) {
                        listener.onGetFileComplete(requestData.reqType, requestData.itemKey, file);
                    }
                }
            }
            catch (Throwable t) {
                FSLog.e("onGetFileComplete", t);
            }
        }
    }
    
    /**
     * The task definition to notify the half-baked listeners of file list completion in a separate thread.
     */
    protected static class FSOnGetFileListComplete implements Runnable {

        /** The request data */
        protected FSRequestData mRequestData = null;

        /**
         * The constructor.
         * 
         * @param requestData Request data containing reqType, itemKe, etc.
         */
        protected FSOnGetFileListComplete(FSRequestData requestData) {
            this.mRequestData = requestData;
        }

        /**
         * The main notification task to be executed in a separate thread.
         */
        public void run() {
            
            // This loop has no catch, and neither does the one in FSOnGetFileList. An exception
            // from a listener leaves run(), and the listeners after it are not notified.
            for (FSResourceProxyListener listener : mListenerSet) {
                // Reports the base item key if present, otherwise the request's own item key
                if (mRequestData.baseItemKey == null) {
                    listener.onGetFileListComplete(mRequestData.itemKey);
                }
                else {
                    listener.onGetFileListComplete(mRequestData.baseItemKey);
                }
            }
        }
    }

    /**
     * The task definition to notify the half-baked listeners of file listing in a separate thread.
     */
    protected static class FSOnGetFileList implements Runnable {

        /** The request data (containing reqType, itemKey, etc.) */
        protected FSRequestData mRequestData = null;
        
        /** The list of FSItemKey objects */
        protected List<FSItemKey> mItemKeyList = null;

        /**
         * The constructor.
         * 
         * @param requestData Request data containing reqType, itemKey, etc.
         * @param itemKeyList The list of FSItemKey objects.
         */
        protected FSOnGetFileList(FSRequestData requestData, List<FSItemKey> itemKeyList) {
            this.mRequestData = requestData;
            this.mItemKeyList = itemKeyList;
        }

        /**
         * The main notification task to be executed in a separate thread.
         */
        public void run() {
            
            for (FSResourceProxyListener listener : mListenerSet) {
                // Listeners always receive the request's itemKey here, even when baseItemKey is
                // set, unlike the completion event.
                listener.onGetFileList(mRequestData.itemKey, mItemKeyList);
            }
        }
    }

    /**
     * The task definition to notify the half-baked listeners of file downloading/caching in a separate thread.
     */
    protected static class FSOnProgress implements Runnable {

        /** The request data (containing reqType, itemKey, etc.) */
        protected FSRequestData mRequestData = null;

        /** Size of the file already transfered in bytes */
        protected long mCurrentSize = 0;

        /**
         * The constructor.
         * 
         * @param requestData Request data containing reqType, itemKey, etc.
         * @param currentSize Size of the file already transfered in bytes.
         */
        protected FSOnProgress(FSRequestData requestData, long currentSize) {
            this.mRequestData = requestData;
            this.mCurrentSize = currentSize;
        }

        /**
         * The main notification task to be executed in a separate thread.
         */
        public void run() {

            try {
                for (FSResourceProxyListener listener : mListenerSet) {
                    // mCurrentSize is the running total of bytes transferred, not the increase
                    // since the last event.
                    listener.onGetFileProgress(mRequestData.reqType, mRequestData.itemKey, mCurrentSize);
                }
            }
            catch (Throwable t) {
                FSLog.e("onGetFileProgress", t);
            }
        }
    }
}
