/*
 * Each method passes the tag, message and optional throwable straight to the matching
 * android.util.Log level, adding and filtering nothing and keeping no state.
 */
package jp.co.selletor.android.FlashAir.manager;

import android.util.Log;

/**
 * The application's log output, written through android.util.Log.
 */
public class Logger {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void d(String tag, String msg, Throwable tr) {
        Log.d(tag, msg, tr);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
