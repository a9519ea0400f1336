/*
 * Serves files stored on the local device through the shared FSFileManager API. Request methods
 * check that the item key has DEVICE type and pass the request to FSDeviceFileAccessor. Results
 * come back through the nested FSDeviceFileManagerReceiver, which turns them into File objects or
 * item keys and broadcasts them with the inherited static notify methods, so listeners on
 * FSFileManager hear both FLASHAIR and DEVICE traffic. A single instance, created during class
 * initialisation, registers that receiver with the accessor. Static helpers copy files into a
 * private or share directory and clear the share directory.
 */
package jp.co.selletor.android.FlashAir.framework;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.co.selletor.android.FlashAir.utility.FSError;
import jp.co.selletor.android.FlashAir.utility.FSItemKey;
import jp.co.selletor.android.FlashAir.utility.FSItemType;
import jp.co.selletor.android.FlashAir.utility.FSLog;

public class FSDeviceFileManager extends FSFileManager  {

	/**
	 * Together with DEVICE_CID, these are the fixed values getBaseItemKey passes to
	 * createDirectoryItemKey, so every base key it builds carries the same identity pair.
	 */
	protected static final String DEVICE_BSSID = "000000000000";
	protected static final String DEVICE_CID = "00000000000000000000000000000000";
	/**
	 * Must stay above mManger. Static initialisers run in text order, and the constructor hands
	 * this receiver to the accessor, so swapping the two lines would register null.
	 */
	protected static FSDeviceFileManagerListener mRequestReceiver = new FSDeviceFileManagerReceiver();
	protected static FSFileManager mManger = new FSDeviceFileManager();

	private FSDeviceFileManager() {
		FSDeviceFileAccessor.setListener(mRequestReceiver);
	}

	/**
	 * Returns null instead of throwing when createDirectoryItemKey fails; the failure is only
	 * logged, so callers must check for null.
	 */
	@Override
	public FSItemKey getBaseItemKey(String dirPath) {
		FSItemKey itemKey = null;
		try {
			itemKey = FSItemKey.createDirectoryItemKey(DEVICE_BSSID, DEVICE_CID, FSItemType.DEVICE, dirPath);
		} catch (Exception e) {
			FSLog.e("FSItemKey.createDirectoryItemKey");
		}
		return itemKey;
	}

	/**
	 * Keys that are not DEVICE type or not a directory get an ERROR notification to every listener
	 * and an early return. Otherwise the list arrives later through the receiver's
	 * onGetListComplete, not as a return value.
	 */
	@Override
	public void getFileList(FSRequestData requestData) {
		FSLog.d("getFileList: " + requestData.itemKey.getFullPath());
		if (FSItemType.DEVICE != requestData.itemKey.getType()) {
			onErrorNotify(requestData, new FSError("", FSError.ErrorLevel.ERROR));
			return;
		}

		if (!requestData.itemKey.isDirectory()) {
			onErrorNotify(requestData, new FSError("", FSError.ErrorLevel.ERROR));
			return;
		}

		FSDeviceFileAccessor.sendRequest(requestData);
	}

	/**
	 * The thumbnail arrives through the receiver's onComplete as a File built from the path the
	 * accessor reports.
	 */
	@Override
	public void getThumbnail(FSRequestData requestData) {
		if (FSItemType.DEVICE != requestData.itemKey.getType()) {
			onErrorNotify(requestData, new FSError("", FSError.ErrorLevel.ERROR));
		}

		FSDeviceFileAccessor.sendRequest(requestData);
	}

	/**
	 * On completion the receiver copies the accessor's file into the share directory and reports
	 * the copy instead of the source path.
	 */
	@Override
	public void getShareFile(FSRequestData requestData) {
		if (FSItemType.DEVICE != requestData.itemKey.getType()) {
			onErrorNotify(requestData, new FSError("", FSError.ErrorLevel.ERROR));
		}

		FSDeviceFileAccessor.sendRequest(requestData);
	}


	@Override
	public void getPreviewFile(FSRequestData requestData) {
		if (FSItemType.DEVICE != requestData.itemKey.getType()) {
			onErrorNotify(requestData, new FSError("", FSError.ErrorLevel.ERROR));
		}

		FSDeviceFileAccessor.sendRequest(requestData);
	}

	@Override
	public void getSaveFile(FSRequestData requestData) {
		//内部のファイルを他に保存するような事をするか？
	}

	/**
	 * Synchronized on the manager instance, so this and cancelItemKey cannot run at the same time;
	 * the whole command group is cancelled inside the accessor.
	 */
	@Override
	public synchronized void cancelType(FSFlashAirCommandType.FSCommandGroup cancelType) {
		FSDeviceFileAccessor.cancelType(cancelType);
	}

	@Override
	public synchronized void cancelItemKey(FSRequestData cancelData) {
		if (FSItemType.DEVICE != cancelData.itemKey.getType()) {
			onErrorNotify(cancelData, new FSError("", FSError.ErrorLevel.ERROR));
		}

		FSDeviceFileAccessor.cancelItemKey(cancelData);
	}

	/**
	 * A null or empty outputPath falls back to the private directory plus the current SSID; e.g.
	 * /data/app and SSID CARD1 give /data/app/CARD1. Any other outputPath is used as is.
	 * IOException from the copy propagates.
	 */
	public static String copyFile(FSRequestData requestData, String srcFilePath) throws IOException {
		String dstDirPath;
		if ((requestData.outputPath == null) || ("".equals(requestData.outputPath))) {
			String privateDirPath = FSFwCommon.getPrivateDirPath();
			String ssid = FSFlashAirInfoProxy.getSsid();
			dstDirPath = privateDirPath + File.separator + ssid;
		} else {
			dstDirPath = requestData.outputPath;
		}

		return FSDeviceFileAccessor.copyFileToDirectory(srcFilePath, dstDirPath);
	}

	/**
	 * Called by onComplete for GET_SHARE_FILE; any exception reaches that caller, which turns it
	 * into an error notification.
	 */
	public static String copyToShare(String srcPath) throws Exception {
		FSLog.d("Copy " + srcPath + "to Share directory.");
		String dstPath = FSFwCommon.getShareDirPath();
		return FSDeviceFileAccessor.copyFileToDirectory(srcPath, dstPath);
	}

	/**
	 * Removes, through the accessor, the directory that copyToShare writes into.
	 */
	public static void clearShareDirectory() {
		FSLog.d("Cleare Share directory.");
		String shareDirPath = FSFwCommon.getShareDirPath();
		FSDeviceFileAccessor.deleteDirectory(shareDirPath);
	}

	protected static FSFileManager getInstance() {
		return mManger;
	}


	/**
	 * Callbacks ignore requests whose key is not DEVICE type and throw FSFwException for groups
	 * they do not expect. Every method synchronizes on the receiver instance, so callbacks on
	 * mRequestReceiver run one at a time.
	 */
	protected static class FSDeviceFileManagerReceiver implements FSDeviceFileManagerListener {

		/**
		 * Only the three file-fetching groups forward progress; progress for GET_FILE_LIST or any
		 * other group throws.
		 */
		@Override
		public synchronized void onProgress(FSRequestData requestData, long currentSize) {
			if (FSItemType.DEVICE == requestData.itemKey.getType()) {
				switch (requestData.cmdType.getGroup()) {
				/* デバイス内のファイルは進捗を出さない方がいいかしら？やっぱり？ */
				case GET_THUMBNAIL:
				case GET_SHARE_FILE:
				case GET_PREVIEW_FILE:
					FSLog.d(requestData.cmdType.getGroup().toString());
					FSFileManager.onProgressNotify(requestData, currentSize);
					break;
				default:
					FSLog.d(requestData.cmdType.getGroup().toString());
					throw new FSFwException(requestData.cmdType.getGroup().toString());
				}
			}
		}

		/**
		 * Converts raw paths to item keys before broadcasting; a null list is passed on as null.
		 */
		@Override
		public synchronized void onGetListComplete(FSRequestData requestData, List<String> list) {
			if (FSItemType.DEVICE == requestData.itemKey.getType()) {
				switch (requestData.cmdType.getGroup()) {
				case GET_FILE_LIST:
					FSLog.d("GET_FILE_LIST = " + list);
					onFileListCompleteNotify(requestData, getDeviceListKey(list));
					break;
				default:
					FSLog.d(requestData.cmdType.getGroup().toString());
					throw new FSFwException(requestData.cmdType.getGroup().toString());
				}
			}
		}

		@Override
		public synchronized void onComplete(FSRequestData requestData, String result) {
			if (FSItemType.DEVICE == requestData.itemKey.getType()) {
				String shareFilePath;
				switch (requestData.cmdType.getGroup()) {
				case GET_THUMBNAIL:
					FSLog.d("GET_THUMBNAIL = " + result);
					onFileCompleteNotify(requestData, getFileObject(result));
					break;
				case GET_SHARE_FILE:
					FSLog.d("GET_SHARE_FILE = " + result);
					// A null result skips the copy and reports a null File. A failed copy becomes
					// an ERROR carrying the exception message instead of a completion.
					try {
						if (result == null) {
							shareFilePath = null;
						} else {
							shareFilePath = FSDeviceFileManager.copyToShare(result);
						}
						onFileCompleteNotify(requestData, getFileObject(shareFilePath));
					} catch (Exception e) {
						onErrorNotify(requestData, new FSError(null, FSError.ErrorLevel.ERROR, e.getMessage()));
					}
					break;
				case GET_PREVIEW_FILE:
					FSLog.d("GET_PREVIEW_FILE = " + result);
					onFileCompleteNotify(requestData, getFileObject(result));
					break;
				default:
					throw new FSFwException(requestData.cmdType.getGroup().toString());
				}
			}
		}

		/**
		 * Forwards the error unchanged for the four groups this manager starts; any other group
		 * throws.
		 */
		@Override
		public synchronized void onError(FSRequestData requestData, FSError error) {
			if (FSItemType.DEVICE == requestData.itemKey.getType()) {
				switch (requestData.cmdType.getGroup()) {
				case GET_THUMBNAIL:
					onErrorNotify(requestData, error);
					break;
				case GET_SHARE_FILE:
					onErrorNotify(requestData, error);
					break;
				case GET_PREVIEW_FILE:
					onErrorNotify(requestData, error);
					break;
				case GET_FILE_LIST:
					onErrorNotify(requestData, error);
					break;
				default:
					throw new FSFwException(requestData.cmdType.getGroup().toString());
				}
			}
		}

		/**
		 * Keeps input order and drops hidden entries (names starting with a dot on Android's Linux
		 * file system) and entries whose key creation throws. For example, /a/.cache and /a/b.jpg
		 * yield one key. Null input gives null, not an empty list.
		 */
		protected List<FSItemKey> getDeviceListKey(List<String> list) {
			List<FSItemKey> listKey;
			if (list == null) {
				listKey = null;
			} else {
				listKey = new ArrayList<FSItemKey>(list.size());
				for (int i = 0; i < list.size(); i++) {
					File file = new File(list.get(i));
					/* 隠しフォルダは除く */
					if (!file.isHidden()) {
						FSItemKey key;
						try {
							key = FSItemKey.createDeviceItemKey(file);
							listKey.add(key);
						} catch (FileNotFoundException e) {
							/* ここには来ないはず */
						}
					}
				}
			}
			return listKey;
		}

		/**
		 * Maps null to null, so a missing result reaches listeners as a null File rather than a
		 * File for an empty path.
		 */
		protected File getFileObject(String filePath) {
			File file = null;
			if (filePath != null) {
				file = new File(filePath);
			}
			return file;
		}
	}



}
