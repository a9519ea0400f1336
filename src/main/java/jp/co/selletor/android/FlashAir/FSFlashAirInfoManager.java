/*
 * A single enum instance sits between FSFlashAirInfoProxy and the one UI listener that is current.
 * Request methods forward to the proxy, turning int and enum arguments into decimal strings.
 * Getters that return values answer at once; void getters and setters only start work whose
 * results come back through onComplete, onError, onFlashAirConnectionChanged or onContentsChanged.
 * This enum receives those because it registers itself as the proxy listener. Each callback is
 * posted to the current activity's UI thread, which is held weakly under the shared uiLock. An
 * activity must call setActivity when it resumes and resetActivity when it pauses. While none is
 * set, results are silently dropped.
 */
package jp.co.selletor.android.FlashAir;

import android.app.Activity;
import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import jp.co.selletor.android.FlashAir.framework.FSFlashAirInfoProxy;
import jp.co.selletor.android.FlashAir.framework.FSFlashAirInfoProxyListener;
import jp.co.selletor.android.FlashAir.framework.FSFwCommon;
import jp.co.selletor.android.FlashAir.framework.FSRequestData;
import jp.co.selletor.android.FlashAir.utility.FSError;
import jp.co.selletor.android.FlashAir.utility.FSFlashAirConnectionState;
import jp.co.selletor.android.FlashAir.utility.FSLog;
import jp.co.selletor.android.FlashAir.utility.FSRequestType;

/**
 * Activityの管理を行うクラス
 *
 */
public enum FSFlashAirInfoManager implements FSFlashAirInfoManagerInterface, FSFlashAirInfoProxyListener {

    /**
     * The enum constant is the singleton. Its constructor runs once, on first use of INSTANCE.
     */
    INSTANCE;

    /**
     * The lock comes from FSResourceManager, so registration and dispatch here are serialized with
     * any other code that takes the same lock.
     */
    private static final Object uiLock = FSResourceManager.getUiLock();
    /**
     * Null, or a reference whose target has been collected, both mean there is no listener. The
     * listener must also be an Activity, because dispatch casts it to Activity to reach
     * runOnUiThread.
     */
    private static WeakReference<FSFlashAirInfoUiListener> currentActivity = null;

    FSFlashAirInfoManager() {
        // Makes this enum the proxy's listener, so every proxy result flows into the callbacks
        // below.
        FSFlashAirInfoProxy.setListener(this);
    }

    /**
     * 実行中のActivityをセットする。
     * @param activity 実行中のActivity
     */
    public void setActivity(FSFlashAirInfoUiListener activity) {
        synchronized (uiLock) {
            // Replaces any earlier registration, so only the most recent listener receives
            // callbacks.
            currentActivity = new WeakReference<FSFlashAirInfoUiListener>(activity);
        }
    }

    /**
     * 実行中のActivityをリセットする。
     */
    public void resetActivity() {
        synchronized (uiLock) {
            // Runnables already posted for connection changes, content changes and errors check
            // this again, and they return without calling anything when it is null.
            currentActivity = null;
        }
    }

    @Override
    @Deprecated
    public boolean isInternetAvailable() {
        // Always reports no Internet, whatever the network state.
        return false;
    }

    @Override
    public boolean isFlashAirAvailable() {
        FSLog.d();
        FSFlashAirConnectionState status = FSFlashAirInfoProxy.getFlashAirStatus();
        // Only CONNECTED counts as available; every other state returns false.
        if (status == FSFlashAirConnectionState.CONNECTED) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public FSFlashAirConnectionState getState() {
        return FSFlashAirInfoProxy.getFlashAirStatus();
    }

    /**
     * マスターコードの設定をする
     * @param mastercode 設定するマスターコード
     */
    @Override
    public void setMastercode(
            Context context,
            String mastercode,
            OnSetMastercodeListener listener) {
        FSFlashAirInfoProxy.setMastercode(context, mastercode, listener);
    }

    /**
     * マスターコードの設定をする
     * @param mastercode 設定するマスターコード
     */
    public void setMastercode(String mastercode) {
        // There is no context, and the no-op listener discards its own notifications. The current
        // UI listener can still be told through onSetMastercode when a SET_MASTER_CODE result
        // reaches onComplete.
        FSFlashAirInfoProxy.setMastercode(null, mastercode, new OnSetMastercodeListener() {

            @Override
            public void onError(FSError error) {
            }

            @Override
            public void onComplete(boolean isSuccessful) {
            }
        });
    }

    /**
     * マスターコードの削除をする
     * @param mastercode
     */
    @Override
    public void clearMastercode(String mastercode) {
        FSFlashAirInfoProxy.clearMasterCode(mastercode, "1");
    }

    @Override
    public void cancelAll() {
        FSFlashAirInfoProxy.cancelAll();
    }

    @Override
    public String getSsid() {
        return FSFlashAirInfoProxy.getSsid();
    }

    @Override
    public String getPassword() {
        return FSFlashAirInfoProxy.getWifiPassword();
    }

    @Override
    public String getVersion() {
        return FSFlashAirInfoProxy.getVersion();
    }

    @Override
    public int getAppMode() {
        return FSFlashAirInfoProxy.getWifiMode();
    }

    @Override
    public boolean isFirstSetup() {
        return FSFlashAirInfoProxy.isFirstSetup();
    }

    @Override
    public void getCid() {
        FSFlashAirInfoProxy.getCid();
    }

    /**
     * The result comes back as GET_SPACE in onComplete and is then passed to the listener's
     * onGetSpace.
     */
    @Override
    public void getSpace() {
        FSFlashAirInfoProxy.getSpace();
    }

    @Override
    public void getAutoTimeout() {
        FSFlashAirInfoProxy.getAutoTimeout();
    }

    @Override
    public String getBssid() {
        return FSFlashAirInfoProxy.getBssid();
    }

    @Override
    public boolean isPhotoShareEnabled() {
        return Boolean.valueOf(FSFlashAirInfoProxy.getPhotoShareModeStatus());
    }

    @Override
    public void getPhotoShareModeSsid() {
        FSFlashAirInfoProxy.getPhotoShareModeSsid();
    }

    @Override
    public void getBridgeSsid(String mastercode) {
        FSFlashAirInfoProxy.getBridgeSsid(mastercode);
    }

    @Override
    public void getBridgePassword(String mastercode) {
        FSFlashAirInfoProxy.getBridgePassword(mastercode);
    }

    @Override
    public void getBridgeSsidAndPassword(String mastercode) {
        FSFlashAirInfoProxy.getBridgeSsidAndPassword(mastercode);
    }

    @Override
    public String getMastercode() {
        // Always returns null, whatever mastercode was set.
        return null;
    }

    @Override
    public String getCurrentServerName() {
        return FSFlashAirInfoProxy.getCurrentServerName();
    }

    @Override
    public void getWebDavMode() {
        FSFlashAirInfoProxy.getWebDavMode();
    }

    @Override
    public void getTimezone() {
        FSFlashAirInfoProxy.getTimezone();
    }

    @Override
    public void setSsidAndPassword(String mastercode, String ssid, String password) {
        // The trailing false is the only difference from setSsidAndPasswordNoModify, which passes
        // true.
        FSFlashAirInfoProxy.setSsidAndPassword(mastercode, ssid, password, false);
    }

    @Override
    public void setSsidAndPasswordNoModify(String mastercode, String ssid, String password) {
        FSFlashAirInfoProxy.setSsidAndPassword(mastercode, ssid, password, true);
    }

    @Override
    public void setAppMode(String mastercode, int mode) {
        // The mode is sent as a decimal string; for example, 4 becomes "4".
        FSFlashAirInfoProxy.setAppMode(mastercode, Integer.valueOf(mode).toString());
    }

    @Override
    public void setAutoTimeout(String mastercode, int autoTimeout, int acceptFlag) {
        // Both ints are sent as decimal strings; for example, 30 and 1 become "30" and "1".
        FSFlashAirInfoProxy.setAutoTimeout(
                mastercode,
                String.valueOf(autoTimeout),
                String.valueOf(acceptFlag));
    }

    @Override
    public void enablePhotoShareMode(String ssid, int bp) {
        FSFlashAirInfoProxy.enablePhotoShareMode(ssid, String.valueOf(bp));
    }

    @Override
    public void disablePhotoShareMode() {
        FSFlashAirInfoProxy.disablePhotoShareMode();
    }

    @Override
    public void setCurrentServerName(String serverName) {
        FSFlashAirInfoProxy.setCurrentServerName(serverName);
    }

    @Override
    public void setBridgeSsidAndPassword(String mastercode, String ssid, String password) {
        FSFlashAirInfoProxy.setBridgeSsidAndPassword(mastercode, ssid, password);
    }

    @Override
    public void getControlImageKey() {
        // Calls the same proxy method as getCiPath but ignores its return value.
        FSFlashAirInfoProxy.getCiPath();
    }

    @SuppressWarnings("unchecked")
	@Override
    public <T> void onComplete(final boolean flg, final FSRequestType type, final T result) {
        // Passing a null owner and callback means the SET_MASTER_CODE case notifies only the UI
        // listener, not an extra listener.
        onComplete(flg, type, result, null, null);
    }

    @SuppressWarnings("unchecked")
	@Override
    public <T> void onComplete(
            final boolean flg,
            final FSRequestType type,
            final T result,
            final WeakReference<Object> ownerRef,
            final FSRequestData.Listener callback) {
        // The lock is held only while checking and posting. The runnable runs later on the UI
        // thread without the lock and reads currentActivity again. With no live listener, the
        // result is dropped.
        synchronized (uiLock) {
            if (currentActivity != null && currentActivity.get() != null) {
                ((Activity) currentActivity.get()).runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            // For each type, the result's runtime class must match its cast. A
                            // mismatch, or a missing map entry, throws inside this try and is
                            // reported through onError instead.
                            switch (type) {
                                case GET_PHOTO_SHARE_MODE_SSID:
                                    currentActivity.get().onGetPhotoShareModeSsid((String) result);
                                    break;

                                case ENABLE_PHOTO_SHARE_MODE:
                                    currentActivity.get().onEnablePhotoShareMode((Boolean) result);
                                    break;

                                case DISABLE_PHOTO_SHARE_MODE:
                                    currentActivity.get().onDisablePhotoShareMode((Boolean) result);
                                    break;

                                case GET_AUTO_TIMEOUT:
                                    currentActivity.get().onGetAutoTimeout((Integer) result);
                                    break;

                                case SET_AUTO_TIMEOUT:
                                    currentActivity.get().onSetAutoTimeout((Boolean) result);
                                    break;

                                case SET_APP_MODE:
                                    currentActivity.get().onSetAppMode((Boolean) result);
                                    break;

                                case SET_SSID_AND_PASSWORD:
                                    currentActivity.get().onSetSsidAndPassword((Boolean) result);
                                    break;

                                case GET_BRIDGE_SSID_AND_PASSWORD:
                                    // On failure (flg false), empty strings are passed and the map
                                    // is not read. On success, a key absent from the map yields
                                    // null.
                                    String ssid = "";
                                    String password = "";
                                    if (flg) {
                                        ssid = (String) ((HashMap<String, String>)result).get("BRGSSID");
                                        password = (String) ((HashMap<String, String>)result).get("BRGNETWORKKEY");
                                    }
                                    currentActivity.get().onGetBridgeSsidAndPassword(ssid, password);
                                    break;

                                case GET_BRIDGE_SSID:
                                    currentActivity.get().onGetBridgeSsid((String) result);
                                    break;

                                case GET_BRIDGE_PASSWORD:
                                    currentActivity.get().onGetBridgePassword((String) result);
                                    break;

                                case SET_BRIDGE_SSID_AND_PASSWORD:
                                    currentActivity.get().onSetBridgeSsidAndPassword((Boolean) result);
                                    break;

                                case SET_MASTER_CODE:
                                    currentActivity.get().onSetMastercode((Boolean) result);
                                    // The extra listener is notified only while its owner is still
                                    // reachable. The callback must be an OnSetMastercodeListener,
                                    // or the cast fails into the catch below.
                                    if (ownerRef != null && ownerRef.get() != null) {
                                        ((OnSetMastercodeListener) callback).onComplete((Boolean) result);
                                    }
                                    break;

                                case GET_SPACE:
                                    // Each map value must be a Long so it can unbox to long.
                                    // Unlike several other cases, flg is not checked, so a failed
                                    // request's result is read the same way.
                                    long total = (long) ((HashMap<String, Object>)result).get("TOTAL");
                                    long free = (long) ((HashMap<String, Object>)result).get("FREE");
                                    long sectorSize = (long) ((HashMap<String, Object>)result).get("SECTORSIZE");
                                    currentActivity.get().onGetSpace(total, free, sectorSize);
                                    break;

                                case GET_WEB_DAV_MODE:
                                    FSFwCommon.WebDavMode mode = null;
                                    // On failure, the listener receives null instead of a mode.
                                    if (flg) {
                                        mode = (FSFwCommon.WebDavMode) result;
                                    }
                                    currentActivity.get().onGetWebDavMode(mode);
                                    break;

                                case GET_TIME_ZONE:
                                    if (flg) {
                                        currentActivity.get().onGetTimezone((Integer)result);
                                    } else {
                                        // On failure, the listener receives -100 instead of a
                                        // value it read.
                                        currentActivity.get().onGetTimezone(-100);
                                    }
                                    break;

                                case SET_WEB_DAV_MODE_AND_TIMEZONE:
                                    currentActivity.get().onSetWebDavAndTimezone((Boolean) result);
                                    break;

                                case SET_WEB_DAV_MODE:

                                    currentActivity.get().onSetWebDavMode((Boolean) result);
                                    break;
                                case CLEAR_MASTERCODE:

                                    currentActivity.get().onClearMastercode((Boolean) result);
                                    break;

                                // Request types not listed here, including CID and control-image
                                // requests, are dropped without any notification.
                                default:
                                    break;
                            }
                        } catch (Exception e) {
                            FSLog.d(e);
                            // Wraps the exception with an empty message and sends it back through
                            // onError, which posts another runnable. The listener therefore sees
                            // the error after this one has finished.
                            onError(type, new FSError("", FSError.ErrorLevel.ERROR, e));
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onFlashAirConnectionChanged(final FSFlashAirConnectionState state) {
        synchronized (uiLock) {
            if (currentActivity != null && currentActivity.get() != null) {
                ((Activity) currentActivity.get()).runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // The listener may have been reset or collected between posting and
                        // running, so it is checked again here.
                        if (currentActivity == null || currentActivity.get() == null) {
                            return;
                        }
                        currentActivity.get().onFlashAirConnectionChanged(state);
                    }
                });
            }
        }
    }

    @Override
    public void onContentsChanged() {
        synchronized (uiLock) {
            if (currentActivity != null && currentActivity.get() != null) {
                ((Activity) currentActivity.get()).runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (currentActivity == null || currentActivity.get() == null) {
                            return;
                        }
                        currentActivity.get().onContentsChanged();
                    }
                });
            }
        }
    }

    @Override
    public void onError(FSRequestType type, final FSError error) {
        // A call with no request type is dropped before any UI work is posted.
        if (type == null) {
            // 引数がなにもセットされていなければ呼び出し不正なので何も実行しない。
            return;
        }

        final FSRequestType requestType = type;
        synchronized (uiLock) {
            if (currentActivity != null && currentActivity.get() != null) {
                ((Activity) currentActivity.get()).runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (requestType != null) {
                            switch (requestType) {
                            default:
                                break;
                            }
                        }
                        if (currentActivity == null || currentActivity.get() == null) {
                            return;
                        }
                        currentActivity.get().onError(requestType, error);
                    }
                });
            }
        }
    }

    @Override
    public void startAutoReload() {
        FSFlashAirInfoProxy.startAutoReload();
    }

    @Override
    public void stopAutoReload() {
        FSFlashAirInfoProxy.stopAutoReload();
    }

    @Override
    public void setWebDavModeAndTimezone(String mastercode, FSFwCommon.WebDavMode mode, int timezone) {
        FSFlashAirInfoProxy.setWebDavModeAndTimezone(
                    mastercode,
                    Integer.valueOf(mode.ordinal()).toString(),
                    Integer.valueOf(timezone).toString()
                );
    }

    @Override
    public void setWebDavMode(String mastercode, FSFwCommon.WebDavMode mode) {
        // As above, the ordinal is what is sent, so the constant order of WebDavMode matters.
        FSFlashAirInfoProxy.setWebDavMode(mastercode, Integer.valueOf(mode.ordinal()).toString());
    }

    @Override
    public boolean isSupported(FSRequestType type) {
        // Asks the proxy whether the connected device supports the given request type.
        return FSFlashAirInfoProxy.isSupport(type);
    }

	@Override
	public String getCiPath() {
		return FSFlashAirInfoProxy.getCiPath();
	}
}
