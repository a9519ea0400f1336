/*
 * Checks the image editor's rotate, crop, resize and revert by decoding what it writes, using a
 * 400x300 JPEG added to MediaStoreHost before every test. One test reaches the editor as a user
 * does, through the main screen's cell and the viewer's edit menu item, and checks the result the
 * viewer returns; the others call openEditor, which sets the selection in EditImageManager and
 * starts EditImageActivity directly. Each change is committed by buttonDone into the working copy,
 * and saveAndRead saves it to the pictures collection and decodes the newest image there. Buttons
 * get raw ACTION_UP touches because they act on release.
 */
package jp.co.selletor.android.FlashAir.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import jp.co.selletor.android.FlashAir.AppHost;
import jp.co.selletor.android.FlashAir.MediaStoreHost;
import jp.co.selletor.android.FlashAir.R;
import jp.co.selletor.android.FlashAir.activity.EditImageActivity;
import jp.co.selletor.android.FlashAir.manager.ApplicationSettingManager;
import jp.co.selletor.android.FlashAir.manager.DiskUtility;
import jp.co.selletor.android.FlashAir.manager.EditImageManager;
import jp.co.selletor.android.FlashAir.manager.EnumDefinition;
import jp.co.selletor.android.FlashAir.model.MediaItem;

/**
 * The edit screen on a 400x300 phone picture (red left 50 px, blue right 50 px, green between),
 * opened once from the main screen's viewer and otherwise directly, as the viewer opens it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditImageTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private AppHost mHost;
    private MediaStoreHost mMedia;
    private Activity mEdit;
    private Uri mPhoto;
    /**
     * The encoded bytes are kept so openEditor can give the item their length as its size.
     */
    private byte[] mJpeg;

    @Before
    public void addPicture() throws IOException {
        mHost = new AppHost();
        mMedia = MediaStoreHost.install();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppHost.grantMedia();
        Bitmap picture = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.GREEN);
        Canvas canvas = new Canvas(picture);
        Paint paint = new Paint();
        paint.setColor(Color.RED);
        canvas.drawRect(0, 0, 50, 300, paint);
        paint.setColor(Color.BLUE);
        canvas.drawRect(350, 0, 400, 300, paint);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // Quality 100 keeps the colour bands close to their drawn values; assertColor still allows
        // for JPEG drift.
        picture.compress(Bitmap.CompressFormat.JPEG, 100, jpeg);
        mJpeg = jpeg.toByteArray();
        // The Uri's string form is the item's path in openEditor and the text after the comma in
        // the grid cell's content description.
        mPhoto = mMedia.addImage("photo.jpg", mJpeg);
    }

    /** The edit screen started directly, as the viewer starts it. */
    private void openEditor() {
        // The splash screen does this on a phone.
        DiskUtility.initAsDefault(mApp);
        // The editor reads its item from EditImageManager, so the selection has to be set before
        // the activity starts.
        EditImageManager.setSelectedItemsToEdit(Collections.singletonList(MediaItem.createDeviceMediaItem(mPhoto.toString(), false,
                new Date(), String.valueOf(mJpeg.length))));
        mEdit = mHost.start(new Intent(mApp, EditImageActivity.class));
    }

    @Test
    public void rotateRightFromViewerSavesSwappedImageAndTellsCaller() throws Exception {
        // The licence and walkthrough already passed; the main screen reopens on the phone's files.
        AppHost.returningUser();
        ApplicationSettingManager.setLastSelectedSwitchMode(mApp, EnumDefinition.SwitchMode.DEVICE);
        AppCompatActivity main = (AppCompatActivity) mHost.launch();
        ArrayList<View> cells = new ArrayList<>();
        // findViewsWithText with FIND_VIEWS_WITH_CONTENT_DESCRIPTION matches descriptions that
        // contain the text, so ",<uri>" finds the photo's cell.
        main.getWindow().getDecorView().findViewsWithText(cells, "," + mPhoto, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        cells.get(0).performClick();
        // settle returns the new top activity, here the viewer.
        AppCompatActivity viewer = (AppCompatActivity) mHost.settle();
        MenuItem edit = shadowOf(viewer).getOptionsMenu().findItem(R.id.action_edit);
        // The edit item must be visible and enabled, so that selecting it below is something a
        // user could do.
        assertTrue(edit.isVisible() && edit.isEnabled());
        viewer.onOptionsItemSelected(edit);
        mEdit = mHost.settle();

        // Opens the rotate tools; tap settles first so the panel is laid out before the touch.
        mEdit.findViewById(R.id.main_menu_image_rotate).performClick();
        tap(R.id.buttonRotateRight);
        Bitmap saved = saveAndRead();
        // A quarter turn swaps 400x300 into 300x400.
        assertEquals(300, saved.getWidth());
        assertEquals(400, saved.getHeight());
        // Clockwise: the left edge is now on top.
        assertColor(Color.RED, saved.getPixel(150, 10));
        // The first back leaves the editor and the second leaves the viewer, so the viewer's
        // result intent is set.
        mHost.back();
        mHost.back();
        // The default false means the extra must be present and true.
        assertTrue(shadowOf(viewer).getResultIntent().getBooleanExtra(EditImageFragment.IS_DOWNLOAD_IMAGE_FROM_EDIT, false));
    }

    @Test
    public void cropOneToOneSavesSquareOfFrame() throws IOException {
        openEditor();
        RecyclerView ratios = mEdit.findViewById(R.id.list_view_ratio_and_crop);
        // RecyclerView binds only positions on screen, and findViewHolderForAdapterPosition is
        // null for unbound ones, hence the scroll and settle first.
        ratios.scrollToPosition(4);
        mHost.settle();
        // Position 4 is 1:1; the frame is then the centred 300x300 square.
        ratios.findViewHolderForAdapterPosition(4).itemView.performClick();
        Bitmap saved = saveAndRead();
        assertEquals(300, saved.getWidth());
        assertEquals(300, saved.getHeight());
        // A centred 300x300 square in a 400-wide picture spans x 50 to 350, just inside the red
        // and blue bands, so both edge columns 5 and 294 are green.
        assertColor(Color.GREEN, saved.getPixel(5, 150));
        assertColor(Color.GREEN, saved.getPixel(294, 150));
    }

    @Test
    public void resizeSavesChosenSize() throws IOException {
        openEditor();
        mEdit.findViewById(R.id.main_menu_image_resize).performClick();
        mHost.settle();
        SeekBar seekBar = mEdit.findViewById(R.id.seekBar);
        // The middle of the track inside the padding; e.g. padding 10 on each side and width 220
        // gives 10 + 100 = 110.
        float half = seekBar.getPaddingLeft() + (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight()) / 2f;
        // Down then up at the same x moves the thumb there; settle lets the seek bar's listener
        // apply it.
        touch(seekBar, MotionEvent.ACTION_DOWN, half);
        touch(seekBar, MotionEvent.ACTION_UP, half);
        mHost.settle();
        Bitmap saved = saveAndRead();
        // The midpoint gives half size: 400x300 becomes 200x150.
        assertEquals(200, saved.getWidth());
        assertEquals(150, saved.getHeight());
    }

    @Test
    public void revertBringsOriginalBack() {
        openEditor();
        mEdit.findViewById(R.id.main_menu_image_rotate).performClick();
        tap(R.id.buttonRotateRight);
        // Done writes the rotation into the working copy, whose path is the selected item's full
        // path.
        tap(R.id.buttonDone);
        String working = EditImageManager.getSelectedItemsForEdit().get(0).getFullFilePath();
        // A bounds-only read avoids decoding pixels; 300 wide shows the rotation reached the file.
        assertEquals(300, bounds(working).outWidth);
        tap(R.id.button_revert_change);
        // Revert asks through a DialogFragment tagged editImageConfirmRevertDialog; its positive
        // button performs the revert.
        DialogFragment confirm = (DialogFragment) ((FragmentActivity) mEdit).getSupportFragmentManager()
                .findFragmentByTag("editImageConfirmRevertDialog");
        ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        mHost.settle();
        // The working copy is back to the original 400x300.
        assertEquals(400, bounds(working).outWidth);
        assertEquals(300, bounds(working).outHeight);
    }

    /** Done writes the edit into the working copy; save copies that into the phone's pictures. */
    private Bitmap saveAndRead() throws IOException {
        tap(R.id.buttonDone);
        tap(R.id.button_save_edit_image);
        // The bytes of the latest image MediaStoreHost received, which is the saved edit.
        byte[] saved = mMedia.newest("images");
        return BitmapFactory.decodeByteArray(saved, 0, saved.length);
    }

    /** The edit buttons act on the finger's release. */
    private void tap(int id) {
        mHost.settle();
        // x = 1 falls inside the view; touch sets y to the view's vertical middle.
        touch(mEdit.findViewById(id), MotionEvent.ACTION_UP, 1);
        mHost.settle();
    }

    private static void touch(View view, int action, float x) {
        long now = SystemClock.uptimeMillis();
        // Dispatched straight to the view, so no parent takes part in hit testing.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, view.getHeight() / 2f, 0));
    }

    private static BitmapFactory.Options bounds(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeFile returns null and fills only outWidth and
        // outHeight.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options;
    }

    private static void assertColor(int expected, int actual) {
        // Each channel may differ by less than 60 to absorb JPEG artefacts; the message shows the
        // actual colour in hex.
        assertTrue(Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual)) < 60
                && Math.abs(Color.green(expected) - Color.green(actual)) < 60
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 60);
    }
}
