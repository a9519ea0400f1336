/*
 * Shows the splash layout for about one second and then opens either the main screen or the
 * walkthrough. onCreate initialises lab mode, turns on crash reporting only with usage consent or
 * lab mode, binds the download manager to the application and hides the action bar. onResume picks
 * the destination from the stored app version and posts the delayed launch; onPause cancels it, so
 * the launch happens only while the splash is in the foreground. Each resume also saves or clears
 * the previous Wi-Fi connection, depending on the auto-connect setting.
 */
package jp.co.selletor.android.FlashAir;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import jp.co.selletor.android.FlashAir.utility.FSLabMode;
import jp.co.selletor.android.FlashAir.utility.FSLog;
import jp.co.selletor.android.FlashAir.utility.FSNetworkStateManager;

public class FSSplashActivity extends ActionBarActivity {

    /**
     * Delay before the next screen opens, in milliseconds.
     */
    private static int SPLASH_TIME_OUT = 1000;

    private enum TYPE{
        MAIN,WALKTHROUGH,
    }

    private Handler mHandler;
    private TYPE mType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //先に初期化
        FSLabMode.init(this);

        //利用状況送信に同意済み、またはラボモード有効時にCrashlyticsを初期化
        if (FSUserConfigManager.getSendingUsageConsentStatus(this) == 1 || FSLabMode.isEnabled()) {
            // Lab mode is initialised first because isEnabled is read here.
            FSLog.d("Crashlytics enabled.");
            Fabric.with(this, new Crashlytics());
        }
        setContentView(R.layout.activity_splash);

        // ダウンロードマネージャにアプリケーションのコンテキストを登録
        FSDownloadManager.INSTANCE.bindToApplication(getApplication());

        ActionBar actionBar = getSupportActionBar();
        actionBar.hide();
    }

    @Override
    protected void onResume() {
        FSLog.d("Splash Resume");
        super.onResume();

        // A negative stored version means no version has been recorded yet, which is treated as a
        // first install and leads to the walkthrough.
        int currentVer = FSUserConfigManager.getCurrentAppVer(this);
        //抜き出すためのフラグ PackageManager.GET_META_DATA のみ
        PackageInfo packageInfo = null;
        try {
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if(currentVer < 0){
            FSLog.d("First install");
            mType = TYPE.WALKTHROUGH;
        }else{
            if(currentVer < packageInfo.versionCode) {
                FSLog.d("earlier version user:" + currentVer);
                mType = TYPE.MAIN;
            }else{
                FSLog.d("current version user:" + currentVer);
                mType = TYPE.MAIN;
            }
        }
        // The null check stops a second delayed launch from being posted when onResume runs again
        // without an onPause in between.
        if(mHandler == null) {
            mHandler = new Handler();
            mHandler.postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            // 指定時間経過後に呼び出される
                            Intent intent;
                            if (mType == TYPE.MAIN) {
                                intent = new Intent(getApplication(), FSMainViewActivity.class);
                            } else {
                                intent = new Intent(getApplication(), FSWalkthroughActivity.class);
                            }
                            startActivity(intent);
                            // Finishing removes the splash from the back stack, so Back does not
                            // return to it.
                            finish();
                        }
                    },
                    SPLASH_TIME_OUT
            );
        }

        //スプラッシュに入った時点でPreviousへのセットなり、クリアなりを行う
        if(FSUserConfigManager.getAutoConnect(this)){
            // With auto-connect on, the current Wi-Fi setting, as a string, is saved as the
            // previous connection; otherwise an empty string is saved in its place.
            FSUserConfigManager.setPreviousConnection(FSNetworkStateManager.INSTANCE.getWifiSetting(this).toString(), this);
        }else{
            FSUserConfigManager.setPreviousConnection("", this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The delayed launch is cancelled here and posted again on the next resume.
        if (mHandler != null) {
            // A null token removes every pending callback on this handler, including the delayed
            // launch.
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
    }
}
