/*
 * Tracks whether the activity is paused: the flag is cleared before resuming and set before
 * pausing. Every resume also re-subscribes to a Firebase topic by default language.
 */
package jp.co.selletor.android.FlashAir.activity;

import androidx.appcompat.app.AppCompatActivity;

import jp.co.selletor.android.FlashAir.manager.FirebaseUtils;

public class BaseActivity extends AppCompatActivity{

    protected boolean mIsOnPauseState = false;
    @Override
    protected void onResume() {
        mIsOnPauseState = false;
        super.onResume();
        FirebaseUtils.subscribeTopicByDefaultLanguage(this);
    }

    @Override
    protected void onPause() {
        mIsOnPauseState = true;
        super.onPause();
    }

    public boolean isOnPauseState() {
        return mIsOnPauseState;
    }
}
