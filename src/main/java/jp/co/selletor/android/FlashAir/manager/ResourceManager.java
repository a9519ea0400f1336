/*
 * Acts as the single entry point between screens and ResourceProxy: screens call it to request
 * thumbnails, file listings and downloads, and it forwards each request to ResourceProxy. Results
 * come back through the ResourceProxyListener callbacks. Listeners are held as weak references,
 * and most callbacks are re-posted to the UI thread of the Activity last given to setActivity, so
 * nothing reaches the UI before that call. Listing results are merged into two caches that are
 * kept unique by path. Pending thumbnail requests for FLASHAIR-mode items are tracked so that
 * ThumbnailSendingListener sees one start and one completion per batch.
 */
package jp.co.selletor.android.FlashAir.manager;

import android.app.Activity;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.co.selletor.android.FlashAir.manager.EnumDefinition.DownloadType;
import jp.co.selletor.android.FlashAir.manager.EnumDefinition.RequestType;
import jp.co.selletor.android.FlashAir.manager.EnumDefinition.SwitchMode;
import jp.co.selletor.android.FlashAir.manager.FlashAirCommandType.CommandGroup;
import jp.co.selletor.android.FlashAir.manager.filter.MediaItemDirectoryFilter;
import jp.co.selletor.android.FlashAir.model.MediaItem;

public enum ResourceManager implements ResourceManagerInterface, ResourceProxy.ResourceProxyListener {
	/**
	 * The single instance; its private constructor registers it with ResourceProxy as a listener
	 * once, when the enum is first used.
	 */
	INSTANCE;

	private static final String TAG = ResourceManager.class.getSimpleName();

	/**
	 * Static weak reference to the Activity used by runOnUiThread; until setActivity is called, or
	 * after that Activity is collected, UI-thread callbacks are dropped.
	 */
	private static WeakReference<Activity> mCurrentActivity = null;
	private ThumbnailSendingListener mThumbnailSendingListener = null;
	/**
	 * Most recent FLASHAIR-mode item passed to getThumbnail; the cancel methods act only when this
	 * item is in FLASHAIR mode.
	 */
	private MediaItem mLastMediaItem = null;
	private boolean mIsFlashAirGettingFileList = false;
	/**
	 * FLASHAIR-mode thumbnail items still awaiting a result; going from empty to non-empty fires
	 * onThumbnailStart, and draining back to empty fires onThumbnailComplete.
	 */
	private final List<MediaItem> mListThumbnailMediaItems = new ArrayList<MediaItem>();
	/**
	 * Cache of listing results for requests that carry a base item, kept unique and ordered by
	 * full path.
	 */
	private final List<MediaItem> mMediaItemList = Collections.synchronizedList(new ArrayList<MediaItem>());
	/**
	 * Cache of listing results for requests without a base item, used for device folder browsing.
	 */
	private final List<MediaItem> mFolderDeviceFileList = Collections.synchronizedList(new ArrayList<MediaItem>());
	/**
	 * Folders whose listing has arrived at least once; read by isFolderLoadedFileList and cleared
	 * per folder by clearListForFolderItem.
	 */
	private final List<MediaItem> mFolderDeviceLoadedList = Collections.synchronizedList(new ArrayList<MediaItem>());
	/**
	 * Guards the onListStart broadcast, so a caller arriving while another is notifying skips its
	 * own broadcast instead of sending a second one.
	 */
	private final AtomicBoolean mIsCallingGetFileList = new AtomicBoolean(false);

	/**
	 * Listener lists hold weak references, so registered screens can be collected without
	 * unregistering; each list is also the lock taken when it is changed.
	 */
	private final List<WeakReference<?>> mThumbnailListener = new ArrayList<WeakReference<?>>();
	private final List<WeakReference<?>> mListListener = new ArrayList<WeakReference<?>>();
	private final List<WeakReference<?>> mDownloadListener = new ArrayList<WeakReference<?>>();

	private ResourceManager() {
		ResourceProxy.addListener(this);
	}

	public boolean isFlashAirGettingFileList() {
		return mIsFlashAirGettingFileList;
	}

	/**
	 * Removing first means that registering the same object twice keeps one entry; the call also
	 * prunes references whose referent was collected.
	 */
	private void addListener(final Object obj, final List<WeakReference<?>> listListener) {
		removeListener(obj, listListener);
		listListener.add(new WeakReference<Object>(obj));
	}

	public void setThumbnailSendingListener(final ThumbnailSendingListener listener) {
		mThumbnailSendingListener = listener;
	}

	/**
	 * Returns the live referents and drops cleared references from the source list as it goes, so
	 * the result can be iterated without null checks; callers cast the raw list to the listener
	 * type they expect.
	 */
	private List getListeners(final List<WeakReference<?>> listListener) {
		final List<Object> listeners = new ArrayList<Object>();
		final Iterator<WeakReference<?>> it = listListener.iterator();
		while (it.hasNext()) {
			final WeakReference<?> weakObj = it.next();
			if (weakObj.get() == null) {
				it.remove();
				continue;
			}
			listeners.add(weakObj.get());
		}
		return listeners;
	}

	private Object getReference(final WeakReference<?> weakReference) {
		if ((weakReference == null) || (weakReference.get() == null)) {
			return null;
		}
		return weakReference.get();
	}

	/**
	 * Removes every entry pointing at obj by identity, plus any cleared entry.
	 */
	private void removeListener(final Object obj, final List<WeakReference<?>> listListener) {
		final Iterator<WeakReference<?>> it = listListener.iterator();
		while (it.hasNext()) {
			final WeakReference<?> weakObj = it.next();
			if ((weakObj.get() == null) || (weakObj.get() == obj)) {
				it.remove();
			}
		}
	}

	public void addOnThumbnailListener(final OnThumbnailListener listener) {
		synchronized (mThumbnailListener) {
			addListener(listener, mThumbnailListener);
		}
	}

	public void addDownloadFileListener(final OnDownloadListener listener) {
		synchronized (mDownloadListener) {
			addListener(listener, mDownloadListener);
		}
	}

	/**
	 * Example: requesting A then B fires onThumbnailStart(A) once, since the pending list is empty
	 * only for A; a repeat request for A adds no second entry. Items in any other mode skip the
	 * tracking but are still forwarded to ResourceProxy.
	 */
	public void getThumbnail(final MediaItem mediaItem) {
		if (mediaItem.getItemMode() == SwitchMode.FLASHAIR) {
			mLastMediaItem = mediaItem;
			if (mListThumbnailMediaItems.isEmpty()) {
				if (mThumbnailSendingListener != null) {
					mThumbnailSendingListener.onThumbnailStart(mediaItem);
				}
			}
			if (!mListThumbnailMediaItems.contains(mediaItem)) {
				mListThumbnailMediaItems.add(mediaItem);
			}
		}
		ResourceProxy.getThumbnail(mediaItem, null);
	}

	/**
	 * Sends onThumbnailCancel and empties the pending list only when the last requested item is in
	 * FLASHAIR mode, a sending listener is set and something is pending; the cancel is forwarded
	 * to ResourceProxy in every case.
	 */
	public void cancelThumbnails() {
		if (mLastMediaItem != null) {
			if (mLastMediaItem.getItemMode() == SwitchMode.FLASHAIR
					&& mThumbnailSendingListener != null) {
				if (!mListThumbnailMediaItems.isEmpty()) {
					mThumbnailSendingListener.onThumbnailCancel();
					mListThumbnailMediaItems.clear();
				}
			}
		}

		ResourceProxy.cancelThumbnails();
	}

	/**
	 * Works like cancelThumbnails, but touches the pending list only when mediaItem equals the
	 * last requested item, and then clears the whole list, not just that item.
	 */
	public void	cancelItemThumbnail(MediaItem mediaItem) {
		if ((mLastMediaItem != null) && mLastMediaItem.equals(mediaItem)) {
			if (mLastMediaItem.getItemMode() == SwitchMode.FLASHAIR
					&& mThumbnailSendingListener != null) {
				if (!mListThumbnailMediaItems.isEmpty()) {
					mThumbnailSendingListener.onThumbnailCancel();
					mListThumbnailMediaItems.clear();
				}
			}
		}

		ResourceProxy.cancelItemThumbnail(mediaItem);
	}

	/**
	 * These download requests pass no per-request listener; results come back through
	 * onGetFileProgress, onGetFileComplete and onError to the registered download listeners.
	 */
	public void getSaveFile(final MediaItem mediaItem, final String targetFilePath) {
		ResourceProxy.getSaveFile(mediaItem, targetFilePath, null);
	}

	public void getPreviewFile(final MediaItem mediaItem, final DownloadType downloadType) {
		ResourceProxy.getPreviewFile(mediaItem, null, downloadType);
	}

	public void getShareFile(final MediaItem mediaItem) {
		ResourceProxy.getShareFile(mediaItem, null);
	}

	public void getEditFile(final MediaItem mediaItem) {
		ResourceProxy.getEditFile(mediaItem, null);
	}

	public void getOpenInFile(final MediaItem mediaItem) {
		ResourceProxy.getOpenInFile(mediaItem, null);
	}

	public void getAutoSaveFile(final MediaItem mediaItem, final String targetFolderPath) {
		ResourceProxy.getAutoSaveFile(mediaItem, targetFolderPath, null);
	}

	/**
	 * DEVICE mode roots at the external storage directory from DiskUtility; every other mode roots
	 * at "/".
	 */
	public MediaItem getRootMediaItem(final SwitchMode switchMode) {
		final String fullpath = (switchMode == SwitchMode.DEVICE) ? DiskUtility.getExternalDirectory() : "/";
		return ResourceProxy.getMediaItemFromPath(switchMode, fullpath);
	}

	/**
	 * Returns without any request when ResourceProxy already holds a listing for this mode;
	 * otherwise it queues the root listing and announces onListStart to each list listener.
	 */
	public void getFileListAll(final SwitchMode switchMode) {
		if (ResourceProxy.hasFileList(switchMode)) {
			Logger.d(TAG, "getFileListForOneMediaItem() cancel");
			return;
		}
		final MediaItem rootMediaItem = getRootMediaItem(switchMode);
		if (rootMediaItem != null) {
			ResourceProxy.getFileListForOneMediaItem(rootMediaItem, null);
		}

		// If another thread is already broadcasting onListStart, this call returns after queueing
		// the request.
		if (!mIsCallingGetFileList.compareAndSet(false, true)) {
			return;
		}

		final List<OnListListener> listListeners = (List<OnListListener>) getListeners(mListListener);
		for (final OnListListener listener : listListeners) {
			if (listener != null) {
				listener.onListStart(switchMode);
			}
			if (switchMode == SwitchMode.FLASHAIR) {
				mIsFlashAirGettingFileList = true;
			}
		}

		mIsCallingGetFileList.set(false);
	}

	/**
	 * The busy state is read before queueing, so onListStart is sent only when no listing was
	 * already running; a request added to a running listing is queued silently.
	 */
	public void getFileListForOneMediaItem(final MediaItem parentItem) {
		final boolean isFileListUpdating = ResourceProxy.hasFileList();
		if (parentItem != null) {
			ResourceProxy.getFileListForOneMediaItem(parentItem, null);
		}
		if (isFileListUpdating) {
			return;
		}

		if (!mIsCallingGetFileList.compareAndSet(false, true)) {
			return;
		}

		final List<OnListListener> listListeners = (List<OnListListener>) getListeners(mListListener);
		for (final OnListListener listener : listListeners) {
			if (listener != null) {
				if (parentItem != null) {
					listener.onListStart(parentItem.getItemMode());
				}
			}
			if ((parentItem != null) && (parentItem.getItemMode() == SwitchMode.FLASHAIR)) {
				mIsFlashAirGettingFileList = true;
			}
		}

		mIsCallingGetFileList.set(false);
	}

	public MediaItem getMediaItemFromPath(final SwitchMode switchMode, final String fullPath) {
		return ResourceProxy.getMediaItemFromPath(switchMode, fullPath);
	}

	/**
	 * Holding the main list's lock keeps onGetFileListUpdate from merging into it while the
	 * request is queued. When a listing is already running, ResourceProxy is paused around the
	 * enqueue and onListStart is skipped, since listeners already saw a start.
	 */
	public void getFileList(final MediaItem mediaItem) {
		boolean isFileListUpdating = false;
		synchronized (mMediaItemList) {
			if (ResourceProxy.hasFileList()) {
				ResourceProxy.pauseGettingFileList();
				ResourceProxy.getFileList(mediaItem, null);
				ResourceProxy.resumeGettingFileList();
				isFileListUpdating = true;
			} else {
				ResourceProxy.getFileList(mediaItem, null);
			}
		}

		if (!isFileListUpdating) {
			if (!mIsCallingGetFileList.compareAndSet(false, true)) {
				return;
			}
			final List<OnListListener> listListeners = (List<OnListListener>) getListeners(mListListener);
			for (final OnListListener listener : listListeners) {
				if (listener != null) {
					listener.onListStart(mediaItem.getItemMode());
				}
				if ((mediaItem != null) && (mediaItem.getItemMode() == SwitchMode.FLASHAIR)) {
					mIsFlashAirGettingFileList = true;
				}
			}
			mIsCallingGetFileList.set(false);
		}
	}

	@Override
	public void onError(final RequestType requestType, final MediaItem mediaItem, final RequestError errorCode) {
		// Download-type failures go to every download listener and thumbnail failures to every
		// thumbnail listener, both on the UI thread; other request types are ignored.
		switch (requestType) {
		case GET_SAVE_FILE:
		case GET_AUTO_SAVE_FILE:
		case GET_SHARE_FILE:
		case GET_EDIT_FILE:
		case GET_OPEN_IN_FILE:
		case GET_PREVIEW_FILE:
		case GET_PREVIEW_5MB_FILE:
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					synchronized (mDownloadListener) {
						final List<WeakReference<?>> listeners = mDownloadListener;
						for (final WeakReference<?> weakRef : listeners) {
							final OnDownloadListener listener = (OnDownloadListener) getReference(weakRef);
							if (listener != null) {
								listener.onDownloadError(requestType, mediaItem, errorCode);
							}
						}
					}
				}
			});
			break;
		case GET_THUMBNAIL:
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					synchronized (mThumbnailListener) {
						final List<WeakReference<?>> listeners = mThumbnailListener;
						for (final WeakReference<?> weakRef : listeners) {
							final OnThumbnailListener listener = (OnThumbnailListener) getReference(weakRef);
							if (listener != null) {
								listener.onThumbnailError(mediaItem);
							}
						}
					}
					// An error counts as a finished thumbnail, so the pending list still drains
					// and onThumbnailComplete still fires after the last item.
					if (mediaItem.getItemMode() == SwitchMode.FLASHAIR) {
						if (mListThumbnailMediaItems.contains(mediaItem)) {
							mListThumbnailMediaItems.remove(mediaItem);
						}
						if (mListThumbnailMediaItems.isEmpty()) {
							if (mThumbnailSendingListener != null) {
								mThumbnailSendingListener.onThumbnailComplete(mediaItem);
							}
						}
					}
				}
			});
			break;
		default:
			break;
		}
	}

	/**
	 * Runs listeners on the UI thread and passes data.mIsCancel, so a listener can tell a
	 * cancelled result from a real one, then updates the pending list as onError does. Example:
	 * with A and B pending, A's result leaves B and sends nothing; B's result empties the list and
	 * sends onThumbnailComplete(B).
	 */
	@Override
	public void onGetThumbnailComplete(final RequestData data, final File file, final int width, final int height,
			final int marginToLeftRightSide) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				synchronized (mThumbnailListener) {
					final List<WeakReference<?>> listeners = mThumbnailListener;
					for (final WeakReference<?> weakRef : listeners) {
						final OnThumbnailListener listener = (OnThumbnailListener) getReference(weakRef);
						if (listener != null) {
							listener.onThumbnailComplete(data.mCurrentMediaItem, file, width, height, marginToLeftRightSide, data.mIsCancel);
						}
					}
				}
				if (data.mCurrentMediaItem.getItemMode() == SwitchMode.FLASHAIR) {
					if (mListThumbnailMediaItems.contains(data.mCurrentMediaItem)) {
						mListThumbnailMediaItems.remove(data.mCurrentMediaItem);
					}

					if (mListThumbnailMediaItems.isEmpty()) {
						if (mThumbnailSendingListener != null) {
							mThumbnailSendingListener.onThumbnailComplete(data.mCurrentMediaItem);
						}
					}
				}
			}
		});
	}

	/**
	 * Drops the action silently when no Activity is set or it was collected, so any callback
	 * routed here is lost in that case.
	 */
	private void runOnUiThread(final Runnable action) {
		if (mCurrentActivity == null) {
			return;
		}
		final Activity activity = mCurrentActivity.get();
		if (activity == null) {
			return;
		}
		activity.runOnUiThread(action);
	}

	/**
	 * A TreeSet keyed by full path keeps the first item seen for each path and returns them in
	 * path order. Example: [/b(old), /a, /b(new)] becomes [/a, /b(old)], so a cached item wins
	 * over a fresh one with the same path.
	 */
	private void removeDuplicateItems(final List<MediaItem> list) {
		final Set<MediaItem> temp = new TreeSet<MediaItem>(new Comparator<MediaItem>() {
			@Override
			public int compare(final MediaItem o1, final MediaItem o2) {
				return o1.getFullFilePath().compareTo(o2.getFullFilePath());
			}
		});
		temp.addAll(list);

		list.clear();
		list.addAll(temp);
	}

	/**
	 * The merge happens on the calling thread before posting, so the snapshot handed to listeners
	 * already contains resultGetList; the second argument is the raw batch. A null batch is
	 * ignored and no one is notified.
	 */
	@Override
	public void onGetFileListUpdate(final RequestData data, final List<MediaItem> resultGetList) {
		if (resultGetList == null) {
			return;
		}

		if (data.mBaseMediaItem != null) {
			synchronized (mMediaItemList) {
				mMediaItemList.addAll(resultGetList);
				removeDuplicateItems(mMediaItemList);
			}
		} else {
			synchronized (mFolderDeviceFileList) {
				mFolderDeviceFileList.addAll(resultGetList);
				removeDuplicateItems(mFolderDeviceFileList);
			}

			// Marks mCurrentMediaItem as loaded, so isFolderLoadedFileList reports true for it.
			mFolderDeviceLoadedList.add(data.mCurrentMediaItem);
		}

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final List<OnListListener> listListeners = (List<OnListListener>) getListeners(mListListener);
				for (final OnListListener listener : listListeners) {
					if (listener != null) {
						// For the main list, listeners get a copy. For folder browsing, they get
						// a copy of the synchronized folder list.
						final List<MediaItem> oldList = (data.mBaseMediaItem != null) ? getOldMediaItemList() : getOldFolderDeviceFileList();
						listener.onListUpdate(oldList, resultGetList);
					}
				}
			}
		});
	}

	@Override
	public void onGetFileListComplete(final boolean isCancel, final MediaItem baseMediaItem) {
		Logger.d(TAG, String.format("onGetFileListComplete() item: %s", baseMediaItem.getFullFilePath()));
		// A cancelled listing never produces onListEnd, but no longer counts as running.
		if (isCancel) {
			if (baseMediaItem.getItemMode() == SwitchMode.FLASHAIR) {
				mIsFlashAirGettingFileList = false;
			}
			return;
		}

		// While other listings are still queued in ResourceProxy, onListEnd is held back, so
		// listeners get one end after the last listing.
		if (ResourceProxy.hasFileList()) {
			return;
		}

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final List<OnListListener> listListeners = (List<OnListListener>) getListeners(mListListener);
				for (final OnListListener listener : listListeners) {
					if (listener != null) {
						if (baseMediaItem.getItemMode() == SwitchMode.FLASHAIR) {
							mIsFlashAirGettingFileList = false;
						}

						listener.onListEnd(baseMediaItem);
					}
				}
			}
		});
	}

	/**
	 * Unlike most other callbacks, this runs listeners on the calling thread. The total size comes
	 * from parsing mediaItem.getSize(), which throws NumberFormatException if that string is not a
	 * number.
	 */
	@Override
	public void onGetFileProgress(final RequestType requestType, final MediaItem mediaItem,
			final long downloadedSize) {
		switch (requestType) {
		case GET_SAVE_FILE:
		case GET_AUTO_SAVE_FILE:
		case GET_SHARE_FILE:
		case GET_EDIT_FILE:
		case GET_OPEN_IN_FILE:
		case GET_PREVIEW_FILE:
		case GET_PREVIEW_5MB_FILE:
			synchronized (mDownloadListener) {
				final List<WeakReference<?>> listeners = mDownloadListener;
				for (final WeakReference<?> weakRef : listeners) {
					final OnDownloadListener listener = (OnDownloadListener) getReference(weakRef);
					if (listener != null) {
						listener.onDownloadProgressUpdate(requestType, mediaItem, downloadedSize, Long.parseLong(mediaItem.getSize()));
					}
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Also runs on the calling thread. A finished request with a file sends onDownloadComplete, a
	 * cancelled one sends onDownloadCancel, and a request that is not cancelled but has a null
	 * file sends nothing.
	 */
	@Override
	public void onGetFileComplete(final RequestData data, final MediaItem mediaItem, final File file) {
		switch (data.mRequestType) {
		case GET_SAVE_FILE:
		case GET_AUTO_SAVE_FILE:
		case GET_SHARE_FILE:
		case GET_EDIT_FILE:
		case GET_OPEN_IN_FILE:
		case GET_PREVIEW_FILE:
		case GET_PREVIEW_5MB_FILE:
			if (!data.mIsCancel && file != null) {
				synchronized (mDownloadListener) {
					final List<WeakReference<?>> listeners = mDownloadListener;
					for (final WeakReference<?> weakRef : listeners) {
						final OnDownloadListener listener = (OnDownloadListener) getReference(weakRef);
						if (listener != null) {
							listener.onDownloadComplete(data.mRequestType, mediaItem, file);
						}
					}
				}
			}
			if (data.mIsCancel) {
				synchronized (mDownloadListener) {
					final List<WeakReference<?>> listeners = mDownloadListener;
					for (final WeakReference<?> weakRef : listeners) {
						final OnDownloadListener listener = (OnDownloadListener) getReference(weakRef);
						if (listener != null) {
							listener.onDownloadCancel(data.mRequestType, mediaItem);
						}
					}
				}
			}
			break;
		default:
			break;
		}
	}

	public void addGettingFileListListener(final OnListListener listener) {
		synchronized (mListListener) {
			addListener(listener, mListListener);
		}
	}

	public void removeGettingFileListListener(final OnListListener listener) {
		synchronized (mListListener) {
			removeListener(listener, mListListener);
		}
	}

	public void cancelGettingFileList(final SwitchMode switchMode) {
		ResourceProxy.cancelGettingFileList(switchMode);
	}

	public static void cancelAutoSave() {
		ResourceProxy.cancelGettingAutoSaveFileAll();
	}

	/**
	 * Cancels all listings and all auto-save downloads, leaving preview, share, edit, open-in and
	 * save-file downloads running; those have their own static cancel methods.
	 */
	public void cancelAllRequest() {
		ResourceProxy.cancelGettingFileListAll();
		ResourceProxy.cancelGettingAutoSaveFileAll();
	}

	public static void cancelPreview() {
		ResourceProxy.cancelGettingPreviewFileAll();
	}

	public static void cancelShare() {
		ResourceProxy.cancelGettingShareFileAll();
	}
	public static void cancelEdit() {
		ResourceProxy.cancelGettingEditFileAll();
	}
	public static void cancelOpenIn() {
		ResourceProxy.cancelGettingOpenInFileAll();
	}

	public static void cancelSaveFile() {
		ResourceProxy.cancelGettingSaveFileAll();
	}

	public void cancelGettingFileListAll() {
		ResourceProxy.cancelGettingFileListAll();
	}

	/**
	 * Only the main list is touched; listeners are called on the calling thread with an empty
	 * first list and the removed items as the second.
	 */
	public void clearList(final SwitchMode switchMode) {
		final ArrayList<MediaItem> removedItems = new ArrayList<MediaItem>();
		synchronized (mMediaItemList) {
			final Iterator<MediaItem> it = mMediaItemList.iterator();
			while (it.hasNext()) {
				final MediaItem item = it.next();
				if (item.getItemMode() == switchMode) {
					it.remove();
					removedItems.add(item);
				}
			}
		}

		final List<OnListListener> listListeners = (List<OnListListener>) getListeners(mListListener);
		for (final OnListListener listener : listListeners) {
			if (listener != null) {
				listener.onListUpdate(new ArrayList<MediaItem>(), removedItems);
			}
		}
	}

	/**
	 * Removes the folder-list items selected by MediaItemDirectoryFilter for mediaItem and unmarks
	 * the folder, so isFolderLoadedFileList returns false until a new listing arrives.
	 */
	public void clearListForFolderItem(final MediaItem mediaItem) {
		final List<MediaItem> itemsRemove = Utils.filterArray(mFolderDeviceFileList,
				new MediaItemDirectoryFilter(mediaItem));
		mFolderDeviceFileList.removeAll(itemsRemove);

		mFolderDeviceLoadedList.remove(mediaItem);
	}

	public boolean isFolderLoadedFileList(final MediaItem mediaItem) {
		return mFolderDeviceLoadedList.contains(mediaItem);
	}

	public void resetDeviceFolderList() {
		mFolderDeviceFileList.clear();
		mFolderDeviceLoadedList.clear();
	}

	/**
	 * indexOf matches by equals, so the flag is set on the cached instance, which may not be the
	 * object passed in; an item not in the main list is ignored.
	 */
	public void setDownloadedItem(final MediaItem item) {
		final int index = mMediaItemList.indexOf(item);
		if (index >= 0 && index < mMediaItemList.size()) {
			final MediaItem currentItem = mMediaItemList.get(index);
			currentItem.setDownloaded(true);
		}
	}

	/**
	 * Both getters return copies, so callers can iterate without holding the synchronized list's
	 * lock.
	 */
	public List<MediaItem> getOldMediaItemList() {
		return new ArrayList<MediaItem>(mMediaItemList);
	}

	public List<MediaItem> getOldFolderDeviceFileList() {
		return new ArrayList<MediaItem>(mFolderDeviceFileList);
	}

	public boolean isListUpdating() {
		return ResourceProxy.hasFileList();
	}

	/**
	 * Replaces the target of runOnUiThread; the reference is static and weak, so the manager never
	 * keeps an Activity alive.
	 */
	public void setActivity(final Activity activity) {
		mCurrentActivity = new WeakReference<Activity>(activity);
	}

	/**
	 * Drops items whose file no longer exists from both caches: MediaStore URIs are checked
	 * through DiskUtility, other paths with File.exists. Listeners are not notified.
	 */
	public void removeItems(final List<MediaItem> list) {
		for (final MediaItem item : list) {
			if (DiskUtility.isMediaStoreUri(item.getFullFilePath())) {
				if (!DiskUtility.isExistsMediaStoreUri(item.getFullFilePath())) {
					mFolderDeviceFileList.remove(item);
					mMediaItemList.remove(item);
				}
				continue;
			}
			final File file = new File(item.getFullFilePath());
			if (!file.exists()) {
				mFolderDeviceFileList.remove(item);
				mMediaItemList.remove(item);
			}
		}
	}

	/**
	 * @param group
	 *            {@link FlashAirCommandType.CommandGroup}
	 * @param switchMode
	 *            {@link EnumDefinition.SwitchMode}
	 * @return boolean
	 */
	public static boolean isRequestExecuting(final CommandGroup group, final SwitchMode switchMode) {
		return ResourceProxy.isRequestExecuting(group, switchMode);
	}

	/**
	 * Receives the combined state of FLASHAIR-mode thumbnail requests rather than per-item
	 * results.
	 */
	public static interface ThumbnailSendingListener {
		public void onThumbnailStart(MediaItem mediaItem);

		public void onThumbnailCancel();

		public void onThumbnailComplete(MediaItem mediaItem);
	}
}
