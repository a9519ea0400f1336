/*
 * Stores the running Application object in a static field during onCreate so getInstance can
 * return it; before onCreate runs it returns null.
 */
package jp.co.selletor.android.FlashAir;

import android.app.Application;

public class FSApplication extends Application {

    private static FSApplication mInstance;

    @Override
    public void onCreate() {
        super.onCreate();

        mInstance = this;
    }

    public static FSApplication getInstance(){
        return mInstance;
    }

}
