/*
 * Checks a cold launch from the notification tray: the launcher intent carries the message's
 * fields as extras, the splash screen passes them on to the notice screen, and Back from the
 * notice lands on the main screen. The user is set up first so the splash screen has nothing else
 * to show.
 */
package jp.co.selletor.android.FlashAir.activity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import jp.co.selletor.android.FlashAir.AppHost;
import jp.co.selletor.android.FlashAir.R;
import jp.co.selletor.android.FlashAir.manager.ApplicationSettingManager;
import jp.co.selletor.android.FlashAir.manager.EnumDefinition;

@RunWith(RobolectricTestRunner.class)
public class NoticeLaunchTest {
    /**
     * The notices checked here are shown only on a phone set up in Japan, so every test runs under
     * this rule.
     */
    @Rule
    public final TestRule mJapan = AppHost.inJapan();

    /** A notice tapped in the tray while the app was closed launches the app with FCM's data as extras. */
    @Test
    public void launchCarryingNoticeOpensItThenBackGoesToMain() {
        Context context = RuntimeEnvironment.getApplication();
        // Marking a returning user who has agreed lets the splash screen skip the licence and
        // guide and hand straight over to the notice.
        AppHost.returningUser();
        ApplicationSettingManager.setAgreementUserState(context, EnumDefinition.AgreementUserState.AGREE);
        AppHost host = new AppHost();

        // FLAG_ACTIVITY_NEW_TASK together with the launcher action and category copies how the
        // tray starts the app when no task exists.
        Activity view = host.start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(context, SplashActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("google.message_id", "0:1").putExtra("google.sent_time", 1700000000000L)
                .putExtra("title", "Card").putExtra("detail_message_1", "New card").putExtra("detail_message_2", "Out now"));
        // started records every activity class launched, in order, so no other screen came up
        // between the splash and the notice.
        assertEquals(Arrays.asList(SplashActivity.class, NotificationViewActivity.class), host.started);
        assertEquals("Card", ((TextView) view.findViewById(R.id.tv_title)).getText().toString());
        // The two detail lines are joined with one newline into a single message text.
        assertEquals("New card\nOut now", ((TextView) view.findViewById(R.id.tv_message)).getText().toString());

        assertEquals(MainActivity.class, host.back().getClass());
    }
}
