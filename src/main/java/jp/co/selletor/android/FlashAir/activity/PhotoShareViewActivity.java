/*
 * Hosts PhotoShareViewerFragment, hands it this activity's extras, and shows a message built from
 * the "photoShareDate" extra above it. The screen closes when data was cleared, when a non-null
 * bundle lacks the date, when the connection is lost or Wi-Fi disconnects, and when request 200
 * returns RESULT_OK, which it passes on to its own caller. Touch events are dispatched only for
 * the pointer whose id is 0.
 */
package jp.co.selletor.android.FlashAir.activity;

import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import jp.co.selletor.android.FlashAir.R;
import jp.co.selletor.android.FlashAir.fragment.PhotoShareViewerFragment;
import jp.co.selletor.android.FlashAir.manager.DiskUtility;
import jp.co.selletor.android.FlashAir.manager.FlashAirInfoManager;
import jp.co.selletor.android.FlashAir.manager.NetworkManager;

/**
 * <p>
 * フォルダを表示する
 * </P>
 */
public class PhotoShareViewActivity extends BaseActivity implements NetworkManager.WifiStateListener {
    /**
     * PhotoShareの関連のデバッグ
     **/
    private static final String TAG = PhotoShareViewActivity.class.getSimpleName();

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (DiskUtility.isDataCleared()) {
            finish();
            return;
        }

        setContentView(R.layout.activity_photoshare_view);

        Bundle extras = getIntent().getExtras();
        // With no extras at all, the date stays empty and the screen still opens. A bundle without
        // the key closes it instead.
        String photoShareDate = "";

        if (extras != null) {
            photoShareDate = extras.getString("photoShareDate");
            if (photoShareDate == null) { // Something is wrong,close
                finish();
                return;
            }
        }

        // Setup toolbar
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.photoshare);

        // PhotoShareの日付を表示
        TextView textView = (TextView) findViewById(R.id.photo_share_message);
        textView.setText(getString(R.string.photoshare_select_dir, photoShareDate));

        Fragment photoShareViewerFragment = PhotoShareViewerFragment.newInstance();
        // The fragment receives the same bundle, which may be null when the launch intent carried
        // no extras.
        photoShareViewerFragment.setArguments(extras);

        // Replace PhotoShareViewFragment to manipulate (Open, Select) PhotoShare directory
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // replace swaps out whatever fragment is in the container, and commit schedules the change
        // rather than running it at once.
        fragmentTransaction.replace(R.id.container, photoShareViewerFragment);
        fragmentTransaction.commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        NetworkManager.INSTANCE.setWifiSateListener(this);
        // The listener is registered before this check, so Wi-Fi disconnects while the screen is
        // open also close it.
        if (!FlashAirInfoManager.INSTANCE.isFlashAirConnected()) {
            finish();
        }
    }

    @Override
    public boolean dispatchTouchEvent (MotionEvent ev) {
        // Example: with one finger down its pointer id is 0, so the event is dispatched. A second
        // finger gets id 1 and returns false, so its events, and any multi-touch gesture that
        // needs them, never reach the views.
        if (ev.getPointerId(ev.getActionIndex()) == 0) {
            return super.dispatchTouchEvent(ev);
        }

        return false;
    }

    // Close this activity too when the PhotoShare setting finished successfully
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Forwards the result, so the caller of this screen also receives RESULT_OK when the
        // setting screen succeeded.
        if (requestCode == 200
                && resultCode == RESULT_OK) {
            setResult(resultCode);
            finish();
        }
    }

    @Override
    public void onWifiResumed(WifiInfo info) {
        // Don't care
    }

    @Override
    public void onWifiDisconnected() {
        finish();
    }

    @Override
    public void onWifiAuthenticationError(boolean isCancel) {
        // Don't care
    }
}
