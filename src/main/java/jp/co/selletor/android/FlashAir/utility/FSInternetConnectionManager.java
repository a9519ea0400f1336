/*
 * Tracks whether the internet is reachable by probing an HTTP URL on a background thread, and
 * tells registered listeners when that answer changes. Bound to a network state manager, it reruns
 * the probe on connect, connection change and disconnect. Each result goes through
 * setInternetAvailable, which notifies listeners only when the stored flag flips. Listeners are
 * held weakly, and cleared entries are pruned during iteration. checkInternetAvailability can also
 * be called directly with a callback, and stopCheckInternetAvailability interrupts the most recent
 * probe thread.
 */
package jp.co.selletor.android.FlashAir.utility;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.os.Handler;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

//モバイルデータと無線LAN接続時のインターネット接続可否をチェックし、接続状況の変化を通知する
public enum FSInternetConnectionManager implements FSNetworkStateManager.Listener {

	INSTANCE;

	public interface Listener {
		void onInternetAvailabilityChanged(boolean isAvailable);
	}

	public interface Callback {
		void onInternetAvailability(boolean isAvailable);
	}

	/**
	 * Weak references let listeners be collected without unregistering; WeakReference does not
	 * override equals, so the set cannot spot a repeated listener and addListener checks by hand.
	 */
	private Set<WeakReference<Listener>> mListeners = new HashSet<WeakReference<Listener>>();
	private boolean mInternetAvailable = false;
	private Object mLock = new Object();
	private Thread mThread;

	public synchronized  void bindNetworkStateManager(FSNetworkStateManager networkStateManager) {
		networkStateManager.addListener(this);
	}

	/**
	 * Removes cleared references while scanning, and returns without adding if the same listener
	 * object is already present.
	 */
	public synchronized void addListener(Listener newListener) {
		Iterator<WeakReference<Listener>> i = mListeners.iterator();

		while (i.hasNext()) {
			WeakReference<Listener> listenerReference = i.next();

			Listener listener = listenerReference.get();
			if (listener == null) {
				i.remove();
				continue;
			}

			if (listener == newListener) {
				return;
			}
		}

		mListeners.add(new WeakReference<Listener>(newListener));
	}

	private synchronized boolean isInternetAvailable() {
		FSLog.d("isInternetAvailable: " + mInternetAvailable);
		return mInternetAvailable;
	}

	/**
	 * Listeners hear only real changes; the flag starts false, so a first probe that fails sends
	 * nothing.
	 */
	private synchronized void setInternetAvailable(boolean internetAvailable) {
		FSLog.d("setInternetAvailable: " + internetAvailable);
		if (mInternetAvailable != internetAvailable) {
			mInternetAvailable = internetAvailable;
			notifyInternetAvailabilityChagned(mInternetAvailable);
		}
	}

	/**
	 * Runs while this object's lock is held; Activity listeners are posted to their UI thread,
	 * others are called at once on the calling thread, which for probe results is the probe
	 * thread.
	 */
	private synchronized void notifyInternetAvailabilityChagned(final boolean isAvailable) {
		Iterator<WeakReference<Listener>> i = mListeners.iterator();

		while (i.hasNext()) {
			WeakReference<Listener> listenerReference = i.next();

			final Listener listener = listenerReference.get();
			if (listener != null) {
				if (listener instanceof Activity) {
					// Run on main thread if the listener is an activity.
					((Activity)listener).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							listener.onInternetAvailabilityChanged(isAvailable);
						}
					});
				} else {
					listener.onInternetAvailabilityChanged(isAvailable);
				}
			} else {
				i.remove();
			}
		}
	}


	@Override
	public void onScanComplete(List<ScanResult> ssidList) {
	}

	@Override
	public void onScanError(FSNetworkStateManager.AttemptResult reason) {
	}

	@Override
	public void onConnected(String ssid, String bssid, int ipAddress) {
		FSLog.d("onConnected");
		// Check connection.
		checkInternetAvailability(null, new Callback() {

			@Override
			public void onInternetAvailability(boolean isAvailable) {
				setInternetAvailable(isAvailable);
			}
		});
	}

	@Override
	public void onConnectionError(String ssid, FSNetworkStateManager.AttemptResult reason) {
	}

	@Override
	public void onConnectionLost() {
		FSLog.d("onConnectionLost");
	}

	@Override
	public void onConnectionRestored(String ssid, String bssid, int ipAddress) {
		FSLog.d("onConnectionRestored");
	}

	@Override
	public void onConnectionChanged(String ssid, String bssid, int ipAddress) {
		FSLog.d("onConnectionChanged");
		// Check connection.
		checkInternetAvailability(null, new Callback() {

			@Override
			public void onInternetAvailability(boolean isAvailable) {
				setInternetAvailable(isAvailable);
			}
		});
	}

	@Override
	public void onDisconnected() {
		FSLog.d("onDisconnected");
		// Check connection again.
		checkInternetAvailability(null, new Callback() {

			@Override
			public void onInternetAvailability(boolean isAvailable) {
				setInternetAvailable(isAvailable);
			}
		});
	}

	/**
	 * Each checkInternetAvailability call replaces mThread, so only the thread from the latest
	 * call is interrupted.
	 */
	public void stopCheckInternetAvailability() {
		if (mThread != null) {
			mThread.interrupt();
			mThread = null;
		}
	}

	public void checkInternetAvailability(Context context, final Callback callback) {
		FSLog.d("checkInternetAvailability(Callback)");

		// With a null context the callback runs on the probe thread; otherwise it is posted to the
		// context's main looper, held weakly so a destroyed Activity is not kept alive and its
		// callback is skipped.
		final boolean isNullContext = (context == null);
		final WeakReference<Context> contextRef = new WeakReference<Context>(context);

		mThread = new Thread(new Runnable() {
			boolean internetAvailable=false;

			@Override
			public void run() {
				try {
					// Interruption returns without calling back; any other exception is logged and
					// reported as unavailable, because internetAvailable keeps its false default.
					internetAvailable = isInternetAvailability(contextRef, callback);
				}catch(InterruptedException e){
					return;
				}catch(Exception e){
					FSLog.d("checkInternetAvailability exception = "+e.getMessage());
				}
				FSLog.d("checkInternetAvailability internetAvailable="+internetAvailable);
				if (isNullContext) {
					callback.onInternetAvailability(internetAvailable);
				} else {
					Context context = contextRef.get();
					if(context==null)return;	//Activity破棄された
					Handler handler = new Handler(context.getMainLooper());
					handler.post(new Runnable() {
						@Override
						public void run() {
							try {
								callback.onInternetAvailability(internetAvailable);
							} catch (Exception e) {
								FSLog.d(e.getMessage());
							}
						}
					});
				}
			}
		});
		mThread.start();
	}

	/**
	 * Makes up to three attempts and, after each failed one, waits 1, 2 and then 4 seconds,
	 * checking the interrupt flag every 100 ms. If all three fail, that is about 7 seconds of
	 * waiting plus connect and read timeouts. An interrupt seen at the top of the loop returns
	 * false, while one during a wait throws InterruptedException.
	 */
	private boolean isInternetAvailability(WeakReference<Context> contextRef, Callback callback) throws Exception {
		final int timeout = 5000;		//通信タイムアウト
		final int interval=100;			//メインループのスリープ間隔	
		final int firstInterval=1000;	//リトライタイムアウトの初期値	接続エラー時に、最低1秒以上はスリープしてから再度接続を試行
		final int maxRetry=3;			//リトライ回数 

		URL url = new URL("http://www.connectivity-check.example/");
		String host=url.getHost();		//リダイレクト先の判定に使うホスト名

		HttpURLConnection connection = null;
		InputStream in = null;
		boolean internetAvailable = false;

		int currentInterval = firstInterval;	//リトライタイムアウトの初期値
		int retryCount=0;
		while (retryCount < maxRetry) {

			//自分以外のスレッドから強制的に途中終了させられたか？
			if(Thread.interrupted()) break;

			try {
				connection = (HttpURLConnection)url.openConnection();
				connection.setConnectTimeout(timeout);
				connection.setReadTimeout(timeout);
				// Not following redirects keeps a 307 visible; it counts as reachable only if its
				// Location contains the probe host, and any other code falls through to a retry.
				connection.setInstanceFollowRedirects(false); // Disable follow redirection
				in = connection.getInputStream();
				in.read(); // Read to receive response code
				int code = connection.getResponseCode();
				FSLog.d("Response code: " + code);
				if (code == HttpURLConnection.HTTP_OK) {
					internetAvailable = true;
					return internetAvailable;
				} else if (code == 307) { // Case of redirection
					String location =
							connection.getHeaderField("Location");
					FSLog.d("redirect location: " + location);
					if (location != null &&
							location.indexOf(host) != -1) {
						internetAvailable = true;
						return internetAvailable;
					}
				}
			} catch (UnknownHostException e) {
				// Only these three network exceptions lead to a retry; other IOExceptions leave
				// the method and reach the generic handler in the probe thread.
				FSLog.d("isInternetAvailability UnknownHostException");
			} catch (SocketTimeoutException e) {
				FSLog.d("isInternetAvailability SocketTimeoutException");
			} catch (SocketException e) {
				FSLog.d("isInternetAvailability SocketException");
			}finally {
				if (in != null) {
					in.close();
				}

				if (connection != null) {
					connection.disconnect();
				}
			}
			long sec = 0;
			try {
				// リトライタイムおきにチェックループ
				while (sec < currentInterval){
					//自分以外のスレッドから強制的に途中終了させられたか？
					if(Thread.interrupted()) throw new InterruptedException();
					Thread.sleep(interval);
					/* 長すぎるとキャンセルした時に待ち続けてしまうので短めに*/
					sec+=interval;
				}

				//次回タイムアウト時間を２倍にセット
				currentInterval*=2;	
			}catch(InterruptedException e){
				throw e;
			}
			retryCount++;
			FSLog.d("isInternetAvailability retryCount = " + retryCount);
		}
		return internetAvailable;
	}
}
