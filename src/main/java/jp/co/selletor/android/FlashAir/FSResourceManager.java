/*
 * Singleton that sits between the UI and FSResourceProxy. Screens register listeners, which are
 * held only through weak references, and call list, thumbnail, preview, save and share requests
 * that are forwarded to the proxy. The proxy calls back into this instance, which it receives in
 * the constructor. Those callbacks keep mItemKeyList, a cache of item keys sorted by type then
 * path, in step with each listing, and pass results on to the matching listeners. Some callbacks
 * are posted to the UI thread of the Activity set through setActivity and are silently dropped
 * when no Activity is set; others run on the proxy's calling thread.
 */
package jp.co.selletor.android.FlashAir;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.co.selletor.android.FlashAir.framework.FSResourceProxy;
import jp.co.selletor.android.FlashAir.framework.FSResourceProxyListener;
import jp.co.selletor.android.FlashAir.utility.FSArrayUtility;
import jp.co.selletor.android.FlashAir.utility.FSError;
import jp.co.selletor.android.FlashAir.utility.FSItemKey;
import jp.co.selletor.android.FlashAir.utility.FSItemType;
import jp.co.selletor.android.FlashAir.utility.FSLog;
import jp.co.selletor.android.FlashAir.utility.FSRequestType;
import jp.co.selletor.android.FlashAir.utility.comparator.FSCompositeComparator;
import jp.co.selletor.android.FlashAir.utility.comparator.FSItemKeyComparator;
import jp.co.selletor.android.FlashAir.utility.comparator.FSItemTypeComparator;
import jp.co.selletor.android.FlashAir.utility.comparator.FSPathAscendingComparator;
import jp.co.selletor.android.FlashAir.utility.filter.FSItemKeyCompositeFilter;
import jp.co.selletor.android.FlashAir.utility.filter.FSItemKeyDirectoryFilter;
import jp.co.selletor.android.FlashAir.utility.filter.FSItemKeyFilter;
import jp.co.selletor.android.FlashAir.utility.filter.FSItemKeyTypeFilter;

/**
 * リソース管理
 */
public enum FSResourceManager implements FSResourceManagerInterface, FSResourceProxyListener {
	// シングルトン
	INSTANCE;

	// ////////////////////////////////////////////////////////////////////////////
	// フィールド
	private static final Object uiLock = new Object();

	/**
	 * Static and guarded by uiLock; null until setActivity is called. A weak reference keeps this
	 * long-lived singleton from holding a finished Activity in memory.
	 */
	private static WeakReference<Activity> mCurrentActivity = null;
	/**
	 * Each listener list holds weak references, so registering does not keep a screen alive;
	 * cleared entries are pruned lazily by addListener, removeListener and getListeners.
	 */
	private List<WeakReference<OnListListener>> mListListener = new ArrayList<WeakReference<OnListListener>>();
	private List<WeakReference<OnThumbnailListener>> mThumbnailListener = new ArrayList<WeakReference<OnThumbnailListener>>();
	private List<WeakReference<OnPreviewListener>> mPreviewListener = new ArrayList<WeakReference<OnPreviewListener>>();
	private List<WeakReference<OnDownloadListener>> mDownloadListener = new ArrayList<WeakReference<OnDownloadListener>>();
	private List<WeakReference<OnShareListener>> mShareListener = new ArrayList<WeakReference<OnShareListener>>();
	private List<WeakReference<OnProcessListener>> mProcessListener = new ArrayList<WeakReference<OnProcessListener>>();
	/**
	 * A synchronized list, but compound steps (iteration, subList, sort, filter) also lock on the
	 * list itself so other threads see each change as a whole.
	 */
	private List<FSItemKey> mItemKeyList = Collections.synchronizedList(new ArrayList<FSItemKey>());
	/**
	 * Only one thread at a time may dispatch onListStart: compareAndSet(false, true) claims the
	 * flag and set(false) releases it. A start notification that arrives while another dispatch is
	 * running is skipped, not queued.
	 */
	private AtomicBoolean mIsCallingGetFileList = new AtomicBoolean(false);

	// ////////////////////////////////////////////////////////////////////////////
	// コンストラクタ

	public static FSResourceManagerInterface getInstance() {
		// Exposes the singleton only through its interface, so callers cannot reach the
		// proxy-callback methods without a cast.
		return INSTANCE;
	}

	// このコンストラクタはEnumのインスタンス化で利用される
	FSResourceManager() {
		// Runs once, when the enum constant is first initialized; from then on every proxy
		// callback arrives at this instance.
		FSResourceProxy.setListener(this);
	}

	// ////////////////////////////////////////////////////////////////////////////
	// UIスレッド
	@Override
	public void runOnUiThread(Runnable action) {
		// The reference is read under uiLock, but the action is posted outside it, so the lock is
		// never held while talking to the Activity.
		Activity activity = null;
		synchronized (uiLock) {
			if (mCurrentActivity != null) {
				activity = mCurrentActivity.get();
			}
		}

		// If no Activity was set, or it has been garbage-collected, the action is discarded rather
		// than run on the current thread.
		if (activity != null) {
			activity.runOnUiThread(action);
		}
	}

	// ////////////////////////////////////////////////////////////////////////////
	// リスナ処理

	private <T> T getReference(WeakReference<T> reference) {
		// get() is called twice, and the referent can be collected between the calls, so the
		// result can still be null; every caller checks for null.
		if (reference == null || reference.get() == null) {
			return null;
		}
		return reference.get();
	}

	/**
     * 現在のカレントActivityに対するUIスレッドのロックオブジェクトを返す。
     * */
    public static final Object getUiLock() {
        // The same monitor guards setActivity, resetActivity and runOnUiThread, so a caller can
        // hold it to keep the current Activity from changing.
        return uiLock;
    }

    /**
     * Removing first stops duplicates: adding the same listener twice leaves a single entry. It
     * also prunes references that have been cleared.
     */
    private <T> void addListener(T listener, List<WeakReference<T>> list) {
    	synchronized (list) {
			removeListener(listener, list);
			list.add(new WeakReference<T>(listener));
    	}
    }

    private <T> void removeListener(T listener, List<WeakReference<T>> list) {
    	synchronized (list) {
			for ( final Iterator<WeakReference<T>> iterator = list.iterator(); iterator.hasNext(); ) {
			    final WeakReference<T> weakRef = iterator.next();
			    // Uses identity (==), not equals, so only the exact registered object is removed.
			    if (weakRef.get() == null || weakRef.get() == listener) {
			        iterator.remove();
			    }
			}
    	}
    }

    /**
     * Returns a snapshot built under the lock. Callers iterate it without holding the lock, and a
     * listener may add or remove listeners during its callback without disturbing the loop.
     */
    private <T> List<T> getListeners(List<WeakReference<T>> list) {
    	synchronized (list) {
        	List<T> ret = new ArrayList<T>();
        	for (Iterator<WeakReference<T>> iterator = list.iterator(); iterator.hasNext(); ) {
        		WeakReference<T> weakRef = iterator.next();
        		if (weakRef.get() == null) {
        			iterator.remove();
        			continue;
        		}
        		ret.add(weakRef.get());
        	}
        	return ret;
    	}
    }

    @Override
    public void addOnListListener(OnListListener listener) {
    	// Java monitors are reentrant, so taking the list's lock here and again inside addListener
    	// does not deadlock; the same holds for the other add and remove methods.
    	synchronized (mListListener) {
    		addListener(listener, mListListener);
    	}
    }

    @Override
    public void addOnThumbnailListener(OnThumbnailListener listener) {
    	synchronized (mThumbnailListener) {
    		addListener(listener, mThumbnailListener);
    	}
	}

    @Override
    public void addOnPreviewListener(OnPreviewListener listener) {
    	synchronized (mPreviewListener) {
    		addListener(listener, mPreviewListener);
    	}
	}

    @Override
    public void addOnDownloadListener(OnDownloadListener listener) {
    	synchronized (mDownloadListener) {
    		addListener(listener, mDownloadListener);
    	}
	}

    @Override
    public void addOnShareListener(OnShareListener listener) {
    	synchronized (mShareListener) {
    		addListener(listener, mShareListener);
    	}
	}

    @Override
    public void addOnProcessListener(OnProcessListener listener) {
    	synchronized (mProcessListener) {
    		addListener(listener, mProcessListener);
    	}
	}

    @Override
    public void removeOnListListener(OnListListener listener) {
    	synchronized (mListListener) {
    		removeListener(listener, mListListener);
    	}
    }

    @Override
    public void removeOnThumbnailListener(OnThumbnailListener listener) {
    	synchronized (mThumbnailListener) {
    		removeListener(listener, mThumbnailListener);
    	}
	}

    @Override
    public void removeOnPreviewListener(OnPreviewListener listener) {
    	synchronized (mPreviewListener) {
    		removeListener(listener, mPreviewListener);
    	}
	}

    @Override
    public void removeOnDownloadListener(OnDownloadListener listener) {
    	synchronized (mDownloadListener) {
    		removeListener(listener, mDownloadListener);
    	}
	}

    @Override
    public void removeOnShareListener(OnShareListener listener) {
    	synchronized (mShareListener) {
    		removeListener(listener, mShareListener);
    	}
	}

    @Override
    public void removeOnProcessListener(OnProcessListener listener) {
    	synchronized (mProcessListener) {
    		removeListener(listener, mProcessListener);
    	}
	}

	/**
	 * Replaces any previous Activity. Passing null behaves like resetActivity, because the weak
	 * reference then yields null.
	 */
	@Override
    public void setActivity(Activity activity) {
    	synchronized (uiLock) {
			mCurrentActivity = new WeakReference<Activity>(activity);
		}
	}

    @Override
    public void resetActivity() {
    	synchronized (uiLock) {
			mCurrentActivity = null;
		}
	}

	// ////////////////////////////////////////////////////////////////////////////
    @Override
	public synchronized ArrayList<FSItemKey> getGroupList(FSItemKey parentKey) {
		// 比較関数
		FSItemKeyComparator comparator = new FSCompositeComparator(new FSItemTypeComparator(), new Comparator<FSItemKey>() {
			@Override
			public int compare(FSItemKey key1, FSItemKey key2) {
				// Compares an item's parent path (getPath) with the other key's full path,
				// combined after the type comparator. Equality therefore means "same type and a
				// direct child of the searched directory".
				return key1.getPath().compareTo(key2.getFullPath());
			}
		});
		// ソート済のグループリストから検索
		synchronized (mItemKeyList) {
			// lb and ub bound the half-open range [lb, ub) of cached entries that compare equal to
			// parentKey. For example, if the children of a folder sit at indices 3 to 5, lb is 3,
			// ub is 6 and three keys are returned. This works only while mItemKeyList stays sorted
			// as onGetFileList leaves it; with no match the range is empty.
			final int lb = FSArrayUtility.lowerBound(mItemKeyList, parentKey, comparator);
			final int ub = FSArrayUtility.upperBound(mItemKeyList, parentKey, comparator);
			// 部分リスト作成
			return new ArrayList<FSItemKey>(mItemKeyList.subList(lb, ub));
		}
	}

	@Override
	public synchronized void getFileListAll(FSItemType type) {
		// The proxy is checked before the new listing starts: onListStart fires only when no
		// listing was already running, so back-to-back calls produce a single start notification.
		boolean isNewGetFileList = true;
		if (FSResourceProxy.hasFileList()) {
			isNewGetFileList = false;
		}
		FSLog.d("+++++" + type.toString());
		final FSItemKey rootKey = getRootKey(type);
		// A null root key for the type means nothing is requested and no listener is notified.
		if (rootKey != null) {
			// ファイル列挙を行う。
			FSResourceProxy.getFileListAll(rootKey, null);
			// リスナに通知する。
			if (isNewGetFileList && mIsCallingGetFileList.compareAndSet(false, true)) {
				// Unlike the other list methods, this loop iterates the live list under its lock
				// and calls onListStart on the caller's thread rather than through runOnUiThread.
				synchronized (mListListener) {
					for (WeakReference<OnListListener> reference : mListListener) {
						final OnListListener listener = getReference(reference);
						if (listener != null) {
							listener.onListStart();
						}
					}
				}
				mIsCallingGetFileList.set(false);
			}
		}
	}

	@Override
	public synchronized void getFileListAllInKey(FSItemKey itemKey) {
		boolean isNewGetFileList = true;
		if (FSResourceProxy.hasFileList()) {
			isNewGetFileList = false;
		}
		// itemKey must not be null, because toString is called on it before any other work.
		FSLog.d("+++++" + itemKey.toString());
		// ファイル列挙を行う。
		FSResourceProxy.getFileListAll(itemKey, null);
		// リスナに通知する。
		if (isNewGetFileList && mIsCallingGetFileList.compareAndSet(false, true)) {
			for (OnListListener listener : getListeners(mListListener)) {
				if (listener != null) {
					listener.onListStart();
				}
			}
			mIsCallingGetFileList.set(false);
		}
	}

	@Override
	public synchronized void getFileList(FSItemKey itemKey) {
		boolean isNewGetFileList = true;
		FSLog.d("+++++" + itemKey.toString());
		// 表示中のファイルが列挙済でない場合、ファイル列挙を行う。
		List<FSItemKey> itemList = null;
		synchronized (mItemKeyList) {
			// Collects the cached entries that pass both the type filter and the directory filter
			// for itemKey. If any exist, the directory counts as already listed and the method
			// does nothing further.
			itemList = FSArrayUtility.filter(
					mItemKeyList,
					new FSItemKeyCompositeFilter(
							new FSItemKeyTypeFilter(itemKey.getType()),
							new FSItemKeyDirectoryFilter(itemKey)));
		}
		if (itemList.isEmpty()) {
			// When a full listing is already running, it is paused, this directory is fetched
			// ahead of it, and then the listing is resumed. No onListStart is sent, because the
			// running listing already sent one.
			if (FSResourceProxy.hasFileList()) {
				// 既にファイル列挙処理が起動している場合は一時中断を行う
				FSResourceProxy.pauseFileListAll(getRootKey(itemKey.getType()));
				FSResourceProxy.getFileList(itemKey, null);
				// 一時中断後の処理
				FSResourceProxy.resumeFileListAll(getRootKey(itemKey.getType()));
			} else {
				if (FSResourceProxy.hasFileList()) {
					isNewGetFileList = false;
				}
				FSResourceProxy.getFileList(itemKey, null);
				// リスナに通知する。
				if (isNewGetFileList && mIsCallingGetFileList.compareAndSet(false, true)) {
					for (OnListListener listener : getListeners(mListListener)) {
						if (listener != null) {
							listener.onListStart();
						}
					}
					mIsCallingGetFileList.set(false);
				}
			}
		}
	}

	@Override
	public synchronized void clearList() {
		List<FSItemKey> decreaseList = new ArrayList<FSItemKey>();

		// 削除されるより前の項目リスト保存
		synchronized (mItemKeyList) {
			// The entries are copied before clearing, so listeners receive every removed key as
			// decreaseList together with an empty increase list.
			decreaseList.addAll(mItemKeyList);

			// リストのクリア
			mItemKeyList.clear();
		}
		// リスナに通知を行う
		for (OnListListener listener : getListeners(mListListener)) {
			if (listener != null) {
				// Listeners are called on the caller's thread, not posted through runOnUiThread.
				listener.onListUpdate(new ArrayList<FSItemKey>(), decreaseList);
			}
		}
	}

	@Override
	public synchronized void clearList(FSItemType type) {
		List<FSItemKey> decreaseList = new ArrayList<FSItemKey>();

		// 削除されるより前の項目リスト保存
		synchronized (mItemKeyList) {
			FSItemKey key;
			for (Iterator<FSItemKey> iterator = mItemKeyList.iterator(); iterator.hasNext();) {
				key = iterator.next();
				// Removes, through the iterator, only entries of the given type and records each
				// one for the notification; entries of other types stay cached and keep their
				// order.
				if (key.getType() == type) {
					iterator.remove();
					decreaseList.add(key);
				}
			}
		}
		// リスナに通知を行う
		for (OnListListener listener : getListeners(mListListener)) {
			if (listener != null) {
				listener.onListUpdate(new ArrayList<FSItemKey>(), decreaseList);
			}
		}
	}

	@Override
	public synchronized ArrayList<FSItemKey> copyFileList() {
		// Returns a copy, so callers can iterate it freely while callbacks keep changing the
		// cache.
		return new ArrayList<FSItemKey>(mItemKeyList);
	}

	public synchronized ArrayList<FSItemKey> copyFileList(FSItemKeyFilter filter) {
		return new ArrayList<FSItemKey>(mItemKeyList);
	}

	@Override
	public FSItemKey getRootKey(FSItemType type) {
		// The root of each item type is the key the proxy builds for path "/".
		return FSResourceProxy.getBaseItemKey(type, "/");
	}

	@Override
	public synchronized boolean existsKey(FSItemKey key) {
		// Membership is decided by FSItemKey.equals on the cached entries.
		return mItemKeyList.contains(key);
	}

	@Override
	public void getThumbnail(FSItemKey key) {
		FSResourceProxy.getThumbnail(key, null);
	}

	@Override
	public void cancelThumbnail(FSItemKey key) {
		FSResourceProxy.cancelThumbnail(key);
	}

	@Override
	public void getPreviewFile(FSItemKey key, boolean withTemp) {
		FSResourceProxy.getPreviewFile(key, withTemp, null);
	}

	@Override
	public void cancelPreviewFile(FSItemKey key) {
		FSResourceProxy.cancelPreviewFile(key);
	}

	@Override
	public void startStoreFile(FSItemKey key, final String dstPath) {
		FSResourceProxy.getSaveFile(key, dstPath, null);
	}

	@Override
	public void cancelStoreFiles() {
		FSResourceProxy.cancelSaveFiles();
	}

	@Override
	public void startShareFile(FSItemKey key) {
		FSLog.d("startShareFile");
		FSResourceProxy.getShareFile(key, null);
	}

	@Override
	public void cancelShareFiles() {
		FSResourceProxy.cancelShareFiles();
	}

	@Override
	public synchronized void cancelAll() {
		FSResourceProxy.cancelThumbnails();
		FSResourceProxy.cancelPreviewFiles();
		FSResourceProxy.cancelSaveFiles();
	}

	@Override
	public void cancelFileList(FSItemType type) {
		FSResourceProxy.cancelFileListAll(getRootKey(type));
	}

	@Override
	public FSItemKey getItemKey(FSItemType type, String path) {
		return FSResourceProxy.getBaseItemKey(type, path);
	}

	// ////////////////////////////////////////////////////////////////////////////
	// コールバック処理

	@Override
	public void onGetFileList(FSItemKey rootKey, List<FSItemKey> itemKeys) {
		// A null result from the proxy leaves the cache untouched and notifies no one.
		if (itemKeys == null) {
			return;
		}

		// rootKeyの配下にあった項目を取得
		final ArrayList<FSItemKey> orgGroup = getGroupList(rootKey);
		final List<FSItemKey> increaseList = new ArrayList<FSItemKey>();
		final List<FSItemKey> decreaseList = new ArrayList<FSItemKey>(orgGroup);

		if (!orgGroup.isEmpty()) {
			// 前回の取得結果と一致する場合、処理を行わない
			if (orgGroup.equals(itemKeys)) {
				return;
			}
			// Diff example: the cache holds [a, b, c] and the result is [b, c, d]. b and c are
			// found and removed from decreaseList, leaving [a]; d is not found and goes into
			// increaseList.
			for (FSItemKey k : itemKeys) {
				if (decreaseList.contains(k)) {
					// 削除対象から外す
					decreaseList.remove(k);
				} else {
					// 新規追加項目をリストアップする
					increaseList.add(k);
				}
			}
		} else {
			increaseList.addAll(itemKeys);
		}

		// 削除対象の項目のうちディレクトリの一覧を取得
		Stack<FSItemKey> dirStack = new Stack<FSItemKey>();
		for (FSItemKey k : decreaseList) {
			if (k.isDirectory()) {
				dirStack.push(k);
			}
		}
		FSItemKey parentKey;
		while (!dirStack.empty()) {
			parentKey = dirStack.pop();
			List<FSItemKey> children = getGroupList(parentKey);
			decreaseList.addAll(children);
			for (FSItemKey k : children) {
				if (k.isDirectory()) {
					dirStack.push(k);
				}
			}
		}

		// Removes first, then appends, then re-sorts with type and path comparators, because the
		// new keys land at the end and getGroupList's binary search needs the sorted order back.
		synchronized (mItemKeyList) {
			mItemKeyList.removeAll(decreaseList);
			mItemKeyList.addAll(increaseList);
			Collections.sort(mItemKeyList, new FSCompositeComparator(
					new FSItemTypeComparator(), new FSPathAscendingComparator()));
		}

		// increaseList and decreaseList are final locals captured by the runnable, so listeners
		// receive exactly this diff, on the UI thread, or not at all when no Activity is set.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				for ( OnListListener listener : getListeners(mListListener) ) {
					if (listener != null) {
						listener.onListUpdate(increaseList, decreaseList);
					}
				}
			}
		});
	}

	@Override
	public synchronized void onGetFileListComplete(final FSItemKey key) {
		FSLog.d("+++++" + key.toString());
		// onListEnd is posted only once the proxy has no listing left. A single-directory fetch
		// that finishes while a full listing is still running produces no end notification.
		if (!FSResourceProxy.hasFileList()) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					for ( OnListListener listener : getListeners(mListListener) ) {
						if (listener != null) {
							listener.onListEnd();
						}
					}
				}
			});
		}
	}

	@Override
	public synchronized void onGetThumbnailComplete(final FSItemKey key,
			final File file, final int width, final int height, final int orientation) {
		// Thumbnail results are posted to the UI thread; the listener list is iterated under its
		// own lock inside the runnable.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				synchronized (mThumbnailListener) {
					for (WeakReference<OnThumbnailListener> reference : mThumbnailListener) {
						final OnThumbnailListener listener = getReference(reference);
						if (listener != null) {
							listener.onThumbnailComplete(key, file, width, height, orientation);
						}
					}
				}
			}
		});
	}

	@Override
	public void onGetFileComplete(FSRequestType type, FSItemKey key, File file) {
		// Preview, save and share completions are delivered on the calling thread, not through
		// runOnUiThread.
		switch (type) {
		case GET_PREVIEW_FILE:
			synchronized (mPreviewListener) {
				for (WeakReference<OnPreviewListener> reference : mPreviewListener) {
					final OnPreviewListener listener = getReference(reference);
					if (listener != null) {
						listener.onPreviewComplete(key, file);
					}
				}
			}
			break;

		case GET_SAVE_FILE:
			// A null file for a save counts as a cancellation and is reported through
			// onDownloadCancel. Otherwise a media-scanner broadcast is sent, so the saved file
			// shows up in media providers, before onDownloadComplete.
			if (file != null) {
				// メディアスキャン
				FSApplication.getInstance()
					.getApplicationContext()
					.sendBroadcast(
							new Intent(
									Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
									Uri.parse("file://" + file.getAbsolutePath())));
				synchronized (mDownloadListener) {
					for (WeakReference<OnDownloadListener> reference : mDownloadListener) {
						final OnDownloadListener listener = getReference(reference);
						if (listener != null) {
							listener.onDownloadComplete(key);
						}
					}
				}
			} else {
				synchronized (mDownloadListener) {
					for (WeakReference<OnDownloadListener> reference : mDownloadListener) {
						final OnDownloadListener listener = getReference(reference);
						if (listener != null) {
							listener.onDownloadCancel(key);
						}
					}
				}
			}
			break;

		case GET_SHARE_FILE:
			synchronized (mShareListener) {
				for (WeakReference<OnShareListener> reference : mShareListener) {
					final OnShareListener listener = getReference(reference);
					if (listener != null) {
						listener.onShareComplete(key, file);
					}
				}
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void onGetFileProgress(FSRequestType type, FSItemKey key, long currentSize) {
		// 進捗表示の計算
		final int progress = (int) (currentSize * 10000D / key.getSize());

		switch (type) {
		case GET_PREVIEW_FILE:
			synchronized (mPreviewListener) {
				for ( WeakReference<OnPreviewListener> reference : mPreviewListener ) {
					final OnPreviewListener listener = getReference(reference);
					if (listener != null) {
						listener.onPreviewProgressUpdate(key, progress);
					}
				}
			}
			break;

		case GET_SAVE_FILE:
			synchronized (mDownloadListener) {
				for ( WeakReference<OnDownloadListener> reference : mDownloadListener ) {
					final OnDownloadListener listener = getReference(reference);
					if (listener != null) {
						listener.onDownloadProgressUpdate(key, progress);
					}
				}
			}
			break;

		case GET_SHARE_FILE:
			synchronized (mShareListener) {
				for ( WeakReference<OnShareListener> reference : mShareListener ) {
					final OnShareListener listener = getReference(reference);
					if (listener != null) {
						listener.onShareProgressUpdate(key, progress);
					}
				}
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void onProcessComplete(FSRequestType type, String message) {
		// Posted to the UI thread; each process listener receives onClearCacheComplete.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				synchronized (mProcessListener) {
					for (WeakReference<OnProcessListener> reference : mProcessListener) {
						final OnProcessListener listener = getReference(reference);
						if (listener != null) {
							listener.onClearCacheComplete();
						}
					}
				}
			}
		});
	}

	@Override
	public void onError(FSRequestType type, final FSItemKey key, final FSError error) {
		// Thumbnail and cache-clear errors are posted to the UI thread, while preview, save and
		// share errors run on the calling thread. Argument order differs: onDownloadError takes
		// (key, error), the others take (error, key), and onShareError gets no key.
		switch (type) {
		case GET_PREVIEW_FILE:
			synchronized (mPreviewListener) {
				for ( WeakReference<OnPreviewListener> reference : mPreviewListener ) {
					final OnPreviewListener listener = getReference(reference);
					if (listener != null) {
						listener.onPreviewError(error, key);
					}
				}
			}
			break;

		case GET_SAVE_FILE:
			synchronized (mDownloadListener) {
				for ( WeakReference<OnDownloadListener> reference : mDownloadListener ) {
					final OnDownloadListener listener = getReference(reference);
					if (listener != null) {
						listener.onDownloadError(key, error);
					}
				}
			}
			break;

		case GET_SHARE_FILE:
			synchronized (mShareListener) {
				for ( WeakReference<OnShareListener> reference : mShareListener ) {
					final OnShareListener listener = getReference(reference);
					if (listener != null) {
						listener.onShareError(error);
					}
				}
			}
			break;

		case GET_THUMBNAIL:
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					synchronized (mThumbnailListener) {
						for (WeakReference<OnThumbnailListener> reference : mThumbnailListener) {
							final OnThumbnailListener listener = getReference(reference);
							if (listener != null) {
								listener.onThumbnailError(error, key);
							}
						}
					}
				}
			});
			break;

		case CLEAR_CACHE:
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					synchronized (mProcessListener) {
						for (WeakReference<OnProcessListener> reference : mProcessListener) {
							final OnProcessListener listener = getReference(reference);
							if (listener != null) {
								listener.onClearCacheError(error);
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

	public void pauseGetList() {
		// Pauses only the full listing rooted at the FLASHAIR root key.
		FSResourceProxy.pauseFileListAll(getRootKey(FSItemType.FLASHAIR));
	}

	public void restartGetList() {
		// Passes null as the key, whereas pauseGetList names the FlashAir root key.
		FSResourceProxy.resumeFileListAll(null);
	}

	@Override
	public void cancelPreviewFiles() {
		FSResourceProxy.cancelPreviewFiles();
	}

	@Override
	public void clearCache() {
		FSResourceProxy.clearCache();
	}

	public boolean isListUpdating() {
		// True while the proxy reports a listing in progress. The same check decides whether
		// onListStart and onListEnd are sent.
		return FSResourceProxy.hasFileList();
	}

}
