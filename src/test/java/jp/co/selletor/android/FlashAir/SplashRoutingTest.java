/*
 * Checks where the splash screen sends a user with no stored licence acceptance, both on a plain
 * launch and when the splash is paused while its delayed routing is pending.
 */
package jp.co.selletor.android.FlashAir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import jp.co.selletor.android.FlashAir.activity.FlashAirLicenseActivity;
import jp.co.selletor.android.FlashAir.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashRoutingTest {

    @Test
    public void launcherStartsSplashWhichRoutesNewUserToLicence() {
        AppHost host = new AppHost();
        assertEquals(FlashAirLicenseActivity.class, host.launch().getClass());
        // host.started lists started activity classes in order, so SplashActivity at index 0 shows
        // the licence screen was reached through the splash.
        assertEquals(SplashActivity.class, host.started.get(0));
        assertEquals(true, host.top().getIntent().getBooleanExtra("startFromSplashScreen", false));
    }

    @Test
    public void splashLeftDuringItsDelayRoutesOnlyOnceItIsBack() {
        Application application = RuntimeEnvironment.getApplication();
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        splash.pause();
        // Five seconds of main-looper time pass while paused, and nothing may be started in that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(shadowOf(application).getNextStartedActivity());

        splash.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(FlashAirLicenseActivity.class.getName(),
                shadowOf(application).getNextStartedActivity().getComponent().getClassName());
        // A second empty check proves the routing ran once, not once per resume.
        assertNull(shadowOf(application).getNextStartedActivity());
    }
}
