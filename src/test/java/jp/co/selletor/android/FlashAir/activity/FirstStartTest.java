/*
 * Covers three first starts that end without a joined card. Choosing to use the app without a
 * connection opens the main screen unconnected, and the next launch then goes through
 * SplashActivity straight to MainActivity. A wrong password leaves the walkthrough offering the
 * networks again, with no app failure dialog and no main screen. A Japanese locale and time zone
 * put an agreement screen, whose buttons unlock only at the end of its text, before a four-page
 * walkthrough.
 */
package jp.co.selletor.android.FlashAir.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.ScrollView;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import jp.co.selletor.android.FlashAir.R;
import jp.co.selletor.android.FlashAir.manager.FlashAirInfoManager;
import jp.co.selletor.android.FlashAir.manager.NetworkManager;

/** The first start without joining the card. */
@RunWith(RobolectricTestRunner.class)
public class FirstStartTest extends FirstStartSteps {

    @Test
    public void useWithoutConnectionOpensTheMainScreenUnconnectedAndTheNextStartGoesStraightThere() {
        toLastPage();
        // The selection dialog's negative button is the way to go on without a connection, as the
        // useWithoutConnection extra checked below shows.
        dialog("wifiSelectionDialog").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Activity main = mHost.settle();
        assertEquals(MainActivity.class, main.getClass());
        assertTrue(main.getIntent().getBooleanExtra("useWithoutConnection", false));
        assertFalse(FlashAirInfoManager.INSTANCE.isFlashAirConnected());

        // The count before the second launch lets the subList hold only the activities that launch
        // started.
        int before = mHost.started.size();
        assertEquals(MainActivity.class, mHost.launch().getClass());
        assertEquals(List.of(SplashActivity.class, MainActivity.class),
                mHost.started.subList(before, mHost.started.size()));
    }

    @Test
    public void aWrongPasswordJoinsNothingAndTheCardsAreOfferedAgain() {
        toLastPage();
        join("wrong-password");

        // Android's own prompt told of the failure; back on the walkthrough the app scans again.
        assertEquals(WalkThroughActivity.class, mHost.top().getClass());
        assertTrue(dialog("wifiSelectionDialog").isShowing());
        // The app shows no dialog of its own for the failure.
        assertNull(((FragmentActivity) mHost.top()).getSupportFragmentManager().findFragmentByTag("connectionFailedDialog"));
        assertNull(NetworkManager.INSTANCE.getConnectedWifiInfo());
        // The main screen was never started at any point in the test.
        assertFalse(mHost.started.contains(MainActivity.class));
    }

    @Test
    public void inJapanTheAgreementComesBetweenTheLicenceAndTheWalkThrough() {
        TimeZone zone = TimeZone.getDefault();
        Locale locale = Locale.getDefault();
        // Both defaults are JVM-wide, so they are put back in finally even when an assertion
        // fails; otherwise later tests in the same JVM would run as in Japan.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        Locale.setDefault(Locale.JAPAN);
        try {
            mHost.launch().findViewById(R.id.btn_accept_license).performClick();
            Activity agreement = mHost.settle();
            assertEquals(AgreementScreen.class, agreement.getClass());
            // Both buttons stay disabled until the text has been scrolled to its end.
            assertFalse(agreement.findViewById(R.id.button_agree).isEnabled());
            assertFalse(agreement.findViewById(R.id.button_disagree).isEnabled());

            ScrollView scroll = agreement.findViewById(R.id.scroll_view_agreement_message);
            // The bottom of the scroll view's only child is the full content height, so this
            // scrolls to the very end.
            scroll.scrollTo(0, scroll.getChildAt(0).getBottom());
            // Robolectric draws no frames; a phone's next frame reports the scroll to the listeners.
            ReflectionHelpers.callInstanceMethod(scroll.getViewTreeObserver(), "dispatchOnScrollChanged");
            assertTrue(agreement.findViewById(R.id.button_agree).isEnabled());
            assertTrue(agreement.findViewById(R.id.button_disagree).isEnabled());

            agreement.findViewById(R.id.button_agree).performClick();
            Activity walk = mHost.settle();
            assertEquals(WalkThroughActivity.class, walk.getClass());
            // After the agreement the walkthrough has four pages.
            assertEquals(4, ((ViewPager) walk.findViewById(R.id.pager)).getAdapter().getCount());
        } finally {
            TimeZone.setDefault(zone);
            Locale.setDefault(locale);
        }
    }
}
