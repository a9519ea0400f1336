package jp.co.selletor.android.FlashAir.simulator;

import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.co.selletor.android.FlashAir.framework.FSResourceProxyListener;
import jp.co.selletor.android.FlashAir.utility.FSItemKey;
import jp.co.selletor.android.FlashAir.utility.FSRequestType;
import jp.co.selletor.android.FlashAir.utility.FSTestUtility;

/**
 * The class controlling behaviors of objects and holding their states on the simulator.
 */
public enum FSSimulatorController {

    /** Only instance */
    INSTANCE;

    /** Executor for 'get thumbnail' tasks (having 2 threads) */
    private static ExecutorService mGetThumbnailExecutor = Executors.newFixedThreadPool(2);

    /** Executor for 'start store' tasks (having a single thread) */
    private static ExecutorService mGetDownloadExecutor = Executors.newFixedThreadPool(1);

    /** Thread for 'get list all' tasks */
    private static Thread mGetListThread = null;
    
    /** True if FlashAir is available */
    private static boolean mFlashAirAvailable = false;

    /** 
     * The shared array list of keys whose download is in progress.
     */
    private static ArrayList<FSItemKey> mDownloadKeys = new ArrayList<FSItemKey>();

    /** 
     * Get file list simulation modes<br>
     * 0 : returns items by keeping the total count of positive numbers<br>
     * 1 : returns items by incrementally and finally
     *       counting up to num_items positive numbers<br>
     * 2 : returns items by keeping the total count of negative numbers
     */
    private static int mGetFileListMode = 0;

    /** Holds a get file list simulation parameter */
    private static int mGetFileListNumItems = 10;

    /** Holds a get file list simulation parameter */
    private static int mGetFileListNumRepeats = 3;

    /** Holds a get file list simulation parameter */
    private static int mGetFileListInterval = 1000;

    /** Holds a get file list simulation parameter */
    private static int mGetFileListFileType = 0;

    /** The extensions that are used for get file list simulation */
    private static String[][] mGetFileListFileExtensions = new String[][]{
        FSTestUtility.imageVideoExtensions,
        FSTestUtility.audioExtensions,
        FSTestUtility.allExtensions
    };

    /** Returns the parameters used for get file list simulation */
    public static List<Integer> getGetFileListSimulationParameters() {

        // The order is mode, item count, repeats, interval in ms, file type.
        // setGetFileListSimulationParameters reads the same positions.
        return Arrays.asList(
            mGetFileListMode, 
            mGetFileListNumItems,
            mGetFileListNumRepeats,
            mGetFileListInterval,
            mGetFileListFileType
        );
    }
    
    /** Sets the parameters used for get file list simulation */
    public static void setGetFileListSimulationParameters(List<Integer> params) {

        // params needs at least five non-null elements. A shorter list throws
        // IndexOutOfBoundsException, and a null element throws NullPointerException on unboxing,
        // in both cases after the earlier fields are already set. The file type is used as an
        // index into mGetFileListFileExtensions, so only 0 to 2 select an extension set.
        mGetFileListMode = params.get(0);
        mGetFileListNumItems = params.get(1);
        mGetFileListNumRepeats = params.get(2);
        mGetFileListInterval = params.get(3);
        mGetFileListFileType = params.get(4);
    }
    
    /** Sets the FlashAir availability status to simulate */
    public static void setFlashAirAvailable(boolean isAvailable) {
        mFlashAirAvailable = isAvailable;
    }

    /**
     * Returns the FlashAir availability status.
     * @return True if FlashAir is available.
     */
    public static boolean getFlashAirAvailable() {
        return mFlashAirAvailable;
    }
    
    /**
     * Returns the complete list of all files in a given folder.
     * 
     * @param rootKey File type, folder path, etc.
     * @param listener The callback listener.
     */
    public static synchronized void getFileListAll(final FSItemKey rootKey, final FSResourceProxyListener listener) {

        // Only one list thread runs at a time, and it is shared with getFileList(). A call made
        // while it runs returns without ever calling its listener.
        if (null == mGetListThread) {

            // Sets get-list simulation parameters here to prevent concurrent executions of
            // getFileListAll() from conflicting with each other.
            final int mode = mGetFileListMode;
            final int numItems = mGetFileListNumItems;
            final int numRepeats = mGetFileListNumRepeats;
            final int interval   = mGetFileListInterval;
            final int mGetFileListFileType = FSSimulatorController.mGetFileListFileType;

            mGetListThread = new Thread(new Runnable() {
                
                @Override
                public void run() {
                    
                    try {
                        switch (mode) {
                        case 0:
                            // Mode 0 sends numRepeats batches of numItems keys each, interval ms
                            // apart.
                            for (int i = 0; i < numRepeats; i++) {
                                ArrayList<FSItemKey> keys = FSTestUtility.generateDummyItemKeys(numItems, 1, mGetFileListFileExtensions[FSSimulatorController.mGetFileListFileType]);
                                listener.onGetFileList(rootKey, keys);
                                Thread.sleep(interval);
                            }
                            break;

                        case 1:
                            for (int i = 1; i <= numRepeats; i++) {
                                // Integer division makes the batches grow, and the last one always
                                // has numItems keys: numItems 10 and numRepeats 3 give 3, 6, then
                                // 10. With numRepeats 0 the loop never runs, so there is no
                                // division by zero.
                                ArrayList<FSItemKey> keys = FSTestUtility.generateDummyItemKeys(
                                        (numItems * i) / numRepeats,
                                        1, mGetFileListFileExtensions[FSSimulatorController.mGetFileListFileType]);
                                listener.onGetFileList(rootKey, keys);
                                Thread.sleep(interval);
                            }
                            break;

                        case 2:
                            for (int i = 0; i < numRepeats; i++) {
                                // The count is passed negated; generateDummyItemKeys decides what
                                // a negative count produces.
                                ArrayList<FSItemKey> keys = FSTestUtility.generateDummyItemKeys(-numItems, 1, mGetFileListFileExtensions[FSSimulatorController.mGetFileListFileType]);
                                listener.onGetFileList(rootKey, keys);
                                Thread.sleep(interval);
                            }
                            break;

                        // An unknown mode sends no batches, only the completion below.
                        default:
                            break;
                        }
                    } catch (InterruptedException e) {
                        throw new RuntimeException("Error on the inner thread of the getFileList().");
                    }

                    listener.onGetFileListComplete(rootKey);
                    
                    // Clearing the field lets the next getFileList or getFileListAll call start a
                    // thread.
                    mGetListThread = null;
                }
            });

            mGetListThread.start();
        }
    }

    /**
     * Returns one page of list of image files in a given folder.
     * 
     * @param rootKey File type, folder path, etc.
     * @param listener The callback listener.
     */
    public static synchronized void getFileList(final FSItemKey rootKey, final FSResourceProxyListener listener) {

        if (null == mGetListThread) {

            mGetListThread = new Thread(new Runnable() {
                
                @Override
                public void run() {
                    
                    try {
                        // The simulation parameters are ignored here: one batch of 10 JPEG keys,
                        // then completion after one second.
                        for (int i = 0; i < 1; i++) {
                            ArrayList<FSItemKey> keys = FSTestUtility.generateDummyJpegKeys(10, 1);
                            listener.onGetFileList(rootKey, keys);
                            Thread.sleep(1000);
                        }
                    } catch (InterruptedException e) {
                        throw new RuntimeException("Error on the inner thread of the getFileList().");
                    }

                    listener.onGetFileListComplete(rootKey);
                    
                    mGetListThread = null;
                }
            });
            mGetListThread.start();
        }
    }

    /**
     * Returns the thumbnail of a given image file.
     * 
     * @param key File type and path of the file.
     * @param listener The callback listener
     */
    public static synchronized void getThumbnail(final FSItemKey key, final FSResourceProxyListener listener) {

        // With two worker threads, thumbnail callbacks for different keys may arrive out of
        // request order.
        mGetThumbnailExecutor.execute(
                new Runnable() {
        
            @Override
            public void run() {
                File file = null;
                // getPath() gives "/android_asset/test_image_1.jpg", and the File only wraps that
                // path. Every thumbnail is reported as 160 by 120 with orientation 0, after a 200
                // ms delay.
                Uri uri = Uri.parse("file:///android_asset/test_image_1.jpg");
                String path = uri.getPath();
                file = new File(path);
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {}
                listener.onGetThumbnailComplete(key, file, 160, 120, 0);
            }
        });
    }

    /**
     * Asynchronously starts storing the given file to the specified path.
     * 
     * @param srcKey The key of the source file to download.
     * @param dstPath File path for storing.
     * @param listener The callback listener
     */
    public static synchronized void startStoreFile(final FSItemKey srcKey, final String dstPath, final FSResourceProxyListener listener) {

        // Tasks run one after another on the single download thread, and each carries only its
        // own key to completion, reporting to its own listener and destination path.
        synchronized (INSTANCE) {
            mDownloadKeys.add(srcKey);
        }

        mGetDownloadExecutor.execute(new Runnable() {
        
            public void run() {
                FSItemKey currentDownloadKey = null;
                int currentProgress = 0;
                int magicNumber = 10000;
                // The loop is capped at 10000 passes of roughly 1 ms each. Progress is measured on
                // a 0 to 10000 scale.
                for (int i = 0; i < magicNumber; i++) {
                    try {
                        synchronized (INSTANCE) {
                            if (mDownloadKeys.isEmpty()) {
                                return;
                            }
                            if (currentDownloadKey == null) {
                                currentDownloadKey = srcKey;
                                currentProgress = 0;
                            }
                            // Reaching 10000 does not complete the file at once. Completion is
                            // sent on the next pass, and then the key is removed and the task
                            // ends.
                            if (currentProgress < magicNumber) {
                                listener.onGetFileProgress(FSRequestType.GET_SAVE_FILE, currentDownloadKey, currentProgress);
                                // Each step adds 0 to 999: random 0.37 gives 0.37 * 10000 / 10 =
                                // 370. At about 500 per step, a file takes roughly 20 steps.
                                currentProgress += Math.min(magicNumber, (int)(Math.random() * magicNumber / 10));
                            } else {
                                mDownloadKeys.remove(srcKey);
                                listener.onGetFileComplete(FSRequestType.GET_SAVE_FILE, currentDownloadKey, new File(dstPath));
                                return;
                            }
                        }
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        // An interrupt ends the task and leaves its current key in the list.
                        break;
                    }
                }
            }
        });
    }

    /**
     * Pauses the background get file list operation.<br>
     * Does nothing on the simulator.
     */
    public static void pauseGetList() {
    }

    /**
     * Restarts the background get file list operation.<br>
     * Does nothing on the simulator.
     */
    public static void restartGetList() {
    }
    
    /**
     * Returns the download progress for a given file.
     * @return The download progress for a given file 
     */
    public static int getDownloadProgress(FSItemKey key) {
        // Currently only 0% & 50% will be returned for the simulation purpose.
        return mDownloadKeys.contains(key) ?  0 : 5000;
    }

    /** 
     * Returns the file size that have been downloaded for a given file.
     * @param key The key of a file to download.
     * @return The file size that have been downloaded of a given file
     */
    public static int getDownlaodedSize(FSItemKey key) {
        // Currently only 0 & 5000 will be returned for the simulation purpose.
        return mDownloadKeys.contains(key) ?  5000 : 0;
    }
}
