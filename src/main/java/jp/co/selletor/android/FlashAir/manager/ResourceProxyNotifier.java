/*
 * Delivers ResourceProxy events to the shared listener set by wrapping each event in a Runnable
 * and submitting it to a one-thread executor. Events reach listeners off the caller's thread, one
 * at a time, in the order they were submitted. Each runnable iterates the copy-on-write set owned
 * by ResourceProxy and turns RequestData fields into the listener callback's arguments.
 */
package jp.co.selletor.android.FlashAir.manager;

import java.io.File;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.co.selletor.android.FlashAir.manager.EnumDefinition.SwitchMode;
import jp.co.selletor.android.FlashAir.manager.ResourceProxy.ResourceProxyListener;
import jp.co.selletor.android.FlashAir.model.MediaItem;

class ResourceProxyNotifier {
    private static final int FILE_LIST_ALL_MAX_THREAD_SIZE = 1;
    /**
     * A single thread keeps callbacks in order, but a slow listener delays every later event.
     */
    private static final ExecutorService ex = Executors.newFixedThreadPool(FILE_LIST_ALL_MAX_THREAD_SIZE);
    /**
     * The same set object as ResourceProxy.mListenerSet, so a listener added later is seen by any
     * runnable that starts afterwards.
     */
    private static final Set mListenerSet = ResourceProxy.mListenerSet;

    public static void onError(final RequestData requestData, final RequestError error) {
        ex.execute(new NotifierOnError(requestData, error));
    }

    public static void onFileComplete(final RequestData requestData, final File file) {
        ex.execute(new NotifierOnGetFileComplete(requestData, file));
    }

    public static void onFileComplete(final RequestData requestData,
            final File file, int width, int height, int orientation) {
        ex.execute(new NotifierOnGetFileComplete(requestData, file, width, height, orientation));
    }

    public static void onFileListUpdate(RequestData requestData, List<MediaItem> mediaItemList) {
        ex.execute(new NotifierGettingFileListUpdate(requestData, mediaItemList));
    }

    public static void onFileListComplete(RequestData requestData) {
        ex.execute(new NotifierGetFileListComplete(requestData));
    }

    public static void onProgress(RequestData requestData, long currentSize) {
        ex.execute(new FSOnProgress(requestData, currentSize));
    }

    static class NotifierOnError implements Runnable {
        RequestData mRequestData = null;
        protected RequestError mError = null;

        private NotifierOnError(RequestData requestData, RequestError error) {
            mRequestData = requestData;
            mError = error;
        }

        @Override
        public void run() {
            try {
                // A Throwable from any listener ends the loop silently, so listeners after it miss
                // this error.
                for (ResourceProxyListener listener : (Set<ResourceProxyListener>) mListenerSet) {
                    if (listener != null && listener instanceof ResourceProxyListener) {
                        listener.onError(mRequestData.mRequestType, mRequestData.mCurrentMediaItem, mError);
                    }
                }
            } catch (Throwable e) {
            }
        }
    }

    /***********************************************************************
     * NotifierOnGetFileComplete
     **********************************************************************/
    static class NotifierOnGetFileComplete implements Runnable {
        RequestData mRequestData = null;
        File mFile = null;

        // Only Thumbnail
        int mWidth = -1;
        int mHeight = -1;
        /**
         * -1 marks values that were not supplied, as with the two-argument constructor.
         */
        int mOrientation = -1;

        private NotifierOnGetFileComplete(RequestData requestData, File file) {
            mRequestData = requestData;
            mFile = file;
        }

        private NotifierOnGetFileComplete(RequestData requestData, File file,
                int width, int height, int orientation) {
            mRequestData = requestData;
            mFile = file;
            mWidth = width;
            mHeight = height;
            mOrientation = orientation;
        }

        @Override
        public void run() {
            try {
                // For thumbnails, a null file is passed on only for DEVICE items; a null result
                // for a FLASHAIR item reaches no listener.
                if (mRequestData.mCommandType.getGroup() == FlashAirCommandType.CommandGroup.GET_THUMBNAIL) {
                    for (ResourceProxyListener listener : (Set<ResourceProxyListener>) mListenerSet) {
                        if (listener != null && listener instanceof ResourceProxyListener) {
                            if (mFile != null) {
                                listener.onGetThumbnailComplete(mRequestData,
                                        mFile, mWidth, mHeight, mOrientation);
                            } else {
                                if (mFile == null && mRequestData.mCurrentMediaItem.getItemMode() == SwitchMode.DEVICE) {
                                    listener.onGetThumbnailComplete(mRequestData,
                                            mFile, mWidth, mHeight, mOrientation);
                                }
                            }
                        }
                    }
                } else {
                    for (ResourceProxyListener listener : (Set<ResourceProxyListener>) mListenerSet) {
                        if (listener != null && listener instanceof ResourceProxyListener) {
                            // The item comes from the request, so listeners can match the file to
                            // the item they asked for.
                            listener.onGetFileComplete(mRequestData, mRequestData.mCurrentMediaItem, mFile);
                        }
                    }
                }
            } catch (Throwable e) {
            }
        }
    }

    /***********************************************************************
     * FSOnProgress
     **********************************************************************/
    protected static class FSOnProgress implements Runnable {
        private final RequestData mRequestData;
        private final long mCurrentSize;

        private FSOnProgress(RequestData requestData, long currentSize) {
            this.mRequestData = requestData;
            this.mCurrentSize = currentSize;
        }

        @Override
        public void run() {
            try {
                for (ResourceProxyListener listener : (Set<ResourceProxyListener>) mListenerSet) {
                    if (listener != null && listener instanceof ResourceProxyListener) {
                        listener.onGetFileProgress(mRequestData.mRequestType,
                                mRequestData.mCurrentMediaItem, mCurrentSize);
                    }
                }
            } catch (Throwable e) {
                // Unlike the other notifiers, a listener failure here is logged, not ignored
                // silently.
                Logger.e("onGetFileProgress", e.toString());
            }
        }
    }

    static class NotifierGettingFileListUpdate implements Runnable {
        RequestData mRequestData = null;
        List<MediaItem> mItemKeyList = null;

        NotifierGettingFileListUpdate(RequestData requestData, List<MediaItem> mediaItemList) {
            mRequestData = requestData;
            mItemKeyList = mediaItemList;
        }

        @Override
        public void run() {
            // No try block here: an exception from a listener leaves run, and later listeners miss
            // this update.
            for (ResourceProxyListener listener : (Set<ResourceProxyListener>) mListenerSet) {
                if (listener != null && listener instanceof ResourceProxyListener) {
                    listener.onGetFileListUpdate(mRequestData, mItemKeyList);
                }
            }
        }
    }

    /***********************************************************************
     * NotifierGetFileListComplete
     **********************************************************************/
    static class NotifierGetFileListComplete implements Runnable {
        RequestData mRequestData = null;

        NotifierGetFileListComplete(RequestData requestData) {
            mRequestData = requestData;
        }

        @Override
        public void run() {
            // No null check or try block here, so an exception from one listener stops delivery to
            // the rest.
            for (ResourceProxyListener listener : (Set<ResourceProxyListener>) mListenerSet) {
                // A walk reports its root base item instead of the last directory listed, so
                // listeners can tell which walk finished. mIsCancel is passed through as the
                // request holds it.
                if (mRequestData.mBaseMediaItem == null) {
                    listener.onGetFileListComplete(mRequestData.mIsCancel, mRequestData.mCurrentMediaItem);
                } else {
                    listener.onGetFileListComplete(mRequestData.mIsCancel, mRequestData.mBaseMediaItem);
                }
            }
        }
    }
}
