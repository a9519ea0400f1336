/*
 * Drives the card settings screen for several setting types, and the card information screen,
 * against a running CardStandIn. setUp binds the app's network request before CardWifi.join so the
 * join reaches it. It then checks the app sees the SSID, has the info manager read the card, and
 * keeps the card's default master code. Each test opens a screen with open, fills fields and
 * presses OK through ok, then, where a dialog asks, applies it with confirm. Results are checked
 * against the card through FlashAirUtils, or by opening the same screen again.
 */
package jp.co.selletor.android.FlashAir.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.format.Formatter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceFragmentCompat;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.co.selletor.android.FlashAir.AppHost;
import jp.co.selletor.android.FlashAir.CardWifi;
import jp.co.selletor.android.FlashAir.R;
import jp.co.selletor.android.FlashAir.access.FlashAirUtils;
import jp.co.selletor.android.FlashAir.manager.ApplicationSettingManager;
import jp.co.selletor.android.FlashAir.manager.Constant;
import jp.co.selletor.android.FlashAir.manager.DiskUtility;
import jp.co.selletor.android.FlashAir.manager.EnumDefinition.FlashAirSettingType;
import jp.co.selletor.android.FlashAir.manager.FlashAirInfoManager;
import jp.co.selletor.android.FlashAir.manager.NetworkManager;
import standin.CardStandIn;

/**
 * The card's settings and information screens, started as the settings and main screens start
 * them, on a phone joined to the card stand-in's Wi-Fi.
 */
@RunWith(RobolectricTestRunner.class)
public class CardSettingsTest {
    private static final String SSID = "card-standin";

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private final Context mContext = RuntimeEnvironment.getApplication();
    private CardStandIn mCard;
    private AppHost mHost;
    /** The code the settings screen passes on while none is stored: the card's default one. */
    private String mMasterCode;

    @Before
    public void setUp() throws Exception {
        mCard = new CardStandIn(mFolder.getRoot(), 80);
        mCard.start();
        DiskUtility.initAsDefault(mContext);
        mHost = new AppHost();
        NetworkManager.INSTANCE.bindToApplicationContext();
        CardWifi.join(SSID, "02:00:00:c0:ff:ee");
        // The joined SSID must be what the app takes as current before the card information is
        // read.
        assertTrue(NetworkManager.INSTANCE.checkWifiState(SSID));
        FlashAirInfoManager.INSTANCE.init();
        assertTrue(FlashAirInfoManager.INSTANCE.initFlashAirInformation());
        // Kept for every open call; the master code test later shows the card refuses it once it
        // has been replaced.
        mMasterCode = FlashAirInfoManager.INSTANCE.getDefaultMasterCode();
    }

    @After
    public void tearDown() {
        mCard.stop();
    }

    private Activity open(FlashAirSettingType type) {
        // Each settings screen receives its setting type and the master code as extras.
        return mHost.start(new Intent(mContext, FlashAirSettingsActivity.class)
                .putExtra(Constant.FLASH_AIR_SETTING_TYPE, type).putExtra(Constant.MASTER_CODE, mMasterCode));
    }

    private void ok(Activity screen) {
        screen.findViewById(R.id.button_config_ok).performClick();
        // settle after the click lets the screen's work, and any dialog it opens, finish before
        // the test looks.
        mHost.settle();
    }

    private void confirm() {
        // The latest alert dialog is the one the OK press opened; its positive button applies the
        // change.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        mHost.settle();
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    @Test
    public void ssidAndPasswordChangeReachesTheCard() {
        Activity screen = open(FlashAirSettingType.SETTING_TYPE_SSID);
        // The SSID field starts out filled with the card's current SSID.
        assertEquals(SSID, ((EditText) screen.findViewById(R.id.ssid_editText)).getText().toString());
        type(screen, R.id.ssid_editText, "my card");
        type(screen, R.id.password_editText, "secret123");
        ok(screen);
        confirm();

        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(shadowOf(screen).getResultIntent().getBooleanExtra(FlashAirSettingsActivity.SSID_PASSWORD_CHANGE, false));
        // These values are fetched from the card again, so they show what the card now holds
        // rather than what the form held.
        assertEquals("my card", FlashAirUtils.getSSID());
        assertEquals("secret123", FlashAirUtils.getNetworkPassword());
    }

    @Test
    public void bridgeChangedAgainWhileOnFinishes() {
        // Two passes: the first may switch bridging on, the second finds the switch checked and
        // only changes the SSID, which is the case of changing it again while on.
        for (String bridgeSsid : new String[] {"home", "office"}) {
            Activity screen = open(FlashAirSettingType.SETTING_TYPE_BRIDGE_SSID);
            CheckBox bridge = screen.findViewById(R.id.setting_bridge_switch);
            if (!bridge.isChecked()) {
                bridge.performClick();
            }
            type(screen, R.id.ssid_editText, bridgeSsid);
            type(screen, R.id.password_editText, "secret123");
            ok(screen);
            confirm();

            assertTrue(screen.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
            // The app reads the card's mode again when it joins the card next.
            assertTrue(FlashAirInfoManager.INSTANCE.initFlashAirInformation());
        }
        // After both passes the app mode read back from the card must be 6.
        assertEquals(6, FlashAirInfoManager.INSTANCE.getAppMode());
    }

    @Test
    public void timeoutPeriodChangeIsReadBack() {
        Activity screen = open(FlashAirSettingType.SETTING_TYPE_TIMEOUT);
        Spinner period = screen.findViewById(R.id.spinner_timeout_period);
        // The card starts with auto timeout on at 5 min.
        assertTrue(((CheckBox) screen.findViewById(R.id.setting_autotimeout_checkbox)).isChecked());
        assertEquals("5 min", period.getSelectedItem());
        period.setSelection(3); // 10 min
        ok(screen);
        confirm();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

        // Reopening reads the period from the card again, so showing 10 min proves it was stored.
        screen = open(FlashAirSettingType.SETTING_TYPE_TIMEOUT);
        assertEquals("10 min", ((Spinner) screen.findViewById(R.id.spinner_timeout_period)).getSelectedItem());
    }

    @Test
    public void webDavTurnedOnIsReadBack() {
        Activity screen = open(FlashAirSettingType.SETTING_TYPE_FLASH_AIR_WEBDAV);
        CheckBox webDav = screen.findViewById(R.id.setting_webdav_checkbox);
        assertFalse(webDav.isChecked());
        webDav.setChecked(true);
        // WebDAV needs no confirmation dialog: OK alone finishes the screen.
        ok(screen);
        assertTrue(screen.isFinishing());

        screen = open(FlashAirSettingType.SETTING_TYPE_FLASH_AIR_WEBDAV);
        assertTrue(((CheckBox) screen.findViewById(R.id.setting_webdav_checkbox)).isChecked());
    }

    @Test
    public void masterCodeChangeReplacesTheCardsCode() {
        Activity screen = open(FlashAirSettingType.SETTING_TYPE_MASTER_CODE);
        type(screen, R.id.edit_mastercode, "abcdef123456");
        type(screen, R.id.edit_mastercode_again, "abcdef123456");
        ok(screen);

        assertTrue(screen.isFinishing());
        // The new code is stored for this card, keyed by the card's BSSID.
        assertEquals("abcdef123456", ApplicationSettingManager.getMasterCode(
                FlashAirInfoManager.INSTANCE.getCardBssid(), mContext));
        // The card accepts the new code and refuses the old default one, which shows the change
        // reached the card.
        assertEquals("SUCCESS", FlashAirUtils.setMasterCode("abcdef123456"));
        assertEquals("NG", FlashAirUtils.setMasterCode(mMasterCode));
    }

    @Test
    public void masterCodeOfWrongLengthIsRefused() {
        Activity screen = open(FlashAirSettingType.SETTING_TYPE_MASTER_CODE);
        // Eleven characters leave OK disabled; the screen wants exactly twelve.
        type(screen, R.id.edit_mastercode, "abcdef12345");
        type(screen, R.id.edit_mastercode_again, "abcdef12345");
        assertFalse(screen.findViewById(R.id.button_config_ok).isEnabled());

        // The field keeps at most 12 characters, so typing 13 leaves only the first 12.
        type(screen, R.id.edit_mastercode, "abcdef1234567");
        assertEquals("abcdef123456", ((EditText) screen.findViewById(R.id.edit_mastercode)).getText().toString());
    }

    @Test
    public void cardInfoShowsSsidCapacityAndFirmware() {
        AppCompatActivity info = (AppCompatActivity) mHost.start(new Intent(mContext, FlashAirInfoActivity.class));
        PreferenceFragmentCompat page = (PreferenceFragmentCompat) info.getSupportFragmentManager()
                .findFragmentById(android.R.id.content);

        assertEquals(SSID, page.findPreference("info_ssid").getSummary());
        assertEquals("4.00.03 (CARDSTANDIN 4.00.03)", page.findPreference("info_firmware").getSummary());
        // Total space rounded down to a whole multiple of 512 (1000 bytes gives 512), formatted as
        // the screen formats sizes. Only the end of the summary is compared, since free space
        // varies.
        String total = Formatter.formatFileSize(mContext, mFolder.getRoot().getTotalSpace() / 512 * 512);
        assertTrue(page.findPreference("info_freespace").getSummary().toString().endsWith(" / " + total));
    }
}
