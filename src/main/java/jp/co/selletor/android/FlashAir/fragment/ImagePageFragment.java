/*
 * Shows one image page of the media viewer. The page starts with a thumbnail, either cached, from
 * the thumbnail manager, or a default bitmap. When the adapter calls loadPreviewFile, the page
 * either decodes an existing preview file on an AsyncTask or asks MediaViewActivity to download
 * one, and in both cases it swaps the decoded bitmap in after a short timer. For RAW files in
 * FlashAir mode only the first 5MB is fetched first; if the preview taken from that part fails to
 * decode or is smaller than 500x500, it is deleted and the full preview is downloaded. The flags
 * mPreviewBitmap, mIsDecodePreviewSuccess and mIsPreviewCancel are shared by the UI thread, the
 * decode task and the download callbacks, and onPageUnselected cancels timers, tasks and downloads
 * so that late results are dropped.
 */
package jp.co.selletor.android.FlashAir.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

import jp.co.selletor.android.FlashAir.R;
import jp.co.selletor.android.FlashAir.activity.MediaViewActivity;
import jp.co.selletor.android.FlashAir.adapter.MediaViewPagerAdapter;
import jp.co.selletor.android.FlashAir.dialog.DownloadProgressDialog;
import jp.co.selletor.android.FlashAir.dialog.ErrorDialog;
import jp.co.selletor.android.FlashAir.manager.ApplicationSettingManager;
import jp.co.selletor.android.FlashAir.manager.AutoSaveManager;
import jp.co.selletor.android.FlashAir.manager.DiskUtility;
import jp.co.selletor.android.FlashAir.manager.DownloadManager;
import jp.co.selletor.android.FlashAir.manager.EnumDefinition;
import jp.co.selletor.android.FlashAir.manager.Logger;
import jp.co.selletor.android.FlashAir.manager.ThumbnailCache;
import jp.co.selletor.android.FlashAir.manager.ThumbnailManager;
import jp.co.selletor.android.FlashAir.manager.UICommon;
import jp.co.selletor.android.FlashAir.model.MediaItem;
import jp.co.selletor.android.FlashAir.utils.FileUtils;
import jp.co.selletor.android.FlashAir.utils.ThumbnailUtils;
import jp.co.selletor.android.FlashAir.widget.TouchImageView;

/**
 * image page fragment of media view
 */
public class ImagePageFragment extends Fragment implements MediaViewPagerAdapter.MediaPageInterface {

    private static final String TAG = ImagePageFragment.class.getSimpleName();

    /**
     * The item shown on this page, read from the arguments in onCreate; nearly every method
     * dereferences it.
     */
    private MediaItem mCurrentItem;
    private TouchImageView mImageViewer;
    private ProgressBar mProgressBar;
    /**
     * Host activity set in onAttach; it is used for receivers and runOnUiThread, and it is cast to
     * MediaViewActivity for downloads and menu state.
     */
    private Activity mActivity;
    /**
     * Only the most recently started timer is kept, so onPageUnselected can cancel that one alone.
     */
    private CountDownTimer mCountDownTimer;
    private FirstLoadImgViewTask mFirstLoadImgViewTask;
    /**
     * Decoded preview, or the default bitmap when a non-partial decode failed; null means nothing
     * has been decoded for this page yet. It is written on background threads and compared with
     * the viewer's current bitmap to tell whether the preview is already on screen.
     */
    private Bitmap mPreviewBitmap;

    // Forward image touches to the media view activity
    private final TouchImageView.OnTouchEventListener mOnTouchListener = new TouchImageView.OnTouchEventListener() {

        @Override
        public void onImageTouch(MotionEvent event) {
            // Touches are forwarded only when the host is a MediaViewActivity; other hosts ignore
            // them.
            if (mActivity instanceof MediaViewActivity) {
                ((MediaViewActivity) mActivity).onImageTouch();
            }
        }
    };

    /**
     * Registered in onResume for the "cancelPreviewMode" action and unregistered in onPause; any
     * matching broadcast asks the activity to cancel the full preview download.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            cancelLoadingPreviewImage(EnumDefinition.DownloadType.PREVIEW_FILE);
        }
    };

    /**
     * Set to true when the page is unselected and cleared at the start of loadPreviewFile; the
     * decode and display steps check it so that a result from an abandoned load is never shown.
     */
    private boolean mIsPreviewCancel = false;
    /**
     * indicate current image is Raw-File or not
     * true: raw-file
     * false: normal-file
     */
    private boolean mIsRawImage = false;

    /**
     * indicate the image file can decode or not
     * true: image file can decode to bitmap and show to UI
     * false: image can not decode to bitmap and it can be corrupted or other error occurs
     */
    private boolean mIsDecodePreviewSuccess = false;

    /**
     * Set when the RAW preview error dialog is shown; onPause closes that dialog only if this flag
     * is set and this page is the current one, then clears it.
     */
    private boolean mIsPreviewErrorDialogShowing = false;

    private boolean mIsCurrentFragment = false;

    /**
     * True while only the first 5MB of a RAW file is being downloaded; it selects PREVIEW_5MB_FILE
     * in downloadPreviewFile and makes onProgressUpdate watch the 5MB limit.
     */
    private boolean mIsDownloading5MBRAW = false;

    /**
     * Set when this fragment itself stopped the partial download at the limit, so onCancelDownload
     * decodes the partial file instead of just hiding the progress bar.
     */
    private boolean mIsDownload5MBRAWCanceled = false;


    /**
     * create new instance of ImagePageFragment
     *
     * @param mediaItem see {@link MediaItem}
     */
    public static ImagePageFragment newInstance(MediaItem mediaItem) {
        ImagePageFragment imagePageFragment = new ImagePageFragment();
        Bundle bundle = new Bundle();
        // Stored under the key "mediaItem", the same key onCreate reads back; arguments survive
        // fragment recreation.
        bundle.putSerializable("mediaItem", mediaItem);
        imagePageFragment.setArguments(bundle);
        return imagePageFragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any context that is not an Activity throws, so mActivity is non-null after attach.
        if (context instanceof Activity) {
            mActivity = (Activity) context;
        } else {
            //should not run here
            throw new RuntimeException("Some thing went wrong");
        }
    }

    /**
     * create fragment
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            mCurrentItem = (MediaItem) bundle.getSerializable("mediaItem");
        }

        if (mCurrentItem == null) {
            // With no item to show, the whole viewer activity is closed.
            mActivity.finish();
        }

        // Remove the RAW image thumbnail from cache when RAW thumbnails are disabled
        if (getContext() != null
                && !ApplicationSettingManager.isThumbnailRAWEnable(getContext())
                && FileUtils.isRawImage(mCurrentItem.getFileName())) {
            ThumbnailCache.INSTANCE.remove(mCurrentItem);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the container adds the view itself.
        return inflater.inflate(R.layout.fragment_image_view, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        //init data for UI
        mProgressBar = view.findViewById(R.id.loadProgressBar);
        // Hidden until a preview load starts.
        mProgressBar.setVisibility(View.GONE);
        mImageViewer = view.findViewById(R.id.image_view);
        mImageViewer.setOnTouchEventListener(mOnTouchListener);
        // Starts the view with no decoded preview, so the thumbnail callback may draw and
        // loadPreviewFile decodes again.
        mPreviewBitmap = null;
        // Computed before loadThumbnail and any preview load, since the decode and download paths
        // branch on it.
        mIsRawImage = FileUtils.isRawImage(mCurrentItem.getFileName());
        loadThumbnail();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mActivity != null) {
            //for cancel preview
            mActivity.registerReceiver(mReceiver, new IntentFilter("cancelPreviewMode"));
        }

        if (mImageViewer != null) {
            mImageViewer.resetState();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mActivity != null) {
            // Paired with the registerReceiver call in onResume; both use the same mActivity
            // check.
            mActivity.unregisterReceiver(mReceiver);
        }
        if (mIsPreviewErrorDialogShowing && mIsCurrentFragment) {
            ErrorDialog.closeDialog();
        }
        mIsPreviewErrorDialogShowing = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mFirstLoadImgViewTask != null) {
            // Interrupts the decode task; the task only holds a weak reference to this fragment.
            mFirstLoadImgViewTask.cancel(true);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mImageViewer != null) {
            mImageViewer.resetState();
        }
    }

    @Override
    public void setCurrentFragment(boolean isCurrentFragment) {
        // Set by the pager adapter; onPause uses it to decide whether the error dialog belongs to
        // this page.
        mIsCurrentFragment = isCurrentFragment;
    }

    @Override
    public void loadThumbnail() {
        // Clearing the preview lets the thumbnail callback below draw, and it makes
        // loadPreviewFile treat the preview as not yet decoded.
        mPreviewBitmap = null;
        Drawable drawable = null;
        // The thumbnail manager is used only for FlashAir JPEGs and for normal images on the
        // device. Other items, such as RAW files, use the in-memory cache or the default bitmap.
        boolean isNeedUseThumbnailCache = (mCurrentItem.getItemMode() == EnumDefinition.SwitchMode.FLASHAIR && FileUtils.isJpegImage(mCurrentItem))
                || (mCurrentItem.getItemMode() == EnumDefinition.SwitchMode.DEVICE && FileUtils.isNormalImage(mCurrentItem.getFullFilePath()));

        if (isNeedUseThumbnailCache) {
            // The returned drawable is shown at once by the check at the end of this method; the
            // callback may replace it later.
            drawable = ThumbnailManager.getThumbnail(mActivity, mCurrentItem, ThumbnailManager.getDefaultBitmap(mActivity, mCurrentItem), new ThumbnailManager.Callback() {
                @Override
                public void onThumbnailComplete(Drawable drawable, MediaItem mediaItem) {
                    // The callback is skipped once a preview bitmap exists, so a late thumbnail
                    // never covers the full preview.
                    if (mImageViewer != null && mPreviewBitmap == null) {
                        mImageViewer.setImageDrawable(drawable);
                        mImageViewer.setVisibility(View.VISIBLE);
                    }
                }
            }, true);
        } else {
            mImageViewer.setLoadPreviewComplete(true);
            Bitmap bitmap = ThumbnailCache.INSTANCE.get(mCurrentItem);
            if (bitmap != null) {
                mImageViewer.setImageBitmap(bitmap);
            } else {
                // No cached thumbnail, so a default bitmap is wrapped and shown by the check
                // below.
                drawable = new BitmapDrawable(getResources(), ThumbnailManager.getDefaultBitmap(mActivity, mCurrentItem));
            }
        }

        if (drawable != null && mImageViewer != null) {
            mImageViewer.setImageDrawable(drawable);
        }
    }

    @Override
    public void loadPreviewFile() {
        // When the page is not visible, the load returns at once and the menu items keep their
        // current state.
        if (UICommon.isFragmentInvisible(this)) {
            Logger.d(TAG, "loadPreviewFile return because this fragment not visible. So don't need to update UI");
            return;
        }

        // Disable action bar menu items while the preview is loading
        changeStateForActionBarMenuItem(false);

        // Clears the cancel mark left by an earlier onPageUnselected so that this load's result
        // can be shown.
        mIsPreviewCancel = false;
        if (mProgressBar == null) {
            return;
        }
        // The current drawable decides the path: null means nothing has been shown yet, so any old
        // preview state is reset.
        Drawable imageToShow = mImageViewer.getDrawable();
        if (imageToShow == null) {
            //imageToShow == null: no preview download that time
            mPreviewBitmap = null;
            mIsDecodePreviewSuccess = false;
        } else if (mPreviewBitmap != null && mIsDecodePreviewSuccess) {
            // Preview already decoded: show it with the progress bar at 100%
            if (((BitmapDrawable) imageToShow).getBitmap() != mPreviewBitmap) {
                mProgressBar.setVisibility(View.VISIBLE);
                mProgressBar.setProgress(100);
                mImageViewer.setImageBitmap(mPreviewBitmap);
                // A single 150 ms timer; only onFinish matters. It re-enables the menu items and
                // hides the bar.
                mCountDownTimer = new CountDownTimer(150, 100) {

                    public void onTick(long millisUntilFinished) {
                    }

                    public void onFinish() {
                        changeStateForActionBarMenuItem(true);
                        mProgressBar.setVisibility(View.GONE);
                    }
                };
                mCountDownTimer.start();
                return;
            }
        }
        boolean isPreviewDownloaded = FileUtils.isPreviewFullFileDownloaded(mCurrentItem);

        // The preview is decoded and already on screen at this point.
        if (mPreviewBitmap != null && mIsDecodePreviewSuccess) {
            // Do not update UI
            if (isPreviewDownloaded || isDownloaded5MBRAWCase()) {
                changeStateForActionBarMenuItem(true);
                return;
            } else {
                //preview file not download then show default thumbnail
                loadThumbnail();
            }
        }

        mProgressBar.setVisibility(View.VISIBLE);
        mProgressBar.setMax(100);
        mProgressBar.setProgress(0);
        boolean isDeviceMode = mCurrentItem.getItemMode() == EnumDefinition.SwitchMode.DEVICE;
        // Marks the viewer as not holding the preview until the timer in updateImageViewer sets it
        // back to true.
        mImageViewer.setLoadPreviewComplete(false);
        // Device items are already local and FlashAir items may already have a preview file, so
        // both are decoded directly without a download.
        if (isDeviceMode || isPreviewDownloaded) {
            mProgressBar.setProgress(100);
            // The 150 ms hide applies only when no preview file exists; otherwise the bar stays at
            // 100 until updateImageViewer hides it.
            if (!isPreviewDownloaded) {
                // Hide the progress bar after 150 ms
                mCountDownTimer = new CountDownTimer(150, 100) {
                    public void onTick(long millisUntilFinished) {
                    }

                    public void onFinish() {
                        mProgressBar.setVisibility(View.GONE);
                    }
                };
                mCountDownTimer.start();
            }

            // Decoding runs off the UI thread; onPostExecute calls updateImageViewer when the
            // decode succeeds.
            mFirstLoadImgViewTask = new FirstLoadImgViewTask(this);
            mFirstLoadImgViewTask.execute();
        } else {
            // Part of the RAW file is already on disk, so the bar shows how far that download got
            // and the partial file is decoded.
            if (isDownloaded5MBRAWCase()) {
                // set partial downloaded progress
                String filePreviewPathTmp = FileUtils.getPreviewFilePath(mCurrentItem);
                File filePreview = new File(filePreviewPathTmp);
                if (filePreview.exists()) {
                    try {
                        // The value is a float ratio of file length to item size. For example,
                        // 2,000,000 bytes of 8,000,000 gives 0.25 × 100 = 25.
                        int percent = (int) (filePreview.length() / Long.valueOf(mCurrentItem.getSize()).floatValue() * 100);
                        mProgressBar.setProgress(percent);
                        mFirstLoadImgViewTask = new FirstLoadImgViewTask(this);
                        mFirstLoadImgViewTask.execute();
                    } catch (Exception e) {
                        Logger.d(TAG, "loadPreviewFile: calculate progress exception: " + e.toString());
                    }
                } else {
                    Logger.d(TAG, "loadPreviewFile: Some thing went wrong");
                }
            } else {
                if (mIsRawImage) {
                    // For RAW files only the first 5MB are downloaded
                    mIsDownloading5MBRAW = true;
                }
                // The result arrives through the listener built in downloadPreviewFile.
                downloadPreviewFile();
            }
        }
    }

    @Override
    public void onPageUnselected() {
        // Marked first so that any decode or timer still running drops its result.
        mIsPreviewCancel = true;
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }

        if (mFirstLoadImgViewTask != null) {
            mFirstLoadImgViewTask.cancel(true);
        }
        // Cancel preview file
        cancelLoadingPreviewImage(EnumDefinition.DownloadType.PREVIEW_FILE);

        if (mImageViewer != null) {
            mImageViewer.resetState();
            Drawable imageToShow = mImageViewer.getDrawable();
            // A decoded preview that is not on screen is discarded so the next selection decodes
            // again. A preview that is still shown is kept, so reselecting the page returns early
            // in loadPreviewFile.
            if (mPreviewBitmap != null && mIsDecodePreviewSuccess &&
                    (imageToShow == null || ((BitmapDrawable) imageToShow).getBitmap() != mPreviewBitmap)) {
                mPreviewBitmap = null;
                mIsDecodePreviewSuccess = false;
                mProgressBar.setProgress(0);
                mProgressBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Update UI by RAW or JPEG
     */
    private void displayPreviewImage() {
        // Can run on a download callback thread: decoding happens there and only the view update
        // is posted to the UI thread.
        if (!decodePreviewBitmap()) {
            // Invisible, cancelled or downloading again
            return;
        }

        if (mPreviewBitmap != null && mImageViewer != null && mActivity != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateImageViewer();
                }
            });
        }
    }

    private void updateImageViewer() {
        // Checking the cancel flag stops a result that arrives after the page was unselected.
        if (mImageViewer != null && !mIsPreviewCancel && mPreviewBitmap != null) {
            mProgressBar.setProgress(100);
            // A preview was just extracted from the RAW file, so the thumbnail slide is told to
            // rebuild that item's thumbnail.
            if (isRAWFileFlashAirMode() && ApplicationSettingManager.isThumbnailRAWEnable(mActivity)) {
                updateThumbnailForThumbnailSlide(mCurrentItem);
            }

            // A single 400 ms timer keeps the bar at 100% briefly before the bitmap is swapped in.
            mCountDownTimer = new CountDownTimer(400, 400) {
                public void onTick(long millisUntilFinished) {
                }

                public void onFinish() {
                    mImageViewer.setImageBitmap(mPreviewBitmap);
                    changeStateForActionBarMenuItem(true);
                    mProgressBar.setVisibility(View.GONE);
                    // Show dialog if this is RAW and decode failed
                    if (mIsRawImage && !mIsDecodePreviewSuccess) {
                        // Any open dialog is closed first so only one error dialog is shown.
                        ErrorDialog.closeDialog();
                        ErrorDialog.show(mActivity, EnumDefinition.AlertLevel.ERROR, R.string.msg_can_not_preview_raw, null);
                        mIsPreviewErrorDialogShowing = true;
                    }
                    mImageViewer.setLoadPreviewComplete(true);
                }
            };
            mCountDownTimer.start();
        }
    }

    /**
     * decode preview bitmap
     *
     * @return true - preview bitmap set, false - cancelled, invisible or downloading again
     */
    private boolean decodePreviewBitmap() {
        if (UICommon.isFragmentInvisible(this) || mIsPreviewCancel) {
            return false;
        }

        // Update UI by RAW or JPEG
        Bitmap bitmap;
        if (mIsRawImage) {
            bitmap = decodeRAWImage(mCurrentItem);
        } else {
            bitmap = decodeNormalImage();
        }

        // Set from the decode alone, before the default-bitmap fallback below, so a default image
        // still counts as a failure.
        mIsDecodePreviewSuccess = bitmap != null;

        if (bitmap != null) {
            if (isDownloaded5MBRAWCase()) {
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                // Both sides must be under 500 to reject the bitmap. For example, 320x240 is
                // rejected, while 640x480 passes because its width is at least 500.
                if (width < 500 && height < 500) {
                    // Preview extracted from the partial RAW is too small: download again
                    mIsDecodePreviewSuccess = false;
                    mPreviewBitmap = null;
                    // The extracted preview is deleted so it is not decoded again, then the
                    // preview is requested again; the download type follows mIsDownloading5MBRAW.
                    DiskUtility.delete(DiskUtility.getFilePreviewExtractFromRAW(mCurrentItem).getPath());
                    downloadPreviewFile();
                    // Returning false means the caller shows nothing; the new download's listener
                    // drives the next display.
                    return false;
                }
            }
        } else {
            // Check downloaded 5MB or not
            if (isDownloaded5MBRAWCase()) {
                mIsDecodePreviewSuccess = false;
                mPreviewBitmap = null;
                DiskUtility.delete(DiskUtility.getFilePreviewExtractFromRAW(mCurrentItem).getPath());
                downloadPreviewFile();
                return false;
            } else {
                // When there is no partial RAW file to retry from, the default bitmap is shown and
                // the RAW error dialog follows.
                bitmap = ThumbnailManager.getDefaultBitmap(mActivity, mCurrentItem);
            }
        }

        mPreviewBitmap = bitmap;
        return true;
    }

    private Bitmap decodeRAWImage(MediaItem mediaItem) {
        // A null path or a missing file gives a null bitmap, which the caller treats as a failed
        // decode.
        String path = ThumbnailUtils.getPreviewThumbnailForRAWItem(mediaItem, true);
        File previewThumbRaw = null;
        if (path != null) {
            previewThumbRaw = new File(path);
        }
        Bitmap bitmap;

        if (previewThumbRaw != null && previewThumbRaw.exists()) {
            // PPM files need a separate decoder from the one used for other preview files.
            if (FileUtils.isPPMImage(previewThumbRaw.getPath())) {
                //handle decode FlashAir PPM image file
                bitmap = ThumbnailUtils.decodeBitmapFromPPMFile(previewThumbRaw.getPath());
            } else {
                bitmap = ThumbnailUtils.decodePreviewThumbnailBitmap(previewThumbRaw.getPath());
            }
        } else {
            bitmap = null;
        }

        return bitmap;
    }

    private Bitmap decodeNormalImage() {
        return ThumbnailUtils.decodePreviewThumbnailBitmap(FileUtils.getPreviewFilePath(mCurrentItem));
    }

    private void changeStateForActionBarMenuItem(boolean isEnable) {
        if (mActivity instanceof MediaViewActivity) {
            ((MediaViewActivity) mActivity).changeStateForActionBarMenuItem(isEnable);
        }
    }

    private void cancelLoadingPreviewImage(EnumDefinition.DownloadType downloadType) {
        if (mActivity instanceof MediaViewActivity) {
            ((MediaViewActivity) mActivity).cancelPreviewDownload(downloadType);
        }
    }

    private void downloadPreviewFile() {
        // Downloads start only when the host is a MediaViewActivity; otherwise nothing happens.
        if (mActivity instanceof MediaViewActivity) {
            MediaViewActivity mediaViewActivity = (MediaViewActivity) mActivity;
            DownloadManager.DownloadPreviewMediaViewFragmentListener downloadPreviewMediaViewFragmentListener = new DownloadManager.DownloadPreviewMediaViewFragmentListener() {
                @Override
                public String getLog() {
                    return mCurrentItem.getLog();
                }

                @Override
                public void onDownloadComplete(EnumDefinition.DownloadType downloadType, List<MediaItem> mediaItemList,
                                               EnumDefinition.Result downloadResult) {
                    // The download ended on its own, so both 5MB flags are cleared.
                    mIsDownloading5MBRAW = false;
                    mIsDownload5MBRAWCanceled = false;
                    // Auto-save was stopped before the download started and is started again here,
                    // as on cancel.
                    AutoSaveManager.triggerAutoSave((AppCompatActivity) mActivity);
                    // If another download is still running, the UI is left to it.
                    if (DownloadManager.INSTANCE.isDownloading()) {
                        return;
                    }
                    if (UICommon.isFragmentInvisible(ImagePageFragment.this) || mActivity == null) {
                        return;
                    }

                    switch (downloadResult) {
                        case NOT_ENOUGH_FREE_SPACE:
                            changeStateForActionBarMenuItem(true);
                            if (mProgressBar != null) {
                                mProgressBar.setVisibility(View.GONE);
                            }
                            if (!mActivity.isFinishing()) {
                                ErrorDialog.show(mActivity, EnumDefinition.AlertLevel.WARNING, R.string.view_not_enough_free_space, null);
                            }
                            break;

                        case SUCCESS:
                            // Decodes the file; this may start yet another download if the partial
                            // RAW preview turns out unusable.
                            displayPreviewImage();
                            break;

                        case ERROR:
                            changeStateForActionBarMenuItem(true);
                            if (mProgressBar != null) {
                                mProgressBar.setVisibility(View.GONE);
                            }
                            if (!mActivity.isFinishing()) {
                                ErrorDialog.show(mActivity, EnumDefinition.AlertLevel.ERROR, R.string.view_communication_error, null);
                            }
                            break;

                        default:
                            break;
                    }
                }

                @Override
                public void onProgressUpdate(final DownloadProgressDialog.ProgressInformation progressInformation) {
                    // For the case RAW 5MB file
                    if (mIsDownloading5MBRAW && progressInformation.mDownloadedSize >= 5242880L) {
                        mIsDownloading5MBRAW = false;
                        mIsDownload5MBRAWCanceled = true;
                        cancelLoadingPreviewImage(EnumDefinition.DownloadType.PREVIEW_5MB_FILE);
                    }
                    if (UICommon.isFragmentInvisible(ImagePageFragment.this) || mActivity == null) {
                        return;
                    }

                    // Progress callbacks are posted to the UI thread before the bar is touched.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mProgressBar != null) {
                                mProgressBar.setProgress(progressInformation.mProgress);
                            }
                        }
                    });

                }

                @Override
                public void onCancelDownload() {
                    AutoSaveManager.triggerAutoSave((AppCompatActivity) mActivity);
                    if (mIsDownload5MBRAWCanceled) {
                        mIsDownload5MBRAWCanceled = false;
                        // Raw preview file 5MB downloaded
                        // Display image after decode
                        displayPreviewImage();
                    } else {
                        // Hide progress bar
                        if (mProgressBar != null && !DownloadManager.INSTANCE.isDownloading()) {
                            mProgressBar.setVisibility(View.GONE);
                        }
                    }
                }
            };

            // Auto-save is paused during the transfer; both onDownloadComplete and
            // onCancelDownload trigger it again.
            AutoSaveManager.stopAutoSave();
            if (mIsDownloading5MBRAW) {
                mediaViewActivity.startDownloadFile(EnumDefinition.DownloadType.PREVIEW_5MB_FILE, mCurrentItem, downloadPreviewMediaViewFragmentListener);
            } else {
                // Download the whole preview file
                mediaViewActivity.startDownloadFile(EnumDefinition.DownloadType.PREVIEW_FILE, mCurrentItem,
                        downloadPreviewMediaViewFragmentListener);
            }
        }
    }

    private boolean isRAWFileFlashAirMode() {
        return mCurrentItem.getItemMode() == EnumDefinition.SwitchMode.FLASHAIR && mIsRawImage;
    }

    /**
     * In 5MB-RAW preview case, if download done a part of RAW file
     *
     * @return true - if downloaded a part of RAW file
     */
    private boolean isDownloaded5MBRAWCase() {
        // True only for a FlashAir RAW item whose preview file exists in part.
        return isRAWFileFlashAirMode() && FileUtils.isPreviewDownloadedAPart(mCurrentItem);
    }

    /**
     * check need to download 5MB or not
     *
     * @return true - no file 5mb thumb raw
     * false - 5mb raw thumbnail exists
     */
    @SuppressWarnings("unused")
    private boolean isNeedDownload5MBRAWCase() {
        // If file preview not exist, download 5MB preview otherwise decode file preview
        return isRAWFileFlashAirMode() && FileUtils.isPreViewFileNotDownloaded(mCurrentItem);
    }

    private void updateThumbnailForThumbnailSlide(MediaItem mediaItem) {
        // Drop the cached thumbnail so the thumbnail slide reloads it
        ThumbnailCache.INSTANCE.remove(mediaItem);
        // The thumbnail file is deleted as well so it is not reloaded from disk, then the activity
        // refreshes the item on the slide.
        DiskUtility.delete(ThumbnailUtils.getThumbnailFilePath(mediaItem));
        ((MediaViewActivity) mActivity).notifyItemOnThumbnailSlideChange(mediaItem);
    }

    /**
     * @see ImagePageFragment#loadPreviewFile
     */
    private static class FirstLoadImgViewTask extends AsyncTask<Void, Integer, Boolean> {
        /**
         * A weak reference does not keep a destroyed fragment reachable while the task runs.
         */
        private final WeakReference<ImagePageFragment> mFragment;

        FirstLoadImgViewTask(ImagePageFragment fragment) {
            mFragment = new WeakReference<>(fragment);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // If the fragment has been collected, the task reports failure.
            ImagePageFragment imagePageFragment = mFragment.get();
            boolean decodeSuccess = false;
            if (imagePageFragment != null) {
                // Runs on the background thread; it may also start a download when the partial RAW
                // preview is unusable.
                decodeSuccess = imagePageFragment.decodePreviewBitmap();
            }
            return decodeSuccess;
        }

        @Override
        protected void onPostExecute(Boolean decodeSuccess) {
            super.onPostExecute(decodeSuccess);
            ImagePageFragment imagePageFragment = mFragment.get();
            // After cancel(true), AsyncTask calls onCancelled rather than this method, so a
            // cancelled task never updates the viewer.
            if (decodeSuccess && imagePageFragment != null) {
                imagePageFragment.updateImageViewer();
            }
        }
    }
}
