package jp.co.selletor.android.FlashAir;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * Starts the program under Robolectric, its host here (README): launches the launcher activity,
 * lets the main looper settle, prints the activity showing and writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        Activity activity = host.launch();
        File png = host.screenshot(new File("target/start.png"));
        System.out.println("Showing: " + activity.getClass().getName() + " (screenshot " + png + ")");
    }
}
