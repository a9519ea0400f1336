/*
 * Keeps trying to join the Wi-Fi network named by the SSID and password extras, then reports the
 * result to the screen that started it. Each resume registers this activity as the Wi-Fi listener,
 * makes one connection attempt and starts a 60-second countdown. Every 3-second tick either sees
 * the network joined, or tries to connect again. On success the SSID and password are stored in
 * FlashAirInfoManager and the activity finishes with RESULT_OK. On timeout a no-SSID dialog is
 * shown: its positive button restarts the attempt and its negative button cancels. Pausing resets
 * NetworkManager and drops the timer, so each resume starts a fresh cycle.
 */
package jp.co.selletor.android.FlashAir.activity;

import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;

import jp.co.selletor.android.FlashAir.R;
import jp.co.selletor.android.FlashAir.dialog.SimpleDialogFragment;
import jp.co.selletor.android.FlashAir.manager.Constant;
import jp.co.selletor.android.FlashAir.manager.DiskUtility;
import jp.co.selletor.android.FlashAir.manager.FlashAirInfoManager;
import jp.co.selletor.android.FlashAir.manager.NetworkManager;
import jp.co.selletor.android.FlashAir.manager.UICommon;

public class SetupWaitingActivity extends BaseActivity implements SimpleDialogFragment.Listener, NetworkManager.WifiStateListener {

    public static final String EXTRA_SSID = "ssid";
    public static final String EXTRA_PASSWORD = "password";
    private final static String TAG = SetupWaitingActivity.class.getSimpleName();
    /**
     * Countdown length in milliseconds; with the 3000 ms tick in startTimer it allows about twenty
     * state checks.
     */
    private static final long SCANNING_TIME_OUT = 60000;
    private String mSsid;
    private String mPassword;
    private String mMasterCode;
    private CountDownTimer mTimer;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Leaves before reading any extras when the app data has been cleared.
        if (DiskUtility.isDataCleared()) {
            finish();
            return;
        }

        mSsid = getIntent().getStringExtra(EXTRA_SSID);
        mPassword = getIntent().getStringExtra(EXTRA_PASSWORD);
        mMasterCode = FlashAirInfoManager.INSTANCE.getDefaultMasterCode();

        // Any missing value cancels at once, before the layout is set, so the user never sees the
        // waiting screen.
        if (mMasterCode == null || mSsid == null || mPassword == null) {
            backToSetupActivity(RESULT_CANCELED);
        } else {
            setContentView(R.layout.setup_waiting);
            setTitle(R.string.setup_title);
            findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    backToSetupActivity(RESULT_CANCELED);
                }
            });
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the polling while paused; nulling mTimer lets the later null checks skip a timer
        // that is already cancelled.
        NetworkManager.INSTANCE.reset();
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    @Override
    protected void onResume () {
        super.onResume();
        // Order matters: the listener is set, one connection attempt is made, and only then does
        // polling start.
        NetworkManager.INSTANCE.setWifiSateListener(this);
        connect(mSsid, mPassword);
        startTimer();
    }

    @Override
    public void onBackPressed () {
        backToSetupActivity(RESULT_CANCELED);
    }

    private void backToSetupActivity (int resultCode) {
        Intent data = new Intent();
        // The result carries an empty Intent; callers get only the result code.
        setResult(resultCode, data);
        finish();
    }

    private void connect(String ssid, String pass) {
        // A saved profile for this SSID is reused when one exists; otherwise a new connection is
        // built from the SSID and password.
        WifiConfiguration savedWifiConfig = NetworkManager.INSTANCE.getSavedWifiConfig(ssid);

        if (savedWifiConfig != null) {
            NetworkManager.INSTANCE.connectToSavedConfiguration(savedWifiConfig);

        } else {
            NetworkManager.INSTANCE.connectToWifi(ssid, pass);
        }
    }

    private void startTimer() {
        mTimer = new CountDownTimer(SCANNING_TIME_OUT, 3000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Each tick either finishes the flow or retries the connection, so a failed
                // attempt is retried every 3 seconds until the countdown ends.
                if (NetworkManager.INSTANCE.checkWifiState(mSsid)) {
                    onWifiConnected();

                } else {
                    connect(mSsid, mPassword);
                }
            }

            @Override
            public void onFinish() {
                // The tag "noSsidDialog" is the one onWifiConnected looks up to close this dialog.
                UICommon.showNoSsidDialog(SetupWaitingActivity.this, Constant.USAGE_CODE_NO_SSID_DIALOG, "noSsidDialog");
                // The finished timer is released so the cancel paths below skip it.
                mTimer = null;
            }
        };
        mTimer.start();
    }

    @Override
    public void onSimpleDialogNegativeClick(SimpleDialogFragment fragment) {
        int code = fragment.getUsageCode();
        // Only the dialog with usage code 102 cancels setup; any other code is ignored.
        if (code == 102) {
            backToSetupActivity(RESULT_CANCELED);
        }
    }

    @Override
    public void onSimpleDialogPositiveClick(SimpleDialogFragment fragment) {
        // Dismiss dialog
        fragment.dismiss();
        int code = fragment.getUsageCode();
        if (code == 102) {
            // Cancels the old timer before startTimer replaces mTimer; otherwise both timers would
            // keep ticking and retrying.
            if (mTimer != null) {
                mTimer.cancel();
            }
            connect(mSsid, mPassword);
            startTimer();
        }
    }

    /**
     * Wi-Fi callbacks take no action here; connection state is found by the polling in startTimer.
     */
    @Override
    public void onWifiDisconnected() {
    }

    @Override
    public void onWifiAuthenticationError(boolean isNullSSID) {
    }

    @Override
    public void onWifiResumed(WifiInfo wifiInfo) {
    }

    /**
     * Reached only from a timer tick that found the target SSID connected.
     */
    private void onWifiConnected () {
        if (UICommon.isDialogFragmentShowing(this, "noSsidDialog")) {
            UICommon.dismissDialogFragment(this, "noSsidDialog");
        }

        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }

        // The credentials are stored before finishing, so the caller can read them from
        // FlashAirInfoManager as soon as it gets RESULT_OK.
        FlashAirInfoManager.INSTANCE.setSSID(mSsid);
        FlashAirInfoManager.INSTANCE.setPassword(mPassword);
        backToSetupActivity(RESULT_OK);
    }

    @Override
    public void onSimpleDialogCancel(SimpleDialogFragment simpleDialogFragment) {
    }
}
