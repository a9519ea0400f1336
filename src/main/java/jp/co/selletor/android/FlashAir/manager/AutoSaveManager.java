/*
 * Keeps process-wide static auto-save state: the date and extension filters, the current
 * AutoSaveState and one listener. triggerAutoSave checks that auto save is enabled, that the card
 * is connected, that no "downloadProgressDialog" is showing and that storage can be used. It then
 * collects FlashAir items not yet downloaded, filtered by extension and by date when one is set,
 * removes those on DownloadManager's ignore list and starts an AUTO_SAVE download oldest first.
 * Every state change goes through onAutoSaveStateChanged, which reports DISCONNECT whenever the
 * card is not connected and passes the result to the listener.
 */
package jp.co.selletor.android.FlashAir.manager;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Date;
import java.util.List;

import jp.co.selletor.android.FlashAir.FlashAirApplication;
import jp.co.selletor.android.FlashAir.activity.MainActivity;
import jp.co.selletor.android.FlashAir.dialog.DownloadProgressDialog;
import jp.co.selletor.android.FlashAir.manager.filter.MediaItemDownloadStateFilter;
import jp.co.selletor.android.FlashAir.manager.filter.MediaItemExtensionFilter;
import jp.co.selletor.android.FlashAir.manager.filter.MediaItemFilter;
import jp.co.selletor.android.FlashAir.manager.filter.MediaItemGreaterDateFilter;
import jp.co.selletor.android.FlashAir.manager.filter.MediaItemModeFilter;
import jp.co.selletor.android.FlashAir.manager.filter.MediaItemMultiFilter;
import jp.co.selletor.android.FlashAir.model.MediaItem;

/**
 * Implement auto save function
 */
public class AutoSaveManager {
    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * A null date means no date filter is added when the item list is built.
     */
    private static Date mFilterDate = null;
    private static String[] mEnableExtensions = null;
    private static EnumDefinition.AutoSaveState mAutoSaveState = EnumDefinition.AutoSaveState.DISCONNECT;
    /**
     * Only one listener is held; setAutoSaveListener replaces the previous one, and null silences
     * the notifications.
     */
    private static AutoSaveListener mAutoSaveListener = null;

    public static void setFilter(Date filterDate, String[] enableExtensions) {
        mFilterDate = filterDate;
        mEnableExtensions = enableExtensions;
    }

    public static void setAutoSaveListener(AutoSaveListener listener) {
        mAutoSaveListener = listener;
    }

    public interface AutoSaveListener {
        void onAutoSaveStateChanged(EnumDefinition.AutoSaveState state);
    }

    public static boolean isAutoSaveEnabled() {
        // All four conditions must hold. For example, after setFilter(date, new String[0]) auto
        // save counts as disabled even with the setting on.
        return (ApplicationSettingManager.isAutoSaveEnable(FlashAirApplication.getAppContext())
                && FlashAirInfoManager.INSTANCE.isCard4xAndAbove()
                && mEnableExtensions != null
                && mEnableExtensions.length > 0);
    }

    public static void stopAutoSave() {
        // Only a SAVING state is stopped. The STOP state is reported before the pending auto save
        // is cancelled.
        if (mAutoSaveState == EnumDefinition.AutoSaveState.SAVING) {
            onAutoSaveStateChanged(EnumDefinition.AutoSaveState.STOP);
            ResourceManager.cancelAutoSave();
        }
    }

    public static void triggerAutoSave(AppCompatActivity activity) {
        if (activity == null) {
            return;
        }
        if (isAutoSaveEnabled()) {
            // Returns without any state change, so the listener keeps the last state it was given.
            if (!FlashAirInfoManager.INSTANCE.isFlashAirConnected() || UICommon.isDialogFragmentShowing(activity, "downloadProgressDialog")) {
                // Return if not connect to FlashAir.
                // Auto save is not triggered when have already dialog
                return;
            }
            // Missing storage permission or free space of zero or less reports STORAGE_SHORTAGE
            // and starts nothing.
            if (!Utils.isHasStoragePermission(activity) || DiskUtility.getStorageFreeSpace() <= 0) {
                onAutoSaveStateChanged(EnumDefinition.AutoSaveState.STORAGE_SHORTAGE);
            } else {
                Logger.d(TAG, "triggerAutoSave()");
                List<MediaItem> autoSaveList = getAutoSaveItemList(mEnableExtensions, mFilterDate);
                // removeAll matches items using MediaItem.equals.
                autoSaveList.removeAll(DownloadManager.INSTANCE.getIgnoreList());
                // Any earlier auto save is cancelled and a new download starts only when items
                // remain and neither the file list nor thumbnails are being fetched; otherwise the
                // state becomes STOP.
                if (autoSaveList.size() > 0 && !ResourceManager.INSTANCE.isFlashAirGettingFileList()
                        && !ThumbnailManager.INSTANCE.isFlashAirGettingThumbnail()) {
                    ResourceManager.cancelAutoSave();
                    startDownloadItems(autoSaveList, activity);
                    onAutoSaveStateChanged(EnumDefinition.AutoSaveState.SAVING);
                } else {
                    onAutoSaveStateChanged(EnumDefinition.AutoSaveState.STOP);
                }
            }
        } else {
            // When auto save is disabled, any pending auto save is cancelled and NOT_AVAILABLE is
            // reported.
            ResourceManager.cancelAutoSave();
            onAutoSaveStateChanged(EnumDefinition.AutoSaveState.NOT_AVAILABLE);
        }
    }

    private static List<MediaItem> getAutoSaveItemList(String[] enableExtensions, Date dateFilter) {
        // The base filters select FLASHAIR-mode items with a download state of false and an
        // enabled extension; the date filter is added only when a date is set.
        MediaItemMultiFilter filter = new MediaItemMultiFilter(new MediaItemFilter[]{
                new MediaItemModeFilter(EnumDefinition.SwitchMode.FLASHAIR),
                new MediaItemDownloadStateFilter(false),
                new MediaItemExtensionFilter(enableExtensions),
        });

        if (dateFilter != null) {
            filter.addFilter(new MediaItemGreaterDateFilter(dateFilter));
        }

        List<MediaItem> list = Utils.filterArray(ResourceManager.INSTANCE.getOldMediaItemList(), filter);
        // Sorting by ascending date makes the oldest files download first.
        Utils.executeSort(EnumDefinition.SortOrder.DATE_ASCEND, list);
        return list;
    }

    public static void onAutoSaveStateChanged(EnumDefinition.AutoSaveState state) {
        // The requested state is replaced by DISCONNECT when the card is not connected; for
        // example, a SAVING request while disconnected reaches the listener as DISCONNECT.
        mAutoSaveState = state;
        if (!FlashAirInfoManager.INSTANCE.isFlashAirConnected()) {
            mAutoSaveState = EnumDefinition.AutoSaveState.DISCONNECT;
        }
        if (mAutoSaveListener != null) {
            mAutoSaveListener.onAutoSaveStateChanged(mAutoSaveState);
        }
    }

    public static EnumDefinition.AutoSaveState getAutoSaveSate() {
        return mAutoSaveState;
    }

    private static void startDownloadItems(List<MediaItem> list, AppCompatActivity activity) {
        DownloadManager.DownloadListener callback = new DownloadManager.DownloadListener() {
            @Override
            public void onDownloadComplete(EnumDefinition.DownloadType type, List<MediaItem> listItems, EnumDefinition.Result result) {
                // NOT_ENOUGH_FREE_SPACE maps to STORAGE_SHORTAGE, and every other result, ERROR
                // included, maps to STOP. Cancel and progress events change nothing.
                AutoSaveManager.onAutoSaveStateChanged(result == EnumDefinition.Result.NOT_ENOUGH_FREE_SPACE
                        ? EnumDefinition.AutoSaveState.STORAGE_SHORTAGE : EnumDefinition.AutoSaveState.STOP);
            }

            @Override
            public void onCancelDownload() {
            }

            @Override
            public void onProgressUpdate(DownloadProgressDialog.ProgressInformation progressInfo) {
            }
        };
        DownloadManager.INSTANCE.StartDownloadFile(EnumDefinition.DownloadType.AUTO_SAVE, false, list, activity, callback);
    }
}
