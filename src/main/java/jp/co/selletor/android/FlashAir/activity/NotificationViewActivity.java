/*
 * Displays a pushed notification's title and message taken from intent extras, logging link taps
 * in either text as Firebase Analytics events. When the viewer was not opened from the
 * notification list, the trimmed text is stored through HistoryManager with its sent time, or the
 * current time if none is given. A static counter of undestroyed instances lets onBackPressed open
 * SplashActivity when this is the only viewer and ApplicationSettingManager reports that main is
 * not running. As in the list screen, paired flags make onBackgroundToForeground run only when the
 * screen returns to view, and there a false Utils.isUserInJapan triggers back navigation.
 */
package jp.co.selletor.android.FlashAir.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.sql.Timestamp;

import jp.co.selletor.android.FlashAir.R;
import jp.co.selletor.android.FlashAir.manager.ApplicationSettingManager;
import jp.co.selletor.android.FlashAir.manager.HistoryManager;
import jp.co.selletor.android.FlashAir.manager.Logger;
import jp.co.selletor.android.FlashAir.manager.TextViewClickMovement;
import jp.co.selletor.android.FlashAir.manager.Utils;
import jp.co.selletor.android.FlashAir.model.Notification;

/**
 * <p>
 * プッシュオンメッセージをみるためのビューを表示するアクティビティ表示する
 * </P>
 */
public class NotificationViewActivity extends BaseActivity implements TextViewClickMovement
        .OnTextViewClickMovementListener {
    private static final String TAG = NotificationViewActivity.class.getSimpleName();

    public static final String SENT_TIME_EXTRA = "google.sent_time";
    public static final String NOTIFICATION_KEY_EXTRA = "detail_message";
    public static final String TITLE_KEY_EXTRA = "title";
    public static final String GOOGLE_MESSAGE_ID = "google.message_id";
    public static final String MESSAGE_TITLE = "notification_title";
    public static final String MESSAGE_EXTRA = "notification_message";
    public static final String FROM_NOTIFICATION_LIST = "from_notification_list";
    private static final String IS_ACTIVITY_CREATED_BEFORE = "isActivityCreatedBefore";

    // To cautiously handle if somehow multiple activity were opened as we don't want to enter main
    // page when clicking back button twice
    private static int mCountableDisplayNotificationView = 0;

    // False when Activity is coming from the background to foreground
    // with default false value
    private boolean mIsOnCreateCalled = false;
    /**
     * Set in onStart and cleared in onResume; if onResume finds it false, the activity resumed
     * without passing through onStart.
     */
    private boolean mIsOnStartCalled = false;

    // Firebase Analytics
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        setContentView(R.layout.activity_notification_view);
        // The counter is incremented before the region check, so even the early-return path is
        // counted and later paired with the decrement in onDestroy. onBackPressed therefore sees
        // this instance included.
        mCountableDisplayNotificationView++;

        if (!Utils.isUserInJapan()) {
            // Leaves before any extras are read, so nothing is added to history. With a count of 1
            // and main not running, this goes to SplashActivity.
            NotificationViewActivity.this.onBackPressed();
            return;
        }

        if (savedInstanceState != null) // When activity is being recreated
        {
            mIsOnCreateCalled = savedInstanceState.getBoolean(IS_ACTIVITY_CREATED_BEFORE, false);
        } else { // Fresh start
            mIsOnCreateCalled = true;
        }

        // Get text data on incoming extras
        Intent incomingIntent = getIntent();
        String notificationMessage = incomingIntent.getStringExtra(MESSAGE_EXTRA);
        String notificationTitle = incomingIntent.getStringExtra(MESSAGE_TITLE);

        // Missing extras become empty strings, so the trim and setText calls below never receive
        // null.
        notificationMessage = (notificationMessage == null) ? "" : notificationMessage;
        notificationTitle = (notificationTitle == null) ? "" : notificationTitle;

        // -1 marks a missing sent time. Any value at or below zero is later replaced with the
        // current time.
        long notificationSentTime = incomingIntent.getLongExtra(SENT_TIME_EXTRA, -1);
        // The flag defaults to false when absent, so push launches are recorded; the list screen
        // passes true to avoid duplicate entries.
        boolean needsAddToList = !incomingIntent.getBooleanExtra(FROM_NOTIFICATION_LIST, false);

        if (needsAddToList) {
            notificationMessage = notificationMessage.trim();
            notificationTitle = notificationTitle.trim();

            // Example: a sent time of -1 or 0 becomes System.currentTimeMillis(), since wrapping
            // it in a Timestamp and calling getTime returns the same milliseconds. A positive sent
            // time is stored unchanged.
            long notificationSentTimeMillis = (notificationSentTime <= 0) ? new Timestamp(System
                    .currentTimeMillis()).getTime() : (notificationSentTime);
            HistoryManager.addNotification(new Notification(notificationSentTimeMillis,
                    notificationMessage, notificationTitle));
        }

        TextView textViewMessage = NotificationViewActivity.this.findViewById(R.id.tv_message);
        textViewMessage.setText(notificationMessage);
        // Both text views get a TextViewClickMovement with this activity as listener, so a link
        // tapped in either one reaches onLinkClicked.
        textViewMessage.setMovementMethod(new TextViewClickMovement(NotificationViewActivity.this,
                NotificationViewActivity.this));
        TextView textViewTitle = findViewById(R.id.tv_title);
        textViewTitle.setText(notificationTitle);
        textViewTitle.setMovementMethod(new TextViewClickMovement(NotificationViewActivity
                .this, NotificationViewActivity.this));
    }

    @Override
    protected void onStart() {
        super.onStart();
        mIsOnStartCalled = true;

        // - To prevent onBackgroundToForeground method being called before onResume on start Activity
        if (mIsOnCreateCalled) {
            mIsOnCreateCalled = false;
        } else {
            onBackgroundToForeground();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // - To prevent onBackgroundToForeground method being called before onResume if activity has
        // been already showing, but still in background
        if (mIsOnStartCalled) {
            mIsOnStartCalled = false;
        } else {
            onBackgroundToForeground();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the increment in onCreate, so the counter tracks viewer instances that have
        // not yet been destroyed.
        mCountableDisplayNotificationView--;
    }

    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);

        // Through this the new created intent extras, bundle will be inject into extras variable
        Intent newLauncherIntent = new Intent(NotificationViewActivity.this,
                NotificationViewActivity.class);
        newLauncherIntent.putExtras(newIntent);
        newLauncherIntent.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        startActivity(newLauncherIntent);
    }

    @Override
    public void onBackPressed() {
        // Example: a single viewer opened from a push while main is not running has a count of 1,
        // so SplashActivity is started and this one finished. With two stacked viewers the count
        // is 2, and back simply returns to the earlier viewer.
        if (!ApplicationSettingManager.isMainRunning() && mCountableDisplayNotificationView == 1) {
            Intent intent = new Intent(NotificationViewActivity.this, SplashActivity.class);
            startActivity(intent);
            finish();
        }

        super.onBackPressed();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves the creation flag under the same key onCreate reads when the activity is
        // recreated.
        outState.putBoolean(IS_ACTIVITY_CREATED_BEFORE, mIsOnCreateCalled);
    }

    private void onBackgroundToForeground() {
        if (!Utils.isUserInJapan()) {
            NotificationViewActivity.this.onBackPressed();
        }
    }

    @Override
    public void onLinkClicked(String text, TextViewClickMovement.LinkType type, View view) {

        // The tapped link text is turned into an event name by Utils and logged with no
        // parameters.
        String eventName = Utils.convertUrlToFirebaseAnalyticEventName(text);

        mFirebaseAnalytics.logEvent(eventName, null);

        Logger.d(TAG, "Link text: " + text + "\nEvent name: " + eventName);
    }
}
