/*
 * Shows a non-cancelable error dialog with a message from a string resource and an error code. The
 * code is built from the alert level, the app's version code, the caller's source file and the
 * caller's line number. show reads the calling frame from the current thread's stack, maps its
 * file name to an index in a fixed list, formats the code and keeps the created dialog in a static
 * field. closeDialog later dismisses whatever that field holds. Both methods are static and the
 * constructor is private, so callers never make an instance.
 */
package jp.co.selletor.android.FlashAir.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import jp.co.selletor.android.FlashAir.R;
import jp.co.selletor.android.FlashAir.manager.EnumDefinition;

/**
 * This class supports to show an error dialog that have been decoded agreement rule error code and return positive button action(onClick)
 */
public class ErrorDialog extends AlertDialog {

    /**
     * Holds the last dialog created by show; a newer call replaces it, so closeDialog reaches only
     * the most recent one.
     */
    private static AlertDialog mDialog;
    /**
     * An entry's position becomes the two-digit file part of the error code. Inserting or
     * reordering entries changes the codes for every file after that point; file names not listed
     * map to 99.
     */
    private static final List mClassFiles = Arrays.asList(
            "FlashAirAccess.java",
            "FlashAirUtils.java",
            "FlashAirInfoActivity.java",
            "FlashAirSettingsActivity.java",
            "HelpActivity.java",
            "MainActivity.java",
            "MediaViewActivity.java",
            "PhotoShareSettingActivity.java",
            "PhotoShareViewActivity.java",
            "SaveLocationSettingsActivity.java",
            "SettingActivity.java",
            "SetupActivity.java",
            "SetupWaitingActivity.java",
            "SplashActivity.java",
            "VideoPlaybackActivity.java",
            "WalkThroughActivity.java",
            "BaseGroupListAdapter.java",
            "CategoryListAdapter.java",
            "MediaViewPagerAdapter.java",
            "NavigationMenuAdapter.java",
            "PhotoShareListAdapter.java",
            "PhotoVideoListAdapter.java",
            "BaseCategoryFragment.java",
            "DisconnectFragment.java",
            "FolderCategoryFragment.java",
            "ImagePageFragment.java",
            "MediaViewerFragment.java",
            "MusicCategoryFragment.java",
            "PhotoShareViewerFragment.java",
            "PhotoVideoCategoryFragment.java",
            "VideoPageFragment.java",
            "ApplicationSettingManager.java",
            "CacheManager.java",
            "DeviceFileAccessor.java",
            "DeviceFileManager.java",
            "DiskUtility.java",
            "DownloadManager.java",
            "FileManager.java",
            "FlashAirConnection.java",
            "FlashAirFileManager.java",
            "FlashAirInfoManager.java",
            "FlashAirRequestManager.java",
            "HistoryManager.java",
            "NetworkManager.java",
            "ResourceManager.java",
            "ResourceProxy.java",
            "ThumbnailCache.java",
            "ThumbnailManager.java",
            "UICommon.java",
            "Utils.java",
            "WifiSetting.java"
    );

    private static String TAG = ErrorDialog.class.getSimpleName();

    // コンストラクタを外部からの使用禁したいのでprivate
    private ErrorDialog(Context context) {
        super(context);
    }

    public static void show(Activity activity, EnumDefinition.AlertLevel level, int messageId, DialogInterface.OnClickListener onClickListener) {

        // Get Alert Level
        String alertLevel = "";
        switch (level) {
            case ERROR: {
                alertLevel = "E";
                break;
            }
            case FATAL: {
                alertLevel = "F";
                break;
            }
            case WARNING: {
                alertLevel = "W";
                break;
            }
            default: {
                alertLevel = "";
                break;
            }
        }

        // Check Activity
        if (activity == null) {
            return;
        }

        // Get last of Stack trace
        StackTraceElement lastStackTrace = Thread.currentThread().getStackTrace()[3];

        // Get Package Info
        PackageInfo packageInfo = null;
        try {
            // A failed package lookup or a missing frame ends show without a dialog.
            packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            if (packageInfo == null) {
                return;
            }
            if (lastStackTrace == null) {
                return;
            }
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }

        // Get Version Number
        int versionNumber = packageInfo.versionCode;
        // lastStackTrace is element 3 of the stack, taken as the frame that called show, past the
        // stack-reading frames and show itself. indexOf returns -1 for a file name not in the
        // list, which becomes 99.
        int classFileNumber = mClassFiles.indexOf(lastStackTrace.getFileName());
        if (classFileNumber == -1) {
            classFileNumber = 99;
        }
        // The other fields are zero-padded to a fixed width, but a line number above 9999 simply
        // widens the last field.
        int lineNumber = lastStackTrace.getLineNumber();

        // Create Error Code
        String errorCode = String.format("A%s%05d-%02d%04d", alertLevel, versionNumber, classFileNumber, lineNumber);

        // Create Error Dialog
        View view = View.inflate(activity, R.layout.error_dialog, null);
        // The error_dialog layout must contain messageText and errorText views, and messageId must
        // name a string resource.
        TextView messageText = view.findViewById(R.id.messageText);
        messageText.setText(activity.getString(messageId));
        TextView errorText = view.findViewById(R.id.errorText);
        errorText.setText(errorCode);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // Not cancelable, so only the OK button, which runs onClickListener, or closeDialog closes
        // it.
        builder.setView(view).setPositiveButton(R.string.button_ok, onClickListener).setCancelable(false);

        // Stored before showing so that closeDialog can dismiss it later.
        mDialog = builder.create();
        mDialog.show();
    }

    public static void closeDialog() {
        // Any exception from the check or the dismiss is swallowed, so calling this when nothing
        // is showing does nothing.
        try {
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
            }
        } catch (final Exception e) {
        }
    }
}
