/*
 * Activity that lets the user browse to a directory and returns the choice to the caller. onCreate
 * reads the DIRECTORY_TYPE, CURRENT_PATH, ROOT_PATH and DEFAULT_PATH extras, creates the start
 * directory if needed and wires the save and cancel buttons. showDir redraws the list for a
 * directory and installs a click handler that moves mCurrentDir and calls showDir again. The
 * options menu opens a new-directory dialog. mCurrentDir is the shared state that saving, the
 * dialog and instance-state restore all read or replace.
 */
package jp.co.selletor.android.FlashAir;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.co.selletor.android.FlashAir.utility.FSLog;
import jp.co.selletor.android.FlashAir.widget.FSAlertDialog;

/**
 * The Class FSSaveLocationSettingsActivity.
 */
public class FSSaveLocationSettingsActivity extends ActionBarActivity {

    /**
     * The m default path.
     */
    private String mDefaultPath;

    /**
     * The m current dir.
     */
    private File mCurrentDir;

    /**
     * The m root path.
     */
    private String mRootPath;

    /*
     * (non-Javadoc)
     * @see android.support.v7.app.ActionBarActivity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // -1 is the sentinel for an absent extra, so the caller must always pass DIRECTORY_TYPE or
        // the activity fails in onCreate.
        final int directoryType = getIntent().getIntExtra("DIRECTORY_TYPE", -1);
        if (directoryType == -1) {
            throw new RuntimeException("DIRECTORY_TYPE must be set.");
        }
        final String currentPath = getIntent().getStringExtra("CURRENT_PATH");
        mRootPath = getIntent().getStringExtra("ROOT_PATH");
        mDefaultPath = getIntent().getStringExtra("DEFAULT_PATH");

        // CURRENT_PATH wins over DEFAULT_PATH; if both extras are missing, new File(null) throws
        // NullPointerException.
        if (currentPath == null) {
            mCurrentDir = new File(mDefaultPath);
        } else {
            mCurrentDir = new File(currentPath);
        }
        FSLog.d("user location:" + mCurrentDir.getAbsolutePath());
        // The start directory is created when missing, and the result of mkdirs is not checked;
        // showDir later copes with a directory it cannot list.
        if (!mCurrentDir.exists()) {
            mCurrentDir.mkdirs();
        }

        setContentView(R.layout.setting_save_location);

        getSupportActionBar().setTitle(R.string.setting_location);

        Button btnSaveChange = (Button) findViewById(R.id.btn_save);
        btnSaveChange.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                final Intent intent = new Intent();

                // DIRECTORY_TYPE is echoed back so the caller can tell which setting the path
                // belongs to. mCurrentDir is read at click time, so it reflects any navigation
                // done since onCreate.
                intent.putExtra("DIRECTORY_TYPE", directoryType);
                intent.putExtra("CURRENT_PATH", mCurrentDir.toString());
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });

        Button btnNotSave = (Button) findViewById(R.id.btn_cancel);
        btnNotSave.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                final Intent intent = new Intent();

                // Cancel returns an empty intent, so no path reaches the caller.
                setResult(Activity.RESULT_CANCELED, intent);
                finish();
            }
        });

        final TextView destView = (TextView)findViewById(R.id.destTextView);
        // destView shows the starting directory and is set only here; the directory currently
        // being browsed is shown by showDir in selectTextView.
        destView.setText(mCurrentDir.toString());

        showDir(mCurrentDir);
    }

    /**
     * Re draw directory contents of argument path in the layout.
     *
     * @param currentDir the current dir
     */
    private void showDir(final File currentDir) {
        FSLog.d("currentDir: " + currentDir.toString() + ", mRootPath: " + mRootPath);

        final TextView selectTextView = (TextView) findViewById(R.id.selectTextView);
        selectTextView.setText(currentDir.toString());
        final Button btnSaveChange = (Button)findViewById(R.id.btn_save);
        // Saving is possible only for a directory the app can write to, so browsing into a
        // read-only folder disables the save button.
        btnSaveChange.setEnabled(currentDir.canWrite());

        try {
            final List<String> pathList = new ArrayList<>();
            // listFiles returns null when the path is not a readable directory, and then the list
            // holds only the two fixed rows.
            final File[] files = currentDir.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isDirectory()) {
                        pathList.add(file.getName());
                    }
                }
                // Sorting uses String order, which is case-sensitive, so "Zeta" sorts before
                // "alpha".
                Collections.sort(pathList);
            }

            // The reset and up rows are inserted after sorting so they stay at positions 0 and 1,
            // and the click handler below relies on these positions.
            pathList.add(0, getString(R.string.msg_reset_folder));
            pathList.add(1, getString(R.string.msg_upperDir));
            final ListView dirListView = (ListView) findViewById(R.id.dirListView);
            // Each call builds a new adapter and a new listener, because the listener captures the
            // currentDir shown at that moment.
            dirListView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, pathList));
            dirListView.setScrollingCacheEnabled(false);
            dirListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(final AdapterView<?> parent, final View view, final int position,
                                        final long id) {
                    if (position == 0) {
                        mCurrentDir = new File(mDefaultPath);
                    }
                    else if (position == 1) {
                        // The root check is an exact string comparison of the shown directory with
                        // ROOT_PATH; on a match a toast is shown and mCurrentDir is left
                        // unchanged.
                        if (currentDir.toString().equals(mRootPath)) {
                            Toast.makeText(getApplicationContext(), getString(R.string.msg_cannot_back_folder), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        mCurrentDir = currentDir.getParentFile();
                    } else {
                        // Positions from 2 on are directory names. For example, mCurrentDir
                        // /sdcard/DCIM and a tap on 100 give /sdcard/DCIM/100.
                        final String selectedFile = (String) parent.getAdapter().getItem(position);
                        mCurrentDir = new File(mCurrentDir.toString() + "/" + selectedFile);
                    }
                    showDir(mCurrentDir);
                }
            });
        } catch (Exception e) {
            // On failure the stack trace is printed, and the list keeps whatever adapter it had
            // before the failing step.
            e.printStackTrace();
        }
    }

    /**
     * Displays a dialog to enter the directory name and creates the directory.
     */
    private void showNewDirDialog() {
        final EditText editView = new EditText(this);
        editView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);

        final DialogInterface.OnClickListener onCancel = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };

        final DialogInterface.OnClickListener onOk = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                final String newDirName = editView.getText().toString();
                final File newDir = new File(mCurrentDir.toString() + "/" + newDirName);

                boolean result = false;
                // An existing writable directory counts as success, while an existing file or a
                // read-only directory fails. Otherwise success is whatever mkdirs returns.
                if (newDir.exists()) {
                    if (!newDir.isDirectory()) {
                        FSLog.d("A file that has same name already exists.");
                    } else if (!newDir.canWrite()) {
                        FSLog.d("A directory already exists, but it is read only.");
                    } else {
                        FSLog.d("The directory already exists.");
                        result = true;
                    }
                } else {
                    result = newDir.mkdirs();
                }

                // The input dialog is closed first, then either the new directory is opened or a
                // warning dialog is shown.
                dialog.dismiss();
                if (result) {
                    mCurrentDir = newDir;
                    showDir(mCurrentDir);
                } else {
                    FSAlertDialog.show(
                            FSSaveLocationSettingsActivity.this,
                            FSAlertDialog.AlertLevel.WARN,
                            R.string.msg_mkdir_error,
                            FSAlertDialog.ButtonType.OK, null
                    );
                }
            }
        };

        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.msg_new_dir_name))
                .setView(editView)
                .setPositiveButton(getString(R.string.button_ok), onOk)
                .setNegativeButton(getString(R.string.button_cancel), onCancel)
                .create()
                .show();
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.save_location, menu);

        return true;
    }

    /*
     * (non-Javadoc)
     * @see android.support.v7.app.ActionBarActivity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Every menu item opens the new-directory dialog, because the selected item is not
        // inspected.
        showNewDirDialog();

        return true;
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.FragmentActivity#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // File is Serializable, so the browsed directory survives recreation such as a rotation.
        outState.putSerializable("CURRENT_DIR", mCurrentDir);
    }

    /*
     * (non-Javadoc)
     * @see android.support.v7.app.ActionBarActivity#onRestoreInstanceState(android.os.Bundle)
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);

        // This runs after onCreate, so a restored directory replaces the one derived from the
        // intent, and the list is redrawn for it.
        if (savedInstanceState.containsKey("CURRENT_DIR")) {
            final File currentDir = (File) savedInstanceState.getSerializable("CURRENT_DIR");
            mCurrentDir = currentDir;
            showDir(mCurrentDir);
        }
    }
}
