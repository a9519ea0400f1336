/*
 * Shows one photo or video full screen through MediaViewerFragment, either from the FlashAir card
 * or from the device, and handles its action-bar menu: download, open in another app, share,
 * delete, view EXIF and edit. When a card item has not been fully fetched yet, open-in and share
 * first download the full file, and the download listener then resumes the chosen action. Sharing
 * needs internet. A background task checks whether it is available; if not, the screen gets
 * location permission, scans Wi-Fi, lets the user pick a network or mobile data, logs in, polls
 * until connected and then opens the share chooser. mShareItem carries the item through this
 * asynchronous chain, and mIsShareAction stops a Wi-Fi drop during it from closing the screen.
 * Results go back to the caller through the MEDIA_VIEW_* codes.
 */
package jp.co.selletor.android.FlashAir.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.view.MenuItemCompat;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.selletor.android.FlashAir.R;
import jp.co.selletor.android.FlashAir.dialog.DownloadProgressDialog;
import jp.co.selletor.android.FlashAir.dialog.ErrorDialog;
import jp.co.selletor.android.FlashAir.dialog.ScanningWifiDialog;
import jp.co.selletor.android.FlashAir.dialog.SimpleDialogFragment;
import jp.co.selletor.android.FlashAir.dialog.SimpleProgressDialogFragment;
import jp.co.selletor.android.FlashAir.dialog.WiFiLoginDialog;
import jp.co.selletor.android.FlashAir.dialog.WiFiSelectionDialog;
import jp.co.selletor.android.FlashAir.fragment.MediaViewerFragment;
import jp.co.selletor.android.FlashAir.manager.ApplicationSettingManager;
import jp.co.selletor.android.FlashAir.manager.AutoSaveManager;
import jp.co.selletor.android.FlashAir.manager.CacheManager;
import jp.co.selletor.android.FlashAir.manager.Constant;
import jp.co.selletor.android.FlashAir.manager.DiskUtility;
import jp.co.selletor.android.FlashAir.manager.DownloadManager;
import jp.co.selletor.android.FlashAir.manager.EditImageManager;
import jp.co.selletor.android.FlashAir.manager.EnumDefinition;
import jp.co.selletor.android.FlashAir.manager.FlashAirInfoManager;
import jp.co.selletor.android.FlashAir.manager.NetworkManager;
import jp.co.selletor.android.FlashAir.manager.ResourceManager;
import jp.co.selletor.android.FlashAir.manager.RuntimePermissionManager;
import jp.co.selletor.android.FlashAir.manager.UICommon;
import jp.co.selletor.android.FlashAir.manager.Utils;
import jp.co.selletor.android.FlashAir.manager.singleclick.OnSingleOptionsItemSelected;
import jp.co.selletor.android.FlashAir.model.MediaItem;
import jp.co.selletor.android.FlashAir.utils.ExifInfoImp;
import jp.co.selletor.android.FlashAir.utils.FileUtils;
import jp.co.selletor.android.FlashAir.widget.DownloadBadgeView;

/**
 * Implements the network, auto-reload and dialog listener interfaces, so NetworkManager,
 * FlashAirInfoManager and the simple dialog fragments call back into this activity; onResume
 * registers the first three listeners each time.
 */
public class MediaViewActivity extends BaseActivity implements NetworkManager.ScanningNetworkListener,
        NetworkManager.WifiStateListener, FlashAirInfoManager.FlashAirAutoReloadListener,
        SimpleDialogFragment.Listener, SimpleProgressDialogFragment.Listener
{
    private static String TAG = MediaViewActivity.class.getSimpleName();
    /**
     * Result codes passed to setResult: PHOTO_SHARE after the share chooser starts,
     * LOST_CONNECTION when the card is gone in FlashAir mode, and CONTENT_CHANGED on back press
     * once mIsContentChange is set.
     */
    public static final int MEDIA_VIEW_PHOTO_SHARE = 2;
    public static final int MEDIA_VIEW_LOST_CONNECTION = 3;
    public static final int MEDIA_VIEW_CONTENT_CHANGED = 4;
    /**
     * Gate for every menu item, set through changeStateForActionBarMenuItem; onPrepareOptionsMenu
     * ANDs it with whether the selected item still exists.
     */
    private boolean mIsEnableMenuItems = false;
    /**
     * True while a DOWNLOAD_FILE download started from this screen is running; it controls the
     * visibility of the download badge item.
     */
    private boolean mIsDownloadAction = false;
    /**
     * Defaults to FLASHAIR but is always replaced in onCreate from the "currentMode" extra before
     * any other use.
     */
    private EnumDefinition.SwitchMode mCurrentMode = EnumDefinition.SwitchMode.FLASHAIR;
    /**
     * Set by refreshContent and by a successful delete; onBackPressed turns it into the
     * MEDIA_VIEW_CONTENT_CHANGED result.
     */
    public boolean mIsContentChange = false;
    /**
     * Set to true when a Wi-Fi or mobile connection attempt starts for sharing; no assignment here
     * sets it back to false. From then on onWifiDisconnected no longer finishes the screen.
     */
    private boolean mIsShareAction = false;
    /**
     * Created on the first scan and reused afterwards; its cancel listener is replaced on every
     * startScanningNetwork call.
     */
    private ScanningWifiDialog mScanningDialog = null;
    /**
     * Both dialog instances are created once and reused; each show replaces their arguments and
     * listener, so an older listener never outlives the next show.
     */
    private WiFiSelectionDialog mWiFiSelectionDialog;
    private WiFiLoginDialog mWiFiLoginDialog;
    /**
     * Set from outside through setIsRefreshAfterCloseInternetDialog and consumed once: cancelling
     * the Wi-Fi selection or login dialog clears it and refreshes the content.
     */
    private boolean mIsRefreshAfterCloseInternetDialog = false;
    /**
     * mHandler and mRunnable form a pending "hide the thumbnail list and action bar" job; each
     * touch, menu open or close, and onPause removes it.
     */
    private Handler mHandler;
    private Runnable mRunnable;
    /**
     * Written by the onWifiAuthenticationError callback and read by the polling loop in
     * connectToNetwork's background thread, where it ends the wait early.
     */
    private boolean mIsAuthenticationError = false;
    /**
     * The three network tasks are kept in fields so that onPause and the progress-dialog cancel
     * and timeout handlers can cancel them.
     */
    private AsyncTask<Void, Void, Boolean> mAsyncTaskCheckingInternet;
    private AsyncTask<Void, Void, Boolean> mAsyncTaskConnectToNetwork;
    private AsyncTask<Void, Void, Boolean> mAsyncTaskConnectToMobileNetwork;
    private MediaViewerFragment mMediaViewerFragment;
    private RuntimePermissionManager mRuntimePermissionManager;
    /**
     * Set when the download permission (request code 10) is granted through
     * onRequestPermissionsResult; onResume then clears it and starts the download.
     */
    private boolean mStartDownloadAfterGrantPermission = false;
    /**
     * The item waiting to be shared; it is set before doShareAction and read again when any of the
     * network tasks finishes.
     */
    private MediaItem mShareItem;
    /**
     * Becomes true when the edit screen reports that it saved an image; onBackPressed returns it
     * as the "isDownloadImageFromEdit" extra.
     */
    private boolean mIsSaveEditImage = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Finishes and returns before setContentView, so none of the fields below are set up on
        // this path.
        if (DiskUtility.isDataCleared()) {
            finish();
            return;
        }

        mRuntimePermissionManager = new RuntimePermissionManager();

        mIsSaveEditImage = false;

        setContentView(R.layout.activity_image_view);

        //  To hide the notification bar
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Full-screen flags plus a hidden action bar start the viewer with no chrome; the call to
        // onImageTouch below then shows the controls.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        getSupportActionBar().hide();

        // Get data from intent
        Bundle data = getIntent().getExtras();
        // The "currentMode" extra is required; an intent without extras or without that key
        // reaches the finish() in the else branch.
        if (data != null && data.containsKey("currentMode")) {
            //current mode is got from Intent
            mCurrentMode = EnumDefinition.SwitchMode.values()[data.getInt("currentMode", EnumDefinition.SwitchMode.FLASHAIR.ordinal())];

            // After a recreation the FragmentManager has already restored the fragment under
            // "fragment_tag", so reusing it avoids stacking a second viewer; only a fresh start
            // builds one and gives it the intent extras as arguments.
            mMediaViewerFragment = (MediaViewerFragment) getSupportFragmentManager().findFragmentByTag("fragment_tag");
            if (mMediaViewerFragment == null) {
                mMediaViewerFragment = MediaViewerFragment.newInstance();
                mMediaViewerFragment.setArguments(data);
                getSupportFragmentManager().beginTransaction().replace(R.id.media_content_frame, mMediaViewerFragment, "fragment_tag").commit();
            }

            mHandler = new Handler();
            // The auto-hide job captures mMediaViewerFragment, so it must only run after the
            // fragment field above is set.
            mRunnable = new Runnable()
            {
                @Override
                public void run()
                {
                    mMediaViewerFragment.showThumbnailList(false);
                    getSupportActionBar().hide();
                }
            };

            // The action bar was hidden just above, so isShowing() is false and this first call
            // takes the show branch, displaying both the action bar and the thumbnail list.
            onImageTouch();

        } else {     //        invalid Intent
            finish();
        }
    }

    @Override
    protected void onPause()
    {
        // Tasks are cancelled first so that their onCancelled handlers, not onPostExecute, run and
        // dismiss the connecting dialog without continuing the share flow.
        super.onPause();

        // Cancel any AsyncTask if exist
        cancelAsyncTasks();

        // Clear NetworkManager's state for future use
        NetworkManager.INSTANCE.reset();

        // Cancel download if exist
        cancelPreviewDownload(EnumDefinition.DownloadType.PREVIEW_FILE);

        // Remove callbacks from Hide/Show views if exist
        mHandler.removeCallbacks(mRunnable);

        // Scan, Wi-Fi selection and share dialogs are dropped on pause; onResume does not restore
        // them, so an interrupted share flow must be restarted from the menu.
        dismissScanningDialog();
        UICommon.dismissDialogFragment(this, "wifiSelectionDialog");
        UICommon.dismissDialogWhenShare(this, EnumDefinition.ScanningType.INTERNET);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // While the fragment is deleting, the rest of the resume work is skipped, including the
        // connection check and the page reload.
        if (mMediaViewerFragment.mDeleting) {
            return;
        }

        // With no share pending, a leftover edit-confirmation dialog from an earlier pass is
        // dismissed on return.
        if (mShareItem == null) {
            if (UICommon.isDialogFragmentShowing(this, "editImageConfirmationDialog")) {
                UICommon.dismissDialogFragment(this, "editImageConfirmationDialog");
            }
        }

        // In FlashAir mode a card that disconnected while the screen was in the background ends
        // the viewer with LOST_CONNECTION before any listener is registered.
        if (mCurrentMode == EnumDefinition.SwitchMode.FLASHAIR && !FlashAirInfoManager.INSTANCE.isFlashAirConnected()) {
            setResult(MEDIA_VIEW_LOST_CONNECTION);
            // Exit current screen
            finish();
            return;
        }

        // Listen for Wi-Fi state event
        NetworkManager.INSTANCE.setWifiSateListener(this);

        // Both network listeners are registered on every resume, matching the
        // NetworkManager.reset() done in onPause.
        NetworkManager.INSTANCE.setScanningNetworkListener(this);

        // Add listener if auto refresh is enable
        if (ApplicationSettingManager.getAutoReload(this)) {
            // With auto reload on, card content changes reach onContentChange, which calls
            // refreshContent.
            FlashAirInfoManager.INSTANCE.setAutoReloadListener(this);
        }

        //  When come back from another app
        mMediaViewerFragment.reloadCurrentPage();

        //  If user granted permission, then proceed with download
        if (mStartDownloadAfterGrantPermission) {
            // The flag is cleared before the download starts, so a later resume cannot start the
            // same download again.
            mStartDownloadAfterGrantPermission = false;
            startDownloadCurrentFile(EnumDefinition.DownloadType.DOWNLOAD_FILE);
        }
    }

    /**
     * Only tasks in RUNNING state are cancelled; PENDING or FINISHED ones are left as they are.
     * cancel(true) interrupts the worker, which makes the Thread.sleep in the polling loops throw
     * and return false.
     */
    private void cancelAsyncTasks()
    {
        if (mAsyncTaskConnectToNetwork != null && mAsyncTaskConnectToNetwork.getStatus() == AsyncTask.Status.RUNNING) {
            mAsyncTaskConnectToNetwork.cancel(true);
        }

        if (mAsyncTaskCheckingInternet != null && mAsyncTaskCheckingInternet.getStatus() == AsyncTask.Status.RUNNING) {
            mAsyncTaskCheckingInternet.cancel(true);
        }

        if (mAsyncTaskConnectToMobileNetwork != null && mAsyncTaskConnectToMobileNetwork.getStatus() == AsyncTask.Status.RUNNING) {
            mAsyncTaskConnectToMobileNetwork.cancel(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.common, menu);
        getMenuInflater().inflate(R.menu.menu_image_view, menu);

        // Init download badge
        DownloadBadgeView downloadBadgeView = (DownloadBadgeView) MenuItemCompat.getActionView(menu.findItem(R.id.action_download_badge));
        if (downloadBadgeView != null) {
            // The count is fixed at 1 because startDownloadFile always sends a single-item list
            // from this screen.
            downloadBadgeView.setCount(1);
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // The File is built even when the path is a MediaStore URI; it is only used in the
        // plain-path branch below.
        File file = new File(mMediaViewerFragment.getSelectedItem().getFullFilePath());
        boolean canDoAction;
        // Device items must still exist, checked by MediaStore query or by file, or every action
        // is disabled; card items are assumed available. For example, a device photo removed by
        // another app gives canDoAction false and greys out the whole menu.
        if (mMediaViewerFragment.getSelectedItem().getItemMode() == EnumDefinition.SwitchMode.DEVICE) {
            if (DiskUtility.isMediaStoreUri(mMediaViewerFragment.getSelectedItem().getFullFilePath())) {
                canDoAction = DiskUtility.isExistsMediaStoreUri(mMediaViewerFragment.getSelectedItem().getFullFilePath());
            } else {
                canDoAction = file.exists();
            }
        } else {
            canDoAction = true;
        }

        //Enable or disable menu items
        for (int i = 0; i < menu.size(); i++) {
            // The enable pass runs over every item first; the lines below then override visibility
            // and the stricter enable rules for particular items.
            menu.getItem(i).setEnabled(mIsEnableMenuItems && canDoAction);
        }

        menu.findItem(R.id.action_download_badge).setVisible(mIsDownloadAction);

        // Hide Download button when user open in Device mode
        menu.findItem(R.id.action_download).setVisible(mCurrentMode == EnumDefinition.SwitchMode.FLASHAIR);

        //  Only Device mode can have Delete button
        menu.findItem(R.id.action_delete).setVisible(mCurrentMode == EnumDefinition.SwitchMode.DEVICE);

        //  Edit is only enabled for normal images
        menu.findItem(R.id.action_edit).setEnabled(mIsEnableMenuItems && canDoAction && FileUtils.isNormalImage(mMediaViewerFragment.getSelectedItem().getFileName()));

        // Because && short-circuits, the EXIF check only runs when menu items are enabled; it is
        // evaluated again after every supportInvalidateOptionsMenu call.
        menu.findItem(R.id.action_view_exif).setEnabled(mIsEnableMenuItems && isHasExifInfo() && canDoAction);

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Menu selections reach this handler through onSingleOptionsItemSelectedHandle in
     * onOptionsItemSelected; the handler dispatches on the item id and returns true for the ids it
     * consumes.
     */
    private final OnSingleOptionsItemSelected mOnSingleOptionsItemSelected = new OnSingleOptionsItemSelected()
    {
        @Override
        public boolean onSingleOptionsItemSelectedImp(MenuItem item)
        {
            final MediaItem selectedItem = mMediaViewerFragment.getSelectedItem();
            // With no selected item nothing can be acted on, so the selection is reported as
            // unhandled.
            if (selectedItem == null) {
                return false;
            }

            switch (item.getItemId()) {
                case R.id.action_download: {
                    // Request code 10 is matched again in onRequestPermissionsResult, which defers
                    // the download to onResume through mStartDownloadAfterGrantPermission; this
                    // callback starts it directly.
                    mRuntimePermissionManager.requestAppPermissions(MediaViewActivity.this, new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO}, 10, new RuntimePermissionManager.OnReceiveRequestPermissionResult()
                    {
                        @Override
                        public void onPermissionGranted(int requestCode)
                        {
                            startDownloadCurrentFile(EnumDefinition.DownloadType.DOWNLOAD_FILE);
                        }

                        @Override
                        public void onOpenAppSettings()
                        {

                        }

                        @Override
                        public void onPermissionDenied(int requestCode)
                        {

                        }
                    });
                }
                break;
                case R.id.action_openin: {

                    // A card item whose full file is not yet downloaded is fetched first as
                    // OPEN_IN, and the listener's SUCCESS case then calls doOpenInAction; device
                    // items and already-downloaded card items open at once.
                    if (mCurrentMode == EnumDefinition.SwitchMode.FLASHAIR && !FileUtils.isPreviewFullFileDownloaded(selectedItem)) {
                        startDownloadCurrentFile(EnumDefinition.DownloadType.OPEN_IN);
                    } else {
                        doOpenInAction(selectedItem);
                    }
                }
                break;
                case R.id.action_share: {

                    // Same two-step rule as open-in, with the listener's SUCCESS case continuing
                    // into handleShareAction.
                    if (mCurrentMode == EnumDefinition.SwitchMode.FLASHAIR && !FileUtils.isPreviewFullFileDownloaded(selectedItem)) {
                        startDownloadCurrentFile(EnumDefinition.DownloadType.SHARE);
                    } else {
                        handleShareAction(selectedItem);
                    }
                }
                break;
                case R.id.action_delete: {
                    // The answer to this confirmation arrives in onSimpleDialogPositiveClick under
                    // USAGE_CODE_DELETE_CONFIRMATION.
                    if (mCurrentMode == EnumDefinition.SwitchMode.DEVICE) {
                        SimpleDialogFragment.newInstance(Constant.USAGE_CODE_DELETE_CONFIRMATION, -1, R.string.confirm_msg_delete, R.string.button_ok, R.string.button_cancel).show(getSupportFragmentManager(), "deleteConfirmationDialog");
                    }
                }
                break;

                case R.id.action_view_exif: {
                    Intent intentExif = new Intent(MediaViewActivity.this, ExifInfoActivity.class);
                    Bundle extras = new Bundle();
                    extras.putSerializable(ExifInfoActivity.CURRENT_VIEW_EXIF_ITEM, mMediaViewerFragment.getSelectedItem());
                    intentExif.putExtras(extras);
                    // Request code 1000 lets onActivityResult treat
                    // ExifInfoActivity.RESULT_DISCONNECT as a Wi-Fi loss.
                    startActivityForResult(intentExif, 1000);
                }
                break;

                case R.id.action_edit: {
                    startEditImageActivity(selectedItem);
                }
                break;

                default:
                    // Any id not listed here, such as entries from R.menu.common, falls through to
                    // the base activity.
                    return MediaViewActivity.super.onOptionsItemSelected(item);
            }

            return true;
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        return mOnSingleOptionsItemSelected.onSingleOptionsItemSelectedHandle(item);
    }

    /**
     * For DOWNLOAD_FILE the badge shows immediately and hides again on cancel or completion.
     * OPEN_IN and SHARE show no badge; they rely on the listener to continue the action with the
     * item captured here, even if the user has since moved to another slide.
     */
    private void startDownloadCurrentFile(final EnumDefinition.DownloadType downloadType)
    {
        if (downloadType == EnumDefinition.DownloadType.DOWNLOAD_FILE) {
            setDownloadVisibility(true);
        }
        final MediaItem selectedItem = mMediaViewerFragment.getSelectedItem();
        if (selectedItem == null) {
            return;
        }

        DownloadManager.DownloadListener downloadListener = new DownloadManager.DownloadListener()
        {
            @Override
            public void onProgressUpdate(DownloadProgressDialog.ProgressInformation progressInformation)
            {
            }

            @Override
            public void onCancelDownload()
            {
                if (downloadType == EnumDefinition.DownloadType.DOWNLOAD_FILE) {
                    setDownloadVisibility(false);
                }
            }

            @Override
            public void onDownloadComplete(EnumDefinition.DownloadType downloadType, List<MediaItem> downloadedItemList, EnumDefinition.Result result)
            {
                // Auto save, stopped before the download starts, is triggered again on every
                // completion result, including errors.
                AutoSaveManager.triggerAutoSave(MediaViewActivity.this);

                if (downloadType == EnumDefinition.DownloadType.DOWNLOAD_FILE) {
                    setDownloadVisibility(false);
                }

                switch (result) {
                    case ERROR:

                        // If current activity is still visible and FlashAir is connected
                        if (!isFinishing() && FlashAirInfoManager.INSTANCE.isFlashAirConnected()) {
                            switch (downloadType) {
                                case OPEN_IN:
                                    // A failed open-in gets a short toast; every other type gets a
                                    // warning dialog.
                                    Toast.makeText(MediaViewActivity.this, getResources().getString(R.string.download_failed), Toast.LENGTH_SHORT).show();
                                    break;
                                default:
                                    ErrorDialog.show(MediaViewActivity.this, EnumDefinition.AlertLevel.WARNING, R.string.download_failed, null);
                                    break;
                            }

                        }
                        break;
                    case NOT_ENOUGH_FREE_SPACE:
                        // If current activity is still visible and FlashAir is connected
                        if (!isFinishing() && FlashAirInfoManager.INSTANCE.isFlashAirConnected()) {
                            ErrorDialog.show(MediaViewActivity.this, EnumDefinition.AlertLevel.WARNING, R.string.view_not_enough_free_space, null);
                        }
                        break;

                    case SUCCESS:
                        // A SUCCESS for DOWNLOAD_FILE needs nothing more here, since its badge was
                        // already hidden above.
                        switch (downloadType) {
                            case OPEN_IN:
                                doOpenInAction(selectedItem);
                                break;
                            case SHARE:
                                handleShareAction(selectedItem);
                                break;
                        }

                        break;
                }
            }
        };

        // Auto save is stopped before the transfer so that both do not run at the same time;
        // onDownloadComplete restarts it.
        AutoSaveManager.stopAutoSave();

        startDownloadFile(downloadType, selectedItem, downloadListener);
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu)
    {
        super.onMenuOpened(featureId, menu);

        // Any pending auto-hide is cancelled while the overflow menu is open, so the action bar
        // cannot disappear under it.
        mHandler.removeCallbacks(mRunnable);
        return true;
    }

    @Override
    public void onPanelClosed(int featureId, Menu menu)
    {
        super.onPanelClosed(featureId, menu);

        mHandler.removeCallbacks(mRunnable);
    }

    public void onImageTouch()
    {
        // Removing the pending hide first keeps a queued job from undoing the toggle below.
        mHandler.removeCallbacks(mRunnable);

        // Toggles both controls together, so the thumbnail list and the action bar always share
        // the same visibility state.
        if (getSupportActionBar().isShowing()) {
            mMediaViewerFragment.showThumbnailList(false);
            getSupportActionBar().hide();
        } else {
            mMediaViewerFragment.showThumbnailList(true);
            getSupportActionBar().show();
        }
    }

    private void setDownloadVisibility(boolean value)
    {
        mIsDownloadAction = value;
        // Invalidation makes onPrepareOptionsMenu run again, which reads the new value.
        supportInvalidateOptionsMenu();
    }

    /**
     * Public entry point that opens or closes the menu gate and forces the menu to be rebuilt.
     */
    public void changeStateForActionBarMenuItem(boolean isEnable)
    {
        mIsEnableMenuItems = isEnable;
        supportInvalidateOptionsMenu();
    }

    /**
     * First step of the share chain. The CHECKING_INTERNET usage code ties the connecting dialog
     * to this task, so cancelling or timing out that dialog cancels the check.
     */
    private void doShareAction()
    {
        mAsyncTaskCheckingInternet = new AsyncTask<Void, Void, Boolean>()
        {
            @Override
            protected void onPreExecute()
            {
                UICommon.showConnectingDialog(MediaViewActivity.this, Constant.USAGE_CODE_CHECKING_INTERNET_DIALOG, R.string.net_AP_connecting_msg);
            }

            @Override
            protected Boolean doInBackground(Void[] params)
            {
                // Runs off the UI thread because the internet check may block.
                return NetworkManager.INSTANCE.isInternetAvailable(false);
            }

            @Override
            protected void onPostExecute(Boolean result)
            {
                super.onPostExecute(result);

                UICommon.dismissConnectingDialog(MediaViewActivity.this);

                // Online shares at once; offline starts the permission, scan and connect path,
                // which ends in shareToApps as well.
                if (!isCancelled()) {
                    if (result) {
                        shareToApps(mShareItem);
                    } else {
                        checkBeforeStartScanningNetwork();
                    }
                }
            }

            @Override
            protected void onCancelled()
            {
                super.onCancelled();
                UICommon.dismissConnectingDialog(MediaViewActivity.this);
            }
        };

        mAsyncTaskCheckingInternet.execute();
    }

    private void startScanningNetwork()
    {
        // On API 23 and later, Wi-Fi scan results need location services on, so a disabled setting
        // shows a prompt. Its positive button opens location settings with request code 800, and
        // onActivityResult then calls this method again.
        if (Build.VERSION.SDK_INT >= 23) {
            if (Utils.isLocationDisable(this)) {
                UICommon.displayEnableLocationDialog(MediaViewActivity.this, Constant.USAGE_CODE_ENABLE_LOCATION_FOR_SEARCH_INTERNET_DIALOG, false);
                return;
            }
        }

        // Start scanning Wi-Fi
        NetworkManager.INSTANCE.startScanning(EnumDefinition.ScanningType.INTERNET);
        if (mScanningDialog == null) {
            mScanningDialog = new ScanningWifiDialog(this, EnumDefinition.ScanningType.INTERNET, true);
        }

        ScanningWifiDialog.ScanningDialogListener scanningDialogListener = new ScanningWifiDialog.ScanningDialogListener()
        {
            @Override
            public void onScanningDialogCancel()
            {
                // If user cancel, stop scanning
                NetworkManager.INSTANCE.stopScanningNetwork();
            }
        };
        mScanningDialog.setListener(scanningDialogListener);
        mScanningDialog.showDialog();
    }

    /**
     * Request code 30 is checked in onRequestPermissionsResult, which also starts the scan when
     * the system grant arrives there.
     */
    private void checkBeforeStartScanningNetwork()
    {
        //  Ask for permission then start Scanning
        mRuntimePermissionManager.requestAppPermissions(this, new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION}, 30, new RuntimePermissionManager.OnReceiveRequestPermissionResult()
        {
            @Override
            public void onPermissionGranted(int requestCode)
            {
                startScanningNetwork();
            }

            @Override
            public void onOpenAppSettings()
            {

            }

            @Override
            public void onPermissionDenied(int requestCode)
            {

            }
        });
    }

    private void shareToApps(MediaItem item)
    {
        // The share intent is built for a one-item list from the item left in mShareItem.
        List<MediaItem> mediaItems = new ArrayList<>();
        mediaItems.add(item);

        Intent shareIntent = UICommon.getIntentForShare(this, mediaItems);
        // If nothing can handle the intent, the screen stays open and shows no message; otherwise
        // it finishes with MEDIA_VIEW_PHOTO_SHARE.
        if (shareIntent != null && shareIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(shareIntent);
            setResult(MEDIA_VIEW_PHOTO_SHARE);
            finish();
        }
    }

    @Override
    public void onWifiResumed(WifiInfo wifiInfo)
    {

    }

    @Override
    public void onScanningComplete(ArrayList<String> listFlashair, EnumDefinition.ScanningType scanningType)
    {
        dismissScanningDialog();

        // An empty list shows the unable-to-locate dialog, whose positive button scans again
        // through onSimpleDialogPositiveClick.
        if (listFlashair.size() <= 0) {
            UICommon.showUnableLocateDeviceDialog(this, Constant.USAGE_CODE_UNABLE_LOCATE_DEVICE_DIALOG, false);
        } else {
            showWifiSelectionDialog(listFlashair);
        }
    }

    /**
     * Public wrapper that starts the connect-and-poll step for an SSID chosen elsewhere.
     */
    public void callConnectToNetwork(String ssid)
    {
        connectToNetwork(ssid);
    }

    private void showWifiSelectionDialog(ArrayList<String> deviceList)
    {
        Bundle args = new Bundle();
        args.putStringArrayList("flashAirDeviceList", deviceList);
        // "internetScanning" marks this selection as part of the internet search, and the list is
        // passed under "flashAirDeviceList".
        args.putBoolean("internetScanning", true);

        WiFiSelectionDialog.WiFiSelectionListener wiFiSelectionListener = new WiFiSelectionDialog.WiFiSelectionListener()
        {
            @Override
            public void onWiFiSelected(String selectedWiFi, int usageCode, boolean isUseMobileData)
            {
                onWifiSelection(selectedWiFi, isUseMobileData);
            }

            @Override
            public void onWiFiSelectionRefresh()
            {
                checkBeforeStartScanningNetwork();
            }

            @Override
            public void onWiFiSelectionCancel()
            {
                // Cancelling consumes the pending refresh request, and in FlashAir mode it also
                // leaves the viewer if the card is gone.
                if (mIsRefreshAfterCloseInternetDialog) {
                    mIsRefreshAfterCloseInternetDialog = false;
                    refreshContent();
                }
                if (mCurrentMode == EnumDefinition.SwitchMode.FLASHAIR && !FlashAirInfoManager.INSTANCE.isFlashAirConnected()) {
                    finish();
                }
            }
        };

        // Any exception while showing is swallowed, so in that case no dialog appears and the
        // share flow simply stops.
        try {
            if (mWiFiSelectionDialog == null) {
                mWiFiSelectionDialog = new WiFiSelectionDialog();
            }
            mWiFiSelectionDialog.setArguments(args);
            mWiFiSelectionDialog.setListener(wiFiSelectionListener);
            mWiFiSelectionDialog.show(this.getSupportFragmentManager(), "wifiSelectionDialog");
        } catch (Exception e) {
        }
    }

    private void onWifiSelection(String ssid, boolean isUseMobileData)
    {
        //  Mobile Data case
        if (isUseMobileData) {

            //  Disable Wifi and connect to Mobile
            NetworkManager.INSTANCE.disableWifi();
            NetworkManager.INSTANCE.setMobileDataEnabled(true);
            ConnectToMobileNetwork();

        } else {

            // A saved configuration is tried first; only a failed authentication falls back to
            // asking for a password.
            WifiConfiguration selectedFlashAirConfig = NetworkManager.INSTANCE.getSavedWifiConfig(ssid);

            if (selectedFlashAirConfig != null) {

                //  SSID is saved then use saved password to login
                NetworkManager.ConnectionResult result = NetworkManager.INSTANCE.connectToSavedConfiguration(selectedFlashAirConfig);

                switch (result) {
                    case SUCCESS:
                        // The SSID from the saved configuration is passed on here rather than the
                        // scanned one.
                        connectToNetwork(selectedFlashAirConfig.SSID);
                        break;
                    case AUTHENTICATION_ERROR:
                        showWiFiLoginDialog(ssid);
                        break;
                    case ERROR:
                        UICommon.showConnectionFailedDialog(this, Constant.USAGE_CODE_CONNECTION_FAILED_DIALOG,
                                false);
                        break;
                }
            } else {

                //  SSID is not saved then use provided password to login
                if (Build.VERSION.SDK_INT >= 29) {
                    // From API 29, an unsaved SSID that NetworkManager has not recorded as
                    // connected always goes to the password dialog, even when the network is open.
                    if (!NetworkManager.INSTANCE.isExistConnectedFaMap(ssid)) {
                        showWiFiLoginDialog(ssid);
                        return;
                    }
                }

                // Open networks connect without a password; every other unsaved network asks for
                // one.
                if (NetworkManager.INSTANCE.isOpenWifiNetwork(ssid)) {

                    //    If the selected is open wifi
                    if (NetworkManager.INSTANCE.connectToOpenWifi(ssid)) {

                        //    Connect successfully
                        connectToNetwork(ssid);
                    } else {

                        //    Connect failure
                        UICommon.showConnectionFailedDialog(this,
                                100,
                                false);
                    }
                } else {
                    showWiFiLoginDialog(ssid);
                }
            }
        }
    }

    private void showWiFiLoginDialog(String ssid)
    {
        Bundle data = new Bundle();
        data.putString("SSID", ssid);

        WiFiLoginDialog.WiFiLoginListener wiFiLoginListener = new WiFiLoginDialog.WiFiLoginListener()
        {
            @Override
            public void onWiFiLoginConnect(String ssid, String password)
            {
                // The share flag is set before connecting, so the Wi-Fi drop caused by switching
                // networks does not trigger onWifiDisconnected's finish.
                mIsShareAction = true;
                if (NetworkManager.INSTANCE.connectToWifi(ssid, password)) {
                    connectToNetwork(ssid);
                } else {
                    // From API 29 a false result shows no failure dialog here; the flow simply
                    // stops at this point.
                    if (Build.VERSION.SDK_INT < 29) {
                        UICommon.showConnectionFailedDialog(MediaViewActivity.this, Constant.USAGE_CODE_CONNECTION_FAILED_DIALOG, false);
                    }
                }
            }

            @Override
            public void onWiFiLoginCancel()
            {
                if (mIsRefreshAfterCloseInternetDialog) {
                    mIsRefreshAfterCloseInternetDialog = false;
                    refreshContent();
                }
            }
        };

        try {
            if (mWiFiLoginDialog == null) {
                mWiFiLoginDialog = new WiFiLoginDialog();
            }
            mWiFiLoginDialog.setArguments(data);
            mWiFiLoginDialog.setListener(wiFiLoginListener);
            mWiFiLoginDialog.show(this.getSupportFragmentManager(), "wifiLoginDialog");

        } catch (Exception exception) {
        }
    }

    /**
     * Waits in the background until the device is on the chosen SSID, then shares mShareItem. An
     * authentication error reported while waiting reopens the login dialog instead.
     */
    private void connectToNetwork(final String currentSSID)
    {
        mIsShareAction = true;
        mAsyncTaskConnectToNetwork = new AsyncTask<Void, Void, Boolean>()
        {
            @Override
            protected void onPreExecute()
            {
                mIsAuthenticationError = false;
                UICommon.showConnectingDialog(MediaViewActivity.this, Constant.USAGE_CODE_CONNECTING_DIALOG, R.string.net_AP_connecting_msg);
            }

            @Override
            protected Boolean doInBackground(Void... params)
            {
                int counter = 0;
                try {
                    // Checks once per second for at most 60 iterations, about one minute. If the
                    // third check succeeds, counter is 2 and the task returns true; if none
                    // succeeds, counter reaches 60 and it returns false. An authentication error
                    // ends the loop early with false.
                    while (!NetworkManager.INSTANCE.checkWifiState(currentSSID) && counter < 60 && !mIsAuthenticationError) {
                        Thread.sleep(1000L);
                        counter++;
                    }
                    if (counter == 60 || mIsAuthenticationError) {
                        return false;
                    } else {
                        return true;
                    }
                } catch (InterruptedException e) {
                    // cancel(true) from onPause or the progress-dialog handlers interrupts the
                    // sleep, and this branch ends the task with false.
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean result)
            {
                UICommon.dismissConnectingDialog(MediaViewActivity.this);

                // The authentication flag is checked before the result, so an authentication error
                // always reopens the login dialog, with the SSID passed through
                // Utils.getCorrectlySSID.
                if (mIsAuthenticationError) {
                    showWiFiLoginDialog(Utils.getCorrectlySSID(currentSSID));
                    return;
                }
                if (!result) {
                    UICommon.showConnectionFailedDialog(MediaViewActivity.this,
                            100,
                            false);
                } else {

                    shareToApps(mShareItem);
                }
            }

            @Override
            protected void onCancelled()
            {
                super.onCancelled();
                UICommon.dismissConnectingDialog(MediaViewActivity.this);
            }
        };
        mAsyncTaskConnectToNetwork.execute();
    }

    /**
     * Same one-second, 60-attempt polling as connectToNetwork, but it waits for internet over
     * mobile data and has no authentication-error exit.
     */
    private void ConnectToMobileNetwork()
    {
        mIsShareAction = true;
        mAsyncTaskConnectToMobileNetwork = new AsyncTask<Void, Void, Boolean>()
        {
            @Override
            protected void onPreExecute()
            {
                UICommon.showConnectingDialog(MediaViewActivity.this, Constant.USAGE_CODE_CONNECT_TO_MOBILE_NETWORK, R.string.net_AP_connecting_msg);
            }

            @Override
            protected Boolean doInBackground(Void[] params)
            {
                int counter = 0;

                try {
                    while (!NetworkManager.INSTANCE.isInternetAvailable(false) && counter < 60) {
                        Thread.sleep(1000L);
                        counter++;
                    }

                    if (counter == 60) {
                        return false;
                    } else {
                        return true;
                    }
                } catch (InterruptedException e) {
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean result)
            {
                super.onPostExecute(result);

                UICommon.dismissConnectingDialog(MediaViewActivity.this);
                if (result) {
                    shareToApps(mShareItem);
                } else {
                    // On timeout, mobile data is switched back off before the failure dialog is
                    // shown, undoing the change made in onWifiSelection.
                    NetworkManager.INSTANCE.setMobileDataEnabled(false);
                    UICommon.showConnectionFailedDialog(MediaViewActivity.this,
                            100,
                            false);
                }
            }

            @Override
            protected void onCancelled()
            {
                super.onCancelled();
                UICommon.dismissConnectingDialog(MediaViewActivity.this);
            }
        };

        mAsyncTaskConnectToMobileNetwork.execute();
    }

    @Override
    public void onWifiDisconnected()
    {
        //  Do nothing for device mode
        if (mCurrentMode == EnumDefinition.SwitchMode.DEVICE) {
            // Device-mode viewing does not depend on the card, so a Wi-Fi loss is ignored.
            return;
        }
        // Outside a share-network switch, losing Wi-Fi ends the viewer with LOST_CONNECTION;
        // onActivityResult also routes an EXIF-screen disconnect here.
        if (!mIsShareAction) {
            setResult(MEDIA_VIEW_LOST_CONNECTION);
            finish();
        }
    }

    @Override
    public void onWifiAuthenticationError(boolean isError)
    {
        // Only records the flag; the polling loop in connectToNetwork reads it on its next
        // iteration.
        mIsAuthenticationError = isError;
    }

    @Override
    public void onContentChange()
    {
        refreshContent();
    }

    public boolean isShowWifiSelectionDialog()
    {
        if (mWiFiSelectionDialog != null && mWiFiSelectionDialog.isDialogShowing()) {
            return true;
        } else {
            return false;
        }
    }

    public void setIsRefreshAfterCloseInternetDialog(boolean isRefresh)
    {
        mIsRefreshAfterCloseInternetDialog = isRefresh;
    }

    /**
     * Reloads the fragment and marks the content as changed, so back press returns
     * MEDIA_VIEW_CONTENT_CHANGED.
     */
    private void refreshContent()
    {
        mMediaViewerFragment.onContentChange();
        mIsContentChange = true;
    }

    @Override
    public void onBackPressed()
    {
        Intent intent = new Intent();
        intent.setAction("cancelPreviewMode");
        // Broadcasts the "cancelPreviewMode" action before leaving, then lets the fragment do its
        // own back handling.
        sendBroadcast(intent);

        if (mMediaViewerFragment != null) {
            mMediaViewerFragment.onBackPressed();
        }

        Intent resultIntent = new Intent();
        resultIntent.putExtra("isDownloadImageFromEdit", mIsSaveEditImage);
        // The result must be set before super.onBackPressed() finishes the activity, or the caller
        // would not receive it.
        setResult(mIsContentChange ? MEDIA_VIEW_CONTENT_CHANGED : Activity.RESULT_OK, resultIntent);

        super.onBackPressed();
    }

    @Override
    public void onSimpleDialogNegativeClick(SimpleDialogFragment dialog)
    {
        switch (dialog.getUsageCode()) {
            case Constant.USAGE_CODE_CONNECTION_FAILED_DIALOG:
                // Declining a failed connection ends the viewer; the positive button scans again
                // instead.
                finish();
                break;
        }
    }

    @Override
    public void onSimpleDialogCancel(SimpleDialogFragment dialog)
    {

    }

    @Override
    public void onSimpleDialogPositiveClick(SimpleDialogFragment dialog)
    {
        switch (dialog.getUsageCode()) {
            case Constant.USAGE_CODE_CONNECTION_FAILED_DIALOG:
            case Constant.USAGE_CODE_UNABLE_LOCATE_DEVICE_DIALOG:
                //  Scan again
                checkBeforeStartScanningNetwork();
                break;

            case Constant.USAGE_CODE_ENABLE_LOCATION_FOR_SEARCH_INTERNET_DIALOG: {
                // Request code 800 makes onActivityResult restart the scan when the user returns
                // from the location settings, whatever the result code.
                startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 800);
            }
            break;

            case Constant.USAGE_CODE_DELETE_CONFIRMATION: {
                // The content is marked changed only when the delete succeeds. If no items are
                // left, the screen exits through onBackPressed, so the caller still gets
                // CONTENT_CHANGED.
                if (mMediaViewerFragment.deleteCurrentItem()) {
                    mIsContentChange = true;
                    if (mMediaViewerFragment.isAllItemIsDeleted()) {
                        onBackPressed();
                    }
                }
            }
            break;

            default:
                break;
        }
    }

    @Override
    public void onSimpleProgressDialogCancel(SimpleProgressDialogFragment dialog)
    {
        // The dialog is dismissed first; the usage code then picks which network task to cancel.
        dialog.dismiss();

        switch (dialog.getUsageCode()) {
            case Constant.USAGE_CODE_CHECKING_INTERNET_DIALOG:
                if (mAsyncTaskCheckingInternet != null) {
                    mAsyncTaskCheckingInternet.cancel(true);
                }
                break;

            case Constant.USAGE_CODE_CONNECTING_DIALOG:
                if (mAsyncTaskConnectToNetwork != null) {
                    mAsyncTaskConnectToNetwork.cancel(true);
                }

                // In FlashAir mode, abandoning a Wi-Fi connect also ends the viewer, not just the
                // share.
                if (mCurrentMode == EnumDefinition.SwitchMode.FLASHAIR) {
                    finish();
                }
                break;

            case Constant.USAGE_CODE_CONNECT_TO_MOBILE_NETWORK:
                if (mAsyncTaskConnectToMobileNetwork != null) {
                    mAsyncTaskConnectToMobileNetwork.cancel(true);
                    // Mobile data is turned off only when a mobile task was actually started.
                    NetworkManager.INSTANCE.setMobileDataEnabled(false);
                }
                break;
        }
    }

    @Override
    public void onSimpleProgressDialogTimeout(SimpleProgressDialogFragment dialog)
    {
        // A timeout is handled exactly like a user cancel, with the same per-usage-code
        // cancellations.
        dialog.dismiss();

        switch (dialog.getUsageCode()) {
            case Constant.USAGE_CODE_CHECKING_INTERNET_DIALOG:
                if (mAsyncTaskCheckingInternet != null) {
                    mAsyncTaskCheckingInternet.cancel(true);
                }
                break;

            case Constant.USAGE_CODE_CONNECTING_DIALOG:
                if (mAsyncTaskConnectToNetwork != null) {
                    mAsyncTaskConnectToNetwork.cancel(true);
                }

                if (mCurrentMode == EnumDefinition.SwitchMode.FLASHAIR) {
                    finish();
                }
                break;

            case Constant.USAGE_CODE_CONNECT_TO_MOBILE_NETWORK:
                if (mAsyncTaskConnectToMobileNetwork != null) {
                    mAsyncTaskConnectToMobileNetwork.cancel(true);
                    NetworkManager.INSTANCE.setMobileDataEnabled(false);
                }
                break;
        }
    }

    public void startDownloadFile(EnumDefinition.DownloadType downloadType, MediaItem downloadItem, DownloadManager.DownloadListener downloadListener)
    {
        List<MediaItem> downloadItemList = new ArrayList<>();
        downloadItemList.add(downloadItem);

        // Only DOWNLOAD_FILE sets the display flag; OPEN_IN and SHARE downloads run with it false.
        boolean isDisplayDialog = (downloadType == EnumDefinition.DownloadType.DOWNLOAD_FILE);
        DownloadManager.INSTANCE.StartDownloadFile(downloadType, isDisplayDialog, downloadItemList, this, downloadListener);
    }

    public void cancelPreviewDownload(EnumDefinition.DownloadType downloadType)
    {
        // Cancels the given download type with false as the second argument, then cancels any
        // preview loading in ResourceManager.
        DownloadManager.INSTANCE.cancelDownload(downloadType, false);
        ResourceManager.cancelPreview();
    }

    public void clearTempOthersDirectory()
    {
        // Clearing runs on a background task, since it deletes files; the edit screen's non-OK
        // return calls this.
        new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params)
            {
                //  Clear temporary others directory
                DiskUtility.clearTempOtherDirectory();
                return null;
            }
        }.execute();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        mRuntimePermissionManager.onRequestPermissionResult(this, requestCode, permissions, grantResults, new RuntimePermissionManager.OnReceiveRequestPermissionResult()
        {
            @Override
            public void onPermissionGranted(int requestCode)
            {
                // Granting the download permission does not start the download here: the flag
                // defers it to onResume, and auto save is triggered again.
                if (requestCode == 10) {
                    mStartDownloadAfterGrantPermission = true;

                    AutoSaveManager.triggerAutoSave(MediaViewActivity.this);
                } else if (requestCode == 30) {
                    // On API level 23 exactly, the scan starts after a 200 ms Timer delay and is
                    // posted back to the UI thread, because startScanningNetwork shows dialogs;
                    // other levels start it at once.
                    if (Build.VERSION.SDK_INT == 23) {
                        Timer mTimer = new Timer();
                        mTimer.schedule(new TimerTask()
                        {
                            @Override
                            public void run()
                            {
                                runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        startScanningNetwork();
                                    }
                                });
                            }
                        }, 200);
                    } else {
                        startScanningNetwork();
                    }
                }
            }

            @Override
            public void onOpenAppSettings()
            {

            }

            @Override
            public void onPermissionDenied(int requestCode)
            {

            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, final int resultCode, final Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 800: {
                startScanningNetwork();
            }
            break;
            case 1000: {
                // Only the disconnect result matters; it is handled the same way as a live Wi-Fi
                // loss.
                if (resultCode == ExifInfoActivity.RESULT_DISCONNECT) {
                    onWifiDisconnected();
                }
            }
            break;
            case 900: {
                // -1 is the value of Activity.RESULT_OK.
                if (resultCode == -1) {
                    if (data.getBooleanExtra("isBackToShareFile", false)) {
                        // Sharing from the edit screen uses the first item in EditImageManager's
                        // selection, not the item currently shown in the viewer.
                        mShareItem = EditImageManager.getSelectedItemsForEdit().get(0);
                        doShareAction();
                    }
                    if (data.getBooleanExtra("isDownloadImageFromEdit", false)) {
                            mIsSaveEditImage = true;
                    }
                } else {
                    // A cancelled or failed edit leaves temporary files behind, which are cleared
                    // here.
                    clearTempOthersDirectory();
                }
            }
            break;
            case 1100:
                if (resultCode == Activity.RESULT_OK) {
                    // Stores the user's answer in DiskUtility, then resumes the fragment's pending
                    // MediaStore delete either way; a refusal also sets mCanDeleteNextItem.
                    DiskUtility.mRecoverableSecurityOk = true;
                    if (mMediaViewerFragment.mDeleteFileForMediaStoreAsyncTask != null) {
                        mMediaViewerFragment.mDeleteFileForMediaStoreAsyncTask.doDelete();
                    }
                } else {
                    DiskUtility.mRecoverableSecurityOk = false;
                    DiskUtility.mCanDeleteNextItem = true;
                    if (mMediaViewerFragment.mDeleteFileForMediaStoreAsyncTask != null) {
                        mMediaViewerFragment.mDeleteFileForMediaStoreAsyncTask.doDelete();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Stores the item first, because every later step of the share chain reads mShareItem rather
     * than a parameter.
     */
    private void handleShareAction(MediaItem item)
    {
        mShareItem = item;
        doShareAction();
    }

    private void startEditImageActivity(MediaItem selectedItem)
    {
        List<MediaItem> selectedItems = new ArrayList<>();
        selectedItems.add(selectedItem);

        // The edit screen opens only when EditImageManager accepts the selection; request code 900
        // routes its result to onActivityResult.
        if (EditImageManager.setSelectedItemsToEdit(selectedItems)) {
            Intent intent = new Intent(MediaViewActivity.this, EditImageActivity.class);
            startActivityForResult(intent, 900);
        }
    }

    private void doOpenInAction(MediaItem item)
    {
        String fileName = item.getFileName();
        File file = null;
        // Card items open from their cache file. Device items are checked by MediaStore query or
        // by file existence. A missing source returns with no message.
        if (item.getItemMode() == EnumDefinition.SwitchMode.FLASHAIR) {
            file = CacheManager.getCacheFile(item);
            if (!file.exists()) {
                return;
            }
        } else {
            if (DiskUtility.isMediaStoreUri(item.getFullFilePath())) {
                if (!DiskUtility.isExistsMediaStoreUri(item.getFullFilePath())) {
                    return;
                }
            } else {
                file = new File(item.getFullFilePath());
                if (!file.exists()) {
                    return;
                }
            }
        }

        String fileExtension = FileUtils.getFileExtension(fileName);
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);

        if (mime == null) {
            if (FileUtils.isVideo(fileName)) {
                mime = "video/*";
            } else {
                mime = "image/*";
            }
        }

        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);

        //  DeviceMedia case
        Uri photoUri;
        // For MediaStore items the URI is used directly; file stays null on that path, which is
        // why only the else branch converts a file.
        if (DiskUtility.isMediaStoreUri(item.getFullFilePath())) { //  content
            photoUri = Uri.parse(item.getFullFilePath());
        } else {
            photoUri = Utils.getFileUri(this, file);    //  file path
        }

        if (photoUri != null) {
            // From Android 7 the receiving app needs an explicit read grant for the shared URI.
            if (Utils.isAndroid7andAbove()) {
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            intent.setDataAndType(photoUri, mime);
            // Request code 10 has no case in onActivityResult, so the chooser's result falls to
            // the default and is ignored.
            startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.menu_openin)), 10);
        }
    }

    private void dismissScanningDialog()
    {
        if (mScanningDialog != null && mScanningDialog.isDialogShowing()) {
            mScanningDialog.dismissDialog();
        }
    }

    public void notifyItemOnThumbnailSlideChange(MediaItem newCurrentItem)
    {
        if (mMediaViewerFragment != null) {
            mMediaViewerFragment.notifyItemOnThumbnailSlideChange(newCurrentItem);
        }
    }

    /**
     * Returns false for videos and for the extensions orf, x3f and x3i without opening the file;
     * any other file is asked through ExifInfoImp. Card items are checked through their cache file
     * path.
     */
    private boolean isHasExifInfo()
    {
        MediaItem mediaItem = mMediaViewerFragment.getSelectedItem();
        try {
            String path;
            if (mediaItem.getItemMode() == EnumDefinition.SwitchMode.DEVICE) {
                path = mediaItem.getFullFilePath();
            } else {
                path = CacheManager.getCacheFile(mediaItem).getAbsolutePath();
            }

            if (DiskUtility.isMediaStoreUri(path)) {
                String displayName = DiskUtility.getDisplayNameByMediaStore(path);
                // MediaStore URIs carry no usable extension, so the display name is looked up and
                // tested instead. Extensions are lowercased with Locale.ENGLISH, so for example
                // "ORF" becomes "orf" whatever the device locale.
                if (FileUtils.getFileExtension(displayName).toLowerCase(Locale.ENGLISH).equals("orf") || FileUtils.getFileExtension(displayName).toLowerCase(Locale.ENGLISH).equals("x3f") ||
                        FileUtils.getFileExtension(displayName).toLowerCase(Locale.ENGLISH).equals(("x3i")) || FileUtils.isVideo(displayName)) {
                    return false;
                }
            } else {
                 if (FileUtils.getFileExtension(path).toLowerCase(Locale.ENGLISH).equals("orf") || FileUtils.getFileExtension(path).toLowerCase(Locale.ENGLISH).equals("x3f") ||
                        FileUtils.getFileExtension(path).toLowerCase(Locale.ENGLISH).equals(("x3i"))) {
                    return false;
                }

                if (FileUtils.isVideo(path)) {
                    return false;
                }
            }

            ExifInfoImp exifInfoImp = new ExifInfoImp(path, this);
            return exifInfoImp.isHasExifInfo();
        } catch (IOException e) {
            // A read failure is treated as having no EXIF data, so the menu item stays disabled
            // instead of the error propagating.
            return false;
        }
    }

    /**
     * Forwards the thumbnail-loaded event to the fragment; the caller must not invoke it before
     * onCreate has set mMediaViewerFragment.
     */
    public void onLoadedSlideThumbnail()
    {
        mMediaViewerFragment.onLoadedSlideThumbnail();
    }
}
