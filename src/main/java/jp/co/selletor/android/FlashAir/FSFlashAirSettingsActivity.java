/*
 * Drives one card setting screen at a time, chosen by the "type" extra read in onCreate, which
 * also selects the layout. onResume fills the screen from FSFlashAirInfoManager and wires its
 * buttons. OK handlers compare the input with the stored baseline and show a confirmation dialog;
 * onSimpleDialogPositiveClick sends the change through the manager with the master code. The
 * manager's callbacks then dismiss the single progress dialog, report the result and usually
 * finish. Bridge changes take two steps: the SSID and password are written first, and the appmode
 * is written only after that succeeds.
 */
package jp.co.selletor.android.FlashAir;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import jp.co.selletor.android.FlashAir.app.FSSimpleDialogFragment;
import jp.co.selletor.android.FlashAir.app.FSSimpleProgressDialogFragment;
import jp.co.selletor.android.FlashAir.framework.FSFwCommon;
import jp.co.selletor.android.FlashAir.utility.FSError;
import jp.co.selletor.android.FlashAir.utility.FSFlashAirConnectionState;
import jp.co.selletor.android.FlashAir.utility.FSLog;
import jp.co.selletor.android.FlashAir.utility.FSNetworkStateManager;
import jp.co.selletor.android.FlashAir.utility.FSRequestType;
import jp.co.selletor.android.FlashAir.widget.FSAlertDialog;

/**
 * Displays and controls FlashAir card settings. The setting to edit is given by the "type" extra of the
 * starting intent, which selects the layout and handling used by this activity.
 */
public class FSFlashAirSettingsActivity extends FSBaseNetworkActivity implements FSFlashAirInfoUiListener,
        FSSimpleDialogFragment.Listener {

    /**
     * Set once in onCreate from the intent; every later branch in onResume and the layout lookups
     * depend on it, so the views found by ID only exist for the matching type.
     */
    private FLASHAIR_SETTING_TYPE mType;
    /**
     * Master code sent with every write request; replaced only after onSetMastercode succeeds.
     */
    private String mMastercode;
    /**
     * Baseline SSID shown at load time, compared with the edit field so an unchanged value is
     * reported instead of written again.
     */
    private String mCurrentSSID;
    /**
     * Baseline password, used like mCurrentSSID; both are set either by getSsid or by
     * onGetBridgeSsidAndPassword, depending on the type.
     */
    private String mCurrentPassword;
    /**
     * Appmode read from the manager on each onResume; it is the input to every appmode mapping, so
     * writes are always derived from this value rather than from the checkbox history.
     */
    private int mCurrentAppmode;
    /**
     * Bridge checkbox state at load time; with the box unchecked, OK compares against it to detect
     * "no change".
     */
    private boolean mBridgeModeCheckboxState;
    /**
     * Stays -1 until onGetAutoTimeout delivers the card value, so a spinner value is never equal
     * to it before then.
     */
    private int mCurrentTimeoutPeriod = -1;
    /**
     * At most one progress dialog is tracked; showProgressDialog replaces it and each result
     * callback dismisses it.
     */
    private FSSimpleProgressDialogFragment mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // A missing or wrong extra leaves mType null, so no layout branch runs below and no view
        // is set.
        mType = (FLASHAIR_SETTING_TYPE) intent.getSerializableExtra("type");
        mMastercode = intent.getStringExtra("mastercode");

        FSLog.d("type:" + mType);

        // Each type has its own layout; later findViewById calls only work for the IDs defined in
        // the layout picked here.
        if (mType == FLASHAIR_SETTING_TYPE.TYPE_SSID) {
            setContentView(R.layout.setting_ssid);
            getSupportActionBar().setTitle(R.string.setting_ssid);
        } else if (mType == FLASHAIR_SETTING_TYPE.TYPE_BRIDGE) {
            setContentView(R.layout.setting_bridge);
            getSupportActionBar().setTitle(R.string.setting_bridge_ssid);
        } else if (mType == FLASHAIR_SETTING_TYPE.TYPE_WEBDAV) {
            setContentView(R.layout.setting_webdav);
            getSupportActionBar().setTitle(R.string.setting_webdav);
        } else if (mType == FLASHAIR_SETTING_TYPE.TYPE_TIMEOUT) {
            setContentView(R.layout.setting_timeout);
            getSupportActionBar().setTitle(R.string.setting_wirelesslan_mode);
        } else if (mType == FLASHAIR_SETTING_TYPE.TYPE_MASTERCODE) {
            setContentView(R.layout.setting_mastercode);
            getSupportActionBar().setTitle(R.string.setting_mastercode);
        }
    }

    @Override
    protected void onResume() {
        FSLog.d("onResume");
        super.onResume();

        // The card must be reachable before any request is made; otherwise the screen closes.
        if (!FSFlashAirInfoManager.INSTANCE.isFlashAirAvailable()) {
            finish();
        }
        // Registers this activity to receive the manager's callbacks; onPause undoes it, so
        // callbacks only arrive while the screen is in front.
        FSFlashAirInfoManager.INSTANCE.setActivity(this);
        // Read on every resume, so a change finished by another screen is picked up before the
        // mappings use it.
        mCurrentAppmode = FSFlashAirInfoManager.INSTANCE.getAppMode();

        if (mType == FLASHAIR_SETTING_TYPE.TYPE_SSID) {
            initSsidView();
            // Fields are filled synchronously here, so the baseline for the "not changed" check
            // exists before the OK button can be used.
            getSsid();
            ((EditText) findViewById(R.id.ssid_editText)).setFocusable(true);

        } else if (mType == FLASHAIR_SETTING_TYPE.TYPE_BRIDGE) {
            initBridgeSsidView();
            // Checkbox and field enablement come from the appmode alone; the SSID and password
            // fields are filled later by onGetBridgeSsidAndPassword.
            setBridgeMode(mCurrentAppmode);

            try {
                // Cards without this request throw UnsupportedOperationException; the screen then
                // shows a toast and closes.
                FSFlashAirInfoManager.INSTANCE.getBridgeSsidAndPassword(mMastercode);
            } catch (UnsupportedOperationException e) {
                showToast(getString(R.string.msg_not_supported), Toast.LENGTH_SHORT);
                finish();
            }

        } else if (mType == FLASHAIR_SETTING_TYPE.TYPE_WEBDAV) {
            // The checkbox starts disabled in initWebDavView and is only enabled by
            // onGetWebDavMode, so it cannot be changed before the card state is known.
            initWebDavView();
            try {
                FSFlashAirInfoManager.INSTANCE.getWebDavMode();
            } catch (UnsupportedOperationException e) {
                CheckBox checkBox = (CheckBox) findViewById(R.id.setting_webdav_checkbox);
                checkBox.setEnabled(false);
                showToast(getString(R.string.msg_not_supported), Toast.LENGTH_SHORT);
                finish();
            }
        } else if (mType == FLASHAIR_SETTING_TYPE.TYPE_TIMEOUT) {
            // The checkbox reflects the appmode at once; the spinner position is set later, when
            // onGetAutoTimeout arrives.
            initTimeoutView(mCurrentAppmode);
            try {
                // An unsupported request is ignored here, leaving mCurrentTimeoutPeriod at -1 and
                // the spinner at its first entry.
                FSFlashAirInfoManager.INSTANCE.getAutoTimeout();
            } catch (UnsupportedOperationException e) {
            }
        } else if (mType == FLASHAIR_SETTING_TYPE.TYPE_MASTERCODE) {
            initMastercodeView();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops callbacks from reaching a paused screen; onResume registers again.
        FSFlashAirInfoManager.INSTANCE.resetActivity();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * Sets up the SSID configuration screen: input filters for SSID and password, and the OK and cancel
     * button handlers.
     */
    private void initSsidView() {
        final EditText ssidEditText = (EditText)findViewById(R.id.ssid_editText);
        // SSID input is capped at 32 characters and also passes FSUiCommon.validationFilter.
        InputFilter[] ssidFilters = new InputFilter[] {
                new InputFilter.LengthFilter(32),
                FSUiCommon.validationFilter() };
        ssidEditText.setFilters(ssidFilters);
        // Text input with the email variation, which keyboards usually show without
        // autocorrection.
        ssidEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        final EditText passwordEditText = (EditText)findViewById(R.id.password_editText);
        InputFilter[] passwordFilters = new InputFilter[] {
                new InputFilter.LengthFilter(63),
                FSUiCommon.validationFilter() };
        passwordEditText.setFilters(passwordFilters);

        Button okButton = (Button) findViewById(R.id.button_config_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The checks run in order: an empty SSID is refused first, then a password of 1 to
                // 7 characters (an empty password passes), then a value equal to the baseline is
                // reported as unchanged. For example, SSID kept and password "abc" gives the
                // length toast, not the confirmation.
                if(ssidEditText.length() < 1) {
                    showToast(getString(R.string.msg_ssid_length), Toast.LENGTH_SHORT);
                }
                else if(passwordEditText.length() > 0 && passwordEditText.length() < 8) {
                    showToast(getString(R.string.setting_set_ssid_and_password_input_incorrect_message),
                            Toast.LENGTH_SHORT);
                }
                else if(!(mCurrentSSID.equals(ssidEditText.getText().toString()) &&
                    mCurrentPassword.equals(passwordEditText.getText().toString()))) {
                    // Nothing is written here; the dialog tag routes the positive click to
                    // setSsid.
                    FSSimpleDialogFragment dialog = FSSimpleDialogFragment.newInstance(null,
                            getString(R.string.message_confirm_card_setting), getString(R.string.button_ok),
                            getString(R.string.button_cancel));
                    dialog.show(getSupportFragmentManager(), DIALOG_TYPE.SSID_CONFIRM.toString());
                } else {
                    showToast(getString(R.string.msg_setting_not_changed), Toast.LENGTH_SHORT);
                }
            }
        });

        Button cancelButton = (Button) findViewById(R.id.button_config_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Sets up the bridge SSID configuration screen: input filters for SSID and password, the bridge checkbox
     * that enables or disables the input fields, and the OK and cancel button handlers.
     */
    private void initBridgeSsidView() {
        final EditText ssidEditText = (EditText)findViewById(R.id.ssid_editText);
        InputFilter[] ssidFilters = new InputFilter[] {
                new InputFilter.LengthFilter(32),
                FSUiCommon.validationFilter() };
        ssidEditText.setFilters(ssidFilters);
        ssidEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        final EditText passwordEditText = (EditText)findViewById(R.id.password_editText);
        InputFilter[] passwordFilters = new InputFilter[] {
                new InputFilter.LengthFilter(63),
                FSUiCommon.validationFilter() };
        passwordEditText.setFilters(passwordFilters);
        // The checkbox enables or disables the SSID, password and search controls together, the
        // same way setBridgeMode does at load time.
        final CheckBox bridgeCheckBox = (CheckBox) findViewById(R.id.setting_bridge_switch);
        final ImageButton searchButton = (ImageButton) findViewById(R.id.search_ssid);

        bridgeCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(bridgeCheckBox.isChecked()) {
                    ssidEditText.setEnabled(true);
                    passwordEditText.setEnabled(true);
                    searchButton.setEnabled(true);
                } else {
                    ssidEditText.setEnabled(false);
                    passwordEditText.setEnabled(false);
                    searchButton.setEnabled(false);
                }
            }
        });

        Button okButton = (Button) findViewById(R.id.button_config_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With bridging on, an empty SSID is refused and an SSID and password both equal
                // to the baseline count as unchanged. A changed password alone is enough to
                // continue.
                if(bridgeCheckBox.isChecked()) {
                    if(ssidEditText.getText().length() < 1) {
                        showToast(getString(R.string.msg_ssid_length), Toast.LENGTH_SHORT);
                        return;
                    } else if(ssidEditText.getText().toString().equals(mCurrentSSID) &&
                            passwordEditText.getText().toString().equals(mCurrentPassword)) {
                        showToast(getString(R.string.msg_setting_not_changed), Toast.LENGTH_SHORT);
                        return;
                    }
                } else if(mBridgeModeCheckboxState == bridgeCheckBox.isChecked()) {
                    showToast(getString(R.string.msg_setting_not_changed), Toast.LENGTH_SHORT);
                    return;
                }
                // Reached only when one of the checks above finds a change; the BRIDGE_CONFIRM tag
                // routes the positive click to setBridgeSsid.
                FSSimpleDialogFragment dialog = FSSimpleDialogFragment.newInstance(null,
                        getString(R.string.message_confirm_card_setting), getString(R.string.button_ok),
                        getString(R.string.button_cancel));
                dialog.show(getSupportFragmentManager(), DIALOG_TYPE.BRIDGE_CONFIRM.toString());
            }
        });

        Button cancelButton = (Button) findViewById(R.id.button_config_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Initiates webdav settings view and sets states.
     */
    private void initWebDavView() {
        CheckBox checkBox = (CheckBox) findViewById(R.id.setting_webdav_checkbox);
        // Disabled until onGetWebDavMode reports the current mode.
        checkBox.setEnabled(false);

        Button okButton = (Button) findViewById(R.id.button_config_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CheckBox checkBox = (CheckBox) findViewById(R.id.setting_webdav_checkbox);
                // Checked sends the device timezone with the read-only mode; unchecked sends a
                // timezone value that setWebDavAndTimezone never reads on that path.
                if (checkBox.isChecked()) {
                    showProgressDialog(null, getString(R.string.message_waiting));
                    int timezone = getDefaultTimezone();
                    setWebDavAndTimezone(timezone, true);
                } else {
                    showProgressDialog(null, getString(R.string.message_waiting));
                    setWebDavAndTimezone(-100, false);
                }
            }
        });

        Button cancelButton = (Button) findViewById(R.id.button_config_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Initiates autotimeout configuration screen, including checkbox setting according to current appmode.
     *
     * @param appMode The FlashAir appmode (according to flashair card reference).
     */
    private void initTimeoutView(int appMode) {
        // The initial state comes from the appmode; for example, appmode 5 gives checked and
        // appmode 2 unchecked.
        final CheckBox checkBox = (CheckBox) findViewById(R.id.setting_autotimeout_checkbox);
        checkBox.setChecked(getAutoTimeoutState(appMode));
        final TextView titleTextView = (TextView) findViewById(R.id.text_timeout);
        final Spinner periodsSpinner = (Spinner) findViewById(R.id.spinner_timeout_period);

        // Only the spinner follows the initial state here; the click handler below also toggles
        // the title text.
        if (checkBox.isChecked()) {
            periodsSpinner.setEnabled(true);
        } else {
            periodsSpinner.setEnabled(false);

        }

        // Spinner positions match TimeoutMin ordinals, which getTimeoutPeriodValue and
        // getTimeoutPeriodPosition rely on.
        String[] periods = getTimeoutPeriodStringList();

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item,
                periods);
        periodsSpinner.setAdapter(adapter);
        periodsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Enablement changes only on user clicks; a programmatic setChecked does not run this
        // handler.
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkBox.isChecked()) {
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

        Button okButton = (Button) findViewById(R.id.button_config_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // One dialog is built up front and shown only on the branches that find a change.
                FSSimpleDialogFragment dialog = FSSimpleDialogFragment.newInstance(null,
                        getString(R.string.message_confirm_card_setting), getString(R.string.button_ok),
                        getString(R.string.button_cancel));
                // appmodes 0, 2 and 3 have auto timeout off, 4, 5 and 6 have it on
                if (!checkBox.isChecked()) {
                    // Turning the timeout off is a no-op when the card reports GET_APP_INFO
                    // support and its appmode already has it off. Without that support the
                    // comparison is skipped and the confirmation always shows.
                    if (FSFlashAirInfoManager.INSTANCE.isSupported(FSRequestType.GET_APP_INFO) &&
                            (mCurrentAppmode == 0 ||
                                    mCurrentAppmode == 2 ||
                                    mCurrentAppmode == 3)) {
                        showToast(getString(R.string.msg_setting_not_changed), Toast.LENGTH_SHORT);
                    } else {
                        dialog.show(getSupportFragmentManager(), DIALOG_TYPE.AUTOTIMEOUT_CONFIRM.toString());
                    }
                } else if (FSFlashAirInfoManager.INSTANCE.isSupported(FSRequestType.GET_APP_INFO) &&
                        (mCurrentAppmode == 4 ||
                                mCurrentAppmode == 5 ||
                                mCurrentAppmode == 6)) {
                    // With the timeout on and already on in the card, only the period can differ.
                    // For example, a card value of 10 and a selected entry whose value is 10 gives
                    // the unchanged toast.
                    Spinner spinner = (Spinner) findViewById(R.id.spinner_timeout_period);
                    int period = getTimeoutPeriodValue(spinner.getSelectedItemPosition());
                    if (mCurrentTimeoutPeriod == period) {
                        showToast(getString(R.string.msg_setting_not_changed), Toast.LENGTH_SHORT);
                    } else {
                        dialog.show(getSupportFragmentManager(), DIALOG_TYPE.AUTOTIMEOUT_CONFIRM.toString());
                    }
                } else {
                    // Turning the timeout on from an off appmode, or any case without GET_APP_INFO
                    // support, always asks for confirmation.
                    dialog.show(getSupportFragmentManager(), DIALOG_TYPE.AUTOTIMEOUT_CONFIRM.toString());
                }
            }
        });

        Button cancelButton = (Button) findViewById(R.id.button_config_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Initiates mastercode configuration screen and sets filters for the input fields. The OK button is only
     * enabled when a 12 character mastercode has been entered identically in both fields.
     */
    private void initMastercodeView() {
        // One filter array is shared by both fields: at most 12 characters, each inserted piece
        // made only of letters and digits.
        final InputFilter[] filter = new InputFilter[] {
                new InputFilter.LengthFilter(12),
                new MastercodeValidationFilter()
        };
        final EditText editText = ((EditText) findViewById(R.id.edit_mastercode));
        final EditText editText2 = ((EditText) findViewById(R.id.edit_mastercode_again));
        final Button okButton = (Button) findViewById(R.id.button_config_ok);
        Button cancelButton = (Button) findViewById(R.id.button_config_cancel);
        // One watcher serves both fields. For example, typing the 12th character into the second
        // field while the first already holds the same 12 characters enables OK. Editing either
        // field afterwards disables it again.
        TextWatcher watcher = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                okButton.setEnabled(s.length() == 12 &&
                        editText.getText().toString().equals(editText2.getText().toString()));
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };

        editText.setFilters(filter);
        editText.addTextChangedListener(watcher);
        editText2.setFilters(filter);
        editText2.addTextChangedListener(watcher);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the current code is cleared here; the new code is written in
                // onClearMastercode once the card confirms the clear.
                FSFlashAirInfoManager.INSTANCE.clearMastercode(mMastercode);
            }
        });
        // Starts disabled because both fields are empty and the watcher has not run yet.
        okButton.setEnabled(false);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Acquires current ssid and password from flashair, and sets ui components.
     */
    private void getSsid() {
        // Both values are read synchronously from the manager and stored as the baseline for the
        // OK check.
        String ssid = FSFlashAirInfoManager.INSTANCE.getSsid();
        EditText ssidEditText = (EditText)findViewById(R.id.ssid_editText);
        ssidEditText.setText(ssid);
        mCurrentSSID = ssid;

        String password = FSFlashAirInfoManager.INSTANCE.getPassword();
        EditText passwordEditText = (EditText)findViewById(R.id.password_editText);
        passwordEditText.setText(password);
        mCurrentPassword = password;

    }

    /**
     * Sets state of the bridge mode according to given appmode value.
     *
     * @param appMode The FlashAir appmode (according to flashair card reference).
     */
    private void setBridgeMode(int appMode) {
        CheckBox bridgeCheckBox = (CheckBox) findViewById(R.id.setting_bridge_switch);
        EditText ssidEditText = (EditText)findViewById(R.id.ssid_editText);
        EditText passwordEditText = (EditText)findViewById(R.id.password_editText);
        ImageButton searchButton = (ImageButton) findViewById(R.id.search_ssid);

        // Appmodes 3 and 6 are the ones setBridgeAppMode produces when enabling, so they are read
        // as bridging on; every other value shows it off.
        if(appMode == 6 || appMode == 3) {
            bridgeCheckBox.setChecked(true);
            mBridgeModeCheckboxState = true;
            ssidEditText.setEnabled(true);
            passwordEditText.setEnabled(true);
            searchButton.setEnabled(true);
            ssidEditText.setFocusable(true);
        } else {
            bridgeCheckBox.setChecked(false);
            mBridgeModeCheckboxState = false;
            ssidEditText.setEnabled(false);
            passwordEditText.setEnabled(false);
            searchButton.setEnabled(false);
        }
    }

    /**
     * Returns the autotimeout state of the given appmode.
     *
     * @param appMode The FlashAir appmode (according to flashair card reference).
     * @return The autotimeout state.
     */
    private boolean getAutoTimeoutState(int appMode) {
        // The inverse of the groups in getAutoTimeoutAppMode: 0, 2 and 3 are the off side, and any
        // other value, including ones that map to nothing, counts as on.
        if(appMode == 0 ||
                appMode == 2 ||
                appMode == 3) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Calls internal network manager function to start wifi ssid search.
     *
     * @param view The clicked view.
     */
    public void clickSearchSsid(View view) {
        // The progress dialog is dismissed by onScanComplete or onScanError.
        showProgressDialog(getString(R.string.net_FA_scanning_title), getString(R.string.net_AP_scanning_msg));
        FSNetworkStateManager.INSTANCE.startScan(this);
    }

    /**
     * Shows a progress dialog during settings transactions, replacing any one already shown.
     *
     * @param title The title string, may be null.
     * @param message The message string.
     */
    private void showProgressDialog(String title, String message) {
        // Dismissing the previous one first keeps only one dialog on screen and keeps
        // mProgressDialog pointing to the one shown.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }

        mProgressDialog = FSSimpleProgressDialogFragment.newInstance(title, message);
        mProgressDialog.show(getSupportFragmentManager(), "progress");
    }

    /**
     * Sets SSID and password in flashair.
     */
    private void setSsid() {
        showProgressDialog(null, getString(R.string.message_waiting));
        EditText ssidEditText = (EditText)findViewById(R.id.ssid_editText);
        EditText passwordEditText = (EditText)findViewById(R.id.password_editText);

        // The result arrives in onSetSsidAndPassword, which dismisses the dialog shown above.
        FSFlashAirInfoManager.INSTANCE.setSsidAndPassword(mMastercode, ssidEditText.getText().toString(),
                passwordEditText.getText().toString());
    }

    /**
     * Sets bridge SSID and password in flashair.
     *
     * @param currentAppMode The current FlashAir appmode value.
     */
    private void setBridgeSsid(int currentAppMode) {
        showProgressDialog(null, getString(R.string.message_waiting));
        CheckBox bridgeCheckBox = (CheckBox) findViewById(R.id.setting_bridge_switch);
        EditText ssidEditText = (EditText)findViewById(R.id.ssid_editText);
        EditText passwordEditText = (EditText)findViewById(R.id.password_editText);

        // Enabling first writes the SSID and password; the appmode change follows in
        // onSetBridgeSsidAndPassword. Disabling writes the appmode directly.
        if (bridgeCheckBox.isChecked()) {
            FSFlashAirInfoManager.INSTANCE.setBridgeSsidAndPassword(mMastercode, ssidEditText.getText().toString(),
                    passwordEditText.getText().toString());
        } else {
            showProgressDialog(null, getString(R.string.message_waiting));
            // The result is handled by onSetAppMode.
            setBridgeAppMode(currentAppMode, false);
        }
    }

    /**
     * Sets autotimeout state in flashair.
     *
     * @param currentAppMode The current FlashAir appmode value.
     * @param timeoutPeriod The autotimeout period value to be set. A negative value shows a failure dialog.
     * @param autoTimeout The new autotimeout state.
     */
    private void setAutoTimeout(int currentAppMode, int timeoutPeriod, boolean autoTimeout) {
        int appmode;
        showProgressDialog(null, getString(R.string.message_waiting));
        if(autoTimeout) {
            // A negative period is what getTimeoutPeriodValue returns for a spinner position that
            // matches no TimeoutMin entry.
            if(timeoutPeriod >= 0) {
                appmode = getAutoTimeoutAppMode(currentAppMode, true);
                // The period and the on-mode go out in one request; onSetAutoTimeout handles the
                // result.
                FSFlashAirInfoManager.INSTANCE.setAutoTimeout(mMastercode, timeoutPeriod, appmode);

            } else {
                FSSimpleDialogFragment dialog = FSSimpleDialogFragment.newInstance(null, getString(R.string.msg_setting_failed),
                        getString(R.string.button_ok), null);
                dialog.show(getSupportFragmentManager(), DIALOG_TYPE.FAILED.toString());
            }
        }
        else {
            // Turning the timeout off only changes the appmode, so no period is sent.
            appmode = getAutoTimeoutAppMode(currentAppMode, false);
            FSFlashAirInfoManager.INSTANCE.setAppMode(mMastercode, appmode);
        }
    }

    /**
     * Sets bridge state in flashair.
     *
     * @param currentAppMode The current FlashAir appmode value.
     * @param bridgeEnabled The bridge enabled value to be set.
     */
    private void setBridgeAppMode(int currentAppMode, boolean bridgeEnabled) {
        int appmode;

        if(bridgeEnabled) {
            // Enabling keeps the timeout side of the mode: 0, 2 and 3 become 3, and anything else
            // becomes 6. For example, current mode 5 gives 6.
            switch(currentAppMode) {
                case 0:
                case 2:
                case 3:
                    appmode = 3;
                    break;
                default:
                    appmode = 6;
                    break;
            }
            FSFlashAirInfoManager.INSTANCE.setAppMode(mMastercode, appmode);

        } else {
            // Disabling maps 3 to 0 and 6 to 4; other modes are sent unchanged.
            switch(currentAppMode) {
                case 3:
                    appmode = 0;
                    break;
                case 6:
                    appmode = 4;
                    break;
                default:
                    appmode = currentAppMode;
                    break;
            }
            FSFlashAirInfoManager.INSTANCE.setAppMode(mMastercode, appmode);
        }
    }

    /**
     * Returns target FlashAir appmode value for the requested autotimeout state, according to current appmode value.
     *
     * @param currentAppMode The current FlashAir appmode value.
     * @param timeoutEnabled The new requested timeout state value.
     * @return The appmode value to be set.
     */
    private int getAutoTimeoutAppMode(int currentAppMode, boolean timeoutEnabled) {
        int appmode;

        // Turning the timeout on maps 0 to 4, 2 to 5 and 3 to 6; a mode already on, or any other
        // value, is returned as is.
        if(timeoutEnabled) {
            switch(currentAppMode) {
                case 0:
                    appmode = 4;
                    break;
                case 2:
                    appmode = 5;
                    break;
                case 3:
                    appmode = 6;
                    break;
                default:
                    appmode = currentAppMode;
                    break;
            }
        } else {
            // The exact inverse of the mapping above: 4 to 0, 5 to 2, 6 to 3.
            switch(currentAppMode) {
                case 4:
                    appmode = 0;
                    break;
                case 5:
                    appmode = 2;
                    break;
                case 6:
                    appmode = 3;
                    break;
                default:
                    appmode = currentAppMode;
                    break;

            }
        }

        return appmode;
    }

    /**
     * Sets the WebDAV mode in the card, read only together with the timezone when enabled, off otherwise.
     *
     * @param timezone The FlashAir timezone value to be set.
     * @param isEnabled The new WebDAV state to be set.
     */
    private void setWebDavAndTimezone(int timezone, boolean isEnabled) {
        // Enabling always uses read-only mode together with the timezone; the result comes back in
        // onSetWebDavAndTimezone. Disabling sends only the mode, with the result in
        // onSetWebDavMode.
        if (isEnabled) {
            FSFlashAirInfoManager.INSTANCE.setWebDavModeAndTimezone(mMastercode,
                    FSFwCommon.WebDavMode.WD_READ_ONLY_MODE, timezone);
        }
        else
            FSFlashAirInfoManager.INSTANCE.setWebDavMode(mMastercode, FSFwCommon.WebDavMode.WD_OFF_MODE);
    }

    /**
     * Simply show the provided message in a toast.
     *
     * @param msg The message to be shown.
     * @param length The duration of the toast notification.
     */
    private void showToast(String msg, int length) {

        Toast.makeText(this, msg, length).show();
    }

    /**
     * Returns a string list of timeout period values, which is used by the periods spinner to display
     * all supported values.
     *
     * @return The formatted timeout period values.
     */
    private String[] getTimeoutPeriodStringList() {

        // The last TimeoutMin entry always gets the "unlimited" label instead of its own label, so
        // the enum order decides which entry that is.
        List<FSViewDefine.TimeoutMin> timeouts = new ArrayList<>(Arrays.asList(FSViewDefine.TimeoutMin.values()));
        String[] periods = new String[FSViewDefine.TimeoutMin.values().length];
        int i = 0;

        for (FSViewDefine.TimeoutMin min: timeouts) {
            // For example, with four entries the indices 0 to 2 get "label min" and index 3 gets
            // the unlimited text.
            if (timeouts.size() - 1 == i )
                periods[i++] = getString(R.string.setting_timeout_unlimited);
            else
                periods[i++] = min.getLabel() + " " + getString(R.string.setting_timeout_min);
        }

        return periods;
    }

    /**
     * Returns the timeout period value according to provided periods spinner index value.
     *
     * @param spinnerIndex The selected spinner index.
     * @return The selected timeout period value, or -1 if none matches.
     */
    private int getTimeoutPeriodValue(int spinnerIndex) {
        // Position equals ordinal, so a changed enum order changes which value each position
        // sends.
        List<FSViewDefine.TimeoutMin> timeouts = new ArrayList<>(Arrays.asList(FSViewDefine.TimeoutMin.values()));

        for (FSViewDefine.TimeoutMin min: timeouts) {
            // A position of -1 from a spinner with no selection matches nothing, so -1 is
            // returned.
            if (min.ordinal() == spinnerIndex)
                return min.getValue();
        }

        return -1;
    }

    /**
     * Returns the spinner index value from the provided timeout period value, which is used
     * to set the periods spinner to the corresponding property value.
     *
     * @param timeoutPeriodValue The timeout period value.
     * @return The timeout period spinner index value, or -1 if none matches.
     */
    private int getTimeoutPeriodPosition(int timeoutPeriodValue) {

        // The first entry with an equal value wins; an unknown card value gives -1, which
        // onGetAutoTimeout treats as "leave the spinner alone".
        List<FSViewDefine.TimeoutMin> timeouts = new ArrayList<>(Arrays.asList(FSViewDefine.TimeoutMin.values()));

        for (FSViewDefine.TimeoutMin min: timeouts) {
            if (min.getValue() == timeoutPeriodValue)
                return min.ordinal();
        }
        return -1;
    }

    /**
     * Shows a selection dialog to be used when selecting network SSIDs, e.g. for the bridge mode.
     *
     * @param ssids The list of SSIDs
     * @param titleId The layout title id.
     * @param messageId The layout message id.
     */
    public void showSelectInternetWifiDialog(final List<String> ssids, int titleId, int messageId) {
        final EditText ssidEditText = (EditText)findViewById(R.id.ssid_editText);
        // The dialog cannot be dismissed outside its buttons; choosing an entry copies that SSID
        // into the bridge SSID field.
        AlertDialog.Builder booklistDialog = new AlertDialog.Builder(this);
        booklistDialog.setTitle(titleId)
                .setCancelable(false)
                .setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, ssids),

                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // The scan is cancelled only when an entry is chosen; Cancel just
                                // closes the list.
                                FSNetworkStateManager.INSTANCE.cancel(FSFlashAirSettingsActivity.this);
                                String ssid = ssids.get(which);
                                FSLog.d("(wifi) Selected SSID: " + ssid);
                                ssidEditText.setText(ssid);
                            }
                        })
                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        FSLog.d("cancel dialog");
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Returns the device's current timezone offset to GMT.
     *
     * @return The device's timezone offset to GMT in 1/4 hour units.
     */
    private int getDefaultTimezone() {
        TimeZone timezone = TimeZone.getDefault();
        Date date = new Date();
        // getOffset includes daylight saving time at this moment, and the division turns
        // milliseconds into quarter hours. For example, UTC+9 gives 32400000 / 900000 = 36, and
        // UTC-3:30 gives -14.
        int timezoneOffset = timezone.getOffset(date.getTime())/(15*60*1000);

        return timezoneOffset;
    }

    /******************************************************************************************/
    // FSFlashAirInfoUiListener interface implementation
    /******************************************************************************************/

    @Override
    public void onFlashAirConnectionChanged(FSFlashAirConnectionState state) {
        super.onFlashAirConnectionChanged(state);

        // Only DISCONNECTED acts; it returns RESULT_OK and closes the screen, so the caller sees
        // it as finished. Temporary states are only logged.
        switch(state) {
            case CONNECTED:
                FSLog.d("CONNECTED");
                break;
            case TEMP_CONNECTED:
                FSLog.d("TEMP_CONNECTED");
                break;
            case TEMP_DISCONNECTED:
                FSLog.d("TEMP_DISCONNECTED");
                break;
            case DISCONNECTED:
                FSLog.d("DISCONNECTED");
                Intent intent = new Intent();
                setResult(RESULT_OK, intent);
                finish();
                break;
        }
    }

    @Override
    public void onSetSsidAndPassword(boolean state) {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        // On success the screen closes and a new network scan starts. On failure the screen stays
        // open with the values entered.
        if(state) {
            showToast(getString(R.string.msg_setting_done), Toast.LENGTH_LONG);
            Intent intent = new Intent();
            setResult(RESULT_OK, intent);
            finish();
            FSNetworkStateManager.INSTANCE.startScan(this);
        } else {
            FSSimpleDialogFragment dialog = FSSimpleDialogFragment.newInstance("",
                    getString(R.string.msg_setting_failed_connection_error), getString(R.string.button_ok), null);
            dialog.show(getSupportFragmentManager(), DIALOG_TYPE.FAILED.toString());
        }
    }

    @Override
    public void onSetAppMode(boolean state) {
        // Ends the final step of the bridge and timeout-off flows; on success the screen returns
        // RESULT_OK.
        mProgressDialog.dismiss();

        if(state) {
            showToast(getString(R.string.msg_setting_done), Toast.LENGTH_LONG);
            Intent intent = new Intent();
            setResult(RESULT_OK, intent);
            finish();
        } else {
            FSSimpleDialogFragment dialog = FSSimpleDialogFragment.newInstance(null,
                    getString(R.string.msg_setting_failed_connection_error), getString(R.string.button_ok), null);
            dialog.show(getSupportFragmentManager(), DIALOG_TYPE.FAILED.toString());
        }
    }

    @Override
    public void onSetAutoTimeout(boolean state) {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        // Success closes with RESULT_OK; failure keeps the screen so the user can try again.
        if(state) {
            showToast(getString(R.string.message_timeout_complete), Toast.LENGTH_SHORT);
            Intent intent = new Intent();
            setResult(RESULT_OK, intent);
            finish();
        } else {
            FSSimpleDialogFragment dialog = FSSimpleDialogFragment.newInstance(null, getString(R.string.msg_setting_failed),
                    getString(R.string.button_ok), null);
            dialog.show(getSupportFragmentManager(), DIALOG_TYPE.FAILED.toString());
        }
    }

    @Override
    public void onEnablePhotoShareMode(boolean state) {

    }

    @Override
    public void onDisablePhotoShareMode(boolean state) {

    }

    @Override
    public void onGetSpace(long size, long freeSpace, long bytesPerCluster) {

    }

    @Override
    public void onGetAutoTimeout(int timeout) {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        // Stored even when it is -1, so the OK check in initTimeoutView compares against the card
        // value.
        mCurrentTimeoutPeriod = timeout;
        Spinner spinner = (Spinner) findViewById(R.id.spinner_timeout_period);
        int spinnerIndex = -1;
        // The spinner moves only when the card value maps to a TimeoutMin entry; otherwise it
        // keeps its current position.
        if (timeout > -1)
            spinnerIndex = getTimeoutPeriodPosition(timeout);
        if (spinnerIndex != -1)
            spinner.setSelection(spinnerIndex);
    }

    @Override
    public void onIsWebdavAvailable(boolean state) {

    }

    @Override
    public void onSetBridgeSsidAndPassword(boolean state) {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        // First half of enabling the bridge; on success the appmode is switched with the appmode
        // read in onResume, and onSetAppMode finishes the flow.
        if(state) {
            showProgressDialog(null, getString(R.string.message_waiting));
            setBridgeAppMode(mCurrentAppmode, true);
        } else {
            FSSimpleDialogFragment dialog = FSSimpleDialogFragment.newInstance(null, getString(R.string.msg_setting_failed),
                    getString(R.string.button_ok), null);
            dialog.show(getSupportFragmentManager(), DIALOG_TYPE.FAILED.toString());
        }
    }

    @Override
    public void onGetBridgeSsid(String ssid) {

    }

    @Override
    public void onGetBridgePassword(String password) {

    }

    @Override
    public void onContentsChanged() {

    }

    @Override
    public void onSetMastercode(boolean state) {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        // The new code is read from the first field, which the watcher kept equal to the second.
        // It replaces mMastercode and is saved under the card BSSID so that later sessions use it.
        if (state) {
            EditText mastercode = (EditText) findViewById(R.id.edit_mastercode);
            String newMastercode = mastercode.getText().toString();

            mMastercode = newMastercode;
            FSUserConfigManager.setMastercode(FSFlashAirInfoManager.INSTANCE.getBssid(),
                    mMastercode, this);

            Toast.makeText(this, R.string.message_mastercode_changed, Toast.LENGTH_SHORT).show();
            finish();
        } else {
            Toast.makeText(this, R.string.msg_setting_failed, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onGetBridgeSsidAndPassword(String ssid, String password) {
        // Fills the bridge fields and sets the baseline together, so the unchanged check compares
        // against what the card returned.
        EditText ssidEditText = (EditText) findViewById(R.id.ssid_editText);
        EditText passwordEditText = (EditText) findViewById(R.id.password_editText);

        ssidEditText.setText(ssid);
        mCurrentSSID = ssid;

        passwordEditText.setText(password);
        mCurrentPassword = password;
    }

    @Override
    public void onGetWebDavMode(FSFwCommon.WebDavMode state) {
        // Any mode other than off, not only read-only, shows the box as checked.
        CheckBox checkBox = (CheckBox) findViewById(R.id.setting_webdav_checkbox);
        checkBox.setEnabled(true);

        if (state == FSFwCommon.WebDavMode.WD_OFF_MODE) {
            checkBox.setChecked(false);
        } else {
            checkBox.setChecked(true);
        }
    }

    @Override
    public void onGetTimezone(int timezone) {

    }

    @Override
    public void onSetWebDavAndTimezone(boolean state) {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        // Success closes the screen without setting a result; failure keeps it open.
        if (state) {
            showToast(getString(R.string.msg_webdav_complete), Toast.LENGTH_SHORT);
            finish();
        } else
            showToast(getString(R.string.msg_webdav_fail), Toast.LENGTH_SHORT);
    }

    @Override
    public void onSetWebDavMode(boolean state) {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        if (state) {
            showToast(getString(R.string.msg_webdav_complete), Toast.LENGTH_SHORT);
            finish();
        } else
            showToast(getString(R.string.msg_webdav_fail), Toast.LENGTH_SHORT);
    }

    @Override
    public void onClearMastercode(boolean state) {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        // Second step of the master code change: after the old code is cleared, the new one from
        // the first field is sent, and onSetMastercode handles the result.
        if (state) {
            EditText mastercode = (EditText) findViewById(R.id.edit_mastercode);
            String newMastercode = mastercode.getText().toString();

            FSLog.d("new mastercode:" + newMastercode);
            FSFlashAirInfoManager.INSTANCE.setMastercode(newMastercode);
        } else {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
            showToast(getString(R.string.msg_setting_failed), Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onError(FSRequestType type, FSError error) {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }

        // Only the write requests produce a toast; errors from read requests only dismiss the
        // progress dialog.
        switch (type) {
            case SET_MASTER_CODE:
            case SET_SSID_AND_PASSWORD:
            case SET_AUTO_TIMEOUT:
            case SET_APP_MODE:
            case SET_WEB_DAV_MODE_AND_TIMEZONE:
            case SET_BRIDGE_SSID_AND_PASSWORD:
                showToast(getString(R.string.msg_setting_failed), Toast.LENGTH_SHORT);
                break;
        default:
            break;
        }
    }

    /******************************************************************************************/
    // Network scan callbacks
    /******************************************************************************************/

    @Override
    public void onScanComplete(List<ScanResult> results) {
        FSLog.d("onScanComplete--");
        mProgressDialog.dismiss();

        // collect unique SSIDs, leaving out the FlashAir's own network
        List<String> ssids = new ArrayList<>();
        // The card's own SSID is left out of the list. A null value means nothing is excluded.
        String faSsid = FSFlashAirInfoManager.INSTANCE.getSsid();

        FSLog.d("current flashair ssid" + faSsid);
        for(ScanResult result : results) {
            // Duplicates are dropped by a linear contains check, so each SSID appears once even
            // when several access points share it.
            if(!ssids.contains(result.SSID)) {

                if(faSsid == null || !faSsid.equals(result.SSID)) {
                    ssids.add(result.SSID);
                }
            }
        }

        // Also covers a scan whose only results were the card's own network or duplicates of it.
        if(results.isEmpty() || ssids.size() <= 0) {
            FSLog.d("(wifi) Scan finished with no results, sending null Dialog");
            FSSimpleDialogFragment dialog = FSSimpleDialogFragment.newInstance(null,
                    getString(R.string.net_FA_scan_failed),
                    getString(R.string.net_BTN_refresh),
                    getString(R.string.button_cancel));
            dialog.setCancelable(true);
            dialog.show(getSupportFragmentManager(), DIALOG_TYPE.SCAN_FAILED.toString());
            return;
        }

        showSelectInternetWifiDialog(ssids, R.string.setting_bridge_ssid, R.string.message_select_bridge_ssid);
    }

    @Override
    public void onScanError(FSNetworkStateManager.AttemptResult result) {
        mProgressDialog.dismiss();
        FSAlertDialog.show(this, FSAlertDialog.AlertLevel.WARN, R.string.net_FA_scan_failed,
                FSAlertDialog.ButtonType.OK, null);
    }

    /******************************************************************************************/
    // FSSimpleDialogFragment.Listener interface implementation
    /******************************************************************************************/

    @Override
    public void onSimpleDialogPositiveClick(FSSimpleDialogFragment dialog) {
        // The dialog tag set when the dialog was shown decides which write runs; tags outside the
        // first three branches do nothing here.
        String tag = dialog.getTag();
        if(tag.equals(DIALOG_TYPE.SSID_CONFIRM.toString())) {
            setSsid();
        } else if(tag.equals(DIALOG_TYPE.BRIDGE_CONFIRM.toString())) {
            setBridgeSsid(mCurrentAppmode);
        } else if(tag.equals(DIALOG_TYPE.AUTOTIMEOUT_CONFIRM.toString())) {
            // Spinner and checkbox are read at confirmation time, so changes made while the dialog
            // was open are not seen, since the dialog covers the screen.
            Spinner spinner = (Spinner) findViewById(R.id.spinner_timeout_period);
            int period = getTimeoutPeriodValue(spinner.getSelectedItemPosition());
            CheckBox checkBox = (CheckBox) findViewById(R.id.setting_autotimeout_checkbox);
            setAutoTimeout(mCurrentAppmode, period, checkBox.isChecked());
        } else if(tag.equals(DIALOG_TYPE.SCAN_FAILED.toString())) {

        } else if(tag.equals(DIALOG_TYPE.FAILED.toString())) {

        }
    }

    @Override
    public void onSimpleDialogNegativeClick(FSSimpleDialogFragment dialog) {
        // No tag triggers any action on a negative click; the dialog simply closes and the screen
        // stays as it was.
        String tag = dialog.getTag();
        if(tag.equals(DIALOG_TYPE.SSID_CONFIRM.toString())) {
        } else if(tag.equals(DIALOG_TYPE.BRIDGE_CONFIRM.toString())) {
        } else if(tag.equals(DIALOG_TYPE.AUTOTIMEOUT_CONFIRM.toString())) {
        } else if(tag.equals(DIALOG_TYPE.FAILED.toString())) {
        }
    }

    /**
     * Supported settings types, used to select the layout and handling of this activity.
     */
    public enum FLASHAIR_SETTING_TYPE {
        /**
         * Passed as the Serializable "type" extra; onCreate and onResume branch on it.
         */
        TYPE_SSID,
        TYPE_BRIDGE,
        TYPE_WEBDAV,
        TYPE_TIMEOUT,
        TYPE_MASTERCODE
    }

    /**
     * Dialog types, used as dialog tags to tell the dialogs apart in the dialog callbacks.
     */
    private enum DIALOG_TYPE {
        /**
         * Each toString() value is the fragment tag, compared in the dialog listener callbacks.
         */
        SSID_CONFIRM,
        BRIDGE_CONFIRM,
        AUTOTIMEOUT_CONFIRM,
        WEBDAV_CONFIRM,
        SCAN_FAILED,
        FAILED
    }

    /**
     * Charset handling for the mastercode input fields, which only accept letters and digits.
     */
    private class MastercodeValidationFilter implements  InputFilter {

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                                   int dstart, int dend) {
            // The whole inserted piece is rejected if any character is not a letter or digit; for
            // example, pasting "ab-1" inserts nothing. A deletion has an empty source, which also
            // fails the match, and returning "" still deletes the text.
            if(!source.toString().matches("^[a-zA-Z0-9]+$"))
                return "";
            return source;
        }
    }
}
