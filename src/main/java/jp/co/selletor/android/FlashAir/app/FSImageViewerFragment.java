/*
 * Shows one item in an image pager: a thumbnail first, then a downloaded full preview once this
 * page becomes the selected one. Each resume loads the thumbnail, and for JPEG items the thumbnail
 * callback chains into loadPreviewFile. That method downloads the preview through
 * FSPreviewManager, decodes it subsampled and rotated on a background AsyncTask, and stores the
 * result in mPreviewBitmap. It then calls itself again to display the bitmap and notify the host.
 * The mIsSelected flag comes from arguments, saved state and pager callbacks, and it gates all
 * preview work; unselecting cancels preview downloads and falls back to the thumbnail.
 */
package jp.co.selletor.android.FlashAir.app;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;

import jp.co.selletor.android.FlashAir.FSPreviewManager;
import jp.co.selletor.android.FlashAir.FSResourceManager;
import jp.co.selletor.android.FlashAir.FSThumbnailCache;
import jp.co.selletor.android.FlashAir.FSThumbnailManager;
import jp.co.selletor.android.FlashAir.FSUiCommon;
import jp.co.selletor.android.FlashAir.R;
import jp.co.selletor.android.FlashAir.utility.FSError;
import jp.co.selletor.android.FlashAir.utility.FSItemKey;
import jp.co.selletor.android.FlashAir.utility.FSLabMode;
import jp.co.selletor.android.FlashAir.utility.FSLog;
import jp.co.selletor.android.FlashAir.widget.FSAlertDialog;
import jp.co.selletor.android.FlashAir.widget.FSImageViewer;
import jp.co.selletor.android.FlashAir.widget.FSLargeViewPagerAdapter;
import jp.co.selletor.android.FlashAir.widget.FSViewPager;

/**
 * Fragment that embeds {@link FSImageViewer}.
 */
public class FSImageViewerFragment extends Fragment implements FSLargeViewPagerAdapter.OnPageSelectListener,
        FSViewPager.CanScroll {

    /**
     * Host activity callbacks. onAttach requires the activity to implement this, and
     * loadPreviewFile reports completion through it once the decoded preview is on screen.
     */
    public interface OnPreviewDownloadListener {
        /**
         * Preview download has been started.
         */
        void onPreviewStartDownload();

        /**
         * Preview download has been completed.
         */
        void onPreviewCompleteDownload();
    }

    private static final String TAG = FSImageViewerFragment.class.getName();

    /**
     * Key shared by the arguments bundle and the saved-state bundle.
     */
    private static final String ITEM_KEY = "itemKey";
    private static final String IS_SELECTED = "isSelected";

    private FSItemKey mItemKey;
    private FSImageViewer mImageViewer;
    private ProgressBar mProgressBar;
    /**
     * Decoded and rotated preview. Non-null means download and decode both finished, which is
     * exactly what isPreviewDownloaded reports.
     */
    private Bitmap mPreviewBitmap;
    /**
     * True while this page is the pager's current page; loadPreviewFile neither fetches nor shows
     * the preview unless it is set.
     */
    private boolean mIsSelected = false;

    private OnPreviewDownloadListener mPreviewDownloadListener;

    /**
     * Creates an instance of this FRAGMENT for this ITEM.
     *
     * @param itemKey The item key.
     * @return an instance of this FRAGMENT.
     */
    public static FSImageViewerFragment newInstance(FSItemKey itemKey) {
        FSImageViewerFragment fragment = new FSImageViewerFragment();
        Bundle args = new Bundle();
        args.putSerializable(ITEM_KEY, itemKey);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Bound used by decodePreviewImage to pick the subsampling factor, not a hard cap on the
     * decoded size.
     */
    private static final int MAX_WIDTH = 1000;
    private static final int MAX_HEIGHT = 1000;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Failing fast here lets later calls through mPreviewDownloadListener skip any type check.
        if (!(activity instanceof OnPreviewDownloadListener)) {
            throw new ClassCastException("Activity does not implement "
                    + OnPreviewDownloadListener.class.getSimpleName());
        }
        mPreviewDownloadListener = (OnPreviewDownloadListener) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        FSLog.d("onCreateView");
        mItemKey = (FSItemKey) getArguments().getSerializable(ITEM_KEY);

        // Bundle.getBoolean yields false when the key is absent, so the page starts unselected
        // unless the arguments say otherwise.
        mIsSelected = getArguments().getBoolean(IS_SELECTED);
        FSLog.d("(default):" + mItemKey.getName() + " isSelected:" + mIsSelected);

        // If this is the first preview,
        // Sign onto download the preview ahead of the viewpager callback.
        if (mPreviewDownloadListener != null && mIsSelected) {
            mPreviewDownloadListener.onPreviewStartDownload();
        }

        // Drops any bitmap from an earlier view so isPreviewDownloaded stays false until this view
        // decodes its own preview.
        mPreviewBitmap = null;

        View view = inflater.inflate(R.layout.fragment_fsimage_view, container, false);
        // The touch listener forwards only ACTION_DOWN to the activity and returns false, so the
        // event keeps propagating.
        view.setOnTouchListener(mOnTouchListener);

        // Sets up progress bar.
        mProgressBar = (ProgressBar) view.findViewById(R.id.loadProgressBar);
        mProgressBar.setVisibility(View.GONE);

        // Sets up image viewer.
        mImageViewer = (FSImageViewer) view.findViewById(R.id.imageViewer);
        // Unchecked cast: an activity that does not implement FSImageViewer.OnTouchEventListener
        // throws ClassCastException here.
        mImageViewer.setOnTouchEventListener((FSImageViewer.OnTouchEventListener) getActivity());

        // Displays item path.
        TextView text = (TextView) view.findViewById(android.R.id.text1);
        if (FSLabMode.isEnabled()) {
            text.setText(mItemKey.getFullPath());
            text.setVisibility(View.VISIBLE);
        } else {
            text.setVisibility(View.GONE);
        }

        Log.v(TAG, "position get!:" + mItemKey.getFullPath());

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        FSLog.d("onResume:" + mItemKey.getName() + " isSelected:" + mIsSelected);
        // Runs on every resume. For JPEG items the thumbnail callback then starts loadPreviewFile,
        // so the preview never loads before a thumbnail has arrived.
        loadThumbnail();
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Restores selection in priority order: saved state, then arguments, then false. This runs
        // after onCreateView, so it can override the value read there.
        if (savedInstanceState != null) {
            mIsSelected = savedInstanceState.getBoolean(IS_SELECTED);
            FSLog.d("(saved):" + mItemKey.getName() + " isSelected:" + mIsSelected);
        } else if (getArguments() != null && getArguments().containsKey(IS_SELECTED)) {
            mIsSelected = getArguments().getBoolean(IS_SELECTED);
            FSLog.d("(init):" + mItemKey.getName() + " isSelected:" + mIsSelected);
        } else {
            mIsSelected = false;
            FSLog.d("(default):" + mItemKey.getName() + " isSelected:" + mIsSelected);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(IS_SELECTED, mIsSelected);
        outState.putSerializable(ITEM_KEY, mItemKey);
    }

    /**
     * Checks preview download has been comleted or not.
     *
     * @return true if preview download has been completed, otherwise false.
     */
    public boolean isPreviewDownloaded() {
        return mPreviewBitmap != null;
    }

    /**
     * Decodes preview image.
     *
     * @param file The preview image file.
     * @return a bitmap image.
     */
    private Bitmap decodePreviewImage(File file) {
        // Two-pass decode. The first pass fills only outWidth and outHeight; the second decodes
        // pixels using the sample size derived from them.
        BitmapFactory.Options options = new BitmapFactory.Options();

        options.inJustDecodeBounds = true;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        BitmapFactory.decodeFile(file.getPath(), options);

        FSLog.d("mImageViewer.getWidth()=" + mImageViewer.getWidth() + ",mImageViewer.getHeight()="
                + mImageViewer.getHeight());

        // Ceiling division per axis. A 4000x3000 image gives widthRatio (4000+999)/1000 = 4 and
        // heightRatio (3000+999)/1000 = 3, so ratio is 4. Anything within 1000x1000 gives 1, which
        // keeps full size.
        int widthRatio = (options.outWidth + MAX_WIDTH - 1) / MAX_WIDTH;
        int heightRatio = (options.outHeight + MAX_HEIGHT - 1) / MAX_HEIGHT;
        int ratio = Math.max(widthRatio, heightRatio);
        options.inJustDecodeBounds = false;
        options.inSampleSize = ratio;

        // Returns null when the file cannot be decoded; the AsyncTask caller substitutes the
        // default bitmap.
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);

        return bitmap;
    }

    /**
     * Loads thumbnail image.
     */
    private void loadThumbnail() {

        Drawable d = null;
        // Only JPEG items use the thumbnail manager, whose callback also starts the preview. Other
        // items get the generic photo bitmap and never reach loadPreviewFile from here.
        if (FSUiCommon.isJpegImage(mItemKey)) {
            d = FSThumbnailManager.getThumbnail(
                    getActivity(),
                    mItemKey,
                    FSUiCommon.getDefaultBitmap(getActivity(), mItemKey),
                    new FSThumbnailManager.Callback() {
                        @Override
                        public void onThumbnailComplete(Drawable loaded) {
                            mImageViewer.setImageDrawable(loaded);
                            mImageViewer.setVisibility(android.view.View.VISIBLE);

                            loadPreviewFile();
                        }
                    });
        } else {
            d = new BitmapDrawable(getResources(), FSUiCommon.getPhotoBitmap(getActivity()));
        }

        // A drawable returned synchronously is shown at once; the JPEG callback may replace it
        // later.
        if (d != null) {
            mImageViewer.setImageDrawable(d);
        }
    }

    /**
     * Loads preview file.
     */
    private void loadPreviewFile() {
        FSLog.d("loadPreview (image)" + mItemKey.getFullPath());
        // Three branches. If the page is not selected, nothing happens. If a decoded preview
        // exists, it is shown and the host is told. Otherwise the download starts. The decode task
        // stores the bitmap and re-enters this method, which lands in the second branch.
        if (!mIsSelected) {
            FSLog.d("loadPreview (image): Not the primary page.");
        } else if (isPreviewDownloaded()) {
            FSLog.d("loadPreview (image): Already loaded.");

            // Preview downloading has already been completed.
            mProgressBar.setProgress(10000);
            mProgressBar.setVisibility(View.INVISIBLE);
            mImageViewer.setImage(mPreviewBitmap);

            if (mPreviewDownloadListener != null) {
                FSLog.d("loadpreview call onPreviewCompleteDownload");
                mPreviewDownloadListener.onPreviewCompleteDownload();
            }
        } else {
            FSLog.d("loadPreview (image): Start loading.");

            // The progress bar uses a 0..10000 scale, and values from the preview manager's
            // callback are passed to it unchanged.
            mProgressBar.setMax(10000);
            mProgressBar.setProgress(0);
            mProgressBar.setVisibility(View.VISIBLE);

            // Prefers the cached thumbnail as the placeholder shown during download, falling back
            // to the item's default bitmap.
            Bitmap default_image = FSThumbnailCache.INSTANCE.get(mItemKey);
            if (default_image == null) {
                default_image = FSUiCommon.getDefaultBitmap(getActivity(), mItemKey);
            }
            Drawable d = FSPreviewManager.getPreview(
                    getActivity(),
                    mItemKey,
                    false,
                    default_image,
                    new FSPreviewManager.Callback() {
                        @Override
                        public void onPreviewProgressUpdate(int progress) {
                            mProgressBar.setProgress(progress);
                        }

                        @Override
                        public void onPreviewComplete(File preview_file) {
                            // A null file is ignored: the progress bar stays visible and the host
                            // is never told the download completed.
                            if (preview_file != null) {
                                FSLog.d("loadPreview.onPreviewComplete(image) key:"
                                        + mItemKey.getName()
                                        + " file:" + preview_file.getPath());
                                // Decoding and rotation run off the UI thread; onPostExecute then
                                // stores the result on the UI thread and calls loadPreviewFile
                                // again.
                                new AsyncTask<File, Void, Bitmap>() {
                                    @Override
                                    protected Bitmap doInBackground(File... files) {
                                        Bitmap bitmap = decodePreviewImage(files[0]);
                                        // A failed decode falls back to the default bitmap, so
                                        // mPreviewBitmap still ends up non-null and the second
                                        // pass shows something.
                                        if (bitmap == null) {
                                            bitmap = FSUiCommon.getDefaultBitmap(getActivity(),
                                                    mItemKey);
                                        }

                                        if (FSUiCommon.isJpegImage(mItemKey)) {
                                            String filepath = files[0].getAbsolutePath();
                                            int rotate_code = FSUiCommon
                                                    .getImageOrientationCode(filepath);
                                            FSLog.d("orientation code = " + rotate_code);
                                            Matrix m = FSUiCommon.getOrientationMatrix(rotate_code);
                                            // A rotated copy is created only for a non-identity
                                            // matrix, so unrotated images keep the decoded bitmap.
                                            if (!m.isIdentity()) {
                                                bitmap = Bitmap.createBitmap(bitmap, 0, 0,
                                                        bitmap.getWidth(), bitmap.getHeight(),
                                                        m, false);
                                            }
                                        }
                                        return bitmap;
                                    }

                                    @Override
                                    protected void onPostExecute(Bitmap result) {
                                        // If the page was unselected meanwhile, the re-entry only
                                        // logs, and the stored bitmap is shown on the next
                                        // selection without another download.
                                        mPreviewBitmap = result;
                                        loadPreviewFile();
                                    }
                                }.execute(preview_file);
                            }
                        }

                        @Override
                        public void onPreviewError(FSError error) {
                            FSLog.w("Preview error.");
                            FSAlertDialog.show(
                                    getActivity(),
                                    FSAlertDialog.AlertLevel.WARN,
                                    R.string.view_image_can_not_be_found,
                                    FSAlertDialog.ButtonType.OK, null);
                        }
                    });
            if (d != null) {
                mImageViewer.setImageDrawable(d);
            }
        }
    }

    /**
     * Cancels preview file.
     */
    private void cancelPreview() {
        // Cancellation goes through the shared FSResourceManager singleton rather than through
        // this fragment's own callback.
        FSResourceManager.INSTANCE.cancelPreviewFiles();
        mProgressBar.setProgress(0);
        mProgressBar.setVisibility(View.INVISIBLE);

        // Skipped when the fragment is not resumed, because onResume loads the thumbnail anyway.
        if (isResumed()) {
            loadThumbnail();
        }
    }

    @Override
    public void onPageSelected(FSLargeViewPagerAdapter sender) {
        FSLog.d("onPageSelected : " + (mItemKey != null ? mItemKey.getName() : "null") + " this:"
                + hashCode());
        // Must be set before loadPreviewFile, which returns early while the page is unselected.
        mIsSelected = true;
        mImageViewer.initMatrix();
        loadPreviewFile();
    }

    @Override
    public void onPageUnselected(FSLargeViewPagerAdapter sender) {
        FSLog.d("onPageUnselected : " + (mItemKey != null ? mItemKey.getName() : "null") + " this:"
                + hashCode());
        mIsSelected = false;
        mImageViewer.initMatrix();
        cancelPreview();
    }

    @Override
    public boolean canScroll(int delta) {
        // Allows the pager to scroll when the viewer does not implement CanScroll.
        return (mImageViewer instanceof FSViewPager.CanScroll) ? mImageViewer.canScroll(delta)
                : true;
    }

    private View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Only the initial press is forwarded to the activity; returning false leaves the
            // event unconsumed for the views below.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (getActivity() instanceof FSImageViewer.OnTouchEventListener) {
                    ((FSImageViewer.OnTouchEventListener) getActivity()).onImageTouch(event);
                }
            }
            return false;
        }
    };
}
