package jp.co.selletor.android.FlashAir.manager;

import java.util.List;

/**
 * An interface for processing accessor results for media files stored on a device
 */
interface DeviceFileManagerListener {

	/**
	 * Constructive processing of results
	 * Notify the file manager when processing successful.
	 *
	 * @param data     Request parameter
	 * @param fullPath Full path of the saved file
	 */
	void onComplete(RequestData data, String fullPath);

	/**
	 * Processing in case of an error
	 *
	 * @param data Request content
	 */
	void onError(RequestData data);

	/**
	 * Notify the completion of a file list request.
	 *
	 * @param data Parameters of the request being executed
	 * @param list Request list result
	 */
	void onGetListComplete(RequestData data, List<?> list);

	/**
	 * Processing during request.
	 *
	 * @param data      Request parameter
	 * @param completed Length of processed
	 */
	void onProgress(RequestData data, long completed);
}
