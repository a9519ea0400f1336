/*
 * Receives Firebase Cloud Messaging callbacks. When a new registration token arrives, it stores
 * the token and then either subscribes to topics or turns off push and analytics, depending on the
 * stored agreement state and the user's location. For each incoming message with a notification
 * payload, it builds and posts a system notification. Tapping that notification opens
 * NotificationViewActivity, carrying the sent time, the joined detail lines and the data title as
 * extras. No state is kept between callbacks; every setting is read through the application
 * context.
 */
package jp.co.selletor.android.FlashAir.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import jp.co.selletor.android.FlashAir.FlashAirApplication;
import jp.co.selletor.android.FlashAir.R;
import jp.co.selletor.android.FlashAir.activity.NotificationViewActivity;
import jp.co.selletor.android.FlashAir.manager.ApplicationSettingManager;
import jp.co.selletor.android.FlashAir.manager.EnumDefinition;
import jp.co.selletor.android.FlashAir.manager.FirebaseUtils;
import jp.co.selletor.android.FlashAir.manager.Logger;
import jp.co.selletor.android.FlashAir.manager.Utils;

public class FAFireBaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = FAFireBaseMessagingService.class.getSimpleName();

    @Override
    public void onNewToken(String token) {
        Logger.d(TAG, "onNewToken() - " + token);
        // The token is handed to FirebaseUtils first, whichever branch below then runs.
        FirebaseUtils.setToken(token);
        // check if japanese user agrees with gdpr or not
        boolean isFirstLaunch = ApplicationSettingManager.isDisplayedEULA(FlashAirApplication.getAppContext());
        EnumDefinition.AgreementUserState userGdprStatus = ApplicationSettingManager.getAgreementUserState(FlashAirApplication.getAppContext());
        // All four conditions must hold: the EULA-displayed flag is set, Utils reports the user is
        // in Japan, an agreement state is stored, and that state counts as agreed. A null state
        // short-circuits before isAgree and falls to the else branch.
        if (isFirstLaunch && Utils.isUserInJapan() && userGdprStatus != null
                && EnumDefinition.AgreementUserState.isAgree(userGdprStatus)) {
            // so will try to subscribe to FCM topic for category notification
            FirebaseUtils.subscribeTopics();
        } else {
            // Any failed condition goes here, including a missing agreement state; null is passed
            // as the argument.
            FirebaseUtils.disableFirebasePushAndAnalytic(null);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Data-only messages, which carry no notification part, produce no notification at all.
        if (remoteMessage.getNotification() != null) {
            sendNotification(remoteMessage);
        }
    }

    private void sendNotification(RemoteMessage remoteMessage) throws AssertionError {
        RemoteMessage.Notification notification = remoteMessage.getNotification();

        String message = getMessageData(remoteMessage);
        String title = getMessageTitle(remoteMessage);
        String shortDescNotif = getShortDescNotif(notification);
        // The millisecond clock is truncated to int. It serves as both the notification ID and the
        // PendingIntent request code below, so successive notifications neither replace each other
        // nor share one PendingIntent's extras.
        int notifyID = (int) System.currentTimeMillis();  // Store ID as time of system to be different every time
        String notifyTitle = notification.getTitle();
        // The visible title falls back to a string resource when the payload title is null or
        // empty. The title put into the extras comes from the data map instead and has no
        // fallback.
        if (notifyTitle == null || notifyTitle.isEmpty()) {
            notifyTitle = FlashAirApplication.getInstance().getString(R.string.notification_title);
        }

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // The channel ID comes from a string resource, so on Android 8 and later a channel with
        // that ID must already exist for the notification to appear.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(FlashAirApplication.getAppContext(),
                FlashAirApplication.getInstance().getString(R.string.firebase_notification_channel_id))
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(notifyTitle)
                .setContentText(shortDescNotif)
                .setAutoCancel(true)
                .setColor(ContextCompat.getColor(FlashAirApplication.getAppContext(), R.color.notification_color));

        // Sound is set only when the payload names a non-empty sound. Even then, the named sound
        // itself is not used; the device's default notification tone is played instead.
        if (isNotificationHasSound(notification) && defaultSoundUri != null) {
            builder.setSound(defaultSoundUri);
        }

        Intent intent = new Intent(FlashAirApplication.getAppContext(), NotificationViewActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Bundle bundle = new Bundle();
        // These extras are what the opened activity receives. The message may be null when the
        // data has no detail_message_1 key.
        bundle.putLong("google.sent_time", remoteMessage.getSentTime());
        bundle.putString("notification_message", message);
        bundle.putString("notification_title", title);
        intent.putExtras(bundle);

        // FLAG_IMMUTABLE is added from API 23, where it first exists. Apps targeting Android 12 or
        // later must pass a mutability flag or getActivity throws.
        int notifyFlag = PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            notifyFlag |= PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(FlashAirApplication.getAppContext(), notifyID, intent, notifyFlag);

        builder.setContentIntent(pendingIntent);
        NotificationManager notificationManager =
                (NotificationManager) FlashAirApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // If getSystemService returns null, the notification is dropped without any error.
        if (notificationManager != null) {
            notificationManager.notify(notifyID, builder.build());
        }
    }

    private boolean isNotificationHasSound(RemoteMessage.Notification notification) {
        String sound = notification.getSound();
        return (sound != null && !sound.equals(""));
    }

    private String getMessageData(RemoteMessage remoteMessage) {
        Map<String, String> mapData = remoteMessage.getData();
        // Lines come from consecutive keys detail_message_1, detail_message_2 and so on, joined
        // with newlines, and reading stops at the first missing index. For example, keys 1, 2 and
        // 4 give "line1\nline2" and key 4 is ignored. Without key 1 the result is null, even if
        // later keys exist.
        String message = mapData.get("detail_message_" + "1");
        if (message != null) {
            int index = 2;
            while (mapData.get("detail_message_" + index) != null) {
                message += "\n" + (mapData.get("detail_message_" + index));
                index++;
            }
        }

        return message;
    }

    private String getMessageTitle(RemoteMessage remoteMessage) {
        Map<String, String> mapData = remoteMessage.getData();
        String title = null;
        if (mapData != null) {
            title = mapData.get("title");
        }

        return title;
    }

    private String getShortDescNotif(RemoteMessage.Notification notification) {
        // The body becomes the collapsed content text of the notification and may be null.
        return notification.getBody();
    }
}
