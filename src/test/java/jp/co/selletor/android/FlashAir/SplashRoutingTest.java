package jp.co.selletor.android.FlashAir;

import static org.junit.Assert.assertEquals;

import jp.co.selletor.android.FlashAir.activity.FlashAirLicenseActivity;
import jp.co.selletor.android.FlashAir.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashRoutingTest {

    @Test
    public void launcherStartsSplashWhichRoutesNewUserToLicence() {
        AppHost host = new AppHost();
        assertEquals(FlashAirLicenseActivity.class, host.launch().getClass());
        assertEquals(SplashActivity.class, host.started.get(0));
        assertEquals(true, host.top().getIntent().getBooleanExtra("startFromSplashScreen", false));
    }
}
