/*
 * Shared setup and steps for the first-start tests. setUp starts a CardStandIn on a temporary
 * folder that holds a DCIM directory, turns location on and puts three networks in range.
 * toLastPage then join take the app through the licence, the walkthrough and the choice of
 * network. join must come after toLastPage, because it reads the selection dialog shown on the
 * last page once permissions are answered. dialog and find look up fragments by tag and views by
 * type on whatever activity is on top.
 */
package jp.co.selletor.android.FlashAir.activity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import jp.co.selletor.android.FlashAir.AppHost;
import jp.co.selletor.android.FlashAir.CardWifi;
import jp.co.selletor.android.FlashAir.R;
import standin.CardStandIn;

/**
 * A new user's phone with location on, the card stand-in and two other cards' networks in range;
 * the steps of the first start. The app's singletons outlive a test within its class (one JVM per
 * class), so each test class that joins the card holds only that test.
 */
public abstract class FirstStartSteps {
    /**
     * join expects this name at list position 1.
     */
    static final String CARD = "card-standin";
    static final String CARD_BSSID = "00:0b:5d:c0:ff:ee";

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private CardStandIn mCard;
    AppHost mHost;

    @Before
    public void setUp() throws Exception {
        // DCIM is made before the card starts, so the folder the card is given already holds it.
        new File(mFolder.getRoot(), "DCIM").mkdir();
        mCard = new CardStandIn(mFolder.getRoot(), 80);
        mCard.start();
        // Set before any activity is launched, so the app finds location on from its first check.
        Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        CardWifi.inRange("other-card-1", "e8:e0:b7:00:00:01", "aaaaaaaa");
        // The card is added second of three, matching the three entries join expects, with CARD at
        // index 1.
        CardWifi.inRange(CARD, CARD_BSSID, "12345678");
        CardWifi.inRange("other-card-2", "b8:6b:23:00:00:02", "bbbbbbbb");
        mHost = new AppHost();
    }

    @After
    public void tearDown() {
        mCard.stop();
    }

    /** From the launcher: accepts the licence, swipes to the connecting page, allows location. */
    void toLastPage() {
        Activity licence = mHost.launch();
        assertEquals(FlashAirLicenseActivity.class, licence.getClass());
        licence.findViewById(R.id.btn_accept_license).performClick();
        Activity walk = mHost.settle();
        assertEquals(WalkThroughActivity.class, walk.getClass());
        ViewPager pager = walk.findViewById(R.id.pager);
        // The loop starts at 1 because the pager opens on page 0. Each page is settled in turn;
        // with 4 pages it visits items 1, 2 and 3, ending on the last.
        for (int i = 1; i < pager.getAdapter().getCount(); i++) {
            pager.setCurrentItem(i);
            mHost.settle();
        }
        // Permissions are answered only after the last page is reached and settled.
        mHost.answerPermissions(true);
    }

    /** Picks the card among the three found, gives a password and lets Android's prompt join. */
    void join(String password) {
        ListView list = dialog("wifiSelectionDialog").getListView();
        assertEquals(3, list.getCount());
        assertEquals(CARD, list.getItemAtPosition(1));
        // Position 1 is CARD, as asserted just above.
        list.performItemClick(null, 1, 1);
        mHost.settle();
        AlertDialog login = dialog("wifiLoginDialog");
        // find returns the first EditText in the login dialog's view tree.
        find(login.getWindow().getDecorView(), EditText.class).setText(password);
        login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        mHost.settle();
        // Android's join prompt is answered by CardWifi.answerRequests inside mHost.systemWindow.
        // A wrong password goes through the same path, as FirstStartTest relies on.
        mHost.systemWindow(CardWifi::answerRequests);
    }

    AlertDialog dialog(String tag) {
        // If no fragment carries the tag, getDialog is called on null and the test fails with a
        // NullPointerException.
        DialogFragment fragment = (DialogFragment) ((FragmentActivity) mHost.top()).getSupportFragmentManager()
                .findFragmentByTag(tag);
        return (AlertDialog) fragment.getDialog();
    }

    /**
     * A depth-first search that tests the view itself before its children, so the first match in
     * layout order wins; it returns null when nothing in the tree matches.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
