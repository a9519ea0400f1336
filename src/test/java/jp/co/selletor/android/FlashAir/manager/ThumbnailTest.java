package jp.co.selletor.android.FlashAir.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;

import androidx.exifinterface.media.ExifInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

import jp.co.selletor.android.FlashAir.model.MediaItem;

/**
 * Thumbnails as the lists ask ThumbnailManager for them: the card's, kept in the cache, and the
 * phone's own files.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThumbnailTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        DiskUtility.initAsDefault(mContext);
        CacheManager.init();
        ResourceManager.INSTANCE.setActivity(Robolectric.buildActivity(Activity.class).setup().get());
    }

    @Test
    public void cardJpegWithOrientation6IsShownPortrait() throws Exception {
        MediaItem item = MediaItem.createFlashAirMediaItem("/DCIM",
                "/DCIM,IMG_0001.JPG,2000000,32,18543,21450", "aabbccddeeff", "");
        // What FlashAirRequestManager keeps of a thumbnail.cgi answer: the card's 160x120 JPEG
        // moved into the cache with the X-exif-* headers of the response.
        RequestData fetched = new RequestData();
        fetched.mCurrentMediaItem = item;
        fetched.mExifInfo = new String[]{"4000", "3000", "6"};
        File temp = new File(DiskUtility.getTempOtherThumbnailFullFilePath(item, true));
        writeJpeg(160, 120, temp);
        CacheManager.moveThumbnail(fetched, temp.getPath());

        Bitmap shown = shownThumbnail(item);
        assertEquals(120, shown.getWidth());
        assertEquals(160, shown.getHeight());
    }

    @Test
    public void phoneImageAndVideoGetThumbnailsAndOtherFileNone() throws Exception {
        File dir = mContext.getExternalFilesDir("DCIM");
        File photo = new File(dir, "photo.jpg");
        writeJpeg(400, 300, photo);
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
        exif.saveAttributes();
        Bitmap shown = shownThumbnail(deviceItem(photo));
        assertEquals(150, shown.getWidth());
        assertEquals(200, shown.getHeight());

        File video = new File(dir, "clip.mp4");
        new FileOutputStream(video).close();
        ShadowMediaMetadataRetriever.addFrame(video.getPath(), 1, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        shown = shownThumbnail(deviceItem(video));
        assertEquals(64, shown.getWidth());
        assertEquals(48, shown.getHeight());

        File notImage = new File(dir, "notes.jpg");
        try (FileOutputStream out = new FileOutputStream(notImage)) {
            out.write("not a picture".getBytes("US-ASCII"));
        }
        MediaItem item = deviceItem(notImage);
        shownThumbnail(item);
        assertFalse(new File(DiskUtility.getCacheThumbnailFullFilePath(item, false)).exists());
    }

    private static MediaItem deviceItem(File file) {
        return MediaItem.createDeviceMediaItem(file.getPath(), false, new Date(file.lastModified()),
                String.valueOf(file.length()));
    }

    private static void writeJpeg(int width, int height, File file) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** The bitmap ThumbnailManager hands to the list once the request is done. */
    private Bitmap shownThumbnail(MediaItem item) throws InterruptedException {
        final Drawable[] shown = new Drawable[1];
        ThumbnailManager.getThumbnail(mContext, item, null, new ThumbnailManager.Callback() {
            @Override
            public void onThumbnailComplete(Drawable icon, MediaItem mediaInfo) {
                shown[0] = icon;
            }
        }, false);
        for (int i = 0; i < 250 && shown[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertNotNull(shown[0]);
        return ((BitmapDrawable) shown[0]).getBitmap();
    }
}
