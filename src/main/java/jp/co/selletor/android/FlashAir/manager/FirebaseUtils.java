/*
 * Wraps Firebase messaging and analytics for the app. It subscribes to fixed topics, switches push
 * and analytics collection off or on, works out a language-based topic name, and logs firmware
 * upgrade events. Disabling deletes the instance ID on a worker thread and reports back through
 * FirebaseManagerCallBack. Firmware logging relies on ApplicationSettingManager to remember the
 * last firmware seen for each master code.
 */
package jp.co.selletor.android.FlashAir.manager;

import android.content.Context;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.co.selletor.android.FlashAir.FlashAirApplication;

public class FirebaseUtils {

    private static final String TAG = FirebaseUtils.class.getSimpleName();

    private static String mToken;

    public interface FirebaseManagerCallBack {
        void onDisableFirebasePushAndAnalyticComplete();
    }

    public static void setToken(String token) {
        mToken = token;
    }

    /**
     * Result is the hyphenated locale (for example "ja-JP" from ja_JP) when getDefaultTopicName
     * returns a value, otherwise just the language ("ja"); userCountry stays null unless the full
     * locale string is in the supported list.
     */
    private static String getDefaultLangFollowTopicFormat() {
        Locale userLocale = Utils.getLocaleForLocation();
        Locale defaultLocale = new Locale(userLocale.getLanguage(), userLocale.getCountry());
        String userCountry = null;
        List<String> supportedList = Arrays.asList(Constant.SUPPORTED_FIREBASE_LANGUAGES_CODE);
        if (supportedList.contains(defaultLocale.toString())) {
            userCountry = defaultLocale.getDisplayCountry(Locale.ENGLISH);
        }
        String defaultTopic;
        // get default language
        String firstLevelTopicDefault = getDefaultTopicName(userCountry);
        if (firstLevelTopicDefault != null) {
            // first level is supported topic
            defaultTopic = defaultLocale.toString().replace("_", "-");
        } else {
            // first level is not supported topic, use language only
            defaultTopic = defaultLocale.getLanguage();
        }
        return defaultTopic;
    }

    /**
     * Builds a map from each supported code, with underscores turned into hyphens, to the topic at
     * the same index of the parallel topic array, so that array must be at least as long as the
     * code array.
     */
    private static String getDefaultTopicName(String topicName) {
        Map<String, String> firstLevelTopic = new HashMap<String, String>();
        for (int i = 0; i < Constant.SUPPORTED_FIREBASE_LANGUAGES_CODE.length; i++) {
            String[] topics = Constant.SUPPORTED_FIREBASE_TOPIC_FLOW_LANGUAGES;
            String codeTopic = Constant.SUPPORTED_FIREBASE_LANGUAGES_CODE[i].replace("_", "-");
            firstLevelTopic.put(codeTopic, topics[i]);
        }
        // Locale.ENGLISH.getLanguage() is "en", so the fallback is the topic stored under the "en"
        // key, or null if no such key exists.
        String keyDefaultTopic = Locale.ENGLISH.getLanguage();
        String defaultTopic = firstLevelTopic.get(keyDefaultTopic);

        // An unknown or null topicName also falls back to the English entry.
        if (firstLevelTopic.isEmpty() || firstLevelTopic.get(topicName) == null)
            return defaultTopic;
        return firstLevelTopic.get(topicName);
    }

    /**
     * The three subscriptions run asynchronously and independently; onComplete fires on both
     * success and failure, and here it only logs.
     */
    public static void subscribeTopics() {
        final String topic_release_renew = "FlashAir_Japan";
        final String topic_all_android = "FlashAir_Japan_Android";
        final String topic_test = "FlashAir_Test_v432";
        FirebaseMessaging.getInstance().subscribeToTopic(topic_release_renew).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                Logger.d(TAG, "Complete subscribe To Topic: " + topic_release_renew);
            }
        });
        FirebaseMessaging.getInstance().subscribeToTopic(topic_all_android).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                Logger.d(TAG, "Complete subscribe To Topic: " + topic_all_android);
            }
        });
        FirebaseMessaging.getInstance().subscribeToTopic(topic_test).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                Logger.d(TAG, "Complete subscribe To Topic: " + topic_test);
            }
        });
    }

    public static void subscribeTopicByDefaultLanguage(Context context) {
    }

    /**
     * Auto-init and analytics are turned off at once on the calling thread; deleteInstanceId
     * blocks on network I/O, so it runs on a new thread.
     */
    public static void disableFirebasePushAndAnalytic(final FirebaseManagerCallBack callBack) {

        FirebaseMessaging.getInstance().setAutoInitEnabled(false);
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(FlashAirApplication.getAppContext());
        firebaseAnalytics.setAnalyticsCollectionEnabled(false);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    FirebaseInstanceId.getInstance().deleteInstanceId();
                } catch (IOException e) {
                    Logger.d(TAG, "delete iid exception: " + e.toString());
                } finally {
                    // Runs in finally, so the callback fires after success or an IOException, on
                    // the worker thread rather than the caller's.
                    if (callBack != null) {
                        callBack.onDisableFirebasePushAndAnalyticComplete();
                    }
                }
            }
        }).start();
    }

    /**
     * Only the two flags are switched back on; the instance ID deleted by
     * disableFirebasePushAndAnalytic is not recreated here.
     */
    public static void enableFirebasePushAndAnalytic() {

        FirebaseMessaging.getInstance().setAutoInitEnabled(true);
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(FlashAirApplication.getAppContext());
        firebaseAnalytics.setAnalyticsCollectionEnabled(true);
    }

    public static void logFirmwareEvent(Context appContext, String currentMasterCode, String newFirmware) {
        // Events are logged only for users in Japan; everyone else returns before the saved
        // version is read or written.
        if (!Utils.isUserInJapan()) {
            return;
        }
        String currentFirmware = ApplicationSettingManager.getSavedFirmWareVersion(appContext, currentMasterCode);
        String name = null;
        // First firmware seen for this master code: the event name is built from the new firmware
        // alone.
        if (currentFirmware == null) {
            name = Utils.convertStringToFirebaseAnalyticEventName(newFirmware, false);
        } else {
            // log only when the card version went up
            int currentCardVersion = Utils.getCardVersionFromFirmwareInfo(currentFirmware);

            int latestCardVersion = Utils.getCardVersionFromFirmwareInfo(newFirmware);
            // Example: saved card version 3 and new version 4 give "<old>_<new>"; an equal or
            // lower version leaves name null, so nothing is logged or saved.
            if (currentCardVersion < latestCardVersion) {
                name = Utils.convertStringToFirebaseAnalyticEventName(currentFirmware, false) + "_"
                        + Utils.convertStringToFirebaseAnalyticEventName(newFirmware, false);
            }
        }
        if (name != null) {
            // Firebase restricts event name length and characters, so the combined name goes
            // through this helper before logging.
            name = Utils.subStringToFirebaseAnalyticEventName(name);

            FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(appContext);
            analytics.logEvent(name, null);
            // The stored version changes only when an event was logged, so after a downgrade the
            // older saved value stays.
            ApplicationSettingManager.setSavedFirmWareVersion(appContext, currentMasterCode, newFirmware);
        }
    }
}
