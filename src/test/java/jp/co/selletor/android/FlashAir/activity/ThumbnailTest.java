/*
 * Robolectric tests that launch MainActivity through AppHost and check which bitmaps its photo
 * grid shows for files on a CardStandIn card and in the phone's media store. setUp prepares the
 * host, media permission, mounted storage and a MediaStoreHost before each test. launchWithCard
 * must run before thumbnails: it serves the temporary folder from a CardStandIn, joins its Wi-Fi
 * and launches the activity. thumbnails polls the list view until enough cells have finished
 * loading, and collect walks the view tree to key each loaded bitmap by the path or URI in the
 * cell's content description.
 */
package jp.co.selletor.android.FlashAir.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.exifinterface.media.ExifInterface;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import jp.co.selletor.android.FlashAir.AppHost;
import jp.co.selletor.android.FlashAir.CardWifi;
import jp.co.selletor.android.FlashAir.MediaStoreHost;
import jp.co.selletor.android.FlashAir.R;
import jp.co.selletor.android.FlashAir.manager.ApplicationSettingManager;
import jp.co.selletor.android.FlashAir.manager.NetworkManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import standin.CardStandIn;

/** The photo grid of the main screen showing thumbnails of the card stand-in's and the phone's files. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThumbnailTest {

    /**
     * Root of the files CardStandIn serves; the card paths asserted below are relative to it.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * Stays null unless a test calls launchWithCard, so tearDown stops it only when one was
     * started.
     */
    private CardStandIn mCard;
    private AppHost mHost;
    private MediaStoreHost mMedia;

    @Before
    public void setUp() throws Exception {
        AppHost.returningUser();
        AppHost.grantMedia();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        mMedia = MediaStoreHost.install();
        mHost = new AppHost();
    }

    @After
    public void tearDown() {
        if (mCard != null) {
            mCard.stop();
        }
    }

    @Test
    public void cardJpegsShowThumbnailsPortraitOneTurnedByExif() throws Exception {
        // The folder is created under the served root, so the grid lists these files as
        // /DCIM/100TEST/....
        File dcim = mFolder.newFolder("DCIM", "100TEST");
        jpeg(new File(dcim, "WIDE.JPG"));
        File portrait = jpeg(new File(dcim, "PORTRAIT.JPG"));
        ExifInterface exif = new ExifInterface(portrait.getPath());
        // EXIF orientation 6 means the stored 64x48 image must be turned a quarter turn for
        // display.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
        exif.saveAttributes();

        Map<String, Bitmap> shown = thumbnails(launchWithCard(), 2);
        Bitmap wide = shown.get("/DCIM/100TEST/WIDE.JPG");
        // The unrotated 64x48 source is wider than tall, so the thumbnail must stay landscape.
        assertTrue(wide.getWidth() + "x" + wide.getHeight(), wide.getWidth() > wide.getHeight());
        Bitmap turned = shown.get("/DCIM/100TEST/PORTRAIT.JPG");
        // Only a rotation applied from the EXIF tag can make this thumbnail taller than wide.
        assertTrue(turned.getWidth() + "x" + turned.getHeight(), turned.getHeight() > turned.getWidth());
    }

    @Test
    public void phoneVideoShowsFrameAndTextNamedLikeImageNone() throws Exception {
        MainActivity main = launchWithCard();
        // The bytes are plain text under a .jpg name, so they cannot be decoded as an image.
        Uri text = mMedia.addImage("notes.jpg", "not a picture".getBytes("US-ASCII"));
        // A video row as the system's media store keeps it, with the path and size it fills in.
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, "clip.mp4");
        values.put(MediaStore.MediaColumns.DATA, "/storage/emulated/0/DCIM/clip.mp4");
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, "0");
        values.put(MediaStore.MediaColumns.SIZE, "0");
        Uri video = mContext.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        // getFrameAtTime() reads the frame the retriever holds for time 1.
        ShadowMediaMetadataRetriever.addFrame(mContext, video, 1, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));

        // A picture whose capture date was left blank, as cameras without a clock write it.
        File undated = jpeg(mFolder.newFile("undated.jpg"));
        ExifInterface exif = new ExifInterface(undated.getPath());
        exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, "2020:01:02 03:04:05");
        exif.saveAttributes();
        // ISO-8859-1 maps every byte to one char and back, so the round trip keeps the binary JPEG
        // intact; the 19-char date becomes 19 blank-filled chars, so EXIF offsets stay valid.
        String bytes = new String(Files.readAllBytes(undated.toPath()), StandardCharsets.ISO_8859_1);
        Uri blank = mMedia.addImage("undated.jpg", bytes.replace("2020:01:02 03:04:05", "    :  :     :  :  ").getBytes(StandardCharsets.ISO_8859_1));

        // Moves the grid off the card category chosen at launch, so the three entries below are
        // keyed by media store URIs.
        main.onNavigationItemSelected(1, 1);
        Map<String, Bitmap> shown = thumbnails(main, 3);
        assertTrue(shown.containsKey(blank.toString()));
        Bitmap thumbnail = shown.get(video.toString());
        assertEquals(64, thumbnail.getWidth());
        assertEquals(48, thumbnail.getHeight());
        // Undecodable content falls back to the no_media drawable, compared here pixel by pixel.
        assertTrue(shown.get(text.toString()).sameAs(BitmapFactory.decodeResource(main.getResources(), R.drawable.no_media)));
    }

    /** The phone on the card stand-in's Wi-Fi, launched from the launcher on the photos category. */
    private MainActivity launchWithCard() throws Exception {
        mCard = new CardStandIn(mFolder.getRoot(), 80);
        mCard.start();
        // Category 0 makes the grid open on the card's photos.
        ApplicationSettingManager.setLastSelectedCategory(mContext, 0);
        NetworkManager.INSTANCE.bindToApplicationContext();
        CardWifi.join("card-standin", "e8:e0:b7:c0:ff:ee");
        return (MainActivity) mHost.launch();
    }

    /** Waits until count grid cells show a loaded bitmap; returns them by the cells' file paths. */
    private Map<String, Bitmap> thumbnails(MainActivity main, int count) throws InterruptedException {
        Map<String, Bitmap> shown = new HashMap<>();
        // At most 100 rounds of 50 ms, about five seconds, before the count assertion fails.
        for (int i = 0; i < 100 && shown.size() < count; i++) {
            Thread.sleep(50);
            mHost.settle();
            // Each round rebuilds the map, so cells that were recycled or removed do not linger.
            shown.clear();
            collect(main.findViewById(R.id.listview), shown);
        }
        assertEquals("shown: " + shown.keySet(), count, shown.size());
        return shown;
    }

    private static void collect(View view, Map<String, Bitmap> shown) {
        // findViewById also matches the view itself, and a cell is recognised by a content
        // description plus this loading view.
        View loading = view.findViewById(R.id.content_cell_loading);
        if (view.getContentDescription() != null && loading != null) {
            Drawable drawable = ((ImageView) view.findViewById(R.id.content_cell_thumbnail)).getDrawable();
            // Cells still showing the loading view, or holding a non-bitmap drawable, are skipped
            // until a later round.
            if (loading.getVisibility() != View.VISIBLE && drawable instanceof BitmapDrawable) {
                String description = view.getContentDescription().toString();
                // The key is the text after the first comma, e.g. "x,/DCIM/100TEST/WIDE.JPG" gives
                // the path; with no comma, indexOf is -1 and the whole description is kept.
                shown.put(description.substring(description.indexOf(',') + 1), ((BitmapDrawable) drawable).getBitmap());
            }
        } else if (view instanceof ViewGroup) {
            // Descends only through views that are not cells, so a cell's own children are never
            // scanned twice.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), shown);
            }
        }
    }

    private static File jpeg(File file) throws Exception {
        // Writes a blank 64x48 RGB JPEG, landscape unless EXIF says otherwise.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }
}
