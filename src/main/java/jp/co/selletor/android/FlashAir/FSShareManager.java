/*
 * Downloads a batch of files one at a time so that they can be shared, then hands the downloaded
 * files to the Android share chooser. downloadToShare empties the share directory, copies the key
 * list and starts the first download. The resource manager reports back through the share listener
 * that the constructor registers; it records progress, collects finished files, drops the head of
 * the queue and starts the next key until the queue is empty and onReady fires. setShareList
 * creates and clears the queue, ready list and progress map together, as static state. Every
 * listener notification is posted to the UI thread, and listeners are held weakly.
 */
package jp.co.selletor.android.FlashAir;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Pair;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.co.selletor.android.FlashAir.framework.FSFwCommon;
import jp.co.selletor.android.FlashAir.utility.FSError;
import jp.co.selletor.android.FlashAir.utility.FSItemKey;
import jp.co.selletor.android.FlashAir.utility.FSLog;

/**
 * 共有対象ファイルの一括ダウンロードと共有機能の動作を管理する。
 */
public enum FSShareManager {
	/**
	 * The only constant; building it registers the share listener with the resource manager, so
	 * callbacks arrive only after the enum has been initialised by its first use.
	 */
	INSTANCE;

	/** 共有用のrequestCode (Now unused) */
	public final static int REQUESTCODE_SHARE = 100;

	/** ダウンロード完了したファイル一覧 */
	private static List<Pair<FSItemKey, File>> mReadyList = null;

	/** 一括ダウンロード対象のファイル一覧 */
	private static List<FSItemKey> mShareList = null;

	/** 各ファイルの進捗状況 */
	private static Map<FSItemKey, Integer> mProgressForKeys = null;

	/** リスナー一覧 */
	private static List<WeakReference<Listener>> mListeners = new ArrayList<WeakReference<Listener>>();

	/** ShareManager自身のリスナー */
	private FSResourceManagerInterface.OnShareListener mOnShareListener = new FSResourceManagerInterface.OnShareListener() {

		// Progress is stored and forwarded only while a batch is active (the map is non-null);
		// updates that arrive after a cancel or after completion are dropped.
		@Override
		public void onShareProgressUpdate(FSItemKey key, int progress) {
			if (mProgressForKeys != null) {
				mProgressForKeys.put(key, progress);
				notifyProgressUpdate(key, progress);
			}
		}

		@Override
		public void onShareComplete(FSItemKey key, File file) {
			// A non-null share list means a batch is running; completions that arrive after
			// cancelAll has cleared it are ignored entirely.
			if (getShareList() != null) {
				// A null file still removes the head key but adds nothing to the ready list, so
				// onReady can carry fewer pairs than were requested.
				if (file != null) {
					mReadyList.add(new Pair<FSItemKey, File>(key, file));
				}

				// 処理済みリストから削除
				mShareList.remove(0);

				// リスナーにダウンロード完了を通知
				notifyComplete(key, mShareList.size());

				// For example, with three keys the first completion reports onComplete(key, 2),
				// and the third leaves zero, which sends the collected pairs to onReady and clears
				// the state.
				if (mShareList.isEmpty()) {
					// The runnable keeps the ready list object, so listeners still receive it
					// after setShareList(null) clears the field on the next line.
					notifyReady(mReadyList);
					// ダウンロード完了
					setShareList(null);
				} else {
					// 次のキーを取得してダウンロードを開始する
					FSItemKey nextKey = mShareList.get(0);
					// n counts the keys still queued including nextKey, and listeners hear of the
					// start before the download is requested.
					notifyStart(nextKey, mShareList.size());
					FSResourceManager.INSTANCE.startShareFile(nextKey);
				}
			}
		}

		// The queue is left in place, so getShareCount stays above zero and downloadToShare starts
		// no new batch until cancelAll clears it.
		@Override
		public void onShareError(FSError err) {
			// 処理を中断する
			notifyError(err);
		}
	};

	/**
	 * 全共有ファイルを削除する
	 */
	public static void deleteShareFiles()
	{
		// Removes the whole share directory; downloadToShare calls this before each new batch, so
		// earlier shared files do not survive.
		FSFwCommon.forceDelete(FSFwCommon.getShareDirPath());
	}

	/**
	 * コンストラクタ
	 */
	private FSShareManager() {
		// リスナを登録する
		FSResourceManager.INSTANCE.addOnShareListener(mOnShareListener);
		FSLog.d("FSShareManager registered listener to ResouceManager.");
	}

	// /////////////////////////////////////////////////////////////////////////
	//
	// ShareManager内部での動作実装
	//
	// /////////////////////////////////////////////////////////////////////////

	/**
	 * 全リスナの通知リストを作成して返す
	 *
	 * @return リスナの通知リスト
	 */
	private static ArrayList<Listener> getListeners() {
		// The live listeners are copied while the lock is held, so callbacks run outside the lock
		// and setListener can replace the list during a notification.
		ArrayList<Listener> array = new ArrayList<Listener>();

		// Uses the same monitor as setListener, which guards mListeners.
		synchronized (INSTANCE) {
			for (WeakReference<Listener> weakReference : mListeners) {
				Listener listener = weakReference.get();
				// Cleared references are skipped but stay in mListeners until the next
				// setListener.
				if (listener != null) {
					array.add(listener);
				}
			}
		}
		return array;
	}

	/**
	 * すべてのリスナに対してキャンセル処理を通知する
	 */
	private static void notifyCancel() {
		// Each notify method posts its loop to the UI thread, so listener code may touch views,
		// and listeners see calls in the order they were posted.
		FSResourceManager.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				for (Listener listener : getListeners()) {
					listener.onCancel();
				}
			}
		});
	}

	/**
	 * すべてのリスナに対して進捗状況を通知する
	 *
	 * @param key
	 *            ダウンロード対象のファイル
	 * @param percentage
	 *            進捗率
	 */
	private static void notifyProgressUpdate(final FSItemKey key, final int percentage) {
		FSResourceManager.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				for (Listener listener : getListeners()) {
					listener.onProgressUpdate(key, percentage);
				}
			}
		});
	}

	/**
	 * すべてのリスナに対してダウンロード完了を通知する
	 *
	 * @param key
	 *            ダウンロード完了したファイル
	 * @param n
	 *            未処理ファイル数
	 */
	private static void notifyComplete(final FSItemKey key, final int n) {
		// n is the number of keys still queued after the completed key was removed.
		FSResourceManager.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				for (Listener listener : getListeners()) {
					listener.onComplete(key, n);
				}
			}
		});
	}

	/**
	 * すべてのリスナに対してエラーを通知する
	 *
	 * @param error
	 *            エラー内容
	 */
	private static void notifyError(final FSError error) {
		FSResourceManager.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				for (Listener listener : getListeners()) {
					listener.onError(error);
				}
			}
		});
	}

	/**
	 * すべてのリスナに操作の準備完了を通知する
	 *
	 * @param items
	 *            ダウンロードしたファイル
	 */
	private static void notifyReady(final List<Pair<FSItemKey, File>> items) {
		FSResourceManager.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				for (Listener listener : getListeners()) {
					listener.onReady(items);
				}
			}
		});
	}

	/**
	 * すべてのリスナに操作の準備開始を通知する
	 *
	 * @param key ダウンロードを開始するキー情報
	 * @param n 未ダウンロードのリストの数
	 */
	private static void notifyStart(final FSItemKey key, final int n) {
		FSResourceManager.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				for (Listener listener : getListeners()) {
					listener.onStart(key, n);
				}
			}
		});
	}

	// /////////////////////////////////////////////////////////////////////////
	//
	// ShareManager使用者から呼び出される処理
	//
	// /////////////////////////////////////////////////////////////////////////

	/**
	 * 単一のリスナを登録する
	 *
	 * @param listener
	 */
	public static void setListener(Listener listener) {
		// Keeps at most one listener: each call drops every earlier registration, so the most
		// recent caller is the only one notified.
		synchronized (INSTANCE) {
			mListeners.clear();
			mListeners.add(new WeakReference<Listener>(listener));
		}
	}

	/**
	 * すべてのリクエストをキャンセルし、キューを開放する
	 */
	public static synchronized void cancelAll() {
		// Pending downloads are cancelled before the state is cleared, and late completions then
		// find a null list and are ignored; only after that do listeners get onCancel.
		FSResourceManager.INSTANCE.cancelShareFiles();
		setShareList(null);
		notifyCancel();
	}

	/**
	 * 指定したファイルを共有する <br>
	 * 共有対象ファイルのFileUriをIntentに貼り付け、チューザーを表示する。
	 *
	 * @param activity
	 * @param itemList
	 * @return 共有処理を開始した場合はtrue、処理しなかった場合はfalse
	 */
	public static boolean share(Activity activity, List<Pair<FSItemKey, File>> itemList) {
		// Converts every downloaded file to a file Uri and collects the keys so that a single MIME
		// type can be worked out for the whole set.
		Intent intent = null;
		ArrayList<Uri> shareFilePaths = new ArrayList<Uri>();
		ArrayList<FSItemKey> keys = new ArrayList<FSItemKey>();

		// ファイル数によって複数か単一を判断する
		for (Iterator<Pair<FSItemKey, File>> i = itemList.iterator(); i.hasNext();) {
			Pair<FSItemKey, File> pair = i.next();
			Uri fileUri = Uri.fromFile(pair.second);
			shareFilePaths.add(fileUri);
			keys.add(pair.first);
		}
		// One file uses ACTION_SEND with a single stream Uri, two or more use ACTION_SEND_MULTIPLE
		// with the Uri list, and an empty list returns false without touching the activity.
		if (shareFilePaths.size() == 1) {
			intent = new Intent(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_STREAM, shareFilePaths.get(0));
		} else if (shareFilePaths.size() > 1) {
			intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
			intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, shareFilePaths);
		}
		else
		{
			// Unexpeced case
			return false;
		}
		boolean ret = false;

		// The MIME type comes from all the keys together, so mixed content can produce a broader
		// type than any single file has.
		String typeString = FSUiCommon.getIntentType(keys);
		FSLog.d("FSShareManager#share mimeType = " + typeString);
		intent.setType(typeString);
		if (intent != null) {
			Intent chooser = Intent.createChooser(intent, activity.getString(R.string.menu_share));
			// If no installed app can handle the intent, nothing is started and the method returns
			// false.
			if (chooser.resolveActivity(activity.getPackageManager()) != null) {
				activity.startActivity(chooser);
				ret = true;
				// After the chooser has launched, a network activity is told to exit the app.
				if (activity instanceof FSBaseNetworkActivity) {
					((FSBaseNetworkActivity)activity).exitApp();
				}
			}
		}
		return ret;
	}

	/**
	 * Returns true only when a new batch has started; it does nothing while an earlier batch still
	 * has queued keys or when keys is empty. The list is copied, so later changes by the caller do
	 * not affect the queue.
	 */
	public static boolean downloadToShare(List<FSItemKey> keys) {
		boolean ret = false;

		// リクエスト処理中のタスクがある場合は実行しない
		if (getShareCount() > 0) {
		}
		// 引数が空の場合は実行しない
		else if (keys.size() < 1) {
		} else {
			// Files from earlier batches are deleted before the new downloads are written.
			deleteShareFiles();

			// 以前のリストが残っていれば置き換える
			setShareList(keys);

			// 次のキーを取得してダウンロードを開始する
			FSItemKey nextKey = mShareList.get(0);
			notifyStart(nextKey, mShareList.size());
			FSResourceManager.INSTANCE.startShareFile(nextKey);

			ret = true;
		}

		return ret;
	}

	/**
	 * 共有ファイルのダウンロード待機数を取得する
	 *
	 * @return 待機キューのサイズ
	 */
	public static int getShareCount() {
		// Zero when no batch is active, which is also what lets downloadToShare start a new one.
		return (mShareList != null ? mShareList.size() : 0);
	}

	/**
	 * 共有ファイルリストを更新する
	 *
	 * @param list
	 *            共有対象ファイルのリスト
	 */
	private static void setShareList(List<FSItemKey> list) {
		if (list != null) {
			// The caller's list is copied, and a new ready list and progress map are created, so
			// state from an earlier batch never leaks into this one.
			mShareList = new ArrayList<FSItemKey>(list);
			mReadyList = new ArrayList<Pair<FSItemKey, File>>();
			mProgressForKeys = new HashMap<FSItemKey, Integer>();
		} else {
			mShareList = null;
			mProgressForKeys = null;
			mReadyList = null;
		}
	}

	/**
	 * ダウンロード待機リストを取得する
	 *
	 * @return ダウンロード待機リスト
	 */
	public static final List<FSItemKey> getShareList() {
		// Returns the internal queue itself, or null when no batch is active; changing it changes
		// what will be downloaded.
		return mShareList;
	}

	/**
	 * 指定したキーの共有ファイルに対するダウンロードの進捗状況を返す
	 *
	 * @param key
	 *            共有ファイルのキー
	 * @return 進捗率、情報がない場合は-1
	 */
	public static int getProgress(FSItemKey key) {
		// -1 when no batch is active or when no progress has been reported yet for the key.
		return (mProgressForKeys != null && mProgressForKeys.containsKey(key) ? mProgressForKeys.get(key) : -1);
	}

	// /////////////////////////////////////////////////////////////////////////
	//
	// Listener 関連
	//
	// /////////////////////////////////////////////////////////////////////////
	public interface Listener {
		/**
		 * 操作対象ファイルのダウンロードが開始されたことをリスナーに伝える
		 *
		 * @param key
		 *            ダウンロード対象ファイル
		 * @param n
		 *            未処理リストの数
		 */
		public void onStart(FSItemKey key, int n);

		/**
		 * ファイル数の変更を通知する
		 *
		 * @param n
		 *            操作を待機する数
		 */
		@Deprecated
		public void onCountChange(int n);

		/**
		 * ShareManagerの動作を進捗状況を通知する
		 *
		 * @param key
		 *            ダウンロード対象ファイル
		 * @param progress
		 *            進捗率
		 */
		public void onProgressUpdate(FSItemKey key, int progress);

		/**
		 * ダウンロードファイルが完了したことを通知する
		 *
		 * @param key
		 *            ダウンロード対象
		 * @param remaining
		 *            未処理ファイル数
		 */
		public void onComplete(FSItemKey key, int remaining);

		/**
		 * すべてのファイルのダウンロード完了したことを通知する
		 *
		 * @param items
		 *            ダウンロードされたファイルリスト
		 */
		public void onReady(List<Pair<FSItemKey, File>> items);

		/**
		 * ShareManagerでのダウンロードがエラーになったことを通知する
		 *
		 * @param error
		 *            エラー
		 */
		public void onError(FSError error);

		/**
		 * ShareManagerでのダウンロード中に中断されたことを通知する
		 */
		public void onCancel();
	}

	/**
	 * SimpleListener クラス
	 */
	public static class SimpleListener implements Listener {

		/**
		 * No-op implementations so that a subclass overrides only the callbacks it needs.
		 */
		@Override
		public void onStart(FSItemKey key, int n) {}

		@Override
		@Deprecated
		public void onCountChange(int n) {
		}


		@Override
		public void onProgressUpdate(FSItemKey key, int progress) {
		}

		@Override
		public void onComplete(FSItemKey key, int remaining) {
		}

		@Override
		public void onError(FSError error) {
		}

		@Override
		public void onCancel() {
		}

		@Override
		public void onReady(List<Pair<FSItemKey, File>> items) {
		}
	}
}
