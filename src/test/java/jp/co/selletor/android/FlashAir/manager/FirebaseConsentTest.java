/*
 * Checks that launching the app for a user in Japan, set by AppHost.inJapan, whose agreement is
 * DISAGREE turns off Firebase messaging auto-init and Analytics collection.
 */
package jp.co.selletor.android.FlashAir.manager;

import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


import jp.co.selletor.android.FlashAir.AppHost;

@RunWith(RobolectricTestRunner.class)
public class FirebaseConsentTest {
    @Rule
    public final TestRule mJapan = AppHost.inJapan();

    @Test
    public void userInJapanWhoDisagreedHasPushAndAnalyticsOff() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        ApplicationSettingManager.setAgreementUserState(context, EnumDefinition.AgreementUserState.DISAGREE);

        new AppHost().launch();

        assertFalse(FirebaseMessaging.getInstance().isAutoInitEnabled());
        // Analytics stores the switch from its own worker thread.
        SharedPreferences measurement = context.getSharedPreferences("com.google.android.gms.measurement.prefs", 0);
        // Waits up to 100 rounds of 100 ms for the key; the getBoolean default true makes a key
        // that never appears fail.
        for (int i = 0; i < 100 && !measurement.contains("measurement_enabled"); i++) {
            Thread.sleep(100);
        }
        assertFalse(measurement.getBoolean("measurement_enabled", true));
    }
}
