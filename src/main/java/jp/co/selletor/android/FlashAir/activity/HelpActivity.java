/*
 * Shows a help page in a WebView with JavaScript enabled, loading the address from the help_url
 * string resource. It records at creation whether FlashAirInfoManager reported a connection. Only
 * in that case does it close itself once the connection is gone, either when onResume finds it
 * missing or when NetworkManager reports a Wi-Fi disconnect through the listener registered in
 * onResume. The caller receives RESULT_OK on destroy.
 */
package jp.co.selletor.android.FlashAir.activity;

import android.annotation.SuppressLint;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.google.firebase.analytics.FirebaseAnalytics;

import jp.co.selletor.android.FlashAir.R;
import jp.co.selletor.android.FlashAir.manager.FlashAirInfoManager;
import jp.co.selletor.android.FlashAir.manager.NetworkManager;

public class HelpActivity extends BaseActivity implements NetworkManager.WifiStateListener {

    // Firebase Analytics
    private FirebaseAnalytics mFirebaseAnalytics;
    private boolean mIsStartWhenFlashAirConnected = false;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Captured once. A later onResume or Wi-Fi disconnect closes the screen only if it started
        // while connected, so help opened without a connection stays open whatever the network
        // does.
        mIsStartWhenFlashAirConnected = FlashAirInfoManager.INSTANCE.isFlashAirConnected();

        setTitle(R.string.setting_help);
        setContentView(R.layout.activity_help);

        WebView webView = (WebView) this.findViewById(R.id.webView);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(false); // no built-in zoom controls

        webView.loadUrl(getString(R.string.help_url));

        int apiLevel = Build.VERSION.SDK_INT;
    }

    @Override
    protected void onDestroy() {
        setResult(RESULT_OK);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mFirebaseAnalytics.setCurrentScreen(this, "help_screen", null);

        // The listener is registered only on the branch that keeps the screen open, so a finishing
        // screen never signs up for Wi-Fi callbacks.
        if (mIsStartWhenFlashAirConnected && !FlashAirInfoManager.INSTANCE.isFlashAirConnected()) {
            finish();
        } else {
            NetworkManager.INSTANCE.setWifiSateListener(this);
        }
    }

    @Override
    public void onWifiResumed(WifiInfo info) {
        // Don't care
    }

    @Override
    public void onWifiDisconnected() {
        if (mIsStartWhenFlashAirConnected) {
            finish();
        }
    }

    @Override
    public void onWifiAuthenticationError(boolean isCancel) {
        // Don't care
    }
}
