/*
 * Follows a push message from FAFireBaseMessagingService to the posted notification, the screen
 * its PendingIntent opens, and the notification list reached from settings. The rule puts the
 * device in Japan and the @Before marks the user as returning and agreed; the test then launches
 * the main screen, delivers two messages built by push, opens each and goes back, and checks that
 * the list holds both, newest first. push fills a Bundle with FCM's notification keys plus the
 * app's data keys and finds the posted notification by its title.
 */
package jp.co.selletor.android.FlashAir.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.selletor.android.FlashAir.AppHost;
import jp.co.selletor.android.FlashAir.R;
import jp.co.selletor.android.FlashAir.activity.MainActivity;
import jp.co.selletor.android.FlashAir.activity.NotificationListActivity;
import jp.co.selletor.android.FlashAir.activity.NotificationViewActivity;
import jp.co.selletor.android.FlashAir.activity.SettingActivity;
import jp.co.selletor.android.FlashAir.manager.ApplicationSettingManager;
import jp.co.selletor.android.FlashAir.manager.EnumDefinition;

@RunWith(RobolectricTestRunner.class)
public class PushNoticeTest {
    @Rule
    public final TestRule mJapan = AppHost.inJapan();
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Before
    public void userInJapanWhoAgreed() {
        AppHost.returningUser();
        // AGREE here, against DISAGREE in FirebaseConsentTest, where messaging ends up off.
        ApplicationSettingManager.setAgreementUserState(mContext, EnumDefinition.AgreementUserState.AGREE);
    }

    @Test
    public void pushNoticeIsPostedShownStoredAndListedNewestFirst() {
        AppHost host = new AppHost();
        assertEquals(MainActivity.class, host.launch().getClass());

        Notification posted = push("Firmware", 1700000000000L, "See https://example.com/fw");
        assertEquals("Firmware", shadowOf(posted).getContentTitle());
        // The notification's title and text come from gcm.n.title and gcm.n.body; the screen's
        // title and lines come from the data keys.
        assertEquals("Firmware body", shadowOf(posted).getContentText());
        assertTrue(shadowOf(posted.contentIntent).isImmutable());

        // getSavedIntent is the intent the PendingIntent wraps; starting it is what tapping the
        // notification does.
        Activity view = host.start(shadowOf(posted.contentIntent).getSavedIntent());
        assertEquals(NotificationViewActivity.class, view.getClass());
        assertEquals("Firmware title", ((TextView) view.findViewById(R.id.tv_title)).getText().toString());
        // detail_message_1 and detail_message_2 are joined with a newline.
        assertEquals("Firmware 1\nSee https://example.com/fw",
                ((TextView) view.findViewById(R.id.tv_message)).getText().toString());
        assertEquals(MainActivity.class, host.back().getClass());

        // Sent 600000 ms after the first, so it is the newer one.
        host.start(shadowOf(push("Card", 1700000600000L, "Update").contentIntent).getSavedIntent());
        host.back();

        shadowOf(host.top()).clickMenuItem(R.id.action_settings);
        SettingActivity settings = (SettingActivity) host.settle();
        ((PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(android.R.id.content))
                .findPreference("setting_notification").performClick();
        RecyclerView list = host.settle().findViewById(R.id.message_list);
        assertEquals(NotificationListActivity.class, host.top().getClass());
        assertEquals(2, list.getAdapter().getItemCount());
        // The later sent time comes first in the list.
        assertEquals("Card title", title(list, 0));
        assertEquals("Firmware title", title(list, 1));
    }

    /** Hands FCM's message to the service as FCM would and returns the notification it posted. */
    private Notification push(String name, long sentTime, String line2) {
        Bundle fcm = new Bundle();
        // The message id is built from the sent time, so the two pushes get different ids.
        fcm.putString("google.message_id", "0:" + sentTime);
        fcm.putLong("google.sent_time", sentTime);
        fcm.putString("gcm.n.e", "1");
        fcm.putString("gcm.n.title", name);
        fcm.putString("gcm.n.body", name + " body");
        fcm.putString("title", name + " title");
        fcm.putString("detail_message_1", name + " 1");
        fcm.putString("detail_message_2", line2);
        // setupService creates the service through its lifecycle, so onMessageReceived runs on a
        // created service.
        Robolectric.setupService(FAFireBaseMessagingService.class).onMessageReceived(new RemoteMessage(fcm));
        NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Each push adds a notification, so the one wanted is picked by title instead of taking
        // the last one.
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            if (name.equals(shadowOf(notification).getContentTitle())) {
                return notification;
            }
        }
        // Fails the test if nothing with that title was posted.
        throw new AssertionError("no notification " + name);
    }

    private static String title(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition is null for rows not yet laid out, which the settle
        // before this call prevents.
        TextView title = list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.message_title);
        return title.getText().toString();
    }
}
