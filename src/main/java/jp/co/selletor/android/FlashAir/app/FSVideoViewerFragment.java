/*
 * Shows one video item as a page in a pager, with a placeholder image, a progress bar while a
 * preview file downloads, and a play button that hands the downloaded file to the playback
 * activity. onResume loads the thumbnail, and the thumbnail's completion callback calls
 * loadPreviewFile. That method does nothing unless the page is selected; otherwise it either
 * reveals the play button for a file already on disk or starts a download whose completion
 * re-enters it. The pager drives selection through onPageSelected and onPageUnselected, and the
 * latter cancels preview downloads. The item key and the selected flag travel through the fragment
 * arguments and saved state so they survive recreation.
 */
package jp.co.selletor.android.FlashAir.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;

import jp.co.selletor.android.FlashAir.FSPreviewManager;
import jp.co.selletor.android.FlashAir.FSResourceManager;
import jp.co.selletor.android.FlashAir.FSThumbnailCache;
import jp.co.selletor.android.FlashAir.FSThumbnailManager;
import jp.co.selletor.android.FlashAir.FSUiCommon;
import jp.co.selletor.android.FlashAir.FSVideoPlaybackActivity;
import jp.co.selletor.android.FlashAir.R;
import jp.co.selletor.android.FlashAir.framework.FSFwCommon;
import jp.co.selletor.android.FlashAir.utility.FSError;
import jp.co.selletor.android.FlashAir.utility.FSItemKey;
import jp.co.selletor.android.FlashAir.utility.FSLabMode;
import jp.co.selletor.android.FlashAir.utility.FSLog;
import jp.co.selletor.android.FlashAir.widget.FSAlertDialog;
import jp.co.selletor.android.FlashAir.widget.FSImageViewer;
import jp.co.selletor.android.FlashAir.widget.FSLargeViewPagerAdapter;
import jp.co.selletor.android.FlashAir.widget.FSViewPager;

/**
 * 映像ビューア fragment.
 * <p>
 * ビデオビューア用の外部プレイヤー起動ファイルを表示するフラグメントです。
 */

public class FSVideoViewerFragment extends Fragment implements FSLargeViewPagerAdapter.OnPageSelectListener ,FSViewPager.CanScroll{

    /**
     * プレビューダウンロード処理に操作を送るためのリスナー.
     */
    public interface OnPreviewDownloadListener {
        /**
         * Called from onCreateView when the page is created already in the selected state.
         */
        public void onPreviewStartDownload();

        /**
         * Called each time loadPreviewFile finds the preview file present on disk, so it can fire
         * more than once for the same page.
         */
        public void onPreviewCompleteDownload();
    }

//--------------------------------------------------------------------------------------------------
//  定数定義
//--------------------------------------------------------------------------------------------------
    /**
     *  ログ用TAG
     */
    private static final String TAG = FSVideoViewerFragment.class.getName();

    /**
     *  各種パラメータキーとして使用する定数定義
     */
    private static final String IS_SELECTED = "isSelected";   // 選択フラグ
    /**
     * Used as the key in the fragment arguments and the saved state, and as the Intent extra name
     * passed to the playback activity.
     */
    private static final String ITEM_KEY = "itemKey";         // アイテムキー

//--------------------------------------------------------------------------------------------------
//  変数定義
//--------------------------------------------------------------------------------------------------
    /* メンバ変数 */
    /**
     * イベントリスナー（親Activityの{OnPreviewDownloadListener}を実装しているクラスを取得）
     */
    private OnPreviewDownloadListener mPreviewDownloadListener;

    /**
     * Changed by the pager callbacks or restored from arguments and saved state; loadPreviewFile
     * checks it so only the selected page downloads.
     */
    private boolean mIsSelected = false;    // 現在選択状態のフラグメントかどうか
    private FSItemKey mItemKey;             // アイテムキー
    /**
     * Set only from a completed download whose file existed; the play button reads its path.
     */
    private File mPreviewFile = null;       // ダウンロードしたプレビューファイル

    private ProgressBar mProgressBar;
    private RelativeLayout mPlaceHolderLayout;
    private FSImageViewer mImageViewer;
    private Button mPlayButton;
    private VideoView mVideoView;


//--------------------------------------------------------------------------------------------------
//  初期化
//--------------------------------------------------------------------------------------------------
    public static FSVideoViewerFragment newInstance(FSItemKey itemKey) {
        // The key goes into the arguments rather than a field so it is available again when the
        // system recreates the fragment through the empty constructor.
        FSVideoViewerFragment fragment = new FSVideoViewerFragment();
        Bundle args = new Bundle();
        args.putSerializable(ITEM_KEY, itemKey);
        fragment.setArguments(args);
        return fragment;
    }

    public FSVideoViewerFragment() {
        // Required empty public constructor
    }

    /**
     * Activityにアタッチされるとき、実際にはActivityにOnPreviewDownloadListenerがImplementされているか確認する
     * （違ったらcallbackが取れない）
     * @param activity OnPreviewDownloadListenerの実装が求められるActivity
     */
    @Override
    public void onAttach(Activity activity) {
        // Rejecting a host without the listener here makes a wrong host fail at attach time rather
        // than when a callback is first needed.
        super.onAttach(activity);
        if (!(activity instanceof OnPreviewDownloadListener)) {
            throw new ClassCastException("Activity does not implement OnPreviewDownloadListener");
        }
        mPreviewDownloadListener = (OnPreviewDownloadListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FSLog.d("onCreate");
        // IS_SELECTED is absent on first creation, so getBoolean yields false; it is present only
        // after onPause has written it back.
        if (getArguments() != null) {
            mItemKey = (FSItemKey) getArguments().getSerializable(ITEM_KEY);
            mIsSelected = getArguments().getBoolean(IS_SELECTED);
            FSLog.d("ItemKey(video)" + mItemKey.getName() + " isSelected:" + mIsSelected);
        } else {
            mItemKey = null;
        }
    }


    /**
     *  フラグメントのView設定
     * @param inflater  オブジェクトを階層構造に変格するもの
     * @param container 親ビュー
     * @param savedInstanceState    もし存在していたら、前回保存していたインスタンスの状態
     * @return          フラグメントのビューのルート
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        FSLog.d("onCreateView" + mItemKey.getName() + " isSelected:" + mIsSelected);
        FSLog.d(getArguments());
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_fsvideo_view, container, false);
        view.setOnTouchListener(mOnTouchListener);
        mProgressBar = (ProgressBar) view.findViewById(R.id.loadProgressBar);
        mProgressBar.setProgress(0);

        mImageViewer = (FSImageViewer) view.findViewById(R.id.videoPlaceholder);
        // The host activity is cast directly, so it must also implement
        // FSImageViewer.OnTouchEventListener.
        mImageViewer.setOnTouchEventListener((FSImageViewer.OnTouchEventListener) getActivity());

        mPlayButton = (Button) view.findViewById(R.id.playButton);

        mPlayButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // The key is read from the arguments at click time. The button becomes visible
                // only in the branch of loadPreviewFile that has found mPreviewFile present.
                FSItemKey itemKey = getArguments() != null ? (FSItemKey) getArguments().getSerializable(ITEM_KEY) : null;
                Intent intent = new Intent(getActivity().getBaseContext(), FSVideoPlaybackActivity.class);
                intent.putExtra(ITEM_KEY, itemKey);
                intent.putExtra("filePath", mPreviewFile.getAbsolutePath());
                startActivity(intent);
            }
        });

        // Both views start hidden; loadPreviewFile later shows one or the other depending on
        // whether the preview already exists.
        mProgressBar.setVisibility(View.INVISIBLE);
        mPlayButton.setVisibility(View.INVISIBLE);

        mImageViewer.setVisibility(View.VISIBLE);

        // Only a page created while already selected announces a start here; a page selected later
        // goes through onPageSelected instead.
        if (mPreviewDownloadListener != null && mIsSelected) {
            mPreviewDownloadListener.onPreviewStartDownload();
        }

        // ファイル名（デバッグ用）
        TextView textView = (TextView) view.findViewById(android.R.id.text1);
        // In lab mode the item's full path is shown over the page; otherwise the label takes no
        // layout space.
        if (FSLabMode.isEnabled()) {
            textView.setText(mItemKey.getFullPath());
            textView.setVisibility(TextView.VISIBLE);
        } else {
            textView.setVisibility(TextView.GONE);
        }

        return view;
    }

    @Override
    public void onResume() {
        FSLog.d("onResume:" + mItemKey.getName());
        super.onResume();

        // This runs on every resume, so the thumbnail, and through its callback the preview check,
        // are refreshed each time the page comes back.
        loadThumbnail();

    }

    /**
     * onCreateView()の後に呼ばれます フラグメントに保存されたインスタンスの状態をリストアする
     * @param savedInstanceState インスタンスの状態を含むBundle
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // This runs after onCreate, so values found here override those read from the arguments.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(IS_SELECTED)) {
                mIsSelected = savedInstanceState.getBoolean(IS_SELECTED);
            }
            if (savedInstanceState.containsKey(ITEM_KEY)) {
                mItemKey = (FSItemKey) savedInstanceState.getSerializable(ITEM_KEY);
            }
        }
    }

    /**
     * アクティビティ回転への対応
     * インスタンス状態をBundle に保存する/回転した後でViewをそのまま戻す
     * @param outState  インスタンスの状態を保存するBundle
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(IS_SELECTED, mIsSelected);
        outState.putSerializable(ITEM_KEY, mItemKey);
    }

    public boolean isPreviewDownloaded() {
        // Returns false when no download has completed, and also when a recorded file no longer
        // exists.
        return mPreviewFile == null ? false : mPreviewFile.exists();
    }

    /**
     * ImageViewに縮小版画像を読み込む
     */
    private void loadThumbnail() {
        FSLog.d("onCreateView thumbnail:" + mItemKey.getFullPath());
        Drawable defaultBitmap = null;
        // Only video items get an asynchronous thumbnail. Its callback both sets the image and
        // starts the preview step, so for other items loadPreviewFile is not reached from here.
        if (FSFwCommon.isVideo(mItemKey)){
            defaultBitmap = FSThumbnailManager.getThumbnail(
                    getActivity(), mItemKey, FSUiCommon.getDefaultBitmap(getActivity(), mItemKey), new FSThumbnailManager.Callback() {
                        @Override
                        public void onThumbnailComplete(Drawable drawable) {
                            mImageViewer.setImageDrawable(drawable);
                            loadPreviewFile();
                        }
                    });
        }else{
            Bitmap bmp = FSUiCommon.getVideoBitmap(getActivity());
            defaultBitmap = new BitmapDrawable(getResources(), bmp);
        }
        // Whatever comes back synchronously is shown at once; the thumbnail callback may replace
        // it later.
        if (defaultBitmap != null) {
            mImageViewer.setImageDrawable(defaultBitmap);
        }
    }

    /**
     * 外部プレイヤー起動ファイルのダウンロード
     * 未選択の場合は何もしない。ダウンロード済みの場合は再生ボタンを表示する
     * <p>ただし、キャンセルしてるのにも関わらずダウンロード結果がこの関数を呼んできた場合は要注意
     */
    private void loadPreviewFile() {
        FSLog.d("loadPreview (video)" + mItemKey.getFullPath());
        // For example, a neighbouring page resumed by the pager reaches here with mIsSelected
        // false and only logs, so off-screen pages do not download.
        if (!mIsSelected) {
            // 選択されているページではないので無視
            FSLog.d("loadPreview (video): Not the primary page.");
        }
        else if (isPreviewDownloaded()) {
            // プレビュー取得済み
            FSLog.d("loadPreview (video): Already loaded.");
            // With the max set to 10000 in the download branch, this fills the bar before it is
            // hidden.
            mProgressBar.setProgress(10000);
            mProgressBar.setVisibility(View.INVISIBLE);

            mPlayButton.setVisibility(View.VISIBLE);

            if (mPreviewDownloadListener != null) {
                FSLog.d("loadpreview call onPreviewCompleteDownload");
                mPreviewDownloadListener.onPreviewCompleteDownload();
            }
        }
        else {
            FSLog.d("loadPreview (video): Start loading.");
            // Progress values from the preview callback are applied unchanged against this max, so
            // a value of 5000 shows a half-full bar.
            mProgressBar.setMax(10000);   // 既定値はMax:100, Progress:0
            mProgressBar.setProgress(0);
            mProgressBar.setVisibility(View.VISIBLE);

            // キャッシュ済みの縮小版イメージがある場合はこれを代替イメージとして渡す
            Bitmap defaultBitmap = FSThumbnailCache.INSTANCE.get(mItemKey);
            // A cached thumbnail is preferred as the image shown during the download; otherwise
            // the item's default bitmap is used.
            if (defaultBitmap == null) {
                defaultBitmap = FSUiCommon.getDefaultBitmap(getActivity(), mItemKey);
            }

            Drawable drawable = FSPreviewManager.getPreview(getActivity(), mItemKey, false, defaultBitmap,
                    new FSPreviewManager.Callback() {
                        @Override
                        public void onPreviewComplete(final File file) {
                            // A null file is ignored, and the bar stays as it is.
                            if (file != null) {
                                FSLog.d("loadPreview.onPreviewComplete(video) key:" + mItemKey.getName() + " file:" + file.getPath());
                                // On re-entry, loadPreviewFile takes the already-loaded branch
                                // when the file exists. If the file does not exist, mPreviewFile
                                // is null and the re-entry takes the download branch again.
                                if (file.exists())
                                    mPreviewFile = file;
                                else
                                    mPreviewFile = null;
                                loadPreviewFile();
                            }
                        }

                        @Override
                        public void onPreviewProgressUpdate(final int progress) {

                            mProgressBar.setProgress(progress);

                        }

                        // Shows a warning with only an OK button and no listener; the progress bar
                        // is left as it was.
                        @Override
                        public void onPreviewError(FSError error) {
                            // エラーダイアログ表示
                            FSAlertDialog.show(getActivity(), FSAlertDialog.AlertLevel.WARN,
                                    R.string.view_image_can_not_be_found, FSAlertDialog.ButtonType.OK,
                                    null);
                        }
                    });
            // The drawable returned synchronously is shown immediately while the download runs.
            if (drawable != null) {
                mImageViewer.setImageDrawable(drawable);
            }
        }
    }

    /**
     * プレビューキャンセル
     * ダウンロードをキャンセルし、プログレスを非表示にする。表示中であれば縮小版画像を読み込み直す。
     * （再表示された場合は改めてダウンロードを呼ぶ）
     */
    private void cancelPreview() {
        // Cancellation goes through the shared resource manager, not through a request held by
        // this fragment.
        FSResourceManager.INSTANCE.cancelPreviewFiles();
        mProgressBar.setProgress(0);
        mProgressBar.setVisibility(View.INVISIBLE);
        // When resumed, reloading the thumbnail reruns its callback into loadPreviewFile, which
        // now sees mIsSelected false and only logs, so no new download starts.
        if (this.isResumed()){
            // Viewが見えている状態（Resumeが呼ばれている状態）のとき
            loadThumbnail();
        }
    }

    @Override
    public void onPageSelected(FSLargeViewPagerAdapter adapter) { // Viewpagerに選ばれたことを通知する。
        FSLog.d("onPageSelected : "
                + (mItemKey != null ? mItemKey.getName() : "null")
                + " this:"+hashCode());
        // The flag must be set before the call, because loadPreviewFile returns early for
        // unselected pages.
        mIsSelected = true;
        loadPreviewFile();
    }

    @Override
    public void onPageUnselected(FSLargeViewPagerAdapter adapter) {// Viewpagerに選ばれていないことを通知する。
        FSLog.d("onPageUnselected : "
                + (mItemKey != null ? mItemKey.getName() : "null")
                + " this:"+hashCode());
        // Cleared before cancelPreview so that the thumbnail reload it may trigger does not start
        // the download again.
        mIsSelected = false;
        cancelPreview();
    }

    @Override
    public void onPause() {
        super.onPause();
        FSLog.d("onPause");
        // Written into the arguments so that onCreate of a recreated fragment restores the
        // selected flag as well as the key.
        getArguments().putSerializable(ITEM_KEY, mItemKey);
        getArguments().putBoolean(IS_SELECTED, mIsSelected);
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        FSLog.d("onDestroy");
    }

    private View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Only the initial press is forwarded to the activity; moves and releases are ignored
            // here.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // タッチイベントをイベントリスナーを通してActivityへ通知する
                if (getActivity() instanceof FSImageViewer.OnTouchEventListener) {
                    ((FSImageViewer.OnTouchEventListener) getActivity()).onImageTouch(event);
                }
            }
            // Returning false leaves the event unconsumed, so the pager and child views still
            // receive it.
            return false;
        }
    };


    @Override
    public boolean canScroll(int direction) {
        // When the viewer does not implement CanScroll, the pager is always allowed to scroll.
        return  (mImageViewer instanceof FSViewPager.CanScroll) ? mImageViewer.canScroll(direction) : true;
    }
}
