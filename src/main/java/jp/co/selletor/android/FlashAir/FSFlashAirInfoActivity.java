/*
 * Shows the FlashAir's SSID, firmware version and free/total space as summaries in a preference
 * screen. While resumed, it registers itself with FSFlashAirInfoManager.INSTANCE as the current UI
 * listener, and onPause unregisters it. SSID and version are read synchronously, but space is only
 * requested in onResume and is filled in later by onGetSpace. Every other listener callback is an
 * empty no-op.
 */
package jp.co.selletor.android.FlashAir;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.format.Formatter;

import jp.co.selletor.android.FlashAir.framework.FSFwCommon;
import jp.co.selletor.android.FlashAir.utility.FSError;
import jp.co.selletor.android.FlashAir.utility.FSFlashAirConnectionState;
import jp.co.selletor.android.FlashAir.utility.FSRequestType;

/**
 * FlashAirの情報を表示するActivity
 */
public class FSFlashAirInfoActivity extends PreferenceActivity implements FSFlashAirInfoUiListener {

    public FSFlashAirInfoActivity() {
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // リソースを読み込んでUIを作成する
        addPreferencesFromResource(R.layout.activity_flashair_info);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registration must come before getSpace below, so that the GET_SPACE result the manager
        // dispatches finds this activity.
        FSFlashAirInfoManager.INSTANCE.setActivity(this);

        // SSIDを表示させる
        Preference ssidPref = findPreference("info_ssid");
        ssidPref.setSummary(FSFlashAirInfoManager.INSTANCE.getSsid());

        // バージョン情報を表示させる
        Preference firmwarePref = findPreference("info_firmware");
        // The version must be non-null, because length() and substring() are called on it
        // directly.
        String fullVersion = FSFlashAirInfoManager.INSTANCE.getVersion();
        // Shows only the last 7 characters, followed by the full string in parentheses. For
        // example, "0123456789" is shown as "3456789 (0123456789)". A version shorter than 7
        // characters is shown whole.
        String version = fullVersion.substring(Math.max(0, fullVersion.length() - 7));
        String formatedVersion = String.format("%s (%s)", version, fullVersion);
        firmwarePref.setSummary(formatedVersion);

        // 容量情報を表示させる
        try {
            // Only starts the request; the sizes arrive later through onGetSpace on the UI thread.
            // If the call throws UnsupportedOperationException, the free-space row shows "-" and
            // no callback is awaited.
            FSFlashAirInfoManager.INSTANCE.getSpace();
        } catch (UnsupportedOperationException e) {
            Preference freeSpacePref = findPreference("info_freespace");
            freeSpacePref.setSummary("-");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Once cleared, the manager drops results instead of posting them to this activity.
        FSFlashAirInfoManager.INSTANCE.resetActivity();
    }

    @Override
    public void onFlashAirConnectionChanged(FSFlashAirConnectionState state) {
    }

    @Override
    public void onSetSsidAndPassword(boolean ret) {
    }

    @Override
    public void onSetAppMode(boolean ret) {
    }

    @Override
    public void onSetAutoTimeout(boolean ret) {
    }

    @Override
    public void onEnablePhotoShareMode(boolean ret) {
    }

    @Override
    public void onDisablePhotoShareMode(boolean ret) {
    }

    /**
     * Runs on the UI thread because the manager posts it through runOnUiThread. It is reached only
     * for GET_SPACE results.
     */
    @Override
    public void onGetSpace(long totalKiloSectors, long freeKiloSectors, long sectorSize) {
        Preference freeSpacePref = findPreference("info_freespace");
        // Each count is multiplied by sectorSize to get bytes. For example, free 2000 with
        // sectorSize 512 gives 1024000.
        long freeSpace = freeKiloSectors * sectorSize;
        long totalSpace = totalKiloSectors * sectorSize;
        // The summary shows free space first, then total, e.g. "1.0 MB / 4.0 MB"; the exact text
        // depends on Formatter and locale.
        freeSpacePref.setSummary(
                Formatter.formatFileSize(this, freeSpace) + " / " + Formatter.formatFileSize(this, totalSpace));
    }

    @Override
    public void onGetAutoTimeout(int timeout) {
    }

    @Override
    public void onIsWebdavAvailable(boolean enable) {
    }

    @Override
    public void onSetMastercode(boolean flg) {
    }

    @Override
    public void onSetBridgeSsidAndPassword(boolean flg) {
    }

    @Override
    public void onGetBridgeSsid(String bridgeSsid) {
    }

    @Override
    public void onGetBridgePassword(String password) {
    }

    @Override
    public void onSetWebDavMode(boolean flg) {
    }

    @Override
    public void onContentsChanged() {
    }

    @Override
    public void onGetBridgeSsidAndPassword(String bridgeSsid, String password) {
    }

    @Override
    public void onError(FSRequestType requestType, FSError error) {
    }

    @Override
    public void onSetWebDavAndTimezone(boolean flg) {
    }

    @Override
    public void onGetWebDavMode(FSFwCommon.WebDavMode mode) {
    }

    @Override
    public void onGetTimezone(int timezone) {
    }

    @Override
    public void onClearMastercode(boolean flg) {
    }

    @Override
    public void onGetPhotoShareModeSsid(String ssid) {
    }
}
