package jp.co.selletor.android.FlashAir.manager;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.os.Build;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;

import jp.co.selletor.android.FlashAir.FlashAirApplication;
import jp.co.selletor.android.FlashAir.utils.FileUtils;
import jp.co.selletor.android.FlashAir.utils.ThumbnailUtils;

/**
 * Classes that manage data access to media files stored in devices
 */
class DeviceFileAccessor {

	/**
	 * Tag name for logcat
	 */
	private static final String TAG = DeviceFileAccessor.class.getSimpleName();

	/**
	 * The number of parallels to be executed
	 */
	private static final int MAX_THREAD_SIZE = 1;

	/**
	 * Thread pool
	 */
	private static final ExecutorService executorService = Executors
			.newFixedThreadPool(MAX_THREAD_SIZE);

	/**
	 * File manager that implements callback
	 */
	private static final Set<DeviceFileManagerListener> mListener = new CopyOnWriteArraySet<>();

	/**
	 * Queue of request execution method objects
	 */
	private static final BlockingQueue<RequestData> mRequestDataQueue = new PriorityBlockingQueue<>();

	/**
	 * Send a request to get the path of the media file stored in the device
	 * Add this method to executionService after adding it to the queue
	 *
	 * @param data Data used for this request
	 */
	public static void sendRequest(RequestData data) {
		// PriorityBlockingQueue is unbounded, so put() never waits. Requests leave in
		// RequestData's natural order, not arrival order, so RequestData must be Comparable. The
		// item is queued before the runnable is submitted so the worker can find it.
		try {
			mRequestDataQueue.put(data);
			// Each request submits one runnable, and each runnable drains the whole queue. Later
			// runnables may find it empty and exit. With MAX_THREAD_SIZE of 1, requests run
			// strictly one at a time.
			executorService.execute(new RunDeviceRequest());
		} catch (InterruptedException ignored) {

		}
	}

	/**
	 * Cancel request of CommandGroup type with parameters
	 *
	 * @param type CommandType type
	 */
	public static void cancelType(FlashAirCommandType.CommandGroup type) {
		// The queue's iterator works on a snapshot, so removing during the loop throws no
		// ConcurrentModificationException. A null type removes every queued request. A request the
		// worker has already polled is not in the queue and still runs.
		for (RequestData data : mRequestDataQueue) {
			if (type == null) {
				removeQueue(data);
			} else if (data.mCommandType.getGroup() == type) {
				removeQueue(data);
			}
		}
	}

	/**
	 * Delete from queue
	 *
	 * @param data Request parameter
	 */
	private static void removeQueue(RequestData data) {
		mRequestDataQueue.remove(data);
	}

	/**
	 * Cancel the request of MediaItem which with this parameter
	 *
	 * @param data Parameters of the request being executed
	 */
	public static void cancelItemKey(RequestData data) {
		// A null argument clears the whole queue. Otherwise a queued request is removed only when
		// both its command group and its media item (by equals) match. A request already running
		// is not affected.
		for (RequestData item : mRequestDataQueue) {
			if (data == null) {
				removeQueue(item);
			} else if (data.mCommandType.getGroup() == item.mCommandType.getGroup()) {
				if (data.mCurrentMediaItem.equals(item.mCurrentMediaItem)) {
					removeQueue(item);
				}
			}
		}
	}

	/**
	 * Pass a listener of the request result
	 *
	 * @param iFace DeviceFileManagerListener interface
	 */
	public static void addListener(DeviceFileManagerListener iFace) {
		mListener.add(iFace);
	}

	/**
	 * Class that acquires the path of a media file stored in the device
	 */
	public static class RunDeviceRequest implements Runnable {

		/**
		 * Notification of completion of request
		 *
		 * @param data     Parameters used for this request
		 * @param fullPath Full path of the saved file
		 */
		private void complete(RequestData data, String fullPath) {
			// CopyOnWriteArraySet iterates a snapshot, so listeners added meanwhile are not
			// disturbed. Callbacks run on the worker thread, not the caller's.
			for (Object it : DeviceFileAccessor.mListener) {
				if (it instanceof DeviceFileManagerListener) {
					((DeviceFileManagerListener) it).onComplete(data, fullPath);
				}
			}
		}

		/**
		 * Returns a list of media item paths in the directory
		 *
		 * @param fileName Full path of the directory
		 * @return If there is a list of media items in the directory, the media item format path, otherwise empty
		 */
		private List getListFile(String fileName) {
			// The three MediaStore content URIs are matched by exact string. Any other non-null
			// value is treated as a file system path.
			List list = new ArrayList();
			if (fileName.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI
					.toString())) {
				list = getListFileOfMediaStoreImages();
			} else if (fileName
					.equals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI
							.toString())) {
				list = getListFileOfMediaStoreVideo();
			} else if (fileName
					.equals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
							.toString())) {
				list = getListFileOfMediaStoreAudio();
			} else if (fileName != null) {
				File f = new File(fileName);
				if (f.exists()) {
					// From API 23 on, listing a parent of the external directory returns only
					// DiskUtility's external directory, not the parent's other children.
					if (Build.VERSION.SDK_INT >= 23) {
						if (DiskUtility.isParentPathOfExternalDir(fileName)) {
							list.add(DiskUtility.getExternalDirectory());
						} else {
							// listFiles() returns null for a non-directory or on an I/O error,
							// which leaves the list empty.
							File[] files = f.listFiles();
							if (files != null) {
								for (File item : files) {
									list.add(item.getPath());
								}
							}
						}
					} else {
						File[] files = f.listFiles();
						if (files != null) {
							for (File item : files) {
								list.add(item.getPath());
							}
						}
					}
				}
			}
			// The result is empty when the path is missing, unreadable or matches nothing.
			return list;
		}

		/**
		 * Get a list of images in ImageData registered in MediaStore
		 *
		 * @return List of file format path for MediaStore registered image data
		 */
		private List getListFileOfMediaStoreImages() {

			List<String> list = new ArrayList<String>();
			Long id;

			Cursor cursor = null;
			ContentResolver resolver = FlashAirApplication.getAppContext()
					.getContentResolver();
			try {
				// A null projection returns all columns. Each row becomes the content URI with its
				// _ID appended, so _ID 42 gives EXTERNAL_CONTENT_URI + "/42".
				cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					cursor.getCount();
					id = 0L;
					for (; !cursor.isAfterLast(); cursor.moveToNext()) {
						// A non-numeric _ID throws and ends the loop. Rows collected before it are
						// still returned after the error is logged.
						id = Long.parseLong(cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media._ID)));
						list.add(
								ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id)
										.toString());
					}
				}
			} catch (Exception e) {
				Logger.e(TAG, "getListFileOfMediaStoreImages() Error. " + e.getMessage());
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			return list;
		}

		/**
		 * Get a list of Video data registered in MediaStore
		 *
		 * @return List of file format path for MediaStore registered video data
		 */
		private List getListFileOfMediaStoreVideo() {

			List<String> list = new ArrayList<String>();
			Long id;

			Cursor cursor = null;
			ContentResolver resolver = FlashAirApplication.getAppContext()
					.getContentResolver();
			try {
				// Same scheme as the image query, using the video content URI.
				cursor = resolver.query(
						MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null,
						null, null, null);

				if (cursor != null && cursor.moveToFirst()) {
					cursor.getCount();

					id = 0L;

					for (; !cursor.isAfterLast(); cursor.moveToNext()) {
						id = Long.parseLong(cursor.getString(cursor
								.getColumnIndex(MediaStore.Video.Media._ID)));
						list.add(ContentUris.withAppendedId(
								MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id)
								.toString());
					}
				}
			} catch (Exception e) {
				Logger.e(TAG, "getListFileOfMediaStoreVideo() Error. "
						+ e.getMessage());
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			return list;
		}

		/**
		 * The list of audio data registered in MediaStore is acquired
		 *
		 * @return List of file format path for MediaStore registered audio data
		 */
		private List getListFileOfMediaStoreAudio() {

			List<String> list = new ArrayList<String>();
			Long id;

			Cursor cursor = null;
			ContentResolver resolver = FlashAirApplication.getAppContext()
					.getContentResolver();
			try {
				// Same scheme as the image query, using the audio content URI.
				cursor = resolver.query(
						MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
						null, null, null);

				if (cursor != null && cursor.moveToFirst()) {
					cursor.getCount();

					id = 0L;

					for (; !cursor.isAfterLast(); cursor.moveToNext()) {
						id = Long.parseLong(cursor.getString(cursor
								.getColumnIndex(MediaStore.Audio.Media._ID)));
						list.add(ContentUris.withAppendedId(
								MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id)
								.toString());
					}
				}
			} catch (Exception e) {
				Logger.e(TAG, "getListFileOfMediaStoreAudio() Error. "
						+ e.getMessage());
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			return list;
		}

		/**
		 * Get a list of media items in a directory
		 *
		 * @param data Parameters used for this request
		 */
		private void getDeviceFileList(RequestData data) {
			// An empty listing is still delivered through onGetListComplete, not reported as an
			// error.
			diskListComplete(data, getListFile(data.mCurrentMediaItem.getFullFilePath()));
		}

		/**
		 * Notify the list of media items in the directory
		 *
		 * @param data Parameters used for this request
		 * @param list List of the path in the media item name array
		 */
		private void diskListComplete(RequestData data, List list) {
			for (Object it : DeviceFileAccessor.mListener) {
				if (it instanceof DeviceFileManagerListener) {
					((DeviceFileManagerListener) it).onGetListComplete(data, list);
				}
			}
		}

		/**
		 * Notify that an error has occurred
		 *
		 * @param data Request parameter
		 */
		private void error(RequestData data) {
			for (Object it : DeviceFileAccessor.mListener) {
				if (it instanceof DeviceFileManagerListener) {
					((DeviceFileManagerListener) it).onError(data);
				}
			}
		}

		/**
		 * Notify progress
		 *
		 * @param data     Parameters of the request being executed
		 * @param progress Completed progress size
		 */
		private void progress(RequestData data, long progress) {
			for (Object it : DeviceFileAccessor.mListener) {
				if (it instanceof DeviceFileManagerListener) {
					((DeviceFileManagerListener) it).onProgress(data, progress);
				}
			}
		}

		/**
		 * Get the thumbnail file path of the file stored in your phone. If successful completed () is called.
		 * If the thumbnail of an image cannot be created, the EXIF info is set to "-1".
		 *
		 * @throws IOException
		 */
		private void getDeviceFileThumbnail(RequestData data) throws IOException {
			// An existing cached thumbnail is reused without being regenerated.
			String thumPath = ThumbnailUtils.getThumbnailFilePath(data);
			if (thumPath != null && new File(thumPath).exists()) {
				// If success, return file path.
				complete(data, thumPath);
				return;
			} else {
				boolean isNormalImage = false;
				boolean isVideo = false;
				boolean isRawImage = false;
				// MediaStore URIs are classified through DiskUtility, plain paths by FileUtils.
				// The first true check wins, in the order normal image, video, RAW.
				if (DiskUtility.isMediaStoreUri(data.mCurrentMediaItem
						.getFullFilePath())) {
					isNormalImage = DiskUtility
							.isMediaStoreNormalImage(data.mCurrentMediaItem
									.getFullFilePath());
					isVideo = DiskUtility
							.isMediaStoreVideoUri(data.mCurrentMediaItem
									.getFullFilePath());
					isRawImage = DiskUtility
							.isMediaStoreRawImage(data.mCurrentMediaItem
									.getFullFilePath());
				} else {
					isNormalImage = FileUtils.isNormalImage(data.mCurrentMediaItem
							.getFullFilePath());
					isVideo = FileUtils.isVideo(data.mCurrentMediaItem
							.getFullFilePath());
					isRawImage = FileUtils.isRawImage(data.mCurrentMediaItem
							.getFullFilePath());
				}

				if (isNormalImage) {
					String absFilePath = createDeviceNormalImageThumbnailFile(data);
					if (absFilePath == null || !new File(absFilePath).exists()) {
						// "-1" in all three EXIF fields (width, height, orientation) marks a
						// failed thumbnail. complete() is still called, possibly with a null path.
						data.mExifInfo = new String[]{"-1", "-1", "-1"};
					}
					complete(data, absFilePath);
				} else if (isVideo) {
					String absFilePath = createDeviceVideoThumbnailFile(data);
					// The video branch sets no EXIF failure marker.
					complete(data, absFilePath);

				} else if (isRawImage) {
					String absFilePath = createDeviceRAWImageThumbnailFile(data);
					if (absFilePath == null || !new File(absFilePath).exists()) {
						data.mExifInfo = new String[]{"-1", "-1", "-1"};
					}
					complete(data, absFilePath);
				} else {
					// Unsupported types complete with a null path instead of an error.
					complete(data, null);
				}
			}
		}

		/**
		 * Create a thumbnail of a video file in the device and move it to the cache
		 *
		 * @param data Request parameter
		 * @return Thumbnail file created, or null
		 * @throws IOException
		 */
		private String createDeviceVideoThumbnailFile(RequestData data)
				throws IOException {
			String tmpImagePath = ThumbnailUtils.createVideoThumbnailFile(
					data.mCurrentMediaItem.getFullFilePath(),
					data.mCurrentMediaItem);
			if (tmpImagePath != null) {
				// The temporary thumbnail is moved into the cache, and the cache path is returned.
				return CacheManager.moveThumbnail(data, tmpImagePath);
			} else {
				return null;
			}
		}

		/**
		 * Cache normal phone files to create thumbnails. Notify when a normal image file is created in the device
		 *
		 * @param data Request parameter
		 * @return Thumbnail file created
		 * @throws IOException
		 */
		private String createDeviceNormalImageThumbnailFile(RequestData data)
				throws IOException {
			ThumbnailUtils.SizedThumbnailBitmap bitmap = ThumbnailUtils
					.makeThumbnailForDeviceNormalImage(data.mCurrentMediaItem
							.getFullFilePath());
			if (bitmap != null && bitmap.mBitmap != null) {
				// The order is width, height, orientation. Locale.ENGLISH keeps the digits ASCII
				// whatever the device locale.
				data.mExifInfo = new String[]{
						String.format(Locale.ENGLISH, "%d", bitmap.mWidth),
						String.format(Locale.ENGLISH, "%d", bitmap.mHeight),
						String.format(Locale.ENGLISH, "%d", bitmap.mOrientation)};
				return ThumbnailUtils.createImageThumbnailFile(bitmap,
						data.mCurrentMediaItem);
			} else {
				return null;
			}
		}

		/**
		 * Caching Raw files on the phone to create thumbnails. Notify that a RAW image file has been created on the device
		 *
		 * @param data Request parameter
		 * @return Thumbnail file created
		 * @throws IOException
		 */
		private String createDeviceRAWImageThumbnailFile(RequestData data)
				throws IOException {
			return ThumbnailUtils
					.createRAWThumbnailFilePathFromFileInDevice(data);
		}

		/**
		 * Send request
		 */
		@Override
		public void run() {
			// Take out the method registered with the queue and execute
			while (true) {
				// poll() does not block. The loop ends once the queue is empty, which frees the
				// single worker thread.
				RequestData data = mRequestDataQueue.poll();
				if (data == null) {
					break;
				}
				try {
					// A CancellationException is dropped without any callback. Any other
					// Throwable, including RequestException and IOException, goes to onError, and
					// the loop moves on to the next request.
					runRequest(data);
				} catch (CancellationException e) {

				} catch (Throwable e) {
					// Notification that an unknown error has occurred
					error(data);
				}
			}
		}

		/**
		 * Execute Request
		 *
		 * @param data Request parameter
		 * @throws IOException
		 */
		private void runRequest(RequestData data) throws IOException {
			FlashAirCommandType.CommandGroup group = data.mCommandType.getGroup();
			switch (group) {
				case GET_FILE_LIST:
					getDeviceFileList(data);
					break;
				case GET_THUMBNAIL:
					getDeviceFileThumbnail(data);
					break;
				default:
					// Only GET_FILE_LIST and GET_THUMBNAIL are served here. Any other group ends
					// in onError.
					throw new RequestException(
							data.mCommandType.getGroup().toString());
			}
		}
	}
}
