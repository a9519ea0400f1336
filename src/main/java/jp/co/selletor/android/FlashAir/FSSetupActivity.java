/*
 * Lets the user enter a new SSID and password for the FlashAir card, writes them to the card, then
 * hands off to FSSetupWaitingActivity to reconnect. onResume registers the activity with
 * FSFlashAirInfoManager and FSNetworkStateManager, and onPause unregisters it, so callbacks reach
 * it only while it is resumed. The Set button validates the fields, shows a progress dialog and
 * calls setMastercode with the device BSSID. On success it sends the SSID and password, and
 * onSetSsidAndPassword or onError handle that outcome. onActivityResult turns the waiting screen's
 * result into this activity's RESULT_OK with an isConnect flag.
 */
package jp.co.selletor.android.FlashAir;

import android.content.Intent;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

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

public class FSSetupActivity
        extends ActionBarActivity
        implements FSSimpleDialogFragment.Listener,
                   FSNetworkStateManager.Listener,
                   FSFlashAirInfoUiListener {

    /**
     * Request code for the FSSetupWaitingActivity launch; onActivityResult does not check it and
     * acts on the result code alone.
     */
    private static final int REQUESTCODE_SETUP_WAITING = 1;

    /**
     * Device BSSID read once in onCreate and passed to both setMastercode calls, from Set and from
     * Cancel.
     */
    private String mMastercode = null;

    /**
     * True once the edit fields hold their first values, so onResume fills them from
     * FSFlashAirInfoManager only on the first resume of a fresh instance and leaves user edits and
     * restored text alone.
     */
    private boolean mTextInitialized = false;

    /**
     * Current progress dialog; showProgressDialog replaces it, and dismissProgressDialog dismisses
     * it but keeps the reference.
     */
    FSSimpleProgressDialogFragment mProgressDialog;
    /**
     * Setup error dialog; once set it is never cleared in this class, so showSetupErrorDialog
     * shows it at most once per activity instance.
     */
    FSSimpleDialogFragment mErrorDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setup);
        setTitle(R.string.setup_title);
        mMastercode = FSNetworkStateManager.getDeviceBssid();
        // A non-null bundle means the activity is being recreated, so the fields keep the text the
        // framework restores instead of being reset from the manager.
        mTextInitialized = (savedInstanceState != null);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The info manager gets this activity as its UI listener, then the network manager gets
        // the listener and resumes; onPause undoes all three steps.
        FSFlashAirInfoManager.INSTANCE.setActivity(this);
        FSNetworkStateManager.INSTANCE.addListener(this);
        FSNetworkStateManager.INSTANCE.resume(this);

        Button setButton = (Button) findViewById(R.id.button_config_ok);
        setButton.setOnClickListener(buttonSetClickListener);

        Button cancelButton = (Button) findViewById(R.id.button_config_cancel);
        cancelButton.setOnClickListener(buttonCancelClickListener);

        // 1. Limit SSID length up to 32 characters.
        InputFilter[] ssidFilters = new InputFilter[] {
                new InputFilter.LengthFilter(32),
                FSUiCommon.validationFilter()
        };

        EditText ssidText = ((EditText) findViewById(R.id.ssid_editText));
        String ssid = FSFlashAirInfoManager.INSTANCE.getSsid();
        ssidText.setFilters(ssidFilters);
        ssidText.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        // Only on the first fill of a fresh instance; see mTextInitialized.
        if (!mTextInitialized) {
            ssidText.setText(ssid);
        }

        // 2. Limit Password length up to 63 characters.
        EditText passwordText = ((EditText) findViewById(R.id.password_editText));
        InputFilter[] passwordFilters = new InputFilter[] {
                new InputFilter.LengthFilter(63),
                FSUiCommon.validationFilter()
        };
        passwordText.setFilters(passwordFilters);
        String password = FSFlashAirInfoManager.INSTANCE.getPassword();
        if (!mTextInitialized) {
            passwordText.setText(password);
            // Set only after both fields are filled, so a later resume, such as the return from
            // the waiting activity, does not overwrite them.
            mTextInitialized = true;
        }

        // Without an available card the screen closes at once with RESULT_OK and isConnect false,
        // not with RESULT_CANCELED.
        if (!FSFlashAirInfoManager.INSTANCE.isFlashAirAvailable()) {
            backToMainActivity(false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        FSFlashAirInfoManager.INSTANCE.resetActivity();
        FSNetworkStateManager.INSTANCE.pause(this);
        FSNetworkStateManager.INSTANCE.removeListener(this);
    }

    /**
     * Back does nothing, so the screen closes only through the Cancel path, the availability check
     * in onResume or a result from the waiting activity.
     */
    @Override
    public void onBackPressed() {
    }

    private final View.OnClickListener buttonSetClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            EditText ssidText = ((EditText) findViewById(R.id.ssid_editText));
            // An empty SSID is rejected; the length filter already caps it at 32 characters.
            if (ssidText.length() < 1) {
                Toast toast = Toast.makeText(FSSetupActivity.this,
                        R.string.msg_ssid_length, Toast.LENGTH_SHORT);
                toast.show();
                return;
            }

            EditText passwordText = ((EditText) findViewById(R.id.password_editText));
            // An empty password is accepted, as is any length from 8 up to the 63 the filter
            // allows; 1 to 7 characters is rejected, so a 5-character entry shows the toast and
            // sends nothing.
            if (passwordText.length() > 0 &&
                    passwordText.length() < 8) {
                Toast toast = Toast.makeText(FSSetupActivity.this,
                        R.string.setting_set_ssid_and_password_input_incorrect_message,
                        Toast.LENGTH_SHORT);
                toast.show();
                return;
            }

            // The dialog stays up across both requests and is closed by onSetSsidAndPassword,
            // onError or the failure branch of the callback below.
            showProgressDialog(-1, R.string.message_waiting);

            // The SSID and password are sent only after the master code is set, and only from this
            // success callback.
            FSFlashAirInfoManager.INSTANCE.setMastercode(FSSetupActivity.this, mMastercode, new FSFlashAirInfoManagerInterface.OnSetMastercodeListener() {
                @Override
                public void onComplete(boolean isSuccessful)
                {
                    if(isSuccessful) {
                        // The values are read from the fields when the callback runs, not captured
                        // when the button was clicked.
                        EditText ssidText = ((EditText) findViewById(R.id.ssid_editText));
                        EditText passwordText = ((EditText) findViewById(R.id.password_editText));

                        FSFlashAirInfoManager.INSTANCE.setSsidAndPassword(mMastercode, ssidText.getText().toString(), passwordText.getText().toString());
                    } else {
                        dismissProgressDialog();
                        showSetupErrorDialog();
                    }
                }

                @Override
                public void onError(FSError msg)
                {
                }
            });
        }
    };

    private final View.OnClickListener buttonCancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Cancel also sets the master code, with no progress dialog and no field checks;
            // success returns RESULT_OK with isConnect true, and failure shows the setup error
            // dialog.
            FSFlashAirInfoManager.INSTANCE.setMastercode(FSSetupActivity.this, mMastercode, new FSFlashAirInfoManagerInterface.OnSetMastercodeListener() {
                @Override
                public void onComplete(boolean isSuccessful)
                {
                    if(isSuccessful) {
                        dismissProgressDialog();
                        backToMainActivity(true);
                    } else {
                        showSetupErrorDialog();
                    }
                }

                @Override
                public void onError(FSError msg)
                {
                }
            });
        }
    };

    /**
     * A titleId of -1 leaves the title null. Any earlier dialog is dismissed first, so this method
     * keeps at most one dialog tagged progress on screen.
     */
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

        // The user cannot dismiss it; only the request and network callbacks close it.
        mProgressDialog.setCancelable(false);
        mProgressDialog.show(getSupportFragmentManager(), "progress");
    }

    private void dismissProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    private void showSetupErrorDialog() {
        if (null == mErrorDialog) {
            mErrorDialog = FSSimpleDialogFragment.newInstance(
                getString(R.string.title_setup_error),
                getString(R.string.msg_setup_error),
                getString(R.string.button_ok),
                null);
            mErrorDialog.setCancelable(true);

            mErrorDialog.show(getSupportFragmentManager(), "setup_error");
        }
    }

    /**
     * Always returns RESULT_OK; the isConnect extra carries the outcome to the caller.
     */
    private void backToMainActivity(boolean isConnect) {
        Intent intent = new Intent();
        intent.putExtra("isConnect", isConnect);
        setResult(RESULT_OK, intent);
        finish();
    }

    private void canceled(boolean isConnect) {
        Intent intent = new Intent();
        intent.putExtra("isConnect", isConnect);
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        FSLog.d("onActivityResult");
        // RESULT_OK from the waiting activity, sent only when the card reports CONNECTED, gives
        // isConnect true; RESULT_CANCELED from timeout, back or cancel gives false. Both return
        // RESULT_OK, and any other code leaves this screen open.
        switch (resultCode) {
            case RESULT_OK:
                backToMainActivity(true);
                break;
            case RESULT_CANCELED:
                backToMainActivity(false);
                break;
        }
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
        // A scan failure removes the progress dialog before the warning, so the user is not left
        // behind a dialog they cannot close.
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
        FSAlertDialog
                .show(this,
                        FSAlertDialog.AlertLevel.WARN,
                        R.string.msg_setting_failed_connection_error,
                        FSAlertDialog.ButtonType.OK,
                        null);
    }

    @Override
    public void onDisconnected() {
    }

    ////////////////////////////////////////////////////////////////////////		
    ///	Implement FSSimpleDialogFragment.Listener
    @Override
    public void onSimpleDialogCancel(FSSimpleDialogFragment fragment) {
    }

    @Override
    public void onSimpleDialogPositiveClick(FSSimpleDialogFragment fragment) {
        if (fragment.getTag().equals("setup_error")) {
        }
    }

    @Override
    public void onSimpleDialogNegativeClick(FSSimpleDialogFragment fragment) {
        if (fragment.getTag().equals("setup_error")) {
        }
    }

    ////////////////////////////////////////////////////////////////
    /// Implement FSFlashAirInfoUiListener

    @Override
    public void onFlashAirConnectionChanged(FSFlashAirConnectionState state) {
        FSLog.d("onFlashAirConnectionChanged state:" + state.toString());
        // Only CONNECTED changes the UI here; the other states are only logged.
        switch (state) {
            case CONNECTED:
                FSLog.d("CONNECTED");
                dismissProgressDialog();
                // The toast names the SSID that FSFlashAirInfoManager currently holds.
                String msg = getString(R.string.msg_connection_complete, FSFlashAirInfoManager.INSTANCE.getSsid());
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();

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
    public void onSetSsidAndPassword(boolean state) {
        // Second step of the Set flow, after the master code succeeded; the progress dialog shown
        // at click time ends here.
        dismissProgressDialog();
        if (state) {
            // Wi-Fi is turned off before the waiting activity starts; that activity turns it back
            // on before each connect attempt.
            FSNetworkStateManager.INSTANCE.disableWifi(FSSetupActivity.this);

            Intent intent = new Intent(this, FSSetupWaitingActivity.class);
            EditText ssidText = ((EditText) findViewById(R.id.ssid_editText));
            EditText passwordText = ((EditText) findViewById(R.id.password_editText));
            // The credentials come from the fields, so the waiting activity tries to join the
            // network under the SSID just written.
            intent.putExtra("ssid", ssidText.getText().toString());
            intent.putExtra("password", passwordText.getText().toString());
            startActivityForResult(intent, REQUESTCODE_SETUP_WAITING);
        } else {
            showSetupErrorDialog();
        }
    }

    @Override
    public void onError(FSRequestType type, FSError error) {
        // The progress dialog is dismissed for every request type, but only failures of the two
        // setup requests show the error dialog.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }

        switch (type) {
            case SET_SSID_AND_PASSWORD:
            case SET_MASTER_CODE:
                showSetupErrorDialog();
                break;

            default:
                break;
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
