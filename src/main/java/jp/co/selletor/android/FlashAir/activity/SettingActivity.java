/*
 * Shows the app settings as preference pages, all hosted by this one activity, which picks its
 * page from the launching intent and fills a PreferenceFragmentCompat through initPreferences.
 * Every page wires the same change and click listeners, which dispatch on the preference key.
 * Change handlers write straight to ApplicationSettingManager and mark the screen as changed.
 * Click handlers start nested instances of this activity or FlashAirSettingsActivity, built by the
 * two-argument getIntent. On the top page each resume sends a master code to the connected card,
 * and the answer decides between owner and guest and re-enables the FlashAir entry. Results come
 * back through onActivityResult: the folder chooser's answer is stored there, and successful card
 * screens are passed up while this screen closes.
 */
package jp.co.selletor.android.FlashAir.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.selletor.android.FlashAir.R;
import jp.co.selletor.android.FlashAir.manager.ApplicationSettingManager;
import jp.co.selletor.android.FlashAir.manager.AutoSaveManager;
import jp.co.selletor.android.FlashAir.manager.CacheManager;
import jp.co.selletor.android.FlashAir.manager.Constant;
import jp.co.selletor.android.FlashAir.manager.DiskUtility;
import jp.co.selletor.android.FlashAir.manager.EnumDefinition.CommandType;
import jp.co.selletor.android.FlashAir.manager.EnumDefinition.FlashAirSettingType;
import jp.co.selletor.android.FlashAir.manager.FlashAirInfoManager;
import jp.co.selletor.android.FlashAir.manager.Logger;
import jp.co.selletor.android.FlashAir.manager.NetworkManager;
import jp.co.selletor.android.FlashAir.manager.Utils;
import jp.co.selletor.android.FlashAir.manager.singleclick.OnSinglePreferenceClickListener;
import jp.co.selletor.android.FlashAir.widget.preference.CheckBoxClickablePreference;
import jp.co.selletor.android.FlashAir.widget.preference.DialogDatePickerPreference;
import jp.co.selletor.android.FlashAir.widget.preference.RightArrowPreference;

/**
 * The app settings screen. One activity serves every page through the FlashAirSettingType in the
 * Constant.FLASH_AIR_SETTING_TYPE extra; without it this is the top page. The ordinals of
 * FlashAirSettingType are also the request codes passed to startActivityForResult and compared in
 * onActivityResult. On back it returns RESULT_OK when something changed, with "ChangeSavedLocation"
 * telling whether the save location was touched.
 */
public class SettingActivity extends BaseActivity implements NetworkManager.WifiStateListener {
    /**
     * Log tag used by every Logger.d call in this activity.
     */
    private static final String TAG = SettingActivity.class.getSimpleName();

    /**
     * The ordinals are the dialog ids used by showDialog and onCreateDialog. The platform creates
     * each managed dialog once per id and reuses it afterwards.
     */
    private enum DIALOG_TYPE {
        /**
         * The declaration order fixes the ids: DIALOG_ALERT_CLEAR_CACHE is 0, DIALOG_PROGRESS 1,
         * DIALOG_EDIT_MASTERCODE 2 and DIALOG_CONFIRM_CACHE 3, so reordering the constants changes
         * which branch of onCreateDialog an id reaches.
         */
        DIALOG_ALERT_CLEAR_CACHE, DIALOG_PROGRESS, DIALOG_EDIT_MASTERCODE, DIALOG_CONFIRM_CACHE,
    }

    /**
     * Assigned only in onCreateDialog for DIALOG_PROGRESS, so it stays null until that dialog has
     * been shown once; this is why onPause, onWifiDisconnected, onSetMastercode and
     * onSetMastercodeError all check it for null.
     */
    private ProgressDialog mProgressDialog;
    /**
     * The code handed to every child intent. Nested pages take it from the MASTER_CODE extra. The
     * top page fills it on resume from the stored or default code, or from the text typed in the
     * master code dialog.
     */
    private String mMastercode = null;
    /**
     * Stays false until onSetMastercode reports an accepted code; flashairSettingPreferenceClick
     * reads it to choose between opening the FlashAir page and asking for a code.
     */
    private boolean mIsOwnerDevice = false;
    /**
     * Set to true only by the OK button of the master code dialog. onSetMastercode reads it once
     * and clears it, so it marks a single pending answer.
     */
    private boolean mIsEditMastercode = false;
    /**
     * Fixed in onCreate before the fragment exists. It selects the page XML in initPreferences,
     * the work done in onResume, the menu, and whether unmatched check boxes are treated as
     * file-type entries.
     */
    private FlashAirSettingType mCurrentType = FlashAirSettingType.SETTING_TYPE_DEFAULT;
    /**
     * On the photo/video page: SETTING_TYPE_AUTO_SAVE_SETUP writes the auto-save values of the
     * file types, anything else their display values.
     */
    private FlashAirSettingType mPhotoVideoSetupType;
    /**
     * Set at the start of initPreferences; every findPreference call goes through it, so no set
     * method may run before onCreatePreferences has called back.
     */
    private SettingFragment mFragment;

    /**
     * Set by most change handlers and by OK results from nested pages; onBackPressed reads it to
     * decide whether RESULT_OK is sent at all.
     */
    private boolean mIsChanged = false;
    /**
     * Set only by saveLocationPreferenceChange, including when the chooser is opened and later
     * cancelled.
     */
    private boolean mIsChangedSavedLocation = false;

    /**
     * 共通の変更リスナー
     */
    private Preference.OnPreferenceChangeListener onPreferenceChangeListener = new Preference.OnPreferenceChangeListener() {
        // Returning true lets the preference take the new value, and false rejects it. Any key not
        // listed reaches photoVideoPreferenceChange only on the photo/video page, and is rejected
        // anywhere else. The casts rely on each key's type: check boxes deliver a Boolean, and the
        // save-location list delivers a String such as "1".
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
                    .equals("thumbnail_raw") ? thumbnailRawPreferenceChange(
                    preference, (Boolean) newValue)
                    : mCurrentType == FlashAirSettingType.SETTING_TYPE_PHOTO_VIDEO ? photoVideoPreferenceChange(
                    preference, (Boolean) newValue) : false;
        }
    };

    /**
     * 共通のクリックリスナー
     */
    private Preference.OnPreferenceClickListener onPreferenceClickListener = new OnSinglePreferenceClickListener() {

        // Keys are tried in order, and any key not listed falls through to supportPreferenceClick.
        // This covers "setting_eyefi", the support entries and any unknown key, for which
        // supportPreferenceClick returns false.
        @Override
        protected boolean onSinglePreferenceClick(final Preference preference) {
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
                                                                            : supportPreferenceClick(preference);
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Marks the start of every settings page, nested ones included, since they are all this
        // activity.
        Logger.d(TAG, "Settings view start");

        // The extras are read before super.onCreate, because a fragment restored there already
        // calls initPreferences.
        Intent intent = getIntent();
        if (intent != null && intent.hasExtra(Constant.FLASH_AIR_SETTING_TYPE)) {
            // Without a type extra this is the top-level screen. Nested screens are this same
            // activity, started by getIntent with another FlashAirSettingType.
            mCurrentType = (FlashAirSettingType) intent.getSerializableExtra(Constant.FLASH_AIR_SETTING_TYPE);
            // Stays null when the launching intent carries no MASTER_CODE extra; on the top page
            // onResume replaces it anyway while a card is connected.
            mMastercode = intent.getStringExtra(Constant.MASTER_CODE);
            // Null unless the page was opened through getIntent with a photo/video request. Null
            // differs from SETTING_TYPE_AUTO_SAVE_SETUP, so a null value means the display values
            // are read and written.
            mPhotoVideoSetupType = (FlashAirSettingType) intent.getSerializableExtra(Constant.DISPLAY_PHOTO_SETUP_SETTING_TYPE);
        } else {
            // Reset explicitly so that a missing extra always yields the top page, whatever the
            // field initialiser holds.
            mCurrentType = FlashAirSettingType.SETTING_TYPE_DEFAULT;
        }

        super.onCreate(savedInstanceState);

        // When DiskUtility.isDataCleared reports true the screen closes at once, and the return
        // skips the fragment transaction below.
        if (DiskUtility.isDataCleared()) {
            finish();
            return;
        }
        // After a re-creation the fragment manager restores the earlier SettingFragment, so it is
        // added only on first creation; adding it again would stack a second fragment over the
        // first.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new SettingFragment()).commit();
        }
    }

    /**
     * Holds the preferences of the page; SettingActivity fills them in initPreferences.
     */
    public static class SettingFragment extends PreferenceFragmentCompat {
        /**
         * The cast assumes the hosting activity is always SettingActivity. Loading the preferences
         * is handed back to the activity, which knows the page type.
         */
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            ((SettingActivity) getActivity()).initPreferences(this);
        }

        @Override
        public void onDisplayPreferenceDialog(Preference preference) {
            // The date picker has its own dialog fragment; the list dialog is the library's.
            if (preference instanceof DialogDatePickerPreference) {
                DialogFragment dialog = DialogDatePickerPreference.DialogDatePickerPreferenceDialogFragment
                        .newInstance(preference.getKey());
                // The target fragment lets the date picker's dialog fragment reach the preference
                // through the key it was given.
                dialog.setTargetFragment(this, 0);
                dialog.show(getParentFragmentManager(), null);
            } else {
                // Every other dialog preference, such as the save-location list, uses the
                // library's own dialog.
                super.onDisplayPreferenceDialog(preference);
            }
        }
    }

    @Override
    protected void onResume() {
        Logger.d(TAG, "onResume");
        super.onResume();

        // Registration happens on every resume, so a disconnect reports back to this instance.
        NetworkManager.INSTANCE.setWifiSateListener(this);

        // FlashAir連携機能の制御
        if (mCurrentType == FlashAirSettingType.SETTING_TYPE_FLASH_AIR
                || mCurrentType == FlashAirSettingType.SETTING_TYPE_FLASH_AIR_ADVANCED) {
            // The nested screens close themselves when no connection is available on resume.
            if (!FlashAirInfoManager.INSTANCE.isFlashAirConnected()) {
                // FlashAir に接続されていない場合は閉じる
                finish();
            }
        } else if (mCurrentType == FlashAirSettingType.SETTING_TYPE_DEFAULT) {
            // On the top screen the settings entry stays disabled until onSetMastercode re-enables
            // it. An error on the master code request keeps it disabled.
            Preference fasettingPref = findPreference("setting_flashair");
            // Disabling the entry first means it cannot be tapped while the master-code request is
            // still pending, or at all when no card is connected.
            fasettingPref.setEnabled(false);
            // Without a connected card no request is sent and the entry stays disabled for as long
            // as this screen is shown.
            if (FlashAirInfoManager.INSTANCE.isFlashAirConnected()) {
                // The code is looked up by the card BSSID. If none is stored, the default code is
                // used. The result is sent to the card on every resume.
                mMastercode = FlashAirInfoManager.INSTANCE.getMasterCode(this);
                if (mMastercode == null) {
                    mMastercode = FlashAirInfoManager.INSTANCE.getDefaultMasterCode();
                }
                // The answer arrives asynchronously through onSetMastercode or
                // onSetMastercodeError, which decide the entry's enabled state and mIsOwnerDevice.
                setMastercode(mMastercode);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Auto save takes its file types and start date from AutoSaveManager, so the stored
        // choices are handed over whenever a page is left.
        AutoSaveManager.setFilter(ApplicationSettingManager.getAutoSaveSettingDate(this),
                ApplicationSettingManager.getEnableExtensionArr(this));
        // The progress dialog is dismissed when leaving so that it is not left showing over a
        // paused screen.
        if (mProgressDialog != null) {
            // The dialog object is kept, so a later showDialog for DIALOG_PROGRESS shows the same
            // instance again.
            mProgressDialog.dismiss();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Only the advanced screen has a menu. Returning true keeps the menu shown on the other
        // screens as well, even though it is empty.
        if (mCurrentType == FlashAirSettingType.SETTING_TYPE_FLASH_AIR_ADVANCED) {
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
            // Opens the same HelpActivity as the help entry on the top page.
            startActivity(new Intent(this, HelpActivity.class));
            break;
        default:
            // Items this screen does not handle keep the base activity's behaviour and result.
            ret = super.onOptionsItemSelected(item);
            break;
        }

        return ret;
    }

    /**
     * 表示項目を追加する。
     *
     * @param fragment
     *            項目を持つフラグメント
     */
    private void initPreferences(final SettingFragment fragment) {
        // Stored before any branch below, because every set method reaches its preferences through
        // findPreference, which uses this field.
        mFragment = fragment;
        // GUI貼り終え後に項目を設定する。最新の設定を読み込み、反映させる。
        if (mCurrentType == FlashAirSettingType.SETTING_TYPE_FLASH_AIR) {
            // In each branch the XML must be added before the matching set method runs, because
            // findPreference returns null for keys that are not on the page yet.
            fragment.addPreferencesFromResource(R.xml.setting_flashair);
            setFlashAirPreferences();

        } else if (mCurrentType == FlashAirSettingType.SETTING_TYPE_FLASH_AIR_ADVANCED) {
            fragment.addPreferencesFromResource(R.xml.setting_flashair_advanced);

            setFlashAirAdvancedPreferences();
        } else if (mCurrentType == FlashAirSettingType.SETTING_TYPE_PHOTO_VIDEO) {
            fragment.addPreferencesFromResource(R.xml.setting_photo_video);

            setPhotoVideoPreferences();
        } else if (mCurrentType == FlashAirSettingType.SETTING_TYPE_AUTO_SAVE) {
            fragment.addPreferencesFromResource(R.xml.setting_auto_save);

            setAutoSavePreferences();
        } else {
            // SETTING_TYPE_DEFAULT
            fragment.addPreferencesFromResource(R.xml.setting);

            // Any type not matched above ends here, so an unexpected type extra shows the top
            // page.
            setTopPreferences();
        }
    }

    private Preference findPreference(final String key) {
        // Returns null when the key is not on the loaded page. Callers dereference the result
        // directly, so each key used must exist in that page's XML.
        return mFragment.findPreference(key);
    }

    /**
     * 設定項目を読み込み、反映させる。
     */
    private void setTopPreferences() {
        // setChecked does not go through the change listener, so loading stored values here never
        // marks the screen as changed, whatever the order of listener and value.
        setDisplayDataPreference();
        setSquareThumbnailPreference();
        setThumbnailRawPreference();
        setAutoReloadPreference();
        setAutoConnectPreference();
        setClearCachePreference();

        setSaveLocationPreference();
        setSortDirectoryPreference();

        // Only the click listener is attached here; onResume and the master-code callbacks manage
        // whether the entry is enabled.
        setFlashAirSettingPreference();

        setSupportPreferences();
    }

    /**
     * 設定項目を読み込み、反映させる。
     *
     */
    private void setFlashAirPreferences() {
        // SSID is passed true unconditionally, unlike the entries below that depend on isSupport.
        setSsidPreference(true);

        // Each entry is enabled only if the connected card supports the matching request. SSID is
        // always enabled.
        setBridgeSsidPreference(FlashAirInfoManager.INSTANCE.isSupport(CommandType.GET_BRIDGE_SSID_PASSWORD));
        setTimeoutPreference(FlashAirInfoManager.INSTANCE.isSupport(CommandType.GET_AUTO_TIME_OUT));
        setEyefiPreference(FlashAirInfoManager.INSTANCE.isSupport(CommandType.CHANGE_EYEFI_MODE));
        // The advanced entry depends on CLEAR_MASTERCODE, the same request that enables the master
        // code entry on the advanced page.
        setAdvancedPreference(FlashAirInfoManager.INSTANCE.isSupport(CommandType.CLEAR_MASTERCODE));
    }

    /**
     * 設定項目を読み込み、反映する
     *
     */
    private void setFlashAirAdvancedPreferences() {
        // Each entry is disabled when the card does not support its request, but the click
        // listener is attached either way.
        setWebDavPreference(FlashAirInfoManager.INSTANCE.isSupport(CommandType.GET_WEB_DAV_MODE));
        setMastercodePreference(FlashAirInfoManager.INSTANCE.isSupport(CommandType.CLEAR_MASTERCODE));
    }

    /**
     * ファイル形式ごとの表示または自動保存の状態を読み込み、反映させる。
     */
    private void setPhotoVideoPreferences() {
        // True only when this page was opened from the text of the auto-save row, which passes
        // SETTING_TYPE_AUTO_SAVE_SETUP.
        final boolean isAutoSave = mPhotoVideoSetupType == FlashAirSettingType.SETTING_TYPE_AUTO_SAVE_SETUP;
        // Each category holds one check box per file type, keyed by the upper-case extension that
        // ApplicationSettingManager takes.
        final PreferenceScreen screen = mFragment.getPreferenceScreen();
        // Only direct children that are groups are scanned. Every child of such a group is cast to
        // CheckBoxPreference, so any other type there throws ClassCastException.
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            if (screen.getPreference(i) instanceof PreferenceGroup) {
                final PreferenceGroup group = (PreferenceGroup) screen.getPreference(i);
                for (int j = 0; j < group.getPreferenceCount(); j++) {
                    final CheckBoxPreference typePref = (CheckBoxPreference) group.getPreference(j);
                    typePref.setOnPreferenceChangeListener(onPreferenceChangeListener);
                    // For a check box keyed "JPG" on the display page this reads
                    // getDisplaySettingValue(this, "JPG"). With isAutoSave it reads
                    // getAutoSaveSettingValue for the same key instead.
                    typePref.setChecked(isAutoSave
                            ? ApplicationSettingManager.getAutoSaveSettingValue(this, typePref.getKey())
                            : ApplicationSettingManager.getDisplaySettingValue(this, typePref.getKey()));
                }
            }
        }
        // The RAW row folds and unfolds the long list of RAW types.
        ((RightArrowPreference) findPreference("raw_arrow")).setListener(new RightArrowPreference.OnRightArrowPreferenceClick() {
            @Override
            public void onArrowChange(RightArrowPreference preference) {
                // The RAW category is shown while the arrow row is expanded and hidden while it is
                // collapsed.
                findPreference("raw_category").setVisible(!preference.isCollapse());
            }
        });
    }

    /**
     * 自動保存の状態と開始日を読み込み、反映させる。
     */
    private void setAutoSavePreferences() {
        final DialogDatePickerPreference autoSaveDatePref = (DialogDatePickerPreference) findPreference("auto_save_date");
        // The start date can only be picked while auto save is on.
        autoSaveDatePref.setEnabled(ApplicationSettingManager.isAutoSaveEnable(this), false);
        ((CheckBoxClickablePreference) findPreference("auto_save_state")).setListener(
                new CheckBoxClickablePreference.OnCheckBoxClickablePreferenceClick() {
                    @Override
                    public void onCheckBoxCheckedChanged(CheckBoxClickablePreference preference, boolean isChecked) {
                        // The preference has stored the state. Turning it on starts the date at
                        // today, turning it off clears the date.
                        autoSaveDatePref.setEnabled(isChecked, true);
                        // Turning auto save on or off is reported to the caller on back.
                        mIsChanged = true;
                    }

                    @Override
                    public void onTextClick(CheckBoxClickablePreference preference) {
                        // The photo/video page opens in auto-save mode. Its OK result returns
                        // under the AUTO_SAVE_SETUP ordinal, which onActivityResult turns into
                        // mIsChanged.
                        Intent intent = getIntent(mMastercode, FlashAirSettingType.SETTING_TYPE_AUTO_SAVE_SETUP);
                        startActivityForResult(intent, FlashAirSettingType.SETTING_TYPE_AUTO_SAVE_SETUP.ordinal());
                    }
                });
    }

    /**
     * 撮影日状態を読み込み、反映させる。
     */
    private void setDisplayDataPreference() {
        // 撮影日
        CheckBoxPreference displayDatePref = (CheckBoxPreference) findPreference("display_date");
        displayDatePref
                .setOnPreferenceChangeListener(onPreferenceChangeListener);
        // The shown state always comes from ApplicationSettingManager, not from the preference's
        // own stored value.
        displayDatePref
                .setChecked(ApplicationSettingManager.getDisplayDate(SettingActivity.this));
    }

    /**
     * サムネイルの表示形式を読み込み、反映させる。
     */
    private void setSquareThumbnailPreference() {
        // サムネイル
        final CheckBoxPreference squareThumbnailPref = (CheckBoxPreference) findPreference("square_thumbnail");
        squareThumbnailPref
                .setOnPreferenceChangeListener(onPreferenceChangeListener);

        // The check box mirrors the stored square-thumbnail flag; changes go back through
        // squareThumbnailPreferenceChange.
        final boolean value = ApplicationSettingManager.getSquareThumbnail(this);
        squareThumbnailPref.setChecked(value);
    }

    /**
     * RAW画像のサムネイル表示を読み込み、反映させる。
     */
    private void setThumbnailRawPreference() {
        CheckBoxPreference thumbnailRawPref = (CheckBoxPreference) findPreference("thumbnail_raw");
        thumbnailRawPref
                .setOnPreferenceChangeListener(onPreferenceChangeListener);
        // Shows whether RAW thumbnails are enabled, as stored by setThumbnailRAW.
        thumbnailRawPref
                .setChecked(ApplicationSettingManager.isThumbnailRAWEnable(this));
    }

    /**
     * 自動リロードをするか読み込み、反映させる。
     */
    private void setAutoReloadPreference() {
        // 自動リロード
        CheckBoxPreference autoReloadPref = (CheckBoxPreference) findPreference("auto_reload");
        autoReloadPref
                .setOnPreferenceChangeListener(onPreferenceChangeListener);
        // Loaded the same way as the other top-page check boxes; changes are handled by
        // autoReloadPreferenceChange.
        autoReloadPref
                .setChecked(ApplicationSettingManager.getAutoReload(SettingActivity.this));
    }

    /**
     * 自動接続をするか読み込み、反映させる。
     */
    private void setAutoConnectPreference() {
        // 自動接続
        CheckBoxPreference autoConnectPref = (CheckBoxPreference) findPreference("auto_connect");
        autoConnectPref
                .setOnPreferenceChangeListener(onPreferenceChangeListener);
        // Loaded from storage; changes are handled by autoConnectPreferenceChange.
        autoConnectPref
                .setChecked(ApplicationSettingManager.getAutoConnect(SettingActivity.this));
    }

    /**
     * キャッシュクリアボタンの読み込み、反映させる。
     */
    private void setClearCachePreference() {
        // キャッシュクリア
        Preference clearCachePref = findPreference("clear_cache");
        // The click only opens a confirmation dialog; the cache is cleared after OK is pressed.
        clearCachePref.setOnPreferenceClickListener(onPreferenceClickListener);
    }

    /**
     * 保存先を読み込み、反映させる。
     */
    private void setSaveLocationPreference() {
        // 画像の取り込み先指定
        final List<CharSequence> entries = new ArrayList<CharSequence>();
        // entries and entryValues are filled in step, so the same index gives a label and its
        // value.
        final List<CharSequence> entryValues = new ArrayList<CharSequence>();

        // getExternalFilesDirs exists only from KitKat. Below that the array stays null and only
        // the removable directories from DiskUtility are considered.
        final File[] externalFilesDirs =
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? getExternalFilesDirs(null) : null;
        final File[] removableStorageDirs = DiskUtility.getRemovableStorageDirs();

        // Entry values are decimal codes. 0 is the default entry, 1 opens the folder chooser and 2
        // saves to the SD card.
        entries.add(getString(R.string.setting_sort_files));
        // The default entry always comes first, so index 0 is always value "0".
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
        // The chooser entry is always last. With a writable SD card the values are ["0", "2",
        // "1"], and without one they are ["0", "1"].
        entries.add(getString(R.string.setting_choose_storage));
        entryValues.add(Integer.toString(1));

        final ListPreference saveLocationListPref = (ListPreference) findPreference("select_location");
        saveLocationListPref.setEntries(entries
                .toArray(new CharSequence[entries.size()]));
        saveLocationListPref.setEntryValues(entryValues
                .toArray(new CharSequence[entryValues.size()]));
        // The list's own change listener is attached only after its entries exist, so a change
        // always carries one of the values built above.
        saveLocationListPref.setOnPreferenceChangeListener(
                onPreferenceChangeListener);

        // A stored type that is no longer offered falls back to 0. This happens, for example, when
        // the SD card is gone. It means indexOf below never returns -1, so setValueIndex gets a
        // valid index.
        int directoryType = ApplicationSettingManager.getSavedLocationType(this);
        if (!entryValues.contains(Integer.toString(directoryType))) {
            // Example: a stored type 2 with no SD card present finds no "2" in ["0", "1"], so it
            // becomes 0 and the default entry is shown.
            directoryType = 0;
        }
        final int index = entryValues.indexOf(Integer.toString(directoryType));
        // With the values ["0", "2", "1"] and a stored type 1, indexOf returns 2 and the chooser
        // entry is selected.
        saveLocationListPref.setValueIndex(index);
        // Only types 1 and 2 show the saved path after the entry text. Every other type shows the
        // entry text alone.
        if (directoryType != 1
                && directoryType != 2) {
            saveLocationListPref.setSummary(entries.get(index));
        } else {
            // For types 1 and 2 the summary shows the label and the stored path, for example the
            // SD card label followed by ": " and that path.
            final String location = ApplicationSettingManager.getSavedLocationPath(this);
            saveLocationListPref.setSummary(entries.get(index)
                    + ": " + location);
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
        // Shows the stored sort-by-SSID flag; changes go through
        // separateDirectoryPreferenceChange.
        directorySeparateCheckBox
                .setChecked(ApplicationSettingManager.getSortByFlashAirSSID(SettingActivity.this));
    }

    /**
     * タイムアウト設定の項目を設定する。
     */
    private void setTimeoutPreference(final boolean state) {
        // タイムアウト
        Preference timeoutPref = findPreference("setting_card_timeout");
        timeoutPref.setOnPreferenceClickListener(onPreferenceClickListener);
        // The state passed in is the isSupport result for GET_AUTO_TIME_OUT.
        timeoutPref.setEnabled(state);
    }

    /**
     * FlashAir設定の項目を設定する。
     */
    private void setFlashAirSettingPreference() {
        // FlashAir設定
        Preference fasettingPref = findPreference("setting_flashair");
        // Clicks go to flashairSettingPreferenceClick, which either opens the FlashAir page or
        // asks for a master code.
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
        // setFlashAirPreferences always passes true here.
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
        // The state passed in is the isSupport result for GET_BRIDGE_SSID_PASSWORD.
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
        // The state passed in is the isSupport result for CLEAR_MASTERCODE.
        advancedPref.setEnabled(state);
    }

    /**
     * Eye-Fi設定の項目を設定する。
     *
     * @param state
     *            表示状態
     */
    private void setEyefiPreference(final boolean state) {
        Preference eyefiPref = findPreference("setting_eyefi");
        eyefiPref.setOnPreferenceClickListener(onPreferenceClickListener);
        // Clicks on this entry fall through the click listener to supportPreferenceClick, which
        // maps them to SETTING_TYPE_EYEFI.
        eyefiPref.setEnabled(state);
    }

    /**
     * 表示形式、自動保存、ヘルプなどの項目を設定する。
     */
    private void setSupportPreferences() {
        for (String key : new String[] {"setting_photo_video", "setting_auto_save", "setting_help",
                "setting_license", "setting_agreement", "setting_walkthrough", "setting_notification"}) {
            // Each of these keys must exist in the top-page XML, because findPreference's result
            // is used directly.
            findPreference(key).setOnPreferenceClickListener(onPreferenceClickListener);
        }
        // The agreement and the notices are for users in Japan only.
        findPreference("setting_agreement").setVisible(Utils.isUserInJapan());
        findPreference("setting_notification").setVisible(Utils.isUserInJapan());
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
        // The state passed in is the isSupport result for GET_WEB_DAV_MODE.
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
        // The state passed in is the isSupport result for CLEAR_MASTERCODE.
        mastercodePref.setEnabled(state);
        mastercodePref.setOnPreferenceClickListener(onPreferenceClickListener);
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
        // The new value is written at once; returning true then lets the check box show it.
        ApplicationSettingManager.setAutoReload(this, newValue);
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
        // Written at once, with no further action on this screen.
        ApplicationSettingManager.setAutoConnect(this, newValue);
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
        // Written at once; the caller learns of it through mIsChanged on back.
        ApplicationSettingManager.setDisplayDate(this, newValue);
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
        // Written at once and reported through mIsChanged.
        ApplicationSettingManager.setSquareThumbnail(this, newValue);
        mIsChanged = true;

        return true;
    }

    /**
     * RAW画像のサムネイル表示設定の変更を通知する。
     *
     * @param preference
     *            対象
     * @param newValue
     *            変更値
     * @return 常に true
     */
    private boolean thumbnailRawPreferenceChange(
            final Preference preference, final boolean newValue) {
        // Written at once and reported through mIsChanged.
        ApplicationSettingManager.setThumbnailRAW(this, newValue);
        mIsChanged = true;

        return true;
    }

    /**
     * ファイル形式ごとの表示または自動保存設定の変更を通知する。
     *
     * @param preference
     *            対象、キーは拡張子
     * @param newValue
     *            変更値
     * @return 常に true
     */
    private boolean photoVideoPreferenceChange(
            final Preference preference, final boolean newValue) {
        // The key is the file-type key of the check box, for example "JPG". The page mode set by
        // the launching intent decides which of the two stored values it changes.
        if (mPhotoVideoSetupType == FlashAirSettingType.SETTING_TYPE_AUTO_SAVE_SETUP) {
            ApplicationSettingManager.setAutoSaveSettingValue(this, preference.getKey(), newValue);
        } else {
            ApplicationSettingManager.setDisplaySettingValue(this, preference.getKey(), newValue);
        }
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
        // The cast holds because only "select_location" is routed here.
        final ListPreference listPreference = (ListPreference) preference;
        // The value always comes from the entry values built in setSaveLocationPreference, so it
        // is a decimal string.
        int dirType = Integer.parseInt(newValue);
        String rootPath = null;
        String currentPath = null;
        String defaultPath = null;
        boolean isDoAction = false; // 保存先選択画面を開くか
        // Type 0 clears isUsePath; types 1 and 2 keep the default true.
        boolean isUsePath = true; // 画面表示のSUMMARYにパス名を使うか

        // isDoAction decides whether the folder chooser opens. isUsePath decides whether the
        // summary gets the path appended.
        if (dirType == 0) {
            isUsePath = false;
        } else if (dirType == 1) {
            // Type 1 confines the chooser to Constant.ROOT_DIR and offers the FlashAir folder on
            // primary external storage as the default.
            isDoAction = true;
            rootPath = Constant.ROOT_DIR;
            defaultPath = Environment.getExternalStorageDirectory().getAbsolutePath()
                    + Constant.DEFAULT_FLASH_AIR_LOCATION;
        } else if (dirType == 2) {
            // Type 2 never opens the chooser. On KitKat and later the app-specific directory on
            // the secondary volume is used as it is. Below KitKat, "/FlashAir" is appended to the
            // first removable directory. Either path is saved directly in the else branch below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // Index 1 is the secondary volume that setSaveLocationPreference checked before it
                // offered value "2".
                defaultPath = getExternalFilesDirs(null)[1].getAbsolutePath();
            } else {
                rootPath = Constant.ROOT_DIR;
                defaultPath = DiskUtility.getRemovableStorageDirs()[0].getAbsolutePath()
                        + Constant.DEFAULT_FLASH_AIR_LOCATION;
            }
        } else {
            // Any unexpected number is treated as the default type 0.
            dirType = 0;
            isUsePath = false;
        }

        // If the same type is chosen again, the chooser starts at the path saved earlier.
        // Otherwise it starts at the default for the new type.
        if (dirType == ApplicationSettingManager.getSavedLocationType(this)) {
            // Example: with type 1 stored and "1" picked again, the chooser opens at the stored
            // path rather than at defaultPath.
            currentPath = ApplicationSettingManager.getSavedLocationPath(this);
        } else {
            currentPath = defaultPath;
        }

        // For chooser types nothing is stored here. The choice is stored in onActivityResult under
        // SETTING_TYPE_LOCATION. Returning true still makes the list show the new value in the
        // meantime, so a cancel there must put the stored value back.
        if (isDoAction) {
            Intent filePathIntent = new Intent(SettingActivity.this,
                    SaveLocationSettingsActivity.class);
            filePathIntent.putExtra(Constant.SAVED_LOCATION_TYPE, dirType);
            filePathIntent.putExtra(Constant.SAVED_LOCATION_CURRENT_PATH, currentPath);
            filePathIntent.putExtra(Constant.SAVED_LOCATION_ROOT_PATH, rootPath);
            filePathIntent.putExtra(Constant.SAVED_LOCATION_DEFAULT_PATH, defaultPath);
            // The request code is the SETTING_TYPE_LOCATION ordinal, which onActivityResult checks
            // first.
            startActivityForResult(filePathIntent, FlashAirSettingType.SETTING_TYPE_LOCATION.ordinal());
        } else {
            // For type 0 defaultPath is null, so the saved location is stored as null.
            ApplicationSettingManager.setSavedLocationType(this, dirType);
            ApplicationSettingManager.setSavedLocationPath(this, defaultPath);

            // The index comes from the list's own values, so it matches what
            // setSaveLocationPreference built.
            final List<CharSequence> entryValues = Arrays.asList(listPreference.getEntryValues());
            final int index = entryValues.indexOf(newValue);
            if (isUsePath) {
                // The value is set before getEntry is read, so the summary uses the label of the
                // newly chosen entry.
                listPreference.setValueIndex(index);
                listPreference.setSummary(listPreference.getEntry()
                        + ": " + currentPath);
            } else {
                listPreference.setValueIndex(index);
                // Type 0 shows only the entry label, matching setSaveLocationPreference.
                listPreference.setSummary(listPreference.getEntry());
            }

            // The notice about media on the SD card is shown only for type 2 on KitKat and later,
            // where the app-specific directory is used.
            if (dirType == 2 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // The dialog has only an OK button with no action; it is purely informational.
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
        ApplicationSettingManager.setSortByFlashAirSSID(this, newValue);
        if (newValue) {
            // Only the log records the new state; this handler leaves mIsChanged as it is.
            Logger.d(TAG, "Separate Dir setting: YES");
        } else {
            Logger.d(TAG, "Separate Dir setting: NO");
        }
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
        // showDialog creates the confirmation dialog through onCreateDialog the first time and
        // reuses it on later clicks.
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
            // The master code accepted in onSetMastercode is passed on to the FlashAir page.
            Intent intent = getIntent(mMastercode, FlashAirSettingType.SETTING_TYPE_FLASH_AIR);
            startActivityForResult(intent, FlashAirSettingType.SETTING_TYPE_FLASH_AIR.ordinal());
        } else {
            // The typed code is checked through setMastercode. On success onSetMastercode opens
            // the FlashAir page itself.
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
        // Opens this activity again as the advanced page; a successful result is handled only in
        // the final else of onActivityResult, which just logs it.
        Intent intent = getIntent(mMastercode, FlashAirSettingType.SETTING_TYPE_FLASH_AIR_ADVANCED);
        startActivityForResult(intent, FlashAirSettingType.SETTING_TYPE_FLASH_AIR_ADVANCED.ordinal());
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
        // FlashAirSettingsActivity shows the SSID screen. An OK result makes this page pass the
        // data up and close.
        Intent ssidIntent = getIntent(mMastercode, FlashAirSettingType.SETTING_TYPE_SSID);
        startActivityForResult(ssidIntent,
                FlashAirSettingType.SETTING_TYPE_SSID.ordinal());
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
        // An OK result from the bridge screen is passed up without data, and this page closes.
        Intent intent = getIntent(mMastercode, FlashAirSettingType.SETTING_TYPE_BRIDGE_SSID);
        startActivityForResult(intent, FlashAirSettingType.SETTING_TYPE_BRIDGE_SSID.ordinal());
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

        // The WebDAV screen's result has no branch of its own in onActivityResult, so it is only
        // logged.
        Intent intent = getIntent(mMastercode, FlashAirSettingType.SETTING_TYPE_FLASH_AIR_WEBDAV);
        startActivityForResult(intent, FlashAirSettingType.SETTING_TYPE_FLASH_AIR_WEBDAV.ordinal());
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
        // An OK result from the timeout screen is passed up and closes this page.
        Intent intent = getIntent(mMastercode, FlashAirSettingType.SETTING_TYPE_TIMEOUT);
        startActivityForResult(intent,
                FlashAirSettingType.SETTING_TYPE_TIMEOUT.ordinal());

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
        // The master code screen gets the current code through the MASTER_CODE extra.
        Intent intent = getIntent(mMastercode, FlashAirSettingType.SETTING_TYPE_MASTER_CODE);
        startActivityForResult(intent, FlashAirSettingType.SETTING_TYPE_MASTER_CODE.ordinal());
        return true;
    }

    /**
     * 表示形式、自動保存、ヘルプ、ライセンス、同意書、ガイド、お知らせの画面を開く。
     *
     * @param preference
     *            対象
     * @return 対象の画面を開いた場合 true
     */
    private boolean supportPreferenceClick(final Preference preference) {
        // Stays null only for keys that return inside the switch, so the startActivityForResult
        // call after it always has a type.
        FlashAirSettingType request = null;
        switch (preference.getKey()) {
        case "setting_eyefi":
            request = FlashAirSettingType.SETTING_TYPE_EYEFI;
            break;
        case "setting_photo_video":
            // Example: "setting_photo_video" becomes SETTING_TYPE_DISPLAY_PHOTO_SETUP, which
            // getIntent turns into this activity on the photo/video page in display mode.
            request = FlashAirSettingType.SETTING_TYPE_DISPLAY_PHOTO_SETUP;
            break;
        case "setting_auto_save":
            request = FlashAirSettingType.SETTING_TYPE_AUTO_SAVE;
            break;
        case "setting_help":
            startActivity(new Intent(this, HelpActivity.class));
            return true;
        case "setting_license":
            // Opened from here the licence is read-only.
            startActivity(new Intent(this, FlashAirLicenseActivity.class)
                    .putExtra(FlashAirLicenseActivity.START_FROM_SETTING_SCREEN, true));
            return true;
        case "setting_agreement":
            // No branch of onActivityResult compares against Constant.ACTIVITY_AGREEMENT.
            startActivityForResult(new Intent(this, AgreementScreen.class), Constant.ACTIVITY_AGREEMENT);
            return true;
        case "setting_walkthrough":
            // Without an extra the guide runs in its settings mode.
            startActivity(new Intent(this, WalkThroughActivity.class));
            return true;
        case "setting_notification":
            startActivity(new Intent(this, NotificationListActivity.class));
            return true;
        default:
            // Returning false marks the click as unhandled for the preference framework.
            return false;
        }
        // The request ordinal is also the request code, so onActivityResult can recognise the
        // photo/video and auto-save pages by it.
        startActivityForResult(getIntent(mMastercode, request), request.ordinal());
        return true;
    }

    /**
     * キャッシュクリアを行う。
     */
    private void clearCache() {
        // The progress dialog is shown while the cache folder, thumbnails included, is deleted in
        // the background, and dismissed when that finishes.
        showDialog(DIALOG_TYPE.DIALOG_PROGRESS.ordinal());
        // doInBackground runs off the main thread, and onPostExecute comes back on it, where
        // dialogs can be changed.
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                // The Boolean result tells onPostExecute whether the deletion succeeded.
                return CacheManager.clearCache();
            }

            @Override
            protected void onPostExecute(Boolean isSuccess) {
                // mProgressDialog is non-null here, because showDialog above created it through
                // onCreateDialog before the task started.
                mProgressDialog.dismiss();
                if (!isSuccess) {
                    // Only a failure gets a message; success just closes the progress dialog.
                    showDialog(DIALOG_TYPE.DIALOG_ALERT_CLEAR_CACHE.ordinal());
                }
            }
        }.execute();
    }

    /**
     * This overloads Activity.getIntent() by its parameters. It returns null for
     * SETTING_TYPE_LOCATION, whose intent is built in saveLocationPreferenceChange. Every child
     * receives the current master code in the Constant.MASTER_CODE extra.
     */
    private Intent getIntent(final String mastercode, final FlashAirSettingType request) {

        // Stays null for SETTING_TYPE_LOCATION, the one type none of the branches below accepts.
        Intent intent = null;
        if (request == FlashAirSettingType.SETTING_TYPE_FLASH_AIR
                || request == FlashAirSettingType.SETTING_TYPE_FLASH_AIR_ADVANCED
                || request == FlashAirSettingType.SETTING_TYPE_AUTO_SAVE) {
            // Pages that belong to the app itself reuse this activity, with the type in
            // FLASH_AIR_SETTING_TYPE.
            intent = new Intent(this, SettingActivity.class);
            intent.putExtra(Constant.MASTER_CODE, mastercode);
            intent.putExtra(Constant.FLASH_AIR_SETTING_TYPE, request);
        } else if (request == FlashAirSettingType.SETTING_TYPE_DISPLAY_PHOTO_SETUP
                || request == FlashAirSettingType.SETTING_TYPE_AUTO_SAVE_SETUP) {
            // One photo/video page serves both; the extra tells which values it writes.
            intent = new Intent(this, SettingActivity.class);
            intent.putExtra(Constant.MASTER_CODE, mastercode);
            // The page type is always PHOTO_VIDEO, and the original request travels separately in
            // DISPLAY_PHOTO_SETUP_SETTING_TYPE, where onCreate reads it into mPhotoVideoSetupType.
            intent.putExtra(Constant.FLASH_AIR_SETTING_TYPE, FlashAirSettingType.SETTING_TYPE_PHOTO_VIDEO);
            intent.putExtra(Constant.DISPLAY_PHOTO_SETUP_SETTING_TYPE, request);
        } else if (request != FlashAirSettingType.SETTING_TYPE_LOCATION) {
            // SSID, bridge, WebDAV, timeout, master code and Eye-Fi are the card's own screens.
            intent = new Intent(this, FlashAirSettingsActivity.class);
            intent.putExtra(Constant.MASTER_CODE, mastercode);
            // FlashAirSettingsActivity receives the request type unchanged, for example
            // SETTING_TYPE_TIMEOUT.
            intent.putExtra(Constant.FLASH_AIR_SETTING_TYPE, request);
        }
        return intent;
    }

    @Override
    public void onBackPressed() {
        Logger.d(TAG, "onBackPressed");

        // Only the back key reports changes to the caller. "ChangeSavedLocation" tells the caller
        // whether the storage location was touched.
        if (mIsChanged) {
            // 変更があった場合は呼び出し元へ通知する
            Intent resultIntent = new Intent();
            // 保存先の変更有無も通知する
            resultIntent.putExtra("ChangeSavedLocation", mIsChangedSavedLocation);
            // Without a change no result is set, so the caller gets the platform default
            // RESULT_CANCELED.
            setResult(RESULT_OK, resultIntent);
        }
        // Back always closes the page, whether or not a result was set.
        finish();
    }

    @Override
    protected void onActivityResult(final int requestCode,
            final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == FlashAirSettingType.SETTING_TYPE_LOCATION.ordinal()) {
            // The list is needed both to apply a new choice and to undo one that was cancelled.
            final ListPreference saveLocationListPref = (ListPreference) findPreference("select_location");
            if (resultCode == RESULT_OK) {
                // If the chooser returns no location type, that reads as -1 and leaves both the
                // stored values and the list as they are.
                final int dirType = data.getIntExtra(Constant.SAVED_LOCATION_TYPE, -1);
                if (dirType != -1) {
                    // The path that the chooser returns is stored together with its type, so
                    // setSaveLocationPreference shows them next time.
                    final String location = data.getStringExtra(Constant.SAVED_LOCATION_CURRENT_PATH);
                    ApplicationSettingManager.setSavedLocationType(this, dirType);
                    ApplicationSettingManager.setSavedLocationPath(this, location);

                    // setValue is called before getEntry because getEntry returns the label of the
                    // current value.
                    saveLocationListPref.setValue(Integer.toString(dirType));

                    // The summary takes the form of the label, ": " and then the path, as in
                    // setSaveLocationPreference.
                    saveLocationListPref.setSummary(String.format("%s: %s",
                            saveLocationListPref.getEntry(), location));
                }
            } else if (resultCode == RESULT_CANCELED) {
                // saveLocationPreferenceChange has already returned true, so the list shows the
                // cancelled choice. Example: with type 2 stored and "1" picked then cancelled, the
                // list goes back to "2" with the stored path.
                final int dirType = ApplicationSettingManager.getSavedLocationType(this);
                if (dirType == 1 || dirType == 2) {
                    saveLocationListPref.setValue(Integer.toString(dirType));

                    saveLocationListPref.setSummary(String.format("%s: %s",
                            saveLocationListPref.getEntry(),
                            ApplicationSettingManager.getSavedLocationPath(this)));
                } else {
                    // Type 0 shows the label alone; other result codes besides OK and CANCELED
                    // leave the list untouched.
                    saveLocationListPref.setValue(Integer.toString(dirType));
                    saveLocationListPref.setSummary(saveLocationListPref.getEntry());
                }
            }
        } else if (requestCode == FlashAirSettingType.SETTING_TYPE_SSID.ordinal()) {
            // A successful child screen is passed up as RESULT_OK and this screen closes. Each
            // nested instance does the same, so the result reaches the caller one level at a time.
            if (resultCode == RESULT_OK) {
                Logger.d(TAG, "REQUEST_SSID, REQUEST_OK");

                // SSID or パスワードが変更された場合、親Activityにも通知
                // The data carries FlashAirSettingsActivity.SSID_PASSWORD_CHANGE.
                setResult(RESULT_OK, data);

                // 自分自身もfinish
                finish();
            }
        } else if (requestCode == FlashAirSettingType.SETTING_TYPE_BRIDGE_SSID.ordinal()) {
            if (resultCode == RESULT_OK) {
                Logger.d(TAG, "REQUEST_BRIDGE_SSID, REQUEST_OK");

                // The bridge screen's data is not passed on; only RESULT_OK reaches the caller.
                setResult(RESULT_OK);
                finish();
            }
        } else if (requestCode == FlashAirSettingType.SETTING_TYPE_FLASH_AIR.ordinal()) {
            Logger.d(TAG, "REQUEST_FLASHAIR, REQUEST_OK");
            if (resultCode == RESULT_OK) {
                // The FlashAir page's data is passed up unchanged, so data from deeper screens can
                // reach the top caller.
                setResult(RESULT_OK, data);
                finish();
            }
        } else if (requestCode == FlashAirSettingType.SETTING_TYPE_TIMEOUT.ordinal()) {
            Logger.d(TAG, "REQUEST_TIMEOUT, REQUEST_OK");
            if (resultCode == RESULT_OK) {
                // As with the bridge screen, only RESULT_OK goes up and this page closes.
                setResult(RESULT_OK);
                finish();
            }
        } else if (requestCode == FlashAirSettingType.SETTING_TYPE_DISPLAY_PHOTO_SETUP.ordinal()
                || requestCode == FlashAirSettingType.SETTING_TYPE_AUTO_SAVE_SETUP.ordinal()
                || requestCode == FlashAirSettingType.SETTING_TYPE_AUTO_SAVE.ordinal()) {
            // Changes made on a nested page are reported from this page on back.
            if (resultCode == RESULT_OK) {
                // A cancelled nested page leaves mIsChanged as it was.
                mIsChanged = true;
            }
        } else {
            // Any other request code, such as the WebDAV, master code or Eye-Fi screens, is only
            // logged.
            Logger.d(TAG, "NO_REQUEST");
        }
    }

    @Override
    public void onWifiDisconnected() {
        // On disconnect a pending wait is dismissed and the user is told.
        if (mProgressDialog != null) {
            // A spinner left over a lost connection would never be dismissed by its own callback,
            // so it is closed here.
            mProgressDialog.dismiss();
        }
        // トーストなど表示する
        Toast.makeText(this, R.string.net_connection_lost_msg,
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Nothing is done when Wi-Fi comes back; the next onResume sends the master code again.
     */
    @Override
    public void onWifiResumed(WifiInfo info) {
    }

    /**
     * Authentication errors are not handled on this screen.
     */
    @Override
    public void onWifiAuthenticationError(boolean isCancel) {
    }

    /**
     * Sends the master code to the card; the answer decides between owner and guest.
     */
    private void setMastercode(final String mastercode) {
        // The request runs through FlashAirInfoManager.INSTANCE. Only one of the two callbacks
        // below is expected for each request.
        FlashAirInfoManager.INSTANCE.setMasterCode(mastercode, new FlashAirInfoManager.FlashAirRequestListener() {
            @Override
            public void onComplete(boolean isSuccess, String result) {
                // isSuccess says whether the card accepted the code; the result string is not
                // used.
                onSetMastercode(isSuccess);
            }

            @Override
            public void onConnectionError() {
                // A connection error takes a separate path that keeps the entry disabled and shows
                // a toast.
                onSetMastercodeError();
            }
        }, false);
    }

    /**
     * The settings entry is enabled whatever the result. The result decides between owner and
     * guest. Only an accepted code is stored for the BSSID.
     */
    private void onSetMastercode(boolean result) {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        Preference fasettingPref = findPreference("setting_flashair");
        // Enabling happens for both owner and guest, so a guest can tap the entry and is then
        // asked for a code.
        fasettingPref.setEnabled(true);
        if (result) {
            // 編集 or Owner
            mIsOwnerDevice = true;
            // Storing the code under the card's BSSID lets the next onResume find it through
            // getMasterCode instead of using the default code.
            ApplicationSettingManager.setMasterCode(FlashAirInfoManager.INSTANCE.getCardBssid(),
                    mMastercode, SettingActivity.this);
            // The flag is cleared before the screen is opened, so a later callback does not open
            // it again.
            if (mIsEditMastercode) {
                mIsEditMastercode = false;
                // mMastercode already holds the typed text here, because the dialog assigns it
                // right after calling setMastercode.
                Intent intent = getIntent(mMastercode, FlashAirSettingType.SETTING_TYPE_FLASH_AIR);
                startActivityForResult(intent, FlashAirSettingType.SETTING_TYPE_FLASH_AIR.ordinal());
            }
        } else {
            // Guest
            mIsOwnerDevice = false;
            // Only a code typed in the dialog gets a failure toast; a failed stored or default
            // code on resume just leaves the device as guest.
            if (mIsEditMastercode) {
                mIsEditMastercode = false;
                Toast.makeText(SettingActivity.this,
                        R.string.message_fail_set_mastercode, Toast.LENGTH_SHORT)
                        .show();
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        // The base implementation returns null for these ids, so only the branches below produce a
        // dialog.
        Dialog dialog = super.onCreateDialog(id);

        // Shown when clearCache's background task reports a failure; its OK button only logs.
        if (id == DIALOG_TYPE.DIALOG_ALERT_CLEAR_CACHE.ordinal()) {
            final AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setMessage(R.string.message_clear_cache_error);
            alert.setPositiveButton(R.string.button_ok,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(final DialogInterface dialog,
                                final int which) {
                            Logger.d(TAG, "DIALOG_ALERT ok");
                        }
                    });
            // The created dialog is cached by the platform under this id and reused by later
            // showDialog calls.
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
                            // Clearing starts only from this button; the progress dialog appears
                            // inside clearCache.
                            clearCache();
                        }
                    });
            alert.setNegativeButton(R.string.button_cancel,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(final DialogInterface dialog,
                                final int which) {
                            Logger.d(TAG, "not clear cache");
                        }
                    });
            // Built once; later confirmations reuse the same dialog.
            dialog = alert.create();
        } else if (id == DIALOG_TYPE.DIALOG_PROGRESS.ordinal()) {
            // The field keeps the single instance that showDialog caches for this id. That is why
            // the callbacks can dismiss it without calling showDialog again.
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setMessage(getString(R.string.message_waiting));
            // The user can close the spinner with back, but the background work keeps running, and
            // onPostExecute dismisses the spinner again.
            mProgressDialog.setCancelable(true);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog = mProgressDialog;
        } else if (id == DIALOG_TYPE.DIALOG_EDIT_MASTERCODE.ordinal()) {
            // The dialog is created once and reused, so this EditText still holds the last text
            // typed when the dialog is shown again.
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
            // The EditText is the dialog's only content; its text is read when OK is pressed.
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
                            setMastercode(editView.getText().toString());
                            mMastercode = editView.getText().toString();
                        }
                    });
            // Cancel sends nothing and leaves mIsEditMastercode false, so no later callback opens
            // a screen.
            mMastercodeDialog.setNegativeButton(R.string.button_cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog,
                                final int which) {
                        }
                    });
            dialog = mMastercodeDialog.create();
        }
        // Ids outside DIALOG_TYPE return whatever the base implementation gave.
        return dialog;
    }

    /**
     * Called when the master-code request could not reach the card; mIsOwnerDevice keeps its
     * earlier value.
     */
    private void onSetMastercodeError() {
        if (mProgressDialog != null) {
            // A spinner from an earlier cache clear is closed as well, because the same managed
            // instance is shared.
            mProgressDialog.dismiss();
        }
        // A failed master-code request leaves the settings entry disabled, undoing what
        // onSetMastercode may have enabled.
        Preference fasettingPref = findPreference("setting_flashair");
        fasettingPref.setEnabled(false);
        // The toast uses message_fail_get_setting, which differs from the wrong-code message shown
        // by onSetMastercode.
        Toast.makeText(SettingActivity.this,
                getString(R.string.message_fail_get_setting), Toast.LENGTH_SHORT)
                .show();
    }
}
