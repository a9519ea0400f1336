/*
 * Turns proxy events into listener callbacks that are delivered off the caller's thread by a
 * shared single-thread executor. The four static entry points each wrap their arguments in a
 * Runnable and queue it. Each Runnable walks the shared listener set and calls the matching
 * listener method. For completed requests, FSOnComplete first converts the raw response text into
 * a typed value chosen by the request type, then reports success and that value to every listener.
 */
package jp.co.selletor.android.FlashAir.framework;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.co.selletor.android.FlashAir.utility.FSError;
import jp.co.selletor.android.FlashAir.utility.FSFlashAirConnectionState;
import jp.co.selletor.android.FlashAir.utility.FSLog;
import jp.co.selletor.android.FlashAir.utility.FSRequestType;

import org.json.JSONException;
import org.json.JSONObject;

public class FSFlashAirInfoProxyNotifier {

	/**
	 * A pool of one thread delivers notifications one at a time, in the order they were submitted,
	 * so listeners never receive two events at once.
	 */
	protected static final int FILE_LIST_ALL_MAX_THREAD_SIZE = 1;

	protected static ExecutorService ex = Executors.newFixedThreadPool(FILE_LIST_ALL_MAX_THREAD_SIZE);

	/**
	 * Points at the set that FSFlashAirInfoProxy.mFaInfoListener references when this class loads,
	 * so listeners registered through the proxy are the ones notified here.
	 */
	protected static Set<FSFlashAirInfoProxyListener> mListener = FSFlashAirInfoProxy.mFaInfoListener;

	/**
	 * The response is parsed inside the FSOnComplete constructor on the calling thread; only the
	 * listener calls are queued on the worker.
	 */
	public static void onComplete(FSRequestType reqType, String result, WeakReference<Object> ref, FSRequestData.Listener callback) {
		ex.execute(new FSOnComplete(reqType, result, ref, callback));
	}

	/**
	 * Error events need no conversion and are queued behind any earlier notifications.
	 */
	public static void onError(FSRequestType reqType, FSError error) {
			ex.execute(new FSOnError(reqType, error));
	}

	public static void onFlashAirConnectionChanged(FSFlashAirConnectionState result) {
			ex.execute(new FSOnFlashAirConnectionChanged(result));
	}

	public static void onContentsChanged() {
			ex.execute(new FSOnContentsChanged());
	}

	/**
	 * Broadcasts a content change that carries no payload.
	 */
	protected static class FSOnContentsChanged implements Runnable {

		protected FSOnContentsChanged() {
		}

		@Override
		public void run() {
			// Catching Throwable keeps the single worker thread alive. A listener that throws
			// stops this event from reaching the remaining listeners, and the failure is only
			// logged.
			try {
				for (FSFlashAirInfoProxyListener listener : FSFlashAirInfoProxyNotifier.mListener) {
					listener.onContentsChanged();
				}
			} catch (Throwable t) {
				FSLog.e("onContentsChanged", t);
			}
		}
	}

	protected static class FSOnFlashAirConnectionChanged implements Runnable {

		/**
		 * Holds the state captured at construction and passes it unchanged to each listener.
		 */
		protected FSFlashAirConnectionState mState = null;

		protected FSOnFlashAirConnectionChanged(FSFlashAirConnectionState result) {
			this.mState = result;
		}

		@Override
		public void run() {
			try {
				for (FSFlashAirInfoProxyListener listener : FSFlashAirInfoProxyNotifier.mListener) {
					listener.onFlashAirConnectionChanged(mState);
				}
			} catch (Throwable t) {
				FSLog.e("onFlashAirConnectionChanged", t);
			}
		}
	}

	protected static class FSOnError implements Runnable {

		protected FSRequestType mType = null;
		protected FSError mError = null;

		protected FSOnError(FSRequestType type, FSError e) {
			mType = type;
			mError = e;
		}

		@Override
		public void run() {
			try {
				for (FSFlashAirInfoProxyListener listener : FSFlashAirInfoProxyNotifier.mListener) {
					listener.onError(mType, mError);
				}
			} catch (Throwable t) {
				FSLog.e("onError", t);
			}
		}
	}

	/**
	 * Holds the result in exactly one typed field, picked by the request type. run later uses the
	 * same grouping of types to choose which field it reports.
	 */
	protected static class FSOnComplete implements Runnable {

		protected FSRequestType mType = null;
		protected String mResult = null;
		protected Integer mIRes = null;
		protected String mSRes = null;
		/**
		 * Starts false, so a request whose boolean conversion is skipped still reports failure
		 * rather than null.
		 */
		protected Boolean mBRes = false;
		protected Map<String, String> mSMRes = null;
		protected Map<String, Long> mLMRes = null;
		protected FSFwCommon.WebDavMode mWebDavMode = null;
		/**
		 * The owner reference and the callback are forwarded only in the boolean default branch of
		 * run.
		 */
		protected WeakReference<Object> mOwnerRef = null;
		protected FSRequestData.Listener mCallback = null;

		protected FSOnComplete(FSRequestType reqType, String result, WeakReference<Object> ref, FSRequestData.Listener callback) {
			mType = reqType;
			mResult = result;
			mOwnerRef = ref;
			mCallback = callback;

			// Convert the raw response into the result type expected for the request
			switch (mType) {
			case GET_WEB_DAV_MODE:
				{
					mWebDavMode = makeWebDavModeFromResult(mResult);
				}
				break;
			case GET_TIME_ZONE:
			case GET_AUTO_TIMEOUT:
				{
					mIRes = makeIntegerFromResult(mResult);
				}
				break;
			case GET_APP_INFO:
			case GET_SHARED_MEMORY_DATA:
			case GET_MAC_ADDRESS:
			case GET_PHOTO_SHARE_MODE_SSID:
			case GET_TIME_STAMP:
			case GET_BRIDGE_SSID:
			case GET_BRIDGE_PASSWORD:
			case GET_BROWNSER_LENGUAGE:
				{
					mSRes = makeStringFromResult(mType, mResult);
				}
				break;
			// GET_SPACE is the only request whose result becomes a map of numbers.
			case GET_SPACE: {
					mLMRes = makeLongMapFromResult(mType, mResult);
			}
				break;
			case GET_BRIDGE_SSID_AND_PASSWORD:
			case CONTROL_FA_INTERFACE_AS_IO: {
				mSMRes = makeStringMapFromResult(mType, mResult);
			}
				break;
			// Every request type not listed above is treated as a yes/no reply.
			default:
				{
					mBRes = makeBooleanFromResult(mResult);
				}
				break;
			}
		}

		@Override
		public void run() {
			try {
				switch (mType) {
				case GET_WEB_DAV_MODE: {
					for (FSFlashAirInfoProxyListener listener : FSFlashAirInfoProxyNotifier.mListener) {
						// For example, "2" parses to WD_FULL_MODE and is reported as success. "7"
						// yields null, so listeners get false with -1.
						if (mWebDavMode != null) {
							listener.onComplete(true, mType, (Object)mWebDavMode);
						} else {
							listener.onComplete(false, mType, (Object)(-1));
						}
					}
				}
					break;
				case GET_TIME_ZONE:
				case GET_AUTO_TIMEOUT: {
					for (FSFlashAirInfoProxyListener listener : FSFlashAirInfoProxyNotifier.mListener) {
						// Unparsable text leaves mIRes null, which is reported as false with a
						// payload of 0.
						if (mIRes == null) {
							listener.onComplete(false, mType, (Object)0);
						} else {
							listener.onComplete(true, mType, (Object)mIRes);
						}
					}
				}
					break;
				case GET_APP_INFO:
				case GET_BROWNSER_LENGUAGE:
				case GET_MAC_ADDRESS:
				case GET_PHOTO_SHARE_MODE_SSID:
				case GET_SHARED_MEMORY_DATA:
				case GET_TIME_STAMP:
				case GET_BRIDGE_SSID:
				case GET_BRIDGE_PASSWORD:
				{
					for (FSFlashAirInfoProxyListener listener : FSFlashAirInfoProxyNotifier.mListener) {
						// Success here means only that conversion produced a non-null string.
						listener.onComplete(mSRes != null, mType, (Object)mSRes);
					}
				}
					break;
				case GET_SPACE: {
					for (FSFlashAirInfoProxyListener listener : FSFlashAirInfoProxyNotifier.mListener) {
						listener.onComplete(mLMRes != null, mType, (Object)mLMRes);
					}
				}
					break;
				case GET_BRIDGE_SSID_AND_PASSWORD:
				case CONTROL_FA_INTERFACE_AS_IO: {
					for (FSFlashAirInfoProxyListener listener : FSFlashAirInfoProxyNotifier.mListener) {
						listener.onComplete(mSMRes != null, mType, (Object)mSMRes);
					}
				}
					break;
				default:
					{
						// Boolean results also pass the owner reference and callback through to the listeners
						for (FSFlashAirInfoProxyListener listener : FSFlashAirInfoProxyNotifier.mListener) {
								// The boolean result serves both as the success flag and as the
								// payload.
								listener.onComplete(mBRes, mType, mBRes, mOwnerRef, mCallback);
					    }
					}
					break;
				}
			} catch (Throwable t) {
				FSLog.e("onComplete", t);
			}
		}

		protected static FSFwCommon.WebDavMode makeWebDavModeFromResult(String result) {

			int val = 0;
			FSFwCommon.WebDavMode mode = null;

			try {
				// Non-numeric text, or a number other than 0 to 4, leaves mode null.
				val = Integer.parseInt(result);
				switch (val) {
				case 0:
					mode = FSFwCommon.WebDavMode.WD_OFF_MODE;
					break;
				case 1:
					mode = FSFwCommon.WebDavMode.WD_READ_ONLY_MODE;
					break;
				case 2:
					mode = FSFwCommon.WebDavMode.WD_FULL_MODE;
					break;
				case 3:
					mode = FSFwCommon.WebDavMode.WD_NON_LOCK_UNLOCK_MODE;
					break;
				case 4:
					mode = FSFwCommon.WebDavMode.WD_DEBUG_MODE;
					break;
				}
			} catch (NumberFormatException e) {
			}
			return mode;
		}

		/**
		 * Returns null rather than throwing when the text is not an integer.
		 */
		protected static Integer makeIntegerFromResult(String result) {

			Integer integer = null;
			try {
				integer = Integer.parseInt(result);
			} catch (NumberFormatException e) {
			}
			return integer;
		}

		protected static Boolean makeBooleanFromResult(String result) {
			// Matches are exact and case-sensitive: "OK" gives true, while "ok", "0" or null give
			// false.
			return (("1".equals(result) || "OK".equals(result)
					|| "SUCCESS".equals(result)) ? true : false);
		}

		protected static Map<String, Long> makeLongMapFromResult(FSRequestType reqType, String result) {

			// An "ERROR" reply yields null, which run reports as a failure.
			if ("ERROR".equals(result)) {
				return null;
			}
			Map<String, Long> longMap = null;
			switch (reqType) {
			case GET_SPACE: {
				// Format: "free/total,sectorSize"
				String[] temp = result.split(",");
				// For example, "1000/2000,512" splits into FREE 1000, TOTAL 2000 and SECTORSIZE
				// 512.
				String[] array = temp[0].split("/");
				longMap = new HashMap<String, Long>();
				longMap.put("FREE", Long.parseLong(array[0]));
				longMap.put("TOTAL", Long.parseLong(array[1]));
				longMap.put("SECTORSIZE", Long.parseLong(temp[1]));
				break;
			}
			default:
				break;
			}

			return longMap;
		}

		protected static Map<String, String> makeStringMapFromResult(
				FSRequestType reqType, String result) {

			// As with the long map, an "ERROR" reply maps to null.
			if ("ERROR".equals(result))
				return null;

			Map<String, String> stringMap = null;
			String json = result;

			switch (reqType) {
			case GET_BRIDGE_SSID_AND_PASSWORD: {

				stringMap = new HashMap<String, String>();

				// Edits the text in front of the BRGPreferredDNSServer key before it is parsed as
				// JSON.
				json = json.replaceAll(".\"BRGPreferredDNSServer",
						",.\"BRGPreferredDNSServer");

				try {
					JSONObject jsonObj = new JSONObject(json);

					// getString throws JSONException when a key is missing. The map is then set to
					// null, so listeners never receive a partial map.
					stringMap.put("BRGSSID", jsonObj.getString("BRGSSID"));
					stringMap.put("BRGNETWORKKEY",
							jsonObj.getString("BRGNETWORKKEY"));
				} catch (JSONException e) {
					e.printStackTrace();
					stringMap = null;
				}
			}
				break;
			case CONTROL_FA_INTERFACE_AS_IO: {

				stringMap = new HashMap<String, String>();

				json.replaceAll(".\"BRGPreferredDNSServer",
						",.\"BRGPreferredDNSServer");

				try {
					JSONObject jsonObj = new JSONObject(json);

					// All three keys, STATUS, CTRL and DATA, must be present, or the whole result
					// becomes null.
					stringMap.put("STATUS", jsonObj.getString("STATUS"));
					stringMap.put("CTRL",
							jsonObj.getString("CTRL"));
					stringMap.put("DATA", jsonObj.getString("DATA"));

				} catch (JSONException e) {
					e.printStackTrace();
					stringMap = null;
				}
			}
				break;
			default:
				break;
			}
			return stringMap;
		}

		protected static String makeStringFromResult(FSRequestType reqType,
				String result) {

			String json = result;
			String res = null;

			switch (reqType) {
			case GET_BRIDGE_SSID: {
				json = json.replaceAll(".\"BRGPreferredDNSServer",
						",.\"BRGPreferredDNSServer");

				try {
					// A missing BRGSSID key raises JSONException, which yields null and a failed
					// completion.
					res = (String) new JSONObject(json).get("BRGSSID");
				} catch (JSONException e) {
					e.printStackTrace();
					res = null;
				}
			}
				break;
			case GET_BRIDGE_PASSWORD: {
				json = json.replaceAll(".\"BRGPreferredDNSServer",
						",.\"BRGPreferredDNSServer");

				try {
					// Reads the network key the same way as the SSID case, with the same null
					// result when the key is missing.
					res = (String) new JSONObject(json)
							.get("BRGNETWORKKEY");
				} catch (JSONException e) {
					e.printStackTrace();
					res = null;
				}
			}
				break;
			case GET_APP_INFO:
			case GET_BROWNSER_LENGUAGE:
			case GET_MAC_ADDRESS:
			case GET_PHOTO_SHARE_MODE_SSID:
			case GET_SHARED_MEMORY_DATA:
			case GET_TIME_STAMP: {
				// These types pass the raw reply text through unchanged, except that "ERROR"
				// becomes null.
				res = ("ERROR".equals(result) ? null : result);
			}
				break;
			default:
				res = result;
				break;
			}
			return res;
		}

	}

}
