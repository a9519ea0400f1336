/*
 * Provides the single FlashAir file manager instance: file list and thumbnail requests go straight
 * to FSFlashAirRequestManager, while share, preview and save downloads each wait in their own
 * priority queue. Each queue has a downloading flag, so that a request of that group is only
 * handed to the request manager when the flag is false. The nested request receiver gets results
 * back from the request manager, calls execDownloadRequest again to dispatch the next queued
 * request of the group, then relays the result through the notify methods. Cancelling removes
 * queued requests and reports each one as complete with a null file. The static bssid and cid, set
 * through the network status receiver, go into every item key built here.
 */
package jp.co.selletor.android.FlashAir.framework;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;

import jp.co.selletor.android.FlashAir.utility.FSError;
import jp.co.selletor.android.FlashAir.utility.FSFlashAirConnectionState;
import jp.co.selletor.android.FlashAir.utility.FSItemKey;
import jp.co.selletor.android.FlashAir.utility.FSItemType;
import jp.co.selletor.android.FlashAir.utility.FSLog;

/**
 * FlashAir用ファイルマネージャー
 */
public class FSFlashAirFileManager extends FSFileManager {

    /**
     * Stays null until onChangedBssid runs, so item keys built before then carry a null bssid;
     * mCid below behaves the same way through onChangedCid.
     */
    protected static String mBssid = null;
    protected static String mCid = null;

    /**
     * Must stay declared above mFileManager, because static fields are initialised in order and
     * the constructor passes this receiver to the request manager; moved below, it would still be
     * null at that point.
     */
    protected static FSRequestManagerListener mRequestReceiver = new FSRequestManagerReceiver();

    //以下共有ファイル用のキュー
    protected static boolean mShareFileDownloading = false;
    /**
     * Unbounded and ordered by FSRequestData's natural ordering, so put never blocks and poll
     * returns the highest-priority request, not the oldest; the lock on this queue also guards
     * mShareFileDownloading, and the preview and save pairs follow the same pattern.
     */
    protected static BlockingQueue<FSRequestData> mShareFileQueue =
            new PriorityBlockingQueue<FSRequestData>();

    //以下プレビュー用のキュー
    protected static boolean mPreviewFileDownloading = false;
    protected static BlockingQueue<FSRequestData> mPreviewFileQueue =
            new PriorityBlockingQueue<FSRequestData>();

    //以下ファイル保存用のキュー
    protected static boolean mSaveFileDownloading = false;
    protected static BlockingQueue<FSRequestData> mSaveFileQueue =
            new PriorityBlockingQueue<FSRequestData>();

    /**
     * Created when the class loads, so the request manager listener is registered before any
     * caller can reach getInstance.
     */
    protected static FSFileManager mFileManager = new FSFlashAirFileManager();

    /**
     * プライベートコンストラクタ
     */
    private FSFlashAirFileManager() {
        // Registers the receiver so that progress, completion and error callbacks from the request
        // manager come back into this class.
        FSFlashAirRequestManager.setListener(mRequestReceiver);
    }

    /**
     * {@link FSFileManager}のインスタンスを取得します。
     * @return
     */
    public static FSFileManager getInstance() {
        return mFileManager;
    }

    /**
     * 指定したデータに対応するキャッシュ情報を削除します。<br>
     * @param requestData 取得ファイルに関する情報
     */
    public static void clearCache(FSRequestData requestData) {
        FSFlashAirRequestManager.clearCache(requestData);
    }

    /* (非 Javadoc)
     * @see jp.co.selletor.android.FlashAir.framework.FSFileManager#getBaseItemKey(java.lang.String)
     */
    public FSItemKey getBaseItemKey(String dirPath) {
        FSLog.d("bssid=" + mBssid + " cid=" + mCid);
        FSItemKey itemKey = null;
        try {
            // If creation throws, the exception is only logged and the method returns null, so
            // callers must handle a null key.
            itemKey = FSItemKey.createDirectoryItemKey(mBssid, mCid, FSItemType.FLASHAIR, dirPath);
        }
        catch (Exception e) {
            FSLog.e("FSItemKey.createDirectoryItemKey", e);
        }

        return itemKey;
    }

    /* (非 Javadoc)
     * @see jp.co.selletor.android.FlashAir.framework.FSFileManager#getFileList(jp.co.selletor.android.FlashAir.framework.FSRequestData)
     */
    public void getFileList(FSRequestData requestData) {
        FSFlashAirRequestManager.setRequest(requestData);
    }

    /* (非 Javadoc)
     * @see jp.co.selletor.android.FlashAir.framework.FSFileManager#getThumbnail(jp.co.selletor.android.FlashAir.framework.FSRequestData)
     */
    public void getThumbnail(FSRequestData requestData) {
        FSFlashAirRequestManager.setRequest(requestData);
    }

    /* (非 Javadoc)
     * @see jp.co.selletor.android.FlashAir.framework.FSFileManager#getShareFile(jp.co.selletor.android.FlashAir.framework.FSRequestData)
     */
    public void getShareFile(FSRequestData requestData) {
        synchronized (mShareFileQueue) {
            // While the flag is true the request is only queued; it is dispatched later, when
            // onComplete or onError of the running share download calls execDownloadRequest again.
            mShareFileDownloading = execDownloadRequest(requestData, mShareFileQueue, mShareFileDownloading);                    
        }
    }

    /* (非 Javadoc)
     * @see jp.co.selletor.android.FlashAir.framework.FSFileManager#getPreviewFile(jp.co.selletor.android.FlashAir.framework.FSRequestData)
     */
    public void getPreviewFile(FSRequestData requestData) {
        synchronized (mPreviewFileQueue) {
            mPreviewFileDownloading = execDownloadRequest(requestData, mPreviewFileQueue, mPreviewFileDownloading);
        }
    }

    /* (非 Javadoc)
     * @see jp.co.selletor.android.FlashAir.framework.FSFileManager#getSaveFile(jp.co.selletor.android.FlashAir.framework.FSRequestData)
     */
    public void getSaveFile(FSRequestData requestData) {
        synchronized (mSaveFileQueue) {
            mSaveFileDownloading = execDownloadRequest(requestData, mSaveFileQueue, mSaveFileDownloading);
        }
    }

    /* (非 Javadoc)
     * @see jp.co.selletor.android.FlashAir.framework.FSFileManager#cancelType(jp.co.selletor.android.FlashAir.framework.FSFlashAirCommandType.FSCommandGroup)
     */
    public synchronized void cancelType(FSFlashAirCommandType.FSCommandGroup cancelType) {
        // A null group clears all three download queues, and the null is still forwarded to the
        // request manager below.
        if (cancelType == null) {
            removeAll();
        }
        else {
            switch (cancelType) {
            case GET_SHARE_FILE:
                removeQueueType(mShareFileQueue);
                break;
            case GET_PREVIEW_FILE:
                removeQueueType(mPreviewFileQueue);
                break;
            case GET_SAVE_FILE:
                removeQueueType(mSaveFileQueue);
                break;
            default:
                // 処理無し
            }            
        }
        // Runs for every group, so groups with no local queue, such as thumbnails or file lists,
        // are cancelled only in the request manager.
        FSFlashAirRequestManager.cancelType(cancelType);
    }

    /* (非 Javadoc)
     * @see jp.co.selletor.android.FlashAir.framework.FSFileManager#cancelItemKey(jp.co.selletor.android.FlashAir.framework.FSRequestData)
     */
    public synchronized void cancelItemKey(FSRequestData cancelData) {
        // Only requests still waiting in the local queues are removed; the request manager is not
        // called, so a download already handed to it keeps running.
        if (cancelData == null) {
            removeAll();
        }
        else {
            removeQueueData(mShareFileQueue, cancelData);
            removeQueueData(mPreviewFileQueue, cancelData);
            removeQueueData(mSaveFileQueue, cancelData);
        }
    }

    /**
     * リクエストキューから指定したオブジェクトと合致するデータを削除します。<br>
     * <br>
     * オブジェクトと合致条件は以下の通りとします。<br>
     * ・{@link FSRequestData#cmdType}のグループが一致<br>
     * ・{@link FSRequestData#itemKey}が一致<br>
     * @param queue リクエストキュー
     * @param cancelData 合致条件とするオブジェクト
     */
    protected static void removeQueueData(BlockingQueue<FSRequestData> queue, FSRequestData cancelData) {
        // Iterating a PriorityBlockingQueue works on a snapshot, so removing entries inside the
        // loop does not disturb it; cancelData must have a non-null cmdType and itemKey, or this
        // throws.
        for (FSRequestData queueData : queue) {
            if (cancelData.cmdType.getGroup() == queueData.cmdType.getGroup() &&
                cancelData.itemKey.equals(queueData.itemKey)) {
                removeQueue(queue, queueData);
            }
        }
    }

    /**
     * リクエストキューからデータを削除します。<br>
     * 
     * @param queue リクエストキュー
     */
    protected static void removeQueueType(BlockingQueue<FSRequestData> queue) {
        for (FSRequestData queueData : queue) {
            removeQueue(queue, queueData);
        }
    }

    /**
     * リクエストキューから指定したオブジェクトを削除します。<br>
     * 
     * @param queue リクエストキュー
     * @param requestData 削除するオブジェクト
     */
    protected static void removeQueue(BlockingQueue<FSRequestData> queue, FSRequestData requestData) {
        // Notifies only when remove returned true, so a request already polled and sent to the
        // request manager is not reported as cancelled.
        if (queue.remove(requestData)) {
            // A null file is how a cancelled request is reported, the same value getFile gives for
            // a null result path.
            onFileCompleteNotify(requestData, null);
        }
    }

    /**
     * 全てのリクエストキューからデータを削除します。<br>
     */
    protected static void removeAll() {
        removeQueueType(mShareFileQueue);
        removeQueueType(mPreviewFileQueue);
        removeQueueType(mSaveFileQueue);
    }

    /**
     * ファイルダウンロードリクエストを実行します。<br>
     * 
     * @param requestData 追加するリクエスト
     * @param queue キューリスト
     * @param downloadFlag ダウンロード中フラグ
     * @return 次のフラグ
     */
    protected synchronized static boolean execDownloadRequest(FSRequestData requestData, BlockingQueue<FSRequestData> queue, boolean downloadFlag) {
        if (requestData != null) {
            try {
                // Adding to an unbounded priority queue does not wait, so the catch is reached
                // only in the rare case the thread is interrupted; the request is then reported as
                // a warning with an empty message.
                queue.put(requestData);                            
            }
            catch (InterruptedException ie) {
                onErrorNotify(requestData, new FSError("", FSError.ErrorLevel.WARN, ie));
            }
        }

        // Returns the new flag value, which the caller stores. Example: flag false, empty queue,
        // request A given, connected: A is queued, polled and sent, and true is returned. A later
        // call with B and flag true only queues B. When A finishes, onComplete calls with null and
        // false, so B is polled and sent. Once the queue is empty, poll gives null and false is
        // returned.
        if (!downloadFlag) {
            // While disconnected nothing can be sent, so the new request is dropped together with
            // every other request already waiting in this queue.
            if (FSFlashAirRequestManager.isDisconnected()) {
                // Drains every request in the snapshot. Each dropped request gets a completion
                // call with a null file.
                for(FSRequestData data : queue){
                    removeQueue(queue, data);
                }
                downloadFlag = false;                            
            }
            else {
                FSRequestData data = queue.poll();
                if (data != null) {
                    FSFlashAirRequestManager.setRequest(data);
                    downloadFlag = true;                            
                }                        
            }
        }
        return downloadFlag;
    }

    /**
     * ネットワークの状態を受け取るレシーバークラス
     */
    protected static class FSFwNetworkStatusReceiver implements FSFwNetworkStatusListener {

        /* (非 Javadoc)
         * @see jp.co.selletor.android.FlashAir.framework.FSFwNetworkStatusListener#onChangedStatus(jp.co.selletor.android.FlashAir.utility.FSFlashAirConnectionState)
         */
        public void onChangedStatus(FSFlashAirConnectionState status) {
            if (status == FSFlashAirConnectionState.CONNECTED) {
                removeAll();
            }
        }

        /* (非 Javadoc)
         * @see jp.co.selletor.android.FlashAir.framework.FSFwNetworkStatusListener#onChangedHostName(java.lang.String)
         */
        public void onChangedHostName(String hostName) {
            
        }

        /* (非 Javadoc)
         * @see jp.co.selletor.android.FlashAir.framework.FSFwNetworkStatusListener#onChangedBssid(java.lang.String)
         */
        public void onChangedBssid(String bssid) {
            mBssid = bssid;
        }

        /* (非 Javadoc)
         * @see jp.co.selletor.android.FlashAir.framework.FSFwNetworkStatusListener#onChangedCid(java.lang.String)
         */
        public void onChangedCid(String cid) {
            mCid = cid;
        }

        /* (非 Javadoc)
         * @see jp.co.selletor.android.FlashAir.framework.FSFwNetworkStatusListener#onChangedVersion(int)
         */
        public void onChangedVersion(int version) {
            
        }
    };

    /**
     * リクエスト完了結果を受け取るレシーバークラス
     */
    protected static class FSRequestManagerReceiver implements FSRequestManagerListener {

        /* (非 Javadoc)
         * @see jp.co.selletor.android.FlashAir.framework.FSRequestManagerListener#onProgress(jp.co.selletor.android.FlashAir.framework.FSRequestData, long)
         */
        public void onProgress(FSRequestData requestData, long currentSize) {
            // Progress is passed on only for the three download groups and thumbnails; file list
            // and other command progress is ignored.
            switch (requestData.cmdType.getGroup()) {
            case GET_SHARE_FILE:
            case GET_PREVIEW_FILE:
            case GET_SAVE_FILE:
            case GET_THUMBNAIL:
                onProgressNotify(requestData, currentSize);
                break;
            default:
                break;
            }
        }

        /**
         * For the three download groups, the flag is forced to false because the request that just
         * finished was the one in flight; the next queued request is then dispatched before the
         * listener hears about this one.
         */
        public void onComplete(FSRequestData requestData, String result) {
            switch (requestData.cmdType.getGroup()) {
            case GET_SHARE_FILE:
                FSLog.d("GET_SHARE_FILE = " + result);
                synchronized (mShareFileQueue) {
                    mShareFileDownloading = execDownloadRequest(null, mShareFileQueue, false);                    
                }
                // A null result path becomes a null file in the completion notice.
                onFileCompleteNotify(requestData, getFile(result));
                break;
            case GET_PREVIEW_FILE:
                FSLog.d("GET_PREVIEW_FILE = " + result);
                synchronized (mPreviewFileQueue) {
                    mPreviewFileDownloading = execDownloadRequest(null, mPreviewFileQueue, false);
                }
                onFileCompleteNotify(requestData, getFile(result));
                break;
            case GET_SAVE_FILE:
                FSLog.d("GET_SAVE_FILE = " + result);
                synchronized (mSaveFileQueue) {
                    mSaveFileDownloading = execDownloadRequest(null, mSaveFileQueue, false);
                }
                onFileCompleteNotify(requestData, getFile(result));
                break;
            case GET_THUMBNAIL:
                FSLog.d("GET_THUMBNAIL = " + result);
                onFileCompleteNotify(requestData, getFile(result));
                break;
            case GET_FILE_LIST:
                FSLog.d("GET_FILE_LIST = " + result);
                // The parsed list is null when result is null and empty when the result has fewer
                // than two lines.
                onFileListCompleteNotify(requestData, getItemKeyList(requestData, result));
                break;
            case OTHER_COMMAND:
                FSLog.d("OTHER_COMMAND = " + result);
                onProcessCompleteNotify(requestData, result);
                break;
            default:
                // 処理なし
                break;
            }
        }

        /**
         * An error frees the queue just like a completion does, so one failed download does not
         * stop the rest of its group.
         */
        public void onError(FSRequestData requestData, FSError error) {
            switch (requestData.cmdType.getGroup()) {
            case GET_SHARE_FILE:
                synchronized (mShareFileQueue) {
                    mShareFileDownloading = execDownloadRequest(null, mShareFileQueue, false);                    
                }
                onErrorNotify(requestData, error);
                break;
            case GET_PREVIEW_FILE:
                synchronized (mPreviewFileQueue) {
                    mPreviewFileDownloading = execDownloadRequest(null, mPreviewFileQueue, false);
                }
                onErrorNotify(requestData, error);
                break;
            case GET_SAVE_FILE:
                synchronized (mSaveFileQueue) {
                    mSaveFileDownloading = execDownloadRequest(null, mSaveFileQueue, false);
                }
                onErrorNotify(requestData, error);
                break;
            case GET_THUMBNAIL:
                onErrorNotify(requestData, error);
                break;
            case GET_FILE_LIST:
                onErrorNotify(requestData, error);
                break;
            case OTHER_COMMAND:
                onErrorNotify(requestData, error);
                break;
            default:
                // 処理なし
                break;
            }
        }

        /**
         * 指定されたパスのファイルを取得します。<br>
         * <br>
         * 
         * @param outputPath ファイルパス
         * @return ファイル
         */
        protected File getFile(String outputPath) {
            // Only wraps the path in a File object; the file's existence is not checked.
            File file = null;
            if (outputPath != null) {
                file = new File(outputPath);
            }
            return file;
        }

        /**
         * リクエストと結果文字列から取得ファイル一覧を作成します。<br>
         * <br>
         * 
         * @param requestData リクエスト
         * @param result 結果文字列
         * @return 取得ファイル一覧
         */
        protected List<FSItemKey> getItemKeyList(FSRequestData requestData, String result) {
            List<FSItemKey> itemKeyList;
            if (result == null) {
                itemKeyList = null;
            }
            else {
                itemKeyList = new ArrayList<FSItemKey>();
                // The first line is skipped, and each later line becomes one item key. For
                // example, "header\r\nline1\r\nline2" gives two keys, while "" splits to one
                // element and gives an empty list.
                String[] results = result.split("\r\n");
                if (results.length >= 2) {
                    for (int i = 1; i < results.length; i++) {
                        if (!isSpecialFile(results[i])) {
                            // For a directory request, the listed names belong under its full
                            // path; otherwise they are placed under the request key's path.
                            if (requestData.itemKey.isDirectory()) {
                                itemKeyList.add(FSItemKey.createFlashAirItemKey(mBssid, mCid, requestData.itemKey.getFullPath(), results[i]));                                
                            }
                            else {
                                itemKeyList.add(FSItemKey.createFlashAirItemKey(mBssid, mCid, requestData.itemKey.getPath(), results[i]));
                            }
                        }
                    }
                }
            }
            return itemKeyList;
        }

        /**
         * ファイルに保存された特殊な意味を持つファイル判定します。<br>
         * <br>
         * 
         * @param result ファイル名
         * @return ファイルに保存された特殊な意味を持つファイルの場合に<code>true</code>
         */
        protected boolean isSpecialFile(String result) {
            String strArray[] = result.split(",");
            // The attribute is the third field from the end. "/DCIM,A.JPG,100,32,1,2" gives 32,
            // where bits 1 to 3 are all clear, so the line is kept; "...,4,1,2" sets bit 2, so it
            // is treated as special. A line with fewer than three fields throws
            // ArrayIndexOutOfBoundsException, and a non-numeric field throws
            // NumberFormatException.
            int attribute = Integer.parseInt(strArray[strArray.length - 3]);
            // 属性値のビット1〜3のいずれかが立っていれば特殊ファイルと見なす。
            return ((attribute >> 3) & 0x01) == 1 || ((attribute >> 2) & 0x01) == 1 || ((attribute >> 1) & 0x01) == 1;
        }

    };

}
