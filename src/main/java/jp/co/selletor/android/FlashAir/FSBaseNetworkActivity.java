/*
 * Base activity that walks the user through Wi-Fi scanning and connecting, either to a FlashAir
 * card or to an internet access point, using a chain of dialogs. No state field is kept. The
 * connection state is the usage code of whichever dialog currently holds the shared tag, and
 * getConnectionState reads it back. scanFlashAir or scanInternet shows a scanning dialog and
 * starts a scan; onScanComplete filters the results and either connects at once or offers a
 * choice. Each connect attempt then leads to a connecting dialog, a password prompt or an error
 * dialog, and that dialog's buttons rescan or cancel through FSNetworkStateManager.
 */
package jp.co.selletor.android.FlashAir;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.text.InputType;

import io.fabric.sdk.android.services.concurrency.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import jp.co.selletor.android.FlashAir.app.FSInputDialogFragment;
import jp.co.selletor.android.FlashAir.app.FSOptionDialogFragment;
import jp.co.selletor.android.FlashAir.app.FSProgressDialogFragment;
import jp.co.selletor.android.FlashAir.app.FSSimpleDialogFragment;
import jp.co.selletor.android.FlashAir.app.FSSimpleProgressDialogFragment;
import jp.co.selletor.android.FlashAir.app.FSUsageCodeSupport;
import jp.co.selletor.android.FlashAir.framework.FSFwCommon;
import jp.co.selletor.android.FlashAir.utility.FSError;
import jp.co.selletor.android.FlashAir.utility.FSFlashAirConnectionState;
import jp.co.selletor.android.FlashAir.utility.FSInternetConnectionManager;
import jp.co.selletor.android.FlashAir.utility.FSLog;
import jp.co.selletor.android.FlashAir.utility.FSNetworkStateManager;
import jp.co.selletor.android.FlashAir.utility.FSRequestType;
import jp.co.selletor.android.FlashAir.widget.FSAlertDialog;

/**
 * Implements the listener interfaces of both network managers and of every connection dialog, so
 * scan, connect and button events all come back here; each dialog handler dispatches on the usage
 * code the dialog was created with.
 */
public class FSBaseNetworkActivity extends ActionBarActivity
        implements FSNetworkStateManager.Listener, FSFlashAirInfoUiListener,
        FSInternetConnectionManager.Listener,
        FSSimpleProgressDialogFragment.Listener,
        FSSimpleDialogFragment.Listener, FSInputDialogFragment.Listener,
        FSOptionDialogFragment.Listener {

    /**
     * Timeout handed to the scanning dialog: 30 * 1000 = 30000 ms. When it expires,
     * onSimpleProgressDialogTimeout turns the scan state into its no-SSID error state.
     */
    public static final long SCANRESPONSE_TIMEOUT = 30 * 1000; // ms
    /**
     * Timeout handed to the connecting dialog: 90 * 1000 = 90000 ms. When it expires, the
     * connecting state becomes a connection error dialog.
     */
    public static final long CONNECTING_TIMEOUT = 90 * 1000; // ms

    /**
     * These usage codes double as connection states: each dialog is created with one, and
     * getConnectionState returns it while that dialog holds CONNECTION_DIALOG_TAG. Codes 101 to
     * 106 belong to the FlashAir branch and 107 to 113 to the access point branch.
     */
    protected final int IDLE = 100;         // no connection dialog active
    protected final int FA_SCAN_SSID = 101; // scanning dialog
    protected final int FA_SELECT_SSID = 102;
            // select wifi dialog
            // sub-state will trigger if a connection should be attempted
    protected final int FA_PASSWORD = 103; // FlashAir password dialog
    protected final int FA_CONNECTING = 104; // FlashAir connecting dialog
    protected final int FA_NO_SSID = 105; // retry scanning for FlashAir
    protected final int FA_CONNECTION_ERROR = 106; // connection to FlashAir failed
    /**
     * AP_CONFIRM is named only in the simple dialog cancel and negative handlers, where it falls
     * through to doing nothing.
     */
    protected final int AP_CONFIRM = 107;
    protected final int AP_SCAN_SSID = 108; // scanning dialog
    protected final int AP_SELECT_SSID = 109;
            // select wifi dialog
            // sub-state will trigger if a connection should be attempted
    protected final int AP_PASSWORD = 110; // AP password dialog
    protected final int AP_CONNECTING = 111; // AP connecting dialog
    protected final int AP_NO_SSID = 112; // AP scan result is empty
    protected final int AP_CONNECTION_ERROR = 113; // connection with selected AP has failed

    /**
     * Every connection dialog is shown under this single tag, so a lookup by tag finds the current
     * one and dismissWaitingDialog removes it whatever its kind.
     */
    protected static final String CONNECTION_DIALOG_TAG = "connectionDialog";
    /**
     * Bundle key for the SSID carried by the password dialog; onInputDialogPositiveClick reads it
     * back to retry the same network.
     */
    private static final String ARG_SSID = "ssid";
    private static final String ARG_SSID_LIST = "ssidList";

    /**
     * Set by exitApp; onActivityResult calls exitApp again when a child activity returns this
     * code, so finishing carries back through a stack of such activities.
     */
    private static final int RESULT_EXIT_APP = 1;

    private static final String tag = FSBaseNetworkActivity.class.getSimpleName();

    private boolean mAutoConnect = true;
    /**
     * When true and a filtered scan yields exactly one SSID, onScanComplete connects to it
     * directly instead of showing the selection dialog.
     */
    private boolean mAutoSelect = true;

    /**
     * The result code is set before finish so that a calling activity of this kind also exits from
     * its onActivityResult.
     */
    protected void exitApp() {
        setResult(RESULT_EXIT_APP);
        finish();
    }

    @Override
    protected void onStart() {
        FSLog.d("onStart");
        super.onStart();
    }

    @Override
    protected void onResume() {
        FSLog.d("onResume");
        super.onResume();

        // Binds the internet manager to the network state manager singleton, then registers this
        // activity with both before resuming the state manager, so scan and connection events
        // reach the handlers below.
        FSInternetConnectionManager.INSTANCE.bindNetworkStateManager(FSNetworkStateManager.INSTANCE);
        FSInternetConnectionManager.INSTANCE.addListener(this);
        FSNetworkStateManager.INSTANCE.addListener(this);
        FSNetworkStateManager.INSTANCE.resume(this);
    }

    @Override
    protected void onPause() {
        FSLog.d("onPause");
        super.onPause();

        // The state manager is paused and this listener removed before the switch below; only the
        // connect and select states are cleaned up.
        FSNetworkStateManager.INSTANCE.pause(this);
        FSNetworkStateManager.INSTANCE.removeListener(this);
        // The state has to be read before dismissWaitingDialog, because it is derived from the
        // very dialog being dismissed; the pending attempt is then cancelled so no selection or
        // connection is left open.
        switch (getConnectionState()) {
            case FA_CONNECTING:
            case FA_SELECT_SSID:
            case AP_CONNECTING:
            case AP_SELECT_SSID:
                dismissWaitingDialog();
                FSNetworkStateManager.INSTANCE.cancel(this);
                break;
            default:
                // DO NOTHING
                break;
        }
    }

    @Override
    protected void onStop() {
        FSLog.d("onStop");

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        FSLog.d("onDestroy");
        super.onDestroy();
        // Checks of internet availability stop only when the activity is destroyed, not when it
        // pauses.
        FSInternetConnectionManager.INSTANCE.stopCheckInternetAvailability();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // first allow fragments to handle the request
        super.onActivityResult(requestCode, resultCode, data);

        FSLog.d("requestCode:" + requestCode + "/resultCode:" + resultCode);

        switch(resultCode) {
            // if we received the intent to exit, no need to check if we
            // were able to connect to the FlashAir
            case RESULT_EXIT_APP:
                exitApp();
                break;
            default:
                break;
        }
    }

    protected void scanFlashAir() {
        FSLog.d("scanning");
        // Showing the scanning dialog first puts the state at FA_SCAN_SSID, which onScanComplete
        // requires before it handles results; Wi-Fi is enabled before the scan starts.
        showScanningDialog(FA_SCAN_SSID, R.string.net_FA_scanning_title, R.string.net_FA_scanning_msg);
        FSNetworkStateManager.INSTANCE.enableWifi(this);

        FSNetworkStateManager.AttemptResult result = FSNetworkStateManager.INSTANCE.startScan(this);
        // executePendingTransactions completes the dialog show just committed, so the dismiss
        // below can find it by tag; the error dialog then takes over with state FA_NO_SSID.
        if (result != FSNetworkStateManager.AttemptResult.SUCCESS) {
            getSupportFragmentManager().executePendingTransactions();
            dismissScanDialog();
            showConnectionErrorDialog(FA_NO_SSID, R.string.net_FA_scan_failed);
        }
    }

    protected void scanInternet() {
        FSLog.d("scanning Internet");
        // Unlike scanFlashAir, this path does not enable Wi-Fi and starts the scan on a background
        // thread. If the scan fails to start, the scanning dialog is only dismissed and no error
        // dialog follows.
        showScanningDialog(AP_SCAN_SSID, R.string.net_FA_scanning_title, R.string.net_AP_scanning_msg);

        new AsyncTask<Context, Void, FSNetworkStateManager.AttemptResult>() {

            @Override
            protected FSNetworkStateManager.AttemptResult doInBackground(Context... params) {
                // params[0] is the activity passed to execute below.
                return FSNetworkStateManager.INSTANCE.startScan(params[0]);
            }

            @Override
            protected void onPostExecute(final FSNetworkStateManager.AttemptResult result) {
                if (result != FSNetworkStateManager.AttemptResult.SUCCESS) {
                    dismissScanDialog();
                }
            }

        }.execute(this);
    }

    public boolean isAutoConnect() {
        return mAutoConnect;
    }

    public void setAutoConnect(final boolean isAutoConnect) {
        FSLog.d("setAutoConnect: " + isAutoConnect() + " --> " + isAutoConnect);
        mAutoConnect = isAutoConnect;
    }

    public boolean isAutoSelect() {
        return mAutoSelect;
    }

    public void setAutoSelect(final boolean isAutoSelect) {
        FSLog.d("setAutoSelect: " + isAutoSelect() + " --> " + isAutoSelect);
        mAutoSelect = isAutoSelect;
    }

    /**
     * Returns the unique SSIDs that look like FlashAir cards, in scan order, with no sorting. An
     * entry counts if isFlashAirBssid accepts its BSSID, or else if its SSID starts with lowercase
     * "flashair". The contains check drops repeats from access points that share an SSID. For
     * example, results "flashair_a", "flashair_a" and "home", where the "home" BSSID is not
     * recognised, give ["flashair_a"].
     */
    protected static List<String> sortFlashAirSsid(List<ScanResult> scanResults) {
        List<String> ssidList = new ArrayList<String>();

        for (final ScanResult item : scanResults) {
            if (!ssidList.contains(item.SSID)) {
                // first try to parse via BSSID
                if (FSNetworkStateManager.isFlashAirBssid(item.BSSID)) {
                    ssidList.add(item.SSID);
                } else {
                    // second try to parse via SSID
                    if (item.SSID.startsWith("flashair")) {
                        ssidList.add(item.SSID);
                    }
                }
            }
        }

        return ssidList;
    }

    /**
     * Builds the access point list: unique, non-empty SSIDs whose BSSID is not a FlashAir one, in
     * scan order. Hidden networks with an empty SSID are left out. An SSID that starts with
     * "flashair" but has an unrecognised BSSID is kept here.
     */
    protected static List<String> sortNonFlashAirSsid(List<ScanResult> scanResults) {
        List<String> ssidList = new ArrayList<String>();

        for (final ScanResult item : scanResults) {
            if (!ssidList.contains(item.SSID)
                    && !item.SSID.isEmpty()
                    && !FSNetworkStateManager.isFlashAirBssid(item.BSSID)) {
                ssidList.add(item.SSID);
            }
        }

        return ssidList;
    }

    @Override
    public void onScanComplete(List<ScanResult> scanResults) {
        FSLog.d("onScanComplete");
        // The same callback serves both flows, and the current dialog state picks the filter.
        // Results that arrive in any other state, such as after a cancel, fall to the default
        // branch and are ignored.
        switch (getConnectionState()) {
            case FA_SCAN_SSID:
                dismissScanDialog();
                List<String> ssidList = sortFlashAirSsid(scanResults);
                // With no candidate, the manager is told to disconnect before the retry or cancel
                // error dialog is shown.
                if (ssidList.isEmpty()) {
                    FSLog.d("(wifi) Scan finished with no results, sending null Dialog");
                    FSNetworkStateManager.INSTANCE.disconnect(this);
                    showConnectionErrorDialog(FA_NO_SSID, R.string.net_FA_scan_failed);
                } else {
                    // Auto-select needs exactly one candidate: two FlashAir SSIDs always bring up
                    // the selection dialog, even with auto-select on.
                    if (ssidList.size() == 1 && isAutoSelect()) {
                        connectToFlashAir(ssidList.get(0));
                    } else {
                        showSelectWifiDialog(FA_SELECT_SSID, ssidList, R.string.net_FA_scan_title);
                    }
                }
                break;
            case AP_SCAN_SSID:
                dismissScanDialog();
                ssidList = sortNonFlashAirSsid(scanResults);
                // The mobile-data option goes first, so on a device with a mobile network the list
                // is never empty. If Wi-Fi finds nothing, that single option is chosen
                // automatically when auto-select is on. connectToInternet recognises it by
                // comparing against the same string.
                if (FSNetworkStateManager.hasMobileNetwork(this)) {
                    ssidList.add(0, getString(R.string.net_connection_mobile));
                }
                if (ssidList.isEmpty()) {
                    FSLog.d("(wifi) Scan finished with no results, sending null Dialog");
                    FSNetworkStateManager.INSTANCE.disconnect(this);
                    showConnectionErrorDialog(AP_NO_SSID, R.string.net_AP_scan_failed);
                } else {
                    if (ssidList.size() == 1 && isAutoSelect()) {
                        connectToInternet(ssidList.get(0));
                    } else {
                        showSelectWifiDialog(AP_SELECT_SSID, ssidList, R.string.net_AP_scan_title);
                    }
                }
                break;
            default: // DO NOTHING
                break;
        }
    }

    @Override
    public void onScanError(FSNetworkStateManager.AttemptResult result) {
        FSLog.d("onScanError");
        // A scan error dismisses whatever connection dialog is current and shows a warning for
        // either flow, using the FlashAir scan-failed message.
        dismissScanDialog();

        FSAlertDialog.show(this, FSAlertDialog.AlertLevel.WARN, R.string.net_FA_scan_failed,
                FSAlertDialog.ButtonType.OK, null);
    }

    /**
     * These connection callbacks only log here; they do not dismiss the connecting dialog.
     */
    @Override
    public void onConnected(String ssid, String bssid, int ipAddress) {
        FSLog.d("onConnected");
    }

    @Override
    public void onConnectionError(String ssid, FSNetworkStateManager.AttemptResult result) {
        FSLog.d("onConnectionError");
        // On an authentication error, the matching password dialog opens for the same SSID. Any
        // other error only dismisses the connecting dialog and shows nothing further.
        switch (getConnectionState()) {
            case FA_CONNECTING:
                dismissConnectingDialog();
                if (result == FSNetworkStateManager.AttemptResult.AUTHENTICATION_ERROR) {
                    showPasswordDialog(FA_PASSWORD, ssid);
                }
                break;
            case AP_CONNECTING:
                dismissConnectingDialog();
                if (result == FSNetworkStateManager.AttemptResult.AUTHENTICATION_ERROR) {
                    showPasswordDialog(AP_PASSWORD, ssid);
                }
                break;
            default: // DO NOTHING
                break;
        }
    }

    @Override
    public void onConnectionChanged(String ssid, String bssid, int ipAddress) {
        FSLog.d("onConnectionChanged");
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
    public void onDisconnected() {
        FSLog.d("onDisconnected");
    }

    /**
     * The dialog carries the usage code, which becomes the state, and the 30 s timeout. Cancel
     * routes to onSimpleProgressDialogCancel and expiry to onSimpleProgressDialogTimeout.
     */
    protected void showScanningDialog(int usageCode, int titleResId, int messageResId) {
        final FSSimpleProgressDialogFragment dialog =
                FSSimpleProgressDialogFragment.newInstance(usageCode,
                        titleResId,
                        messageResId,
                        SCANRESPONSE_TIMEOUT,
                        R.string.net_BTN_cancel);

        dialog.show(getSupportFragmentManager(), CONNECTION_DIALOG_TAG);
    }

    /**
     * Puts the mobile-data option, when a mobile network exists, ahead of the given SSIDs, then
     * shows them through the selection dialog.
     */
    protected void showSelectInternetConnectionDialog(int usageCode, List<String> ssidList, int titleReId) {
        List<String> options = new ArrayList<String>();

        String moOption = getString(R.string.net_connection_mobile);
        if (FSNetworkStateManager.hasMobileNetwork(this)) {
            options.add(moOption);
        }
        options.addAll(ssidList);

        showSelectWifiDialog(usageCode, options, titleReId);
    }

    /**
     * Refresh is the positive button and rescans; Cancel is the negative button. A tapped item
     * comes back as an index into this array through onOptionDialogItemClick.
     */
    public void showSelectWifiDialog(int usageCode, List<String> ssidList, int titleResId) {
        final FSOptionDialogFragment dialog =
                FSOptionDialogFragment.newInstance(usageCode,
                        titleResId,
                        -1,
                        R.string.net_BTN_refresh,
                        R.string.net_BTN_cancel,
                        ssidList.toArray(new String[ssidList.size()]));
        dialog.show(getSupportFragmentManager(), CONNECTION_DIALOG_TAG);
    }

    /**
     * The SSID rides in the dialog arguments, so a confirmed password retries the same network;
     * the input type masks the text as a password.
     */
    private void showPasswordDialog(int usageCode, String ssid) {
        Bundle arguments = new Bundle();
        arguments.putString(ARG_SSID, ssid);

        String inputHint = getString(R.string.net_enter_password);

        FSInputDialogFragment dialogFragment = FSInputDialogFragment.newInstance(arguments,
                usageCode,
                inputHint,
                "SSID: " + ssid,
                getString(R.string.net_BTN_ok),
                getString(R.string.net_BTN_cancel),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        dialogFragment.show(getSupportFragmentManager(), CONNECTION_DIALOG_TAG);
    }

    /**
     * The connecting state lasts until an error, a cancel or the 90 s timeout dismisses this
     * dialog.
     */
    protected void showConnectingDialog(int usageCode, int messageResId) {
        FSSimpleProgressDialogFragment dialog =
                FSSimpleProgressDialogFragment.newInstance(usageCode, -1, messageResId,
                        CONNECTING_TIMEOUT, R.string.net_BTN_cancel);

        dialog.show(getSupportFragmentManager(), CONNECTION_DIALOG_TAG);
    }

    /**
     * Refresh, the positive button, rescans the matching branch. The negative button only
     * dismisses, while a cancel also cancels the network manager.
     */
    protected void showConnectionErrorDialog(int usageCode, int messageResId) {
        FSSimpleDialogFragment dialog =
                FSSimpleDialogFragment.newInstance(usageCode,
                        -1,
                        messageResId,
                        R.string.net_BTN_refresh,
                        R.string.net_BTN_cancel);

        dialog.show(getSupportFragmentManager(), CONNECTION_DIALOG_TAG);
    }

    /**
     * Dismisses whatever holds the shared tag, so each dismiss helper below does the same thing. A
     * fragment under the tag that is not a DialogFragment is left alone.
     */
    protected void dismissWaitingDialog() {
        final Fragment fragment = getSupportFragmentManager().findFragmentByTag(CONNECTION_DIALOG_TAG);
        if (fragment != null && (fragment instanceof DialogFragment)) {
            ((DialogFragment) fragment).dismiss();
        }
    }

    protected void dismissScanDialog() {
        dismissWaitingDialog();
    }

    public void dismissAlertDialog() {
        dismissWaitingDialog();
    }

    public void dismissSelectWifiDialog() {
        dismissWaitingDialog();
    }

    protected void dismissConnectingDialog() {
        dismissWaitingDialog();
    }

    /**
     * The state is derived, not stored: it is the usage code of the fragment under the shared tag
     * if that fragment implements FSUsageCodeSupport, otherwise IDLE. For example, with the
     * FlashAir connecting dialog showing it returns 104; with no fragment under the tag it returns
     * 100.
     */
    protected int getConnectionState() {
        int connectionState = IDLE;

        final Fragment fragment = getSupportFragmentManager().findFragmentByTag(CONNECTION_DIALOG_TAG);
        if (fragment != null && (fragment instanceof FSUsageCodeSupport)) {
            connectionState = ((FSUsageCodeSupport) fragment).getUsageCode();
        }

        return connectionState;
    }

    @Override
    public void onSimpleDialogCancel(FSSimpleDialogFragment fragment) {
        // Cancelling an error dialog dismisses it and also cancels the network manager, unlike the
        // negative button.
        switch (fragment.getUsageCode()) {
            case FA_NO_SSID:
            case FA_CONNECTION_ERROR:
            case AP_NO_SSID:
            case AP_CONNECTION_ERROR:
                fragment.dismiss();
                FSNetworkStateManager.INSTANCE.cancel(this);
                break;
            case AP_CONFIRM:
            default:
                break;
        }
    }

    @Override
    public void onSimpleDialogPositiveClick(FSSimpleDialogFragment fragment) {
        // Refresh restarts scanning for the same branch; the new scanning dialog takes over the
        // shared tag and so the state.
        switch (fragment.getUsageCode()) {
            case FA_NO_SSID:
            case FA_CONNECTION_ERROR:
                fragment.dismiss();
                scanFlashAir();
                break;
            case AP_NO_SSID:
            case AP_CONNECTION_ERROR:
                fragment.dismiss();
                scanInternet();
                break;
            default:
                // nothing to do
                break;
        }
    }

    @Override
    public void onSimpleDialogNegativeClick(FSSimpleDialogFragment fragment) {
        // The negative button only dismisses; no cancel is sent to the network manager.
        switch (fragment.getUsageCode()) {
            case FA_NO_SSID:
            case FA_CONNECTION_ERROR:
            case AP_NO_SSID:
            case AP_CONNECTION_ERROR:
                fragment.dismiss();
                break;
            case AP_CONFIRM:
            default:
                // nothing to do
                break;
        }
    }

    @Override
    public void onSimpleProgressDialogCancel(FSSimpleProgressDialogFragment fragment) {
        // Cancelling while scanning or connecting dismisses the dialog and cancels the pending
        // network attempt; the state is no longer a scan state, so onScanComplete skips any
        // results that still arrive.
        switch (fragment.getUsageCode()) {
            case FA_SCAN_SSID:
            case FA_CONNECTING:
            case AP_SCAN_SSID:
            case AP_CONNECTING:
                fragment.dismiss();
                FSNetworkStateManager.INSTANCE.cancel(this);
                break;
            default:
                // DO NOTHING
                break;
        }
    }

    @Override
    public void onSimpleProgressDialogTimeout(FSSimpleProgressDialogFragment fragment) {
        // Each waiting state is cancelled and turned into its error state: FA_SCAN_SSID (101) to
        // FA_NO_SSID (105), FA_CONNECTING (104) to FA_CONNECTION_ERROR (106), AP_SCAN_SSID (108)
        // to AP_NO_SSID (112) and AP_CONNECTING (111) to AP_CONNECTION_ERROR (113).
        switch (fragment.getUsageCode()) {
            case FA_SCAN_SSID:
                fragment.dismiss();
                FSNetworkStateManager.INSTANCE.cancel(this);
                showConnectionErrorDialog(FA_NO_SSID, R.string.net_FA_scan_failed);
                break;
            case FA_CONNECTING:
                fragment.dismiss();
                FSNetworkStateManager.INSTANCE.cancel(this);
                showConnectionErrorDialog(FA_CONNECTION_ERROR, R.string.net_connection_error);
                break;
            case AP_SCAN_SSID:
                fragment.dismiss();
                FSNetworkStateManager.INSTANCE.cancel(this);
                showConnectionErrorDialog(AP_NO_SSID, R.string.net_AP_scan_failed);
                break;
            case AP_CONNECTING:
                fragment.dismiss();
                FSNetworkStateManager.INSTANCE.cancel(this);
                showConnectionErrorDialog(AP_CONNECTION_ERROR, R.string.net_connection_error);
                break;
            default:
                // DO NOTHING
                break;
        }
    }

    @Override
    public void onInputDialogPositiveClick(FSInputDialogFragment fragment, String secondInputText) {
        switch (fragment.getUsageCode()) {
            case FA_PASSWORD: {
                fragment.dismiss();
                final String ssid = fragment.getArguments().getString(ARG_SSID);
                final FSNetworkStateManager.AttemptResult result = FSNetworkStateManager.INSTANCE.connect(this,
                        ssid,
                        secondInputText,
                        true);
                if (result == FSNetworkStateManager.AttemptResult.SUCCESS) {
                    showConnectingDialog(FA_CONNECTING, R.string.net_FA_connecting_msg);
                } else if (result == FSNetworkStateManager.AttemptResult.CONFIGURATION_ERROR) {
                    showPasswordDialog(FA_PASSWORD, ssid);
                } else if (result == FSNetworkStateManager.AttemptResult.AUTHENTICATION_ERROR) {
                    showPasswordDialog(FA_PASSWORD, ssid);
                } else {
                    showConnectionErrorDialog(FA_CONNECTION_ERROR, R.string.net_connection_error);
                }
            }
            break;
            case AP_PASSWORD: {
                fragment.dismiss();
                final String ssid = fragment.getArguments().getString(ARG_SSID);
                final FSNetworkStateManager.AttemptResult result = FSNetworkStateManager.INSTANCE.connect(this,
                        ssid,
                        secondInputText,
                        true);
                if (result == FSNetworkStateManager.AttemptResult.SUCCESS) {
                    showConnectingDialog(AP_CONNECTING, R.string.net_AP_connecting_msg);
                } else if (result == FSNetworkStateManager.AttemptResult.CONFIGURATION_ERROR) {
                    showPasswordDialog(AP_PASSWORD, ssid);
                } else if (result == FSNetworkStateManager.AttemptResult.AUTHENTICATION_ERROR) {
                    showPasswordDialog(AP_PASSWORD, ssid);
                } else {
                    showConnectionErrorDialog(AP_CONNECTION_ERROR, R.string.net_connection_error);
                }
            }
            break;
            default:
                // DO NOTHING
                break;
        }
    }

    @Override
    public void onInputDialogNegativeClick(FSInputDialogFragment fragment) {
        // Both branches dismiss the prompt and cancel the pending connection attempt.
        switch (fragment.getUsageCode()) {
            case FA_PASSWORD:
                fragment.dismiss();
                FSNetworkStateManager.INSTANCE.cancel(this);
                break;
            case AP_PASSWORD:
                fragment.dismiss();
                FSNetworkStateManager.INSTANCE.cancel(this);
                break;
            default:
                // DO NOTHING
                break;
        }
    }

    @Override
    public void onOptionDialogPositiveClick(FSOptionDialogFragment fragment) {
        switch (fragment.getUsageCode()) {
            case FA_SELECT_SSID: {
                FSLog.d("FA_SELECT_SSID positive click: refreshing!");
                fragment.dismiss();
                scanFlashAir();
            }
            break;
            case AP_SELECT_SSID: {
                FSLog.d("AP_SELECT_SSID positive click: refreshing!");
                fragment.dismiss();
                scanInternet();
            }
            break;
            default:
                break;
        }
    }

    @Override
    public void onOptionDialogNegativeClick(FSOptionDialogFragment fragment) {
        switch (fragment.getUsageCode()) {
            case FA_SELECT_SSID: {
                FSLog.d("FA_SELECT_SSID negative click: cancel.");
                fragment.dismiss();
                FSNetworkStateManager.INSTANCE.cancel(this);
            }
            break;
            case AP_SELECT_SSID: {
                FSLog.d("AP_SELECT_SSID negative click: cancel.");
                fragment.dismiss();
                FSNetworkStateManager.INSTANCE.cancel(this);
            }
            break;
            default:
                break;
        }
    }

    @Override
    public void onOptionDialogItemClick(FSOptionDialogFragment fragment, int selectedItem) {
        switch (fragment.getUsageCode()) {
            case FA_SELECT_SSID: {
                String selectedOption = fragment.getOptions()[selectedItem];
                FSLog.d("FA_SELECT_SSID item click: " + selectedOption);
                fragment.dismiss();
                connectToFlashAir(selectedOption);
            }
            break;
            case AP_SELECT_SSID: {
                String selectedOption = fragment.getOptions()[selectedItem];
                FSLog.d("AP_SELECT_SSID item click: " + selectedOption);
                fragment.dismiss();
                connectToInternet(selectedOption);
            }
            break;
            default:
                break;
        }
    }

    /**
     * The first attempt passes a null password. A configuration or authentication error then asks
     * for one. ALREADY_CONNECTED is handled like SUCCESS and shows the connecting dialog, so the
     * state becomes FA_CONNECTING.
     */
    private void connectToFlashAir(String selectedOption) {
        final String ssid = selectedOption;
        final FSNetworkStateManager.AttemptResult result = FSNetworkStateManager.INSTANCE.connect(this,
                ssid,
                null,
                true);
        if (result == FSNetworkStateManager.AttemptResult.SUCCESS) {
            showConnectingDialog(FA_CONNECTING, R.string.net_FA_connecting_msg);
        } else if (result == FSNetworkStateManager.AttemptResult.CONFIGURATION_ERROR) {
            showPasswordDialog(FA_PASSWORD, ssid);
        } else if (result == FSNetworkStateManager.AttemptResult.AUTHENTICATION_ERROR) {
            showPasswordDialog(FA_PASSWORD, ssid);
        } else if (result == FSNetworkStateManager.AttemptResult.ALREADY_CONNECTED) {
            showConnectingDialog(FA_CONNECTING, R.string.net_FA_connecting_msg);
        } else {
            showConnectionErrorDialog(FA_CONNECTION_ERROR, R.string.net_connection_error);
        }
    }

    private void connectToInternet(String selectedOption) {
        final String ssid = selectedOption;
        // The mobile-data option is recognised by equality with its label. Choosing it disables
        // Wi-Fi instead of joining a network, and a successful or already-connected result shows
        // the connecting dialog.
        if (ssid.equals(getString(R.string.net_connection_mobile))) {
            FSNetworkStateManager.AttemptResult result = FSNetworkStateManager.INSTANCE.disableWifi(this);
            if (result == FSNetworkStateManager.AttemptResult.SUCCESS) {
                showConnectingDialog(AP_CONNECTING, R.string.net_AP_connecting_msg);
            } else if (result == FSNetworkStateManager.AttemptResult.ALREADY_CONNECTED) {
                showConnectingDialog(AP_CONNECTING, R.string.net_AP_connecting_msg);
            } else {
                showConnectionErrorDialog(AP_CONNECTION_ERROR, R.string.net_connection_error);
            }
        } else {
            // Same handling as connectToFlashAir, but with access point states and messages.
            final FSNetworkStateManager.AttemptResult result = FSNetworkStateManager.INSTANCE.connect(this,
                    ssid,
                    null,
                    true);
            if (result == FSNetworkStateManager.AttemptResult.SUCCESS) {
                showConnectingDialog(AP_CONNECTING, R.string.net_AP_connecting_msg);
            } else if (result == FSNetworkStateManager.AttemptResult.CONFIGURATION_ERROR) {
                showPasswordDialog(AP_PASSWORD, ssid);
            } else if (result == FSNetworkStateManager.AttemptResult.AUTHENTICATION_ERROR) {
                showPasswordDialog(AP_PASSWORD, ssid);
            } else if (result == FSNetworkStateManager.AttemptResult.ALREADY_CONNECTED) {
                showConnectingDialog(AP_CONNECTING, R.string.net_AP_connecting_msg);
            } else {
                showConnectionErrorDialog(AP_CONNECTION_ERROR, R.string.net_connection_error);
            }
        }
    }

    /**
     * Buttons depend on the tag. The modeless download gets both cancel-download and close; the
     * modal download and share dialogs get only cancel-download; any other tag gets no button
     * text. Every tag gets a maximum of 10000.
     */
    protected FSProgressDialogFragment createDownloadProgressDialog(final String dialogTag) {
        String buttonText = null;
        String neutralButtonText = null;

        if (dialogTag.equals("downloadModelessProgressDialog")) {
            // modeless
            neutralButtonText = getString(R.string.dialog_button_close);
            buttonText = getString(R.string.dialog_button_cancel_download);
        } else if (dialogTag.equals("downloadModalProgressDialog")) {
            // modal
            buttonText = getString(R.string.dialog_button_cancel_download);
        } else if (dialogTag.equals("shareProgressDialog")) {
            // modal(share)
            buttonText = getString(R.string.dialog_button_cancel_download);
        }

        FSProgressDialogFragment dialogFragment = FSProgressDialogFragment.newInstance(dialogTag);

        if (buttonText != null) {
            dialogFragment.setNegativeButtonText(buttonText);
        }

        if (neutralButtonText != null) {
            dialogFragment.setNeutralButtonText(neutralButtonText);
        }

        dialogFragment.setMax(10000);

        return dialogFragment;
    }

    /**
     * These FlashAir info and internet listener callbacks do nothing here; being public and
     * non-final, subclasses can override the ones they need.
     */
    @Override
    public void onFlashAirConnectionChanged(FSFlashAirConnectionState state) {
    }

    @Override
    public void onSetSsidAndPassword(boolean result) {

    }

    @Override
    public void onSetAppMode(boolean result) {

    }

    @Override
    public void onSetAutoTimeout(boolean result) {

    }

    @Override
    public void onEnablePhotoShareMode(boolean result) {

    }

    @Override
    public void onDisablePhotoShareMode(boolean result) {

    }

    @Override
    public void onGetSpace(long total, long free, long sector) {

    }

    @Override
    public void onGetAutoTimeout(int result) {

    }

    @Override
    public void onIsWebdavAvailable(boolean result) {

    }

    @Override
    public void onSetBridgeSsidAndPassword(boolean result) {

    }

    @Override
    public void onGetBridgeSsid(String result) {

    }

    @Override
    public void onGetBridgePassword(String result) {

    }

    @Override
    public void onSetWebDavMode(boolean result) {

    }

    @Override
    public void onContentsChanged() {

    }

    @Override
    public void onSetMastercode(boolean result) {

    }

    @Override
    public void onInternetAvailabilityChanged(boolean isInternetAvailable) {

    }

    @Override
    public void onGetBridgeSsidAndPassword(String ssid, String password) {

    }

    @Override
    public void onError(FSRequestType type, FSError error) {

    }

    @Override
    public void onSetWebDavAndTimezone(boolean result) {

    }

    @Override
    public void onGetWebDavMode(FSFwCommon.WebDavMode result) {

    }

    @Override
    public void onGetTimezone(int result) {

    }

    @Override
    public void onClearMastercode(boolean result) {

    }

    @Override
    public void onGetPhotoShareModeSsid(String result) {

    }
}
