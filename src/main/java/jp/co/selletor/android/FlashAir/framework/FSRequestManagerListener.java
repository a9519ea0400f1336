/*
 * Callback set for reporting a request's progress size, its completion with a message, or its
 * failure as an FSError.
 */
package jp.co.selletor.android.FlashAir.framework;

import jp.co.selletor.android.FlashAir.utility.FSError;

public interface FSRequestManagerListener {
	
	public void onProgress(FSRequestData requestData, long size);
	
	public void onComplete(FSRequestData requestData, String message);

	public void onError(FSRequestData requestData, FSError error);
	
}
