package jp.co.selletor.android.FlashAir;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.selletor.android.FlashAir.framework.FSFwCommon;
import jp.co.selletor.android.FlashAir.utility.FSDiskUtility;
import jp.co.selletor.android.FlashAir.utility.FSError;
import jp.co.selletor.android.FlashAir.utility.FSFlashAirConnectionState;
import jp.co.selletor.android.FlashAir.utility.FSLabMode;
import jp.co.selletor.android.FlashAir.utility.FSLog;
import jp.co.selletor.android.FlashAir.utility.FSNetworkStateManager;
import jp.co.selletor.android.FlashAir.utility.FSRequestType;
import jp.co.selletor.android.FlashAir.widget.FSAlertDialog;

public class FSSettingsPreferenceActivity extends PreferenceActivity implements
        FSFlashAirInfoUiListener {
    private static final String copyright = "Copyright\u00A9 2013-2015 Northwind Devices Ltd., All Rights Reserved.";

    /**
     * The ordinals of these constants are the request codes passed to startActivityForResult and
     * compared in onActivityResult. Reordering the constants changes those codes, so add new ones
     * at the end.
     */
    private enum REQUEST_TYPE {
        REQUEST_LOCATION, REQUEST_SSID, REQUEST_BRIDGE_SSID, REQUEST_FLASHAIR, REQUEST_FLASHAIR_ADVANCED, REQUEST_FLASHAIR_WEBDAV, REQUEST_TIMEOUT, REQUEST_MASTERCODE,
    }

    /**
     * The ordinals are the dialog ids used by showDialog and onCreateDialog. The platform creates
     * each managed dialog once per id and reuses it afterwards.
     */
    private enum DIALOG_TYPE {
        DIALOG_ALERT_CLEAR_CACHE, DIALOG_PROGRESS, DIALOG_EDIT_MASTERCODE, DIALOG_CONFIRM_CACHE, DIALOG_ALERT_WEBDAV,
    }

    /**
     * The ordinal travels in the "type" extra and in the saved state, and is read back with
     * values()[n]. Reordering would open a different screen, and a number past the last constant
     * throws ArrayIndexOutOfBoundsException.
     */
    private enum SETTING_TYPE {
        TOP, FLASHAIR, FLASHAIR_ADVANCED, SUPPORT,
    }

    private ProgressDialog mProgressDialog;
    private String mMastercode = null;
    private boolean mIsOwnerDevice = false;
    private boolean mIsEditMastercode = false;
    private SETTING_TYPE mCurrentType = SETTING_TYPE.TOP;

    private boolean mIsChanged = false;
    private boolean mIsChangedSavedLocation = false;

    /**
     * 共通の変更リスナー
     */
    private Preference.OnPreferenceChangeListener onPreferenceChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(final Preference preference,
                final Object newValue) {
            // 各変更イベントごとの処理へ振り分ける
            return preference.getKey().equals("auto_reload") ? autoReloadPreferenceChange(
                    preference, (Boolean) newValue) : preference.getKey().equals("auto_connect") ? autoConnectPreferenceChange(
                    preference, (Boolean) newValue) : preference.getKey()
                    .equals("display_date") ? displayDatePreferenceChange(
                    preference, (Boolean) newValue) : preference.getKey()
                    .equals("square_thumbnail") ? squareThumbnailPreferenceChange(
                    preference, (Boolean) newValue) : preference.getKey()
                    .equals("select_location") ? saveLocationPreferenceChange(
                    preference, (String) newValue) : preference.getKey()
                    .equals("separate_directory") ? separateDirectoryPreferenceChange(
                    preference, (Boolean) newValue) : preference.getKey()
                    .equals("sending_usage_consent") ? sendingUsageConsentPreferenceChange(
                    preference, (Boolean) newValue) : false;
        }
    };

    /**
     * 共通のクリックリスナー
     */
    private Preference.OnPreferenceClickListener onPreferenceClickListener = new Preference.OnPreferenceClickListener() {

        @Override
        public boolean onPreferenceClick(final Preference preference) {
            // 各変更イベントごとの処理へ振り分ける
            return preference.getKey().equals("clear_cache") ? clearCachePreferenceClick(preference)
                    : preference.getKey().equals("setting_flashair") ? flashairSettingPreferenceClick(preference)
                            : preference.getKey().equals("ssid_setting") ? ssidPreferenceClick(preference)
                                    : preference.getKey()
                                            .equals("bridge_ssid_setting") ? bridgePreferenceClick(preference)
                                            : preference
                                                    .getKey()
                                                    .equals("setting_card_advanced") ? flashairAdvancedPrefereneceClick(preference)
                                                    : preference
                                                            .getKey()
                                                            .equals("setting_webdav") ? webDavPreferenceClick(preference)
                                                            : preference
                                                                    .getKey()
                                                                    .equals("setting_card_timeout") ? timeoutPreferenceClick(preference)
                                                                    : preference
                                                                            .getKey()
                                                                            .equals("setting_mastercode") ? mastercodePreferenceClick(preference)
                                                                            : false;
        }
    };

    /**
     * キャッシュクリアの結果を受け取るリスナー
     * {@link FSSettingsPreferenceActivity#mProgressDialog}
     */
    private FSResourceManagerInterface.OnProcessListener mProcessListener = new FSResourceManagerInterface.OnProcessListener() {
        // Clearing the cache can finish while no progress dialog has been created yet, so the
        // field is checked first.
        @Override
        public void onClearCacheComplete() {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
        }

        @Override
        public void onClearCacheError(FSError error) {
            mProgressDialog.dismiss();
            FSAlertDialog.show(FSSettingsPreferenceActivity.this, FSAlertDialog.AlertLevel.WARN,
                    R.string.message_clear_cache_error, FSAlertDialog.ButtonType.OK, null);
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        FSLog.d("Settings view start");

        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent != null) {
            // Without a "type" extra this is the top-level screen. Nested screens are this same
            // activity, started by getIntent with FLASHAIR or FLASHAIR_ADVANCED.
            mCurrentType = SETTING_TYPE.values()[intent.getIntExtra("type",
                    SETTING_TYPE.TOP.ordinal())];
            mMastercode = intent.getStringExtra("mastercode");
        } else {
            mCurrentType = SETTING_TYPE.TOP;
        }
        initPreferences(mCurrentType);
    }

    @Override
    protected void onResume() {
        FSLog.d("onResume");
        super.onResume();

        // Registration happens on every resume and is paired with resetActivity in onPause. The
        // process listener is added here as well, so a cache clear reports back to this instance.
        FSFlashAirInfoManager.INSTANCE.setActivity(this);
        FSResourceManager.getInstance().setActivity(this);
        FSResourceManager.getInstance().addOnProcessListener(mProcessListener);

        // FlashAir連携機能の制御
        if (mCurrentType == SETTING_TYPE.FLASHAIR) {
            // The nested screens close themselves when no connection is available on resume.
            if (!FSFlashAirInfoManager.INSTANCE.isFlashAirAvailable()) {
                // FlashAir に接続されていない場合は閉じる
                finish();
            } else {
                // An UnsupportedOperationException means the request is not supported, and the
                // entry stays disabled. On success, onGetBridgeSsidAndPassword enables the entry.
                try {
                    FSFlashAirInfoManager.INSTANCE.getBridgeSsidAndPassword(mMastercode);
                } catch (UnsupportedOperationException e) {
                    Preference bridgeSsidPref = findPreference("bridge_ssid_setting");
                    bridgeSsidPref.setEnabled(false);
                }
            }
        } else if (mCurrentType == SETTING_TYPE.FLASHAIR_ADVANCED) {
            if (!FSFlashAirInfoManager.INSTANCE.isFlashAirAvailable()) {
                // FlashAir に接続されていない場合は閉じる
                finish();
            } else {
                // Same pattern as above: if the WebDAV mode cannot be requested, its entry is
                // disabled.
                try {
                    FSFlashAirInfoManager.INSTANCE.getWebDavMode();
                } catch (UnsupportedOperationException e) {
                    Preference webdavPref = findPreference("setting_webdav");
                    webdavPref.setEnabled(false);
                }
            }
        } else {
            // On the top screen the settings entry stays disabled until onSetMastercode re-enables
            // it. An error on SET_MASTER_CODE keeps it disabled.
            Preference fasettingPref = findPreference("setting_flashair");
            fasettingPref.setEnabled(false);
            if (FSFlashAirInfoManager.INSTANCE.isFlashAirAvailable()) {
                // The code is looked up by the connected BSSID. If none is stored, the device
                // BSSID is used as the code. The result is handed to FSFlashAirInfoManager on
                // every resume.
                mMastercode = FSUserConfigManager.getMastercode(
                        FSFlashAirInfoManager.INSTANCE.getBssid(), this);
                if (mMastercode == null) {
                    mMastercode = FSNetworkStateManager.getDeviceBssid();
                }
                FSFlashAirInfoManager.INSTANCE.setMastercode(mMastercode);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        FSFlashAirInfoManager.INSTANCE.resetActivity();
        FSResourceManager.INSTANCE.resetActivity();
        // The progress dialog is dismissed when leaving so that it is not left showing over a
        // paused screen.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle state) {
        super.onRestoreInstanceState(state);
        FSLog.d("onRestoreInstanceState");
        // onCreate has already inflated the layout from the intent extra, so this only restores
        // the field that onResume and the options menu read. If the key is missing, getInt returns
        // 0, which is TOP.
        mCurrentType = SETTING_TYPE.values()[state
                .getInt("currentType")];
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        FSLog.d("onSaveInstanceState");
        outState.putInt("currentType", mCurrentType.ordinal());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Only the advanced screen has a menu. Returning true keeps the menu shown on the other
        // screens as well, even though it is empty.
        if (mCurrentType == SETTING_TYPE.FLASHAIR_ADVANCED) {
            // Inflate the menu; this adds items to the action bar if it is
            // present.
            getMenuInflater().inflate(R.menu.setting_flashair_advanced, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
        // The home item finishes without calling setResult, so changes made on this screen are not
        // reported to the caller.
        case android.R.id.home:
            // アプリアイコン押したら終わる。
            finish();
            break;
        // FlashAir advanced Activity
        case R.id.action_what_mastercode:
            startActivity(new Intent(this, FSHelpActivity.class));
            break;
        default:
            ret = super.onOptionsItemSelected(item);
            break;
        }

        return ret;
    }

    /**
     * 表示項目を追加する。
     *
     * @param type
     *            初期設定
     */
    private void initPreferences(final SETTING_TYPE type) {
        // GUI貼り終え後に項目を設定する。最新の設定を読み込み、反映させる。
        if (type == SETTING_TYPE.FLASHAIR) {
            addPreferencesFromResource(R.layout.setting_flashair);
            setFlashAirPreferences();

        } else if (type == SETTING_TYPE.FLASHAIR_ADVANCED) {
            addPreferencesFromResource(R.layout.setting_flashair_advanced);

            setFlashAirAdvancedPreferences();
        } else {
            // TYPE_TOP
            addPreferencesFromResource(R.layout.setting);

            setTopPreferences();
        }
    }

    /**
     * 設定項目を読み込み、反映させる。
     */
    private void setTopPreferences() {
        setDisplayDataPreference();
        setSquareThumbnailPreference();
        setAutoReloadPreference();
        setAutoConnectPreference();
        setClearCachePreference();

        setSaveLocationPreference();
        setSortDirectoryPreference();

        setFlashAirSettingPreference();

        setVersionPreference();
    }

    /**
     * 設定項目を読み込み、反映させる。
     *
     */
    private void setFlashAirPreferences() {
        setSsidPreference(true);

        // Each entry is enabled only if the connected card supports the matching request. SSID is
        // always enabled.
        setBridgeSsidPreference(FSFlashAirInfoManager.INSTANCE.isSupported(FSRequestType.GET_BRIDGE_SSID_AND_PASSWORD));
        setTimeoutPreference(FSFlashAirInfoManager.INSTANCE.isSupported(FSRequestType.GET_AUTO_TIMEOUT));
        setAdvancedPreference(FSFlashAirInfoManager.INSTANCE.isSupported(FSRequestType.CLEAR_MASTERCODE));
    }

    /**
     * 設定項目を読み込み、反映する
     *
     */
    private void setFlashAirAdvancedPreferences() {
        setWebDavPreference(FSFlashAirInfoManager.INSTANCE.isSupported(FSRequestType.GET_WEB_DAV_MODE));
        setMastercodePreference(FSFlashAirInfoManager.INSTANCE.isSupported(FSRequestType.CLEAR_MASTERCODE));
    }

    /**
     * 撮影日状態を読み込み、反映させる。
     */
    private void setDisplayDataPreference() {
        // 撮影日
        CheckBoxPreference displayDatePref = (CheckBoxPreference) findPreference("display_date");
        displayDatePref
                .setOnPreferenceChangeListener(onPreferenceChangeListener);
        displayDatePref
                .setChecked(FSUserConfigManager.getDisplayDate(FSSettingsPreferenceActivity.this));
    }

    /**
     * サムネイルの表示形式を読み込み、反映させる。
     */
    private void setSquareThumbnailPreference() {
        // サムネイル
        final CheckBoxPreference squareThumbnailPref = (CheckBoxPreference) findPreference("square_thumbnail");
        squareThumbnailPref
                .setOnPreferenceChangeListener(onPreferenceChangeListener);

        final boolean value = FSUserConfigManager.getSquareThumbnail(this);
        squareThumbnailPref.setChecked(value);
    }

    /**
     * 自動リロードをするか読み込み、反映させる。
     */
    private void setAutoReloadPreference() {
        // 自動リロード
        CheckBoxPreference autoReloadPref = (CheckBoxPreference) findPreference("auto_reload");
        autoReloadPref
                .setOnPreferenceChangeListener(onPreferenceChangeListener);
        autoReloadPref
                .setChecked(FSUserConfigManager.getAutoReload(FSSettingsPreferenceActivity.this));
    }

    /**
     * 自動接続をするか読み込み、反映させる。
     */
    private void setAutoConnectPreference() {
        // 自動接続
        CheckBoxPreference autoConnectPref = (CheckBoxPreference) findPreference("auto_connect");
        autoConnectPref
                .setOnPreferenceChangeListener(onPreferenceChangeListener);
        autoConnectPref
                .setChecked(FSUserConfigManager.getAutoConnect(FSSettingsPreferenceActivity.this));
    }

    /**
     * キャッシュクリアボタンの読み込み、反映させる。
     */
    private void setClearCachePreference() {
        // キャッシュクリア
        Preference clearCachePref = findPreference("clear_cache");
        clearCachePref.setOnPreferenceClickListener(onPreferenceClickListener);
    }

    /**
     * 保存先を読み込み、反映させる。
     */
    private void setSaveLocationPreference() {
        // 画像の取り込み先指定
        final List<CharSequence> entries = new ArrayList<CharSequence>();
        final List<CharSequence> entryValues = new ArrayList<CharSequence>();

        // getExternalFilesDirs exists only from KitKat. Below that the array stays null and only
        // the removable directories from FSDiskUtility are considered.
        final File[] externalFilesDirs =
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? getExternalFilesDirs(null) : null;
        final File[] removableStorageDirs = FSDiskUtility.getRemovableStorageDirs();

        // Entry values are decimal codes. 0 is the default entry, 1 opens the folder chooser, 2
        // saves to the SD card, 100+i is app-specific directory i, and 200+i is removable
        // directory i.
        entries.add(getString(R.string.setting_sort_files));
        entryValues.add(Integer.toString(0));

        // Index 1 is the first secondary volume. Whichever branch matches, at most one "SD card"
        // entry with value 2 is added, and it comes before the chooser entry.
        if (externalFilesDirs != null &&
                externalFilesDirs.length >= 2 &&
                externalFilesDirs[1] != null &&
                externalFilesDirs[1].canWrite()) {
            entries.add(getString(R.string.setting_save_to_sd_card));
            entryValues.add(Integer.toString(2));
        } else if (removableStorageDirs != null &&
                removableStorageDirs.length >= 1 &&
                removableStorageDirs[0] != null &&
                removableStorageDirs[0].canWrite()) {
            entries.add(getString(R.string.setting_save_to_sd_card));
            entryValues.add(Integer.toString(2));
        }
        entries.add(getString(R.string.setting_choose_storage));
        entryValues.add(Integer.toString(1));

        // Lab mode lists every non-null directory separately. For example, externalFilesDirs[1]
        // gets value "101" and removableStorageDirs[0] gets "200". saveLocationPreferenceChange
        // subtracts 100 or 200 to get back the array index.
        if (FSLabMode.isEnabled()) {
            if (externalFilesDirs != null) {
                for (int i = 0; i < externalFilesDirs.length; i++) {
                    if (externalFilesDirs[i] != null) {
                        // TODO i18n
                        entries.add("Save to App Specific Storage #" + i);
                        entryValues.add(Integer.toString(100 + i));
                    }
                }
            }
            if (removableStorageDirs != null) {
                for (int i = 0; i < removableStorageDirs.length; i++) {
                    if (removableStorageDirs[i] != null) {
                        // TODO i18n
                        entries.add("Save to Removable Storage #" + i);
                        entryValues.add(Integer.toString(200 + i));
                    }
                }
            }
        }

        final ListPreference saveLocationListPref = (ListPreference) findPreference("select_location");
        saveLocationListPref.setEntries(entries
                .toArray(new CharSequence[entries.size()]));
        saveLocationListPref.setEntryValues(entryValues
                .toArray(new CharSequence[entryValues.size()]));
        saveLocationListPref.setOnPreferenceChangeListener(
                onPreferenceChangeListener);

        // A stored type that is no longer offered falls back to 0. This happens, for example, when
        // the SD card is gone or lab mode is off. It means indexOf below never returns -1, so
        // setValueIndex gets a valid index.
        int directoryType = FSUserConfigManager.getDirectoryType(this);
        if (!entryValues.contains(Integer.toString(directoryType))) {
            directoryType = 0;
        }
        final int index = entryValues.indexOf(Integer.toString(directoryType));
        saveLocationListPref.setValueIndex(index);
        // Only types 1 and 2 show the saved path after the entry text. Every other type shows the
        // entry text alone.
        if (directoryType != 1
                && directoryType != 2) {
            saveLocationListPref.setSummary(entries.get(index));
        } else {
            final String location = FSUserConfigManager.getSavedLocation(this);
            saveLocationListPref.setSummary(entries.get(index)
                    + ": " + location);
        }

        // Lab-mode only: reports how many entries were built. With no SD card and lab mode off
        // there would be 2.
        if (FSLabMode.isEnabled()) {
            Toast.makeText(getApplicationContext(),
                    String.format("%d options for save location.", entries.size()),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 取り込み後の整理の種類を読み込み、反映させる。
     */
    private void setSortDirectoryPreference() {
        // 取り込み後の整理
        CheckBoxPreference directorySeparateCheckBox = (CheckBoxPreference) findPreference("separate_directory");
        directorySeparateCheckBox
                .setOnPreferenceChangeListener(onPreferenceChangeListener);
        directorySeparateCheckBox
                .setChecked(FSUserConfigManager.getSeparateDirectory(FSSettingsPreferenceActivity.this));
    }

    /**
     * タイムアウト設定の項目を設定する。
     */
    private void setTimeoutPreference(final boolean state) {
        // タイムアウト
        Preference timeoutPref = findPreference("setting_card_timeout");
        timeoutPref.setOnPreferenceClickListener(onPreferenceClickListener);
        timeoutPref.setEnabled(state);
    }

    /**
     * FlashAir設定の項目を設定する。
     */
    private void setFlashAirSettingPreference() {
        // FlashAir設定
        Preference fasettingPref = findPreference("setting_flashair");
        fasettingPref.setOnPreferenceClickListener(onPreferenceClickListener);
    }

    /**
     * SSID設定の項目を設定する。
     *
     * @param state
     *            表示状態
     */
    private void setSsidPreference(final boolean state) {
        // SSID
        Preference ssidPref = findPreference("ssid_setting"); // 接続SSID 設定
        ssidPref.setOnPreferenceClickListener(onPreferenceClickListener);
        ssidPref.setEnabled(state);
    }

    /**
     * Bridgeの接続SSID設定の項目を設定する。
     *
     * @param state
     *            表示状態
     */
    private void setBridgeSsidPreference(final boolean state) {
        // Bridge接続
        Preference bridgeSsidPref = findPreference("bridge_ssid_setting"); // 接続SSID 設定
        bridgeSsidPref.setOnPreferenceClickListener(onPreferenceClickListener);
        bridgeSsidPref.setEnabled(state);
    }

    /**
     * 詳細設定の項目を設定する。
     *
     * @param state
     *            表示状態
     */
    private void setAdvancedPreference(final boolean state) {
        // 詳細設定
        Preference advancedPref = findPreference("setting_card_advanced");
        advancedPref.setOnPreferenceClickListener(onPreferenceClickListener);
        advancedPref.setEnabled(state);
    }

    /**
     * バージョン情報を表示させる。
     */
    private void setVersionPreference() {
        // バージョン
        PackageInfo packageInfo = null;
        try {
            packageInfo = getPackageManager().getPackageInfo(getPackageName(),
                    PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }
        // If the package info cannot be read, the title shows "-" instead of a version.
        final String version = packageInfo != null ? getString(R.string.msg_version)
                + " " + packageInfo.versionName
                : "-";

        final Preference versionPref = findPreference("setting_version");
        versionPref.setTitle(version);
        versionPref.setSummary(copyright);
        // The version entry is display only.
        versionPref.setSelectable(false);
    }

    /**
     * WebDAV設定の項目を設定する。
     *
     * @param state
     *            表示状態
     */
    private void setWebDavPreference(boolean state) {
        // WebDAV
        Preference webDavPref = findPreference("setting_webdav");
        webDavPref.setEnabled(state);
        webDavPref.setOnPreferenceClickListener(onPreferenceClickListener);
    }

    /**
     * マスターコード設定の項目を設定する。
     *
     * @param state
     *            表示状態
     */
    private void setMastercodePreference(boolean state) {
        // マスターコード
        Preference mastercodePref = findPreference("setting_mastercode");
        mastercodePref.setEnabled(state);
        mastercodePref.setOnPreferenceClickListener(onPreferenceClickListener);
    }

    /**
     * 利用状況転送同意の状態を読み込み、反映させる。
     */
    private void setSendingUsageConsentPreference() {
        final CheckBoxPreference sendingUsageConsentPref = (CheckBoxPreference) findPreference(
                "sending_usage_consent");
        sendingUsageConsentPref
                .setOnPreferenceChangeListener(onPreferenceChangeListener);
        sendingUsageConsentPref
                .setChecked(FSUserConfigManager
                        .getSendingUsageConsentStatus(this) == 1);
    }

    /**
     * 自動再読み込み設定の変更を通知する。
     *
     * @param preference
     *            対象
     * @param newValue
     *            変更値
     * @return 常に true
     */
    private boolean autoReloadPreferenceChange(final Preference preference,
            final boolean newValue) {
        FSUserConfigManager.setAutoReload(newValue, this);
        mIsChanged = true;

        return true;
    }

    /**
     * 自動接続設定の変更を通知する。
     *
     * @param preference
     *            対象
     * @param newValue
     *            変更値
     * @return 常に true
     */
    private boolean autoConnectPreferenceChange(final Preference preference,
            final boolean newValue) {
        FSUserConfigManager.setAutoConnect(newValue, this);
        mIsChanged = true;

        return true;
    }

    /**
     * サムネイル上での撮影日表示設定の変更を通知する。
     *
     * @param preference
     *            対象
     * @param newValue
     *            変更値
     * @return 常に true
     */
    private boolean displayDatePreferenceChange(final Preference preference,
            final boolean newValue) {
        FSUserConfigManager.setDisplayDate(newValue, this);
        mIsChanged = true;

        return true;
    }

    /**
     * サムネイルの形式設定の変更を通知する。
     *
     * @param preference
     *            対象
     * @param newValue
     *            変更値
     * @return 常に true
     */
    private boolean squareThumbnailPreferenceChange(
            final Preference preference, final boolean newValue) {
        FSUserConfigManager.setSquareThumbnail(newValue, this);
        mIsChanged = true;

        return true;
    }

    /**
     * 保存先設定の変更を通知する。
     *
     * @param preference
     *            対象
     * @param newValue
     *            変更値 普通のString
     * @return 常に true
     */
    private boolean saveLocationPreferenceChange(final Preference preference,
            final String newValue) {
        final ListPreference listPreference = (ListPreference) preference;
        // The value always comes from the entry values built in setSaveLocationPreference, so it
        // is a decimal string.
        int dirType = Integer.parseInt(newValue);
        String rootPath = null;
        String currentPath = null;
        String defaultPath = null;
        boolean isDoAction = false; // 保存先選択画面を開くか
        boolean isUsePath = true; // 画面表示のSUMMARYにパス名を使うか

        // isDoAction decides whether the folder chooser opens. isUsePath decides whether the
        // summary gets the path appended.
        if (dirType == 0) {
            isUsePath = false;
        } else if (dirType == 1) {
            isDoAction = true;
            rootPath = "/";
            defaultPath = Environment.getExternalStorageDirectory().getAbsolutePath()
                    + "/FlashAir";
        } else if (dirType == 2) {
            // Type 2 never opens the chooser. On KitKat and later the app-specific directory on
            // the secondary volume is used as it is. Below KitKat, "/FlashAir" is appended to the
            // first removable directory. Either path is saved directly in the else branch below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                defaultPath = getExternalFilesDirs(null)[1].getAbsolutePath();
            } else {
                rootPath = "/";
                defaultPath = FSDiskUtility.getRemovableStorageDirs()[0].getAbsolutePath()
                        + "/FlashAir";
            }
        } else if (dirType >= 100 && dirType < 200) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                Toast.makeText(this, "Invalid option", Toast.LENGTH_SHORT).show();
                isDoAction = true;
                rootPath = "/";
                defaultPath = "/";
            } else {
                isDoAction = true;
                rootPath = "/";
                defaultPath = getExternalFilesDirs(null)[dirType - 100].getAbsolutePath();
            }
        } else if (dirType >= 200 && dirType < 300) {
            isDoAction = true;
            rootPath = "/";
            defaultPath = FSDiskUtility.getRemovableStorageDirs()[dirType - 200].getAbsolutePath();
        } else {
            dirType = 0;
            isUsePath = false;
        }

        // If the same type is chosen again, the chooser starts at the path saved earlier.
        // Otherwise it starts at the default for the new type.
        if (dirType == FSUserConfigManager.getDirectoryType(this)) {
            currentPath = FSUserConfigManager.getSavedLocation(this);
        } else {
            currentPath = defaultPath;
        }

        // For chooser types nothing is stored here. The choice is stored in onActivityResult under
        // REQUEST_LOCATION. Returning true still makes the list show the new value in the
        // meantime, so a cancel there must put the stored value back.
        if (isDoAction) {
            Intent filePathIntent = new Intent(FSSettingsPreferenceActivity.this,
                    FSSaveLocationSettingsActivity.class);
            filePathIntent.putExtra("DIRECTORY_TYPE", dirType);
            filePathIntent.putExtra("CURRENT_PATH", currentPath);
            filePathIntent.putExtra("ROOT_PATH", rootPath);
            filePathIntent.putExtra("DEFAULT_PATH", defaultPath);
            startActivityForResult(filePathIntent, REQUEST_TYPE.REQUEST_LOCATION.ordinal());
        } else {
            // For type 0 defaultPath is null, so the saved location is stored as null.
            FSUserConfigManager.setDirectoryType(dirType, this);
            FSUserConfigManager.setSavedLocation(defaultPath, this);

            final List<CharSequence> entryValues = Arrays.asList(listPreference.getEntryValues());
            final int index = entryValues.indexOf(newValue);
            if (isUsePath) {
                listPreference.setValueIndex(index);
                listPreference.setSummary(listPreference.getEntry()
                        + ": " + currentPath);
            } else {
                listPreference.setValueIndex(index);
                listPreference.setSummary(listPreference.getEntry());
            }

            // The notice about media on the SD card is shown only for type 2 on KitKat and later,
            // where the app-specific directory is used.
            if (dirType == 2 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.setting_media_comment)
                        .setPositiveButton(R.string.button_ok, null)
                        .show();
            }
        }
        // These flags are set even when the chooser was opened and may still be cancelled. They
        // are reported only from onBackPressed.
        mIsChanged = true;
        mIsChangedSavedLocation = true;
        return true;
    }

    /**
     * 内部にフォルダを作成するかどうかの設定の変更を通知する。
     *
     * @param preference
     *            対象
     * @param newValue
     *            変更値
     * @return 常に true
     */
    private boolean separateDirectoryPreferenceChange(
            final Preference preference, final boolean newValue) {
        FSUserConfigManager.setSeparateDirectory(newValue, this);
        if (newValue) {
            FSLog.d("Separate Dir setting: YES");
        } else {
            FSLog.d("Separate Dir setting: NO");
        }
        return true;
    }

    /**
     * 利用状況転送の同意設定の変更を通知する。
     *
     * @param preference
     *            対象
     * @param newValue
     *            変更値
     * @return 常に true
     */
    private boolean sendingUsageConsentPreferenceChange(
            final Preference preference, final boolean newValue) {
        // Consent is stored as 1 for yes and 0 for no. setSendingUsageConsentPreference checks the
        // box only for 1.
        final int consentStatus = newValue ? 1 : 0;
        FSUserConfigManager.setSendingUsageConsentStatus(this, consentStatus);
        FSLog.d("Sending Usage Consent: " + (consentStatus == 1 ? "YES" : "NO"));
        return true;
    }

    /**
     * キャッシュクリアの発生を通知する。
     *
     * @param preference
     *            対象
     * @return 常に true
     */
    private boolean clearCachePreferenceClick(final Preference preference) {
        showDialog(DIALOG_TYPE.DIALOG_CONFIRM_CACHE.ordinal());
        return true;
    }

    /**
     * FlashAir 設定画面を開く。
     *
     * @param preference
     *            対象
     * @return 常に true
     */
    private boolean flashairSettingPreferenceClick(final Preference preference) {
        // mIsOwnerDevice is set only by onSetMastercode. Until a code has been accepted, the user
        // is asked to enter one.
        if (mIsOwnerDevice) {
            Intent intent = getIntent(mMastercode, REQUEST_TYPE.REQUEST_FLASHAIR);
            startActivityForResult(intent, REQUEST_TYPE.REQUEST_FLASHAIR.ordinal());
        } else {
            showDialog(DIALOG_TYPE.DIALOG_EDIT_MASTERCODE.ordinal());
        }
        return true;
    }

    /**
     * 詳細設定を開く。
     *
     * @param preference
     *            対象
     * @return 常に true
     */
    private boolean flashairAdvancedPrefereneceClick(
            final Preference preference) {
        Intent intent = getIntent(mMastercode, REQUEST_TYPE.REQUEST_FLASHAIR_ADVANCED);
        startActivityForResult(intent, REQUEST_TYPE.REQUEST_FLASHAIR_ADVANCED.ordinal());
        return true;
    }

    /**
     * SSID 設定画面へ移動する。
     *
     * @param preference
     *            対象
     * @return 常に true
     */
    private boolean ssidPreferenceClick(final Preference preference) {
        Intent ssidIntent = getIntent(mMastercode, REQUEST_TYPE.REQUEST_SSID);
        startActivityForResult(ssidIntent,
                REQUEST_TYPE.REQUEST_SSID.ordinal());
        return true;
    }

    /**
     * BridgeSSID 設定画面へ移動する。
     *
     * @param preference
     *            対象
     * @return 常に true
     */
    private boolean bridgePreferenceClick(final Preference preference) {
        Intent intent = getIntent(mMastercode, REQUEST_TYPE.REQUEST_BRIDGE_SSID);
        startActivityForResult(intent, REQUEST_TYPE.REQUEST_BRIDGE_SSID.ordinal());
        return true;
    }

    /**
     * WebDav 設定画面へ移動する。
     *
     * @param preference
     *            対象
     * @return 常に true
     */
    private boolean webDavPreferenceClick(final Preference preference) {

        Intent intent = getIntent(mMastercode, REQUEST_TYPE.REQUEST_FLASHAIR_WEBDAV);
        startActivityForResult(intent, REQUEST_TYPE.REQUEST_FLASHAIR_WEBDAV.ordinal());
        return true;
    }

    /**
     * Timeout 設定画面へ移動する
     *
     * @param preference
     *            対象
     * @return 常に true
     */
    private boolean timeoutPreferenceClick(final Preference preference) {
        Intent intent = getIntent(mMastercode, REQUEST_TYPE.REQUEST_TIMEOUT);
        startActivityForResult(intent,
                REQUEST_TYPE.REQUEST_TIMEOUT.ordinal());

        return true;
    }

    /**
     * マスターコード設定画面を開く。
     *
     * @param preference
     *            対象
     * @return 常に true
     */
    private boolean mastercodePreferenceClick(final Preference preference) {
        Intent intent = getIntent(mMastercode, REQUEST_TYPE.REQUEST_MASTERCODE);
        startActivityForResult(intent, REQUEST_TYPE.REQUEST_MASTERCODE.ordinal());
        return true;
    }

    /**
     * キャッシュクリアを行う。
     */
    private void clearCache() {
        FSResourceManager.INSTANCE.clearCache();
        FSThumbnailCache.INSTANCE.removeAll();

        // The clear requests are issued first and the progress dialog is shown afterwards.
        // mProcessListener dismisses the dialog when the clear finishes.
        showDialog(DIALOG_TYPE.DIALOG_PROGRESS.ordinal());
    }

    /**
     * This overloads Activity.getIntent() by its parameters. It returns null for REQUEST_LOCATION,
     * whose intent is built in saveLocationPreferenceChange. Every child receives the current
     * master code in the "mastercode" extra.
     */
    private Intent getIntent(final String mastercode, final REQUEST_TYPE request) {

        Intent intent = null;
        if (request == REQUEST_TYPE.REQUEST_FLASHAIR) {
            intent = new Intent(this, FSSettingsPreferenceActivity.class);
            intent.putExtra("mastercode", mastercode);
            intent.putExtra("type", SETTING_TYPE.FLASHAIR.ordinal());
        } else if (request == REQUEST_TYPE.REQUEST_SSID) {
            intent = new Intent(this, FSFlashAirSettingsActivity.class);
            intent.putExtra("mastercode", mastercode);
            intent.putExtra("type", FSFlashAirSettingsActivity.FLASHAIR_SETTING_TYPE.TYPE_SSID);
        } else if (request == REQUEST_TYPE.REQUEST_BRIDGE_SSID) {
            intent = new Intent(this, FSFlashAirSettingsActivity.class);
            intent.putExtra("mastercode", mastercode);
            intent.putExtra("type", FSFlashAirSettingsActivity.FLASHAIR_SETTING_TYPE.TYPE_BRIDGE);
        } else if (request == REQUEST_TYPE.REQUEST_FLASHAIR_ADVANCED) {
            intent = new Intent(this, FSSettingsPreferenceActivity.class);
            intent.putExtra("mastercode", mastercode);
            intent.putExtra("type", SETTING_TYPE.FLASHAIR_ADVANCED.ordinal());
        } else if (request == REQUEST_TYPE.REQUEST_FLASHAIR_WEBDAV) {
            intent = new Intent(this, FSFlashAirSettingsActivity.class);
            intent.putExtra("mastercode", mastercode);
            intent.putExtra("type", FSFlashAirSettingsActivity.FLASHAIR_SETTING_TYPE.TYPE_WEBDAV);
        } else if (request == REQUEST_TYPE.REQUEST_TIMEOUT) {
            intent = new Intent(this, FSFlashAirSettingsActivity.class);
            intent.putExtra("mastercode", mastercode);
            intent.putExtra("type", FSFlashAirSettingsActivity.FLASHAIR_SETTING_TYPE.TYPE_TIMEOUT);
        } else if (request == REQUEST_TYPE.REQUEST_MASTERCODE) {
            intent = new Intent(this, FSFlashAirSettingsActivity.class);
            intent.putExtra("mastercode", mastercode);
            intent.putExtra("type", FSFlashAirSettingsActivity.FLASHAIR_SETTING_TYPE.TYPE_MASTERCODE);
        }
        return intent;
    }

    @Override
    public void onBackPressed() {
        FSLog.d("onBackPressed");

        // Only the back key reports changes to the caller. "ChangeSavedLocation" tells the caller
        // whether the storage location was touched.
        if (mIsChanged) {
            // 変更があった場合は呼び出し元へ通知する
            Intent resultIntent = new Intent();
            // 保存先の変更有無も通知する
            resultIntent.putExtra("ChangeSavedLocation", mIsChangedSavedLocation);
            setResult(RESULT_OK, resultIntent);
        }
        finish();
    }

    @Override
    protected void onActivityResult(final int requestCode,
            final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_TYPE.REQUEST_LOCATION.ordinal()) {
            final ListPreference saveLocationListPref = (ListPreference) findPreference("select_location");
            if (resultCode == RESULT_OK) {
                // If the chooser returns no DIRECTORY_TYPE, that reads as -1 and leaves both the
                // stored values and the list as they are.
                final int dirType = data.getIntExtra("DIRECTORY_TYPE", -1);
                if (dirType != -1) {
                    final String location = data.getStringExtra("CURRENT_PATH");
                    FSUserConfigManager.setDirectoryType(dirType, this);
                    FSUserConfigManager.setSavedLocation(location, this);

                    // setValue is called before getEntry because getEntry returns the label of the
                    // current value.
                    saveLocationListPref.setValue(Integer.toString(dirType));

                    saveLocationListPref.setSummary(String.format("%s: %s",
                            saveLocationListPref.getEntry(), location));
                }
            } else if (resultCode == RESULT_CANCELED) {
                final int dirType = FSUserConfigManager.getDirectoryType(this);
                if (dirType == 1 || dirType == 2) {
                    saveLocationListPref.setValue(Integer.toString(dirType));

                    saveLocationListPref.setSummary(String.format("%s: %s",
                            saveLocationListPref.getEntry(),
                            FSUserConfigManager.getSavedLocation(this)));
                } else {
                    saveLocationListPref.setValue(Integer.toString(dirType));
                    saveLocationListPref.setSummary(saveLocationListPref.getEntry());
                }
            }
        } else if (requestCode == REQUEST_TYPE.REQUEST_SSID.ordinal()) {
            // A successful child screen is passed up as RESULT_OK and this screen closes. Each
            // nested instance does the same, so the result reaches the caller one level at a time.
            if (resultCode == RESULT_OK) {
                FSLog.d("REQUEST_SSID, REQUEST_OK");

                // SSID or パスワードが変更された場合、親Activityにも通知
                setResult(RESULT_OK);

                // 自分自身もfinish
                finish();
            }
        } else if (requestCode == REQUEST_TYPE.REQUEST_BRIDGE_SSID.ordinal()) {
            if (resultCode == RESULT_OK) {
                FSLog.d("REQUEST_BRIDGE_SSID, REQUEST_OK");

                setResult(RESULT_OK);
                finish();
            }
        } else if (requestCode == REQUEST_TYPE.REQUEST_FLASHAIR.ordinal()) {
            FSLog.d("REQUEST_FLASHAIR, REQUEST_OK");
            if (resultCode == RESULT_OK) {
                finish();
            }
        } else if (requestCode == REQUEST_TYPE.REQUEST_TIMEOUT.ordinal()) {
            FSLog.d("REQUEST_TIMEOUT, REQUEST_OK");
            if (resultCode == RESULT_OK) {
                FSLog.d("REQUEST_BRIDGE_SSID, REQUEST_OK");

                setResult(RESULT_OK);
                finish();
            }
        } else {
            FSLog.d("NO_REQUEST");
        }
    }

    @Override
    public void onFlashAirConnectionChanged(final FSFlashAirConnectionState state) {
        // On disconnect a pending wait is dismissed and the user is told. Other states are
        // ignored.
        switch (state) {
        case DISCONNECTED:
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
            // トーストなど表示する
            Toast.makeText(this, R.string.net_connection_lost_msg,
                    Toast.LENGTH_SHORT).show();
            break;
        default:
            break;
        }
    }

    @Override
    public void onSetSsidAndPassword(boolean result) {
    }

    @Override
    public void onSetAppMode(boolean result) {
    }

    @Override
    public void onSetAutoTimeout(boolean result) {
        // 待機ダイアログを閉じる
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    public void onEnablePhotoShareMode(boolean result) {
    }

    @Override
    public void onDisablePhotoShareMode(boolean result) {
    }

    @Override
    public void onGetSpace(long total, long available, long cluster) {
    }

    /**
     * The settings entry is enabled whatever the result. The result decides between owner and
     * guest. Only an accepted code is stored for the BSSID.
     */
    @Override
    public void onSetMastercode(boolean result) {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        Preference fasettingPref = findPreference("setting_flashair");
        fasettingPref.setEnabled(true);
        if (result) {
            // 編集 or Owner
            mIsOwnerDevice = true;
            FSUserConfigManager.setMastercode(FSFlashAirInfoManager.INSTANCE.getBssid(),
                    mMastercode, FSSettingsPreferenceActivity.this);
            // The flag is cleared before the screen is opened, so a later callback does not open
            // it again.
            if (mIsEditMastercode) {
                mIsEditMastercode = false;
                Intent intent = getIntent(mMastercode, REQUEST_TYPE.REQUEST_FLASHAIR);
                startActivityForResult(intent, REQUEST_TYPE.REQUEST_FLASHAIR.ordinal());
            }
        } else {
            // Guest
            mIsOwnerDevice = false;
            if (mIsEditMastercode) {
                mIsEditMastercode = false;
                Toast.makeText(FSSettingsPreferenceActivity.this,
                        R.string.message_fail_set_mastercode, Toast.LENGTH_SHORT)
                        .show();
            }
        }
    }

    @Override
    public void onGetAutoTimeout(int time) {
    }

    @Override
    public void onIsWebdavAvailable(boolean status) {
    }

    @Override
    public void onSetBridgeSsidAndPassword(boolean result) {
    }

    @Override
    public void onGetBridgeSsid(String ssid) {
    }

    @Override
    public void onGetBridgePassword(String password) {
    }

    @Override
    public void onSetWebDavMode(boolean status) {
    }

    @Override
    public void onGetBridgeSsidAndPassword(String ssid, String password) {
        // This enables the entry disabled in onResume once the bridge values have arrived. The
        // values themselves are not shown here.
        Preference ssidPref = findPreference("bridge_ssid_setting"); // 接続SSID 設定
        ssidPref.setEnabled(true);

    }

    @Override
    public void onSetWebDavAndTimezone(boolean result) {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        // The reboot notice is shown only on success. The wait dialog is dismissed in both cases.
        if (result) {
            // 再起動のダイアログ
            showDialog(DIALOG_TYPE.DIALOG_ALERT_WEBDAV.ordinal());
        }
    }

    @Override
    public void onGetWebDavMode(FSFwCommon.WebDavMode mode) {
    }

    @Override
    public void onContentsChanged() {
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        // The base implementation returns null for these ids, so only the branches below produce a
        // dialog.
        Dialog dialog = super.onCreateDialog(id);

        if (id == DIALOG_TYPE.DIALOG_ALERT_CLEAR_CACHE.ordinal()) {
            final AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setMessage(R.string.message_clear_cache_error);
            alert.setPositiveButton(R.string.button_ok,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(final DialogInterface dialog,
                                final int which) {
                            FSLog.d("DIALOG_ALERT ok");
                        }
                    });
            dialog = alert.create();
        } else if (id == DIALOG_TYPE.DIALOG_ALERT_WEBDAV.ordinal()) {
            final AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setMessage(R.string.message_reboot_flashair);
            alert.setPositiveButton(R.string.button_ok,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(final DialogInterface dialog,
                                final int which) {
                            FSLog.d("DIALOG_ALERT_WEBDAV ok");
                        }
                    });
            dialog = alert.create();
        } else if (id == DIALOG_TYPE.DIALOG_CONFIRM_CACHE.ordinal()) {
            // Confirming starts clearCache. Cancelling only logs the choice.
            final AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(R.string.setting_clear_cache);
            alert.setMessage(R.string.message_clear_cache_confirm);

            alert.setPositiveButton(R.string.button_ok,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(final DialogInterface dialog,
                                final int which) {
                            clearCache();
                        }
                    });
            alert.setNegativeButton(R.string.button_cancel,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(final DialogInterface dialog,
                                final int which) {
                            FSLog.d("not clear cache");
                        }
                    });
            dialog = alert.create();
        } else if (id == DIALOG_TYPE.DIALOG_PROGRESS.ordinal()) {
            // The field keeps the single instance that showDialog caches for this id. That is why
            // the callbacks can dismiss it without calling showDialog again.
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setMessage(getString(R.string.message_waiting));
            mProgressDialog.setCancelable(true);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog = mProgressDialog;
        } else if (id == DIALOG_TYPE.DIALOG_EDIT_MASTERCODE.ordinal()) {
            final EditText editView = new EditText(this);
            InputFilter[] filter = new InputFilter[1];
            // Input is limited to 12 characters on a single line.
            filter[0] = new InputFilter.LengthFilter(12);
            editView.setFilters(filter);
            editView.setMaxLines(1);
            editView.setSingleLine();
            // パスワード形式で入力させる
            editView.setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_VARIATION_PASSWORD);

            final AlertDialog.Builder mMastercodeDialog = new AlertDialog.Builder(this);
            mMastercodeDialog.setTitle(R.string.message_edit_mastercode);
            mMastercodeDialog.setIcon(android.R.drawable.ic_dialog_info);
            mMastercodeDialog.setView(editView);
            mMastercodeDialog.setPositiveButton(R.string.button_ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog,
                                final int which) {
                            // This flag tells onSetMastercode that the code came from this dialog.
                            // On success the settings screen then opens, and on failure a toast is
                            // shown.
                            mIsEditMastercode = true;

                            // The manager receives the typed text before the field is updated.
                            // onSetMastercode later stores mMastercode under the current BSSID.
                            FSFlashAirInfoManager.INSTANCE.setMastercode(editView.getText()
                                    .toString());
                            mMastercode = editView.getText().toString();
                        }
                    });
            mMastercodeDialog.setNegativeButton(R.string.button_cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog,
                                final int which) {
                        }
                    });
            dialog = mMastercodeDialog.create();
        }
        return dialog;
    }

    @Override
    public void onError(FSRequestType requestType, FSError errorType) {
        // Only timeout and master-code requests get user feedback here. Errors for other request
        // types are ignored.
        switch (requestType) {
        case SET_AUTO_TIMEOUT:
        case CLEAR_MASTERCODE:
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
            // 設定に失敗しました
            Toast.makeText(FSSettingsPreferenceActivity.this,
                    getString(R.string.msg_setting_failed), Toast.LENGTH_SHORT).show();
            break;
        case GET_AUTO_TIMEOUT:
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
            // 設定の取得に失敗しました
            Toast.makeText(FSSettingsPreferenceActivity.this,
                    getString(R.string.message_fail_get_setting), Toast.LENGTH_SHORT)
                    .show();
            break;
        case SET_MASTER_CODE:
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
            // A failed master-code request leaves the settings entry disabled, undoing what
            // onSetMastercode may have enabled.
            Preference fasettingPref = findPreference("setting_flashair");
            fasettingPref.setEnabled(false);
            Toast.makeText(FSSettingsPreferenceActivity.this,
                    getString(R.string.message_fail_get_setting), Toast.LENGTH_SHORT)
                    .show();
            break;
        default:
            break;
        }
    }

    @Override
    public void onGetTimezone(int timezone) {
    }

    @Override
    public void onClearMastercode(boolean result) {
    }

    @Override
    public void onGetPhotoShareModeSsid(String result) {
    }

}
