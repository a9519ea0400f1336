/*
 * Detects whether any installed activity answers a fixed enabling intent and caches the result in
 * a static flag. Call init or checkEnabled with a Context first; until then isEnabled logs a
 * warning and reports false.
 */
package jp.co.selletor.android.FlashAir.utility;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * Utility code related to Lab Mode.
 */
public enum FSLabMode {

    INSTANCE;

    private static Boolean mIsLabModeEnabled = null;

    static public void init(Context context) {
        checkEnabled(context);
    }

    static public void checkEnabled(Context context) {
        PackageManager packageManager = context.getPackageManager();
        Intent intent = new Intent();
        intent.setAction("com.flashairdevelopers.action.ENABLE_LAB_MODE");
        intent.setData(Uri.parse("com.flashair-developers.android.FlashAirLabMode://"));
        // resolveActivity returns null when no activity matches both the action and the data URI,
        // so the flag is false in that case.
        mIsLabModeEnabled = intent.resolveActivity(packageManager) != null;
    }

    static public boolean isEnabled() {
        // A null flag means no check has run yet, which is different from a check that found
        // nothing.
        if (mIsLabModeEnabled == null) {
            FSLog.w("FSLabMode is not initialized. Call FSLabMode.init(context) as early as possible the app has started.");
            return false;
        }
        return mIsLabModeEnabled;
    }
}
