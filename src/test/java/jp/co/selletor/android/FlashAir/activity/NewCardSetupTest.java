/*
 * Walks a first start with an uncoded card from the guide pages through the setup screen and
 * checks that the app comes back joined to the network it just configured. The steps toLastPage,
 * join, mHost and CARD_BSSID come from FirstStartSteps. The order matters: the card's master code
 * is cleared first, then the guide and join run, then the typed network is saved.
 */
package jp.co.selletor.android.FlashAir.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;

import jp.co.selletor.android.FlashAir.CardWifi;
import jp.co.selletor.android.FlashAir.R;
import jp.co.selletor.android.FlashAir.access.FlashAirUtils;
import jp.co.selletor.android.FlashAir.manager.FlashAirInfoManager;

/** The first start with a card that has never been set up. */
@RunWith(RobolectricTestRunner.class)
public class NewCardSetupTest extends FirstStartSteps {

    @Test
    public void aNewCardIsSetUpWithANewNetworkAndComesBackConnected() throws Exception {
        // A card as shipped has no master code: the stand-in's own settings request clears it.
        try (InputStream in = new URL("http://flashair/config.cgi?MASTERCODE=020000c0ffee&CLEARCODE=1").openStream()) {
            // Reading the whole body and comparing it with SUCCESS stops the test here if the card
            // kept its code, instead of failing later in the setup screens.
            assertEquals("SUCCESS", new String(in.readAllBytes()));
        }
        toLastPage();
        // The card has to be joined before the setup screen can appear, because that screen is
        // where the test expects to land.
        join("12345678");

        Activity setup = mHost.top();
        assertEquals(SetupActivity.class, setup.getClass());
        ((EditText) setup.findViewById(R.id.ssid_editText)).setText("my-card");
        ((EditText) setup.findViewById(R.id.password_editText)).setText("my-secret");
        // Pressing OK with both fields filled moves to the waiting screen, which settle reads as
        // the new top activity.
        setup.findViewById(R.id.button_config_ok).performClick();
        assertEquals(SetupWaitingActivity.class, mHost.settle().getClass());

        // The card comes back up with its new network, which the phone is asked to join.
        CardWifi.inRange("my-card", CARD_BSSID, "my-secret");
        // The app's request to join the card's new network is answered by CardWifi::answerRequests
        // before the top activity is taken.
        Activity main = mHost.systemWindow(CardWifi::answerRequests);
        assertEquals(MainActivity.class, main.getClass());
        assertTrue(FlashAirInfoManager.INSTANCE.isFlashAirConnected());
        // Both values read back are exactly the ones typed, so the setup saved what the user
        // entered.
        assertEquals("my-card", FlashAirUtils.getSSID());
        assertEquals("my-secret", FlashAirUtils.getNetworkPassword());
    }
}
