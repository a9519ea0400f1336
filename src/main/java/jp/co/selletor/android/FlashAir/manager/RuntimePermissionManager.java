package jp.co.selletor.android.FlashAir.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import jp.co.selletor.android.FlashAir.FlashAirApplication;
import jp.co.selletor.android.FlashAir.R;

public class RuntimePermissionManager {

    /**
     * PERMISSION_STORAGE_FOR_DOWNLOAD_CODE is storage permission ID for downloading file
     */
    public static final int PERMISSION_STORAGE_FOR_DOWNLOAD_CODE = 10;
    /**
     * PERMISSION_LOCATION_FOR_SEARCH_FA_CODE is location permission ID for searching FA device automatically
     */
    public static final int PERMISSION_LOCATION_FOR_SEARCH_FA_CODE = 20;
    /**
     * PERMISSION_LOCATION_FOR_SEARCH_INTERNET_CODE is location permission ID for searching wireless router
     */
    public static final int PERMISSION_LOCATION_FOR_SEARCH_INTERNET_CODE = 30;
    /**
     * PERMISSION_STORAGE_FOR_CHANGE_DEVICE_TAB_CODE is storage permission ID for changing device tab
     */
    public static final int PERMISSION_STORAGE_FOR_CHANGE_DEVICE_TAB_CODE = 40;
    /**
     * PERMISSION_STORAGE_FOR_REOPEN_DEVICE_WITH_DEVICE_TAB_CODE is storage permission ID for reopening with device tab
     */
    public static final int PERMISSION_STORAGE_FOR_REOPEN_DEVICE_WITH_DEVICE_TAB_CODE = 50;
    /**
     * PERMISSION_STORAGE_FOR_AUTO_SAVE_CODE is storage permission ID for auto save
     */
    public static final int PERMISSION_STORAGE_FOR_AUTO_SAVE_CODE = 60;

    /**
     * PERMISSION_STORAGE_FOR_POST_NOTIFICATION is post notification permission ID
     */
    public static final int PERMISSION_STORAGE_FOR_POST_NOTIFICATION = 70;

    /**
     * mIsRequestPermission prevent multiple time request permission dialog
     */
    private boolean mIsRequestPermission = false;

    /**
     * mExplainDialog guide detail reason dialog when permission denied
     */
    private AlertDialog mExplainDialog;
    /**
     * mAppSettingDialog ask user allow app setting for application permission
     */
    private AlertDialog mAppSettingDialog;

    /**
     * requestAppPermissions checks the requested permissions and, if needed, shows an explanation
     * dialog, a guide to the app settings or the system permission request
     *
     * @param activity             is the base class Activity
     * @param requestedPermissions are the permissions to request
     * @param requestCode          is request permission ID
     * @param requestListener      is listener which 's callback is triggered after receive result of permission request
     */
    public void requestAppPermissions(final Activity activity,
                                      @NonNull final String[] requestedPermissions,
                                      final int requestCode,
                                      @Nullable OnReceiveRequestPermissionResult requestListener) {
        // from 23, it need checking
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Re-entry guard: while a request is in flight (dialog shown or system prompt
            // pending), further calls return without calling the listener at all.
            if (isShowingAnyDialog() || mIsRequestPermission) {
                return;
            }
            // Cleared only by a dialog button, by onRequestPermissionResult, or when everything is
            // already granted; it stays set while the system prompt is open.
            mIsRequestPermission = true;
            // checkSelfPermission gives 0 for granted and -1 for denied, so two permissions with
            // one denied sum to 0 + -1 = -1.
            int denyPermission = 0;
            boolean shouldGuideExplainDialog = false;
            for (String permission : requestedPermissions) {
                // non-zero sum means at least one permission is denied
                denyPermission += activity.checkSelfPermission(permission);
                // request permission for first time, it will return false
                shouldGuideExplainDialog = shouldGuideExplainDialog || activity.shouldShowRequestPermissionRationale(permission);
            }
            // PERMISSION_GRANTED is 0, so this tests "sum not zero", i.e. at least one permission
            // is missing.
            if (denyPermission != PackageManager.PERMISSION_GRANTED) {
                // rationale is shown when the user denied before without choosing "don't ask again"
                if (shouldGuideExplainDialog) {
                    displayReasonNeedPermissions(activity, requestedPermissions, requestCode, requestListener);
                } else { /* the case when user's denied permission permanent or first request */
                    /* we will guide user allow permission in setting */
                    int titleId = 0;
                    int msgId = 0;
                    boolean needGuideSettingPermission = false;
                    // An unlisted request code leaves needGuideSettingPermission false and falls
                    // through to the system request.
                    switch (requestCode) {
                        case PERMISSION_STORAGE_FOR_DOWNLOAD_CODE:
                        case PERMISSION_STORAGE_FOR_CHANGE_DEVICE_TAB_CODE:
                        case PERMISSION_STORAGE_FOR_AUTO_SAVE_CODE:
                            needGuideSettingPermission = ApplicationSettingManager.showGuideSettingStoragePermission(activity);
                            titleId = R.string.storage_permission_title;
                            msgId = R.string.permission_setting_guide_for_storage;
                            break;
                        case PERMISSION_LOCATION_FOR_SEARCH_FA_CODE:
                            needGuideSettingPermission = ApplicationSettingManager.showGuideSettingLocationPermission(activity);
                            titleId = R.string.location_fa_permission_title;
                            msgId = R.string.permission_setting_guide_for_location_of_FA_network;
                            break;
                        case PERMISSION_LOCATION_FOR_SEARCH_INTERNET_CODE:
                            needGuideSettingPermission = ApplicationSettingManager.showGuideSettingLocationPermission(activity);
                            titleId = R.string.location_internet_permission_title;
                            msgId = R.string.permission_setting_guide_for_location_of_wireless_network;
                            break;
                        case PERMISSION_STORAGE_FOR_POST_NOTIFICATION:
                            needGuideSettingPermission = ApplicationSettingManager.showGuideSettingPostNotificationPermission(activity);
                            titleId = R.string.storage_permission_title;
                            msgId = R.string.permission_setting_guide_for_post_notification;
                            break;
                        case PERMISSION_STORAGE_FOR_REOPEN_DEVICE_WITH_DEVICE_TAB_CODE:
                            needGuideSettingPermission = ApplicationSettingManager.showGuideSettingStoragePermission(activity);
                            titleId = R.string.storage_permission_title;
                            msgId = R.string.permission_setting_guide_for_storage;
                            break;
                    }
                    // The stored flag is set after a denial where no rationale was offered ("don't
                    // ask again"). It sends the user to app settings instead of a system prompt
                    // that would be refused without being shown.
                    if (needGuideSettingPermission) {
                        displayGuideSettingDialog(activity, requestCode, requestListener, titleId, msgId);
                    } else {
                        // here only request dialog if it's not requested yet
                        checkRequestPermission(activity, requestedPermissions, requestCode);
                    }
                }
            } else { /* all permissions granted */
                // Must be cleared before handleGrantedPermission, which only sets up the
                // notification channel when no request is in flight.
                mIsRequestPermission = false;
                handleGrantedPermission(requestCode, requestListener);
            }
        } else { // below 23 so it always permission is permit
            // The request flag is not touched here because it is never set on this path.
            handleGrantedPermission(requestCode, requestListener);
        }
    }

    /**
     * Shows the dialog that sends the user to app settings. Each button clears both the dialog
     * field and the request flag, since no permission result arrives for this path.
     */
    private void displayGuideSettingDialog(final Activity activity, final int requestCode, final OnReceiveRequestPermissionResult requestListener, int titleId, int msgId) {
        String message = activity.getString(msgId);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(titleId));
        builder.setMessage(message);
        // Not cancelable, so one of the buttons always runs and resets the request state; a back
        // press cannot leave it stuck.
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.app_settings_permission_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                mAppSettingDialog = null;
                mIsRequestPermission = false;
                if (requestListener != null) {
                    requestListener.onOpenAppSettings();
                }
                // The listener is told first, then the settings screen is opened.
                openAppSettings(activity);
            }
        });
        builder.setNegativeButton(R.string.not_now_permission_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                mAppSettingDialog = null;
                mIsRequestPermission = false;
                handleDenyPermission(activity, requestCode, requestListener);
            }
        });
        mAppSettingDialog = builder.create();
        mAppSettingDialog.show();
    }

    /**
     * displayReasonNeedPermissions is a additional dialog will be displayed before requesting a dangerous
     * permission in order to guide user understand about why our application
     * request it
     *
     * @param activity             is the base class Activity
     * @param requestedPermissions as the same as a parameter #requestAppPermissions
     * @param requestCode          as the same as a parameter #requestAppPermissions
     */
    private void displayReasonNeedPermissions(final Activity activity,
                                              final String[] requestedPermissions,
                                              final int requestCode,
                                              final OnReceiveRequestPermissionResult requestListener) {
        // Defaults to the storage texts for any request code not listed below.
        int titleId = R.string.storage_permission_title;
        int msgId = R.string.storage_permission_message;

        switch (requestCode) {
            case PERMISSION_STORAGE_FOR_DOWNLOAD_CODE:
                titleId = R.string.storage_permission_title;
                msgId = R.string.storage_permission_message;
                break;
            case PERMISSION_LOCATION_FOR_SEARCH_FA_CODE:
                titleId = R.string.location_fa_permission_title;
                msgId = R.string.location_fa_permission_message;
                break;
            case PERMISSION_LOCATION_FOR_SEARCH_INTERNET_CODE:
                titleId = R.string.location_internet_permission_title;
                msgId = R.string.location_internet_permission_message;
                break;
            case PERMISSION_STORAGE_FOR_CHANGE_DEVICE_TAB_CODE:
            case PERMISSION_STORAGE_FOR_REOPEN_DEVICE_WITH_DEVICE_TAB_CODE:
            case PERMISSION_STORAGE_FOR_AUTO_SAVE_CODE:
                titleId = R.string.storage_permission_title;
                msgId = R.string.storage_permission_message;
                break;
            case PERMISSION_STORAGE_FOR_POST_NOTIFICATION:
                titleId = R.string.post_notification_permission_title;
                msgId = R.string.post_notification_permission_message;
                break;
        }

        // If an explanation dialog is already held, nothing new is shown.
        if (mExplainDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(activity.getString(titleId));
            builder.setMessage(activity.getString(msgId));
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.allow_permission_button, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // The request flag stays set here because the system prompt is about to open;
                    // onRequestPermissionResult clears it.
                    mExplainDialog = null;
                    checkRequestPermission(activity, requestedPermissions, requestCode);
                }
            });
            builder.setNegativeButton(R.string.deny_permission_button, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    mExplainDialog = null;
                    mIsRequestPermission = false;
                    handleDenyPermission(activity, requestCode, requestListener);
                }
            });
            mExplainDialog = builder.create();
            mExplainDialog.show();
        }
    }

    /**
     * onRequestPermissionResult is the method which is invoked when user granted or denied permissions
     *
     * @param activity           is the base class Activity
     * @param requestCode        is caller request ID
     * @param grantedPermissions are current depth permissions
     * @param grantResults       are the result of a granted current depth permissions
     */
    public void onRequestPermissionResult(final Activity activity,
                                          final int requestCode,
                                          @NonNull String[] grantedPermissions,
                                          @NonNull int[] grantResults,
                                          @Nullable OnReceiveRequestPermissionResult requestListener) {
        // State is reset before any listener runs, so a listener may start a new request straight
        // away.
        mExplainDialog = null;
        mAppSettingDialog = null;
        mIsRequestPermission = false;

        // Sum of grant results: 0 only when every entry is PERMISSION_GRANTED (0); any -1 makes it
        // negative.
        int denyResult = 0;

        for (int i : grantResults) {
            denyResult += i;
        }

        // An empty result array sums to 0 too, so the length check makes it count as a denial
        // rather than a grant.
        if (grantResults.length > 0 && denyResult == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case PERMISSION_STORAGE_FOR_DOWNLOAD_CODE:
                    // A grant clears the stored "guide to settings" flag for this permission
                    // group, so a later denial goes back to the normal prompt flow.
                    ApplicationSettingManager.setShowGuideSettingStoragePermission(false, activity);
                    break;
                case PERMISSION_LOCATION_FOR_SEARCH_FA_CODE:
                case PERMISSION_LOCATION_FOR_SEARCH_INTERNET_CODE:
                    ApplicationSettingManager.setShowGuideSettingLocationPermission(false, activity);
                    break;
                case PERMISSION_STORAGE_FOR_CHANGE_DEVICE_TAB_CODE:
                case PERMISSION_STORAGE_FOR_REOPEN_DEVICE_WITH_DEVICE_TAB_CODE:
                case PERMISSION_STORAGE_FOR_AUTO_SAVE_CODE:
                    ApplicationSettingManager.setShowGuideSettingStoragePermission(false, activity);
                    break;
                case PERMISSION_STORAGE_FOR_POST_NOTIFICATION:
                    ApplicationSettingManager.setShowGuideSettingPostNotificationPermission(false, activity);
                    break;
            }
            handleGrantedPermission(requestCode, requestListener);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                boolean shouldGuideExplainDialog = false;
                for (String permission : grantedPermissions) {
                    shouldGuideExplainDialog = shouldGuideExplainDialog || activity.shouldShowRequestPermissionRationale(permission);
                }
                // No rationale after a denial means the system will not ask again, so the next
                // request should guide the user to app settings.
                if (!shouldGuideExplainDialog) {
                    switch (requestCode) {
                        case PERMISSION_STORAGE_FOR_DOWNLOAD_CODE:
                            ApplicationSettingManager.setShowGuideSettingStoragePermission(true, activity);
                            break;
                        case PERMISSION_LOCATION_FOR_SEARCH_FA_CODE:
                        case PERMISSION_LOCATION_FOR_SEARCH_INTERNET_CODE:
                            ApplicationSettingManager.setShowGuideSettingLocationPermission(true, activity);
                            break;
                        case PERMISSION_STORAGE_FOR_CHANGE_DEVICE_TAB_CODE:
                        case PERMISSION_STORAGE_FOR_REOPEN_DEVICE_WITH_DEVICE_TAB_CODE:
                        case PERMISSION_STORAGE_FOR_AUTO_SAVE_CODE:
                            ApplicationSettingManager.setShowGuideSettingStoragePermission(true, activity);
                            break;
                        case PERMISSION_STORAGE_FOR_POST_NOTIFICATION:
                            ApplicationSettingManager.setShowGuideSettingPostNotificationPermission(true, activity);
                            break;
                    }
                }
            }
            handleDenyPermission(activity, requestCode, requestListener);
        }
    }

    /**
     * Shows a short toast matching the request code, then reports the denial to the listener if
     * there is one.
     */
    private void handleDenyPermission(final Activity activity, int requestCode, final OnReceiveRequestPermissionResult requestListener) {
        // The download warning is also the fallback for unlisted request codes.
        int denyMessage = R.string.download_deny_storage_permission_warning;
        switch (requestCode) {
            case PERMISSION_STORAGE_FOR_DOWNLOAD_CODE:
                denyMessage = R.string.download_deny_storage_permission_warning;
                break;
            case PERMISSION_LOCATION_FOR_SEARCH_FA_CODE:
                denyMessage = R.string.search_fa_deny_location_permission_warning;
                break;
            case PERMISSION_LOCATION_FOR_SEARCH_INTERNET_CODE:
                denyMessage = R.string.search_internet_deny_location_permission_warning;
                break;
            case PERMISSION_STORAGE_FOR_CHANGE_DEVICE_TAB_CODE:
            case PERMISSION_STORAGE_FOR_REOPEN_DEVICE_WITH_DEVICE_TAB_CODE:
            case PERMISSION_STORAGE_FOR_AUTO_SAVE_CODE:
                denyMessage = R.string.change_device_deny_storage_permission_warning;
                break;
            case PERMISSION_STORAGE_FOR_POST_NOTIFICATION:
                denyMessage = R.string.receive_deny_post_notification_permission_warning;
                break;
        }
        Toast.makeText(activity, activity.getString(denyMessage), Toast.LENGTH_SHORT).show();
        if (requestListener != null) {
            requestListener.onPermissionDenied(requestCode);
        }
    }

    /**
     * The listener is notified before the notification channel is set up.
     */
    private void handleGrantedPermission(int requestCode, final OnReceiveRequestPermissionResult requestListener) {
        if (requestListener != null) {
            requestListener.onPermissionGranted(requestCode);
        }

        // Android 13 and above only. The channel is set only for the notification request code,
        // and only when no request is still in flight.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (!mIsRequestPermission && requestCode == PERMISSION_STORAGE_FOR_POST_NOTIFICATION) {
                FlashAirApplication.getInstance().setNotificationChannel();
            }
        }
    }

    /**
     * checkRequestPermission attempt to request permission from user
     *
     * @param activity             is the base class Activity
     * @param requestedPermissions as the same as a parameter #requestAppPermissions
     * @param requestCode          as the same as a parameter #requestAppPermissions
     */
    private void checkRequestPermission(Activity activity, String[] requestedPermissions, int requestCode) {
        // requestPermissions exists only from Android 6.0. Below that this is a no-op, and the
        // result callback will not come.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.requestPermissions(requestedPermissions, requestCode);
        }
    }

    /**
     * openAppSettings is the method which displays system application settings to
     * user manually allow denied permission
     *
     * @param activity is the base class Activity
     */
    private void openAppSettings(final Activity activity) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The "package:" URI points the details screen at this app rather than a generic settings
        // list.
        intent.setData(Uri.parse("package:" + activity.getPackageName()));
        // Needed because the intent may be started outside the normal task flow. NO_HISTORY and
        // EXCLUDE_FROM_RECENTS keep the settings screen out of the back stack and the recents
        // list.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        activity.startActivity(intent);
    }

    /**
     * isShowingAnyDialog returns whether mAppSettingDialog and mExplainDialog are both set
     *
     * @return true if mAppSettingDialog and mExplainDialog are both set
     */
    private boolean isShowingAnyDialog() {
        return mExplainDialog != null && mAppSettingDialog != null;
    }

    /**
     * Callbacks receive the same request code that was passed to requestAppPermissions.
     */
    public interface OnReceiveRequestPermissionResult {
        /**
         * @param requestCode is the original caller request ID corresponding to permissions needed
         */
        void onPermissionGranted(int requestCode);

        /**
         * @param requestCode is the original caller request ID corresponding to permissions needed
         */
        void onPermissionDenied(int requestCode);

        /**
         * Called when the user picks the settings button; no grant or denial callback follows on
         * that path.
         */
        void onOpenAppSettings();
    }
}
