package jp.co.selletor.android.FlashAir.manager;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import jp.co.selletor.android.FlashAir.FlashAirApplication;
import jp.co.selletor.android.FlashAir.model.MediaItem;
import jp.co.selletor.android.FlashAir.utils.FileUtils;

/**
 * Class that manages Thumbnail files from terminals
 */
public class DeviceFileManager extends FileManager implements
		DeviceFileManagerListener {
	private static final String TAG = DeviceFileManager.class.getSimpleName();

	/**
	 * Instance
	 */
	private static final FileManager mFileManger = new DeviceFileManager();

	/**
	 * Manage thumbnail resources of files stored in terminals
	 */
	private DeviceFileManager() {
		// Initialize callback method to file manager implementing listener
		DeviceFileAccessor.addListener(this);
	}

	/**
	 * Get DeviceFileManager
	 *
	 * @return FileManager
	 */
	protected static FileManager getInstance() {
		// Creating the singleton registers it once as a DeviceFileAccessor listener when the class
		// is initialised.
		return mFileManger;
	}

	/**
	 * Acquisition of thumbnail file.
	 *
	 * @param data Parameters of the request being executed
	 *             Request data
	 */
	@Override
	public void getThumbnail(RequestData data) {
		if (EnumDefinition.SwitchMode.DEVICE != data.mCurrentMediaItem.getItemMode()) {
			onErrorNotify(data, new RequestError(RequestError.ErrorLevel.ERROR));
		}
		DeviceFileAccessor.sendRequest(data);
	}

	/**
	 * Return File object from full file path
	 *
	 * @param path File path to be acquired
	 * @return File object if the path is not null
	 */
	private File getFileObject(String path) {
		if (path != null) {
			return new File(path);
		} else {
			return null;
		}
	}

	/**
	 * Completion of request.
	 * For a thumbnail request, onFileCompleteNotify is called.
	 *
	 * @param data     Request content
	 * @param fullPath Full path of the saved file
	 */
	@Override
	public void onComplete(RequestData data, String fullPath) {
		// Results for items not in DEVICE mode are dropped without notification.
		EnumDefinition.SwitchMode mMode = data.mCurrentMediaItem.getItemMode();
		if (mMode != EnumDefinition.SwitchMode.DEVICE) {
			return;
		}

		// Only thumbnail results are forwarded. A null path is forwarded as a null File.
		switch (data.mCommandType.getGroup()) {
			case GET_THUMBNAIL: {
				onFileCompleteNotify(data, getFileObject(fullPath));
				break;
			}
			default: {
				break;
			}
		}
	}

	/**
	 * Notify that an error has occurred.
	 *
	 * @param data Parameters of the request being executed
	 */
	@Override
	public void onError(RequestData data) {
		// Worker failures are reported at WARN level. Wrong-mode or non-directory requests are
		// reported at ERROR.
		onErrorNotify(data, new RequestError(RequestError.ErrorLevel.WARN));
	}

	/**
	 * Call onFileListCompleteNotify with the MediaItem list when the file list acquisition request is completed.
	 *
	 * @param data Items that have been requested.
	 * @param list Result of request.
	 */
	@Override
	public void onGetListComplete(RequestData data, List<?> list) {
		EnumDefinition.SwitchMode mMode = data.mCurrentMediaItem.getItemMode();
		if (mMode != EnumDefinition.SwitchMode.DEVICE) {
			return;
		}

		onFileListCompleteNotify(data, getDeviceMediaItemList(list));
	}

	/**
	 * Cancel the request matching the CommandGroup.
	 *
	 * @param commandGroup Cancel request for same CommandGroup
	 */
	@Override
	public void cancelType(FlashAirCommandType.CommandGroup commandGroup) {
		// A null group cancels every queued request.
		DeviceFileAccessor.cancelType(commandGroup);
	}

	/**
	 * Cancel request for specified MediaItem
	 *
	 * @param data Request parameter
	 */
	@Override
	public void cancelItemKey(RequestData data) {
		if (EnumDefinition.SwitchMode.DEVICE != data.mCurrentMediaItem.getItemMode()) {
			onErrorNotify(data, new RequestError(RequestError.ErrorLevel.ERROR));
		}
		// Only queued requests are removed; one already running still completes.
		DeviceFileAccessor.cancelItemKey(data);
	}

	/**
	 * Create MediaItem from Media Item path.
	 *
	 * @param path Path of media item stored in device
	 * @return Created mediaItem
	 */
	@Override
	public MediaItem getMediaItemFromPath(String path) {
		return MediaItem.createMediaItemFromPath(true, path);
	}

	/**
	 * Get a list of media items in the directory.
	 *
	 * @param data Parameters used for this request
	 */
	@Override
	public void getFileList(RequestData data) {
		if (EnumDefinition.SwitchMode.DEVICE != data.mCurrentMediaItem.getItemMode()) {
			onErrorNotify(data, new RequestError(RequestError.ErrorLevel.ERROR));
			return;
		}
		if (!data.mCurrentMediaItem.isDirectory()) {
			onErrorNotify(data, new RequestError(RequestError.ErrorLevel.ERROR));
			return;
		}
		DeviceFileAccessor.sendRequest(data);
	}

	/**
	 * Change to a list of media items in the device
	 *
	 * @param list List in path list format
	 * @return List of MediaItem of phone files
	 */
	private List<MediaItem> getDeviceMediaItemList(List list) {

		// A null list gives null, not an empty list.
		if (list == null) {
			return null;
		}

		List<MediaItem> mItems = new ArrayList<MediaItem>(list.size());
		// Elements are assumed to be Strings; any other type throws ClassCastException.
		Iterator<String> iter = list.iterator();
		while (iter.hasNext()) {
			String nextName = iter.next();
			// Each MediaStore URI is queried on its own, and every returned row yields one
			// MediaItem.
			if (DiskUtility.isMediaStoreUri(nextName)) {

				Cursor cursor = null;
				ContentResolver resolver = FlashAirApplication.getAppContext().getContentResolver();
				try {
					cursor = resolver.query(Uri.parse(nextName), null, null, null,
							null);
					if (cursor != null && cursor.moveToFirst()) {
						cursor.getCount();
						for (; !cursor.isAfterLast(); cursor.moveToNext()) {
							String fileName = null;
							String dateStr = null;
							String sizeStr = null;

							// Columns are chosen by URI type. If no type matches, name, date and
							// size stay null.
							if (DiskUtility.isMediaStoreImagesUri(nextName)) {
								fileName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
								dateStr = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED));
								sizeStr = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.SIZE));
							} else if (DiskUtility.isMediaStoreVideoUri(nextName)) {
								fileName = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME));
								dateStr = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATE_MODIFIED));
								sizeStr = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.SIZE));
							} else if (DiskUtility.isMediaStoreAudioUri(nextName)) {
								fileName = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME));
								dateStr = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATE_MODIFIED));
								sizeStr = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.SIZE));
							}

							Date currentDate = null;
							// For images, the capture date comes from EXIF DateTimeOriginal, or
							// from the RAW decoder. It is parsed as "yyyy:MM:dd HH:mm:ss" in the
							// default time zone.
							if (FileUtils.isImage(fileName)) {
								String dateString = null;
								InputStream input = null;
								if (FileUtils.isRawImage(fileName)) {
									dateString = RawImageDecoder.getInstance().getTakenDate(nextName);
								} else {
									input = resolver.openInputStream(Uri.parse(nextName));
									if (input != null) {
										ExifInterface exif = new ExifInterface(input);
										dateString = exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
									}
								}
								if (dateString != null) {
									SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
									try {
										currentDate = sdf.parse(dateString);
									} catch (ParseException e) {
										// An unreadable date leaves it null, so DATE_MODIFIED is
										// used below.
										Logger.e(TAG, e.getMessage(), e);
									}
								}
								if (input != null) {
									input.close();
								}
							}

							// Fall back to the modification date (seconds) from MediaStore
							if (currentDate == null && dateStr != null) {
								// DATE_MODIFIED is in seconds, so 1500000000 becomes 1500000000000
								// ms.
								currentDate = new Date(Long.parseLong(dateStr) * 1000);
							}

							DocumentsContract.isDocumentUri(
									FlashAirApplication.getAppContext(),
									Uri.parse(nextName));

							MediaItem mItem = MediaItem.createDeviceMediaItem(nextName,
									false, currentDate, sizeStr);
							mItems.add(mItem);
						}
					}
				} catch (Exception e) {
					// A failure drops the remaining rows for this URI only; the outer loop
					// continues with the next entry.
					Logger.e(TAG, e.getMessage() + "");
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
			} else {
				File file = new File(nextName);
				// Hidden entries (on Android, names starting with '.') are left out of the result.
				if (file.isHidden()) {
					continue;
				} else if (file.isDirectory()) {
					MediaItem mediaItem = MediaItem.createDeviceMediaItem(
							file.getAbsolutePath(), true, new Date(file.lastModified()),
							Long.toString(file.length()));
					mItems.add(mediaItem);
				} else {

					// Get EXIF data if it can be taken as an image, if it can not be obtained, the last modified date shall be used as the photographing date.
					Date currentDate = null;
					if (FileUtils.isImage(file.getAbsolutePath())) {
						// If the file can be regarded as an image,
						String attrDate = null;
						try {
							// RAW detection uses the file name; EXIF reading uses the absolute
							// path.
							if (FileUtils.isRawImage(file.getName())) {
								attrDate = RawImageDecoder.getInstance().getTakenDate(
										file.getAbsolutePath());
							} else {
								ExifInterface exif = new ExifInterface(file.getAbsolutePath());
								attrDate = exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
							}
							if (attrDate != null) {
								SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
								currentDate = sdf.parse(attrDate);
							}
						} catch (IOException | ParseException e) {
							// Read or parse failures leave the date null, so lastModified is used
							// below.
							Logger.e(TAG, e.getMessage(), e);
						}
					}

					// If you can not get the photographing date from EXIF, the last modified date shall be the image shooting date.
					if (currentDate == null
							|| currentDate.getTime() < 1) {
						// A date at or before the epoch (time below 1 ms) also falls back to the
						// file's last-modified time.
						currentDate = new Date(file.lastModified());
					}

					MediaItem mediaItem = MediaItem.createDeviceMediaItem(
							file.getAbsolutePath(), false, currentDate,
							Long.toString(file.length()));
					mItems.add(mediaItem);
				}
			}

		}
		return mItems;
	}

	/**
	 * @param type CommandGroup to check
	 * @return Always false
	 */
	@Override
	public boolean isRequestExecuting(FlashAirCommandType.CommandGroup type) {
		// This manager never reports a request as executing.
		return false;
	}

	// =========================================================
	// 以下、未実装
	// =========================================================
	@Override
	public void onProgress(RequestData data, long progress) {
	}

	@Override
	public void getPreviewFile(RequestData data) {
	}

	@Override
	public void getEditFile(RequestData data) {
	}

	@Override
	public void getAutoSaveFile(RequestData data) {
	}

	@Override
	public void getShareFile(RequestData data) {
	}

	@Override
	public void getOpenFile(RequestData data) {
	}

	@Override
	public void getSaveFile(RequestData data) {
	}
}
