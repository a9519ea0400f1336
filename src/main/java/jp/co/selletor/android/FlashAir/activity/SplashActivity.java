/*
 * Splash screen that prepares storage, upgrades saved data when the installed version is newer
 * than the stored one, and then opens the right first screen. onCreate sets up disk, cache and
 * history storage. onResume reads the stored version and the package version, records the previous
 * connection, and posts a task that runs one second later. The task applies each upgrade step
 * whose version threshold is met, stores the new version and routes through getIntentActivity. An
 * upgrade from a 2.x version stops instead at a warning dialog whose OK button resets the
 * settings. onPause removes the posted task, so the task is posted again on every resume.
 */
package jp.co.selletor.android.FlashAir.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

import jp.co.selletor.android.FlashAir.R;
import jp.co.selletor.android.FlashAir.dialog.SimpleOKDialog;
import jp.co.selletor.android.FlashAir.manager.ApplicationSettingManager;
import jp.co.selletor.android.FlashAir.manager.CacheManager;
import jp.co.selletor.android.FlashAir.manager.Constant;
import jp.co.selletor.android.FlashAir.manager.DiskUtility;
import jp.co.selletor.android.FlashAir.manager.EnumDefinition;
import jp.co.selletor.android.FlashAir.manager.FirebaseUtils;
import jp.co.selletor.android.FlashAir.manager.HistoryManager;
import jp.co.selletor.android.FlashAir.manager.Logger;
import jp.co.selletor.android.FlashAir.manager.NetworkManager;
import jp.co.selletor.android.FlashAir.manager.UICommon;
import jp.co.selletor.android.FlashAir.manager.Utils;

public class SplashActivity extends AppCompatActivity {
    private static final String TAG = SplashActivity.class.getSimpleName();
    private static final String UPGRADE_NOTICE_DIALOG = "upgradeNoticeDialog";
    /**
     * Version thresholds, compared with the stored version to decide which upgrade steps run.
     */
    private static final int MIGRATION_LIVE_APP_SUPPORT_VERSION = 30004;
    private static final int NEW_APP_VERSION_USING_NEW_CACHE_FOLDER = 30121;
    private static final int NEW_APP_VERSION_USING_TO_RESET_APP = 40320;
    //for upgrade old app version and will change default setting of auto save app
    private static final int NEW_APP_VERSION_40400 = 40400;
    private static final int NEW_APP_VERSION_40401 = 40401;
    /**
     * Installed package version code; stays -1 if the package lookup fails.
     */
    private int mVersionCode = -1;
    /**
     * Stored version; a negative value means no version was ever saved, which is treated as a
     * first install.
     */
    private int mAppVersion = -1;
    /**
     * Set in onPause and checked before the upgrade dialog is shown, so no dialog is opened while
     * the activity is not in the foreground.
     */
    private boolean mIsOnPauseState = false;
    private final Handler mHandler = new Handler();

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_splash_screen);

        // Without disk storage nothing else can start, so the activity finishes before the cache
        // and history are set up.
        boolean ret = DiskUtility.initAsDefault(this);
        if (!ret) {
            Logger.e(TAG, "onCreate() failed to init disk utility !!!");
            finish();
            return;
        }

        CacheManager.init();
        HistoryManager.init(getApplication());
    }

    @Override
    protected void onResume () {
        super.onResume();
        mIsOnPauseState = false;
        mAppVersion = ApplicationSettingManager.getCurrentApplicationVersion(this);
        try {
            mVersionCode = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA).versionCode;
            Logger.d(TAG, String.format("onResume() mVersionCode: %d, mAppVersion: %d", mVersionCode, mAppVersion));

        } catch (PackageManager.NameNotFoundException e) {}

        // The post is cancelled in onPause and posted again on the next resume.
        mHandler.removeCallbacksAndMessages(null);
        // The one-second delay keeps the splash layout on screen before the upgrade and routing
        // work runs on the main thread.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                boolean isUpgradeFromLiveAppWarning3 = false;
                boolean isMigrateData = false;
                // First install: the EULA flag is cleared so routing starts at the license screen,
                // and the current version is stored.
                if (mAppVersion < 0) {
                    ApplicationSettingManager.setDisplayEULA(SplashActivity.this, false);
                    Logger.d(TAG, "onResume() the app is first time install");
                    isMigrateData = true;

                } else if (mAppVersion < mVersionCode) {
                    // Stored versions from 30000 up take the 3.x-and-later path; for example,
                    // stored 30004 upgrading to 40401 runs the old-database step, the cache clear,
                    // the reset below 40320 and the auto-save check below 40400.
                    if (mAppVersion >= 30000) {
                        ApplicationSettingManager.setWalkThroughHasBeenShown(SplashActivity.this, true);
                        Logger.d(TAG, "onResume() version 3x");

                        // Inclusive bound: a stored version of exactly 30004 still gets the
                        // old-database migration, but only if the old database file is found.
                        if (mAppVersion <= MIGRATION_LIVE_APP_SUPPORT_VERSION) {
                            // Migrate data for live app version to support
                            File oldFile = HistoryManager.getOldDataBaseFile(SplashActivity.this);
                            if (oldFile != null) {
                                Logger.d(TAG, "onResume() data migration for live app version 3.x");
                                UICommon.showSimpleProgressDialog(SplashActivity.this, Constant.USAGE_CODE_SIMPLE_PROGRESS_DIALOG, R.string.message_waiting);
                                HistoryManager.migrateDatabase(SplashActivity.this, oldFile);
                                CacheManager.clearCache();
                                UICommon.dismissSimpleProgressDialog(SplashActivity.this);
                            }
                        }

                        if (mAppVersion < NEW_APP_VERSION_USING_NEW_CACHE_FOLDER) {
                            // Migrate data for new app version to support
                            Logger.d(TAG, "onResume() data migration for new app version 3.x");
                            UICommon.showSimpleProgressDialog(SplashActivity.this, Constant.USAGE_CODE_SIMPLE_PROGRESS_DIALOG, R.string.message_waiting);
                            CacheManager.clearCache();
                            UICommon.dismissSimpleProgressDialog(SplashActivity.this);
                        }

                        // Runs after the walkthrough flag was set true above, so any version below
                        // 40320 ends with the walkthrough, EULA and agreement shown again.
                        if (mAppVersion < NEW_APP_VERSION_USING_TO_RESET_APP) {
                            ApplicationSettingManager.setDisplayEULA(SplashActivity.this, false);
                            ApplicationSettingManager.setAgreementUserState(SplashActivity.this, null);
                            FirebaseUtils.disableFirebasePushAndAnalytic(null);
                            ApplicationSettingManager.setWalkThroughHasBeenShown(SplashActivity.this, false);
                        }

                        // If at least one file auto save is on, turn auto save on for every app
                        if (mAppVersion < NEW_APP_VERSION_40400 && ApplicationSettingManager.isAtLeastOneFileAutoSaveIsOn(SplashActivity.this)) {
                            ApplicationSettingManager.setAutoSaveState(SplashActivity.this, true);
                        }

                        // Upgrading from 40400 to 40401 with no file auto save on: turn auto save off
                        if (mAppVersion == NEW_APP_VERSION_40400 && mVersionCode == NEW_APP_VERSION_40401) {
                            if (!ApplicationSettingManager.isAtLeastOneFileAutoSaveIsOn(SplashActivity.this)) {
                                ApplicationSettingManager.setAutoSaveState(SplashActivity.this, false);
                            }
                        }

                        isMigrateData = true;

                    } else {
                        // upgrade from live app version 2.x
                        Logger.d(TAG, "onResume() the app is version 2.x");
                        // Stored versions from 0 to 29999 are treated as 2.x: the version is not
                        // saved here, and the warning dialog below decides.
                        isMigrateData = true;
                        isUpgradeFromLiveAppWarning3 = true;
                    }
                }

                // On this path the new version is saved only in the OK handler, after
                // resetSettings, so until OK is pressed the stored version stays old.
                if (isUpgradeFromLiveAppWarning3) {
                    SimpleOKDialog.SimpleDialogListenerInterface dialogListener = new SimpleOKDialog.SimpleDialogListenerInterface() {
                        @Override
                        public void onPositiveButtonClicked() {
                            ApplicationSettingManager.resetSettings(SplashActivity.this);
                            ApplicationSettingManager.setCurrentApplicationVersion(SplashActivity.this, mVersionCode);
                            startActivity();
                        }
                    };

                    getSupportActionBar().show();
                    showWaringMigrationDialog(dialogListener);

                } else {
                    // Temporary files are removed only when the main screen is not running, so
                    // files it may still use are kept.
                    if (!ApplicationSettingManager.isMainRunning()) {
                        DiskUtility.clearTempDirectory();
                    }

                    // If the cache already exceeds its maximum size, clean the excess
                    long cacheFreeSpace = CacheManager.getCacheFreeSpace();
                    // A negative free space means the cache is over its limit; for example, -500
                    // asks cleanCacheSize to free 500.
                    if (cacheFreeSpace < 0) {
                        CacheManager.cleanCacheSize(Math.abs(cacheFreeSpace));
                    }

                    // Saving the version here marks the upgrade steps as done, so they do not run
                    // on the next start.
                    if (isMigrateData) {
                        ApplicationSettingManager.setCurrentApplicationVersion(SplashActivity.this, mVersionCode);
                    }

                    startActivity();
                }
            }
        }, 1000);

        // Runs at once in onResume, before the delayed task; with auto-connect off an empty string
        // is stored.
        boolean isAutoConnect = ApplicationSettingManager.getAutoConnect(this);
        if (isAutoConnect) {
            ApplicationSettingManager.setPreviousConnection(NetworkManager.INSTANCE.getWifiSetting().toString(), this);
        } else {
            ApplicationSettingManager.setPreviousConnection("", this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mIsOnPauseState = true;
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Show Warning dialog
     *
     * @param listener
     */
    private void showWaringMigrationDialog (SimpleOKDialog.SimpleDialogListenerInterface listener) {
        // Skips the dialog while paused or when one with the same tag is already showing, so
        // resumes do not stack copies.
        if (!mIsOnPauseState && !UICommon.isDialogFragmentShowing(this, UPGRADE_NOTICE_DIALOG)) {
            String header = getString(R.string.migrate_old_version_header);
            String message = getString(R.string.migrate_old_version_message);
            SimpleOKDialog simpleOKDialog = new SimpleOKDialog();
            Bundle args = new Bundle();
            args.putString("dialogMessage", message);
            args.putString("dialogTitle", header);
            simpleOKDialog.setArguments(args);
            simpleOKDialog.setListener(listener);
            simpleOKDialog.show(getSupportFragmentManager(), UPGRADE_NOTICE_DIALOG);
        }
    }

    /**
     * A no-argument helper, not the framework's startActivity(Intent); it starts the chosen screen
     * and closes the splash.
     */
    private void startActivity() {
        Intent intent = getIntentActivity();

        if (intent != null) {
            NetworkManager.INSTANCE.bindToApplicationContext();

            if (getIntent().getExtras() != null) {
                // In Japan, launch extras holding "detail_message_1" or "google.message_id" open
                // the notification view instead of the routed screen.
                if (Utils.isUserInJapan() &&
                        (getIntent().getExtras().get("detail_message_1") != null || getIntent().getExtras().get("google.message_id") != null)) {
                    startActivity(startNotificationActivity());
                    finish();

                } else {
                    startActivity(intent);
                    finish();
                }

            } else {
                startActivity(intent);
                finish();
            }
        }
    }

    /**
     * Get the activity intent to navigate it
     * @return intent
     */
    private Intent getIntentActivity () {
        // Checks run in order of priority: license first, then the agreement (Japan only, when no
        // state is stored), then the walkthrough, and finally the main screen.
        boolean isDisplayEULA = ApplicationSettingManager.isDisplayedEULA(this);
        EnumDefinition.AgreementUserState userState = ApplicationSettingManager.getAgreementUserState(this);
        boolean walkThroughHasBeenShown = ApplicationSettingManager.isWalkThroughHasBeenShown(this);

        Intent intent;

        if (!isDisplayEULA) {
            intent = new Intent(this, FlashAirLicenseActivity.class);
            intent.putExtra("startFromSplashScreen", true);

        } else if (Utils.isUserInJapan() && userState == null) {
            intent = new Intent(this, AgreementScreen.class);
            intent.putExtra("openWhenStartApp", true);

        } else if (!walkThroughHasBeenShown) {
            intent = new Intent(this, WalkThroughActivity.class);
            intent.putExtra("startFromLicenseOrWalkThroughScreen", true);

        } else {
            intent = new Intent(this, MainActivity.class);
            intent.putExtra("isConnect", false);
            intent.putExtra("useWithoutConnection", false);
        }

        return intent;
    }

    /**
     * Build the intent for the notification activity
     * @return intent
     */
    private Intent startNotificationActivity () {
        Intent intent = new Intent(this, NotificationViewActivity.class);

        // Current time in milliseconds, cast to int; it is sent as the "detail_message" extra.
        int dateNotification = (int) System.currentTimeMillis();
        Bundle extras = getIntent().getExtras();
        // With only "google.message_id" present, the notification view is opened with no message
        // extras.
        if (extras != null && extras.get("detail_message_1") != null) {
            String message = String.valueOf(extras.get("detail_message_1"));
            int numberFieldMessage = 2;
            // Joins detail_message_2, _3 and onward with newlines until the first missing key;
            // keys 1, 2 and 4 give two lines, because the missing key 3 stops the loop.
            while (extras.get("detail_message_" + numberFieldMessage) != null) {
                message = message + "\n" + extras.get("detail_message_" + numberFieldMessage);
                numberFieldMessage++;
            }

            if (message != null) {
                Bundle bundle = new Bundle();
                // -1 marks a missing sent time.
                bundle.putLong("google.sent_time", extras.getLong("google.sent_time", -1));
                bundle.putString("notification_message", message);
                Object title = extras.get("title");
                bundle.putString("notification_title", title != null ? String.valueOf(title) : null);
                bundle.putInt("detail_message", dateNotification);

                intent.putExtras(bundle);
            }
        }

        return intent;
    }
}
