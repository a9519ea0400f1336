/*
 * Abstract file source with one implementation for the card and one for device storage;
 * getInstance picks the implementation from SwitchMode. Subclasses run requests and report results
 * through the static notify methods. These methods send each result to every listener in one
 * process-wide set, so each registered listener hears about all requests from both sources. Error
 * reporting first removes the request's temp download file.
 */
package jp.co.selletor.android.FlashAir.manager;

import java.io.File;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import jp.co.selletor.android.FlashAir.model.MediaItem;

public abstract class FileManager {

	/**
	 * A copy-on-write set lets listeners be added during a notification without disturbing the
	 * loop, and adding the same listener twice keeps one entry.
	 */
	private static final Set<FileManagerListener> mListenerSet = new CopyOnWriteArraySet<FileManagerListener>();

	/**
	 * Any value other than FLASHAIR, including null, selects the device implementation.
	 */
	public static FileManager getInstance(EnumDefinition.SwitchMode switchMode) {
		if (switchMode == EnumDefinition.SwitchMode.FLASHAIR) {
			return FlashAirFileManager.getInstance();
		} else {
			return DeviceFileManager.getInstance();
		}
	}
	
	public interface FileManagerListener {
		public void onGetFileComplete(RequestData requestData, File payload);
		public void onGetFileListComplete(RequestData requestData, List<MediaItem> payload);
		public void onError(RequestData requestData, RequestError payload);
		public void onGetFileProgress(RequestData requestData, long progress);
	}

	public static void setListener(FileManagerListener listener) {
		mListenerSet.add(listener);
	}

	public abstract void getFileList(RequestData requestData);
	public abstract void getThumbnail(RequestData requestData);
	public abstract void getSaveFile(RequestData requestData);
	public abstract void getPreviewFile(RequestData requestData);
	public abstract void getOpenFile(RequestData requestData);
	public abstract void getShareFile(RequestData requestData);
	public abstract void getAutoSaveFile(RequestData requestData);
	public abstract void getEditFile(RequestData requestData);

	public abstract boolean isRequestExecuting(FlashAirCommandType.CommandGroup commandGroup);

	public abstract void cancelItemKey(RequestData requestData);
	public abstract void cancelType(FlashAirCommandType.CommandGroup commandGroup);
	public abstract MediaItem getMediaItemFromPath(String filePath);
	
	/**
	 * Cleanup runs before listeners are told, so a listener that retries starts without the old
	 * partial file.
	 */
	protected static void onErrorNotify(RequestData requestData, RequestError requestError) {

		// Delete the temp download file before notifying the error
		deleteTempDir(requestData);

		for (Object listener : mListenerSet) {
			if (listener != null && listener instanceof FileManagerListener) {
				((FileManagerListener) listener).onError(requestData, requestError);
			}
		}
	}

	/**
	 * Delete the temp download file and its parent folder
	 *
	 * @param requestData the request data
	 */
	private static void deleteTempDir(RequestData requestData) {
		// The temp path is derived from the request's current media item, so it matches the file
		// the download was writing.
		String tempFilePath = DiskUtility.getTempFullFilePathForDownload(requestData.mCurrentMediaItem);
		File tempFile = new File(tempFilePath);

		// The parent folder is removed only after the file itself is deleted; File.delete fails on
		// a non-empty directory, so a folder still holding other files stays.
		if (tempFile.exists() && tempFile.delete()) {
			File parentFile = tempFile.getParentFile();
			if (parentFile != null) {
				parentFile.delete();
			}
		}
	}

	protected static void onProgressNotify(RequestData requestData, long progress) {
		// Iteration runs over a snapshot of the set taken when the loop starts.
		for (FileManagerListener listener : mListenerSet) {
			listener.onGetFileProgress(requestData, progress);
		}
	}

	protected static void onFileListCompleteNotify(RequestData requestData, List<MediaItem> payload) {

		for (Object listener : mListenerSet) {
			if (listener != null && listener instanceof FileManagerListener) {
				((FileManagerListener) listener).onGetFileListComplete(requestData, payload);
			}
		}
	}

	protected static void onFileCompleteNotify(RequestData requestData, File destinationFile) {

		for (Object listener : mListenerSet) {
			if (listener != null && listener instanceof FileManagerListener) {
				((FileManagerListener) listener).onGetFileComplete(requestData, destinationFile);
			}
		}
	}
}
