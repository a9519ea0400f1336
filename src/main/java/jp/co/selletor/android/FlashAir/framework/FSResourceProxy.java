/*
 * Static front end that turns item keys into FSRequestData objects, hands them to the
 * FSFileManager for each item's type, and relays the manager's callbacks through
 * FSResourceProxyNotifier. A static block registers one shared receiver with FSFileManager when
 * the class loads. Recursive listing runs as batches on a single-thread executor, and each
 * finished listing queues its subdirectories as a new batch. A static pending list holds every
 * listing not yet answered, and a walk reports completion once that list empties. Single listings,
 * pause, resume and cancel all act on that same list.
 */
package jp.co.selletor.android.FlashAir.framework;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.co.selletor.android.FlashAir.utility.FSArrayUtility;
import jp.co.selletor.android.FlashAir.utility.FSError;
import jp.co.selletor.android.FlashAir.utility.FSItemKey;
import jp.co.selletor.android.FlashAir.utility.FSItemType;
import jp.co.selletor.android.FlashAir.utility.FSLog;
import jp.co.selletor.android.FlashAir.utility.FSRequestType;

public class FSResourceProxy {

	/**
	 * One worker, so listing batches run one at a time in submission order, and a paused batch
	 * holds back every batch queued behind it.
	 */
	protected static final int FILE_LIST_ALL_MAX_THREAD_SIZE = 1;

	/**
	 * Defaults used when callers pass null; compareTo orders lower values first, so saves rank
	 * ahead of shares, previews, thumbnails, file lists and movie thumbnails.
	 */
	protected static final int DEFAULT_PRIORITY_SAVE_FILE = 2;
	protected static final int DEFAULT_PRIORITY_SHARE_FILE = 3;
	protected static final int DEFAULT_PRIORITY_PREVIEW_FILE = 4;
	protected static final int DEFAULT_PRIORITY_THUMBNAIL = 5;
	protected static final int DEFAULT_PRIORITY_FILE_LIST = 6;
	protected static final int DEFAULT_PRIORITY_MOVIE_THUMBNAIL = 7;

	/** 処理中のItemKeyリスト */
	protected static List<FSItemKey> mItemKeyList = new CopyOnWriteArrayList<FSItemKey>();
	/** リクエストを一時停止 */
	protected static boolean mPauseListAllFlag = false;

	/** File List all service instance */
	protected static ExecutorService mFileListService = Executors.newFixedThreadPool(FILE_LIST_ALL_MAX_THREAD_SIZE);

	protected static Set<FSResourceProxyListener> mListenerSet = new CopyOnWriteArraySet<FSResourceProxyListener>();

	protected static FSFileManagerListener mFileManagerReceiver = new FSFileManagerReceiver();

	/**
	 * One batch of directories to list, all sharing the walk's priority and base key.
	 */
	protected static class FSFileListAllExecutor implements Runnable {

		protected FSRequestData mRequestData = null;
		/**
		 * Shadows the outer static pending list, which is why run names
		 * FSResourceProxy.mItemKeyList explicitly.
		 */
		protected List<FSItemKey> mItemKeyList = null;

		protected FSFileListAllExecutor(FSRequestData requestData
				, List<FSItemKey> itemKeyList)
		{
			mRequestData = requestData;
			mItemKeyList = itemKeyList;
		}

		@Override
		public void run() {

			// Polls every 100 ms while paused; the flag is checked only here, so a batch already
			// past this loop keeps issuing requests after a pause.
			while (mPauseListAllFlag) {
				FSFwCommon.threadSleep(100);
			}

			for (FSItemKey itemKey : mItemKeyList) {
				// A directory dropped from the pending list, by a cancel or an error, is not
				// requested.
				if (!FSResourceProxy.mItemKeyList.contains(itemKey)) {
					continue;
				}

				// Each directory gets its own request carrying the batch's base key, so its result
				// also takes the walk branch of onGetFileListComplete.
				FSRequestData requestData = getFileListRequestData(itemKey,
						mRequestData.priority,
						mRequestData.baseItemKey);

				execGetFileList(requestData);
			}
		}
	}

	protected static class FSFileManagerReceiver implements FSFileManagerListener {

		@Override
		public void onProcessComplete(FSRequestData requestData, String message) {

			FSResourceProxyNotifier.onProcessComplete(requestData, message);
		}

		@Override
		public void onGetFileListComplete(FSRequestData requestData,
				List<FSItemKey> itemKeyList) {
			FSLog.d();

			// A null base key marks a single listing from getFileList: no subdirectories are
			// followed and completion is reported at once.
			if (requestData.baseItemKey == null) {

				mItemKeyList.remove(requestData.itemKey);

				FSResourceProxyNotifier.onFileList(requestData, itemKeyList);
				FSResourceProxyNotifier.onFileListComplete(requestData);
			}
			else {
				List<FSItemKey> requestItemList = new ArrayList<FSItemKey>();

				if (itemKeyList != null) {

					// Entries under "/" come from the card root, where subdirectories are queued
					// in listing order except DCIM, which goes to the front; for example a root
					// listing of A, DCIM and x.jpg queues DCIM then A.
					if (itemKeyList.size() > 0 &&
							itemKeyList.get(0) != null &&
							itemKeyList.get(0).getPath().equals("/")) {

						FSLog.d("root");

						for (FSItemKey itemKey : itemKeyList) {

							if (itemKey.isDirectory()) {

								if (itemKey.getName().equals("DCIM")) {

									requestItemList.add(0, itemKey);
									mItemKeyList.add(0, itemKey);
								}
								else {
									requestItemList.add(itemKey);
									mItemKeyList.add(itemKey);
								}
							}
						}
					}
					else {
						// Below the root, entries are sorted newest first in place, so listeners
						// also receive the sorted list, and subdirectories are queued in that
						// order.
						FSLog.d("not root:" + itemKeyList.size());

						if (itemKeyList.size() > 0) {

							FSArrayUtility.sort(itemKeyList, FSArrayUtility.SortOrder.DATE_DESCEND);

							for (int i = 0; i < itemKeyList.size(); i++) {
								FSItemKey itemKey = itemKeyList.get(i);

								if (itemKey.isDirectory()) {
									requestItemList.add(itemKey);
									mItemKeyList.add(itemKey);
								}
							}
						}
					}

					// Child directories join the pending list before the current key leaves it, so
					// the list cannot empty in between and signal completion while subdirectories
					// remain; a batch is queued even when it holds none.
					mFileListService.execute(new FSFileListAllExecutor(requestData, requestItemList));
				}

				mItemKeyList.remove(requestData.itemKey);

				FSResourceProxyNotifier.onFileList(requestData, itemKeyList);

				// Completion fires only when no listing of any kind is pending, for instance after
				// the last leaf directory answers with no subdirectories.
				if (mItemKeyList.size() < 1) {

					FSResourceProxyNotifier.onFileListComplete(requestData);
				}
			}

			FSLog.d("Get file list complete fileListSize=" + mItemKeyList.size());
		}

		@Override
		public void onGetFileComplete(FSRequestData requestData, File file) {
			FSLog.d();

			// A thumbnail request with exifInfo reports width, height and orientation, and any
			// missing entry falls back to 160 by 120 with orientation 0; without exifInfo only the
			// file is reported.
			if (requestData.cmdType.getGroup() == FSFlashAirCommandType.FSCommandGroup.GET_THUMBNAIL) {
				String[] exifInfo = requestData.exifInfo;

				if (exifInfo == null) {
					FSResourceProxyNotifier.onFileComplete(requestData, file);
				}
				else {
					int width = (exifInfo[0] == null) ? 160 : Integer.parseInt(exifInfo[0]);		//	EXIF width
					int height = (exifInfo[1] == null) ? 120 : Integer.parseInt(exifInfo[1]);		//	EXIF height
					int orientation = (exifInfo[2] == null) ? 0 : Integer.parseInt(exifInfo[2]);	//	EXIF orientation

					FSResourceProxyNotifier.onFileComplete(requestData, file, width, height, orientation);
				}
			}
			else {
				FSResourceProxyNotifier.onFileComplete(requestData, file);
			}
		}

		@Override
		public void onGetFileProgress(FSRequestData requestData, long currentSize) {

			FSResourceProxyNotifier.onProgress(requestData, currentSize);
		}

		@Override
		public void onError(FSRequestData requestData, FSError error) {

			// A failed listing leaves the pending list, so hasFileList and later completion checks
			// stop counting it; other errors are only forwarded.
			if (requestData.cmdType.getGroup() == FSFlashAirCommandType.FSCommandGroup.GET_FILE_LIST) {
				mItemKeyList.remove(requestData.itemKey);
				FSLog.d("Get file list error fileListSize=" + mItemKeyList.size());
			}

			FSResourceProxyNotifier.onError(requestData, error);
		}
	}

	static {
		// Registering at class load means the first static call on this class wires
		// FSFileManager's callbacks to it.
		FSLog.d();
		FSFileManager.setListener(mFileManagerReceiver);
	}

	public static void setListener(FSResourceProxyListener listener) {
		FSLog.d();
		mListenerSet.add(listener);
	}

	public static FSItemKey getBaseItemKey(FSItemType type,
			String dirPath)
	{
		FSLog.d("type=" + type + " dirPath=" + dirPath);

		return FSFileManager.getInstance(type).getBaseItemKey(dirPath);
	}

	/**
	 * Starts a recursive walk: the key is its own base key so results take the walk branch, and it
	 * is added to the pending list before its batch is queued.
	 */
	public static void getFileListAll(FSItemKey itemKey, Integer priority) {
		FSLog.d("itemKey=" + itemKey + " priority=" + priority);

		FSRequestData requestData = getFileListRequestData(itemKey, priority, itemKey);
		List<FSItemKey> itemKeyList = new ArrayList<FSItemKey>();

		itemKeyList.add(itemKey);
		mItemKeyList.add(requestData.itemKey);
		mFileListService.execute(new FSFileListAllExecutor(requestData, itemKeyList));
	}

	public static void cancelFileListAll(FSItemKey itemKey) {
		FSLog.d("itemKey=" + itemKey);

		// Cancels list requests of every walk on both managers; itemKey is used only for logging.
		// Batches already queued skip the directories no longer pending.
		cancelType(FSFlashAirCommandType.FSCommandGroup.GET_FILE_LIST);
		mItemKeyList.clear();
	}

	/**
	 * Affects only batches that have not yet started running; see the wait loop in
	 * FSFileListAllExecutor.
	 */
	public static void pauseFileListAll(FSItemKey itemKey) {
		FSLog.d("itemKey=" + itemKey);

		mPauseListAllFlag = true;
	}

	public static void resumeFileListAll(FSItemKey itemKey) {
		FSLog.d("itemKey=" + itemKey);

		mPauseListAllFlag = false;
	}

	/**
	 * Lists one directory; the null base key keeps the result from queuing subdirectories.
	 */
	public static void getFileList(FSItemKey itemKey, Integer priority) {
		FSLog.d("itemKey=" + itemKey + " priority=" + priority);

		FSRequestData requestData = getFileListRequestData(itemKey, priority, null);

		mItemKeyList.add(requestData.itemKey);

		execGetFileList(requestData);
	}

	/**
	 * Builds a request holding only reqType and itemKey, the fields FSRequestData.equals compares,
	 * and passes it to the item's manager to cancel, then drops the key from the pending list.
	 */
	public static void canceFileList(FSItemKey itemKey) {
		FSLog.d("itemKey=" + itemKey);

		FSRequestData requestData = new FSRequestData();
		requestData.reqType = FSRequestType.GET_FILE_LIST;
		requestData.cmdType = FSFlashAirCommandType.GET_FILE_LIST;
		requestData.itemKey = itemKey;

		FSFileManager fileManager = FSFileManager.getInstance(itemKey.getType());

		fileManager.cancelItemKey(requestData);
		mItemKeyList.remove(itemKey);
	}

	/**
	 * Thumbnail, share, preview and save requests follow one pattern: fill type, command, key,
	 * full-path parameter and priority, then hand the request to the manager for the item's type;
	 * their cancel methods send a request with only type and key.
	 */
	public static void getThumbnail(FSItemKey itemKey, Integer priority) {

		FSRequestData requestData = new FSRequestData();
		requestData.reqType = FSRequestType.GET_THUMBNAIL;
		requestData.cmdType = FSFlashAirCommandType.GET_THUMBNAIL;
		requestData.itemKey = itemKey;
		requestData.params = new String[]{ itemKey.getFullPath() };
		requestData.priority = (priority == null) ?
				DEFAULT_PRIORITY_THUMBNAIL :
				priority.intValue();

		FSFileManager fileManager = FSFileManager.getInstance(itemKey.getType());
		fileManager.getThumbnail(requestData);
	}

	public static void cancelThumbnail(FSItemKey itemKey) {
		FSLog.d("itemKey=" + itemKey);

		FSRequestData requestData = new FSRequestData();
		requestData.reqType = FSRequestType.GET_THUMBNAIL;
		requestData.cmdType = FSFlashAirCommandType.GET_THUMBNAIL;
		requestData.itemKey = itemKey;

		FSFileManager fileManager = FSFileManager.getInstance(itemKey.getType());

		fileManager.cancelItemKey(requestData);
	}

	public static void cancelThumbnails() {
		FSLog.d();

		cancelType(FSFlashAirCommandType.FSCommandGroup.GET_THUMBNAIL);
	}

	public static void getShareFile(FSItemKey itemKey, Integer priority) {
		FSLog.d("itemKey=" + itemKey + " priority=" + priority);

		FSRequestData requestData = new FSRequestData();
		requestData.reqType = FSRequestType.GET_SHARE_FILE;
		requestData.cmdType = FSFlashAirCommandType.GET_SHARE_FILE;
		requestData.itemKey = itemKey;
		requestData.params = new String[]{itemKey.getFullPath()};
		requestData.priority = (priority == null) ?
				DEFAULT_PRIORITY_SHARE_FILE :
				priority.intValue();

		FSFileManager fileManager = FSFileManager.getInstance(itemKey.getType());

		fileManager.getShareFile(requestData);
	}

	public static void cancelShareFile(FSItemKey itemKey) {
		FSLog.d("itemKey=" + itemKey);

		FSRequestData requestData = new FSRequestData();
		requestData.reqType = FSRequestType.GET_SHARE_FILE;
		requestData.cmdType = FSFlashAirCommandType.GET_SHARE_FILE;
		requestData.itemKey = itemKey;

		FSFileManager fileManager = FSFileManager.getInstance(itemKey.getType());

		fileManager.cancelItemKey(requestData);
	}

	public static void cancelShareFiles() {
		FSLog.d();

		cancelType(FSFlashAirCommandType.FSCommandGroup.GET_SHARE_FILE);
	}

	public static void getPreviewFile(FSItemKey itemKey, boolean openIn, Integer priority) {
		FSLog.d("itemKey=" + itemKey + " priority=" + priority);

		FSRequestData requestData = new FSRequestData();
		requestData.reqType = FSRequestType.GET_PREVIEW_FILE;
		requestData.cmdType = FSFlashAirCommandType.GET_PREVIEW_FILE;
		requestData.itemKey = itemKey;
		requestData.params = new String[]{itemKey.getFullPath()};
		requestData.priority = (priority == null) ?
				DEFAULT_PRIORITY_PREVIEW_FILE :
				priority.intValue();

		// Sets a static field shared by all requests, so the most recent preview call decides its
		// value.
		FSRequestData.openIn = openIn;

		FSFileManager fileManager = FSFileManager.getInstance(itemKey.getType());

		fileManager.getPreviewFile(requestData);
	}

	public static void cancelPreviewFile(FSItemKey itemKey) {
		FSLog.d("itemKey=" + itemKey);

		FSRequestData requestData = new FSRequestData();
		requestData.reqType = FSRequestType.GET_PREVIEW_FILE;
		requestData.cmdType = FSFlashAirCommandType.GET_PREVIEW_FILE;
		requestData.itemKey = itemKey;

		FSFileManager fileManager = FSFileManager.getInstance(itemKey.getType());

		fileManager.cancelItemKey(requestData);
	}

	public static void cancelPreviewFiles() {
		FSLog.d();

		cancelType(FSFlashAirCommandType.FSCommandGroup.GET_PREVIEW_FILE);
	}

	public static void getSaveFile(FSItemKey itemKey, String outputDir, Integer priority) {
		FSLog.d("itemKey=" + itemKey + " outputDir=" + outputDir + " priority=" + priority);

		FSRequestData requestData = new FSRequestData();
		requestData.reqType = FSRequestType.GET_SAVE_FILE;
		requestData.cmdType = FSFlashAirCommandType.GET_SAVE_FILE;
		requestData.itemKey = itemKey;
		requestData.params = new String[]{itemKey.getFullPath()};
		requestData.outputPath = outputDir;
		requestData.priority = (priority == null) ?
				DEFAULT_PRIORITY_SAVE_FILE :
				priority.intValue();

		FSFileManager fileManager = FSFileManager.getInstance(itemKey.getType());

		fileManager.getSaveFile(requestData);
	}

	public static void cancelSaveFile(FSItemKey itemKey) {
		FSLog.d("itemKey=" + itemKey);

		FSRequestData requestData = new FSRequestData();
		requestData.reqType = FSRequestType.GET_SAVE_FILE;
		requestData.cmdType = FSFlashAirCommandType.GET_SAVE_FILE;
		requestData.itemKey = itemKey;

		FSFileManager fileManager = FSFileManager.getInstance(itemKey.getType());

		fileManager.cancelItemKey(requestData);
	}

	public static void cancelSaveFiles() {
		FSLog.d();

		cancelType(FSFlashAirCommandType.FSCommandGroup.GET_SAVE_FILE);
	}

	/**
	 * True while any listing, single or from a walk, is still pending.
	 */
	public static boolean hasFileList() {
		FSLog.d(mItemKeyList);
		return (mItemKeyList.size() > 0);
	}

	/**
	 * Goes straight to FSFlashAirFileManager instead of through getInstance.
	 */
	public static void clearCache() {
	FSRequestData requestData = new FSRequestData();
	requestData.reqType = FSRequestType.CLEAR_CACHE;
	requestData.cmdType = FSFlashAirCommandType.OTHER_COMMAND;
	
	FSFlashAirFileManager.clearCache(requestData); 
	}

/***********************************************************
*	local method
***********************************************************/
	protected static void cancelType(FSFlashAirCommandType.FSCommandGroup type) {
		// Cancels the command group on both the FLASHAIR and DEVICE managers, whatever the item
		// type.
		FSFileManager.getInstance(FSItemType.FLASHAIR).cancelType(type);
		FSFileManager.getInstance(FSItemType.DEVICE).cancelType(type);
	}

	/**
	 * Shared by single listings, walk roots and walk batches; baseItemKey decides which branch
	 * onGetFileListComplete takes.
	 */
	protected static FSRequestData getFileListRequestData(FSItemKey itemKey,
			Integer priority,
			FSItemKey baseItemKey)
	{
		FSRequestData requestData = new FSRequestData();

		requestData.reqType = FSRequestType.GET_FILE_LIST;
		requestData.cmdType = FSFlashAirCommandType.GET_FILE_LIST;
		requestData.itemKey = itemKey;
		requestData.params = new String[]{itemKey.getFullPath()};
		requestData.baseItemKey = baseItemKey;
		requestData.priority = (priority == null) ?
				DEFAULT_PRIORITY_FILE_LIST :
				priority.intValue();

		return requestData;
	}

	/**
	 * If looking up the manager or issuing the request throws, the key leaves the pending list and
	 * the error goes to listeners as an FSError, so a walk is not left waiting on a listing that
	 * never started.
	 */
	protected static void execGetFileList(FSRequestData requestData) {

		try {
			FSFileManager fileManager = FSFileManager.getInstance(requestData.itemKey.getType());

			fileManager.getFileList(requestData);
		}
		catch (Exception e) {
			mItemKeyList.remove(requestData.itemKey);

			FSLog.e("Exception", e);

			FSResourceProxyNotifier.onError(requestData, new FSError("", FSError.ErrorLevel.ERROR, e));
		}
	}
}
