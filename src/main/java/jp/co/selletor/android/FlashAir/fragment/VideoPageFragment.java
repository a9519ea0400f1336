/*
 * Shows one video page of a media pager as a thumbnail placeholder, a progress bar and a play
 * button. The page is built from a MediaItem that newInstance stores in the argument bundle;
 * onCreateView reads it back, wires the touch and click handlers and starts the thumbnail load.
 * loadPreviewFile either shows the play button at once or asks the hosting MediaViewActivity to
 * download the preview, and it keeps the action-bar menu items disabled while the download runs.
 * The preview download is cancelled when the page is unselected or when a "cancelPreviewMode"
 * broadcast arrives between onResume and onPause. The play button hands a file path to
 * VideoPlaybackActivity.
 */
package jp.co.selletor.android.FlashAir.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.util.List;

import jp.co.selletor.android.FlashAir.R;
import jp.co.selletor.android.FlashAir.activity.MediaViewActivity;
import jp.co.selletor.android.FlashAir.activity.VideoPlaybackActivity;
import jp.co.selletor.android.FlashAir.adapter.MediaViewPagerAdapter;
import jp.co.selletor.android.FlashAir.dialog.DownloadProgressDialog;
import jp.co.selletor.android.FlashAir.dialog.ErrorDialog;
import jp.co.selletor.android.FlashAir.manager.AutoSaveManager;
import jp.co.selletor.android.FlashAir.manager.CacheManager;
import jp.co.selletor.android.FlashAir.manager.DiskUtility;
import jp.co.selletor.android.FlashAir.manager.DownloadManager;
import jp.co.selletor.android.FlashAir.manager.EnumDefinition;
import jp.co.selletor.android.FlashAir.manager.ThumbnailManager;
import jp.co.selletor.android.FlashAir.manager.singleclick.OnSingleClickListener;
import jp.co.selletor.android.FlashAir.model.MediaItem;
import jp.co.selletor.android.FlashAir.widget.TouchImageView;

public class VideoPageFragment extends Fragment implements MediaViewPagerAdapter.MediaPageInterface {
    private static final String TAG = VideoPageFragment.class.getSimpleName();
    /**
     * Intent extra key under which the play button passes the video path to VideoPlaybackActivity.
     */
    public static final String FILE_PATH = "filePath";

    private ProgressBar mProgressBar;
    private TouchImageView mImageViewer;
    private Button mPlayButton;

    /**
     * Forwards each touch on the placeholder image to the host, but only when the host is a
     * MediaViewActivity; in any other host touches are dropped.
     */
    private final TouchImageView.OnTouchEventListener mOnTouchListener = new TouchImageView.OnTouchEventListener() {
        public void onImageTouch(MotionEvent event) {
            FragmentActivity activity = getActivity();
            if (activity != null && activity instanceof MediaViewActivity) {
                ((MediaViewActivity)activity).onImageTouch();
            }
        }
    };

    /**
     * Cancels the preview download when preview mode is cancelled.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            cancelLoadingPreviewVideo();
        }
    };

    /**
     * Stays null until onCreateView reads the arguments, which is why loadPreviewFile and the play
     * button check it first.
     */
    private MediaItem mCurrentItem = null;
    /**
     * The item is stored as a Serializable under "mediaItem", the same key onCreateView reads
     * back; fragment arguments are kept when the fragment is re-created.
     */
    public static VideoPageFragment newInstance(MediaItem mediaItem) {
        VideoPageFragment fragment = new VideoPageFragment();
        Bundle args = new Bundle();
        args.putSerializable("mediaItem", mediaItem);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        mCurrentItem = (MediaItem) bundle.getSerializable("mediaItem");
        // A missing item finishes the host activity rather than showing an empty page, and no view
        // is returned.
        if (mCurrentItem == null && getActivity() != null) {
            getActivity().finish();
            return null;
        }
        View rootView = inflater.inflate(R.layout.fragment_video_view, container, false);

        mProgressBar = rootView.findViewById(R.id.loadProgressBar);

        mImageViewer = rootView.findViewById(R.id.videoPlaceholder);
        mImageViewer.setOnTouchEventListener(mOnTouchListener);
        mPlayButton = rootView.findViewById(R.id.playButton);
        mPlayButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (mCurrentItem == null || getActivity() == null) {
                    return;
                }
                Intent intent = new Intent(getActivity().getBaseContext(), VideoPlaybackActivity.class);
                // Media store URIs are passed through as they are; other items use getPreviewFile,
                // which gives the item's own path for device items and otherwise the cached
                // preview or the temporary download path.
                if (DiskUtility.isMediaStoreUri(mCurrentItem.getFullFilePath())) {
                    intent.putExtra(FILE_PATH, mCurrentItem.getFullFilePath());
                } else {
                    intent.putExtra(FILE_PATH, getPreviewFile().getAbsolutePath());
                }
                startActivity(intent);
            }
        });
        // Runs only after mImageViewer is assigned, because both the immediate result and the
        // later callback write into it.
        loadThumbnail();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Activity activity = getActivity();
        if (activity != null) {
            // The receiver is registered in onResume and removed in onPause, so only a resumed
            // page reacts to "cancelPreviewMode"; the two calls must stay paired, since
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered.
            activity.registerReceiver(mReceiver,
                    new IntentFilter("cancelPreviewMode"));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Activity activity = getActivity();
        if (activity != null) {
            activity.unregisterReceiver(mReceiver);
        }
    }

    public void loadThumbnail() {
        ThumbnailManager.Callback callback = new ThumbnailManager.Callback() {
            @Override
            public void onThumbnailComplete(Drawable drawable, MediaItem item) {
                // The callback can run after the view is gone or before it exists, so it returns
                // quietly when there is no viewer.
                if (mImageViewer == null) {
                    return;
                }
                mImageViewer.setImageDrawable(drawable);
                mImageViewer.setVisibility(View.VISIBLE);
            }
        };
        // The default bitmap for the item is passed along. A non-null return value is shown at
        // once, and a drawable delivered later through the callback is shown the same way and also
        // makes the viewer visible.
        Drawable drawable = ThumbnailManager.getThumbnail(getActivity(), mCurrentItem,
                ThumbnailManager.getDefaultBitmap(getActivity(), mCurrentItem), callback, true);
        if (drawable != null && mImageViewer != null) {
            mImageViewer.setImageDrawable(drawable);
        }
    }

    // Function for ViewPager
    public void setCurrentFragment(boolean isActive) {
    }

    /**
     * Download file from flashair find result.
     * If file is downloaded before, set play button to visible.
     */
    public void loadPreviewFile() {
        Log.d(TAG, "loadPreviewFile()");
        // Needs onCreateView to have run first; called earlier, it does nothing and leaves the
        // menu items untouched.
        if (mCurrentItem == null || mProgressBar == null || mPlayButton == null) {
            return;
        }
        // Menu items are disabled here and re-enabled through onDownloadPreviewFileCompleted on the
        // ready path below or on a SUCCESS result, and at once on ERROR and low space; cancel
        // leaves them disabled.
        changeStateForActionBarMenuItem(false);
        mProgressBar.setVisibility(View.VISIBLE);
        mProgressBar.setMax(100);
        mProgressBar.setProgress(0);
        mPlayButton.setVisibility(View.GONE);
        if (mCurrentItem.getItemMode() != EnumDefinition.SwitchMode.DEVICE && !isPreviewDownloaded()) {
            // Download only when the video is neither on the device nor already downloaded
            downloadPreviewFile();
        } else {
            // This is the ready path. The bar is filled and then hidden, the play button is shown,
            // and the menu items are re-enabled through onDownloadPreviewFileCompleted.
            mProgressBar.setProgress(100);
            mProgressBar.setVisibility(View.GONE);
            mPlayButton.setVisibility(View.VISIBLE);
            onDownloadPreviewFileCompleted();
        }
    }

    /**
     * Check if the video has downloaded.
     * @return If preview file has downloaded, return true.
     */
    private boolean isPreviewDownloaded() {
        // The file counts as downloaded only when it exists and its length equals the item's size.
        // For example, a size of "1048576" and a file of 1048576 bytes give true, while a partial
        // file of 524288 bytes gives false. A size string that is not a number makes Long.valueOf
        // throw NumberFormatException.
        boolean result = false;
        File parentPath = getPreviewFile().getParentFile();
        // When the parent folder is missing it is created and false is returned without looking
        // for the file.
        if (!parentPath.exists()) {
            parentPath.mkdirs();
        } else {
            if (mCurrentItem != null){
                File file = getPreviewFile();
                if (file.exists() && file.length() == Long.valueOf(mCurrentItem.getSize())) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * This function is called when user slide to other pages.
     */
    public void onPageUnselected() {
        // Leaving the page stops its preview download, so a download does not keep running for a
        // page that is not shown.
        cancelLoadingPreviewVideo();
    }

    /**
     * Set states for menu items on the action bar.
     * Download, cancel download.
     * @param enable Enable menu items if true, otherwise false.
     */
    private void changeStateForActionBarMenuItem(boolean enable) {
        // Does nothing when there is no host or when the host is not a MediaViewActivity.
        FragmentActivity fragmentActivity = getActivity();
        if (fragmentActivity != null && fragmentActivity instanceof MediaViewActivity) {
            ((MediaViewActivity)fragmentActivity).changeStateForActionBarMenuItem(enable);
        }
    }

    /**
     * Re-enables the action bar menu items on the UI thread once the preview is ready.
     */
    private void onDownloadPreviewFileCompleted() {
        Activity activity = getActivity();
        if (activity != null) {
            // The menu change is posted through runOnUiThread so it runs on the UI thread whatever
            // thread calls this method; with no activity attached, nothing happens.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    changeStateForActionBarMenuItem(true);
                }
            });
        }
    }

    /**
     * Cancel video preview download.
     */
    private void cancelLoadingPreviewVideo() {
        // The cast has no instanceof check, so this path assumes the host is a MediaViewActivity.
        MediaViewActivity activity = (MediaViewActivity)getActivity();
        if (activity != null) {
            activity.cancelPreviewDownload(EnumDefinition.DownloadType.PREVIEW_FILE);
        }
    }

    /**
     * Starts downloading a video file of preview mode.
     */
    private void downloadPreviewFile() {
        MediaViewActivity activity  = (MediaViewActivity)getActivity();
        if (activity == null) {
            return;
        }

        DownloadManager.DownloadListener listener = new DownloadManager.DownloadListener() {
            @Override
            public void onDownloadComplete(EnumDefinition.DownloadType type, List<MediaItem> listItems, EnumDefinition.Result result) {
                // Each completion restarts auto save, which stopAutoSave paused before the
                // download began.
                AutoSaveManager.triggerAutoSave((AppCompatActivity)getActivity());
                // While DownloadManager still reports a download running, the result is ignored
                // and the bar, the button and the menus are left as they are.
                if (DownloadManager.INSTANCE.isDownloading()) {
                    return;
                }
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                // SUCCESS shows the play button and re-enables the menus on the UI thread. ERROR
                // and NOT_ENOUGH_FREE_SPACE re-enable them at once and show a dialog unless the
                // activity is finishing. Any other result leaves them disabled. The bar is hidden
                // after the switch in every case.
                switch (result) {
                    case SUCCESS:
                        if (mPlayButton != null) {
                            mPlayButton.setVisibility(View.VISIBLE);
                        }
                        onDownloadPreviewFileCompleted();
                        break;
                    case ERROR:
                        changeStateForActionBarMenuItem(true);
                        // Download video file, show error dialog
                        if (!activity.isFinishing()) {
                            ErrorDialog.show(activity, EnumDefinition.AlertLevel.ERROR, R.string.view_communication_error, null);
                        }
                        break;
                    case NOT_ENOUGH_FREE_SPACE:
                        changeStateForActionBarMenuItem(true);
                        if (!activity.isFinishing()) {
                            ErrorDialog.show(getActivity(), EnumDefinition.AlertLevel.WARNING, R.string.view_not_enough_free_space, null);
                        }
                        break;
                    default:
                        break;
                }
                if (mProgressBar != null) {
                    mProgressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onProgressUpdate(DownloadProgressDialog.ProgressInformation progressInfo) {
                if (mProgressBar != null) {
                    // The bar's maximum was set to 100, so mProgress is read as a percentage.
                    mProgressBar.setProgress(progressInfo.mProgress);
                }
            }

            @Override
            public void onCancelDownload() {
                // A cancel also restarts auto save, and it hides the bar only when no other
                // download is still running.
                AutoSaveManager.triggerAutoSave((AppCompatActivity)getActivity());
                if (mProgressBar != null && !DownloadManager.INSTANCE.isDownloading()) {
                    mProgressBar.setVisibility(View.GONE);
                }
            }
        };
        // Auto save is stopped before the preview download starts; the listener restarts it
        // through triggerAutoSave on completion or cancel.
        AutoSaveManager.stopAutoSave();
        activity.startDownloadFile(EnumDefinition.DownloadType.PREVIEW_FILE, mCurrentItem, listener);
    }

    private File getPreviewFile() {
        // Device items play from their own path. Other items go through CacheManager.getCacheFile,
        // which returns the cached preview if it exists and otherwise the temporary download path.
        if (mCurrentItem.getItemMode() == EnumDefinition.SwitchMode.DEVICE) {
            return new File(mCurrentItem.getFullFilePath());
        }
        return CacheManager.getCacheFile(mCurrentItem);
    }
}
