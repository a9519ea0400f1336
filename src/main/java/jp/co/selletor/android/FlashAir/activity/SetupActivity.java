/*
 * Runs first-time setup of a card: the user enters the SSID and password to write to it. The
 * master code comes from the card's default when CLEAR_MASTERCODE is supported, and otherwise from
 * settings stored per card BSSID. Set validates the input, sets the master code, saves it, writes
 * SSID and password, then opens SetupWaitingActivity, whose result decides what is returned.
 * Cancel only sets and saves the master code. Every exit returns RESULT_OK, with
 * EXTRA_CONNECTION_STATE telling the caller whether the card is usable.
 */
package jp.co.selletor.android.FlashAir.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import jp.co.selletor.android.FlashAir.R;
import jp.co.selletor.android.FlashAir.dialog.ErrorDialog;
import jp.co.selletor.android.FlashAir.dialog.SimpleDialogFragment;
import jp.co.selletor.android.FlashAir.dialog.SimpleProgressDialogFragment;
import jp.co.selletor.android.FlashAir.manager.ApplicationSettingManager;
import jp.co.selletor.android.FlashAir.manager.DiskUtility;
import jp.co.selletor.android.FlashAir.manager.EnumDefinition;
import jp.co.selletor.android.FlashAir.manager.FlashAirInfoManager;
import jp.co.selletor.android.FlashAir.manager.UICommon;
import jp.co.selletor.android.FlashAir.manager.Utils;

public class SetupActivity extends BaseActivity implements SimpleDialogFragment.Listener {

    // Member constants
    private static final String TAG = SetupActivity.class.getSimpleName();
    /**
     * Used to start the waiting screen; onActivityResult acts on the result code alone and ignores
     * the request code.
     */
    private static final int REQUEST_CODE_SETUP_WAITING = 1;
    private static final String FRAGMENT_TAG_SETUP_ERROR = "setupError";
    /**
     * Result extra key that backToMainActivity fills with the connection flag.
     */
    public static final String EXTRA_CONNECTION_STATE = "isConnect";

    // Member variables
    private EditText mEditTextSSID;
    private EditText mEditTextPassword;
    private SimpleProgressDialogFragment mProgressDialog;
    private SimpleDialogFragment mErrorDialog;

    /**
     * Sent with both card calls and stored under the card's BSSID once the first call succeeds.
     */
    private String mMastercode;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Leaves before any view is built when app data was cleared.
        if (DiskUtility.isDataCleared()) {
            // Recreating activity after clearing app data
            finish();
            return;
        }

        // Keeps the keyboard closed until the user taps a field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        setContentView(R.layout.setup);

        setTitle(R.string.setup_title);

        this.mEditTextSSID = (EditText) this.findViewById(R.id.ssid_editText);
        this.mEditTextPassword = (EditText) this.findViewById(R.id.password_editText);

        CheckBox cbShowPassword = (CheckBox) this.findViewById(R.id.cb_show_password);
        cbShowPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    // Without the text class the password is shown in plain text
                    mEditTextPassword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
                } else {
                    mEditTextPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }

                // Set caret or text cursor at the end of text
                mEditTextPassword.setSelection(mEditTextPassword.getText().length());
            }
        });

        // Cards that support clearing the master code get the card's default code; other cards
        // reuse the code saved for this BSSID, which may be null.
        if (FlashAirInfoManager.INSTANCE.isSupport(EnumDefinition.CommandType.CLEAR_MASTERCODE)) {
            this.mMastercode = FlashAirInfoManager.INSTANCE.getDefaultMasterCode();
        } else {
            this.mMastercode = ApplicationSettingManager.getMasterCode(FlashAirInfoManager.INSTANCE.getCardBssid(), this);
        }

        // A null master code ends setup at once and returns false as the connection state.
        if (this.mEditTextPassword == null || this.mEditTextSSID == null || this.mMastercode == null) {
            Log.w(TAG, "onCreate() failed - Invalid arguments");
            backToMainActivity(false);
            return;
        }

        final View setButton = this.findViewById(R.id.button_config_ok);
        setButton.setOnClickListener(mButtonSetClickListener);

        final View cancelButton = this.findViewById(R.id.button_config_cancel);
        cancelButton.setOnClickListener(mButtonCancelClickListener);

        String ssid = FlashAirInfoManager.INSTANCE.getSSID();
        if (ssid == null) {
            ssid = "";
        }

        // Caps are 32 characters for the SSID and 63 for the password, the usual SSID and WPA
        // passphrase limits; the 8-character minimum is checked on Set.
        mEditTextSSID.setFilters(new InputFilter[] {
                new InputFilter.LengthFilter(32),
                Utils.validationFilter()
        });
        mEditTextSSID.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        mEditTextSSID.setText(ssid);

        mEditTextPassword.setFilters(new InputFilter[] {
                new InputFilter.LengthFilter(63),
                Utils.validationFilter()
        });
        String password = FlashAirInfoManager.INSTANCE.getPassword();
        if (password == null) {
            password = "";
        }
        mEditTextPassword.setText(password);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Checked on every resume, so losing the card while the waiting screen is open also ends
        // setup.
        if (!FlashAirInfoManager.INSTANCE.isFlashAirConnected()) {
            // FlashAir is disconnected, then this activity will be finished.
            backToMainActivity(false);
            return;
        }
    }

    /**
     * Every exit uses RESULT_OK, so callers must read the boolean extra to learn the outcome.
     */
    private void backToMainActivity(boolean isConnect) {
        Intent intent = new Intent();
        intent.putExtra(EXTRA_CONNECTION_STATE, isConnect);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Errors raised while dismissing are swallowed, so callbacks can call this even when no dialog
     * is showing.
     */
    private void dismissProgressDialog() {
        if (mProgressDialog != null) {
            try {
                mProgressDialog.dismiss();
            } catch (Exception ignored){
            }
        }
    }

    /**
     * Any earlier progress dialog is replaced; a titleId of -1 means no title.
     */
    private void showProgressDialog(int titleId, int messageId) {
        if (mProgressDialog != null) {
            // Cancel to remove
            mProgressDialog.dismiss();
        }

        mProgressDialog = null;

        String title = null;
        if (titleId > -1) {
            title = getString(titleId);
        }
        mProgressDialog = SimpleProgressDialogFragment.newInstance(title, getString(messageId));
        mProgressDialog.setCancelable(false);
        mProgressDialog.show(getSupportFragmentManager(), "progress");
    }

    /**
     * Nothing is shown while the inherited pause flag is set. The dialog instance is reused, and
     * the tag check keeps it from being stacked twice.
     */
    private void showSetupErrorDialog() {
        if (!mIsOnPauseState) {
            if (mErrorDialog == null) {
                mErrorDialog = SimpleDialogFragment.newInstance(
                        R.string.title_setup_error, R.string.msg_setup_error,
                        R.string.button_ok, -1
                );
            }

            if (!UICommon.isDialogFragmentShowing(this, FRAGMENT_TAG_SETUP_ERROR)) {
                mErrorDialog.setCancelable(true);
                mErrorDialog.show(getSupportFragmentManager(), FRAGMENT_TAG_SETUP_ERROR);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any other result code leaves this screen open.
        switch (resultCode) {
            case RESULT_OK:
                backToMainActivity(true);
                break;
            case RESULT_CANCELED:
                backToMainActivity(false);
                break;
            default:
                break;
        }
    }

    /**
     * Back is disabled, so leaving requires Set, Cancel, a disconnect or a failed master code
     * lookup.
     */
    @Override
    public void onBackPressed() {
        // Ignore and do nothing
    }

    /**
     * The setup error dialog only informs, so none of its callbacks act.
     */
    @Override
    public void onSimpleDialogCancel(SimpleDialogFragment dialog) {
    }

    @Override
    public void onSimpleDialogNegativeClick(SimpleDialogFragment dialog) {
    }

    @Override
    public void onSimpleDialogPositiveClick(SimpleDialogFragment dialog) {
    }

    /**
     * Skips SSID and password but still sets the master code. On success it saves the code and
     * returns true; on failure it shows the error dialog and stays.
     */
    private final View.OnClickListener mButtonCancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            FlashAirInfoManager.FlashAirRequestListener listener = new FlashAirInfoManager.FlashAirRequestListener() {
                @Override
                public void onComplete(boolean isSuccess, String result) {
                    if (isSuccess) {
                        dismissProgressDialog();
                        FlashAirInfoManager.INSTANCE.resetNewCardStatus();

                        // Store mastercode into application setting
                        ApplicationSettingManager.setMasterCode(FlashAirInfoManager.INSTANCE.getCardBssid(), mMastercode, SetupActivity.this);

                        backToMainActivity(true);
                    } else {
                        showSetupErrorDialog();
                    }
                }

                @Override
                public void onConnectionError() {
                    dismissProgressDialog();

                    if (!isFinishing()) {
                        ErrorDialog.show(SetupActivity.this,
                                EnumDefinition.AlertLevel.ERROR,
                                R.string.view_communication_error,
                                null
                        );
                    }
                }
            };

            FlashAirInfoManager.INSTANCE.setMasterCode(mMastercode, listener, false);
        }
    };

    private final View.OnClickListener mButtonSetClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Rejects an empty SSID before the combined check below.
            if (mEditTextSSID.length() < 1) {
                Toast.makeText(SetupActivity.this, R.string.msg_ssid_length, Toast.LENGTH_SHORT).show();
                return;
            }

            // Password must be empty or at least 8 chars and SSID must not be all white space
            if (((mEditTextPassword.length() > 0) && (mEditTextPassword.length() < 8)) || (mEditTextSSID.getText().toString().trim().length() == 0)) {
                Toast.makeText(SetupActivity.this, R.string.setting_set_ssid_and_password_input_incorrect_message,Toast.LENGTH_SHORT).show();
                return;
            }

            // Non-cancelable, so the user cannot start a second request while this one runs.
            showProgressDialog(-1, R.string.message_waiting);

            FlashAirInfoManager.FlashAirRequestListener listener = new FlashAirInfoManager.FlashAirRequestListener() {

                @Override
                public void onComplete(final boolean isSuccess, final String result) {
                    // Field values are read when the card answers, not at the moment of the click.
                    final String ssid = mEditTextSSID.getText().toString();
                    final String password = mEditTextPassword.getText().toString();
                    if(isSuccess){
                        // The master code must be accepted first, because the SSID and password
                        // call sends the same code.
                        FlashAirInfoManager.INSTANCE.resetNewCardStatus();
                        // Store mastercode into application setting
                        ApplicationSettingManager.setMasterCode(
                                FlashAirInfoManager.INSTANCE.getCardBssid(),
                                mMastercode, SetupActivity.this);

                        // Second stage: only when the SSID and password are written does the
                        // waiting screen start.
                        FlashAirInfoManager.FlashAirRequestListener issListener
                                = new FlashAirInfoManager.FlashAirRequestListener(){

                            @Override
                            public void onComplete(boolean isSuccess, String result) {
                                dismissProgressDialog();

                                if (isSuccess) {
                                    Intent intent = new Intent(
                                            SetupActivity.this, SetupWaitingActivity.class);
                                    // The waiting screen gets the values exactly as sent to the
                                    // card.
                                    intent.putExtra("ssid", ssid);
                                    intent.putExtra("password", password);
                                    startActivityForResult(intent, REQUEST_CODE_SETUP_WAITING);
                                } else {
                                    showSetupErrorDialog();
                                }
                            }

                            @Override
                            public void onConnectionError() {
                                dismissProgressDialog();

                                if(!isFinishing()) {
                                    ErrorDialog.show(SetupActivity.this, EnumDefinition.AlertLevel.ERROR,
                                            R.string.view_communication_error, null);
                                }
                            }
                        };
                        FlashAirInfoManager.INSTANCE.setSSIDAndPassword(mMastercode, ssid, password, false, issListener);

                    } else {
                        // A refused master code stops here, without trying the SSID and password.
                        dismissProgressDialog();
                        showSetupErrorDialog();
                    }
                }

                // A network failure shows the communication error only while the activity is still
                // alive; the screen stays open.
                @Override
                public void onConnectionError() {
                    dismissProgressDialog();

                    if(!isFinishing()){
                        ErrorDialog.show(SetupActivity.this, EnumDefinition.AlertLevel.ERROR,
                                R.string.view_communication_error, null);
                    }
                }
            };

            FlashAirInfoManager.INSTANCE.setMasterCode(mMastercode, listener, false);
        }
    };
}
