/*
 * Drives the first start from the launcher to the connecting page, then joins the card with the
 * password it was put in range with. It checks that the main screen opens flagged as connected and
 * that FlashAirInfoManager reports the card connected.
 */
package jp.co.selletor.android.FlashAir.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.selletor.android.FlashAir.manager.FlashAirInfoManager;

/** The first start joining the card chosen among the networks found. */
@RunWith(RobolectricTestRunner.class)
public class FirstStartJoinTest extends FirstStartSteps {

    @Test
    public void joinsTheCardChosenAmongOthersAndOpensTheMainScreenConnected() {
        toLastPage();
        // This is the password setUp gives CARD, so the join succeeds.
        join("12345678");

        Activity main = mHost.top();
        assertEquals(MainActivity.class, main.getClass());
        assertTrue(main.getIntent().getBooleanExtra("isConnect", false));
        assertTrue(FlashAirInfoManager.INSTANCE.isFlashAirConnected());
    }
}
