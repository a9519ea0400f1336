/*
 * Exercises the manager layer against a CardStandIn server that serves a temporary folder, after
 * the phone has joined its Wi-Fi through CardWifi. setUp builds the folder (two JPEGs of opposite
 * shape, a 300000-byte MP4 and a subfolder), starts the server, registers a ListListener with
 * ResourceProxy and binds NetworkManager and joins before FlashAirInfoManager is initialised.
 * Listing is asynchronous: list sends the request through ResourceProxy and then blocks on
 * mListResults, which the listener fills with either the item list or the RequestError. tearDown
 * stops the server after each test.
 */
package jp.co.selletor.android.FlashAir.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import jp.co.selletor.android.FlashAir.CardWifi;
import jp.co.selletor.android.FlashAir.access.FlashAirUtils;
import jp.co.selletor.android.FlashAir.manager.EnumDefinition.RequestType;
import jp.co.selletor.android.FlashAir.manager.EnumDefinition.SwitchMode;
import jp.co.selletor.android.FlashAir.model.MediaItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.CardStandIn;

/**
 * Reads the card (the stand-in serving a temporary folder on http://flashair/) the way the app
 * does once the phone is on the card's Wi-Fi.
 */
@RunWith(RobolectricTestRunner.class)
public class CardReadingTest {

    private static final String SSID = "card-standin";
    /**
     * Local time; setUp turns it into a file time by swapping the space for "T", and the test
     * formats it back with the same pattern.
     */
    private static final String TAKEN = "2024-05-06 07:08:10";

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private CardStandIn mCard;
    /**
     * Filled by the listener's callbacks and drained by list, which waits on it with a timeout.
     */
    private final BlockingQueue<Object> mListResults = new LinkedBlockingQueue<>();

    @Before
    public void setUp() throws Exception {
        File dir = mFolder.newFolder("DCIM", "100TEST");
        jpeg(new File(dir, "IMG_0001.JPG"), 640, 480);
        jpeg(new File(dir, "IMG_0002.JPG"), 480, 640);
        Files.write(new File(dir, "MOV_0003.MP4").toPath(), new byte[300000]);
        new File(dir, "SUB").mkdir();
        // Parsed in the system zone and formatted by SimpleDateFormat in the same zone, so the
        // round trip holds in any zone.
        long taken = LocalDateTime.parse(TAKEN.replace(' ', 'T')).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        // Only IMG_0001 gets a fixed time, and only its date is checked.
        new File(dir, "IMG_0001.JPG").setLastModified(taken);

        mCard = new CardStandIn(mFolder.getRoot(), 80);
        mCard.start();

        // Registered before any request so no list result or error is missed.
        ResourceProxy.addListener(new ListListener());
        NetworkManager.INSTANCE.bindToApplicationContext();
        CardWifi.join(SSID, "02:00:00:c0:ff:ee");
        // checkWifiState must see the joined SSID before FlashAirInfoManager is initialised.
        assertTrue(NetworkManager.INSTANCE.checkWifiState(SSID));
        FlashAirInfoManager.INSTANCE.init();
    }

    @After
    public void tearDown() {
        mCard.stop();
    }

    @Test
    public void readsCardInformationAndFolderList() throws Exception {
        FlashAirInfoManager card = FlashAirInfoManager.INSTANCE;
        assertTrue(card.initFlashAirInformation());
        assertTrue(card.isFlashAirConnected());
        assertEquals(40003, card.getCardVersion());
        assertEquals(SSID, card.getSSID());
        long[] size = card.getSize();
        // Total size counts whole 512-byte units, so the folder's total space is rounded down to a
        // multiple of 512: e.g. 1000 bytes gives 512.
        assertEquals(mFolder.getRoot().getTotalSpace() / 512 * 512, size[1]);
        // Free space must be positive and no more than the total.
        assertTrue(size[0] > 0 && size[0] <= size[1]);

        // list returns Object; on success it is the item list.
        @SuppressWarnings("unchecked")
        List<MediaItem> items = (List<MediaItem>) list("/DCIM/100TEST");
        List<String> names = new ArrayList<>();
        for (MediaItem item : items) {
            // Folders get "/" and files ":size", so one list compares names, kinds and sizes
            // together.
            names.add(item.getFileName() + (item.isDirectory() ? "/" : ":" + item.getSize()));
        }
        File dir = new File(mFolder.getRoot(), "DCIM/100TEST");
        // The JPEG sizes are read from the files, since the length ImageIO writes is not fixed
        // here.
        assertEquals(List.of("IMG_0001.JPG:" + new File(dir, "IMG_0001.JPG").length(),
                "IMG_0002.JPG:" + new File(dir, "IMG_0002.JPG").length(),
                "MOV_0003.MP4:300000", "SUB/"), names);
        assertEquals("/DCIM/100TEST/IMG_0001.JPG", items.get(0).getFullFilePath());
        assertEquals(TAKEN, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(items.get(0).getDateTime()));
    }

    @Test
    public void missingFolderFailsAndWrongMasterCodeIsRefused() throws Exception {
        assertTrue(FlashAirInfoManager.INSTANCE.initFlashAirInformation());

        // A missing folder comes back through onError, so the queue holds a RequestError.
        assertTrue(list("/NO_SUCH_DIR") instanceof RequestError);

        // A one-cell array lets the anonymous listener write the answer; null means no answer yet,
        // and onConnectionError also leaves it null, so the wait goes on.
        final Boolean[] result = new Boolean[1];
        FlashAirInfoManager.INSTANCE.setAppMode("000000000000", 5, new FlashAirInfoManager.FlashAirRequestListener() {
            @Override
            public void onComplete(boolean isSuccess, String response) {
                result[0] = isSuccess;
            }

            @Override
            public void onConnectionError() {
                result[0] = null;
            }
        });
        // Up to 500 rounds of 10 ms, idling the main looper each time so a callback posted to it
        // can run.
        for (int i = 0; i < 500 && result[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // assertFalse unboxes result[0], so if no answer came it throws NullPointerException.
        assertFalse(result[0]);
        // After the refused request getAppMode is 4, not the 5 that was asked for.
        assertEquals(4, FlashAirUtils.getAppMode());
    }

    /** The list of a card folder as the app gets it, or the RequestError it gets instead. */
    private Object list(String dir) throws InterruptedException {
        // getMediaItemFromPath turns the path into a card folder item in FLASHAIR mode; the answer
        // arrives through ListListener.
        ResourceProxy.getFileList(ResourceProxy.getMediaItemFromPath(SwitchMode.FLASHAIR, dir), null);
        // poll gives null after 20 s without an answer, which fails the callers' cast or
        // instanceof check.
        return mListResults.poll(20, TimeUnit.SECONDS);
    }

    private static void jpeg(File file, int width, int height) throws IOException {
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
    }

    /**
     * Only the list and error callbacks feed the queue; the rest do nothing because these tests
     * fetch no files or thumbnails.
     */
    private class ListListener implements ResourceProxy.ResourceProxyListener {
        @Override
        public void onGetFileListUpdate(RequestData requestData, List<MediaItem> mediaItemList) {
            mListResults.add(mediaItemList);
        }

        @Override
        public void onError(RequestType requestType, MediaItem mediaItem, RequestError error) {
            mListResults.add(error);
        }

        @Override
        public void onGetFileComplete(RequestData requestData, MediaItem mediaItem, File file) {
        }

        @Override
        public void onGetThumbnailComplete(RequestData requestData, File file, int width, int height, int orientation) {
        }

        @Override
        public void onGetFileProgress(RequestType requestType, MediaItem mediaItem, long size) {
        }

        @Override
        public void onGetFileListComplete(boolean cancel, MediaItem mediaItem) {
        }
    }
}
