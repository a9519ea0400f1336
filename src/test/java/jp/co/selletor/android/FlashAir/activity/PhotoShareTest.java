/*
 * Runs photo share end to end against a CardStandIn serving a temporary folder. setUp writes JPEGs
 * whose modified times put them on two days. Each test goes through photoShareLink, which launches
 * the app, joins the card's Wi-Fi and polls the main list until that day's header appears. The
 * test then taps through the share screens. Results are read from the app, from dialogs and from
 * the card's private fields by reflection. tearDown drops the Wi-Fi and stops the card, so each
 * test starts from the same state.
 */
package jp.co.selletor.android.FlashAir.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import javax.imageio.ImageIO;

import jp.co.selletor.android.FlashAir.AppHost;
import jp.co.selletor.android.FlashAir.CardWifi;
import jp.co.selletor.android.FlashAir.R;
import jp.co.selletor.android.FlashAir.access.FlashAirAccess;
import jp.co.selletor.android.FlashAir.access.FlashAirUtils;
import jp.co.selletor.android.FlashAir.manager.Constant;
import jp.co.selletor.android.FlashAir.manager.FlashAirInfoManager;
import jp.co.selletor.android.FlashAir.manager.Utils;
import jp.co.selletor.android.FlashAir.model.MediaItem;
import standin.CardStandIn;

/**
 * Photo share started from a date header of the main screen, on a phone joined to the card
 * stand-in. 1 May 2024 has photos in one folder, 10 May 2024 in two.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoShareTest {
    /**
     * Network name the phone joins, and the one the setting screen offers before the user edits
     * it.
     */
    private static final String SSID = "card-standin";
    /**
     * Days are ISO strings so that date and fatDate can both parse them with LocalDate.parse.
     */
    private static final String ONE_FOLDER = "2024-05-01";
    private static final String TWO_FOLDERS = "2024-05-10";

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * Made and started fresh in every setUp and stopped in tearDown.
     */
    private CardStandIn mCard;
    private AppHost mHost;

    @Before
    public void setUp() throws Exception {
        File card = mFolder.newFolder("card");
        // A1 is the only photo on ONE_FOLDER. A2 and B1 share TWO_FOLDERS but sit in 100ONE and
        // 101TWO, so that day spans two folders.
        photo(card, "DCIM/100ONE/A1.JPG", ONE_FOLDER);
        photo(card, "DCIM/100ONE/A2.JPG", TWO_FOLDERS);
        photo(card, "DCIM/101TWO/B1.JPG", TWO_FOLDERS);
        mCard = new CardStandIn(card, 80);
        mCard.start();

        // Licence and guide already passed, as the splash screen finds them.
        AppHost.returningUser();
        mHost = new AppHost();
    }

    @After
    public void tearDown() {
        // The phone leaves the card's Wi-Fi, so the next test's launch takes the card up afresh.
        shadowOf(mContext.getSystemService(WifiManager.class)).setConnectionInfo(ShadowWifiInfo.newInstance());
        mContext.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.DISCONNECTED)));
        shadowOf(Looper.getMainLooper()).idle();
        mCard.stop();
    }

    @Test
    public void oneFolderDateSharesWithTheNewSsid() throws Exception {
        Activity setting = shareFromMain(ONE_FOLDER);
        assertEquals(PhotoShareSettingActivity.class, setting.getClass());
        EditText ssid = setting.findViewById(R.id.ssid_editText);
        assertEquals(SSID, ssid.getText().toString());
        // The password field starts with 00000000, not blank.
        assertEquals("00000000", text(setting, R.id.pw_editText));

        ssid.setText("holiday");
        ((EditText) setting.findViewById(R.id.pw_editText)).setText("sharepass");
        ok(setting);

        assertEquals("SHAREMODE", FlashAirUtils.getPhotoShareModeStatus());
        // The card keeps the shared folder and the FAT date it was sent. The date is compared as a
        // decimal string.
        assertEquals("/DCIM/100ONE", ReflectionHelpers.getField(mCard, "mShareDir"));
        assertEquals(String.valueOf(fatDate(ONE_FOLDER)), ReflectionHelpers.getField(mCard, "mShareDate"));
        assertEquals("holiday", FlashAirUtils.getSSID());
        // Only the start of the summary is fixed: folder line, date line, a blank line, then the
        // new network's name and password.
        String summary = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(summary, summary.startsWith(mContext.getString(R.string.photoshare_folder, "/DCIM/100ONE") + "\n"
                + mContext.getString(R.string.photoshare_date, Utils.getLocalFormattedDate(mContext, date(ONE_FOLDER)))
                + "\n\n" + mContext.getString(R.string.photoshare_enabled, "holiday", "sharepass")));

        confirm();
        assertEquals(Activity.RESULT_OK, shadowOf(setting).getResultCode());
        assertEquals(MainActivity.class, mHost.top().getClass());
    }

    @Test
    public void twoFolderDateListsTheFoldersFirst() throws Exception {
        Activity view = shareFromMain(TWO_FOLDERS);
        assertEquals(PhotoShareViewActivity.class, view.getClass());
        assertEquals(mContext.getString(R.string.photoshare_select_dir, Utils.getLocalFormattedDate(mContext, date(TWO_FOLDERS))),
                text(view, R.id.photo_share_message));

        ListView list = view.findViewById(R.id.list_view);
        View second = null;
        StringBuilder folders = new StringBuilder();
        // The adapter mixes other rows with folder rows, and only folder rows have folder_text.
        // second ends up as the link of the last folder row, which is /DCIM/101TWO.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView folder = row.findViewById(R.id.folder_text);
            if (folder != null) {
                folders.append(folder.getText()).append(' ');
                second = row.findViewById(R.id.photo_share_text);
            }
        }
        assertEquals("/DCIM/100ONE /DCIM/101TWO ", folders.toString());

        second.performClick();
        Activity setting = mHost.settle();
        assertEquals(PhotoShareSettingActivity.class, setting.getClass());
        assertEquals("/DCIM/101TWO", ((MediaItem) setting.getIntent().getSerializableExtra("mediaItem")).getFilePath());

        // Once set, the folder list closes with the setting and the main screen shows again.
        ok(setting);
        confirm();
        // Confirming the setting also finishes the folder list, with RESULT_OK, so both screens
        // close back to main.
        assertTrue(view.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(view).getResultCode());
        assertEquals(MainActivity.class, mHost.top().getClass());
        assertEquals("/DCIM/101TWO", ReflectionHelpers.getField(mCard, "mShareDir"));
    }

    @Test
    public void cardRefusingTheDefaultCodeAsksForTheMasterCode() throws Exception {
        // After these two calls the card no longer takes the code the app holds, so the share
        // request is refused and a code dialog opens over the main screen.
        FlashAirUtils.clearMasterCode(FlashAirUtils.getMacAddress());
        FlashAirUtils.setMasterCode("0123456789ab");
        assertEquals(MainActivity.class, shareFromMain(ONE_FOLDER).getClass());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(1)).setText("0123456789ab");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertEquals(PhotoShareSettingActivity.class, mHost.settle().getClass());
        // The accepted code is stored for the card, so later requests use it.
        assertEquals("0123456789ab", FlashAirInfoManager.INSTANCE.getMasterCode(mContext));
    }

    @Test
    public void blankSsidIsRefusedBeforeTheCardIsAsked() throws Exception {
        Activity setting = shareFromMain(ONE_FOLDER);
        ((EditText) setting.findViewById(R.id.ssid_editText)).setText("   ");
        ok(setting);

        assertEquals(mContext.getString(R.string.setting_set_ssid_and_password_input_incorrect_message),
                ShadowToast.getTextOfLatestToast());
        assertEquals("NORMALMODE", FlashAirUtils.getPhotoShareModeStatus());
        assertFalse(setting.isFinishing());
    }

    @Test
    public void refusedSsidTurnsPhotoShareOffAgain() throws Exception {
        Activity setting = shareFromMain(ONE_FOLDER);
        // Another phone changes the card's master code while this one is on the screen.
        FlashAirUtils.clearMasterCode(FlashAirUtils.getMacAddress());
        FlashAirUtils.setMasterCode("0123456789ab");
        ok(setting);

        assertEquals("NORMALMODE", FlashAirUtils.getPhotoShareModeStatus());
        assertNull(ReflectionHelpers.getField(mCard, "mShareDir"));
        assertEquals(mContext.getString(R.string.fail_enable_photoshare),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void withPhotoShareOnTheHeaderTellsHowToStopIt() throws Exception {
        // Turns share mode on directly with op=200, the folder and the FAT date before the app
        // launches, so the header offers to stop sharing.
        FlashAirAccess.accessToFlashAir(FlashAirUtils.BASE + "command.cgi?op=200&DIR=/DCIM/100ONE&DATE=" + fatDate(ONE_FOLDER));
        TextView link = photoShareLink(ONE_FOLDER);
        assertEquals(mContext.getString(R.string.disable_photoshare), link.getText().toString());
        link.performClick();
        mHost.settle();

        assertEquals(mContext.getString(R.string.disable_photoshare_msg),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(MainActivity.class, mHost.top().getClass());
    }

    /** Launches the app to the main screen with the card joined and taps the date's photo share link. */
    private Activity shareFromMain(String day) throws Exception {
        // The header link must read as the enable action, or the wrong flow would start.
        TextView link = photoShareLink(day);
        assertEquals(mContext.getString(R.string.photoshare), link.getText().toString());
        link.performClick();
        return mHost.settle();
    }

    /** The photo share link in the date's header, once the main screen has listed the card. */
    private TextView photoShareLink(String day) throws Exception {
        Activity main = mHost.launch();
        assertEquals(MainActivity.class, main.getClass());
        // The BSSID is built from the first known card prefix so the app takes this network for a
        // card.
        CardWifi.join(SSID, Constant.FLASH_AIR_BSSID_PREFIXES[0] + ":c0:ff:ee");
        String header = Utils.getMediumDateFormat(mContext, date(day));
        // Polls for up to 600 rounds of 100 ms of looper time, about 60 s. The 10 ms real sleep
        // gives the card's server thread time to answer.
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
            ListView list = main.findViewById(R.id.listview);
            // The refresh bar being hidden is taken to mean the listing has finished, so no
            // half-built list is searched.
            boolean listed = main.findViewById(R.id.progressbar_refresh).getVisibility() != View.VISIBLE;
            ListAdapter adapter = list == null || !listed ? null : list.getAdapter();
            for (int p = 0; adapter != null && p < adapter.getCount(); p++) {
                View row = adapter.getView(p, null, list);
                TextView dateTime = row.findViewById(R.id.date_time);
                if (dateTime != null && header.equals(dateTime.getText().toString())) {
                    return row.findViewById(R.id.photo_share);
                }
            }
        }
        // Reached only if no row ever showed the header text.
        throw new AssertionError("no header for " + header);
    }

    private void confirm() {
        // Presses OK on the latest dialog and lets the resulting work run.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        mHost.settle();
    }

    private void ok(Activity setting) {
        setting.findViewById(R.id.button_config_ok).performClick();
        mHost.settle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Date date(String day) {
        // Noon in the default zone keeps the instant on the same calendar day there, away from
        // midnight.
        return Date.from(LocalDate.parse(day).atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant());
    }

    private static int fatDate(String day) {
        LocalDate d = LocalDate.parse(day);
        // FAT date packing puts the years since 1980 from bit 9, the month in bits 5 to 8 and the
        // day in bits 0 to 4. ONE_FOLDER gives (44 << 9) | (5 << 5) | 1 = 22689.
        return ((d.getYear() - 1980) << 9) | (d.getMonthValue() << 5) | d.getDayOfMonth();
    }

    private static void photo(File card, String path, String day) throws Exception {
        File file = new File(card, path);
        file.getParentFile().mkdirs();
        // A small blank JPEG is enough. The modified time is what assigns it to a day.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", file);
        file.setLastModified(date(day).getTime());
    }
}
