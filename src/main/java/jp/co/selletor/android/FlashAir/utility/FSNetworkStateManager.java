/*
 * Tracks the device's Wi-Fi link through one shared instance and reports changes to listeners that
 * are held only weakly. Callers pair resume and pause to register and unregister one receiver for
 * connectivity, network-state and supplicant broadcasts, and pair startScan and stopScan for scan
 * results. The receivers turn system intents into onConnected, onDisconnected,
 * onAuthenticationError and onScanResultAvailable, which update mState and mLastWifiInfo and then
 * notify listeners. connect, disconnect, enableWifi, disableWifi and restoreWifiSetting act on
 * WifiManager directly. connect chooses among saved, open and pre-shared-key configurations, and
 * records the target SSID so that later supplicant errors can be matched to it.
 */
package jp.co.selletor.android.FlashAir.utility;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.CountDownTimer;
import android.telephony.TelephonyManager;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The single enum constant gives one process-wide instance, so receivers, state and listeners are
 * shared by every caller. Static helpers such as getDeviceBssid reach the instance through
 * INSTANCE.
 */
public enum FSNetworkStateManager {
	INSTANCE;

	/**
	 * Link state kept by the callbacks. onConnected moves any state to CONNECTED, disableWifi sets
	 * DISCONNECTING, and onDisconnected or onTimeout settle on DISCONNECTED.
	 */
	public enum State {
		CONNECTED, DISCONNECTING, DISCONNECTED, TEMP_DISCONNECTED,
	}
	
	/**
	 * Outcome codes returned by the control methods and passed to onConnectionError. connect alone
	 * can return SUCCESS, ERROR, ALREADY_CONNECTED, SECURITY_ERROR, WIFI_DISABLED or
	 * AUTHENTICATION_ERROR.
	 */
	public static enum AttemptResult {
		SUCCESS, 
		ERROR, 
		ALREADY_CONNECTED, AUTHENTICATION_ERROR,
		BUSY, CANCELLED, CONFIGURATION_ERROR, CONNECTED_OTHER_NETWORK, 
		SECURITY_ERROR, WIFI_DISABLED
	}	
	
	private static String tag = FSNetworkStateManager.class.getSimpleName();
	/**
	 * Context on which mNetworkScanReceiver is registered. A null value means it is not
	 * registered. stopScan unregisters it only when it is handed this same context.
	 */
	private WeakReference<Context> mLastScanContext;
	/**
	 * Context on which mNetworkConnReceiver is registered. resume registers the receiver again
	 * when this is null or its referent has been collected, and pause clears it.
	 */
	private WeakReference<Context> mLastNetworkContext;
	private State mState;
	/**
	 * SSID that the last connect call handed to the system. connect clears it when it starts and
	 * sets it on success. onAuthenticationError reports errors only while it is non-null.
	 */
	private String mSsidToConnect;
	/**
	 * Last connection reported to listeners. onConnected compares against it through isEqual to
	 * avoid duplicate notifications, the disconnect paths clear it, and getDeviceBssid reads it.
	 */
	private WifiInfo mLastWifiInfo;
	private CountDownTimer mDisconnectionTimer;
	/**
	 * Listeners are held through weak references. Cleared entries are pruned lazily while adding
	 * and while notifying.
	 */
	private ArrayList<WeakReference<Listener>> mListeners;
	/**
	 * Supplicant state from the previous SUPPLICANT_STATE_CHANGED event. It lets a
	 * FOUR_WAY_HANDSHAKE followed by INACTIVE be recognised as an authentication failure.
	 */
	private SupplicantState mLastSupplicantState;

	public static final long DISCONNECTION_TIMEOUT = 3000;

	/**
	 * Runs once for INSTANCE. Starting in DISCONNECTED makes the first usable onConnected notify
	 * unconditionally, and INVALID keeps the handshake check from firing on the first supplicant
	 * event.
	 */
	FSNetworkStateManager() {
		mSsidToConnect = null;
		mLastWifiInfo = null;
		mDisconnectionTimer = null;
		mListeners = new ArrayList<WeakReference<Listener>>();
		
		mState = State.DISCONNECTED;
		mLastSupplicantState = SupplicantState.INVALID;
	}

	// The receiver for Wi-Fi scan actions
	private final BroadcastReceiver mNetworkScanReceiver = new BroadcastReceiver() {
		// Reads the results from WifiManager, not from the intent extras, then hands them to
		// onScanResultAvailable, which also unregisters this receiver. Any other action is only
		// logged.
		public void onReceive(Context context, Intent intent) {
			WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
			if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
				FSLog.d("SCAN_RESULTS_AVAILABLE_ACTION");
				onScanResultAvailable(context, wifiManager.getScanResults());
			}
			else {
				FSLog.d("" + intent.getAction());
			}
		}
	};

	// the receiver for network connection events 
	private final BroadcastReceiver mNetworkConnReceiver = new BroadcastReceiver() {
		// One receiver serves the four actions registered in resume and dispatches on the action
		// string. Only NETWORK_STATE_CHANGED, CONNECTIVITY_ACTION and the authentication checks
		// change state. SUPPLICANT_CONNECTION_CHANGE ends in a handler that only logs.
		public void onReceive(Context context, Intent intent) {
			WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
			
			FSLog.d("intent " + intent.getAction());
			if (intent.getAction().equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION) ) {
				// The default of -1 when the extra is absent means only an explicit
				// ERROR_AUTHENTICATING takes this branch.
				int error = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, -1);
				FSLog.d("SUPPLICANT_STATE_CHANGED_ACTION error =" + error);
				if (error == WifiManager.ERROR_AUTHENTICATING) {
					FSLog.d("SUPPLICANT_STATE_CHANGED_ACTION { ERROR_AUTHENTICATING }");
					WifiInfo wifiInfo = wifiManager.getConnectionInfo();
					onAuthenticationError(context, wifiInfo);
				} else {
					SupplicantState s = (SupplicantState)intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
					FSLog.d("SUPPLICANT_STATE_CHANGED_ACTION { EXTRA_NEW_STATE:" + s.toString() + "}");
					// A drop straight from FOUR_WAY_HANDSHAKE to INACTIVE is treated as a failed
					// key exchange even without an error extra. The comparison uses the previous
					// event's state, so mLastSupplicantState must be updated only after this
					// check.
					if (s == SupplicantState.INACTIVE && mLastSupplicantState == SupplicantState.FOUR_WAY_HANDSHAKE) {
						WifiInfo wifiInfo = wifiManager.getConnectionInfo();
						onAuthenticationError(context, wifiInfo);
					}
					mLastSupplicantState = s;				
				}
			} else if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
				NetworkInfo networkInfo = (NetworkInfo)intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
				FSLog.d("NETWORK_STATE_CHANGED_ACTION { EXTRA_NETWORK_INFO:" + networkInfo.getState().toString() + "}");				
				// CONNECTING shares the CONNECTED path, but getConnectedWifiInfo returns null
				// unless the supplicant is COMPLETED with a nonzero IP, so only a usable link
				// reaches onConnected.
				switch (networkInfo.getState()) {
				case CONNECTING:
				case CONNECTED:
					WifiInfo wifiInfo = getConnectedWifiInfo(wifiManager);
					if (wifiInfo != null) {
						onConnected(context, wifiInfo, wifiManager.getDhcpInfo());
					}
					break;
				case DISCONNECTING:
					// onDisconnecting has an empty body, so DISCONNECTING broadcasts cause no
					// state change or notification.
					onDisconnecting(context);
					break;
				case DISCONNECTED:
					onDisconnected(context);
					break;
				case UNKNOWN:
					break;
				case SUSPENDED:
					break;
				default:
					break;
				}
			} else if (intent.getAction().equalsIgnoreCase(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION)) {
				SupplicantState s = (SupplicantState)intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
				if (s != null) {
					FSLog.d("SUPPLICANT_CONNECTION_CHANGE_ACTION { EXTRA_NEW_STATE:" + s.toString() + "}");
				}
				else {
					FSLog.d("SUPPLICANT_CONNECTION_CHANGE_ACTION");
				}
				boolean supplicantConnected = intent.getBooleanExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, false);
				onNetworkSupplicantConnectionChange(context, supplicantConnected);
			} else if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				ConnectivityManager connectManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
				// The active network can be of any type, or null when nothing is connected. Here
				// it is used for logging and then passed on to onNetworkConnectivity.
				NetworkInfo networkInfo = connectManager.getActiveNetworkInfo();
				if (networkInfo != null && networkInfo.getState() != null) {
					FSLog.d("CONNECTIVITY_ACTION { EXTRA_NETWORK_INFO:" + networkInfo.getState().toString() + "}");
				}
				else {
					FSLog.d("CONNECTIVITY_ACTION");
				}
				// -1 when the extra is absent. networkTypeToString then logs it as an unknown
				// type.
				int networkType = intent.getIntExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, -1);
				NetworkInfo otherNetworkInfo = (NetworkInfo)intent.getParcelableExtra(ConnectivityManager.EXTRA_OTHER_NETWORK_INFO);
				onNetworkConnectivity(context, networkType, networkInfo, otherNetworkInfo);
			} else {
				FSLog.d("A network event comes : " + intent.getAction());
			}
		}
	};
	
	/**
	 * Compares listeners by identity, so adding the same object twice keeps one entry, and removes
	 * cleared references on the way. Only a weak reference is stored, so the caller must keep the
	 * listener strongly reachable or it silently stops receiving events.
	 */
	public void addListener(Listener newListener) {
		Iterator<WeakReference<Listener>> i = mListeners.iterator();
		while (i.hasNext()) {
			WeakReference<Listener> listenerReference = i.next();
			Listener listener = listenerReference.get();
			if (listener == null) {
				i.remove();
			} else if (listener == newListener) {
				// Already added
				return;
			}
		}
		mListeners.add(new WeakReference<Listener>(newListener));
	}
	
	/**
	 * Only stops listening for scan results. Connection requests already handed to WifiManager are
	 * left as they are.
	 */
	public synchronized void cancel(Context context) {
		FSLog.d("cancel");
		stopScan(context);
	}

	/**
	 * 
	 * @param ssid
	 * @param password
	 * @param connectIfOpenNetwork
	 * @return
	 */
	public synchronized AttemptResult connect(Context context, String ssid, String password, boolean connectIfOpenNetwork) {
		// Decides in order. Wi-Fi off gives WIFI_DISABLED. Already on the SSID gives
		// ALREADY_CONNECTED. A saved secured config with no new password is reused. Otherwise any
		// saved config is dropped and an open, password or empty-password config is added. SUCCESS
		// means WifiManager accepted the request, not that the link is up; completion arrives
		// later through onConnected, and a failed key exchange through onAuthenticationError.
		FSLog.d("(connect)");
		WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);

		AttemptResult ret = AttemptResult.ERROR;
		if (! wifiManager.isWifiEnabled()) {
			ret = AttemptResult.WIFI_DISABLED;
		} else {
			// Cleared first so that supplicant errors arriving during this attempt are not
			// reported against the previous target.
			setSsidToConnect(null);

			WifiInfo wifiInfo = getConnectedWifiInfo(wifiManager);
			if (wifiInfo != null && isSsidMatched(wifiInfo.getSSID(), ssid)) {
				setState(State.CONNECTED);
				// The gateway address is passed in the listener's ipAddress slot, the same value
				// onConnected passes.
				notifyConnected(wifiInfo.getSSID(), wifiInfo.getBSSID(), wifiManager.getDhcpInfo().gateway);
				setSsidToConnect(ssid);				
				ret = AttemptResult.ALREADY_CONNECTED;
			} else {
				WifiConfiguration saved = getSavedWifiConfig(wifiManager, ssid);
				if (saved != null) {
					// Reuses a saved config only when the caller gave no password and the config
					// holds a key. If scan results now show the SSID as open, the secured entry is
					// removed and an open one is added instead, provided connectIfOpenNetwork
					// allows it.
					if (password == null && saved.preSharedKey != null) {
						if (isOpenWifiNetwork(wifiManager, ssid)) {
							if (!connectIfOpenNetwork) {
								FSLog.d("(wifi) Not connecting to " + ssid + ", open net!");
								return AttemptResult.SECURITY_ERROR;
							}
							wifiManager.removeNetwork(saved.networkId);
							if (connectToWifi(wifiManager, ssid)) {
								FSLog.d("(wifi) Successfully connected to " + ssid + ", open net with saved config.");
								setSsidToConnect(ssid);
								ret = AttemptResult.SUCCESS;
							} else {
								FSLog.d("(wifi) Failed to connected to " + ssid + ", open net with saved config.");
								ret = AttemptResult.ERROR;
							}
						} else {
							if (connectToWifi(wifiManager, saved)) {
								FSLog.d("(wifi) Successfully connected to " + ssid + " with saved config.");
								setSsidToConnect(ssid);
								ret = AttemptResult.SUCCESS;
							} else {
								FSLog.d("(wifi) Failed to connect to " + ssid + " with saved config.");
								ret = AttemptResult.ERROR;
							}
						}
						// This branch returns here, so the generic add-network paths below run
						// only when nothing was saved or the saved entry was removed.
						return ret;
					} else {
						// A new password, or a saved entry without a key, discards the saved
						// config so that a fresh one is built below.
						wifiManager.removeNetwork(saved.networkId);
					}
				}

				// Openness comes from the latest scan results. An SSID that is not in them counts
				// as secured and falls through to the password branches.
				if (isOpenWifiNetwork(wifiManager, ssid)) {
					if (!connectIfOpenNetwork) {
						FSLog.d("(wifi) Not connecting to " + ssid + ", open net!");
						ret = AttemptResult.SECURITY_ERROR;
					} else if (connectToWifi(wifiManager, ssid)) {
						FSLog.d("(wifi) Successfully connected to " + ssid + ", open net!");
						setSsidToConnect(ssid);
						ret = AttemptResult.SUCCESS;
					} else {
						FSLog.d("(wifi) Failed to connected to " + ssid + ", open net!");
						ret = AttemptResult.ERROR;
					}
				} else if (password != null) {
					if (connectToWifi(wifiManager, ssid, password)) {
						FSLog.d("(wifi) Successfully connected to " + ssid + ", secure net!");
						setSsidToConnect(ssid);
						ret = AttemptResult.SUCCESS;
					} else {
						FSLog.d("(wifi) Failed to connected to " + ssid + ", secure net!");
						ret = AttemptResult.ERROR;
					}
				} else {
					// Try an empty password
					if (connectToWifi(wifiManager, ssid, "")) {
						FSLog.d("(wifi) Successfully connected to " + ssid + ", secure net!");
						setSsidToConnect(ssid);
						ret = AttemptResult.SUCCESS;
					} else {
						FSLog.d("(wifi) Failed to connected to " + ssid + ", secure net!");
						ret = AttemptResult.AUTHENTICATION_ERROR;
					}
				}
			}
		}
		return ret;
	}

	/** 
	 * Disables Wi-Fi
	 */
	public synchronized AttemptResult disableWifi(Context context) {
		// Sets DISCONNECTING without notifying listeners. resume then skips its status check, and
		// the later DISCONNECTED broadcast or onTimeout moves the state to DISCONNECTED and
		// notifies listeners.
		FSLog.d("(disableWifi)");
		AttemptResult ret = AttemptResult.ERROR;
		
		WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		if (!wifiManager.setWifiEnabled(false)) {
			ret = AttemptResult.ERROR;
		} else {
			setState(State.DISCONNECTING);
			setLastWifiInfo(null);
			FSLog.d("(disableWifi) successful.");
			ret = AttemptResult.SUCCESS;
		}
		return ret;
	}

	public synchronized AttemptResult disconnect(Context context) {
		// Calls onDisconnected directly so listeners hear about it at once. When the system
		// broadcast arrives later, the state is already DISCONNECTED, which onDisconnected
		// ignores, so no second notification follows.
		FSLog.d("(disconnect)");
		AttemptResult ret = AttemptResult.ERROR;
		WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		if (!wifiManager.disconnect()) {
			ret = AttemptResult.ERROR;
		} else {
			onDisconnected(context);
			FSLog.d("disconnect() successful.");
			ret = AttemptResult.SUCCESS;
		}
		return ret;
	}

	/**
	 * Polls up to 10 times at 500 ms intervals, reissuing setWifiEnabled each round, so it can
	 * block about 5 s while holding the instance lock. For example, if Wi-Fi reports enabled on
	 * the third check, it returns true after about 1 s. If the tenth check still fails, it returns
	 * false even if Wi-Fi comes on during the last sleep.
	 */
	public synchronized boolean enableWifi(Context context) {
		FSLog.d("enableWifi");
		WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		
		boolean ret = false;
		for (int i = 0; i < 10; i++) {
			if (wifiManager.isWifiEnabled()) {
				ret = true;
				break;
			}
			wifiManager.setWifiEnabled(true);
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
			}
		}
		return ret;
	}

	/**
	 * Skips the reconnect and returns true when already on the saved SSID; both sides are compared
	 * as raw, normally quoted strings. Otherwise it disconnects, enables the saved network
	 * exclusively and returns the reconnect result.
	 */
	private boolean connectToWifi(WifiManager wifiManager, WifiConfiguration saved) {
		boolean ret = true;
		WifiInfo wifiInfo = getConnectedWifiInfo(wifiManager);
		if (wifiInfo == null || !wifiInfo.getSSID().equals(saved.SSID)) {
			wifiManager.disconnect();
			wifiManager.enableNetwork(saved.networkId, true);
			ret = wifiManager.reconnect();	
		}
		return ret;
	}

	/**
	 * Disconnects first, even if adding the config then fails. The SSID is wrapped in quotes as
	 * WifiConfiguration expects for text names, and key management NONE marks the network as open.
	 * Returns false when addNetwork gives a negative id or enableNetwork fails; saveConfiguration
	 * runs only on success.
	 */
	private boolean connectToWifi(WifiManager wifiManager, String SSID) {
		boolean ret = true;
		wifiManager.disconnect();
		WifiConfiguration config = new WifiConfiguration();
		config.SSID = "\"" + SSID + "\"";
		config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		int networkID = -1;
		networkID = wifiManager.addNetwork(config);
		
		if (networkID >= 0){
			if(wifiManager.enableNetwork(networkID, true)) {
				wifiManager.saveConfiguration();
				return ret;
			}
		} else {
			FSLog.d("(wifi)Failed to add new network config!");
		}
		
		return false;
	}

	/**
	 * Builds a WPA2-PSK entry (RSN with TKIP or CCMP) with a quoted passphrase and priority 100,
	 * then enables it exclusively and persists it. The result follows the same rules as the open
	 * variant.
	 */
	private boolean connectToWifi(WifiManager wifiManager, String SSID, String password) {
		boolean ret = true;
		wifiManager.disconnect();
		WifiConfiguration config = new WifiConfiguration();
		config.SSID = "\"" + SSID + "\"";
		config.preSharedKey = "\"" + password + "\"";
		
	    config.status = WifiConfiguration.Status.ENABLED;
	    config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
	    config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
	    config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
	    config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
	    config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
	    config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
	    
	    config.priority = 100;
	    
		int networkID = -1;
		networkID = wifiManager.addNetwork(config);
		
		if (networkID >= 0){
			//Try to disable the current network and start the new network.
	    	if(wifiManager.enableNetwork(networkID, true)) {
    			wifiManager.saveConfiguration();
    			return ret;
	    	}
		} else {
			FSLog.d("(wifi)Failed to add new network config!");
		}
		
		return false;
	}

	/**
	 * Gets WiFi state
	 * 
	 * @param context Application context
	 * @return WifiSetting object containing the current WiFi connection settings
	 */
	public final WifiSetting getWifiSetting(Context context) {
		// Takes a snapshot used later by restoreWifiSetting. When Wi-Fi is off, or on but without
		// a usable link, networkId is -1 and the SSID and BSSID are null.
		WifiSetting ret;
		WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		if (wifiManager.isWifiEnabled()) {
			WifiInfo wifiInfo = getConnectedWifiInfo(wifiManager);
			if (wifiInfo != null) {
				ret = new WifiSetting(true, wifiInfo.getNetworkId(), wifiInfo.getSSID(), wifiInfo.getBSSID());
			} else {
				ret = new WifiSetting(true, -1, null, null);
			}
		} else {
			ret = new WifiSetting(false, -1, null, null);
		}

		return ret;
	}
	
	/**
	 * Immutable snapshot of the Wi-Fi state. toString and fromString convert it to and from a
	 * comma-separated form, with null text fields written as empty strings.
	 */
	public static class WifiSetting {
		final boolean enabled;
		final int networkId;
		final String ssid;
		final String bssid;
	
		public WifiSetting(boolean enabled, int networkId, String ssid, String bssid) {
			this.enabled = enabled;
			this.networkId = networkId;
			this.ssid = ssid;
			this.bssid = bssid;
		}
		
		/**
		 * Parses the toString form. For example, "true,3,," splits into ["true","3"] because
		 * String.split drops trailing empty strings, so length 2 yields a null SSID and BSSID. An
		 * empty string returns null. A null argument throws, because isEmpty is called on it.
		 */
		public static final WifiSetting fromString(String connectionString) {
			WifiSetting ret = null;
			if(! connectionString.isEmpty()) {
				String[] tokens = connectionString.split(",");
				
				// parseBoolean yields false for any text other than "true", ignoring case. A
				// missing or non-numeric second token throws instead of returning null.
				boolean enabled = Boolean.parseBoolean(tokens[0]);
				int networkId = Integer.parseInt(tokens[1]);
				String ssid = tokens.length >= 3 && ! tokens[2].isEmpty() ? tokens[2] : null;
				String bssid = tokens.length >= 4 && ! tokens[3].isEmpty() ? tokens[3] : null;
				
				ret = new WifiSetting(enabled, networkId, ssid, bssid);
			}
			return ret;
		}

		/**
		 * @return true if WiFi is enabled in the current WiFi connection settings
		 */
		public boolean isEnabled() { return enabled; }
		
		/**
		 * @return the network ID of the WiFi network that is connected in the
		 * current WiFi connection settings, otherwise, -1
		 */
		public int getNetworkId() { return networkId; }
		
		/**
		 * @return the SSID of the WiFi network that is connected in the current 
		 * WiFi connection settings, otherwise, null
		 */
		public String getSsid() { return ssid; }
		
		public String getBssid() { return bssid; }
		
		@Override
		public String toString() {
			// Writes the form fromString reads. For example, new WifiSetting(false, -1, null,
			// null) becomes "false,-1,,".
			return String.format("%s,%d,%s,%s", enabled ? "true" : "false", networkId, (ssid != null) ? ssid : "", (bssid != null) ? bssid : "");
		}
	}
	
	/**
	 * Unregisters the connection receiver only when it was registered on this same context, then
	 * stops any scan registered on it through cancel. Calling pause with a different context
	 * leaves the earlier registration in place.
	 */
	public void pause(Context context) {
		FSLog.d("Paused. context:" + context.getClass().getName());

		if (mLastNetworkContext != null && mLastNetworkContext.get() == context) {
			context.unregisterReceiver(mNetworkConnReceiver);
			mLastNetworkContext = null;
		}
		cancel(context);
	}
	
	/**
	 * Checks if network connection is OK.
	 * @return true if connected, false on any error.
	 */
	public boolean isNetworkAvailable() {
		// Reflects only the state tracked from broadcasts; it does not query the system.
		return getState() == State.CONNECTED;
	}

	/**
	 * Removing from the list inside a for-each loop is valid here only because the loop breaks
	 * right after the removal. Cleared references are left for the notify methods to prune.
	 */
	public void removeListener(Listener listener) {
		for (WeakReference<Listener> listenerReference : mListeners) {
			if (listenerReference.get() == listener) {
				mListeners.remove(listenerReference);
				break;
			}
		}
	}

	/**
	 * Restores WiFi state. If WiFi was disabled, disables it again. If WiFi was connected
	 * to a network, reconnects to that network.
	 * @param wifiSetting WifiSetting object containing original WiFi settings to be restored
	 * @return result of restoring WiFi state
	 */
	public AttemptResult restoreWifiSetting(Context context, WifiSetting wifiSetting) {
		// Undoes a connect by reapplying a saved WifiSetting. A null setting counts as success
		// with nothing done. The method is not synchronized, but disableWifi, which it may call,
		// is.
		AttemptResult ret = AttemptResult.SUCCESS;

		if (wifiSetting == null) {
			// Nothing to restore
			ret = AttemptResult.SUCCESS;
		} else {
			WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);

			WifiInfo wifiInfo = getConnectedWifiInfo(wifiManager);
			// When Wi-Fi was off, the result is disableWifi's. The poll below waits up to about 5
			// s for the DISABLED state but does not change the result.
			if (! wifiSetting.isEnabled()) {
				// WiFi originally disabled
				
				ret = disableWifi(context);

				for (int i = 0; i < 10; i++) {
					FSLog.d(wifiManager.getWifiState());
					if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_DISABLED) {
						break;
					}
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
					}
				}
			} else {
				boolean ba = false;
				// If the current BSSID still equals the saved one, nothing is done. Otherwise the
				// saved network id is enabled exclusively. A networkId of -1 means no network was
				// connected, so the current link is dropped instead.
				if (wifiSetting.getNetworkId() != -1) {
					if((wifiInfo != null) && (wifiSetting.getBssid().equals(wifiInfo.getBSSID()))) {
						// Current BSSID = original BSSID
						ba = true;
						
					} else {
						// Reconnect to original WiFi network
						ba = wifiManager.enableNetwork(wifiSetting.getNetworkId(), true);
					}
				} else {
					// WiFi was originally disconnected
					ba = wifiManager.disconnect();
				}
				ret = ba ? AttemptResult.SUCCESS : AttemptResult.ERROR; 
			}
		}
		return ret;
	}

	/**
	 * Registers all four actions on the same receiver, but only while no live context is recorded,
	 * so repeated resumes do not register twice. It then reads the current link and calls
	 * onConnected or onDisconnected, so listeners learn the state without waiting for a broadcast.
	 * A pending disableWifi, shown by DISCONNECTING, is left for its broadcast to finish.
	 */
	public void resume(Context context) {
		FSLog.d("Resumed. context:" + context.getClass().getName());
		if (mLastNetworkContext == null || mLastNetworkContext.get() == null){
			IntentFilter filterNetwork1 = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
			filterNetwork1.setPriority(1000);
			context.registerReceiver(mNetworkConnReceiver, filterNetwork1);

			IntentFilter filterNetwork2 = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
			filterNetwork2.setPriority(1000);
			context.registerReceiver(mNetworkConnReceiver, filterNetwork2);

			IntentFilter filterNetwork3 = new IntentFilter(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
			filterNetwork3.setPriority(1000);
			context.registerReceiver(mNetworkConnReceiver, filterNetwork3);
			
			IntentFilter filterNetwork4 = new IntentFilter(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
			filterNetwork4.setPriority(1000);
			context.registerReceiver(mNetworkConnReceiver, filterNetwork4);
			mLastNetworkContext = new WeakReference<Context>(context);
		}
		
		// initial connect status
		if (mState != State.DISCONNECTING) {
			WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = getConnectedWifiInfo(wifiManager);
			if (wifiInfo == null) {
				onDisconnected(context);
			}
			else {
				onConnected(context, wifiInfo, wifiManager.getDhcpInfo());
			}
		}
	}
	
	/**
	 * Starts asynchronous scan for wireless networks. Starts listening for Wi-Fi scan results. Tries to try
	 * maximum number of times if it fails to start scan.
	 * @param context Application context
	 */
	public synchronized AttemptResult startScan(Context context) {
		// Retries startScan up to 10 times at 500 ms intervals, about 5 s at worst, while holding
		// the instance lock. The results receiver is registered only after a scan starts, and only
		// when none is registered for a live context. onScanResultAvailable unregisters it again
		// when the results arrive.
		FSLog.d("++BEGIN++");
		WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);

		for (int i = 0; i < 10; i++) {
			// return true if the scan succeeded, otherwise return false.
			if (!wifiManager.startScan()) {
				FSLog.d("++RETRY++ ERROR");
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
				}
				continue;
			}
			
			// Register Wi-Fi scan receiver for this scan
			if (mLastScanContext == null || mLastScanContext.get() == null) {
				context.registerReceiver(mNetworkScanReceiver, 
						new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
				mLastScanContext = new WeakReference<Context>(context);				
			}
			
			FSLog.d("++END++ SUCCESS");
			return AttemptResult.SUCCESS;
		}
		
		FSLog.d("++END++ ERROR");
		return AttemptResult.ERROR;
	}
	
	public AttemptResult startForceScan(Context context) {
		// Turns Wi-Fi off and back on before scanning, so disableWifi leaves the state at
		// DISCONNECTING. Each wait below polls up to 10 times at 500 ms intervals, and startScan
		// runs even if the ENABLED state was never seen.
		disableWifi(context);

		WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		for (int i = 0; i < 10; i++) {
			FSLog.d(wifiManager.getWifiState());
			if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_DISABLED) {
				break;
			}
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
			}
		}

		FSLog.d("enableWifi");
		wifiManager.setWifiEnabled(true);

		for (int i = 0; i < 10; i++) {
			FSLog.d(wifiManager.getWifiState());
			if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
				break;
			}
			else if (wifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLING) {
				// Retry setWifiEnabled unless Wi-Fi is already being enabled
				wifiManager.setWifiEnabled(true);
			}
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
			}
		}
		
		return startScan(context);
	}

	/**
	 * Stops listening for Wi-Fi scan results.
	 * @param context
	 */
	public synchronized void stopScan(Context context) {
		FSLog.d();

		// The identity check means a different context leaves the receiver registered and
		// mLastScanContext unchanged.
		if (mLastScanContext != null && mLastScanContext.get() == context) {
			context.unregisterReceiver(mNetworkScanReceiver);
			mLastScanContext = null;
		}
	}

	public static boolean hasMobileNetwork(Context context)
	{
		// True only when there is a phone radio and the SIM reports SIM_STATE_READY. A phone
		// without a ready SIM returns false.
		TelephonyManager telManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		FSLog.d("Telephone status check: " + telManager.getPhoneType());
		if (telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			FSLog.d("Detected a phone (or at least something phone like)");
			if (telManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
				FSLog.d("And it's sim card is ready!");
				return true;
			}
		}
		
		return false;
	}

	private WifiInfo getLastWifiInfo() {
		return mLastWifiInfo;
	}

	private void setLastWifiInfo(WifiInfo info) {
		mLastWifiInfo = info;
	}

	/**
	 * All state transitions pass through here and are logged with the old and new value.
	 */
	private synchronized void setState(State nextState) {
		FSLog.d("setState: current=" + mState + " next=" + nextState);
		mState = nextState;
	}

	private State getState() {
		return mState;
	}
	
	private void setSsidToConnect(String ssid) {
		mSsidToConnect = ssid;
	}
	
	private String getSsidToConnect() {
		return mSsidToConnect;
	}
	
	private void setNetworkDetailedState(NetworkInfo.DetailedState detailedState) {
		mNetworkDetailedState = detailedState;
	}
	
	private NetworkInfo.DetailedState getNetworkDetailedState() {
		return mNetworkDetailedState;
	}
		
	/**
	 * Returns DISCONNECTION_TIMEOUT, so overriding the length means changing only this method.
	 */
	private long getDisconnectionTimeoutLength() {
		return DISCONNECTION_TIMEOUT;
	}
	
	/**
	 * The callback interface for FSNetworkStateManager class
	 */
	public interface Listener {
		/**
		 * Notifies out that the scanning is complete.
		 * 
		 * @param networkInfo a list containing <code>ScanResult</code> objects for each discovered network
		 */
		public void onScanComplete(List<ScanResult> networkInfo);
		
		public void onScanError(AttemptResult code);
		
		/**
		 * Notifies that connection has been restored.
		 * @param ssid 
		 */
		@Deprecated
		public void onConnectionRestored(String ssid, String bssid, int ipAddress);

		/**
		 * The <code>onConnected</code> method notifies that the WLAN / console network connection has gone up.
		 */
		public void onConnected(String ssid, String bssid, int ipAddress);
		
		/**
		 * The <code>onDisconnected</code> method notifies that the WLAN / console network connection has gone down
		 * without forewarning.
		 */
		public void onDisconnected();
		
		/**
		 * The <code>onConnectionError</code> method notify that the error code
		 * 
		 * @param code reason of the connection error
		 */
		public void onConnectionError(String ssid, AttemptResult code);
		
		/**
		 * The <code>onConnectionLost</code> method notifies that the WLAN / console network connection has gone down.
		 */
		@Deprecated
		public void onConnectionLost();
		
		/**
		 * The <code>onConnectionChanged</code> method notifies that connected network has changed.
		 * @param ssid
		 * @param bssid
		 * @param ipAddress
		 */
		@Deprecated
		public void onConnectionChanged(String ssid, String bssid, int ipAddress);
		
	};

	/**
	 * Updated only through onDetailedStateChanged, which writes it when the value differs.
	 */
	private NetworkInfo.DetailedState mNetworkDetailedState;

	/**
	 * Lower-case, colon-separated address prefixes. isFlashAirBssid matches them with startsWith,
	 * which is case-sensitive.
	 */
	private static final String[] mFlashAirBssidPrefixes = {
		"00:0b:5d",
		"00:e0:00",
		"00:00:39",
		"e8:e0:b7",
		"b8:6b:23"
	};
	
	
	/**
	 * This method compares two SSIDs and returns true if they are both belong to the same network. The params
	 * that is passed in can contain qutoes("") or not. The method will take care of this before doing the compare.
	 */
	static public boolean isSsidMatched(String ssid1, String ssid2) {
		// Wraps either value in quotes unless it already has them, so for example "Cam" and
		// "\"Cam\"" both become "\"Cam\"" and match. Either value being null gives false. The
		// comparison is case-sensitive.
		if (ssid1 == null || ssid2 == null) {
			return false;
		}
		
		if (ssid1.startsWith("\"") && ssid1.endsWith("\"")) { 
			// there is quotes in ssid1
		} else {
			ssid1 = "\"" + ssid1 + "\"";
		}

		if (ssid2.startsWith("\"") && ssid2.endsWith("\"")) {
			// there is quotes in ssid2
		} else {
			ssid2 = "\"" + ssid2 + "\"";
		}

		return ssid1.equals(ssid2);
	}

	static private String removeQuotations(String ssid) {
		// Strips one pair of surrounding quotes, for example "\"Cam\"" becomes "Cam". Unquoted
		// text and null pass through unchanged.
		Pattern pattern = Pattern.compile("^\"(.*)\"$");
		if (ssid != null) {
			Matcher matcher = pattern.matcher(ssid);
			if (matcher.find()) {
				ssid = matcher.group(1);
			}
		}
		return ssid;
	}
	/**
	 * Checks if the given BSSID belongs to FlashAir.
	 * 
	 * @param bssid
	 * @return
	 */
	static public boolean isFlashAirBssid(String bssid) {
		// True when the address starts with any entry in mFlashAirBssidPrefixes. A null address
		// throws. An upper-case address does not match the lower-case prefixes.
		boolean ret = false;
		for(String prefix : mFlashAirBssidPrefixes) {
			if (bssid.startsWith(prefix)) {
				ret = true;
				break;
			}
		}
		return ret;
	}
	
	/**
	 * mSsidToConnect is only set after connect() has handed a network to the system, so it can be
	 * null here, and then nothing is reported. With WifiInfo present, an error is reported only when the current SSID is empty,
	 * is the literal "0x", or matches the target. Errors while on another network are ignored.
	 */
	protected synchronized void onAuthenticationError(Context context, WifiInfo wifiInfo) {
		
		if (mSsidToConnect == null) {
			return;
		}
		if (wifiInfo == null) {
			// The only thing we can do here is rely on the authentication error which can have an earlier
			// detection.
			notifyConnectionError(mSsidToConnect, AttemptResult.AUTHENTICATION_ERROR);
		}
		else if (wifiInfo.getSSID().isEmpty() || wifiInfo.getSSID().equals("0x") || isSsidMatched(wifiInfo.getSSID(), mSsidToConnect)) {
			notifyConnectionError(mSsidToConnect, AttemptResult.AUTHENTICATION_ERROR);
		} 
	}
		
	protected synchronized void onConnected(final Context context, WifiInfo wifiInfo, DhcpInfo dhcpInfo) {
		// The third argument listeners receive is dhcpInfo.gateway, not the device address.
		FSLog.d("onConnected" + mState);
		
		// Ignore until a gateway has been assigned
		if (dhcpInfo.gateway == 0) {
			return;
		}

		// Both NETWORK_STATE_CHANGED and CONNECTIVITY_ACTION lead here, so in CONNECTED the
		// isEqual check turns repeated events for the same link into a single notification. From
		// DISCONNECTED or DISCONNECTING, listeners are always notified. From TEMP_DISCONNECTED,
		// the same link counts as restored and a different one as a new connection.
		switch (mState) {
		case CONNECTED:
			if (!isEqual(getLastWifiInfo(), wifiInfo)) {
				setLastWifiInfo(wifiInfo);
				setState(State.CONNECTED);

				notifyConnected(wifiInfo.getSSID(), wifiInfo.getBSSID(), dhcpInfo.gateway);
			}
			break;
			
		case DISCONNECTED:
		case DISCONNECTING:
			setLastWifiInfo(wifiInfo);
			setState(State.CONNECTED);
			notifyConnected(wifiInfo.getSSID(), wifiInfo.getBSSID(), dhcpInfo.gateway);
			break;

		case TEMP_DISCONNECTED:
			if (!isEqual(getLastWifiInfo(), wifiInfo)) {
				setLastWifiInfo(wifiInfo);
				setState(State.CONNECTED);
				
				notifyConnected(wifiInfo.getSSID(), wifiInfo.getBSSID(), dhcpInfo.gateway);
			} else {
				setLastWifiInfo(wifiInfo);
				setState(State.CONNECTED);
				
				notifyConnectionRestored(wifiInfo.getSSID(), wifiInfo.getBSSID(), dhcpInfo.gateway);
			}
			break;
		}
	}
	
	protected synchronized void onConnecting(final Context context) {
	}

	protected synchronized void onDetailedStateChanged(NetworkInfo.DetailedState detailedState) {
		FSLog.d("onDetailedStateChanged");
		
		// Compares by identity, which is enough for enum constants.
		if (getNetworkDetailedState() != detailedState) {
			setNetworkDetailedState(detailedState);			
		}
	}
	
	protected synchronized void onDisconnecting(final Context context) {
	}
	
	/**
	 * There is no DISCONNECTED case, so repeated disconnect events notify listeners once. For
	 * example, disconnect() notifies, then the system broadcast finds DISCONNECTED and returns.
	 */
	protected synchronized void onDisconnected(final Context context) {
		FSLog.d("onDisconnected");
		switch (mState) {
		case DISCONNECTING:
		case TEMP_DISCONNECTED:
			setState(State.DISCONNECTED);
			setLastWifiInfo(null);
			notifyDisconnected();
			break;

		case CONNECTED:
			setState(State.DISCONNECTED);
			setLastWifiInfo(null);
			notifyDisconnected();
			break;

		}
	}
	
	protected synchronized void onScanResultAvailable(Context context, List<ScanResult> networkInfo) {
		FSLog.d("onScanResultAvailable");
		// Stop listening once the results have arrived
		stopScan(context);
		notifyScanComplete(networkInfo);
	}

	/**
	 * Finishes only the pending states TEMP_DISCONNECTED and DISCONNECTING. Other states are left
	 * as they are.
	 */
	protected synchronized void onTimeout(Context context) {
		FSLog.d("onTimeout");
		switch (mState) {
		case TEMP_DISCONNECTED:
		case DISCONNECTING:
			setState(State.DISCONNECTED);
			setLastWifiInfo(null);
			notifyDisconnected();
			break;
		}
	}
	
	/**
	 * The first scan entry whose SSID matches decides the answer. Empty capabilities or exactly
	 * "[ESS]" mean open, while for example "[WPA2-PSK-CCMP][ESS]" means secured. No match, or null
	 * scan results, give false.
	 */
	private static boolean isOpenWifiNetwork(WifiManager wifiManager, String ssid) {
		boolean ret = false;
	
		List<ScanResult> scanResults = wifiManager.getScanResults();
		if (scanResults != null) {
			for(ScanResult scanResult : scanResults) {
				if (isSsidMatched(ssid, scanResult.SSID)) {
					FSLog.d("(wifiIsOpenNetwork) ssid:" + ssid + ", capabilities:" + scanResult.capabilities);
					if (scanResult.capabilities.length() == 0 || "[ESS]".equals(scanResult.capabilities)) {
						ret = true;
					}
					break;
				}
			}
		}
		return ret;
	}
	
	/**
	 * Returns a network id for the SSID, -2 when the network is open and connectIfOpenNetwork is
	 * false, or -1 on failure. A saved entry is kept only when no password is given, the network
	 * is not open and the entry has a key; otherwise it is replaced. When nothing was saved and
	 * saveConfiguration is true, the id is read back from the saved list after persisting.
	 */
	private static int getNetworkId(WifiManager wifiManager, String ssid, String password, boolean connectIfOpenNetwork, boolean saveConfiguration) {
		int ret = -1;
		WifiConfiguration saved = getSavedWifiConfig(wifiManager, ssid);
		if (saved != null) {
			if (password == null) {
				if (isOpenWifiNetwork(wifiManager, ssid)) {
					wifiManager.removeNetwork(saved.networkId);
					ret = addNetwork(wifiManager, ssid);
				} else if (saved.preSharedKey == null) {
					wifiManager.removeNetwork(saved.networkId);
					ret = addNetwork(wifiManager, ssid, "");
				} else {
					ret = saved.networkId;
				}
			} else {
				wifiManager.removeNetwork(saved.networkId);
				ret = addNetwork(wifiManager, ssid, password); 
			}
		} else {
			if (isOpenWifiNetwork(wifiManager, ssid)) {
				if (connectIfOpenNetwork) {
					ret = addNetwork(wifiManager, ssid);
				} else {
					return -2;
				}
			} else if (password != null) {
				ret = addNetwork(wifiManager, ssid, password);
			}
			
			if (saveConfiguration) {
				wifiManager.saveConfiguration();
				saved = getSavedWifiConfig(wifiManager, ssid);
				if (saved == null) {
					ret = -1;
				} else {
					ret = saved.networkId;
				}
			}
		}
		return ret;
	}
	
	/**
	 * Key management NONE makes this an open network. The protocol and cipher bits are set widely
	 * so the entry accepts whatever the access point advertises. Returns WifiManager's id, which
	 * is negative on failure.
	 */
	private static int addNetwork(WifiManager wifiManager, String ssid) {
		WifiConfiguration wifi = new WifiConfiguration();
		wifi.SSID = "\"" + ssid + "\"";
		wifi.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		
		wifi.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
		wifi.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
		wifi.allowedAuthAlgorithms.clear();
		wifi.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
		wifi.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
		wifi.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
		wifi.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
		wifi.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
		wifi.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
		return wifiManager.addNetwork(wifi);
	}
	
	private static int addNetwork(WifiManager wifiManager, String ssid, String password) {
		int ret = -1;
		// A null password becomes an empty quoted key, so the entry is still added as WPA-PSK.
		if (password == null) {
			password = "";
		}
		
		WifiConfiguration wifi = new WifiConfiguration();
		wifi.SSID = "\"" + ssid + "\"";
		wifi.preSharedKey = "\"" + password + "\"";
			
	    wifi.status = WifiConfiguration.Status.ENABLED;
	    wifi.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
	    wifi.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
	    
		wifi.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
		wifi.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);	    
	    
	    wifi.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
	    wifi.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
	    wifi.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
	    wifi.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
		wifi.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
	    
	    wifi.priority = 100;
		ret = wifiManager.addNetwork(wifi);
		
		return ret;
	}
	
	static private WifiInfo getConnectedWifiInfo(WifiManager wifiManager) {
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		// The central gate for a "usable link". WifiInfo is returned only with a BSSID, a
		// COMPLETED supplicant and a nonzero IP address, so an association still getting its
		// address counts as not connected.
		if (wifiInfo == null || wifiInfo.getBSSID() == null || wifiInfo.getSupplicantState() != SupplicantState.COMPLETED || wifiInfo.getIpAddress() == 0) {
			wifiInfo = null;
		}
		
		return wifiInfo;
	}
	
	private static WifiConfiguration getSavedWifiConfig(WifiManager wifiManager, String ssid) {
		FSLog.d("(wifi) Checking if the selected network is a saved network.");
		WifiConfiguration ret = null;
		// Returns the first configured network whose SSID matches, ignoring quotes, or null when
		// none matches or the list is null.
		List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();

		if(list != null){
			for(WifiConfiguration i : list){
				if(isSsidMatched(ssid, i.SSID)) {
					FSLog.d("(wifi) Found a matched SSID! Network is saved.");
					ret = i;
					break;
				}
			}
		}
		
		return ret;
	}
	
	public static String getDeviceBssid() {
		String ret = null;
		// Formats the MAC address from the last reported WifiInfo. Returns null when no connection
		// is being tracked.
		WifiInfo wifiInfo = INSTANCE.getLastWifiInfo();
		if (wifiInfo != null) ret = FSTextUtility.formatBssidToHexStyle(wifiInfo.getMacAddress());
		return ret;
	}
	
	private static boolean isEqual(WifiInfo wifiInfoA, WifiInfo wifiInfoB) {
		// A null on either side counts as different, so the first connection after a reset always
		// notifies. Otherwise the IP address, SSID ignoring quotes and BSSID must all match.
		return wifiInfoA != null && wifiInfoB != null && (wifiInfoA.getIpAddress() == wifiInfoB.getIpAddress())
				&& isSsidMatched(wifiInfoA.getSSID(), wifiInfoB.getSSID())
				&& wifiInfoA.getBSSID().equals(wifiInfoB.getBSSID());
	}

	private List<WeakReference<Listener>> getListeners() {
		return mListeners;
	}
	
	/**
	 * Finds the listener method by name and by the runtime classes of the arguments, so it works
	 * only where the declared parameter types equal those classes, as with String and
	 * AttemptResult. Every argument must be non-null because getClass is called on it. Reflection
	 * failures are printed and the loop moves on to the next listener. Cleared references are
	 * removed as they are met.
	 */
	private <T> void notifyEvent(String name, T ... params) {
		Iterator<WeakReference<Listener>> i = getListeners().iterator();
		
		while(i.hasNext()) {
			WeakReference<Listener> listenerReference = i.next();
			Listener listener = listenerReference.get();
			if (listener != null) {
				ArrayList<Class<?>> classList = new ArrayList<Class<?>>();
		
				for (T param : params) {
					classList.add(param.getClass());
				}
				
				try {
					Method handler = listener.getClass().getMethod(name, (Class<?>[])classList.toArray(new Class[classList.size()]));
					handler.invoke(listener, params);
				} catch (IllegalAccessException e) {
					// This should never happen with public methods.
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					// This should never happen because parameters are derived from the same parameters that are
					// passed to the handler.
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				} catch (NoSuchMethodException e) {
					// This should happen only if Listener interface doesn't implement a handler method.
					e.printStackTrace();
				}
			} else {
				i.remove();
			}
			
		}
	}

	/**
	 * Calls listeners directly and passes the list object unchanged to each one.
	 */
	private void notifyScanComplete(List<ScanResult> ssidList) {
		FSLog.d("notifyScanComplete");
		Iterator<WeakReference<Listener>> i = getListeners().iterator();
		
		while(i.hasNext()) {
			WeakReference<Listener> listenerReference = i.next();
			Listener listener = listenerReference.get();
			if (listener != null) {
				listener.onScanComplete(ssidList);
			} else {
				i.remove();
			}
			
		}
	}
	
	@Deprecated
	private void notifyConnectionChanged(String ssid, String bssid, int ipAddress) {
		FSLog.d(String.format("notifyConnectionChanged BSSID:%s, IPAddress:%08x", bssid, ipAddress));
		// Strips the quotes WifiInfo puts around the SSID before delivery. The same applies in
		// notifyConnected and notifyConnectionRestored.
		ssid = removeQuotations(ssid);
		Iterator<WeakReference<Listener>> i = getListeners().iterator();
		
		while(i.hasNext()) {
			WeakReference<Listener> listenerReference = i.next();
			Listener listener = listenerReference.get();
			if (listener != null) {
				listener.onConnectionChanged(ssid, bssid, ipAddress);
			} else {
				i.remove();
			}
			
		}
	}		
	
	private void notifyConnected(String ssid, String bssid, int ipAddress) {
		// The third value is logged as eight hex digits. Callers pass the DHCP gateway address
		// here.
		FSLog.d(String.format("notifyConnected BSSID:%s, IPAddress:%08x", bssid, ipAddress));
		ssid = removeQuotations(ssid);
		Iterator<WeakReference<Listener>> i = getListeners().iterator();
		
		while(i.hasNext()) {
			WeakReference<Listener> listenerReference = i.next();
			Listener listener = listenerReference.get();
			if (listener != null) {
				listener.onConnected(ssid, bssid, ipAddress);
			} else {
				i.remove();
			}
			
		}
	}
		
	private void notifyConnectionError(String ssid, AttemptResult code) {
		FSLog.d("notifyConnectionError AttemptResult:" + code.toString());
		// Goes through notifyEvent, so the SSID and code must be non-null. mSsidToConnect is
		// checked as non-null before every call from onAuthenticationError.
		notifyEvent("onConnectionError", removeQuotations(ssid), code);
	}
		
	private void notifyConnectionLost() {
		FSLog.d("notifyConnectionLost");
		notifyEvent("onConnectionLost");
	}		
		
	private void notifyConnectionRestored(String ssid, String bssid, int ipAddress) {
		FSLog.d(String.format("notifyConnectionRestored BSSID:%s, IPAddress:%08x", bssid, ipAddress));
		ssid = removeQuotations(ssid);
		Iterator<WeakReference<Listener>> i = getListeners().iterator();
		
		while(i.hasNext()) {
			WeakReference<Listener> listenerReference = i.next();
			Listener listener = listenerReference.get();
			if (listener != null) {
				listener.onConnectionRestored(ssid, bssid, ipAddress);
			} else {
				i.remove();
			}
			
		}
	}		

	private void notifyDisconnected() {
		FSLog.d("notifyDisconnected");
		// Goes through notifyEvent with no arguments, which matches the no-argument
		// onDisconnected.
		notifyEvent("onDisconnected");
	}
	
	//--------------------------------------------------------------------------------


	protected void onNetworkSupplicantStateChanged(Context context, SupplicantState newState, int error) {
		FSLog.d(
				"(onNetworkSupplicantStateChanged)" +
				" newState:{" + newState + "}" +
				" error:{" + error + "}");
	}
	
	/**
	 * Called for SUPPLICANT_CONNECTION_CHANGE_ACTION; it only logs and changes no state.
	 */
	protected void onNetworkSupplicantConnectionChange(Context context, boolean supplicantConnected) {
		FSLog.d(
				"SUPPLICANT_CONNECTION_CHANGE_ACTION" +
				" supplicantConnected:{" + supplicantConnected + "}");
	}
	
	protected void onNetworkStateChange(Context context, String bssid, NetworkInfo networkInfo, WifiInfo wifiInfo) {
		FSLog.d(
				"(onNetworkStateChange)" +
				" BSSID:{" + bssid + "}" +
				" networkInfo:{" + networkInfo + "}" +
				" wifiInfo:{" + wifiInfo + "}");
	}
	
	protected void onNetworkConnectivity(Context context, int networkType, NetworkInfo networkInfo, NetworkInfo otherNetworkInfo) {
		FSLog.d(
				"EXTRA_NETWORK_TYPE" +
				" type:{" + networkTypeToString(networkType) + "}" +
				" networkInfo:{" + networkInfo + "}" +
				" otherInfo:{" + otherNetworkInfo + "}");
		
		// && binds tighter than ||, so this reads as "type is Wi-Fi, or a non-null active network
		// is Wi-Fi". It passes through the same getConnectedWifiInfo gate as
		// NETWORK_STATE_CHANGED, and onConnected drops duplicates.
		if (networkType == ConnectivityManager.TYPE_WIFI || networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
			WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = getConnectedWifiInfo(wifiManager);
			if (wifiInfo != null) {
				onConnected(context, wifiInfo, wifiManager.getDhcpInfo());
			}
		}
	}
	
	private static String networkTypeToString(int networkType) {
		// Gives labels for logging only. Values not listed, including the -1 used when the extra
		// is missing, produce "Unknown network type."
		String ret = "Unknown network type.";

		switch (networkType) {
		case ConnectivityManager.TYPE_BLUETOOTH:
			ret = "TYPE_BLUETOOTH";
			break;
		case ConnectivityManager.TYPE_DUMMY:
			ret = "TYPE_DUMMY";
			break;
		case ConnectivityManager.TYPE_ETHERNET:
			ret = "TYPE_ETHERNET";
			break;
		case ConnectivityManager.TYPE_MOBILE:
			ret = "TYPE_MOBILE";
			break;
		case ConnectivityManager.TYPE_MOBILE_DUN:
			ret = "TYPE_MOBILE_DUN";
			break;
		case ConnectivityManager.TYPE_MOBILE_HIPRI:
			ret = "TYPE_MOBILE_HIPRI";
			break;
		case ConnectivityManager.TYPE_MOBILE_MMS:
			ret = "TYPE_MOBILE_MMS";
			break;
		case ConnectivityManager.TYPE_MOBILE_SUPL:
			ret = "TYPE_MOBILE_SUPL";
			break;
		case ConnectivityManager.TYPE_WIFI:
			ret = "TYPE_WIFI";
			break;
		case ConnectivityManager.TYPE_WIMAX:
			ret = "TYPE_WIMAX";
			break;
		default:
			// ret => "Unknown network type."
			break;
		}

		return ret;
	}
}
