/*
 * Common base for the per-source file managers. The static getInstance picks the FLASHAIR or
 * DEVICE manager, and subclasses report results through protected static notify methods that fan
 * out to one shared listener set. Because the set and the notifiers are static, a listener added
 * once receives events from both managers and must tell them apart by the request data. Loading
 * this class registers the network status receiver with FSFlashAirInfoProxy before any subclass
 * initialises.
 */
package jp.co.selletor.android.FlashAir.framework;

import java.io.File;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import jp.co.selletor.android.FlashAir.utility.FSError;
import jp.co.selletor.android.FlashAir.utility.FSItemKey;
import jp.co.selletor.android.FlashAir.utility.FSItemType;

public abstract class FSFileManager {


	/**
	 * Copy-on-write set: the notifiers iterate over a snapshot, so a listener may register during
	 * a callback without a ConcurrentModificationException. Adding an equal listener twice keeps
	 * one entry.
	 */
	protected static Set<FSFileManagerListener> mListenerSet = new CopyOnWriteArraySet<FSFileManagerListener>();
	
	static {
		
		FSFlashAirInfoProxy.setNetworkListener(new FSFlashAirFileManager.FSFwNetworkStatusReceiver());
	}

	/**
	 * Any type other than FLASHAIR or DEVICE throws FSFwException rather than returning null.
	 */
	public static FSFileManager getInstance(FSItemType type) {

		FSFileManager manager = null;
		switch(type) {
		case FLASHAIR:
			manager = FSFlashAirFileManager.getInstance();
			break;
		case DEVICE:
			manager = FSDeviceFileManager.getInstance();
			break;
		default:
			throw new FSFwException(type.toString());
		}
		return manager;
	}


	public static void setListener(FSFileManagerListener listener) {
		mListenerSet.add(listener);
	}

	protected static void onProcessCompleteNotify(FSRequestData requestData, String params){
		for (FSFileManagerListener listener : mListenerSet) {
			listener.onProcessComplete(requestData, params);
		}
	}

	protected static void onFileListCompleteNotify(FSRequestData requestData, List<FSItemKey> itemKeyList){
		for (FSFileManagerListener listener : mListenerSet) {
			listener.onGetFileListComplete(requestData, itemKeyList);
		}
	}

	protected static void onFileCompleteNotify(FSRequestData requestData, File file){
		for (FSFileManagerListener listener : mListenerSet) {
			listener.onGetFileComplete(requestData, file);
		}
	}

	protected static void onProgressNotify(FSRequestData requestData, long progressSize){
		for (FSFileManagerListener listener : mListenerSet) {
			listener.onGetFileProgress(requestData, progressSize);
		}
	}

	protected static void onErrorNotify(FSRequestData requestData, FSError e){
		for (FSFileManagerListener listener : mListenerSet) {
			listener.onError(requestData, e);
		}
	}

	public abstract FSItemKey getBaseItemKey(String dirPath);
	public abstract void getFileList(FSRequestData requestData);
	public abstract void getThumbnail(FSRequestData requestData);
	public abstract void getShareFile(FSRequestData requestData);
	public abstract void getPreviewFile(FSRequestData requestData);
	public abstract void getSaveFile(FSRequestData requestData);
	public abstract void cancelType(FSFlashAirCommandType.FSCommandGroup type);
	public abstract void cancelItemKey(FSRequestData requestData);

}
