/*
 * Plays one video full screen: onCreate reads a file path from the launching intent's extras,
 * gives it to the layout's VideoView along with a MediaController for user controls, and starts
 * playback at once; the back key stops playback and closes the screen.
 */
package jp.co.selletor.android.FlashAir;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

import jp.co.selletor.android.FlashAir.utility.FSLog;

/*
 *
 *
 * Declare Class
 *
 *
 */
public class FSVideoPlaybackActivity extends Activity {

    /*
     *
     *
     * Instance Value
     *
     *
     */

    // video view
    private VideoView mVideoView;

    /*
     *
     *
     * Override Method
     *
     *
     */

    // onCreate
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        // Window features must be requested before setContentView adds content, so this call has
        // to stay above it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_video_playback);

        Intent intent = getIntent();
        Bundle extras = null;
        if (intent != null) {
            extras = getIntent().getExtras();
        }
        String filePath = null;
        if (extras != null) {
            // The extra is cast from Object, so a non-String value under filePath throws
            // ClassCastException.
            filePath = (String) extras.get("filePath");
            FSLog.d("filepath:" + filePath);
        } else {
            FSLog.w("Need filePath parameter.");
        }
        mVideoView = (VideoView) findViewById(R.id.videoViewer);
        mVideoView.setMediaController(new MediaController(this));
        // Without a path the view still gets its controller, but nothing is loaded or started.
        if (filePath != null) {
            mVideoView.setVideoPath(filePath);
            mVideoView.start();
        }
    }

    // onBackPressed
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        mVideoView.stopPlayback();
        finish();
    }
}
