/*
 * Shows a help page in a WebView, loading the URL from the help_url string resource. JavaScript is
 * enabled and the built-in zoom controls are off.
 */
package jp.co.selletor.android.FlashAir;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.webkit.WebView;

/**
 * ヘルプを表示するActivity<br>
 * 
 */
public class FSHelpActivity extends ActionBarActivity {

    private WebView webView;

    public FSHelpActivity() {
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setTitle(R.string.setting_help);

        // WebViewを利用したUIを作成する
        setContentView(R.layout.activity_help);

        //  Webview取得 JavaScript許可 ズームコントローラー非表示
        findViews();
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(false);
        // The page is loaded again each time the activity is created.
        webView.loadUrl(getString(R.string.help_url));
    }

    /**
     * Must run after setContentView; before that, findViewById cannot find the WebView.
     */
    public void findViews() {
        webView = (WebView) findViewById(R.id.webView);
    }

    @Override
    protected void onDestroy() {
        setResult(RESULT_OK);
        super.onDestroy();
    }
}
