/*
 * A returning user who launches with no card network joined lands on the main screen's
 * DisconnectFragment.
 */
package jp.co.selletor.android.FlashAir.activity;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import jp.co.selletor.android.FlashAir.AppHost;
import jp.co.selletor.android.FlashAir.fragment.DisconnectFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Kept apart from MainActivityTest: the card's connection state lives in singletons for the whole
 * run of a test class.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityDisconnectTest {

    @Test
    public void withoutCardShowsDisconnectPage() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Marked as a returning user before the launch, so the launcher goes to the main screen
        // and not to the licence.
        AppHost.returningUser();

        MainActivity main = (MainActivity) new AppHost().launch();
        assertTrue(main.getCurrentFragment() instanceof DisconnectFragment);
    }
}
