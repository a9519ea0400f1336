/*
 * Lets the user browse local directories, pick one as a save location and hand it back to the
 * caller that opened this screen. onCreate reads the location type and the root, default and
 * current paths from the launching intent. onStart asks for media read permissions, and whatever
 * the outcome it creates the current directory if it is missing and lists it. listDirectories
 * rebuilds the list with a reset entry and a parent entry at the top, and enables Save only for
 * writable folders outside the Android folder. Save returns the type and the chosen path with
 * RESULT_OK. If the screen opened while the card was connected, it closes when the card or Wi-Fi
 * connection is lost.
 */
package jp.co.selletor.android.FlashAir.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.co.selletor.android.FlashAir.R;
import jp.co.selletor.android.FlashAir.manager.DiskUtility;
import jp.co.selletor.android.FlashAir.manager.FlashAirInfoManager;
import jp.co.selletor.android.FlashAir.manager.Logger;
import jp.co.selletor.android.FlashAir.manager.NetworkManager;
import jp.co.selletor.android.FlashAir.manager.RuntimePermissionManager;
import jp.co.selletor.android.FlashAir.manager.UICommon;
import jp.co.selletor.android.FlashAir.utils.FileUtils;

public class SaveLocationSettingsActivity extends BaseActivity implements NetworkManager.WifiStateListener {

    // Member constants
    private static final String TAG = SaveLocationSettingsActivity.class.getSimpleName();
    /**
     * Folder name under external storage whose whole subtree is refused as a save target, through
     * the absolute prefix in mAndroidDirectory.
     */
    private static final String ANDROID_FOLDER = "Android";

    // Member variables
    private File mCurrentDir;
    /**
     * Directory above which the parent entry refuses to go; it is compared as a string with the
     * listed directory's toString().
     */
    private String mRootPath;
    private String mAndroidDirectory;
    /**
     * Used when the intent has no currentPath, and whenever the user picks the reset entry.
     */
    private String mDefaultPath;
    /**
     * Connection state captured once in onCreate; only when it was true do onResume and
     * onWifiDisconnected close the screen.
     */
    private boolean mIsStartWhenFlashAirConnected = false;
    private RuntimePermissionManager mRuntimePermissionManager;
    /**
     * Set once permission is granted, so later onStart calls neither request permissions again nor
     * relist.
     */
    private boolean mListDirectoriesAfterGranted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Finishes before any field is set, so nothing below runs on a recreated instance.
        if (DiskUtility.isDataCleared()) {
            // Recreating activity after clearing app data
            Logger.d(TAG, "onCreate() recreating activity, back to setting activity");
            finish();
            return;
        }

        mRuntimePermissionManager = new RuntimePermissionManager();
        // Absolute prefix that isAbleToSave checks each candidate path against.
        mAndroidDirectory = new File(DiskUtility.getExternalDirectory(), ANDROID_FOLDER).getAbsolutePath();
        mIsStartWhenFlashAirConnected = FlashAirInfoManager.INSTANCE.isFlashAirConnected();

        // A missing extra reads as -1 and crashes the screen, so every caller must supply the
        // type; it is echoed back unchanged on Save.
        final int saveLocationType = getIntent().getIntExtra("savedLocationType", -1);
        if (saveLocationType == -1) {
            throw new RuntimeException("Saved location type must be set.");
        }

        final String currentPath = getIntent().getStringExtra("currentPath");
        mRootPath = getIntent().getStringExtra("rootPath");
        mDefaultPath = getIntent().getStringExtra("defaultPath");
        // The default path is the fallback, so at least one of currentPath and defaultPath must be
        // present; File rejects a null path.
        if (currentPath == null) {
            mCurrentDir = new File(mDefaultPath);
        } else {
            mCurrentDir = new File(currentPath);
        }

        setContentView(R.layout.setting_save_location);

        getSupportActionBar().setTitle(R.string.setting_location);

        // The result carries the directory the user is browsing at the moment of the click, not
        // the one shown when the screen opened.
        findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent();
                intent.putExtra("savedLocationType", saveLocationType);
                intent.putExtra("currentPath", mCurrentDir.toString());
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent();
                setResult(RESULT_CANCELED, intent);
                finish();
            }
        });

        // This label keeps the starting path; the browsed path goes to selectTextView in
        // listDirectories.
        TextView desTextView = (TextView) findViewById(R.id.destTextView);
        desTextView.setText(mCurrentDir.toString());
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Request code 40 is the same code that onRequestPermissionsResult checks before listing.
        if (!mListDirectoriesAfterGranted) {
            // Check allowed permissions before interact with files and folders
            mRuntimePermissionManager.requestAppPermissions(this, new String[] {
                    Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.READ_MEDIA_VIDEO,
                    Manifest.permission.READ_MEDIA_AUDIO
            }, 40, new RuntimePermissionManager.OnReceiveRequestPermissionResult() {
                @Override
                public void onPermissionGranted(int requestCode) {
                    handleAfterCheckPermission();
                    mListDirectoriesAfterGranted = true;
                }

                @Override
                public void onPermissionDenied(int requestCode) {
                    handleAfterCheckPermission();
                }

                @Override
                public void onOpenAppSettings() {
                    handleAfterCheckPermission();
                }
            });
        }
    }

    /**
     * Runs on grant, on denial and on the app-settings route, so the list is filled even without
     * permission. The mkdirs result is ignored, and listing continues either way.
     */
    private void handleAfterCheckPermission() {
        if (!mCurrentDir.exists()) {
            mCurrentDir.mkdirs();
        }
        listDirectories(mCurrentDir);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A screen that opened without a card connection is never closed here.
        if (mIsStartWhenFlashAirConnected && !FlashAirInfoManager.INSTANCE.isFlashAirConnected()) {
            // FlashAir is disconnected, then this activity will be finished.
            finish();
            return;
        }

        // set WiFi state listener
        NetworkManager.INSTANCE.setWifiSateListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_save_location, menu);
        return true;
    }

    /**
     * Every menu item opens the new-folder dialog, because the item is not checked.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        showCreateNewFolderDialog();
        return true;
    }

    /**
     * Restores the browsed directory from onSaveInstanceState and relists it. The permission
     * callback may list it again afterwards.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);


        if (savedInstanceState.containsKey("currentPath")) {
            mCurrentDir = (File) savedInstanceState.getSerializable("currentPath");
            if (mCurrentDir != null) {
                listDirectories(mCurrentDir);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // File is Serializable, so the current directory survives recreation as is.
        outState.putSerializable("currentPath", mCurrentDir);
    }

    /**
     * Returns false for a folder that is not writable, lies under <external>/Android (for example
     * <external>/Android/data), or is the external storage root itself. Otherwise it returns true.
     */
    private boolean isAbleToSave(File targetDir) {
        boolean isAbleToSave = true;

        String targetFilePath = targetDir.getAbsolutePath();

        // currently path is not accessible
        if (!targetDir.canWrite() || targetFilePath.startsWith(mAndroidDirectory)) {
            isAbleToSave = false;
        }

        // currently path is not writable (external storage)
        if (targetFilePath.equals(DiskUtility.getExternalDirectory())) {
            isAbleToSave = false;
        }

        return isAbleToSave;
    }

    /**
     * Get listing of directories and display on ListView
     * @param targetDir directory to list
     */
    private void listDirectories(final File targetDir) {
        // Shows the folder being browsed, which is also what Save will return.
        TextView selectTextView = (TextView) findViewById(R.id.selectTextView);
        selectTextView.setText(targetDir.toString());

        View saveBtn = findViewById(R.id.btn_save);
        boolean isAbleToSave = isAbleToSave(targetDir);
        // The button is re-evaluated on every navigation, so moving into a forbidden folder greys
        // out Save at once.
        saveBtn.setEnabled(isAbleToSave);

        try {
            List<String> subDirList = new ArrayList<String>();

            // From M onward, a folder that is an ancestor of external storage lists only the
            // external storage folder, so the user can step back down only into it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && DiskUtility.isParentPathOfExternalDir(targetDir.getAbsolutePath())) {
                // Above the external storage only the external storage folder is shown
                subDirList.add(FileUtils.getFileName(DiskUtility.getExternalDirectory()));
            } else {
                // listFiles gives null for an unreadable folder; the list then holds only the two
                // fixed entries.
                File[] fileArray = targetDir.listFiles();

                if (fileArray != null) {
                    for (File file : fileArray) {
                        if (file.isDirectory()) {
                            subDirList.add(file.getName());
                        }
                    }

                    // Natural String order, so names starting with uppercase letters sort before
                    // lowercase ones.
                    Collections.sort(subDirList);
                }
            }

            // Add "Reset" folder to first item.
            subDirList.add(0, getString(R.string.msg_reset_folder));

            // Add ".." to top of list
            subDirList.add(1, getString(R.string.msg_upperDir));

            // A new adapter and listener are built for each listing, and each listener captures
            // its own targetDir.
            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, R.layout.location_list_item, subDirList);

            ListView listView = (ListView) findViewById(R.id.dirListView);
            listView.setAdapter(arrayAdapter);
            listView.setScrollingCacheEnabled(false);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(final AdapterView parent, View v, final int position, long id)
                {
                    // The reset entry jumps straight to mDefaultPath, whatever folder is being
                    // browsed.
                    if (position == 0) {
                        // Select default folder
                        mCurrentDir = new File(mDefaultPath);
                    } else if (position == 1) {
                        // Move to parent directory

                        if (targetDir.toString().equals(mRootPath)
                            || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                                && targetDir.getParentFile() != null && targetDir.getParentFile().toString().equals("/") && !targetDir.getParentFile().canRead())) {

                            // Since the user has no access to the upper directory.
                            Toast.makeText(getApplicationContext(), getString(R.string.msg_cannot_back_folder), Toast.LENGTH_SHORT).show();
                            return;
                        }

                        mCurrentDir = targetDir.getParentFile();
                    } else {
                        String name = (String) parent.getAdapter().getItem(position);
                        // The path is built from mCurrentDir, which equals targetDir here because
                        // mCurrentDir is always set to the folder that was last listed.
                        mCurrentDir = new File(mCurrentDir.toString() + "/" + name);
                    }
                    // Relisting installs a fresh click listener, so each navigation step repeats
                    // this same cycle.
                    listDirectories(mCurrentDir);
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Asks for a folder name and creates it inside mCurrentDir. On success the new folder becomes
     * the browsed and selected folder; on failure an error alert is shown.
     */
    private void showCreateNewFolderDialog() {
        // Show new folder name input dialog
        final EditText editText = new EditText(this);
        editText.setInputType(InputType.TYPE_TEXT_VARIATION_URI);

        // On right-to-left layouts, the input aligns to the start of the view instead of the left
        // edge.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && UICommon.isRTLLayout()) {
            editText.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        }

        DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };

        DialogInterface.OnClickListener saveListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String folderName = editText.getText().toString();

                // Create new folder
                File newDir = new File(mCurrentDir.toString() + "/" + folderName);
                boolean isCreatedOrAbleToWrite = true;
                // An existing writable directory is reused; an existing plain file or a read-only
                // directory counts as failure.
                if (newDir.exists()) {
                    if (!newDir.isDirectory()) {
                        Logger.d(TAG, "File has existed");
                        isCreatedOrAbleToWrite = false;
                    } else if(!newDir.canWrite()) {
                        Logger.d(TAG, "A directory is read only");
                        isCreatedOrAbleToWrite = false;
                    }
                } else {
                    // mkdirs also creates intermediate folders, so a name such as "a/b" makes two
                    // nested levels.
                    isCreatedOrAbleToWrite = newDir.mkdirs();
                }

                try {
                    if(dialog!= null){
                        dialog.dismiss();
                    }
                } catch (Exception e){
                }

                // The new folder is listed and becomes mCurrentDir, so it is the one that Save
                // returns.
                if (isCreatedOrAbleToWrite) {
                    listDirectories(newDir);
                    mCurrentDir = newDir;
                } else {
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(SaveLocationSettingsActivity.this);
                    dialogBuilder.setMessage(R.string.msg_mkdir_error);
                    dialogBuilder.setCancelable(false);
                    dialogBuilder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog alertDialog = dialogBuilder.show();
                    // The dialog must be shown before its message view can be looked up and
                    // centred.
                    TextView messageText = (TextView) alertDialog.findViewById(android.R.id.message);
                    messageText.setGravity(Gravity.CENTER);
                    alertDialog.show();
                }
            }
        };

        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.msg_new_dir_name))
                .setView(editText)
                .setPositiveButton(getString(R.string.button_ok), saveListener)
                .setNegativeButton(getString(R.string.button_cancel), cancelListener)
                .create()
                .show();
    }

    /**
     * A grant counts only for request code 40. A denial lists for any code, and the app-settings
     * route does nothing here, unlike the onStart callback.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        mRuntimePermissionManager.onRequestPermissionResult(this, requestCode, permissions, grantResults, new RuntimePermissionManager.OnReceiveRequestPermissionResult() {
            @Override
            public void onPermissionGranted(int requestCode1) {
                if (requestCode1 == 40) {
                    handleAfterCheckPermission();
                    mListDirectoriesAfterGranted = true;
                }
            }

            @Override
            public void onPermissionDenied(int requestCode) {
                handleAfterCheckPermission();
            }

            @Override
            public void onOpenAppSettings() {
            }
        });
    }

    /**
     * Ignored when the screen opened without a card connection.
     */
    @Override
    public void onWifiDisconnected() {
        if (mIsStartWhenFlashAirConnected) {
            finish();
        }
    }

    @Override
    public void onWifiAuthenticationError(boolean isLocked) {}

    @Override
    public void onWifiResumed(WifiInfo wifiInfo) {}
}
