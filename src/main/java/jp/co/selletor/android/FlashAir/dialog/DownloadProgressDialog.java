/*
 * Shows an alert dialog for a multi-file media download, with a progress bar, the file name, byte
 * counts and an estimated remaining time. The host calls setParameters to supply the context, the
 * full item list and a start timestamp, then setProgressInformation for the first snapshot, then
 * updateProgress with each new ProgressInformation. Overall downloaded bytes are the sizes of all
 * items before the current one in the list plus the current file's downloaded bytes. The
 * remaining-time estimate blends the mean speed since the start with a speed sampled about once a
 * second, and it is only recomputed every half second. The cancel button reports the latest
 * snapshot to the Listener.
 */
package jp.co.selletor.android.FlashAir.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.List;

import jp.co.selletor.android.FlashAir.R;
import jp.co.selletor.android.FlashAir.manager.UICommon;
import jp.co.selletor.android.FlashAir.model.MediaItem;

/**
 * Progress Dialog for downloading media file
 */
public class DownloadProgressDialog extends DialogFragment {
    private static final String TAG = DownloadProgressDialog.class.getSimpleName();
    public static final String DIALOG_FRAGMENT_TAG = "downloadProgressDialog";

    private Listener mListener;
    private Context mContext;

    private TextView mRemainingTime;
    private ProgressBar mProgressBar;
    private TextView mFileName;
    private TextView mSizeText;
    private TextView mPercentageText;

    /**
     * Initial snapshot, read once by onCreateDialog; later snapshots arrive through
     * updateProgress.
     */
    public ProgressInformation mProgressInfomation;
    /**
     * Latest snapshot seen by updateProgress; it supplies the file count for the remaining-time
     * text and is passed on cancel, and it stays null until the first update.
     */
    private ProgressInformation mCurrentProgressInfo;

    /**
     * Weight of the last one-second speed sample in the blend; the mean speed since the start gets
     * the other 0.995.
     */
    private static final double SMOOTHING_FACTOR = 0.005;
    /**
     * Minimum gap in milliseconds between remaining-time recalculations.
     */
    private static final int DEF_HALF_SECOND = 500;
    private static final int DEF_ONE_SECOND = 1000;
    /**
     * Sampled speed, in bytes per millisecond, that must be exceeded before an estimate is
     * produced.
     */
    private static final int UPDATE_SPEED_PER_MIN_SPEED = 200;
    /**
     * Also used as seconds per minute in convertRemainingTimeToString.
     */
    private static final int MINUTES_PER_HOURS = 60;
    private static final int SECONDS_PER_HOURS = 3600;

    private List<MediaItem> mMediaItemList;
    private boolean mIsShowLoadingMessage = false;

    /**
     * setParameters resets these timing fields, so it has to be called at the start of each
     * download.
     */
    private long mLastDisplayTime = 0;
    private long mLastSpeedMeasureTime = 0;
    private double mLastSpeed = 0;
    private long mBytesReadLastSecond = 0;
    private long mStartDownloadTime = 0;
    /**
     * Last text shown; updateProgress skips setText when the new text is identical.
     */
    private String mLastRemainingTimeString = "";

    /**
     * Mutable snapshot of one moment of the download: mProgress is a percentage matching the bar's
     * maximum of 100, and mDownloadedSize counts bytes of the current file only.
     */
    public static class ProgressInformation{
        public int mFileCount;
        private String mFileName;
        public long mTotalSize;
        public long mDownloadedSize;
        public int mProgress;
        public MediaItem mCurrentMediaItem;

        public String getFileName() {
            return mFileName;
        }

        public int getFileCount() {
            return mFileCount;
        }

        public long getTotalSize() {
            return mTotalSize;
        }

        public long getDownloadedSize() {
            return mDownloadedSize;
        }

        public int getProgress() {
            return mProgress;
        }

        public MediaItem getmCurrentMediaItem() {
            return mCurrentMediaItem;
        }

        /**
         * Overwrites all six fields at once.
         */
        public void setProgressInformation(final String fileName, final int fileCount, final long totalSize, final long downloadedSize,
                                           final int progress, final MediaItem mediaItem){
            mFileName = fileName;
            mFileCount = fileCount;
            mTotalSize = totalSize;
            mDownloadedSize = downloadedSize;
            mProgress = progress;
            mCurrentMediaItem = mediaItem;
        }
    }

    public void setProgressInformation(ProgressInformation progressInformation){
        this.mProgressInfomation = progressInformation;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        //disconnect and reconnect wifi when the dialog is recreated
        if (null != savedInstanceState) {
            final WifiManager wifiManager = (WifiManager) getActivity().getApplicationContext().
                    getSystemService(Context.WIFI_SERVICE);
            if (null != wifiManager) {
                wifiManager.disconnect();
                wifiManager.reconnect();
            }
            dismiss();
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        final View view = View.inflate(getActivity(), R.layout.progress_dialog, null);

        mRemainingTime = (TextView) view.findViewById(R.id.remaining_time);
        mProgressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        mFileName = (TextView) view.findViewById(R.id.fileName);
        // In right-to-left layouts the file name is aligned to the start edge.
        if (UICommon.isRTLLayout()) {
            mFileName.setGravity(Gravity.START);
        }
        mPercentageText = (TextView) view.findViewById(R.id.percentageText);
        mSizeText = (TextView) view.findViewById(R.id.sizeText);
        // Matches mProgress, which is used as a percentage.
        mProgressBar.setMax(100);
        builder.setTitle(R.string.download_dialog_title)
                .setView(view)
                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        // A failure to dismiss is only logged, and the listener is still notified.
                        if (null != dialog) {
                            try {
                                dialog.dismiss();
                            } catch (final Exception e) {
                                Log.e(TAG, "onClick() - dismiss dialog failed: " + e.getMessage());
                            }
                        }
                        // No callback fires if cancel is pressed before the first updateProgress,
                        // because mCurrentProgressInfo is still null then.
                        if (null != mListener && mCurrentProgressInfo != null) {
                            mListener.onCancelDownloadingDialog(mCurrentProgressInfo);
                        }
                    }
                });

        // Set remaining time message
        if (mIsShowLoadingMessage) {
            mRemainingTime.setText(R.string.net_FA_scanning_title);
        }

        final Dialog dialog = builder.create();
        // Taps outside the dialog do not close it.
        dialog.setCanceledOnTouchOutside(false);

        // Fills the views at once from the snapshot given to setProgressInformation;
        // updateProgress returns early unless setParameters has supplied a context.
        updateProgress(mProgressInfomation);

        return dialog;
    }

    public void setParameters(final Context context, final boolean isShowLoadingMessage,
                              final List<MediaItem> itemList){
        // Must run before the first updateProgress, which returns early while mContext is null.
        mContext = context;
        mIsShowLoadingMessage = isShowLoadingMessage;
        mLastSpeed = 0;
        mLastSpeedMeasureTime = 0;
        mBytesReadLastSecond = 0;
        // Start time and last display time both begin now; calculateRemainingTime measures its
        // first second and its half-second spacing from these.
        mStartDownloadTime = mLastDisplayTime = System.currentTimeMillis();
        mLastRemainingTimeString = "";
        mMediaItemList = itemList;
    }

    public void setListener(final Listener listener) {
        mListener = listener;
    }

    /**
     * Listener called when the download is cancelled from the dialog
     */
    public interface Listener {
        void onCancelDownloadingDialog(DownloadProgressDialog.ProgressInformation progressInformation);
    }

    public void updateProgress(ProgressInformation progressInfo){
        // Skips the update before setParameters, or while the fragment has no activity, which
        // getString needs.
        if(null == mContext || null == getActivity()){
            return;
        }

        final long downloadedSizeAll = getDownloadedSizeAll(progressInfo);
        //Set remaining time message
        if (downloadedSizeAll == 0) {
            mRemainingTime.setText(R.string.net_FA_scanning_title);
        }

        // Set before convertRemainingTimeToString, which reads the file count from it.
        mCurrentProgressInfo = progressInfo;

        final int remainingTime = calculateRemainingTime(progressInfo);
        final String msgRemaining = convertRemainingTimeToString(remainingTime);

        // A null result leaves the previous text in place, and an unchanged string is not set
        // again.
        if (null != msgRemaining && !msgRemaining.equals(mLastRemainingTimeString)) {
            mRemainingTime.setText(msgRemaining);
            mLastRemainingTimeString = msgRemaining;
        }

        //Progress information
        mProgressBar.setProgress(progressInfo.mProgress);
        mFileName.setText(progressInfo.mFileName);
        mPercentageText.setText(getString(R.string.download_percent_format, progressInfo.mProgress));
        // Uses grouping separators of the default locale, e.g. 1234567 becomes 1,234,567; the
        // width of 3 only pads numbers shorter than three characters.
        final String sizeMsg = String.format("%1$,3d", progressInfo.mDownloadedSize) + "/"
                + String.format("%1$,3d", progressInfo.mTotalSize);
        mSizeText.setText(sizeMsg);
    }

    /**
     * Each item's size goes through Long.valueOf and is summed as a long.
     */
    private long getTotalItemListSize(final List<MediaItem> itemList) {
        // An empty list gives 0; the sum is recomputed on every estimate.
        long totalSize = 0;
        for (MediaItem item : itemList){
            totalSize += Long.valueOf(item.getSize());
        }
        return totalSize;
    }

    /**
     * Returns the seconds left, 0 when no new estimate is due, or -1 when no item list was given.
     */
    private int calculateRemainingTime(final ProgressInformation progressInfo) {
        if (null == mMediaItemList) {
            return -1;
        }

        final long currentTime = System.currentTimeMillis();
        //get value of whole mMediaItemList
        final long downloadedSizeAll = getDownloadedSizeAll(progressInfo);

        //remain time will be 0 when downloading first second
        if ((currentTime - mStartDownloadTime) < DEF_ONE_SECOND) {
            mBytesReadLastSecond = progressInfo.mDownloadedSize;
            return 0;
        }

        // Keeps the baseline at or below the running total, so the sampled speed cannot go
        // negative.
        if (mBytesReadLastSecond > downloadedSizeAll) {
            mBytesReadLastSecond = downloadedSizeAll;
        }

        if (currentTime - mLastSpeedMeasureTime >= DEF_ONE_SECOND) {
            // calculate mLastSpeed each second
            mLastSpeed = ((double) (downloadedSizeAll - mBytesReadLastSecond)) / (currentTime -
                    mLastSpeedMeasureTime);
            mBytesReadLastSecond = downloadedSizeAll;
            mLastSpeedMeasureTime = currentTime;
        }

        int remainingTime = 0;
        //times to calculator remainingTime
        if (currentTime - mLastDisplayTime >= DEF_HALF_SECOND && mBytesReadLastSecond > 0) {
            if (mLastSpeed > UPDATE_SPEED_PER_MIN_SPEED) {
                double meanSpeed = ((double) downloadedSizeAll) / (currentTime - mStartDownloadTime);
                double currentSpeed = meanSpeed * (1.0 - SMOOTHING_FACTOR) + mLastSpeed * SMOOTHING_FACTOR;
                // Example: 10,000,000 total bytes with 2,000,000 done after 4000 ms gives a mean
                // of 500 bytes/ms. With a last sample of 600 the blend is 500.5, and 8,000,000 /
                // 500.5 / 1000 truncates to 15, plus 1 gives 16 seconds.
                remainingTime = (int) ((getTotalItemListSize(mMediaItemList) - downloadedSizeAll) / currentSpeed / 1000) + 1;
                // The display time moves forward only when an estimate was actually produced.
                mLastDisplayTime = currentTime;
            }
        }

        return remainingTime;
    }

    private long getDownloadedSizeAll(final ProgressInformation progressInfo) {
        // Starts from the current file's bytes.
        long downloadedTotalSize = progressInfo.mDownloadedSize;
        final MediaItem currentMediaItem = progressInfo.getmCurrentMediaItem();

        //add the sizes of the items before the current item
        final int index = null == mMediaItemList ? -1 : mMediaItemList.indexOf(currentMediaItem);
        // Index 0, or -1 when the item is not found, adds nothing. For the third item, earlier
        // sizes of 100 and 200 with 50 bytes done give 350.
        if (index > 0) {
            for (int i = 0; i < index; i++) {
                downloadedTotalSize += Long.valueOf(mMediaItemList.get(i).getSize());
            }
        }
        return downloadedTotalSize;
    }

    private String convertRemainingTimeToString(final int remainingTime) {
        // Minutes include the whole hours, so 3725 seconds gives hour 1, minutes 62 and seconds 5,
        // and the text shows 62 minutes 5 seconds.
        final int hourRemainingTimes = remainingTime / SECONDS_PER_HOURS;
        final int minuteRemainingTimes = hourRemainingTimes * MINUTES_PER_HOURS + (remainingTime %
                SECONDS_PER_HOURS) / MINUTES_PER_HOURS;
        final int secondRemainingTimes = remainingTime % MINUTES_PER_HOURS;

        // Relies on mCurrentProgressInfo, which updateProgress sets before calling this.
        final int fileCount = mCurrentProgressInfo.getFileCount();

        // The single-file and multi-file branches differ only in which string resources they use.
        if (fileCount == 1) {

            // Example: 125 seconds gives minutes 2 and seconds 5, which picks the plural-minutes,
            // plural-seconds string.
            if (secondRemainingTimes == 1 && minuteRemainingTimes == 0) {
                return String.format(getResources().getString(R.string.download_remaining_second_file), fileCount,
                        secondRemainingTimes);

            } else if (secondRemainingTimes > 1 && minuteRemainingTimes == 0) {
                return String.format(getResources().getString(R.string.download_remaining_seconds_file), fileCount,
                        secondRemainingTimes);

            } else if (secondRemainingTimes == 1 && minuteRemainingTimes == 1) {
                return String.format(getResources().getString(R.string.download_remaining_min_second_file), fileCount,
                        minuteRemainingTimes, secondRemainingTimes);

            } else if (minuteRemainingTimes == 1 && secondRemainingTimes > 1) {
                return String.format(getResources().getString(R.string.download_remaining_min_seconds_file), fileCount,
                        minuteRemainingTimes, secondRemainingTimes);

            } else if (minuteRemainingTimes > 1 && secondRemainingTimes == 1) {
                return String.format(getResources().getString(R.string.download_remaining_mins_second_file), fileCount,
                        minuteRemainingTimes, secondRemainingTimes);

            } else if (minuteRemainingTimes > 1 && secondRemainingTimes > 1) {
                return String.format(getResources().getString(R.string.download_remaining_mins_seconds_file), fileCount,
                        minuteRemainingTimes, secondRemainingTimes);
            }

        } else {
            if (secondRemainingTimes == 1 && minuteRemainingTimes == 0) {
                return String.format(getResources().getString(R.string.download_remaining_second_files), mCurrentProgressInfo.getFileCount(),
                        secondRemainingTimes);

            } else if (secondRemainingTimes > 1 && minuteRemainingTimes == 0) {
                return String.format(getResources().getString(R.string.download_remaining_seconds_files), mCurrentProgressInfo.getFileCount(),
                        secondRemainingTimes);

            } else if (secondRemainingTimes == 1 && minuteRemainingTimes == 1) {
                return String.format(getResources().getString(R.string.download_remaining_min_second_files), mCurrentProgressInfo.getFileCount(),
                        minuteRemainingTimes, secondRemainingTimes);

            } else if (minuteRemainingTimes == 1 && secondRemainingTimes > 1) {
                return String.format(getResources().getString(R.string.download_remaining_min_seconds_files), mCurrentProgressInfo.getFileCount(),
                        minuteRemainingTimes, secondRemainingTimes);

            } else if (minuteRemainingTimes > 1 && secondRemainingTimes == 1) {
                return String.format(getResources().getString(R.string.download_remaining_mins_second_files), mCurrentProgressInfo.getFileCount(),
                        minuteRemainingTimes, secondRemainingTimes);

            } else if (minuteRemainingTimes > 1 && secondRemainingTimes > 1) {
                return String.format(getResources().getString(R.string.download_remaining_mins_seconds_files), mCurrentProgressInfo.getFileCount(),
                        minuteRemainingTimes, secondRemainingTimes);
            }
        }
        // Reached only when seconds is 0 or negative, e.g. for 0, for 120, or for the -1 returned
        // when there is no item list.
        return null;
    }

}
