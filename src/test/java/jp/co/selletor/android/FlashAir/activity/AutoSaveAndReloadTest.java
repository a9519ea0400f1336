/*
 * Runs the main screen against a CardStandIn that serves a temporary DCIM folder of dated photos.
 * The licence and guide are marked as passed, so launch reaches MainActivity. Each test stores
 * settings, launches the app and joins the card's Wi-Fi through CardWifi. It then steps the main
 * looper in 100 ms slices until the wanted screen state appears or 600 steps pass. tearDown leaves
 * the Wi-Fi before finishing the activity, and stops the card last.
 */
package jp.co.selletor.android.FlashAir.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import jp.co.selletor.android.FlashAir.AppHost;
import jp.co.selletor.android.FlashAir.CardWifi;
import jp.co.selletor.android.FlashAir.R;
import jp.co.selletor.android.FlashAir.adapter.BaseListAdapter;
import jp.co.selletor.android.FlashAir.manager.ApplicationSettingManager;
import jp.co.selletor.android.FlashAir.manager.AutoSaveManager;
import jp.co.selletor.android.FlashAir.model.MediaItem;
import standin.CardStandIn;

/**
 * The main screen with the phone joining the card stand-in: auto save and auto reload as the
 * settings pages leave them on.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoSaveAndReloadTest {
    /** A BSSID with a card maker's prefix (Constant.FLASH_AIR_BSSID_PREFIXES). */
    private static final String CARD_BSSID = "e8:e0:b7:c0:ff:ee";
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private File mDcim;
    private CardStandIn mCard;
    private AppHost mHost;

    @Before
    public void setUp() throws Exception {
        // Three photos: OLD.JPG dated before the auto save start date, NEW.JPG and NEW.PNG after
        // it, so the date filter and the type filter each leave out one.
        mDcim = mFolder.newFolder("card", "DCIM", "100TEST");
        photo("OLD.JPG", "jpg", "2024-05-01");
        photo("NEW.JPG", "jpg", "2024-05-10");
        photo("NEW.PNG", "png", "2024-05-10");
        mCard = new CardStandIn(new File(mFolder.getRoot(), "card"), 80);
        mCard.start();

        // Licence and guide already passed, as the splash screen finds them.
        AppHost.returningUser();
        mHost = new AppHost();
    }

    @After
    public void tearDown() {
        // The phone leaves the card and the app, so the card managers are off it for the next test.
        CardWifi.leave();
        mHost.top().finish();
        mHost.settle();
        mCard.stop();
    }

    @Test
    public void autoSaveSavesTheJpegsFromTheStartDate() throws Exception {
        // As the auto save pages store them: on, JPEG only, from 6 May 2024; saved to a chosen folder.
        File phone = mFolder.newFolder("phone");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ApplicationSettingManager.setSavedLocationType(mContext, 1);
        ApplicationSettingManager.setSavedLocationPath(mContext, phone.getPath());
        ApplicationSettingManager.setAutoSaveState(mContext, true);
        ApplicationSettingManager.setAutoSaveSettingValue(mContext, "JPEG", true);
        // The date is day-month-year, so 06-05-2024 is 6 May. OLD.JPG (1 May) falls before it and
        // NEW.PNG is not JPEG, which leaves NEW.JPG as the only file saved.
        ApplicationSettingManager.setAutoSaveSettingDateString(mContext, "06-05-2024");

        MainActivity main = (MainActivity) mHost.launch();
        // What the state view shows after each state it is given.
        List<String> states = new ArrayList<>();
        // The test listener first passes each state on to the activity, then records what the view
        // shows. A null reading means the view is missing or neither icon is shown, and is
        // skipped, so the list holds only visible states.
        AutoSaveManager.setAutoSaveListener(state -> {
            main.onAutoSaveStateChanged(state);
            String shown = state(main);
            if (shown != null) {
                states.add(shown);
            }
        });
        CardWifi.join("card-standin", CARD_BSSID);
        // At most 600 steps of 100 ms, about a minute of looper time; the loop stops as soon as
        // done has been seen.
        for (int i = 0; i < 600 && !states.contains("done"); i++) {
            step();
        }
        assertEquals(List.of("saving", "done"), states);
        // In the card's own folder (separate folders per card is on by default).
        assertEquals(List.of("card-standin"), List.of(phone.list()));
        assertEquals(List.of("NEW.JPG"), List.of(new File(phone, "card-standin").list()));
    }

    @Test
    public void photoAddedToTheCardAppearsWithAutoReload() throws Exception {
        ApplicationSettingManager.setAutoReload(mContext, true);
        Activity main = mHost.launch();
        CardWifi.join("card-standin", CARD_BSSID);
        // Seeing NEW.PNG means the card's listing has arrived; the full sorted list is then
        // checked.
        for (int i = 0; i < 600 && !listed(main).contains("NEW.PNG"); i++) {
            step();
        }
        assertEquals(List.of("NEW.JPG", "NEW.PNG", "OLD.JPG"), listed(main));

        // Written into the served folder after the list is showing, so only a reload can bring it
        // in.
        photo("ADDED.JPG", "jpg", "2024-05-20");
        for (int i = 0; i < 600 && !listed(main).contains("ADDED.JPG"); i++) {
            step();
        }
        assertTrue(listed(main).contains("ADDED.JPG"));
    }

    private void photo(String name, String type, String date) throws Exception {
        File file = new File(mDcim, name);
        // A blank 64x48 image in the given format; only the name, type and date matter to the
        // tests.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), type, file);
        // Set to noon local time on the given date, the modification time the date filter
        // compares.
        file.setLastModified(LocalDate.parse(date).atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
    }

    private static void step() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // idleFor advances only the looper's clock, so the short real sleep gives other threads
        // wall time to make progress.
        Thread.sleep(10);
    }

    /** What the auto save state view in the action bar shows. */
    private static String state(Activity main) {
        ImageView image = main.findViewById(R.id.auto_save_state);
        if (image == null) {
            return null;
        }
        if (image.getBackground() instanceof AnimationDrawable) {
            return "saving";
        }
        // done is recognised by the drawable's source resource, ic_auto_save_stop; any other still
        // image reads as no state.
        return image.getDrawable() != null
                && shadowOf(image.getDrawable()).getCreatedFromResId() == R.drawable.ic_auto_save_stop ? "done" : null;
    }

    /** Names of the card's files the main screen's list holds, sorted. */
    private static List<String> listed(Activity main) {
        List<String> names = new ArrayList<>();
        ListView list = main.findViewById(R.id.listview);
        if (list != null) {
            // The list's adapter is read as a BaseListAdapter to get at the media items behind the
            // rows.
            for (MediaItem item : ((BaseListAdapter) list.getAdapter()).getMediaItems()) {
                names.add(item.getFileName());
            }
        }
        // Natural string order, so the first listing compares as NEW.JPG, NEW.PNG, OLD.JPG.
        names.sort(null);
        return names;
    }
}
