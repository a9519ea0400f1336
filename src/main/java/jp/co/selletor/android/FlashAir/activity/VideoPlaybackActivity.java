/*
 * Full-screen player for a video given as a file path or MediaStore URI in the "filePath" extra. A
 * check on the file name decides how playback errors are handled. A name judged unsupported leads
 * to a dialog offering to open the file in another app. A supported name closes the player when
 * the media server dies, leaves the first other error to VideoView, and ignores later ones. The
 * playback position is saved in onPause and restored when the player is prepared again. Playback
 * starts on its own only when that saved position is zero.
 */
package jp.co.selletor.android.FlashAir.activity;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.MediaController;
import android.widget.VideoView;

import java.io.File;

import jp.co.selletor.android.FlashAir.R;
import jp.co.selletor.android.FlashAir.dialog.SimpleDialogFragment;
import jp.co.selletor.android.FlashAir.manager.Constant;
import jp.co.selletor.android.FlashAir.manager.DiskUtility;
import jp.co.selletor.android.FlashAir.manager.FirebaseUtils;
import jp.co.selletor.android.FlashAir.manager.UICommon;
import jp.co.selletor.android.FlashAir.manager.Utils;
import jp.co.selletor.android.FlashAir.utils.FileUtils;

public class VideoPlaybackActivity extends BaseActivity implements SimpleDialogFragment.Listener {

    /**
     * Counts playback errors for supported videos, so that only the first error is passed on to
     * VideoView's default handling.
     */
    private int mErrorDialogCount = 0;
    /**
     * Saved in onPause and applied in onPrepared; zero means nothing has played yet.
     */
    private int mCurrentPlaybackPosition = 0;
    private VideoView mVideoView;
    private String mFilePath;

    @Override
    public void onBackPressed() {
        // Stops playback before finishing, so the player is released even when the dialog handlers
        // call this method.
        super.onBackPressed();
        if (mVideoView != null) {
            mVideoView.stopPlayback();
        }
        finish();
    }

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (DiskUtility.isDataCleared()) {
            finish();
            return;
        }

        // Window flags and the no-title feature must be set before setContentView, because a
        // window feature cannot be requested after content is added.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_video_playback);

        Bundle extras = getIntent().getExtras();
        // With no extras the empty layout is shown, and mVideoView stays null, so the null checks
        // in onResume and onPause skip it.
        if (extras == null) {
            return;
        }

        mFilePath = (String) extras.get("filePath");

        if (mFilePath != null) {
            mVideoView = (VideoView) findViewById(R.id.videoViewer);
            MediaController mediaController = new MediaController(this);
            mVideoView.setMediaController(mediaController);
            boolean isSupport = false;
            // For a MediaStore URI, support is judged by the display name looked up from
            // MediaStore, not by the URI string.
            if (DiskUtility.isMediaStoreUri(mFilePath)) {
                mVideoView.setVideoURI(Uri.parse(mFilePath));
                // check Uri is supported or not
                String name = DiskUtility.getDisplayNameByMediaStore(mFilePath);
                if (FileUtils.isSupportedVideo(name)) {
                    isSupport = true;
                }

            } else {
                mVideoView.setVideoPath(mFilePath);
                // check path is supported or not
                if (FileUtils.isSupportedVideo(mFilePath)) {
                    isSupport = true;
                }
            }

            if (!isSupport) {
                mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError (MediaPlayer mp, int what, int extra) {
                        // The tag check keeps repeated errors from stacking dialogs; returning
                        // true marks the error as handled, so VideoView shows no error message of
                        // its own.
                        if (!UICommon.isDialogFragmentShowing(VideoPlaybackActivity.this, "unSupportMovieConfirmationDialog")) {
                            SimpleDialogFragment dialog = SimpleDialogFragment.newInstance(Constant.USAGE_CODE_OPEN_UN_SUPPORT_MOVIE_CONFIRMATION, -1,
                                    R.string.un_support_movie_confirmation, R.string.button_ok, R.string.button_cancel, false);

                            dialog.show(getSupportFragmentManager(), "unSupportMovieConfirmationDialog");
                        }
                        return true;
                    }
                });

            } else {
                mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError (MediaPlayer mp, int what, int extra) {
                        if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
                            finish();
                            return true;
                        }

                        ++mErrorDialogCount;
                        // The first error returns false and gets VideoView's default handling; the
                        // second and later errors return true and are silently consumed.
                        return (mErrorDialogCount == 1) ? false : true;
                    }
                });
            }

            mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared (MediaPlayer mp) {
                    // When the position is not zero the video is restored there but left paused,
                    // and the user resumes it with the controller.
                    mVideoView.seekTo(mCurrentPlaybackPosition);
                    // Start video when the Media Player is ready only mCurrentPlaybackPosition equal 0 that mean activity is called by new intend
                    if (mCurrentPlaybackPosition == 0) {
                        mVideoView.start();
                    }
                }
            });

            mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    // At the end the video pauses and moves back to 1 ms, so pressing play again
                    // starts from the beginning.
                    mVideoView.pause();
                    mediaPlayer.seekTo(1);
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mVideoView != null) {
            // On first launch this runs before the player is prepared, so the start in onPrepared
            // still happens; later resumes stay paused.
            mVideoView.pause();
        }

        // Subscribe to the notification topic for the default language
        FirebaseUtils.subscribeTopicByDefaultLanguage(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // When the activity is paused, store the last playback position in currentPosition
        if (mVideoView != null) {
            // Saved so that onPrepared can seek back to this point after the player is prepared
            // again.
            mCurrentPlaybackPosition = mVideoView.getCurrentPosition();
        }
    }

    @Override
    public void onSimpleDialogNegativeClick (SimpleDialogFragment simpleDialogFragment) {
        // Declining to open the unsupported video elsewhere simply closes the player.
        if (simpleDialogFragment.getUsageCode() == Constant.USAGE_CODE_OPEN_UN_SUPPORT_MOVIE_CONFIRMATION) {
            onBackPressed();
        }
    }

    @Override
    public void onSimpleDialogPositiveClick (SimpleDialogFragment simpleDialogFragment) {
        if (simpleDialogFragment.getUsageCode() == Constant.USAGE_CODE_OPEN_UN_SUPPORT_MOVIE_CONFIRMATION) {
            MimeTypeMap myMime = MimeTypeMap.getSingleton();
            Intent newIntent = new Intent();
            String extension = FileUtils.getFileExtension(mFilePath);
            String type = myMime.getMimeTypeFromExtension(extension);
            type = type == null ? "video/*" : type;
            newIntent.setAction(android.content.Intent.ACTION_VIEW);
            String filePath = mFilePath;
            Uri uri;

            // A MediaStore URI is passed on as it is; a plain path is first turned into a URI by
            // Utils.getFileUri.
            if (DiskUtility.isMediaStoreUri(filePath)) {
                uri = Uri.parse(filePath);
            } else {
                File f = new File(filePath);
                uri = Utils.getFileUri(this, f);
            }

            newIntent.setDataAndType(uri, type);
            // Shows the app chooser with the "open in" title, then closes this player.
            startActivity(Intent.createChooser(newIntent, getResources().getString(R.string.menu_openin)));
            onBackPressed();
        }
    }

    @Override
    public void onSimpleDialogCancel(SimpleDialogFragment simpleDialogFragment) {
    }
}
