/*
 * Singleton that keeps the queue of files being stored from the card, their progress, and the
 * listeners to tell about them. download adds a key to mDownloadKeys and asks FSResourceManager to
 * store the file, and FSResourceManager then reports progress, completion, errors and cancels to
 * mDownloadListener, which bindToApplication registers. Those handlers update the queue and the
 * two progress maps under this object's lock. Each notify method then posts a Runnable to the UI
 * thread that reaches only listeners still weakly referenced. Progress is on a 0 to 10000 scale,
 * where 10000 means done.
 */
package jp.co.selletor.android.FlashAir;

import android.app.Application;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jp.co.selletor.android.FlashAir.utility.FSError;
import jp.co.selletor.android.FlashAir.utility.FSItemKey;
import jp.co.selletor.android.FlashAir.utility.FSLog;

public enum FSDownloadManager {

    INSTANCE;

    /**
     * Static and shared by all callers; it is set the first time an error is delivered, so later
     * errors show nothing until download resets it.
     */
    private static boolean mErrorOccurred = false;

    /**
     * Queued keys; download always stores 0 as the value, which getProgress reads for items whose
     * transfer has not reported yet.
     */
    private ConcurrentHashMap<FSItemKey, Integer> mDownloadKeys = new ConcurrentHashMap<FSItemKey, Integer>();
    private FSHistoryManager mHistory = null;
    private List<WeakReference<Listener>> mListeners = new ArrayList<>();
    /**
     * mLatestProgress holds every reported value, while mLastProgress holds the last value passed
     * on to listeners and is used for throttling.
     */
    private Map<FSItemKey, Integer> mLatestProgress = new HashMap<FSItemKey, Integer>();
    private Map<FSItemKey, Integer> mLastProgress = new HashMap<FSItemKey, Integer>();

    private FSResourceManagerInterface.OnDownloadListener mDownloadListener =
            new FSResourceManagerInterface.OnDownloadListener() {

                @Override
                public void onDownloadProgressUpdate(final FSItemKey item, final int progress) {
                    synchronized (FSDownloadManager.this) {
                        mLatestProgress.put(item, progress);
                        // Items not seeded by download have no last value, so they never produce
                        // progress notifications.
                        if (mLastProgress.get(item) != null) {
                            // Listeners hear only steps of at least 100, that is 1% of 10000. With
                            // a last value of 300, a report of 350 is stored silently, while 420
                            // is sent and becomes the new last value.
                            if (progress - mLastProgress.get(item) >= 100) {
                                mLastProgress.put(item, progress);
                                notifyProgressUpdate(item, progress);
                            }
                        }
                    }
                }

                @Override
                public void onDownloadComplete(final FSItemKey item) {

                    synchronized (FSDownloadManager.this) {
                        // Mark the item as fully downloaded
                        mLatestProgress.put(item, 10000);
                        mLastProgress.put(item, 10000);
                        if (mDownloadKeys.containsKey(item)) {
                            mDownloadKeys.remove(item);
                        }
                        // mHistory is created in bindToApplication, so that call must happen
                        // before any completion arrives or this line throws NullPointerException.
                        mHistory.setDownloadedFile(item);
                        // The remaining list is read after the item is removed, so downloadCount
                        // excludes it. Its first entry follows the map's enumeration order, not
                        // the order of the download calls.
                        List<FSItemKey> downloadList = FSDownloadManager.INSTANCE.getDownloadList();
                        int downloadCount = downloadList.size();
                        notifyComplete(item, downloadCount);
                        // Dropping these entries makes getProgress fall back to history, which
                        // reports 10000 once the file is recorded.
                        mLatestProgress.remove(item);
                        mLastProgress.remove(item);
                        notifyCountChange(downloadCount);
                        if (downloadCount == 0) {
                            notifyClear();
                        } else {
                            notifyStart(downloadList.get(0), downloadCount);
                        }
                    }
                }

                @Override
                public void onDownloadError(final FSItemKey item, final FSError err) {

                    // On any error, progress is cleared for every item, not just the failed one.
                    synchronized (FSDownloadManager.this) {
                        // clear download progress
                        mLatestProgress.clear();
                        if (mDownloadKeys.containsKey(item)) {
                            mDownloadKeys.remove(item);
                        }
                        notifyError(err);
                        List<FSItemKey> downloadList = FSDownloadManager.INSTANCE.getDownloadList();
                        int downloadCount = downloadList.size();
                        notifyCountChange(downloadCount);
                        // One failure cancels all pending stores and empties the queue, ending the
                        // batch with onClear.
                        FSResourceManager.getInstance().cancelStoreFiles();
                        mDownloadKeys.clear();
                        notifyClear();
                    }
                }


                @Override
                public void onDownloadCancel(final FSItemKey item) {

                    synchronized (FSDownloadManager.this) {
                        mLatestProgress.remove(item);
                        mLastProgress.remove(item);
                        if (mDownloadKeys.containsKey(item)) {
                            mDownloadKeys.remove(item);
                        }
                        List<FSItemKey> downloadList = FSDownloadManager.INSTANCE.getDownloadList();
                        int downloadCount = downloadList.size();
                        // Same flow as completion but without the history record: the cancelled
                        // item leaves the queue and the next one, if any, is announced.
                        notifyCancel(item, downloadCount);
                        notifyCountChange(downloadCount);
                        if (downloadCount == 0) {
                            notifyClear();
                            // finish download
                        } else {
                            notifyStart(downloadList.get(0), downloadCount);
                            // start next download process
                        }
                    }
                }
            };

    /**
     * Prunes cleared references and registers the listener weakly, then sends it the current count
     * at once on the caller's thread. Adding the same listener twice makes it hear every event
     * twice.
     */
    public synchronized void addListener(Listener listener) {
        Iterator<WeakReference<Listener>> i = mListeners.iterator();
        while (i.hasNext()) {
            WeakReference<Listener> ref = i.next();
            if (ref.get() == null) {
                i.remove();
            }
        }
        mListeners.add(new WeakReference<Listener>(listener));
        listener.onCountChange(getDownloadList().size());
    }

    // =================================================================================================
    public synchronized void bindToApplication(Application application) {
        // Registers the download handler with FSResourceManager and creates the history store that
        // completion and getProgress rely on.
        FSResourceManager.getInstance().addOnDownloadListener(mDownloadListener);
        FSLog.d("FSDownloadManager registered listener to ResouceManager.");
        mHistory = new FSHistoryManager(application);
    }

    /**
     * Cancels all stores and empties the queue, so the count sent is 0; the progress maps are not
     * touched here.
     */
    public synchronized void cancelAll() {
        FSResourceManager.getInstance().cancelStoreFiles();
        mDownloadKeys.clear();
        notifyCountChange(getDownloadList().size());
    }

    public synchronized void download(final FSItemKey item, final String path) {
        // Resets the shared error flag so that the first error after this new download is shown
        // again.
        mErrorOccurred = false;
        // Clear cache progress value.
        mLatestProgress.put(item, 0);
        mLastProgress.put(item, 0);
        // The count is taken before the key is added, so for a new key downloadCount + 1 is the
        // queue size afterwards, and downloadCount == 0 means this is the first item.
        int downloadCount = getDownloadList().size();
        mDownloadKeys.put(item, 0);
        FSResourceManager.getInstance().startStoreFile(item, path);
        notifyCountChange(downloadCount + 1);
        // Later items are announced by the completion and cancel handlers when the item ahead of
        // them finishes.
        if (downloadCount == 0) {
            // Notify first item in list is ready to be displayed.
            notifyStart(item, downloadCount + 1);
        }
    }

    // =================================================================================================

    /**
     * Returns the number of files waiting to be downloaded.
     *
     * @return number of files in the download list
     */
    public synchronized int getCount() {
        return getDownloadList().size();
    }

    /**
     * Bytes done are progress × size / 10000; for example, 2500 on a 4000-byte file gives 1000. An
     * item with no progress entry, whether finished or never queued, reports its full size.
     */
    public synchronized long getDownloadedSize(FSItemKey downloadItem) {
        long downloadedSize = 0;
        if (mLatestProgress.containsKey(downloadItem)) {
            int progress = mLatestProgress.get(downloadItem);
            downloadedSize = (progress * downloadItem.getSize()) / 10000;
        } else {
            downloadedSize = downloadItem.getSize();
        }
        return downloadedSize;
    }

    public synchronized List<FSItemKey> getDownloadList() {
        // Builds a new list on each call, so callers can go through it without holding this
        // object's lock.
        return Collections.list(mDownloadKeys.keys());
    }

    /**
     * Returns the current progress of downloading a given file.
     *
     * @param item Key of a file with a query for its progress.
     * @return Progress of a given file, or -1 if the file is not listed as downloaded.
     */
    public synchronized int getProgress(FSItemKey item) {
        // Checks sources in order: latest reported progress, then the queue entry, then history. A
        // queued item with no report gives 0 because download stores 0; with a size of 0, the
        // division yields NaN, which the int cast turns into 0.
        if (mLatestProgress.containsKey(item)) {
            return mLatestProgress.get(item);
        } else if (mDownloadKeys.containsKey(item)) {
            // download process has not started yet
            return (int)((double)mDownloadKeys.get(item) * 10000 / item.getSize());
        } else {
            // For an item that is not queued, the result is 10000 if history records it as
            // downloaded and -1 otherwise; before bindToApplication, history is null and the
            // result is -1.
            if (mHistory != null && mHistory.fileHasBeenDownloaded(item)) {
                return 10000;
            } else {
                return -1;
            }
        }
    }

    public synchronized boolean hasFilesToDownload() {
        return !mDownloadKeys.isEmpty();
    }

    // =================================================================================================
    private synchronized void notifyCountChange(final int count) {
        // The lock is held only while the Runnable is posted; the listener loop runs later on the
        // UI thread.
        FSResourceManager.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (WeakReference<Listener> listenerRef : mListeners) {
                    Listener listener = listenerRef.get();
                    if (listener != null) {
                        listener.onCountChange(count);
                    }
                }
            }
        });
    }

    private synchronized void notifyProgressUpdate(final FSItemKey key, final int progress) {
        FSResourceManager.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (WeakReference<Listener> listenerRef : mListeners) {
                    Listener listener = listenerRef.get();
                    if (listener != null) {
                        listener.onProgressUpdate(key, progress);
                    }
                }
            }
        });
    }

    private synchronized void notifyComplete(final FSItemKey key, final int downloadCount) {
        FSResourceManager.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (WeakReference<Listener> listenerRef : mListeners) {
                    Listener listener = listenerRef.get();
                    if (listener != null) {
                        listener.onComplete(key, downloadCount);
                    }
                }
            }
        });
    }

    private synchronized void notifyError(final FSError error) {
        FSResourceManager.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // error dialog show once
                if (!mErrorOccurred) {
                    // The flag is checked and set on the UI thread, so of several errors posted
                    // together only the first reaches listeners.
                    mErrorOccurred = true;
                    for (WeakReference<Listener> listenerRef : mListeners) {
                        Listener listener = listenerRef.get();
                        if (listener != null) {
                            listener.onError(error);
                        }
                    }
                }
            }
        });
    }

    private synchronized void notifyCancel(final FSItemKey key, final int downloadCount) {
        FSResourceManager.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (WeakReference<Listener> listenerRef : mListeners) {
                    Listener listener = listenerRef.get();
                    if (listener != null) {
                        FSLog.d("notifyCancel:" + key.getName());
                        listener.onCancel(key, downloadCount);
                    }
                }
            }
        });
    }

    private synchronized void notifyClear() {
        FSResourceManager.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Collect the live listeners before notifying them
                ArrayList<Listener> listeners = new ArrayList<Listener>();
                for (WeakReference<Listener> listenerRef : mListeners) {
                    Listener listener = listenerRef.get();
                    if (listener != null) {
                        listeners.add(listener);
                    }
                }
                // Looping over a separate list means a listener that calls addListener from
                // onClear does not change the list being iterated.
                for (Listener listener : listeners) {
                    listener.onClear();
                }
            }
        });
    }

    private synchronized void notifyStart(final FSItemKey key, final int downloadCount) {
        FSResourceManager.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (WeakReference<Listener> listenerRef : mListeners) {
                    Listener listener = listenerRef.get();
                    if (listener != null) {
                        listener.onStart(key, downloadCount);
                    }
                }
            }
        });
    }

    /**
     * Gives every callback an empty body, so subclasses override only the events they need.
     */
    public static class SimpleListener implements Listener {
        @Override
        public void onCountChange(int downloadCount) {

        }

        @Override
        public void onProgressUpdate(FSItemKey item, int progress) {

        }

        @Override
        public void onStart(FSItemKey item, int downloadCount) {

        }

        @Override
        public void onComplete(FSItemKey item, int downloadCount) {

        }

        @Override
        public void onCancel(FSItemKey item, int downloadCount) {

        }

        @Override
        public void onError(FSError error) {

        }

        @Override
        public void onClear() {

        }
    }

    /**
     * Callbacks arrive on the UI thread, except the first onCountChange sent by addListener, which
     * runs on the caller's thread; progress values are out of 10000.
     */
    public interface Listener {
        void onCountChange(int downloadCount);

        void onProgressUpdate(FSItemKey item, int progress);

        void onStart(FSItemKey item, int downloadCount);

        void onComplete(FSItemKey item, int downloadCount);

        void onCancel(FSItemKey item, int downloadCount);

        void onError(FSError error);

        void onClear();
    }
}
