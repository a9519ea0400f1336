/*
 * Registers the app object as a process-wide singleton and manages Firebase push and analytics
 * according to the user's agreement state. onCreate stores the instance, observes the process
 * lifecycle and, on Android 8 to 12, creates the notification channel; on 13 and later only
 * setNotificationChannel creates it. At process creation Firebase is disabled unless there is an
 * agreement state, the user is in Japan and the state is not a disagreement. Each later return to
 * the foreground and each Wi-Fi resume re-checks the state and, when allowed, enables Firebase and
 * starts a background internet check that subscribes to topics. Going to the background cancels
 * thumbnail work.
 */
package jp.co.selletor.android.FlashAir;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.os.AsyncTask;
import android.os.Build;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import jp.co.selletor.android.FlashAir.manager.ApplicationSettingManager;
import jp.co.selletor.android.FlashAir.manager.EnumDefinition;
import jp.co.selletor.android.FlashAir.manager.FirebaseUtils;
import jp.co.selletor.android.FlashAir.manager.NetworkManager;
import jp.co.selletor.android.FlashAir.manager.ResourceProxy;
import jp.co.selletor.android.FlashAir.manager.Utils;

public class FlashAirApplication extends Application implements LifecycleObserver, NetworkManager.WifiStateListener {
    private static final String TAG = FlashAirApplication.class.getSimpleName();

    /**
     * Assigned in onCreate, so getAppContext throws a NullPointerException if called before that.
     */
    private static FlashAirApplication mSingleton;

    /**
     * Keeps the last subscription task so a new one is not started while it is still running.
     */
    SubscribeNotificationTopicAsyncTask mSubscribeNotificationTopicAsyncTask;

    /**
     * Set by the process ON_CREATE event and cleared by the first ON_START, so that first start
     * does not repeat the launch-time Firebase check.
     */
    private boolean mIsOnCreateCalled = false;
    
    public static FlashAirApplication getInstance() {
        return mSingleton;
    }

    public static Context getAppContext() {
        return mSingleton.getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before mSingleton is assigned; when resources are null the process is killed
        // instead of continuing.
        checkAppReplacingState();

        mSingleton = this;

        // set application observer
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

        // From Android 13 on, the notification channel is created through setNotificationChannel()
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager == null) {
                    // The lifecycle observer is already registered at this point, so this early
                    // return skips only the channel creation.
                    return;
                }

                NotificationChannel channel = notificationManager.getNotificationChannel(getString(R.string.firebase_notification_channel_id));
                // A channel with this id is created only when none exists yet.
                if (channel == null) {
                    CharSequence name = getString(R.string.firebase_notification_channel_name); // Channel -> name
                    int importance = NotificationManager.IMPORTANCE_DEFAULT;
                    channel = new NotificationChannel(getString(R.string.firebase_notification_channel_id), name, importance);

                    notificationManager.createNotificationChannel(channel);
                }
            }
        }
    }

    /**
     * Same channel creation as in onCreate but with no upper SDK bound; on Android 13 and later
     * this is the only code here that creates the channel.
     */
    public void setNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager == null) {
                return;
            }

            NotificationChannel channel = notificationManager.getNotificationChannel(getString(R.string.firebase_notification_channel_id));
            if (channel == null) {
                CharSequence name = getString(R.string.firebase_notification_channel_name); // Channel -> name
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                channel = new NotificationChannel(getString(R.string.firebase_notification_channel_id), name, importance);

                notificationManager.createNotificationChannel(channel);
            }
        }
    }
    /**
     * The event is triggered as soon as the application process is started, not as a result of a configuration change such as rotation.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    private void onAppCreate() {
        mIsOnCreateCalled = true;
        
        EnumDefinition.AgreementUserState state = ApplicationSettingManager.getAgreementUserState(getAppContext());
        // A null state is treated as not agreed here, whereas
        // onNetworkStateChangeOrBackToForeground leaves Firebase untouched when the state is null.
        if (state == null || !Utils.isUserInJapan() || EnumDefinition.AgreementUserState.isDisagree(state)) {
            FirebaseUtils.disableFirebasePushAndAnalytic(null);
        }
    }

    /**
     * The event is triggered when application is in foreground.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    private void onMoveToForeground() {
        // The first start right after process creation is skipped,
        // so onNetworkStateChangeOrBackToForeground() only runs on a return to foreground.
        if (mIsOnCreateCalled) {
            mIsOnCreateCalled = false;
            return;
        }

        onNetworkStateChangeOrBackToForeground();
    }

    /**
     * The event is triggered when application is in background.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    private void onMoveToBackground() {
        // Triggered on the process ON_PAUSE event, so pending thumbnail work is cancelled as soon
        // as the app leaves the foreground.
        ResourceProxy.cancelThumbnails();
    }

    /**
     * Kills the process when resources are not available.
     */
    private void checkAppReplacingState() {
        if (getResources() == null) {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    @Override
    public void onWifiResumed(WifiInfo wifiInfo) {
        // A Wi-Fi resume takes the same path as a return to the foreground; wifiInfo itself is not
        // used.
        onNetworkStateChangeOrBackToForeground();
    }

    @Override
    public void onWifiDisconnected() {
    }

    @Override
    public void onWifiAuthenticationError(boolean isAutoChangeThisNetwork) {
    }

    /**
     * If the user is in Japan and state is not disagree, this will enable firebase and subscribe topics again.
     * Otherwise firebase is disabled.
     */
    private void onNetworkStateChangeOrBackToForeground() {
        EnumDefinition.AgreementUserState state = ApplicationSettingManager.getAgreementUserState(getAppContext());
        // With no stored agreement state, Firebase is neither enabled nor disabled and keeps its
        // previous setting.
        if (state != null) {
            if (Utils.isUserInJapan() && !EnumDefinition.AgreementUserState.isDisagree(state)) {
                FirebaseUtils.enableFirebasePushAndAnalytic();

                // A new task replaces the old one only if there is none yet or the old one is not
                // RUNNING (PENDING or FINISHED), so repeated Wi-Fi and foreground events do not
                // run the check in parallel.
                if (mSubscribeNotificationTopicAsyncTask == null || mSubscribeNotificationTopicAsyncTask.getStatus() != AsyncTask.Status.RUNNING) {
                    mSubscribeNotificationTopicAsyncTask = new SubscribeNotificationTopicAsyncTask();
                    mSubscribeNotificationTopicAsyncTask.execute();
                }
            } else {
                FirebaseUtils.disableFirebasePushAndAnalytic(null);
            }
        }
    }

    /**
     * This class will subscribe notification topics on background thread.
     */
    private static class SubscribeNotificationTopicAsyncTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... voids) {
            // The connectivity check runs on the worker thread, and its result is passed to
            // onPostExecute on the main thread.
            return NetworkManager.INSTANCE.isInternetAvailable(false);
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);

            // Topics are subscribed only when the internet check returned true; otherwise nothing
            // is retried until the next trigger.
            if (aBoolean) {
                // Subscribe all notification topics
                FirebaseUtils.subscribeTopics();
            }
        }
    }
}
