/*
 * Waits after new credentials were written to the FlashAir card, trying to join the network named
 * by the ssid and password extras until the card reports a connection. onResume starts a connect
 * attempt and a 60 s CountDownTimer whose ticks retry, and onConnectionError retries at once while
 * mIsScanContinue is true. When the timer runs out, the flag is cleared and a dialog offers
 * Refresh, which restarts the cycle, or use without connection. A CONNECTED state from
 * FSFlashAirInfoManager finishes with RESULT_OK; back, cancel or the negative button finish with
 * RESULT_CANCELED.
 */
package jp.co.selletor.android.FlashAir;

import android.content.Intent;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;

import java.util.List;

import jp.co.selletor.android.FlashAir.app.FSSimpleDialogFragment;
import jp.co.selletor.android.FlashAir.app.FSSimpleProgressDialogFragment;
import jp.co.selletor.android.FlashAir.framework.FSFwCommon;
import jp.co.selletor.android.FlashAir.utility.FSError;
import jp.co.selletor.android.FlashAir.utility.FSFlashAirConnectionState;
import jp.co.selletor.android.FlashAir.utility.FSLog;
import jp.co.selletor.android.FlashAir.utility.FSNetworkStateManager;
import jp.co.selletor.android.FlashAir.utility.FSRequestType;
import jp.co.selletor.android.FlashAir.widget.FSAlertDialog;

public class FSSetupWaitingActivity
        extends ActionBarActivity
        implements FSNetworkStateManager.Listener, FSSimpleDialogFragment.Listener, FSFlashAirInfoUiListener {

    /**
     * Device BSSID read in onCreate; used only by buttonSetClickListener.
     */
    private String mMastercode = null;
    /**
     * Target network from the launching intent; onConnected compares incoming SSIDs against it,
     * and every connect call reuses it with mPassword.
     */
    private String mSsid = null;
    private String mPassword = null;
    /**
     * While true, a connection error triggers an immediate retry; onFinish clears it, and onResume
     * and Refresh set it again.
     */
    private boolean mIsScanContinue = false;
    /**
     * Running retry timer or null; onPause and onConnected cancel it and set it to null.
     */
    private CountDownTimer mTimer = null;

    FSSimpleProgressDialogFragment mProgressDialog;
    FSSimpleDialogFragment mErrorDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSsid = getIntent().getStringExtra("ssid");
        mPassword = getIntent().getStringExtra("password");

        setContentView(R.layout.setup_waiting);
        setTitle(R.string.setup_title);
        mMastercode = FSNetworkStateManager.getDeviceBssid();
    }

    @Override
    protected void onResume() {
        super.onResume();

        FSLog.d("connect! - " + mSsid);

        FSFlashAirInfoManager.INSTANCE.setActivity(this);
        FSNetworkStateManager.INSTANCE.addListener(this);
        FSNetworkStateManager.INSTANCE.resume(this);

        Button cancelButton = (Button) findViewById(R.id.button_cancel);
        cancelButton.setOnClickListener(buttonCancelClickListener);

        // Scan FlashAir.
        mIsScanContinue = true;
        // Each resume restarts the cycle with a fresh attempt and a new 60 s timer, because
        // onPause cancelled the old one.
        connect(mSsid, mPassword);
        startTimer();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The timer is stopped while paused; otherwise its ticks would keep calling connect after
        // this activity has left the listener lists.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        FSFlashAirInfoManager.INSTANCE.resetActivity();
        FSNetworkStateManager.INSTANCE.pause(this);
        FSNetworkStateManager.INSTANCE.removeListener(this);
    }

    @Override
    public void onBackPressed() {
        // Back counts as cancel, and FSSetupActivity then closes with isConnect false.
        backToSetupActivity(RESULT_CANCELED);
    }

    View.OnClickListener buttonSetClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showProgressDialog(-1, R.string.message_waiting);
            FSFlashAirInfoManager.INSTANCE.setMastercode(mMastercode);
        }
    };

    View.OnClickListener buttonCancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            backToSetupActivity(RESULT_CANCELED);
        }
    };

    private void startTimer() {
        // A 60000 ms span with a 15000 ms interval gives ticks about every 15 s, each retrying on
        // top of the attempt the caller made, until onConnected cancels the timer or onFinish
        // reports the timeout after 60 s.
        mTimer = new CountDownTimer(60000,15000) {
            public void onTick(long millisUntilFinished) {
                FSLog.d("Waiting for connection: " + millisUntilFinished + "[ms] to go.");
                connect(mSsid, mPassword);
            }

            public void onFinish() {
                FSLog.d("onFinish timer: Timeout to wait for connection.");
                // From here on, connection errors show an alert instead of retrying.
                mIsScanContinue = false;
                showConnectionErrorDialog();
                // Cleared so that onPause and Refresh find no running timer.
                mTimer = null;
            }
        };
        mTimer.start();
    }

    private void connect(String ssid, String password) {
        // Wi-Fi is enabled before every attempt because FSSetupActivity disabled it before
        // starting this screen.
        FSNetworkStateManager.INSTANCE.enableWifi(this);
        FSNetworkStateManager.INSTANCE.connect(this, ssid, password, true);
    }

    private void showProgressDialog(int titleId, int messageId) {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        mProgressDialog = null;

        String title = null;
        if (titleId > -1) {
            title = getString(titleId);
        }
        mProgressDialog = FSSimpleProgressDialogFragment.newInstance(
                title, getString(messageId));

        mProgressDialog.setCancelable(false);
        mProgressDialog.show(getSupportFragmentManager(), "progress");
    }

    private void dismissProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Shown at most once per timeout, because mErrorDialog is cleared only on Refresh. It is not
     * cancelable, so the user must choose Refresh, which retries, or use without connection, which
     * returns RESULT_CANCELED.
     */
    private void showConnectionErrorDialog() {
        if (null == mErrorDialog) {
            mErrorDialog = FSSimpleDialogFragment.newInstance(
                    getString(R.string.setup_scan_fail_title),
                    getString(R.string.setup_scan_fail_message),
                    getString(R.string.net_BTN_refresh),
                    getString(R.string.button_use_without_connection));

            mErrorDialog.setCancelable(false);
            mErrorDialog.show(getSupportFragmentManager(), "connection_error");
        }
    }

    private void backToSetupActivity(int result) {
        // The intent carries no extras; FSSetupActivity acts on the result code alone.
        Intent intent = new Intent();
        setResult(result, intent);
        finish();
    }

    ////////////////////////////////////////////////////////////////
    ///	Implement FSNetworkStateManager.Listener
    @Override
    public void onScanComplete(List<ScanResult> scanResults) {
        FSLog.d("onScanComplete");
    }

    @Override
    public void onScanError(FSNetworkStateManager.AttemptResult result) {
        FSLog.d("onScanError");
        dismissProgressDialog();
        FSAlertDialog
                .show(this,
                        FSAlertDialog.AlertLevel.WARN,
                        R.string.net_FA_scan_failed,
                        FSAlertDialog.ButtonType.OK,
                        null);
    }

    @Override
    public void onConnected(String ssid, String bssid, int ipAddress) {
        FSLog.d("onConnected");
        // Only the target SSID stops the timer, so joining any other network leaves the retries
        // running. The activity finishes only on CONNECTED in onFlashAirConnectionChanged.
        if (ssid.equals(mSsid)) {
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }
        }
    }

    @Override
    public void onConnectionLost() {
    }

    @Override
    public void onConnectionRestored(String ssid, String bssid, int ipAddress) {
    }

    @Override
    public void onConnectionChanged(String ssid, String bssid, int ipAddress) {
    }

    @Override
    public void onConnectionError(String ssid, FSNetworkStateManager.AttemptResult result) {
        FSLog.d("onConnectionError");
        dismissProgressDialog();
        // Inside the 60 s window each error is followed straight away by another attempt, in
        // addition to the timer's ticks.
        if (mIsScanContinue) {
            FSLog.d("connect! - " + mSsid);
            connect(mSsid, mPassword);
        } else {
            FSAlertDialog
                    .show(this,
                            FSAlertDialog.AlertLevel.WARN,
                            R.string.net_FA_scan_failed,
                            FSAlertDialog.ButtonType.OK,
                            null);
        }
    }

    @Override
    public void onDisconnected() {
    }

    ////////////////////////////////////////////////////////////////////////
    ///	Implement FSSimpleDialogFragment.Listener
    @Override
    public void onSimpleDialogCancel(FSSimpleDialogFragment fragment) {
        // The dialog is not cancelable, so this path matches the negative button and returns
        // RESULT_CANCELED.
        if (fragment.getTag().equals("connection_error")) {
            backToSetupActivity(RESULT_CANCELED);
        }
    }

    @Override
    public void onSimpleDialogPositiveClick(FSSimpleDialogFragment fragment) {
        // Refresh restarts both the connect attempt and a fresh 60 s timer. A timer that onResume
        // started while the dialog was open is cancelled first.
        if (fragment.getTag().equals("connection_error")) {
            FSLog.d("connect! - " + mSsid);
            mIsScanContinue = true;
            mErrorDialog = null;
            if (mTimer != null) {
                mTimer.cancel();
            }
            connect(mSsid, mPassword);
            startTimer();
        }
    }

    @Override
    public void onSimpleDialogNegativeClick(FSSimpleDialogFragment fragment) {
        if (fragment.getTag().equals("connection_error")) {
            backToSetupActivity(RESULT_CANCELED);
        }
    }

    ////////////////////////////////////////////////////////////////
    /// Implement FSFlashAirInfoUiListener

    @Override
    public void onFlashAirConnectionChanged(FSFlashAirConnectionState state) {
        FSLog.d("onFlashAirConnectionChanged state:" + state.toString());
        switch (state) {
            case CONNECTED:
                FSLog.d("CONNECTED");

                // The connection can arrive while the timeout dialog is open, so the dialog is
                // dismissed before the activity finishes.
                if (mErrorDialog != null) {
                    mErrorDialog.dismiss();
                }

                // FSSetupActivity maps RESULT_OK to isConnect true. A running timer is cancelled
                // in onPause as the activity finishes.
                backToSetupActivity(RESULT_OK);
                break;

            case DISCONNECTED:
                FSLog.d("DISCONNECTED");
                break;

            case TEMP_CONNECTED:
                FSLog.d("TEMP_CONNECTED");
                break;

            case TEMP_DISCONNECTED:
                FSLog.d("TEMP_DISCONNECTED");
                break;
        }
    }

    @Override
    public void onSetMastercode(boolean state) {}

    @Override
    public void onSetSsidAndPassword(boolean state) {}

    @Override
    public void onError(FSRequestType type, FSError error) {
        // Request errors only clear the progress dialog; they leave the retry loop and the timer
        // running.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    public void onContentsChanged() {
    }

    @Override
    public void onSetAppMode(boolean state) {}

    @Override
    public void onSetAutoTimeout(boolean state) {}

    @Override
    public void onEnablePhotoShareMode(boolean state) {}

    @Override
    public void onDisablePhotoShareMode(boolean state) {}

    @Override
    public void onGetSpace(long total, long free, long sector) {}

    @Override
    public void onGetAutoTimeout(int time) {}

    @Override
    public void onIsWebdavAvailable(boolean state) {}

    @Override
    public void onSetBridgeSsidAndPassword(boolean state) {}

    @Override
    public void onGetBridgeSsid(String bridgeSsid) {}

    @Override
    public void onGetBridgePassword(String password) {}

    @Override
    public void onSetWebDavMode(boolean state) {}

    @Override
    /** Retrieves bridge mode SSID and Password */
    public void onGetBridgeSsidAndPassword(String ssid, String password) {}

    @Override
    public void onSetWebDavAndTimezone(boolean state) {}

    @Override
    public void onGetWebDavMode(FSFwCommon.WebDavMode mode)  {}

    @Override
    public void onGetTimezone(int result) {}

    @Override
    public void onClearMastercode(boolean state) {}

    @Override
    public void onGetPhotoShareModeSsid(String result) {}
}
