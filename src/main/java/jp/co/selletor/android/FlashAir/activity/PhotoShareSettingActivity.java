/*
 * Collects an SSID and password to enable PhotoShare mode for the MediaItem passed in the
 * "mediaItem" extra. On creation it asks FlashAirInfoManager for the current PhotoShare SSID and
 * fills the fields from the reply. OK validates the input and calls enablePhotoShareMode with the
 * item's path and original date. On success, establishNewSSIDSetting sends the SSID and password
 * with the master code. A successful send shows a summary dialog whose OK returns RESULT_OK; a
 * failed one calls disablePhotoShareMode and shows a failure dialog. Cancel returns
 * RESULT_CANCELED, and losing the connection or Wi-Fi closes the screen.
 */
package jp.co.selletor.android.FlashAir.activity;

import android.net.wifi.WifiInfo;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import jp.co.selletor.android.FlashAir.R;
import jp.co.selletor.android.FlashAir.dialog.ErrorDialog;
import jp.co.selletor.android.FlashAir.dialog.SimpleOKDialog;
import jp.co.selletor.android.FlashAir.manager.DiskUtility;
import jp.co.selletor.android.FlashAir.manager.EnumDefinition;
import jp.co.selletor.android.FlashAir.manager.FlashAirInfoManager;
import jp.co.selletor.android.FlashAir.manager.NetworkManager;
import jp.co.selletor.android.FlashAir.manager.Utils;
import jp.co.selletor.android.FlashAir.manager.singleclick.OnSingleClickListener;
import jp.co.selletor.android.FlashAir.model.MediaItem;

/**
 * <p>
 * PhotoShareの設定するSSIDとパスワードを設定するためのダイアログ
 * </P>
 */
public class PhotoShareSettingActivity extends BaseActivity implements NetworkManager.WifiStateListener {
    /**
     * 接続のログするTAG
     **/
    private static final String TAG = PhotoShareSettingActivity.class.getSimpleName();

    /**
     * Read by the OK handler and by establishNewSSIDSetting; it stays null if onCreate returns
     * before setContentView.
     */
    private EditText mSSID;
    private EditText mPassword;
    /**
     * The item whose file path and original date go into the enable request, and whose path and
     * date appear in the success dialog.
     */
    private MediaItem mMediaItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When DiskUtility.isDataCleared is true, the screen finishes before any view is set up or
        // any request is sent.
        if (DiskUtility.isDataCleared()) {
            finish();
            return;
        }

        // ソフトキーボードを常に非表示にする
        Window window = getWindow();
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        Bundle bundle = getIntent().getExtras();
        // Without extras, or without a MediaItem in them, onCreate returns with no layout set and
        // no request sent.
        if (bundle == null) {
            return;
        }

        mMediaItem = (MediaItem) bundle.getSerializable("mediaItem");

        if (mMediaItem == null) {
            return;
        }

        setContentView(R.layout.activity_photoshare_setting_view);

        mSSID = (EditText) findViewById(R.id.ssid_editText);
        mPassword = (EditText) findViewById(R.id.pw_editText);
        CheckBox showPasswordCheck = (CheckBox) findViewById(R.id.cb_show_password);

        // The SSID is limited to 32 characters and the password to 63, and each is also passed
        // through Utils.validationFilter. A LengthFilter drops typed characters beyond its limit.
        InputFilter[] inputFilterSSID = new InputFilter[2];
        inputFilterSSID[0] = new InputFilter.LengthFilter(32);
        inputFilterSSID[1] = Utils.validationFilter();

        mSSID.setFilters(inputFilterSSID);
        mSSID.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        InputFilter[] inputFilterPassword = new InputFilter[2];
        inputFilterPassword[0] = new InputFilter.LengthFilter(63);
        inputFilterPassword[1] = Utils.validationFilter();

        mPassword.setFilters(inputFilterPassword);

        // The box is checked before the listener is attached, so this call does not fire
        // onCheckedChanged. The password field keeps its layout-defined type until the first
        // toggle.
        showPasswordCheck.setChecked(true);

        showPasswordCheck.setOnCheckedChangeListener(new CompoundButton
                .OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mPassword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
                } else {
                    mPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }

                // Moves the cursor back to the end of the text after the input type has changed.
                mPassword.setSelection(mPassword.getText().length());
            }
        });

        Button cancelButton = (Button) this.findViewById(R.id.button_config_cancel);
        Button okButton = (Button) this.findViewById(R.id.button_config_ok);

        // キャンセル: 結果をキャンセルにして閉じる
        cancelButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        // SSIDとパスワードが選択された条件を満たすか
        okButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {

                String newSSID = mSSID.getText().toString();

                //SSIDかパスワードが無効のときはエラーをだす
                if ((mPassword.length() > 0 && mPassword.length() < 8) ||
                        (newSSID.length() > 0 && newSSID.trim().length() == 0)) {
                    Toast.makeText(PhotoShareSettingActivity.this, R.string
                            .setting_set_ssid_and_password_input_incorrect_message, Toast.LENGTH_SHORT).show();
                } else { // SSIDが完全である場合、PhotoShareが有効になります

                    // The SSID and password are sent only after enablePhotoShareMode reports
                    // success.
                    FlashAirInfoManager.FlashAirRequestListener enablePhotoShareListener = new FlashAirInfoManager.FlashAirRequestListener() {
                        @Override
                        public void onComplete(boolean success, String contents) {
                            if (success) {
                                establishNewSSIDSetting();
                            }
                        }

                        @Override
                        public void onConnectionError() {
                            if (!PhotoShareSettingActivity.this.isFinishing()) {
                                ErrorDialog.closeDialog();
                                ErrorDialog.show(PhotoShareSettingActivity.this, EnumDefinition.AlertLevel.ERROR, R.string.view_communication_error, null);
                            }
                        }
                    };

                    // The original date is sent as its decimal string; for example, 1234 becomes
                    // "1234".
                    FlashAirInfoManager.INSTANCE.enablePhotoShareMode(mMediaItem.getFilePath(),  Long.toString(mMediaItem.getOriginalDate()), enablePhotoShareListener);
                }
            }

        });

        // The SSID field is set from contents whatever the success flag says.
        FlashAirInfoManager.FlashAirRequestListener responseListener = new FlashAirInfoManager.FlashAirRequestListener() {
            @Override
            public void onComplete(boolean success, String contents) {
                // SSIDの見つかったら、ダイアログに表示
                mSSID.setText(contents);
                mPassword.setText("00000000");
            }

            @Override
            public void onConnectionError() {
                if (!PhotoShareSettingActivity.this.isFinishing()) {
                    ErrorDialog.show(PhotoShareSettingActivity.this, EnumDefinition
                            .AlertLevel.ERROR, R.string.view_communication_error, null);
                }
            }
        };

        //　SSIDを取って、responseListener処理をする
        FlashAirInfoManager.INSTANCE.getSSIDForPhotoShare(responseListener);
    }

    private void establishNewSSIDSetting() {
        // Both values are read once here and used in the request and in the success dialog text,
        // so the dialog shows exactly what was sent.
        final String ssidVal = mSSID.getText().toString();
        final String pswdVal = mPassword.getText().toString();

        FlashAirInfoManager.FlashAirRequestListener responseListener = new FlashAirInfoManager.FlashAirRequestListener() {
            @Override
            public void onComplete(boolean success, String contents) {
                if (success) { // PhotoShareは正常に起動する

                    // Pressing the dialog's OK returns RESULT_OK to the caller and closes this
                    // screen.
                    SimpleOKDialog.SimpleDialogListenerInterface simpleDialogListener = new SimpleOKDialog.SimpleDialogListenerInterface() {
                        @Override
                        public void onPositiveButtonClicked() {
                            setResult(RESULT_OK);
                            finish();

                        }
                    };

                    String ssidLabel = PhotoShareSettingActivity.this.getString(R.string.photoshare_enabled, ssidVal, pswdVal);
                    String directoryLabel = PhotoShareSettingActivity.this.getString(R.string.photoshare_folder, mMediaItem.getFilePath());
                    String dateLabel = PhotoShareSettingActivity.this.getString(R.string.photoshare_date, Utils.getLocalFormattedDate(PhotoShareSettingActivity.this, mMediaItem.getDateTime()));

                    String instructionLabel = PhotoShareSettingActivity.this.getString(R.string.disable_photoshare_msg);
                    String dialogTitle = PhotoShareSettingActivity.this.getString(R.string.done_setup);
                    // The message shows the folder and date lines, then a blank line, then the
                    // SSID and password line followed by the instruction.
                    String dialogMessage = String.format("%s\n%s\n\n%s\n%s", directoryLabel, dateLabel, ssidLabel, instructionLabel);

                    // Showing a fragment dialog can throw, for example after the activity state
                    // has been saved; any exception is swallowed so the network callback does not
                    // crash.
                    try {
                        SimpleOKDialog simpleDialog = new SimpleOKDialog();
                        Bundle bundle = new Bundle();
                        bundle.putString("dialogMessage", dialogMessage);
                        bundle.putString("dialogTitle", dialogTitle);
                        simpleDialog.setArguments(bundle);
                        simpleDialog.setListener(simpleDialogListener);
                        simpleDialog.show(PhotoShareSettingActivity.this.getSupportFragmentManager(), null);
                    } catch (Exception exception) {
                        // Ignore failures to show the dialog
                    }
                } else {
                    // Restore to Default SSID and Password
                    FlashAirInfoManager.INSTANCE.disablePhotoShareMode(null);

                    try {
                        SimpleOKDialog simpleDialog = new SimpleOKDialog();
                        Bundle bundle = new Bundle();
                        bundle.putString("dialogMessage", PhotoShareSettingActivity.this.getString(R.string.fail_enable_photoshare));
                        bundle.putString("dialogTitle", "");
                        simpleDialog.setArguments(bundle);
                        simpleDialog.show(PhotoShareSettingActivity.this.getSupportFragmentManager(), null);
                    } catch (Exception exception) {
                        // Ignore failures to show the dialog
                    }

                }
            }

            @Override
            public void onConnectionError() {
                if (!PhotoShareSettingActivity.this.isFinishing()) {
                    ErrorDialog.show(PhotoShareSettingActivity.this, EnumDefinition.AlertLevel.ERROR, R.string.view_communication_error, null);
                }
            }
        };

        // Without a master code the set request is never sent and no dialog appears.
        String masterCode = FlashAirInfoManager.INSTANCE.getMasterCode(PhotoShareSettingActivity.this);
        if (masterCode == null) {
            return;
        }

        FlashAirInfoManager.INSTANCE.setSSIDAndPassword(masterCode, ssidVal, pswdVal, true, responseListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered on every resume, so a disconnect while the screen is open closes it through
        // onWifiDisconnected.
        NetworkManager.INSTANCE.setWifiSateListener(this);

        // FlashAirに接続されていない場合は閉じる
        if (!FlashAirInfoManager.INSTANCE.isFlashAirConnected()) {
            finish();
        }
    }

    @Override
    public void onWifiResumed(WifiInfo info) {
        // Don't care
    }

    @Override
    public void onWifiDisconnected() {
        // Finishes without calling setResult, so the caller receives Android's default
        // RESULT_CANCELED.
        finish();
    }

    @Override
    public void onWifiAuthenticationError(boolean isCancel) {
        // Don't care
    }
}
