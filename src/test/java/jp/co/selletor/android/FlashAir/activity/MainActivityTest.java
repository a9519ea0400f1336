/*
 * Tests the main screen against a CardStandIn whose folder holds two JPEGs in DCIM/100TEST and a
 * song in MUSIC, with the phone joined to the card's network before launch. setUp marks the user
 * as returning, grants media access, mounts external storage and installs MediaStoreHost.
 * launchWithCard writes the files, starts the card and launches, then waits until the list shows
 * both photos. Tests move through the drawer, the date menu and selection mode. They read results
 * from the list's TextViews, from the intents recorded in mHost.external and from the images saved
 * to MediaStore.
 */
package jp.co.selletor.android.FlashAir.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import jp.co.selletor.android.FlashAir.AppHost;
import jp.co.selletor.android.FlashAir.CardWifi;
import jp.co.selletor.android.FlashAir.MediaStoreHost;
import jp.co.selletor.android.FlashAir.R;
import jp.co.selletor.android.FlashAir.adapter.PhotoVideoListAdapter;
import jp.co.selletor.android.FlashAir.fragment.MusicCategoryFragment;
import jp.co.selletor.android.FlashAir.manager.ApplicationSettingManager;
import jp.co.selletor.android.FlashAir.manager.DownloadManager;
import jp.co.selletor.android.FlashAir.manager.EnumDefinition;
import jp.co.selletor.android.FlashAir.manager.NetworkManager;
import jp.co.selletor.android.FlashAir.manager.Utils;
import jp.co.selletor.android.FlashAir.model.MediaItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import standin.CardStandIn;

/**
 * The main screen started from the launcher, the licence and walkthrough already passed and the
 * phone on the card stand-in's Wi-Fi.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private final Context mContext = RuntimeEnvironment.getApplication();
    private CardStandIn mCard;
    private AppHost mHost;

    @Before
    public void setUp() throws Exception {
        AppHost.returningUser();
        AppHost.grantMedia();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MediaStoreHost.install();
        mHost = new AppHost();
    }

    @After
    public void tearDown() {
        // mCard is still null if a test fails before launchWithCard starts the card.
        if (mCard != null) {
            mCard.stop();
        }
    }

    @Test
    public void listsCardPhotosByDateMusicAndFoldersThenPhoneFiles() throws Exception {
        MainActivity main = launchWithCard();

        ListView list = main.findViewById(R.id.listview);
        PhotoVideoListAdapter photos = (PhotoVideoListAdapter) list.getAdapter();
        // IMG_0002 has the later modification time, so it comes first, newest first.
        assertEquals(List.of("IMG_0002.JPG", "IMG_0001.JPG"), names(photos.getCurrentListMediaItem()));
        for (MediaItem photo : photos.getCurrentListMediaItem()) {
            // Each expected label is built with the app's own Utils.getMediumDateFormat, so the
            // check holds in any default locale.
            assertTrue(texts(list).contains(Utils.getMediumDateFormat(main, photo.getDateTime())));
        }

        // Music: a tap on a song fetches it and offers to open it in another app.
        drawer(main, 1);
        assertTrue(main.getCurrentFragment() instanceof MusicCategoryFragment);
        rowWithText(main, "SONG.MP3").performClick();
        // The song is fetched off the main thread. Up to 40 settles are run until a chooser is
        // recorded; if none is, get(0) below throws IndexOutOfBoundsException.
        for (int i = 0; i < 40 && mHost.external.isEmpty(); i++) {
            mHost.settle();
        }
        Intent chooser = mHost.external.get(0);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getData().toString().endsWith("SONG.MP3"));

        // Folders: into DCIM and back.
        drawer(main, 2);
        // The root fragment is kept so that, after back, the same instance can be checked rather
        // than a new one.
        Fragment root = main.getCurrentFragment();
        rowWithText(main, "DCIM").performClick();
        mHost.settle();
        assertNotSame(root, main.getCurrentFragment());
        assertTrue(texts(main.findViewById(R.id.listview)).contains("100TEST"));
        mHost.back();
        assertSame(root, main.getCurrentFragment());
        assertTrue(texts(main.findViewById(R.id.listview)).contains("MUSIC"));

        // The phone's own files, from the root of its storage.
        new File(Environment.getExternalStorageDirectory(), "Notes").mkdirs();
        // Selecting item 1 of the navigation switches to the phone's files, as the DEVICE mode
        // asserted next confirms.
        main.onNavigationItemSelected(1, 1);
        mHost.settle();
        assertEquals(EnumDefinition.SwitchMode.DEVICE, main.getCurrentSwitchMode());
        assertTrue(texts(main.findViewById(R.id.listview)).contains("Notes"));
    }

    @Test
    public void dateMenuShowsItsButtonsAndGroupsByMonth() throws Exception {
        MainActivity main = launchWithCard();

        main.findViewById(R.id.animation_date).performClick();
        mHost.settle();
        View menu = main.findViewById(R.id.date_view_animation);
        assertEquals(View.VISIBLE, menu.getVisibility());
        // An alpha of exactly 1 means the menu's show animation has finished within the settle.
        assertEquals(1f, menu.getAlpha(), 0f);

        main.findViewById(R.id.bt_month).performClick();
        mHost.settle();
        // The month label of IMG_0002's modification time, in the default locale and the pattern
        // the list is expected to show.
        String month = new SimpleDateFormat("MMM yyyy", Locale.getDefault()).format(new Date(1715058490000L));
        assertTrue(texts(main.findViewById(R.id.listview)).contains(month));
    }

    @Test
    public void downloadsTwoSelectedPhotos() throws Exception {
        MainActivity main = launchWithCard();

        List<View> cells = cells(main.findViewById(R.id.listview));
        // A long click starts selection mode with the first cell, and a plain click then adds the
        // second, which makes the count 2 in the title.
        cells.get(0).performLongClick();
        cells.get(1).performClick();
        // The action mode is read from the private field mActionMode by reflection.
        ActionMode selection = ReflectionHelpers.getField(main, "mActionMode");
        assertEquals(main.getString(R.string.title_selected_item_count, 2), selection.getTitle());
        selection.getMenu().performIdentifierAction(R.id.action_download, 0);

        // Saved where photo downloads go: the phone's image collection, with the card's bytes.
        for (int i = 0; i < 200 && DownloadManager.INSTANCE.isDownloading(); i++) {
            idle();
        }
        List<String> saved = savedImages();
        File dir = new File(mFolder.getRoot(), "DCIM/100TEST");
        // savedImages sorts by display name, so IMG_0001 comes first; each byte count must equal
        // the card file's length.
        assertEquals(List.of("IMG_0001.JPG:" + new File(dir, "IMG_0001.JPG").length(),
                "IMG_0002.JPG:" + new File(dir, "IMG_0002.JPG").length()), saved);
    }

    /**
     * Lists every row of the phone's image collection, sorted by display name, as
     * "name:byteCount". The bytes are counted by reading each row's content through the resolver.
     */
    private List<String> savedImages() throws Exception {
        List<String> saved = new ArrayList<>();
        ContentResolver resolver = mContext.getContentResolver();
        try (Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME}, null, null,
                MediaStore.MediaColumns.DISPLAY_NAME)) {
            while (cursor.moveToNext()) {
                // The query returns only the id, so the content URI of each row is rebuilt by
                // appending it.
                Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0));
                try (InputStream in = resolver.openInputStream(uri)) {
                    saved.add(cursor.getString(1) + ":" + in.readAllBytes().length);
                }
            }
        }
        return saved;
    }

    /** Card files: two photos a day apart, a song; the phone joined to the card before the start. */
    private MainActivity launchWithCard() throws Exception {
        // newFolder fails if the folder already exists, so launchWithCard can run only once per
        // test.
        File dcim = mFolder.newFolder("DCIM", "100TEST");
        // The two modification times differ by 86,400,000 ms; jpeg returns its file so the time
        // can be set in the same line.
        jpeg(new File(dcim, "IMG_0001.JPG")).setLastModified(1714972090000L);
        jpeg(new File(dcim, "IMG_0002.JPG")).setLastModified(1715058490000L);
        // The song is 2048 zero bytes; only its name and the intent that opens it are checked.
        Files.write(new File(mFolder.newFolder("MUSIC"), "SONG.MP3").toPath(), new byte[2048]);
        mCard = new CardStandIn(mFolder.getRoot(), 80);
        mCard.start();
        // Resetting the saved category makes every launch open on the same category, the photo
        // list the first assertions read.
        ApplicationSettingManager.setLastSelectedCategory(mContext, 0);
        NetworkManager.INSTANCE.bindToApplicationContext();
        CardWifi.join("card-standin", "e8:e0:b7:c0:ff:ee");
        MainActivity main = (MainActivity) mHost.launch();
        // Waits up to 200 rounds for at least the two photo rows; the test goes on even if they
        // never appear, and its own assertions then fail.
        for (int i = 0; i < 200 && count(main) < 2; i++) {
            idle();
        }
        return main;
    }

    /**
     * A list not yet inflated counts as 0, so callers can poll before the layout exists.
     */
    private static int count(MainActivity main) {
        ListView list = main.findViewById(R.id.listview);
        return list == null ? 0 : list.getCount();
    }

    /**
     * Clicks a drawer row and waits up to 100 rounds for the new list to have rows; the tests use
     * 1 for music and 2 for folders.
     */
    private void drawer(MainActivity main, int position) {
        ListView drawer = main.findViewById(R.id.navigation_drawer);
        drawer.performItemClick(null, position, 0);
        mHost.settle();
        for (int i = 0; i < 100 && count(main) == 0; i++) {
            idle();
        }
    }

    /**
     * Advances the main looper by 100 ms, then sleeps 20 ms of real time so threads outside the
     * looper can make progress between rounds.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            // The interrupt flag is restored rather than swallowed.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Searches only the rows the ListView currently has as children, that is, the ones laid out.
     * If none matches, it throws an AssertionError listing every text shown.
     */
    private static View rowWithText(MainActivity main, String text) {
        ListView list = main.findViewById(R.id.listview);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(text + " not listed in " + texts(list));
    }

    /**
     * Collects text depth-first from every TextView, including subclasses such as Button, without
     * looking inside them. Other views that are not ViewGroups add nothing.
     */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /**
     * Collects grid cells, recognised by a tag whose class is named MediaItemViewHolder, in layout
     * order. Views that are not visible are skipped together with their subtrees, and the search
     * does not descend into a cell once found.
     */
    private static List<View> cells(View view) {
        List<View> cells = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return cells;
        }
        if (view.getTag() != null && view.getTag().getClass().getSimpleName().equals("MediaItemViewHolder")) {
            cells.add(view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                cells.addAll(cells(((ViewGroup) view).getChildAt(i)));
            }
        }
        return cells;
    }

    private static List<String> names(List<MediaItem> items) {
        List<String> names = new ArrayList<>();
        for (MediaItem item : items) {
            names.add(item.getFileName());
        }
        return names;
    }

    /**
     * Writes a 64x48 RGB image with its default all-black pixels as JPEG.
     */
    private static File jpeg(File file) throws Exception {
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }
}
