/*
 * Lets the user enter an SSID and password and switch the FlashAir card into Photoshare mode for
 * the folder and date carried by the incoming FSItemKey. The work is a chain of asynchronous
 * FSFlashAirInfoManager calls, and their results come back through the FSFlashAirInfoUiListener
 * methods below. The current SSID is fetched on resume, and the OK button asks to enable
 * Photoshare mode. If that succeeds, the SSID and password are written with the stored master
 * code, and if that succeeds too, a summary dialog appears whose OK returns RESULT_OK. The
 * activity registers for these callbacks in onResume and unregisters in onPause.
 */
package jp.co.selletor.android.FlashAir;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import jp.co.selletor.android.FlashAir.app.FSSimpleDialogFragment;
import jp.co.selletor.android.FlashAir.framework.FSFwCommon;
import jp.co.selletor.android.FlashAir.utility.FSError;
import jp.co.selletor.android.FlashAir.utility.FSFlashAirConnectionState;
import jp.co.selletor.android.FlashAir.utility.FSItemKey;
import jp.co.selletor.android.FlashAir.utility.FSNetworkStateManager;
import jp.co.selletor.android.FlashAir.utility.FSRequestType;

/**
 * <p>
 * Photoshareモードの「SSID/password設定」を表示する。
 * </p>
 */
public class FSPhotoShareSettingActivity extends ActionBarActivity
        implements FSFlashAirInfoUiListener, FSSimpleDialogFragment.Listener {

    /**
     * Put into the password field whenever the current SSID arrives; at eight characters it passes
     * the length check of the OK button.
     */
    private static final String DEFAULT_PASSWORD = "00000000";

    /**
     * The folder and date chosen for Photoshare, passed in as the "itemKey" extra; its path and
     * date feed both the enable request and the final summary.
     */
    private FSItemKey mItemKey = null;
    /**
     * The dialog now on screen; while it is non-null, showSimpleDialog shows nothing new, until
     * onSimpleDialogPositiveClick clears it.
     */
    private FSSimpleDialogFragment mDialog;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once per creation; later steps take the path and dates from it.
        mItemKey = (FSItemKey) getIntent().getSerializableExtra("itemKey");
        setContentView(R.layout.activity_photoshare);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume() {
        super.onResume();

        FSNetworkStateManager.INSTANCE.resume(this);
        // Closes the screen when no card is available or no item key was passed in.
        if (!FSFlashAirInfoManager.INSTANCE.isFlashAirAvailable()) {
            finish();
        }
        if (mItemKey == null) {
            finish();
        }

        // 設定を受け取るリスナーを登録する。
        FSFlashAirInfoManager.INSTANCE.setActivity(this);

        // デフォルト値を取得する。
        FSFlashAirInfoManager.INSTANCE.getPhotoShareModeSsid();

        // ssid入力フィールドの設定
        EditText ssidText = (EditText)findViewById(R.id.ssid_editText);
        // An SSID is capped at 32 characters.
        InputFilter ssidFilter = new InputFilter.LengthFilter(32);
        ssidText.setFilters(new InputFilter[] { ssidFilter, FSUiCommon.validationFilter() });
        ssidText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        // password入力フィールドの設定
        EditText passwordText = (EditText)findViewById(R.id.password_editText);
        // The password is capped at 32 * 2 - 1 = 63 characters; the lower bound of 8 is enforced
        // later by the OK button listener.
        InputFilter passwordFilter = new InputFilter.LengthFilter(32 * 2 - 1);
        passwordText.setFilters(new InputFilter[] { passwordFilter, FSUiCommon.validationFilter() });

        // "OK"ボタン
        Button ok = (Button)findViewById(R.id.button_config_ok);
        // The click handlers are fields defined at the end of the class and are attached again on
        // every resume.
        ok.setOnClickListener(okButtonClickListener);

        // "キャンセル"ボタン
        Button cancel = (Button)findViewById(R.id.button_config_cancel);
        cancel.setOnClickListener(cancelButtonClickListener);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPause() {
        super.onPause();

        // 設定を受け取るリスナーを削除する。
        FSFlashAirInfoManager.INSTANCE.resetActivity();

        // Undoes the registrations made in onResume, in reverse order.
        FSNetworkStateManager.INSTANCE.pause(this);
    }

    /**
     * ダイアログを表示する。
     *
     * @param title タイトル
     * @param msg 表示するメッセージ
     * @param tag ダイアログのタグ。どのダイアログなのかを特定するのに用いる。
     */
    private void showSimpleDialog(String title, String msg, String tag) {

        // Only one dialog at a time: while mDialog is set, later calls are dropped, so the tag of
        // the first dialog decides what its OK does.
        if (mDialog == null) {
            mDialog = FSSimpleDialogFragment.newInstance(title, msg, getString(R.string.button_ok), null);
            // Not cancelable, so the user closes it only through its single OK button, which
            // reaches onSimpleDialogPositiveClick.
            mDialog.setCancelable(false);
            mDialog.show(getSupportFragmentManager(), tag);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onFlashAirConnectionChanged(FSFlashAirConnectionState state) {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onSetAppMode(boolean isSuccess) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onSetSsidAndPassword(boolean isSuccess) {

        // Last step of the enable chain, reached after onEnablePhotoShareMode has sent the field
        // values to the card.
        if (isSuccess) {
            // 設定内容を表示する。
            EditText ssidText = (EditText) findViewById(R.id.ssid_editText);
            // The fields are read again rather than remembered, so the summary shows whatever they
            // hold at this moment.
            EditText passwordText = (EditText) findViewById(R.id.password_editText);

            String title = getString(R.string.done_setup);
            String txt = getString(R.string.photoshare_enabled,
                    ssidText.getText().toString(), passwordText.getText().toString());
            String path = getString(R.string.photoshare_folder, mItemKey.getPath());
            String date = getString(R.string.photoshare_date, FSUiCommon.getLocalFormattedDate(
                    this, mItemKey.getDateTime()));
            String disableMsg = getString(R.string.disable_photoshare_msg);
            // Layout: folder line and date line, a blank line, then the SSID/password line and the
            // hint on how to disable.
            String msg = String.format("%s\n%s\n\n%s\n%s", path, date, txt, disableMsg);
            // Tagged "set_ssid" so that its OK closes this screen with RESULT_OK.
            showSimpleDialog(title, msg, "set_ssid");
        } else {
            // Photoshareモードの解除
            FSFlashAirInfoManager.INSTANCE.disablePhotoShareMode();

            // メッセージを表示する
            String msg = getString(R.string.fail_enable_photoshare);
            // Sent after the disable request; if that disable later fails, its own dialog is
            // dropped while this one is still open.
            showSimpleDialog(null, msg, "fail_enable");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onSetWebDavAndTimezone(boolean isSuccess) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onSetAutoTimeout(boolean isSuccess) {
    }

     /**
     * {@inheritDoc}
     */
    @Override
    public void onGetWebDavMode(FSFwCommon.WebDavMode webDavMode) {
    }


    /**
    * {@inheritDoc}
     */
    @Override
    public void onGetTimezone(int timezone) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onEnablePhotoShareMode(boolean isSuccess) {
        // Reached after the OK button asked to enable Photoshare mode; on success the typed SSID
        // and password are written, and the result arrives in onSetSsidAndPassword.
        if (isSuccess) {
            // 設定を書き込む。
            EditText ssidText = (EditText) findViewById(R.id.ssid_editText);
            EditText passwordText = (EditText) findViewById(R.id.password_editText);

            // 保存されているマスターコードを取得する
            String macAddress = FSFlashAirInfoManager.INSTANCE.getBssid();
            // The master code is stored per card and looked up by the value returned from
            // getBssid().
            String mastercode = FSUserConfigManager.getMastercode(macAddress, this);

            // マスターコードを付けてSSIDとパスワードを設定する
            FSFlashAirInfoManager.INSTANCE.setSsidAndPasswordNoModify(
                mastercode, ssidText.getText().toString(), passwordText.getText().toString());
        } else {
            // メッセージを表示する
            String msg = getString(R.string.fail_enable_photoshare);
            // Unlike the failure branch of onSetSsidAndPassword, no disable request is sent here.
            showSimpleDialog(null, msg, "fail_enable");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDisablePhotoShareMode(boolean isSuccess) {
        // Only failure is reported; a successful disable shows nothing.
        if (!isSuccess) {
            // メッセージを表示する
            String msg = getString(R.string.fail_disable_photoshare);
            showSimpleDialog(null, msg, "fail_disable");
        }
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public void onGetSpace(long totalSpace, long totalSize, long usedSpace) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onGetAutoTimeout(int timeout) {
    }


    /**
     * {@inheritDoc}
     *
     */
    @Override
    public void onContentsChanged() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onIsWebdavAvailable(boolean isWebdavAvailable) {
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public void onClearMastercode(boolean isSuccess) {
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public void onGetPhotoShareModeSsid(String ssid) {
        // 入力欄に表示する。
        EditText ssidText = (EditText)findViewById(R.id.ssid_editText);
        // Reply to the request made in onResume; each reply overwrites both fields, including
        // anything the user had typed.
        ssidText.setText(ssid);

        // パスワードはFlashAirのバージョンに依らず、デフォルト値を設定するとようにしておく
        EditText passwordText = (EditText)findViewById(R.id.password_editText);
        passwordText.setText(DEFAULT_PASSWORD);
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public void onSetMastercode(boolean isSuccess) {
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public void onSetBridgeSsidAndPassword(boolean isSuccess) {
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public void onGetBridgeSsidAndPassword(String ssid, String password) {
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public void onGetBridgeSsid(String ssid) {
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public void onGetBridgePassword(String password) {
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public void onSetWebDavMode(boolean isSuccess) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onSimpleDialogPositiveClick(FSSimpleDialogFragment dialog) {
        // Only the success summary closes the screen; after a failure dialog the user stays here
        // and can try again.
        if (dialog.getTag().equals("set_ssid")) {
            // RESULT_OK makes FSPhotoShareViewActivity close itself as well.
            setResult(RESULT_OK);
            finish();
        }
        // Cleared for every tag so that the next showSimpleDialog call can show again.
        mDialog = null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onSimpleDialogNegativeClick(FSSimpleDialogFragment dialog) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onSimpleDialogCancel(FSSimpleDialogFragment dialog) {
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public void onError(FSRequestType requestType, FSError error) {
    }

    /**
     * OKボタン イベントリスナー
     *
     */
    View.OnClickListener okButtonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            // Only the password is checked: length 0 or 8 to 63 passes, while 1 to 7 characters,
            // e.g. "abc" with 3, shows the toast and sends nothing.
            EditText passwordText = (EditText) findViewById(R.id.password_editText);

            // パスワードは空、または8文字以上とする。
            // ssidは任意とする。
            if (passwordText.length() > 0 && passwordText.length() < 8) {
                // 入力が不正であることを伝える
                Toast.makeText(FSPhotoShareSettingActivity.this, R.string.setting_set_ssid_and_password_input_incorrect_message, Toast.LENGTH_SHORT).show();
            } else {
                // Photoshareモードを有効にする。
                FSFlashAirInfoManager.INSTANCE.enablePhotoShareMode(
                    mItemKey.getPath(), mItemKey.getDate());
            }
        }
    };

    /**
     * キャンセルボタン イベントリスナー
     *
     */
    View.OnClickListener cancelButtonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            // Finishes without setting a result, so the caller gets RESULT_CANCELED and stays
            // open.
            finish();
        }
    };
}
