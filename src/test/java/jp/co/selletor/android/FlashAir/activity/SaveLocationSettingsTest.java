/*
 * Starts the save location chooser with the extras the settings screen passes for a folder on the
 * phone. It makes a new folder named Trips through the options menu and saves it. Then it checks
 * that the folder exists on disk and that the result returns the same location type with the new
 * folder's path.
 */
package jp.co.selletor.android.FlashAir.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import jp.co.selletor.android.FlashAir.AppHost;
import jp.co.selletor.android.FlashAir.R;
import jp.co.selletor.android.FlashAir.manager.Constant;
import jp.co.selletor.android.FlashAir.manager.DiskUtility;

/**
 * The save location chooser, started as the settings screen starts it for a folder on the phone.
 */
@RunWith(RobolectricTestRunner.class)
public class SaveLocationSettingsTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void newFolderIsMadeAndReturned() {
        // Resets disk settings to the defaults so the default path below is the one the chooser
        // starts from.
        DiskUtility.initAsDefault(mContext);
        String defaultPath = Environment.getExternalStorageDirectory().getAbsolutePath()
                + Constant.DEFAULT_FLASH_AIR_LOCATION;
        // Media access is granted first, or the chooser could not make the folder.
        AppHost.grantMedia();
        AppHost host = new AppHost();
        // Current and default path are the same, and the type value 1 is expected back unchanged
        // in the result.
        Activity chooser = host.start(new Intent(mContext, SaveLocationSettingsActivity.class)
                .putExtra(Constant.SAVED_LOCATION_TYPE, 1)
                .putExtra(Constant.SAVED_LOCATION_CURRENT_PATH, defaultPath)
                .putExtra(Constant.SAVED_LOCATION_ROOT_PATH, Constant.ROOT_DIR)
                .putExtra(Constant.SAVED_LOCATION_DEFAULT_PATH, defaultPath));

        // The first options item opens the dialog that asks for a folder name.
        chooser.onOptionsItemSelected(shadowOf(chooser).getOptionsMenu().getItem(0));
        AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(name).getView()).setText("Trips");
        name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        // Save is enabled once the new folder is made, so the click below is expected to return a
        // result.
        assertTrue(chooser.findViewById(R.id.btn_save).isEnabled());
        chooser.findViewById(R.id.btn_save).performClick();

        File folder = new File(defaultPath, "Trips");
        assertTrue(folder.isDirectory());
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        // -1 as the fallback tells a missing type extra apart from the expected 1.
        assertEquals(1, shadowOf(chooser).getResultIntent().getIntExtra(Constant.SAVED_LOCATION_TYPE, -1));
        assertEquals(folder.getPath(), shadowOf(chooser).getResultIntent().getStringExtra(Constant.SAVED_LOCATION_CURRENT_PATH));
    }
}
