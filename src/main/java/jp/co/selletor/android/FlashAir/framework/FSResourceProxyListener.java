/*
 * Receives the results FSResourceProxy relays: listings and walk completion keyed by base item,
 * file progress and completion tagged with request type, thumbnail completion with width, height
 * and orientation, other completions with a message, and errors.
 */
package jp.co.selletor.android.FlashAir.framework;

import java.io.File;
import java.util.List;

import jp.co.selletor.android.FlashAir.utility.FSError;
import jp.co.selletor.android.FlashAir.utility.FSItemKey;
import jp.co.selletor.android.FlashAir.utility.FSRequestType;

public interface FSResourceProxyListener {
	
	public void onGetFileList(FSItemKey baseItemKey, List<FSItemKey> itemKeyList);
	
	public void onGetFileListComplete(FSItemKey baseItemKey);
	
	public void onGetFileComplete(FSRequestType reqType, FSItemKey itemKey, File targetFile);
	
	public void onGetFileProgress(FSRequestType reqType, FSItemKey itemKey, long position);
	
	public void onGetThumbnailComplete(FSItemKey itemKey, File targetFile, int width, int height, int orientation);
	
	public void onProcessComplete(FSRequestType reqType, String message);
	
	public void onError(FSRequestType reqType, FSItemKey itemKey, FSError error);

}
