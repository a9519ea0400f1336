/*
 * Runs one of several FlashAir card settings screens, chosen by the serialized setting type in the
 * launching intent: SSID and password, bridge SSID, wireless timeout, WebDAV, master code or
 * Eye-Fi mode. onCreate only picks the layout and title. onResume runs on every return to the
 * screen: it re-reads the card's app mode from the FlashAirInfoManager singleton and wires that
 * screen's views, filling them from cached or freshly requested card values. A change passes input
 * checks and, for SSID, bridge and timeout, a confirm dialog, then goes out as an asynchronous
 * manager request with the master code from the intent. That request's listener hides the shared
 * progress dialog and either finishes with a toast or reports the failure. The bridge screen can
 * also scan for Wi-Fi networks through NetworkManager, after location-permission and
 * location-service checks.
 */
package jp.co.selletor.android.FlashAir.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.selletor.android.FlashAir.R;
import jp.co.selletor.android.FlashAir.dialog.ErrorDialog;
import jp.co.selletor.android.FlashAir.dialog.ScanningWifiDialog;
import jp.co.selletor.android.FlashAir.dialog.SimpleDialogFragment;
import jp.co.selletor.android.FlashAir.dialog.SimpleOKDialog;
import jp.co.selletor.android.FlashAir.manager.ApplicationSettingManager;
import jp.co.selletor.android.FlashAir.manager.Constant;
import jp.co.selletor.android.FlashAir.manager.DiskUtility;
import jp.co.selletor.android.FlashAir.manager.EnumDefinition;
import jp.co.selletor.android.FlashAir.manager.FlashAirInfoManager;
import jp.co.selletor.android.FlashAir.manager.Logger;
import jp.co.selletor.android.FlashAir.manager.MasterCodeValidationFilter;
import jp.co.selletor.android.FlashAir.manager.NetworkManager;
import jp.co.selletor.android.FlashAir.manager.RuntimePermissionManager;
import jp.co.selletor.android.FlashAir.manager.UICommon;
import jp.co.selletor.android.FlashAir.manager.Utils;

/**
 * Implements three callback interfaces: scan results arrive through onScanningComplete,
 * SimpleDialogFragment clicks through the onSimpleDialog methods, and Wi-Fi state through the wifi
 * callbacks. Only a disconnect is acted on, and it finishes the screen.
 */
public class FlashAirSettingsActivity extends BaseActivity
        implements NetworkManager.ScanningNetworkListener,
        SimpleDialogFragment.Listener,
        NetworkManager.WifiStateListener {
    private static final String TAG = FlashAirSettingsActivity.class.getSimpleName();

    /**
     * Read once from the intent in onCreate; it picks the layout there, the init path in onResume
     * and the pause cleanup in onPause.
     */
    private EnumDefinition.FlashAirSettingType mSettingType;
    /**
     * Created lazily by showProgressDialog and reused for every request, so at most one progress
     * dialog exists per activity.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Card auto-timeout in milliseconds as reported by the card. It is -1 until initTimeout parses
     * a reply, so a -1 never matches a spinner value and never counts as "not changed".
     */
    private int mCurrentTimeoutPeriod;

    /**
     * Created on the first scan and reused; onScanningComplete and onPause dismiss it.
     */
    private ScanningWifiDialog mScanningDialog = null;

    /**
     * Refreshed from the manager on each onResume; the timeout and bridge screens compare it
     * against the fixed mode numbers below.
     */
    private int mCurrentAppMode;
    /**
     * Bridge checkbox state as first shown, used by the OK handler to tell whether unticking the
     * box is a real change.
     */
    private boolean mBridgeModeCheckboxStateOriginal;
    /**
     * Taken from the intent and sent with most write requests; after a successful master code
     * change it holds the new code.
     */
    private String mMasterCode;
    /**
     * True only while both master code fields hold the same 12 characters. It survives recreation
     * through the saved instance state, so the OK button comes back in the same state.
     */
    private boolean mIsEnableConfirmChangeMasterCode = false;

    /**
     * Bridge values shown when the screen was filled; they stay null until
     * initBridgeSsidAndPassword runs, and the OK handler ignores taps while either is null.
     */
    private String mCurrentBridgeSSID;
    private String mCurrentBridgePassword;

    /**
     * Result extra set to true when the SSID and password change succeeds, so the caller can tell
     * this result apart from other RESULT_OK results.
     */
    public static final String SSID_PASSWORD_CHANGE = "ssidAndPasswordChange";

    /**
     * Must be the same instance for the request and for onRequestPermissionsResult, which routes
     * the grant back to startScanningInternet.
     */
    private RuntimePermissionManager mRuntimePermissionManager;

    /**
     * Saved-state key for mIsEnableConfirmChangeMasterCode.
     */
    public static final String ENABLE_CONFIRM_CHANGE_MASTERCODE = "enableConfirmChangeMastercode";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Leaves before any view is set up when app data has been cleared; onResume is then not
        // expected to find a usable setting type.
        if (DiskUtility.isDataCleared()) {
            finish();
            return;
        }

        // Reset here, and onRestoreInstanceState, which runs after onCreate, may overwrite it with
        // the saved value.
        mIsEnableConfirmChangeMasterCode = false;
        mRuntimePermissionManager = new RuntimePermissionManager();

        // Keeps the keyboard hidden on entry, so the user sees current values first.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Marks the timeout as unknown until the card answers.
        mCurrentTimeoutPeriod = -1;

        Intent intent = getIntent();
        // Without the extra, no layout is set and mSettingType stays null.
        if (intent != null && intent.hasExtra("flashAirSettingType")) {
            mSettingType = (EnumDefinition.FlashAirSettingType) intent.getSerializableExtra("flashAirSettingType");
            mMasterCode = intent.getStringExtra("masterCode");
            // Each setting type gets its own layout; onResume looks up views by the ids that
            // layout supplies, so the two switches must stay in step.
            switch (mSettingType) {
                case SETTING_TYPE_SSID:
                    setContentView(R.layout.setting_ssid);
                    getSupportActionBar().setTitle(R.string.setting_ssid);
                    break;
                case SETTING_TYPE_BRIDGE_SSID:
                    setContentView(R.layout.setting_bridge);
                    getSupportActionBar().setTitle(R.string.setting_bridge_ssid);
                    break;
                case SETTING_TYPE_TIMEOUT:
                    setContentView(R.layout.setting_timeout);
                    getSupportActionBar().setTitle(R.string.setting_wirelesslan_mode);
                    break;
                case SETTING_TYPE_FLASH_AIR_WEBDAV:
                    setContentView(R.layout.setting_webdav);
                    getSupportActionBar().setTitle(R.string.setting_webdav);
                    break;
                case SETTING_TYPE_MASTER_CODE:
                    setContentView(R.layout.setting_mastercode);
                    getSupportActionBar().setTitle(R.string.setting_mastercode);
                    break;
                case SETTING_TYPE_EYEFI:
                    setContentView(R.layout.setting_flashair_eyefi);
                    getSupportActionBar().setTitle(R.string.text_setting_eyefi);
                    break;
            }
        }
    }

    /**
     * Treats modes 0, 2 and 3 as auto-timeout off and every other mode value as on;
     * getAutoTimeoutAppMode converts between the paired modes.
     */
    private boolean getAutoTimeoutState() {
        return !(
                mCurrentAppMode == 0
                        || mCurrentAppMode == 2
                        || mCurrentAppMode == 3
        );
    }

    /**
     * Returns the device's current UTC offset in quarter-hour units, truncated to whole hours
     * before scaling.
     */
    private int getDefaultTimezone() {
        TimeZone tz = TimeZone.getDefault();
        Date now = new Date();

        // Example: an offset of +9 h is 32400000 ms, 32400000 / 3600000 = 9, times 4 gives 36. For
        // +5:30 the integer division gives 5, so the result is 20 and the half hour is lost.
        return tz.getOffset(now.getTime()) / 3600000 * 4;
    }

    /**
     * Asks the user to confirm a card write and, on OK, starts the request that fits settingType.
     * Only SSID, bridge and timeout are handled; other types close the dialog without doing
     * anything.
     */
    private void showConfirmDialog(final EnumDefinition.FlashAirSettingType settingType) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.message_confirm_card_setting);
        builder.setCancelable(true);

        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // settingType is captured as final so the OK click runs the request for the screen
                // that opened the dialog.
                switch (settingType) {
                    case SETTING_TYPE_SSID:
                        setSsidAndPassword();
                        break;
                    case SETTING_TYPE_BRIDGE_SSID:
                        setBridgeSsid();
                        break;
                    case SETTING_TYPE_TIMEOUT:
                        // The timeout state and period are read when OK is tapped, so the values
                        // in effect at the moment of confirming are the ones sent.
                        CheckBox autoTimeoutCheckBox = (CheckBox) findViewById(R.id.setting_autotimeout_checkbox);
                        setAutoTimeout(getCurrentSelectedTimeOutValue(), autoTimeoutCheckBox.isChecked());
                        break;
                    default:
                        break;
                }
            }
        });

        builder.show();
    }

    /**
     * Shared failure dialog for requests that reported status false; tapping OK only closes it, so
     * the screen stays open for a retry.
     */
    private void showFailedUpdateSettingDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.msg_setting_failed);
        builder.setCancelable(true);

        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    /**
     * Fills the SSID and password fields from the manager's cached values; onResume calls it after
     * initSsidView, so each resume replaces any unsaved edits.
     */
    private void initSsid() {
        EditText ssidEditText = (EditText) findViewById(R.id.ssid_editText);
        ssidEditText.setText(FlashAirInfoManager.INSTANCE.getSSID());

        EditText passwordEditText = (EditText) findViewById(R.id.password_editText);
        passwordEditText.setText(FlashAirInfoManager.INSTANCE.getPassword());

    }

    /**
     * Sends the new SSID and password with the master code. On success it returns RESULT_OK with
     * the SSID_PASSWORD_CHANGE extra and finishes. A false status keeps the screen open with a
     * failure dialog, and a connection error shows an error dialog.
     */
    private void setSsidAndPassword() {
        showProgressDialog();

        final EditText ssidEditText = (EditText) findViewById(R.id.ssid_editText);
        final EditText passwordEditText = (EditText) findViewById(R.id.password_editText);

        FlashAirInfoManager.FlashAirRequestListener listener =
                new FlashAirInfoManager.FlashAirRequestListener() {
                    @Override
                    public void onComplete(boolean status, String response) {
                        dismissProgressDialog();
                        if (status) {
                            showToast(
                                    getString(R.string.msg_setting_done),
                                    Toast.LENGTH_SHORT);

                            // The result intent carries the flag that tells the caller the card's
                            // SSID or password changed.
                            Intent intent = new Intent();
                            intent.putExtra(SSID_PASSWORD_CHANGE, true);
                            setResult(RESULT_OK, intent);
                            finish();
                        } else {
                            showFailedUpdateSettingDialog();
                        }
                    }

                    @Override
                    public void onConnectionError() {
                        dismissProgressDialog();
                        // Skips the dialog when the activity is already finishing, since there is
                        // no window to attach it to.
                        if (!isFinishing()) {
                            ErrorDialog.show(FlashAirSettingsActivity.this,
                                    EnumDefinition.AlertLevel.ERROR,
                                    R.string.view_communication_error,
                                    null);
                        }
                    }
                };
        // The field values are read when the user confirms, so they are the ones validated by the
        // OK handler just before.
        FlashAirInfoManager.INSTANCE.setSSIDAndPassword(
                mMasterCode,
                ssidEditText.getText().toString(),
                passwordEditText.getText().toString(),
                false,
                listener);
    }

    /**
     * Finds the spinner index whose minutes value, converted to milliseconds, equals value.
     * Example: with an entry of 5 at index 2, a value of 300000 (5 * 60000) returns 2; a value
     * with no matching entry returns -1.
     */
    private int getTimeoutPeriodPosition(int value) {
        for (int i = 0; i < Constant.AUTO_TIME_LIST.length; ++i) {
            if (Constant.AUTO_TIME_LIST[i] * 60000 == value) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Builds spinner labels in the same order as Constant.AUTO_TIME_LIST, so a spinner position is
     * also an index into that list. A 0 entry becomes the "unlimited" label, and any other entry
     * becomes its number followed by the minutes label.
     */
    private String[] getTimeoutPeriodStringList() {
        ArrayList<String> rtn = new ArrayList<>();
        for (int i : Constant.AUTO_TIME_LIST) {
            if (i == 0) {
                rtn.add(getString(R.string.setting_timeout_unlimited));
            } else {
                rtn.add(String.valueOf(i) + " " + getString(R.string.setting_timeout_min));
            }
        }
        return rtn.toArray(new String[rtn.size()]);
    }

    /**
     * Starts a Wi-Fi scan for an internet network, showing the scanning dialog meanwhile. Results
     * come back through onScanningComplete, which works because onResume registers this activity
     * as the scanning listener on the bridge screen.
     */
    private void startScanningInternet() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On Android M and later a scan needs location services on, so the method shows the
            // enable-location dialog and stops. Enabling location leads back here through
            // onActivityResult.
            if (Utils.isLocationDisable(this)) {
                UICommon.displayEnableLocationDialog(this, Constant.USAGE_CODE_ENABLE_LOCATION_FOR_SEARCH_INTERNET_DIALOG, false);

                return;
            }
        }

        // The dialog is built once and then shown again for each scan.
        if (mScanningDialog == null) {
            mScanningDialog = new ScanningWifiDialog(
                    this,
                    EnumDefinition.ScanningType.INTERNET,
                    false);
        }

        mScanningDialog.showDialog();

        NetworkManager.INSTANCE.startScanning(EnumDefinition.ScanningType.INTERNET);
    }

    /**
     * Requests fine location permission first and starts the scan only when it is granted; a
     * denial or a trip to app settings does nothing.
     */
    private void checkBeforeStartScanningInternet() {
        // Request code 30 is also checked in onRequestPermissionsResult, so both must match for a
        // grant that arrives there to start the scan.
        mRuntimePermissionManager.requestAppPermissions(this, new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION
                }, 30,
                new RuntimePermissionManager.OnReceiveRequestPermissionResult() {
                    @Override
                    public void onPermissionDenied(int requestCode) {

                    }

                    @Override
                    public void onPermissionGranted(int requestCode) {
                        startScanningInternet();
                    }

                    @Override
                    public void onOpenAppSettings() {

                    }
                });
    }

    /**
     * Hides the scanning dialog and either offers the found networks for selection or, when none
     * remain, shows the "unable to locate" dialog with usage code 101, whose positive button
     * retries the scan.
     */
    @Override
    public void onScanningComplete(ArrayList<String> ssidList, EnumDefinition.ScanningType type) {
        mScanningDialog.dismissDialog();

        // When a mobile network is present the first entry is dropped before the list is checked.
        // Example: a list of one SSID becomes empty and leads to the "unable to locate" dialog.
        if (NetworkManager.INSTANCE.isHaveMobileNetwork() && ssidList.size() > 0) {
            ssidList.remove(0);
        }

        if (ssidList.size() <= 0) {
            UICommon.showUnableLocateDeviceDialog(this,
                    101,
                    false);
        } else {
            showSelectInternetWifiDialog(ssidList);
        }
    }

    /**
     * Sets up the bridge screen: input limits, password visibility, the scan button, the bridge
     * checkbox that enables or disables the fields, and the OK and Cancel handlers.
     * initBridgeModeView, called after this, sets the checkbox's starting state.
     */
    private void initBridgeSsidView() {
        final EditText ssidEditText = (EditText) findViewById(R.id.ssid_editText);
        // Limits the SSID to 32 characters and the password to 63, each passing
        // Utils.validationFilter as well.
        ssidEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(32), Utils.validationFilter()});
        ssidEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        final EditText passwordEditText = (EditText) findViewById(R.id.password_editText);
        passwordEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(63), Utils.validationFilter()});

        final CheckBox cbShowPassword = findViewById(R.id.cb_show_password);

        // Applies the checkbox's current state before any listener is attached, so the field
        // starts in the matching input mode.
        changePasswordState(passwordEditText, cbShowPassword.isChecked());

        cbShowPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                changePasswordState(passwordEditText, isChecked);
                // Changing the input type moves the cursor, so it is put back at the end of the
                // text.
                passwordEditText.setSelection(passwordEditText.getText().length());
            }
        });

        final ImageButton searchButton = (ImageButton) findViewById(R.id.search_ssid);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkBeforeStartScanningInternet();
            }
        });

        final CheckBox bridgeCheckBox = (CheckBox) findViewById(R.id.setting_bridge_switch);
        // Enables the SSID, password, scan and show-password controls only while the bridge box is
        // ticked; the OK handler then reads the same box to choose between adding and removing the
        // bridge.
        bridgeCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bridgeCheckBox.isChecked()) {
                    ssidEditText.setEnabled(true);
                    passwordEditText.setEnabled(true);
                    searchButton.setEnabled(true);
                    cbShowPassword.setEnabled(true);
                } else {
                    ssidEditText.setEnabled(false);
                    passwordEditText.setEnabled(false);
                    searchButton.setEnabled(false);
                    cbShowPassword.setEnabled(false);
                }
            }
        });

        Button buttonOk = (Button) findViewById(R.id.button_config_ok);
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bridge values are null until initBridgeSsidAndPassword has run; taps before
                // then are ignored without a message.
                if (mCurrentBridgeSSID == null || mCurrentBridgePassword == null) {
                    return;
                }

                // Unticked means removing the bridge, which is a change only if the box started
                // ticked. Example: started false and still false shows "not changed".
                if (!bridgeCheckBox.isChecked()) {
                    if (mBridgeModeCheckboxStateOriginal == bridgeCheckBox.isChecked()) {
                        showToast(
                                getString(R.string.msg_setting_not_changed),
                                Toast.LENGTH_SHORT);
                        return;
                    }
                } else { // bridgeCheckBox isChecked
                    String newBridgeSSID = ssidEditText.getText().toString(); // new ssid
                    int newPasswordLength = passwordEditText.getText().length();

                    // An empty SSID gets its own length message before the other checks run.
                    if (newBridgeSSID.length() < 1) {
                        showToast(
                                getString(R.string.msg_ssid_length),
                                Toast.LENGTH_SHORT);
                        return;
                    }

                    // Example: SSID "   " trims to length 0 and is refused; a 5-character password
                    // is refused, while an empty password or one of 8 or more characters passes.
                    if (newBridgeSSID.trim().length() == 0
                            || (newPasswordLength > 0
                            && newPasswordLength < 8)) { // A non-empty password must have at least 8 characters.
                        showToast(
                                getString(R.string.setting_set_ssid_and_password_input_incorrect_message),
                                Toast.LENGTH_SHORT);
                        return;
                    }

                    // Nothing is sent when both the SSID and the password equal the values the
                    // screen was filled with.
                    if (mCurrentBridgeSSID.equals(newBridgeSSID) &&
                            mCurrentBridgePassword.equals(passwordEditText.getText().toString())) {
                        showToast(
                                getString(R.string.msg_setting_not_changed),
                                Toast.LENGTH_SHORT);
                        return;
                    }
                }

                // Reached when removing the bridge or when a valid new bridge SSID or password was
                // entered; the confirm dialog's OK runs setBridgeSsid.
                showConfirmDialog(EnumDefinition.FlashAirSettingType.SETTING_TYPE_BRIDGE_SSID);
            }
        });

        Button buttonCancel = (Button) findViewById(R.id.button_config_cancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Sets up the master code screen. Both fields take at most 12 characters through the same
     * filters, and a shared TextWatcher keeps OK enabled only while both fields hold the same
     * 12-character code. OK then runs a two-request change.
     */
    private void initMasterCodeView() {
        InputFilter[] mastercodeInputFilters = new InputFilter[]{
                new InputFilter.LengthFilter(12),
                new MasterCodeValidationFilter()
        };
        final EditText editTextMasterCode = (EditText) findViewById(R.id.edit_mastercode);
        final EditText editTextMasterCodeRetype = (EditText) findViewById(R.id.edit_mastercode_again);
        final Button okButton = (Button) findViewById(R.id.button_config_ok);
        final CheckBox checkBoxShowPassword = findViewById(R.id.cb_show_password);
        Button cancelButton = (Button) findViewById(R.id.button_config_cancel);
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // s is whichever field changed. Because the two texts must also be equal, a length
                // of 12 in one field means 12 in both. Example: "ABCDEF123456" typed in both
                // enables OK; deleting one character from either disables it.
                mIsEnableConfirmChangeMasterCode =
                        s.length() == 12 &&    //check length
                                editTextMasterCode.getText().toString().equals(editTextMasterCodeRetype.getText().toString()); //check same
                okButton.setEnabled(mIsEnableConfirmChangeMasterCode);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        editTextMasterCode.setFilters(mastercodeInputFilters);
        editTextMasterCode.addTextChangedListener(textWatcher);
        editTextMasterCodeRetype.setFilters(mastercodeInputFilters);
        editTextMasterCodeRetype.addTextChangedListener(textWatcher);
        changePasswordState(editTextMasterCode, checkBoxShowPassword.isChecked());
        changePasswordState(editTextMasterCodeRetype, checkBoxShowPassword.isChecked());
        checkBoxShowPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                changePasswordState(editTextMasterCode, isChecked);
                changePasswordState(editTextMasterCodeRetype, isChecked);
                editTextMasterCode.setSelection(editTextMasterCode.getText().length());
                editTextMasterCodeRetype.setSelection(editTextMasterCodeRetype.getText().length());
            }
        });
        // The progress dialog stays up from this tap until setMasterCode's listener or a failure
        // here hides it.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProgressDialog();
                FlashAirInfoManager.FlashAirRequestListener listuner = new FlashAirInfoManager.FlashAirRequestListener() {
                    @Override
                    public void onComplete(boolean status, String response) {
                        // Only after the card accepts the clearing request is the new code sent; a
                        // failure stops here with a toast and the card keeps its old code.
                        if (status) {
                            String masterCode = ((EditText) findViewById(R.id.edit_mastercode)).getText().toString();
                            setMasterCode(masterCode);
                        } else {
                            dismissProgressDialog();
                            showToast(
                                    getString(R.string.msg_setting_failed),
                                    Toast.LENGTH_SHORT);
                        }
                    }

                    @Override
                    public void onConnectionError() {
                        dismissProgressDialog();
                        if (!isFinishing()) {
                            ErrorDialog.show(FlashAirSettingsActivity.this,
                                    EnumDefinition.AlertLevel.ERROR,
                                    R.string.view_communication_error,
                                    null);
                        }
                    }
                };
                // The current master code from the intent is cleared first, with the new one set
                // afterwards in setMasterCode.
                FlashAirInfoManager.INSTANCE.clearMasterCode(mMasterCode, listuner);
            }
        });
        // Uses the flag as restored from saved state, so after recreation OK is enabled only if
        // the last check passed.
        okButton.setEnabled(mIsEnableConfirmChangeMasterCode);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Second step of the master code change: sends the new code. On success it stores the code in
     * mMasterCode and in application settings under the card's BSSID, then finishes. A failure
     * leaves the screen open with a toast.
     */
    private void setMasterCode(String newMasterCode) {
        FlashAirInfoManager.FlashAirRequestListener listuner = new FlashAirInfoManager.FlashAirRequestListener() {
            @Override
            public void onComplete(boolean status, String response) {
                dismissProgressDialog();
                if (status) {
                    // The code is re-read from the field, which holds the same text that was
                    // passed as newMasterCode.
                    mMasterCode = ((EditText) findViewById(R.id.edit_mastercode)).getText().toString();
                    ApplicationSettingManager.setMasterCode(FlashAirInfoManager.INSTANCE.getCardBssid(), mMasterCode, FlashAirSettingsActivity.this);
                    Toast.makeText(FlashAirSettingsActivity.this, R.string.message_mastercode_changed, Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    Toast.makeText(FlashAirSettingsActivity.this, R.string.msg_setting_failed, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onConnectionError() {
                dismissProgressDialog();
                if (!isFinishing()) {
                    ErrorDialog.show(FlashAirSettingsActivity.this,
                            EnumDefinition.AlertLevel.ERROR,
                            R.string.view_communication_error,
                            null);
                }
            }
        };
        FlashAirInfoManager.INSTANCE.setMasterCode(newMasterCode, listuner, false);
    }

    /**
     * Sends the Eye-Fi mode choice. On success it shows a dialog with the reboot message, whose OK
     * button finishes the activity. A false status shows a toast, and a connection error shows an
     * error dialog.
     */
    private void setEyefiMode(final boolean enable) {
        FlashAirInfoManager.FlashAirRequestListener listener = new FlashAirInfoManager.FlashAirRequestListener() {
            @Override
            public void onComplete(boolean status, String response) {
                dismissProgressDialog();
                if (status) {
                    // The message is passed through the fragment arguments under the
                    // "dialogMessage" key.
                    SimpleOKDialog dialog = new SimpleOKDialog();
                    Bundle args = new Bundle();
                    args.putString("dialogMessage", getString(R.string.msg_eyefi_reboot));
                    dialog.setArguments(args);
                    dialog.setListener(new SimpleOKDialog.SimpleDialogListenerInterface() {
                        @Override
                        public void onPositiveButtonClicked() {
                            FlashAirSettingsActivity.this.finish();
                        }
                    });
                    // FragmentManager throws IllegalStateException when a fragment is shown after
                    // the activity has saved its state; here that is logged and the dialog is
                    // skipped.
                    try {
                        dialog.show(getSupportFragmentManager(), null);
                    } catch (IllegalStateException ex) {
                        Logger.e(TAG, "setEyefiMode exception ", ex);
                    }
                } else {
                    Toast.makeText(FlashAirSettingsActivity.this, R.string.msg_setting_failed, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onConnectionError() {
                dismissProgressDialog();
                if (!isFinishing()) {
                    ErrorDialog.show(FlashAirSettingsActivity.this,
                            EnumDefinition.AlertLevel.ERROR,
                            R.string.view_communication_error,
                            null);
                }
            }
        };
        FlashAirInfoManager.INSTANCE.setEyefiMode(mMasterCode, enable, listener);
    }

    /**
     * Sets up the SSID screen with the same length limits and password-visibility handling as the
     * bridge screen. The OK handler validates the input and compares it with the card's cached
     * values before asking for confirmation.
     */
    private void initSsidView() {
        final EditText ssidEditText = (EditText) findViewById(R.id.ssid_editText);
        ssidEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(32), Utils.validationFilter()});
        ssidEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);


        final EditText passwordEditText = (EditText) findViewById(R.id.password_editText);
        passwordEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(63), Utils.validationFilter()});
        final CheckBox cbShowPassword = findViewById(R.id.cb_show_password);
        changePasswordState(passwordEditText, cbShowPassword.isChecked());
        cbShowPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                changePasswordState(passwordEditText, isChecked);
                passwordEditText.setSelection(passwordEditText.getText().length());
            }
        });

        Button buttonOk = (Button) findViewById(R.id.button_config_ok);
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The comparison uses the manager's current cached values, not what was shown when
                // the screen was filled.
                final String currentSsid = FlashAirInfoManager.INSTANCE.getSSID();
                final String currentPass = FlashAirInfoManager.INSTANCE.getPassword();
                String newSsid = ssidEditText.getText().toString();

                if (newSsid.length() < 1) {
                    showToast(
                            getString(R.string.msg_ssid_length),
                            Toast.LENGTH_SHORT);
                } else {
                    // Java gives && higher precedence than ||, so the check is "password of 1 to 7
                    // characters" or "SSID only whitespace". Example: password "abc" with SSID
                    // "Cam" is refused; an empty password with SSID "Cam" passes.
                    if (passwordEditText.length() > 0 && passwordEditText.length() < 8 // a non-empty password needs at least 8 characters
                            || newSsid.trim().length() == 0) {
                        showToast(
                                getString(R.string.setting_set_ssid_and_password_input_incorrect_message),
                                Toast.LENGTH_SHORT);
                    } else {
                        if (currentSsid.equals(newSsid) &&
                                currentPass.equals(passwordEditText.getText().toString())) {
                            showToast(
                                    getString(R.string.msg_setting_not_changed),
                                    Toast.LENGTH_SHORT);
                        } else {
                            showConfirmDialog(EnumDefinition.FlashAirSettingType.SETTING_TYPE_SSID);
                        }
                    }
                }
            }
        });

        Button buttonCancel = (Button) findViewById(R.id.button_config_cancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Sets up the wireless timeout screen: the auto-timeout checkbox starts from the current app
     * mode, the spinner lists the timeout periods, and OK requests confirmation unless the choice
     * matches the card's current state. initTimeout later moves the spinner to the card's period.
     */
    private void initTimeoutView() {
        final CheckBox autoTimeout = (CheckBox) findViewById(R.id.setting_autotimeout_checkbox);
        // getAutoTimeoutState uses mCurrentAppMode, which onResume sets before calling this
        // method.
        autoTimeout.setChecked(getAutoTimeoutState());
        final TextView titleTextView = (TextView) findViewById(R.id.text_timeout);
        final Spinner periodsSpinner = (Spinner) findViewById(R.id.spinner_timeout_period);

        if (autoTimeout.isChecked()) {
            periodsSpinner.setEnabled(true);
        } else {
            periodsSpinner.setEnabled(false);
        }

        // The adapter's positions line up with Constant.AUTO_TIME_LIST, which
        // getCurrentSelectedTimeOutValue relies on.
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(
                this,
                android.R.layout.simple_spinner_dropdown_item,
                getTimeoutPeriodStringList());
        periodsSpinner.setAdapter(arrayAdapter);

        // Ticking the box enables the period label and spinner, and unticking disables them; the
        // selected period is kept either way.
        autoTimeout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (autoTimeout.isChecked()) {
                    titleTextView.setEnabled(true);
                    titleTextView.setClickable(true);
                    periodsSpinner.setEnabled(true);
                } else {
                    titleTextView.setEnabled(false);
                    titleTextView.setClickable(false);
                    periodsSpinner.setEnabled(false);
                }
            }
        });
        Button buttonOk = (Button) findViewById(R.id.button_config_ok);
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turning auto-timeout off counts as no change only when the card supports app
                // info and its mode is already 0, 2 or 3. Without that support the request is
                // always offered.
                if (!autoTimeout.isChecked()) {
                    if (FlashAirInfoManager.INSTANCE.isSupport(EnumDefinition.CommandType.GET_APP_INFO)) {
                        if (mCurrentAppMode == 0
                                || mCurrentAppMode == 2
                                || mCurrentAppMode == 3) {
                            showToast(
                                    getString(R.string.msg_setting_not_changed),
                                    Toast.LENGTH_SHORT);
                            return;
                        }
                    }
                    showConfirmDialog(EnumDefinition.FlashAirSettingType.SETTING_TYPE_TIMEOUT);
                } else {
                    // With auto-timeout on and the card already in mode 4, 5 or 6, only a
                    // different period is a change. Example: card at 300000 ms with the spinner on
                    // 5 minutes shows "not changed".
                    if (FlashAirInfoManager.INSTANCE.isSupport(EnumDefinition.CommandType.GET_APP_INFO)
                            && (mCurrentAppMode == 4
                            || mCurrentAppMode == 5
                            || mCurrentAppMode == 6)) {
                        if (mCurrentTimeoutPeriod == getCurrentSelectedTimeOutValue()) {
                            showToast(
                                    getString(R.string.msg_setting_not_changed),
                                    Toast.LENGTH_SHORT);
                            return;
                        }
                    }
                    showConfirmDialog(EnumDefinition.FlashAirSettingType.SETTING_TYPE_TIMEOUT);
                }
            }
        });
        Button buttonCancel = (Button) findViewById(R.id.button_config_cancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Turns the spinner position into milliseconds through AUTO_TIME_LIST. Example: an entry of 10
     * gives 600000; an entry of 0 gives 0.
     */
    private int getCurrentSelectedTimeOutValue() {
        Spinner spinner = (Spinner) findViewById(R.id.spinner_timeout_period);

        return Constant.AUTO_TIME_LIST[spinner.getSelectedItemPosition()] * 60000;
    }

    /**
     * Sets up the WebDAV screen. The checkbox is disabled here and enabled by initWebDavMode once
     * the card reports its mode, so the user edits only a loaded value.
     */
    private void initWebDavView() {
        findViewById(R.id.setting_webdav_checkbox).setEnabled(false);
        Button buttonOk = (Button) findViewById(R.id.button_config_ok);
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean webDavMode = ((CheckBox) findViewById(R.id.setting_webdav_checkbox)).isChecked();
                if (webDavMode) {
                    showProgressDialog();
                    setWebDavAndTimezone(true);
                } else {
                    showProgressDialog();
                    setWebDavAndTimezone(false);

                }
            }
        });

        Button buttonCancel = (Button) findViewById(R.id.button_config_cancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Applies the timeout choice. Enabling sends the mode paired with the current one plus the
     * period, while disabling only sends the paired mode. Both share one listener that finishes
     * with RESULT_OK on success.
     */
    private void setAutoTimeout(final int timeoutPeriod, boolean enable) {
        showProgressDialog();
        FlashAirInfoManager.FlashAirRequestListener listener =
                new FlashAirInfoManager.FlashAirRequestListener() {
                    @Override
                    public void onComplete(boolean status, String response) {
                        dismissProgressDialog();
                        if (status) {
                            showToast(
                                    getString(R.string.message_timeout_complete),
                                    Toast.LENGTH_SHORT);
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            showFailedUpdateSettingDialog();
                        }
                    }

                    @Override
                    public void onConnectionError() {
                        dismissProgressDialog();
                        if (!isFinishing()) {
                            ErrorDialog.show(FlashAirSettingsActivity.this,
                                    EnumDefinition.AlertLevel.ERROR,
                                    R.string.view_communication_error,
                                    null);
                        }
                    }
                };

        // A negative period is refused without a request; the progress dialog shown above is
        // hidden first so it doesn't stay up.
        if (enable) {

            if (timeoutPeriod >= 0) {
                // Example: current mode 2 with enable true becomes mode 5; current mode 5 stays 5.
                int currentAppMode = getAutoTimeoutAppMode(mCurrentAppMode, true);
                FlashAirInfoManager.INSTANCE.setAutoTimeOut(mMasterCode, currentAppMode, timeoutPeriod, listener);
            } else {
                dismissProgressDialog();
                showFailedUpdateSettingDialog();
            }
        } else {
            // Example: current mode 6 with enable false becomes mode 3; a mode not in 4, 5 or 6 is
            // sent unchanged.
            FlashAirInfoManager.INSTANCE.setAppMode(
                    mMasterCode,
                    getAutoTimeoutAppMode(mCurrentAppMode, false),
                    listener);
        }
    }

    /**
     * Works out the app mode for adding or removing the bridge. Adding maps 0 or 2 to 3, and 4 or
     * 5 to 6. Removing maps 3 to 0 and 6 to 4, so removing never lands on 2 or 5. -1 means no
     * change applies to the current mode, and then nothing is sent and the setting is done.
     */
    private void setBridgeAppMode(int appMode, boolean addBridge) {
        // Stays -1 for any mode outside the pairs handled below, for example adding the bridge
        // while the mode is already 3 or 6.
        int newApMode = -1;
        if (addBridge) {
            if (appMode == 0
                    || appMode == 2) {
                newApMode = 3;
            } else if (appMode == 4
                    || appMode == 5) {
                newApMode = 6;
            }
        } else {
            if (appMode == 3) {
                newApMode = 0;
            } else if (appMode == 6) {
                newApMode = 4;
            }
        }

        FlashAirInfoManager.FlashAirRequestListener listener =
                new FlashAirInfoManager.FlashAirRequestListener() {
                    @Override
                    public void onComplete(boolean status, String response) {
                        dismissProgressDialog();
                        if (status) {
                            showToast(
                                    getString(R.string.msg_setting_done),
                                    Toast.LENGTH_SHORT);
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            showFailedUpdateSettingDialog();
                        }
                    }

                    @Override
                    public void onConnectionError() {
                        dismissProgressDialog();
                        if (!isFinishing()) {
                            ErrorDialog.show(FlashAirSettingsActivity.this,
                                    EnumDefinition.AlertLevel.ERROR,
                                    R.string.view_communication_error,
                                    null);
                        }
                    }
                };

        // With -1 the listener is called directly with success, so the user sees the "done" toast
        // and the activity finishes with RESULT_OK without a request. Example: adding the bridge
        // in mode 6 after the SSID step took this path.
        if (newApMode != -1) {
            FlashAirInfoManager.INSTANCE.setAppMode(mMasterCode, newApMode, listener);
        } else {
            listener.onComplete(true, null);
        }
    }

    /**
     * Sets the bridge checkbox and the enabled state of the related controls from mCurrentAppMode,
     * and records the starting checkbox state for the OK handler.
     */
    private void initBridgeModeView() {
        final CheckBox bridgeSwitch = (CheckBox) findViewById(R.id.setting_bridge_switch);
        final EditText ssidEditText = (EditText) findViewById(R.id.ssid_editText);
        final EditText passwordEditText = (EditText) findViewById(R.id.password_editText);
        final ImageButton searchButton = (ImageButton) findViewById(R.id.search_ssid);
        final CheckBox cbShow = findViewById(R.id.cb_show_password);
        // Modes 3 and 6 are the ones that count as bridge on here; every other mode starts with
        // the box unticked and the fields disabled.
        if (mCurrentAppMode == 3
                || mCurrentAppMode == 6) {
            bridgeSwitch.setChecked(true);
            mBridgeModeCheckboxStateOriginal = true;
            ssidEditText.setEnabled(true);
            passwordEditText.setEnabled(true);
            searchButton.setEnabled(true);
            ssidEditText.setFocusable(true);
            cbShow.setEnabled(true);
        } else {
            bridgeSwitch.setChecked(false);
            mBridgeModeCheckboxStateOriginal = false;
            ssidEditText.setEnabled(false);
            passwordEditText.setEnabled(false);
            searchButton.setEnabled(false);
            cbShow.setEnabled(false);
        }
    }

    private void setBridgeSsid() {
        showProgressDialog();
        final CheckBox bridgeSwitch = (CheckBox) findViewById(R.id.setting_bridge_switch);
        final EditText ssidEditText = (EditText) findViewById(R.id.ssid_editText);
        final EditText passwordEditText = (EditText) findViewById(R.id.password_editText);

        // Adding the bridge is two steps. The bridge SSID and password are written first, and the
        // app mode changes only after the card accepts them. The progress dialog is dismissed and
        // shown again between the two requests. A card already in bridge mode (3 or 6) needs only
        // the first step.
        if (bridgeSwitch.isChecked()) { // add bridge mode
            FlashAirInfoManager.FlashAirRequestListener listener =
                    new FlashAirInfoManager.FlashAirRequestListener() {

                        @Override
                        public void onComplete(boolean status, String response) {
                            dismissProgressDialog();
                            if (status) {
                                showProgressDialog();
                                // Passes the app mode read at the last resume, which decides
                                // whether an app-mode request follows.
                                setBridgeAppMode(mCurrentAppMode, true);
                            } else {
                                showFailedUpdateSettingDialog();
                            }
                        }

                        @Override
                        public void onConnectionError() {
                            dismissProgressDialog();
                            if (!isFinishing()) {
                                ErrorDialog.show(FlashAirSettingsActivity.this,
                                        EnumDefinition.AlertLevel.ERROR,
                                        R.string.view_communication_error,
                                        null);
                            }
                        }
                    };
            FlashAirInfoManager.INSTANCE.setBridgeSSIDAndPassword(mMasterCode, ssidEditText.getText().toString(), passwordEditText.getText().toString(), listener);
        } else {
            // Removing the bridge sends only the app-mode change; the stored bridge SSID and
            // password are not cleared by this screen.
            setBridgeAppMode(mCurrentAppMode, false);
        }
    }

    /**
     * Sends the WebDAV mode and finishes with a toast on success, or stays open with a failure
     * toast when the card reports failure.
     */
    private void setWebDavAndTimezone(boolean enable) {
        // Set webDav
        FlashAirInfoManager.FlashAirRequestListener listener = new FlashAirInfoManager.FlashAirRequestListener() {
            @Override
            public void onComplete(boolean status, String response) {
                dismissProgressDialog();
                if (status) {
                    showToast(
                            getString(R.string.msg_webdav_complete),
                            Toast.LENGTH_SHORT);
                    finish();
                } else {
                    showToast(
                            getString(R.string.msg_webdav_fail),
                            Toast.LENGTH_SHORT);
                }

            }

            @Override
            public void onConnectionError() {
                dismissProgressDialog();
                if (!isFinishing()) {
                    ErrorDialog.show(FlashAirSettingsActivity.this,
                            EnumDefinition.AlertLevel.ERROR,
                            R.string.view_communication_error,
                            null);
                }
            }
        };
        // The checkbox state becomes 1 for ticked and 0 for unticked.
        FlashAirInfoManager.INSTANCE.setWebDavMode(
                mMasterCode,
                enable ? 1 : 0,
                listener);
    }

    /**
     * Reuses the one dialog instance; it cannot be cancelled, so the user waits for the request
     * listener to hide it.
     */
    private void showProgressDialog() {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setMessage(getString(R.string.message_waiting));
            mProgressDialog.setCancelable(false);
        }
        mProgressDialog.show();
    }

    /**
     * Safe to call when no dialog was ever created or it is already hidden. Any exception from
     * dismissing, such as when the window is already gone, is swallowed.
     */
    private void dismissProgressDialog() {
        if (mProgressDialog != null) {
            try {
                if (mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
            } catch (Exception ex) {
                // Do nothing
            }
        }
    }

    /**
     * Copies the manager's bridge values into the fields and into the fields the OK handler
     * compares against, so both always come from the same read.
     */
    private void initBridgeSsidAndPassword() {
        final EditText ssidEditText = (EditText) findViewById(R.id.ssid_editText);
        final EditText passwordEditText = (EditText) findViewById(R.id.password_editText);

        mCurrentBridgeSSID = FlashAirInfoManager.INSTANCE.getBridgeSSID();
        ssidEditText.setText(mCurrentBridgeSSID);

        mCurrentBridgePassword = FlashAirInfoManager.INSTANCE.getBridgePassword();
        passwordEditText.setText(mCurrentBridgePassword);
    }

    /**
     * Fills the bridge screen at once from cached values, then, when the card supports fetching
     * bridge info with the master code and internet pass-through is connected, asks the card and
     * fills the fields again with the answer.
     */
    private void initBridgeInformation() {
        initBridgeModeView();
        initBridgeSsidAndPassword();

        if (FlashAirInfoManager.INSTANCE.isSupportGetBridgeInfoWithMasterCode()
                &&
                FlashAirInfoManager.INSTANCE.isInternetPassThruConnected()) {
            FlashAirInfoManager.INSTANCE.getBridgeInformation(mMasterCode, new FlashAirInfoManager.FlashAirRequestListener() {
                @Override
                public void onComplete(boolean status, String response) {
                    // The fields are filled again whatever the status, using whatever the manager
                    // then holds; this also replaces any edits made meanwhile.
                    initBridgeSsidAndPassword();
                }

                @Override
                public void onConnectionError() {
                    Logger.d(TAG, "initBridgeInformation() onConnectionError");
                }
            });
        }
    }


    /**
     * Reads the card's WebDAV mode, then enables the checkbox and ticks it for any value other
     * than 0. A reply that is not a number stays -1 and counts as off.
     */
    private void initWebDavMode() {
        FlashAirInfoManager.FlashAirRequestListener listener = new FlashAirInfoManager.FlashAirRequestListener() {
            @Override
            public void onComplete(boolean status, String response) {
                int valueOfWebDavMode = -1;
                try {
                    valueOfWebDavMode = Integer.parseInt(response);
                } catch (NumberFormatException e) {
                    // Do nothing
                }
                CheckBox webDav = (CheckBox) findViewById(R.id.setting_webdav_checkbox);
                webDav.setEnabled(true);
                // Example: "1" or "2" ticks the box; "0", an empty reply or "abc" leaves it
                // unticked.
                webDav.setChecked(!(valueOfWebDavMode == 0
                        || valueOfWebDavMode == -1));
            }

            @Override
            public void onConnectionError() {
                if (!isFinishing()) {
                    ErrorDialog.show(FlashAirSettingsActivity.this,
                            EnumDefinition.AlertLevel.ERROR,
                            R.string.view_communication_error,
                            null);
                }
            }
        };

        FlashAirInfoManager.INSTANCE.getWebDavMode(listener);
    }

    /**
     * Runs every time the screen comes back, so each setting screen re-reads the card and
     * re-attaches its listeners here rather than in onCreate.
     */
    @Override
    protected void onResume() {
        super.onResume();
        NetworkManager.INSTANCE.setWifiSateListener(this);
        // finish() does not return from this method, so the rest of onResume still runs after it.
        if (!FlashAirInfoManager.INSTANCE.isFlashAirConnected()) {
            finish();
        }

        // Read before the switch because the timeout and bridge views base their starting state on
        // it.
        mCurrentAppMode = FlashAirInfoManager.INSTANCE.getAppMode();

        switch (mSettingType) {
            case SETTING_TYPE_SSID:
                initSsidView();
                initSsid();
                EditText ssidEditText = (EditText) findViewById(R.id.ssid_editText);
                ssidEditText.setFocusable(true);
                break;
            case SETTING_TYPE_BRIDGE_SSID:
                // Each card-dependent screen checks that the card supports the matching read
                // command and closes itself otherwise.
                if (FlashAirInfoManager.INSTANCE.isSupport(EnumDefinition.CommandType.GET_BRIDGE_SSID_PASSWORD)) {
                    NetworkManager.INSTANCE.setScanningNetworkListener(this);
                    initBridgeSsidView();
                    initBridgeInformation();
                } else {
                    finish();
                }
                break;
            case SETTING_TYPE_TIMEOUT:
                if (FlashAirInfoManager.INSTANCE.isSupport(EnumDefinition.CommandType.GET_AUTO_TIME_OUT)) {
                    initTimeoutView();
                    initTimeout();
                } else {
                    finish();
                }
                break;

            case SETTING_TYPE_FLASH_AIR_WEBDAV:
                if (FlashAirInfoManager.INSTANCE.isSupport(EnumDefinition.CommandType.GET_WEB_DAV_MODE)) {
                    initWebDavView();
                    initWebDavMode();
                } else {
                    findViewById(R.id.setting_webdav_checkbox).setEnabled(false);
                    finish();
                }
                break;
            case SETTING_TYPE_MASTER_CODE:
                initMasterCodeView();
                break;
            case SETTING_TYPE_EYEFI:
                initEyefiModeView();
                initEyefiMode();
                break;
        }
    }

    /**
     * Stores whether the master code OK button was enabled; onRestoreInstanceState reads it back
     * before onResume builds the view.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putBoolean(ENABLE_CONFIRM_CHANGE_MASTERCODE, mIsEnableConfirmChangeMasterCode);

        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        mIsEnableConfirmChangeMasterCode = savedInstanceState.getBoolean(ENABLE_CONFIRM_CHANGE_MASTERCODE);
    }

    /**
     * On the bridge screen, stops any scan in progress by hiding the scanning dialog and resetting
     * NetworkManager; the other screens need no cleanup.
     */
    @Override
    protected void onPause() {
        super.onPause();

        switch (mSettingType) {
            case SETTING_TYPE_BRIDGE_SSID:
                if (FlashAirInfoManager.INSTANCE.isSupport(EnumDefinition.CommandType.GET_BRIDGE_SSID_PASSWORD)) {
                    if (mScanningDialog != null) {
                        mScanningDialog.dismissDialog();
                    }

                    NetworkManager.INSTANCE.reset();
                }
                break;
        }
    }

    /**
     * Reads the card's auto-timeout and moves the spinner to the matching entry. A reply that is
     * not a number, or a period not in the list, leaves the spinner where it was.
     */
    private void initTimeout() {
        FlashAirInfoManager.FlashAirRequestListener listener = new FlashAirInfoManager.FlashAirRequestListener() {
            @Override
            public void onComplete(boolean status, String response) {
                try {
                    // Parsed as a long and narrowed to int. Example: "600000" gives 600000 ms,
                    // which selects the entry for 10 minutes if the list has one.
                    mCurrentTimeoutPeriod = (int) Long.parseLong(response);
                } catch (NumberFormatException e) {
                    // Do nothing
                }
                Spinner spinner = (Spinner) findViewById(R.id.spinner_timeout_period);

                // Only a known, non-negative period is looked up; -1 means the card's period is
                // still unknown.
                if (mCurrentTimeoutPeriod > -1) {
                    int pos = getTimeoutPeriodPosition(mCurrentTimeoutPeriod);
                    if (pos != -1) {
                        spinner.setSelection(pos);
                    }
                }
            }

            @Override
            public void onConnectionError() {
                if (!isFinishing()) {
                    ErrorDialog.show(FlashAirSettingsActivity.this,
                            EnumDefinition.AlertLevel.ERROR,
                            R.string.view_communication_error,
                            null);
                }
            }
        };
        FlashAirInfoManager.INSTANCE.getAutoTimeout(listener);
    }

    private void showToast(String msg, int time) {
        Toast.makeText(this,
                msg, time).show();

    }

    /**
     * Lists the scanned SSIDs; picking one copies it into the bridge SSID field and closes the
     * list, and Cancel leaves the field as it was. The dialog can only be closed with these
     * buttons.
     */
    private void showSelectInternetWifiDialog(final ArrayList<String> ssidList) {
        final EditText ssidEditText = (EditText) findViewById(R.id.ssid_editText);

        new AlertDialog.Builder(
                this)
                .setTitle(R.string.setting_bridge_ssid)
                .setCancelable(false)
                .setAdapter(
                        new ArrayAdapter<>(
                                this,
                                android.R.layout.simple_list_item_single_choice,
                                ssidList), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // which is the tapped row's position, which is also the index into
                        // ssidList because the adapter was built from that list.
                        ssidEditText.setText(ssidList.get(which));
                    }
                })
                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Usage code 101 comes from the "unable to locate" dialog and retries the permission check and
     * scan; 110 opens the system location settings, and their return with request code 800 starts
     * a scan in onActivityResult.
     */
    @Override
    public void onSimpleDialogPositiveClick(SimpleDialogFragment dialog) {
        int requestCodeDialog = dialog.getUsageCode();
        if (101 == requestCodeDialog) {
            checkBeforeStartScanningInternet();
        } else if (110 == requestCodeDialog) {
            startActivityForResult(new Intent(
                    Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                    800);
        }
    }

    @Override
    public void onSimpleDialogNegativeClick(SimpleDialogFragment dialog) {

    }

    @Override
    public void onSimpleDialogCancel(SimpleDialogFragment dialog) {

    }

    @Override
    public void onWifiAuthenticationError(boolean connectedPreviousFlashAir) {

    }

    /**
     * Every screen here talks to the card over Wi-Fi, so losing it closes the screen.
     */
    @Override
    public void onWifiDisconnected() {
        finish();
    }

    @Override
    public void onWifiResumed(WifiInfo wifiInfo) {

    }

    /**
     * Sets up the Eye-Fi screen. The checkbox is disabled until initEyefiMode loads the card's
     * state, and OK sends whatever the box shows when tapped.
     */
    private void initEyefiModeView() {
        Button okButton = (Button) findViewById(R.id.button_config_ok);
        Button cancelButton = (Button) findViewById(R.id.button_config_cancel);
        findViewById(R.id.setting_eyefi_mode).setEnabled(false);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProgressDialog();
                final boolean enable = ((CheckBox) findViewById(R.id.setting_eyefi_mode)).isChecked();
                setEyefiMode(enable);
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Reads the card identifier in the background and ticks the Eye-Fi box when the request
     * succeeds and the identifier contains the fixed string below; otherwise the box is shown
     * unticked. It is enabled in both cases.
     */
    private void initEyefiMode() {
        FlashAirInfoManager.FlashAirRequestListener listener = new FlashAirInfoManager.FlashAirRequestListener() {
            @Override
            public void onComplete(boolean status, String cardId) {
                final CheckBox eyefiCheckBox = (CheckBox) findViewById(R.id.setting_eyefi_mode);
                eyefiCheckBox.setEnabled(true);
                // The status check comes first, so contains() runs only on a successful reply.
                eyefiCheckBox.setChecked(status && cardId.contains("4559454649"));
            }

            @Override
            public void onConnectionError() {
                if (!isFinishing()) {
                    ErrorDialog.show(FlashAirSettingsActivity.this,
                            EnumDefinition.AlertLevel.ERROR,
                            R.string.view_communication_error,
                            null);
                }
            }
        };
        FlashAirInfoManager.INSTANCE.getCardIdentifierInThread(listener);
    }

    /**
     * Passes the result to the same permission manager that made the request, which calls back
     * with the request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        mRuntimePermissionManager.onRequestPermissionResult(this,
                requestCode,
                permissions,
                grantResults,
                new RuntimePermissionManager.OnReceiveRequestPermissionResult() {
                    @Override
                    public void onPermissionDenied(int requestCode) {

                    }

                    @Override
                    public void onPermissionGranted(int requestCode) {
                        // Only the location request made by checkBeforeStartScanningInternet uses
                        // code 30.
                        if (requestCode == 30) {

                            //For Android M, delay 200ms before start scanning after getting permission
                            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
                                // The TimerTask runs on the Timer's background thread, so the scan
                                // is moved back to the UI thread, where it shows a dialog.
                                Timer timer = new Timer();
                                timer.schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                startScanningInternet();
                                            }
                                        });
                                    }
                                }, 200);
                            } else {
                                startScanningInternet();
                            }
                        }
                    }

                    @Override
                    public void onOpenAppSettings() {

                    }
                });
    }

    /**
     * Request code 800 is the return from the system location settings opened through the
     * usage-code-110 dialog; any other result only reaches the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 800) {

            //After getting back from the location settings, start scanning
            startScanningInternet();
            return;
        }
    }

    /**
     * Switches the field between two input types by the show-password checkbox state: checked sets
     * only the password variation flag, and unchecked adds the text class to it.
     */
    private void changePasswordState(EditText password, boolean isSelected) {

        if (isSelected) {
            password.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
        } else {
            password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
    }

    /**
     * Maps an app mode to its auto-timeout-on or -off partner: 0, 2 and 3 pair with 4, 5 and 6.
     * Example: enable true with 3 gives 6, enable false with 6 gives 3, and a mode already on the
     * target side, or outside both sets, comes back unchanged.
     */
    private int getAutoTimeoutAppMode(int appMode, boolean enable) {
        if (enable) {
            switch (appMode) {
                case 0:
                    return 4;

                case 2:
                    return 5;

                case 3:
                    return 6;

                default:
                    return appMode;
            }
        } else {
            switch (appMode) {
                case 4:
                    return 0;

                case 5:
                    return 2;

                case 6:
                    return 3;

                default:
                    return appMode;
            }
        }
    }
}
