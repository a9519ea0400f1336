/*
 * Runs the app once and reports what it shows, asserting nothing. With the card property set, a
 * CardStandIn serves that folder before launch. The phone joins its Wi-Fi only after the first
 * activity is up, and settle is called again so the activity reported is the one showing after the
 * join. The screenshot path and the activity's class name are printed.
 */
package jp.co.selletor.android.FlashAir;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import standin.CardStandIn;

/**
 * Starts the program under Robolectric, its host here (README): launches the launcher activity,
 * lets the main looper settle, prints the activity showing and writes target/start.png. With
 * -Dcard=FOLDER it also starts the card stand-in serving FOLDER and puts the phone on its Wi-Fi.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        String folder = System.getProperty("card");
        CardStandIn card = null;
        if (folder != null) {
            card = new CardStandIn(new File(folder), 80);
            card.start();
        }
        Activity activity = host.launch();
        if (card != null) {
            // Joining comes after launch because the join only reaches network callbacks the
            // running app has already registered.
            CardWifi.join("card-standin", "e8:e0:b7:c0:ff:ee");
            activity = host.settle();
        }
        File png = host.screenshot(new File("target/start.png"));
        System.out.println("Showing: " + activity.getClass().getName() + " (screenshot " + png + ")");
        if (card != null) {
            card.stop();
        }
    }
}
