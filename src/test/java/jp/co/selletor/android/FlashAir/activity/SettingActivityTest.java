/*
 * Drives the settings screen under Robolectric through AppHost and checks each setting by the code
 * that later reads it, not only by the preference widgets. setUp repeats the disk and cache
 * initialisation and then starts SettingActivity, so every test sees the same storage root. find
 * and click reach preferences through the fragment in android.R.id.content of whatever activity is
 * on top. Tests that press back then check the result the settings screen returns to its starter,
 * including the ChangeSavedLocation extra that reports whether the save folder moved.
 */
package jp.co.selletor.android.FlashAir.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import jp.co.selletor.android.FlashAir.AppHost;
import jp.co.selletor.android.FlashAir.R;
import jp.co.selletor.android.FlashAir.manager.ApplicationSettingManager;
import jp.co.selletor.android.FlashAir.manager.CacheManager;
import jp.co.selletor.android.FlashAir.manager.DiskUtility;
import jp.co.selletor.android.FlashAir.manager.filter.MediaItemExtensionFilter;
import jp.co.selletor.android.FlashAir.model.MediaItem;

/**
 * The settings screen started as the main screen starts it, each setting checked through the code
 * that reads it.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    /**
     * The Robolectric application, so values the screen stores are the same ones
     * ApplicationSettingManager reads back in the assertions.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();
    private AppHost mHost;
    private Activity mSettings;

    @Before
    public void setUp() {
        // What the splash screen sets up before any other screen runs.
        DiskUtility.initAsDefault(mContext);
        CacheManager.init();
        mHost = new AppHost();
        // Kept rather than re-read from mHost.top(), because results are checked on it after back
        // has finished it and another activity is on top.
        mSettings = mHost.start(new Intent(mContext, SettingActivity.class));
    }

    /**
     * Casts mHost.top() to SettingActivity, so a lookup throws ClassCastException if the licence
     * or location chooser is on top at the time.
     */
    private Preference find(String key) {
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) ((SettingActivity) mHost.top())
                .getSupportFragmentManager().findFragmentById(android.R.id.content);
        return fragment.findPreference(key);
    }

    private void click(String key) {
        find(key).performClick();
        // Runs pending work so the click's effects, such as new screens or stored values, are in
        // place before the next step.
        mHost.settle();
    }

    /**
     * Builds a card item from a listing row of folder, name and four numeric fields; only the name
     * varies, so extension filtering depends on it alone.
     */
    private MediaItem cardItem(String name) {
        return MediaItem.createFlashAirMediaItem("/DCIM", "/DCIM," + name + ",10,32,18543,21450", "b", "c");
    }

    @Test
    public void displayDateAndSquareThumbnailOffAreReportedToTheMainScreen() {
        // One click each turns both settings off, as the asserts below show; back finishes the
        // screen so its result is set.
        click("display_date");
        click("square_thumbnail");
        mHost.back();

        assertFalse(ApplicationSettingManager.getDisplayDate(mContext));
        assertFalse(ApplicationSettingManager.getSquareThumbnail(mContext));
        assertEquals(Activity.RESULT_OK, shadowOf(mSettings).getResultCode());
        // The default true makes a missing extra fail too, so this checks that the extra is
        // present and false.
        assertFalse(shadowOf(mSettings).getResultIntent().getBooleanExtra("ChangeSavedLocation", true));
    }

    @Test
    public void photoVideoPageHidesAFileTypeFromTheLists() {
        click("setting_photo_video");
        // The photo/video page has one preference per type, keyed by the type name; two backs
        // leave that page and then settings, so the result is set.
        click("PNG");
        mHost.back();
        mHost.back();

        // The filter the photo/video list builds from the shown types.
        MediaItemExtensionFilter filter = new MediaItemExtensionFilter(
                ApplicationSettingManager.getShowExtensionArr(mContext));
        // isMatched is false for a hidden type, so A.PNG is filtered out while JPG, left on, still
        // passes.
        assertFalse(filter.isMatched(cardItem("A.PNG")));
        assertTrue(filter.isMatched(cardItem("B.JPG")));
        assertEquals(Activity.RESULT_OK, shadowOf(mSettings).getResultCode());
    }

    @Test
    public void typesStoredByAnOlderVersionAreStillRead() {
        // A stored key that this version no longer has, ahead of the known ones.
        mContext.getSharedPreferences("UserConf", Context.MODE_PRIVATE).edit()
                .putString("DisplaySetting", "{\"OLD\":true,\"PNG\":false}").commit();

        // getShowExtensionArr must skip the unknown OLD entry and still apply PNG=false; the JPG
        // check shows that a type absent from the stored JSON stays shown.
        MediaItemExtensionFilter filter = new MediaItemExtensionFilter(
                ApplicationSettingManager.getShowExtensionArr(mContext));
        assertFalse(filter.isMatched(cardItem("A.PNG")));
        assertTrue(filter.isMatched(cardItem("B.JPG")));
    }

    @Test
    public void clearCacheEmptiesTheThumbnailCache() throws Exception {
        // The file is nested in subfolders under the cache root, so the clear has to reach files
        // below the top level.
        File thumbnail = new File(DiskUtility.getCacheDirPath(), "card/thumbnail/a/IMG.JPG");
        thumbnail.getParentFile().mkdirs();
        assertTrue(thumbnail.createNewFile());

        click("clear_cache");
        // clear_cache asks for confirmation first; the positive button of the latest AlertDialog
        // starts the clear, and settle lets it finish.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        mHost.settle();

        assertFalse(thumbnail.exists());
    }

    @Test
    public void licenceOpensReadOnly() {
        click("setting_license");

        Activity licence = mHost.top();
        assertEquals(FlashAirLicenseActivity.class, licence.getClass());
        // Opened from settings, the licence screen is only for reading, so its accept button must
        // be GONE.
        assertEquals(View.GONE, licence.findViewById(R.id.btn_accept_license).getVisibility());
        // Readable: dark text on the white page.
        TextView message = licence.findViewById(R.id.txtv_license_message);
        assertTrue(message.getText().length() > 0);
        // Color.luminance ranges from 0 to 1; below 0.5 is dark.
        assertTrue(Color.luminance(message.getCurrentTextColor()) < 0.5f);
        // back returns the new top activity, which must be settings again.
        assertEquals(SettingActivity.class, mHost.back().getClass());
    }

    @Test
    public void saveLocationReturnsAFolderThatDownloadsUse() {
        AppHost.grantMedia();
        ((ListPreference) find("select_location")).callChangeListener("1");
        // callChangeListener calls the preference's listener as if entry "1" had been picked,
        // without storing the value itself; settle lets the chooser activity start.
        mHost.settle();
        Activity chooser = mHost.top();
        assertEquals(SaveLocationSettingsActivity.class, chooser.getClass());
        // btn_save stores the chosen folder; the back that follows leaves settings so its result
        // intent is final.
        chooser.findViewById(R.id.btn_save).performClick();
        mHost.settle();
        mHost.back();

        String folder = ApplicationSettingManager.getSavedLocationPath(mContext);
        assertTrue(new File(folder).isDirectory());
        // getSavedLocation joins the saved folder and the item's file name with "/", so the card's
        // IMG.JPG maps to folder + "/IMG.JPG".
        assertEquals(folder + "/IMG.JPG", DiskUtility.getSavedLocation(mContext, cardItem("IMG.JPG")));
        // The default false here is the opposite of the display test's, so only a true extra
        // passes.
        assertTrue(shadowOf(mSettings).getResultIntent().getBooleanExtra("ChangeSavedLocation", false));
    }
}
