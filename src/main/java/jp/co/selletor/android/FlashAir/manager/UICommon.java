package jp.co.selletor.android.FlashAir.manager;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.co.selletor.android.FlashAir.FlashAirApplication;
import jp.co.selletor.android.FlashAir.R;
import jp.co.selletor.android.FlashAir.dialog.SimpleDialogFragment;
import jp.co.selletor.android.FlashAir.dialog.SimpleProgressDialogFragment;
import jp.co.selletor.android.FlashAir.model.MediaItem;

/**
 * Dialogs are found again by their tag strings. A show and its dismiss must use the same tag.
 */
public class UICommon {
    public static String TAG = UICommon.class.getSimpleName();

    /**
     * Shows a dialog indicating that it's connecting to FlashAir mode.
     *
     * @param activity
     * @param title
     * @param message
     */
    public static void showConnectingDialog(FragmentActivity activity, int title, int message) {
        // A finishing activity cannot take new fragments, so nothing is shown.
        if (activity == null || activity.isFinishing()) {
            return;
        }

        // Any exception from show is swallowed. For example, FragmentManager throws
        // IllegalStateException after the activity state has been saved, and then the dialog is
        // simply not shown.
        try {
            // Create dialog.
            SimpleProgressDialogFragment dialog = SimpleProgressDialogFragment.newInstance(title, -1, message, 90000L, R.string.button_cancel);

            // Show the dialog.
            dialog.show(activity.getSupportFragmentManager(), "connectingDialog");

        } catch (Exception e) {

        }
    }

    /**
     * Dismisses connecting dialog
     *
     * @param activity
     */
    public static void dismissConnectingDialog(FragmentActivity activity) {
        dismissDialogFragment(activity, "connectingDialog");
    }

    /**
     * Dismisses all dialog with specified tag.
     *
     * @param activity
     * @param tag
     */
    public static void dismissDialogFragment(FragmentActivity activity, String tag) {
        // Check parameters.
        if (activity == null || activity.isFinishing()) {
            return;
        }

        // Get the dialog fragment.
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        if (fragment != null && fragment instanceof DialogFragment) {
            // Dismiss the dialog.
            try {
                ((DialogFragment) fragment).dismissAllowingStateLoss();
            } catch (Exception e) {
            }
        }
    }

    public static boolean isDialogFragmentShowing(FragmentActivity activity, String tag) {
        if (activity == null || activity.isFinishing()) {
            return false;
        }

        // Get the dialog fragment.
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        if (fragment != null && fragment instanceof DialogFragment) {
            // Get the dialog of the dialog fragment.
            Dialog dialog = ((DialogFragment) fragment).getDialog();
            // A fragment whose dialog has not been created yet counts as not showing.
            if (dialog != null) {
                // Returns status of the dialog.
                return dialog.isShowing();
            }
        }
        return false;
    }

    /**
     * Shows a dialog indicating that it's fail to connecting to FlashAir mode.
     *
     * @param activity
     * @param title
     */
    public static void showConnectionFailedDialog(FragmentActivity activity, int title, boolean isUseWithoutConnection) {
        if (activity == null || activity.isFinishing()) {
            return;
        }

        // Choose the cancel string that will be shown on the dialog.
        int cancel = 0;
        // The second button is labelled either "use without connection" or cancel.
        if (isUseWithoutConnection) {
            cancel = R.string.button_use_without_connection;
        } else {
            cancel = R.string.button_cancel;
        }

        try {
            // Create dialog.
            SimpleDialogFragment dialog = SimpleDialogFragment.newInstance(title,
                    -1,
                    R.string.net_connection_error,
                    R.string.net_BTN_refresh,
                    cancel);

            // Show the dialog.
            dialog.show(activity.getSupportFragmentManager(), "connectionFailedDialog");

        } catch (Exception e) {

        }
    }

    /**
     * Dismiss connection failed dialog
     *
     * @param activity
     */
    private static void dismissConnectionFailedDialog(FragmentActivity activity) {
        dismissDialogFragment(activity, "connectionFailedDialog");
    }

    /**
     * Dismiss unable to locate device dialog
     *
     * @param activity
     */
    private static void dismissUnableLocateDeviceDialog(FragmentActivity activity) {
        dismissDialogFragment(activity, "unableToLocateDeviceDialog");
    }

    /**
     * Dismiss enable location dialog
     *
     * @param activity
     */
    private static void dismissEnableLocationDialog(FragmentActivity activity) {
        dismissDialogFragment(activity, "enableLocationDialog");
    }

    /**
     * Dismiss all dialog in WiFi Screen prevented them overlap
     *
     * @param activity
     * @param type
     * */
    public static void dismissDialogWhenShare(FragmentActivity activity, EnumDefinition.ScanningType type) {
        // Only the INTERNET scan type dismisses anything. Other types leave all dialogs open.
        if (type == EnumDefinition.ScanningType.INTERNET) {
            dismissConnectionFailedDialog(activity);
            dismissUnableLocateDeviceDialog(activity);
            dismissEnableLocationDialog(activity);
            // Dismiss protected dialog
            dismissDialogFragment(activity, "wifiLoginDialog");
        }
    }

    /**
     * Shows a dialog when its fail to locate device.
     *
     * @param activity
     * @param title
     */
    public static void showUnableLocateDeviceDialog(FragmentActivity activity, int title, boolean isFlashAir) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        int messageResId = isFlashAir ? R.string.net_FA_scan_failed : R.string.net_AP_scan_failed;

        try {
            SimpleDialogFragment dialog = SimpleDialogFragment.newInstance(title, -1, messageResId, R.string.net_BTN_refresh, R.string.button_cancel);

            // Show the dialog.
            dialog.show(activity.getSupportFragmentManager(), "unableToLocateDeviceDialog");

        } catch (Exception e) {

        }
    }

    /**
     * Shows a dialog when the opened WIFI Access point does not support scanning SSID API for normal mode.
     *
     * @param activity
     */
    public static void showNoSsidDialog(FragmentActivity activity, int title, String tag) {
        if (activity == null || activity.isFinishing()) {
            return;
        }

        try {
            // Create dialog.
            SimpleDialogFragment dialog = SimpleDialogFragment.newInstance(title,
                    R.string.setup_scan_fail_title,
                    R.string.setup_scan_fail_message,
                    R.string.net_BTN_refresh,
                    R.string.button_use_without_connection,
                    false);

            // Show the dialog.
            dialog.show(activity.getSupportFragmentManager(), tag);
        } catch (Exception e) {

        }
    }

    /**
     * Shows a simple dialog with progress indicator icon.
     *
     * @param activity
     * @param title
     * @param message
     */
    public static void showSimpleProgressDialog(FragmentActivity activity, int title, int message) {
        if (activity == null || activity.isFinishing()) {
            return;
        }

        try {
            // At most one dialog with this tag is shown. A second call while it is visible does
            // nothing.
            if (!UICommon.isDialogFragmentShowing(activity, "simpleProgressDialog")) {
                // Create dialog.
                SimpleProgressDialogFragment dialog = SimpleProgressDialogFragment.newInstance(title, -1, message, -1L);

                // Show the dialog.
                dialog.show(activity.getSupportFragmentManager(), "simpleProgressDialog");
            }
        } catch (Exception e) {

        }
    }

    /**
     * Dismiss a dialog with progress indicator icon.
     *
     * @param activity
     */
    public static void dismissSimpleProgressDialog(FragmentActivity activity) {
        dismissDialogFragment(activity, "simpleProgressDialog");
    }

    /**
     * Check whether layout is RTL direction of not
     *
     * @return true if layout is RTL, false otherwise
     */
    public static boolean isRTLLayout() {
        boolean isRtl = false;
        // getLayoutDirection exists from API 17. Below that, this method always returns false.
        if (Build.VERSION.SDK_INT >= 17) {
            // Reads the application context, not an activity, so the answer follows the app-wide
            // configuration.
            Context context = FlashAirApplication.getAppContext();
            if (context == null) {
                return false;
            }

            Resources resources = context.getResources();
            if (resources == null) {
                return false;
            }

            Configuration configuration = resources.getConfiguration();
            if (configuration != null) {
                isRtl = configuration.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
            }
        }

        return isRtl;
    }

    /**
     * Determine whether the fragment is at least invisible
     *
     * @param fragment
     * @return
     */
    public static boolean isFragmentInvisible(Fragment fragment) {
        // This is not the negation of isFragmentVisible. A fragment can be neither invisible nor
        // visible here, for example while not yet resumed.
        return fragment.isHidden() || fragment.isDetached() || fragment.isRemoving() || fragment.getActivity() == null;
    }

    /**
     * Determine whether the fragment is visible within the user screen
     *
     * @param fragment
     * */
    public static boolean isFragmentVisible(Fragment fragment) {
        if (fragment != null && fragment.isVisible() && fragment.getActivity() != null) {
            return true;
        }
        return false;
    }

    /**
     * Sleep thread for specific milliseconds
     *
     * @param mills
     */
    public static void threadSleep(long mills) {
        try {
            Thread.sleep(mills);
        } catch (InterruptedException ignore) {
            // do nothing
        }
    }

    /**
     * Returns the intent for sharing to external data
     *
     * @param context
     * @param items
     * @return
     */
    public static Intent getIntentForShare(Context context, List<MediaItem> items) {
        Intent intent = null;

        // Returns null when context or items is null, or when no item yields a URI.
        if (context != null && items != null) {
            ArrayList uris = new ArrayList();

            for (MediaItem item: items) {
                Uri uri = null;
                if (item.getItemMode() == EnumDefinition.SwitchMode.FLASHAIR) {
                    // FLASHAIR items are shared from their local cache file rather than from the
                    // card.
                    File file = CacheManager.getCacheFile(item);
                    uri = Utils.getFileUri(context, file);
                } else {
                    if (DiskUtility.isMediaStoreUri(item.getFullFilePath())) {
                        uri = Uri.parse(item.getFullFilePath());
                    } else {
                        uri = Utils.getFileUri(context, new File(item.getFullFilePath()));
                    }
                }

                if (uri != null) {
                    uris.add(uri);
                }
            }

            // One URI is sent as a single parcelable with ACTION_SEND. Several go as an ArrayList
            // with ACTION_SEND_MULTIPLE.
            if (uris.size() == 1) {
                intent = new Intent(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_STREAM, (Parcelable) uris.get(0));
            } else if (uris.size() > 1) {
                intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            }

            if (intent != null) {
                // The type is taken from all items, including any whose URI came back null and was
                // left out.
                String extension = Utils.getTypeForShare(items);
                if (Utils.isAndroid7andAbove()) {
                    // The receiving app needs read permission on the shared URIs from Android 7
                    // on.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                intent.setType(extension);

                intent = Intent.createChooser(intent, context.getString(R.string.menu_share));
            }
        }

        return intent;
    }

    /**
     * Update to download icon with progress indicator
     *
     * @param icon is the view for update icon.
     * @param progress is percent progress.
     */
    public static void updateProgressForDownloadIcon(ImageView icon, int progress) {
        try {
            //  Update progress for downloadIcon as template.
            icon.setImageResource(R.drawable.download_progress);
            LayerDrawable t = (LayerDrawable) icon.getDrawable();
            ClipDrawable progressDrawable = (ClipDrawable) t.findDrawableByLayerId(R.id.download_colored);
            // Protect out of range value and check progressDrawable is not null.
            if (progress >= 0 && progressDrawable != null)  {
                // ClipDrawable levels run from 0 to 10000, so a percent is multiplied by 100. For
                // example, 45 gives 4500 and shows 45% of the coloured layer.
                progressDrawable.setLevel(progress * 100);
                progressDrawable.invalidateSelf();
            }
        } catch (Exception e) {
            Logger.d(UICommon.TAG, "updateProgressForDownloadIcon, Exception: " + e.getMessage());
        }
    }

    /**
     * Shows a dialog indicating that you have to enable your location settings to connect FlashAir or Internet.
     *
     * @param activity
     * @param title
     */
    public static void displayEnableLocationDialog(FragmentActivity activity, int title, boolean isFlashAir) {
        // isDialogFragmentShowing handles a null or finishing activity itself, so this check can
        // safely come first.
        if (isDialogFragmentShowing(activity, "enableLocationDialog")) {
            return;
        }

        if (activity == null || activity.isFinishing()) {
            return;
        }

        int messageResId = isFlashAir ? R.string.gps_location_flashair_message : R.string.gps_location_internet_message;

        try {
            // Create dialog.
            SimpleDialogFragment dialog = SimpleDialogFragment.newInstance(title, -1, messageResId, R.string.button_ok, R.string.button_cancel, false);

            // Show the dialog.
            dialog.show(activity.getSupportFragmentManager(), "enableLocationDialog");
        } catch (IllegalStateException e) {
            Logger.e(UICommon.TAG, "displayEnableLocationDialog IllegalStateException: " +  e.getMessage());
        }
    }

    /**
     * Sets background drawable for the view.
     *
     * @param view
     * @param drawable
     */
    public static void setBackgroundDrawable(View view, Drawable drawable) {
        view.setBackground(drawable);
    }

    /**
     * Set gray or white tint colour for image view
     *
     * @param enable
     */
    @SuppressWarnings("deprecation")
    public static boolean setGrayWhiteTintColor(Activity activity, ImageView imageView, boolean enable) {
        // Returns false without touching the view when the activity is gone. enable chooses the
        // white tint, otherwise the disabled tint is used.
        if (activity == null || activity.isFinishing()) {
            return false;
        }

        imageView.setColorFilter(ContextCompat.getColor(activity, enable ? R.color.enable_white_tint_color : R.color.disable_tint_color));
        return true;
    }
}
