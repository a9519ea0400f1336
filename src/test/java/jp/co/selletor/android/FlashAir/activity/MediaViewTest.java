/*
 * Opens MediaViewActivity by tapping the main screen's grid and checks paging, download, open-in,
 * sharing over another Wi-Fi, EXIF, deleting a phone photo, video playback and losing the card.
 * setUp writes two coloured JPEGs, one with EXIF tags, and two videos to the card folder with
 * chosen modification times. It also resets DiskUtility's and FileProvider's static caches, adds
 * copies of the photos to MediaStoreHost, joins the card's network, launches, and waits for
 * IMG_0001's cell. Tests find cells by content description, pick menu items through select once
 * they are enabled, and poll with waitFor. Intents handed to other apps are read from the end of
 * mHost.external. Native graphics lets real bitmaps be decoded and drawn, so the shown image's
 * width can be measured.
 */
package jp.co.selletor.android.FlashAir.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.ListView;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.exifinterface.media.ExifInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import jp.co.selletor.android.FlashAir.AppHost;
import jp.co.selletor.android.FlashAir.CardWifi;
import jp.co.selletor.android.FlashAir.MediaStoreHost;
import jp.co.selletor.android.FlashAir.R;
import jp.co.selletor.android.FlashAir.fragment.VideoPageFragment;
import jp.co.selletor.android.FlashAir.manager.DiskUtility;
import jp.co.selletor.android.FlashAir.manager.NetworkManager;
import standin.CardStandIn;

/**
 * The viewer, opened from the main screen on the card stand-in's photos (the phone on the card's
 * Wi-Fi, licence and walkthrough already passed) by tapping a grid cell as a user would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaViewTest {
    /**
     * The prefix of card paths as they appear in the cells' content descriptions; cell and open
     * take DIR plus a file name.
     */
    private static final String DIR = "/DCIM/100TEST/";

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private final Application mApp = RuntimeEnvironment.getApplication();
    private File mCardDir;
    private CardStandIn mCard;
    private AppHost mHost;
    private MediaStoreHost mMedia;
    private Activity mMain;
    /**
     * mPhoto1 and mPhoto2 are the MediaStore URIs of the phone copies, used by the delete test.
     */
    private Uri mPhoto1;
    private Uri mPhoto2;

    @Before
    public void setUp() throws Exception {
        // Newest first in the grid and the viewer: MP4, IMG_0002 (480x640), IMG_0001 (640x480), MOV.
        mCardDir = mFolder.newFolder("DCIM", "100TEST");
        // IMG_0001 is landscape at 640x480 and IMG_0002 portrait at 480x640, so the width of the
        // shown bitmap tells which one is on screen.
        jpeg("IMG_0001.JPG", 640, 480, Color.RED);
        ExifInterface exif = new ExifInterface(new File(mCardDir, "IMG_0001.JPG"));
        exif.setAttribute(ExifInterface.TAG_MAKE, "Maker");
        exif.setAttribute(ExifInterface.TAG_MODEL, "Camera 7");
        exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, "2024:05:06 07:08:10");
        // 25 is 0x19, the value behind the flash_mode_0x19 string the EXIF test expects.
        exif.setAttribute(ExifInterface.TAG_FLASH, "25");
        exif.saveAttributes();
        // IMG_0001 (1700000060000) is 60,000 ms older than IMG_0002 (1700000120000). The MP4
        // (3000000000000) is the newest and the MOV (1600000000000) the oldest, which gives the
        // order MP4, IMG_0002, IMG_0001, MOV.
        new File(mCardDir, "IMG_0001.JPG").setLastModified(1700000060000L);
        jpeg("IMG_0002.JPG", 480, 640, Color.BLUE);
        new File(mCardDir, "IMG_0002.JPG").setLastModified(1700000120000L);
        // The videos hold only zero bytes; they are never decoded, only copied and compared.
        Files.write(new File(mCardDir, "MOV_0003.MP4").toPath(), new byte[3000]);
        new File(mCardDir, "MOV_0003.MP4").setLastModified(3000000000000L);
        Files.write(new File(mCardDir, "MOV_0000.MOV").toPath(), new byte[2000]);
        new File(mCardDir, "MOV_0000.MOV").setLastModified(1600000000000L);
        mCard = new CardStandIn(mFolder.getRoot(), 80);
        mCard.start();

        AppHost.returningUser();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A new app process on the phone: the folders of this test's app data are looked up again.
        ReflectionHelpers.setStaticField(DiskUtility.class, "mIsInit", false);
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        AppHost.grantMedia();
        mHost = new AppHost();
        mMedia = MediaStoreHost.install();
        // The phone copies carry the card photos' bytes, so their content is known.
        mPhoto1 = mMedia.addImage("PHONE_1.JPG", bytes("IMG_0001.JPG"));
        mPhoto2 = mMedia.addImage("PHONE_2.JPG", bytes("IMG_0002.JPG"));
        NetworkManager.INSTANCE.bindToApplicationContext();
        CardWifi.join("card-standin", "e8:e0:b7:c0:ff:ee");
        mMain = mHost.launch();
        // Every test's open needs the grid loaded; this waits for it before any test starts.
        waitFor(() -> cell(DIR + "IMG_0001.JPG") != null);
    }

    @After
    public void tearDown() {
        mCard.stop();
    }

    @Test
    public void swipeShowsNextFullSizeImage() {
        AppCompatActivity viewer = open(DIR + "IMG_0002.JPG");
        // IMG_0002 is second of the four files, newest first.
        assertEquals("2 / 4", viewer.getSupportActionBar().getTitle());
        // 480 is IMG_0002's width, so the full-size bitmap of that page has loaded.
        waitFor(() -> shownBitmapWidth(viewer) == 480);

        View pager = viewer.findViewById(R.id.viewPager);
        swipeLeft(pager);
        // A left swipe moves to the next older file, IMG_0001, 640 wide and third of four.
        waitFor(() -> shownBitmapWidth(viewer) == 640);
        assertEquals("3 / 4", viewer.getSupportActionBar().getTitle());
    }

    @Test
    public void downloadSavesCardFileToPhone() throws IOException {
        AppCompatActivity viewer = open(DIR + "IMG_0001.JPG");
        select(viewer, R.id.action_download);
        waitFor(() -> newestImage() != null);
        assertArrayEquals(bytes("IMG_0001.JPG"), newestImage());
    }

    @Test
    public void imageGoneFromCardLeavesTheMenuUsable() {
        // With the file deleted before opening, the viewer's fetch from the card fails.
        new File(mCardDir, "IMG_0001.JPG").delete();
        AppCompatActivity viewer = open(DIR + "IMG_0001.JPG");
        String error = viewer.getString(R.string.view_communication_error);
        waitFor(() -> {
            android.app.Dialog shown = ShadowDialog.getLatestDialog();
            TextView message = shown == null ? null : shown.findViewById(R.id.messageText);
            // contentEquals compares the string with the dialog's CharSequence text without
            // needing a String.
            return message != null && shown.isShowing() && error.contentEquals(message.getText());
        });
        assertTrue(shadowOf(viewer).getOptionsMenu().findItem(R.id.action_download).isEnabled());
    }

    @Test
    public void openInOffersCardFileToOtherApps() {
        AppCompatActivity viewer = open(DIR + "IMG_0001.JPG");
        select(viewer, R.id.action_openin);
        // The last recorded external intent is the one this menu action sent.
        Intent chooser = mHost.external.get(mHost.external.size() - 1);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/jpeg", view.getType());
        assertTrue(view.getData().getPath().endsWith("/IMG_0001.JPG"));
    }

    @Test
    public void shareSwitchesToInternetWifiAndHandsFileToApps() throws Exception {
        // The phone: location on, the system's app chooser, and a home network in range.
        Settings.Secure.putInt(mApp.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // The system chooser is registered with an ACTION_CHOOSER filter so that chooser intents
        // resolve to an activity.
        ComponentName chooser = new ComponentName("android", "com.android.internal.app.ChooserActivity");
        shadowOf(mApp.getPackageManager()).addActivityIfNotPresent(chooser);
        IntentFilter choose = new IntentFilter(Intent.ACTION_CHOOSER);
        choose.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(mApp.getPackageManager()).addIntentFilterForActivity(chooser, choose);
        ScanResult home = new ScanResult();
        home.SSID = "home";
        home.BSSID = "02:11:22:33:44:55";
        shadowOf(mApp.getSystemService(WifiManager.class)).setScanResults(Collections.singletonList(home));

        AppCompatActivity viewer = open(DIR + "IMG_0001.JPG");
        // The card's Wi-Fi has no internet, so the viewer scans for another network.
        select(viewer, R.id.action_share);
        // The scan results set above are delivered to the app's receivers only by this broadcast.
        mApp.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        mHost.settle();
        AlertDialog networks = (AlertDialog) dialog(viewer, "wifiSelectionDialog");
        ListView list = networks.getListView();
        // The row is found by its text, so the test does not depend on where "home" sits in the
        // list.
        for (int i = 0; i < list.getCount(); i++) {
            if ("home".equals(list.getItemAtPosition(i))) {
                shadowOf(networks).clickOnItem(i);
            }
        }
        mHost.settle();
        AlertDialog login = (AlertDialog) dialog(viewer, "wifiLoginDialog");
        passwordField(login.getWindow().getDecorView()).setText("secret");
        login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        mHost.settle();
        // Joining the home network completes the switch the login started; the viewer then
        // finishes and hands the file on.
        CardWifi.join("home", "02:11:22:33:44:55");
        waitFor(viewer::isFinishing);
        mHost.settle();

        Intent shared = mHost.external.get(mHost.external.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertTrue(((Uri) shared.getParcelableExtra(Intent.EXTRA_STREAM)).getPath().endsWith("/IMG_0001.JPG"));
        // The viewer returns this result code to the activity that opened it.
        assertEquals(MediaViewActivity.MEDIA_VIEW_PHOTO_SHARE, shadowOf(viewer).getResultCode());
    }

    @Test
    public void exifShowsCameraSizeAndDate() {
        AppCompatActivity viewer = open(DIR + "IMG_0001.JPG");
        select(viewer, R.id.action_view_exif);
        Activity exif = mHost.settle();
        assertEquals(ExifInfoActivity.class, exif.getClass());
        assertEquals("Camera 7", text(exif, R.id.cameras));
        assertEquals("Maker", text(exif, R.id.manufacturer));
        assertEquals("640x480", text(exif, R.id.image_size));
        assertEquals("2024:05:06 07:08:10", text(exif, R.id.shooting_date));
        assertEquals("IMG_0001.JPG", text(exif, R.id.file_name));
        assertEquals(exif.getString(R.string.flash_mode_0x19), text(exif, R.id.flash_mode));
    }

    @Test
    public void deleteRemovesPhoneFileFromPhoneAndList() {
        ((AppCompatActivity) mMain).getSupportActionBar().setSelectedNavigationItem(1);
        waitFor(() -> cell(mPhoto1.toString()) != null);
        AppCompatActivity viewer = open(mPhoto1.toString());
        // PHONE_1 is first of the two phone images.
        assertEquals("1 / 2", viewer.getSupportActionBar().getTitle());
        select(viewer, R.id.action_delete);
        ((AlertDialog) dialog(viewer, "deleteConfirmationDialog")).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the deletion the title becomes "1 / 1", with only PHONE_2 left.
        waitFor(() -> "1 / 1".equals(String.valueOf(viewer.getSupportActionBar().getTitle())));
        try (Cursor row = mApp.getContentResolver().query(mPhoto1, null, null, null, null)) {
            // The URI now matches no row, so the image was removed from MediaStore and not just
            // from the viewer.
            assertEquals(0, row.getCount());
        }

        mHost.back();
        // Back on the main screen the grid must still show PHONE_2 and no longer PHONE_1.
        waitFor(() -> cell(mPhoto2.toString()) != null && cell(mPhoto1.toString()) == null);
    }

    @Test
    public void videoOpensPlaybackScreen() throws IOException {
        AppCompatActivity viewer = open(DIR + "MOV_0003.MP4");
        View play = viewer.findViewById(R.id.playButton);
        // The play button becomes visible only after the page has loaded.
        waitFor(() -> play.getVisibility() == View.VISIBLE);
        play.performClick();
        Activity playback = mHost.settle();
        assertEquals(VideoPlaybackActivity.class, playback.getClass());
        // The FILE_PATH extra names a local file, compared byte for byte with the card's, so the
        // whole video was copied before playback.
        File played = new File(playback.getIntent().getStringExtra(VideoPageFragment.FILE_PATH));
        assertArrayEquals(bytes("MOV_0003.MP4"), Files.readAllBytes(played.toPath()));
    }

    @Test
    public void videoOfUnplayableFormatOffersOtherApps() {
        AppCompatActivity viewer = open(DIR + "MOV_0000.MOV");
        View play = viewer.findViewById(R.id.playButton);
        waitFor(() -> play.getVisibility() == View.VISIBLE);
        play.performClick();
        AppCompatActivity playback = (AppCompatActivity) mHost.settle();
        // The phone's media player fails on the format.
        VideoView video = playback.findViewById(R.id.videoViewer);
        // The error listener is called directly with MEDIA_ERROR_UNKNOWN, as the phone's player
        // would call it.
        shadowOf(video).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        mHost.settle();
        ((AlertDialog) dialog(playback, "unSupportMovieConfirmationDialog")).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        mHost.settle();
        Intent view = mHost.external.get(mHost.external.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getData().getPath().endsWith("/MOV_0000.MOV"));
        // After handing the video to another app, the playback screen is gone and the viewer is
        // back on top.
        assertEquals(viewer, mHost.top());
    }

    @Test
    public void lostCardClosesViewer() {
        AppCompatActivity viewer = open(DIR + "IMG_0002.JPG");
        // Leaving the card's network makes the viewer finish with MEDIA_VIEW_LOST_CONNECTION and
        // returns to the main screen.
        CardWifi.leave();
        mHost.settle();
        assertTrue(viewer.isFinishing());
        assertEquals(MediaViewActivity.MEDIA_VIEW_LOST_CONNECTION, shadowOf(viewer).getResultCode());
        assertEquals(mMain, mHost.top());
    }

    /**
     * Depth-first search for the first EditText. The loop condition checks instanceof ViewGroup,
     * so the children of a plain view are never read, and null is returned when nothing matches.
     */
    private static EditText passwordField(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = passwordField(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static android.app.Dialog dialog(AppCompatActivity activity, String tag) {
        // A missing tag makes the cast yield null, and getDialog then throws a
        // NullPointerException.
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private byte[] bytes(String name) throws IOException {
        return Files.readAllBytes(new File(mCardDir, name).toPath());
    }

    /**
     * The IOException is rethrown unchecked so newestImage can be called inside a BooleanSupplier,
     * which cannot throw checked exceptions.
     */
    private byte[] newestImage() {
        try {
            return mMedia.newest("images");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Picks an item of the viewer's menu once the page has loaded and enabled it. */
    private void select(AppCompatActivity viewer, int id) {
        waitFor(() -> {
            MenuItem item = shadowOf(viewer).getOptionsMenu().findItem(id);
            return item != null && item.isVisible() && item.isEnabled();
        });
        // The item is looked up again after the wait and passed straight to onOptionsItemSelected,
        // without going through a toolbar view.
        viewer.onOptionsItemSelected(shadowOf(viewer).getOptionsMenu().findItem(id));
        mHost.settle();
    }

    /**
     * Fills the whole image with one colour and writes it as a JPEG into the card folder.
     */
    private void jpeg(String name, int width, int height, Color color) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = image.getGraphics();
        g.setColor(color);
        g.fillRect(0, 0, width, height);
        ImageIO.write(image, "jpg", new File(mCardDir, name));
    }

    /**
     * Android matches content descriptions as a case-insensitive substring. The leading comma
     * makes the path match only where it follows a comma, not inside a longer text that ends the
     * same way. The first match is returned, or null if there is none.
     */
    private View cell(String path) {
        ArrayList<View> cells = new ArrayList<>();
        mMain.getWindow().getDecorView().findViewsWithText(cells, "," + path, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return cells.isEmpty() ? null : cells.get(0);
    }

    /** Taps the grid cell of a card file and returns the viewer once its page is up. */
    private AppCompatActivity open(String path) {
        cell(path).performClick();
        Activity viewer = mHost.settle();
        assertEquals(MediaViewActivity.class, viewer.getClass());
        return (AppCompatActivity) viewer;
    }

    /** The width of the bitmap on the page showing in the pager. */
    private static int shownBitmapWidth(Activity viewer) {
        androidx.viewpager.widget.ViewPager pager = viewer.findViewById(R.id.viewPager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (page.getLeft() - pager.getScrollX() == 0) {
                ImageView image = page.findViewById(R.id.image_view);
                if (image != null && image.getDrawable() instanceof BitmapDrawable) {
                    Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
                    return bitmap == null ? -1 : bitmap.getWidth();
                }
            }
        }
        return -1;
    }

    /** A finger drawn from right to left across three quarters of the view. */
    private void swipeLeft(View view) {
        long down = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        float from = view.getWidth() * 0.9f;
        float to = view.getWidth() * 0.15f;
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, from, y, 0));
        for (int step = 1; step <= 10; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    from + (to - from) * step / 10, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, to, y, 0));
        // The display draws frames while the pager settles on the page.
        View window = view.getRootView();
        // Drawing the whole window into a bitmap for 60 frames of 16 ms each (about 960 ms) lets
        // the pager run its scroll, which advances only while frames are drawn.
        Canvas canvas = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            window.draw(canvas);
        }
        mHost.settle();
    }

    /** Runs the main looper and background work until the condition holds (30 s at most). */
    private void waitFor(BooleanSupplier condition) {
        // At most 300 rounds of 100 ms of looper time, which is 30 s, each followed by a 20 ms
        // real sleep. The assertTrue after the loop fails the test if the condition never held.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        assertTrue(condition.getAsBoolean());
    }
}
