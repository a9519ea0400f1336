/*
 * Runs the onboarding walkthrough: a ViewPager of illustrated pages, four when
 * Utils.isUserInJapan() is true and three otherwise, with a dot indicator and a title kept in step
 * by onPageSelected. When opened from the license screen, reaching the connecting page registers
 * this activity as NetworkManager's listener, asks for fine-location permission and starts a
 * FlashAir scan, guarded by a no-SSID countdown. Scan results, the selection dialog and the login
 * dialog all lead to connectToNetwork, whose background task polls the Wi-Fi state before opening
 * MainActivity. For users in Japan who have agreed, time spent on the new page is gathered in
 * mStartTime and mTimeSpec across page changes and pause/resume, stored through
 * ApplicationSettingManager, and sent as a Firebase Analytics event on leaving.
 */
package jp.co.selletor.android.FlashAir.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.Settings;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.selletor.android.FlashAir.R;
import jp.co.selletor.android.FlashAir.adapter.SectionsPagerAdapter;
import jp.co.selletor.android.FlashAir.dialog.SimpleDialogFragment;
import jp.co.selletor.android.FlashAir.dialog.SimpleProgressDialogFragment;
import jp.co.selletor.android.FlashAir.dialog.WiFiLoginDialog;
import jp.co.selletor.android.FlashAir.dialog.WiFiSelectionDialog;
import jp.co.selletor.android.FlashAir.fragment.PlaceholderFragment;
import jp.co.selletor.android.FlashAir.manager.ApplicationSettingManager;
import jp.co.selletor.android.FlashAir.manager.Constant;
import jp.co.selletor.android.FlashAir.manager.EnumDefinition;
import jp.co.selletor.android.FlashAir.manager.FlashAirInfoManager;
import jp.co.selletor.android.FlashAir.manager.Logger;
import jp.co.selletor.android.FlashAir.manager.NetworkManager;
import jp.co.selletor.android.FlashAir.manager.RuntimePermissionManager;
import jp.co.selletor.android.FlashAir.manager.UICommon;
import jp.co.selletor.android.FlashAir.manager.Utils;

/**
 * WalkThroughActivity クラス
 *
 * ウォークスルー画面
 */
public class WalkThroughActivity extends AppCompatActivity implements
        NetworkManager.WifiStateListener,
        NetworkManager.ScanningNetworkListener,
        WiFiLoginDialog.WiFiLoginListener,
        WiFiSelectionDialog.WiFiSelectionListener,
        SimpleDialogFragment.Listener,
        SimpleProgressDialogFragment.Listener,
        PlaceholderFragment.FragmentListener,
        ViewPager.OnPageChangeListener{

    /**
     * Tag passed to Logger.d when the dwell-time fields are found in an unexpected state.
     */
    public static final String TAG = WalkThroughActivity.class.getSimpleName();

    /** 主に初回起動時にライセンス画面から遷移してきたことを示すキー **/
    public static final String START_FROM_LICENSE_OR_WALK_THROUGH_SCREEN = "startFromLicenseOrWalkThroughScreen";

    /** FlashAirに接続済みの状態でメイン画面へ遷移するか否かを示すキー **/
    public static final String PARAMETER_IS_CONNECT = "isConnect";

    /**
     * FlashAir接続をスキップ中か否かを判定するのに使用するキー
     * 主にSSIDスキャンでエラーが発生した後、接続をスキップして起動する場合にtrue
     */
    public static final String PARAMETER_USE_WITHOUT_CONNECTION = "useWithoutConnection";

    /** 画面起動時にFlashAirへ接続済みだったか否かを保存するキー **/
    private static final String IS_START_WHEN_FLASHAIR_CONNECTED = "isStartWhenFlashAirConnected";

    /**
     * Used twice: as the delay before re-scanning after an empty scan result, and as the tick
     * interval of the no-SSID CountDownTimer, whose onTick does nothing.
     */
    private static final long RE_SCAN_INTERVAL = 5L * 1000L; // 5秒間
    /**
     * Length of the no-SSID window; when it runs out, scanning stops and the no-SSID dialog is
     * shown.
     */
    private static final long NO_SSID_TIME_OUT = 20L * 1000L; // 20秒間

    private ViewPager mViewPager;
    /**
     * Holds the latest connect task so the connecting progress dialog's cancel and timeout
     * handlers can cancel it while it is RUNNING; each connectToNetwork call replaces it.
     */
    private AsyncTask<Void, Void, Boolean> mAsyncTaskConnectToNetwork;
    private LinearLayout mIndicatorLayout;
    private TextView mTitleTv;

    private RuntimePermissionManager mRuntimePermissionManager;

    /**
     * Parallel arrays indexed by page position. All three are built from the same country flag, so
     * their lengths always match: four entries for Japan, three otherwise.
     */
    private int[] mImages;
    /**
     * The first entry is -1 instead of a string resource id.
     */
    private int[] mMessages;
    private int[] mTitles;

    /** ライセンス画面から起動されたか否かを示すフラグ **/
    private boolean mIsStartFromLicenseScreen;

    private WiFiLoginDialog mWiFiLoginDialog;
    private WiFiSelectionDialog mWiFiSelectionDialog;
    /**
     * Null whenever no countdown is active; stopNoSsidTimer cancels the timer and clears this
     * field.
     */
    private CountDownTimer noSsidTimer;

    /** SSID取得のタイマーカウント中か否かを示すフラグ **/
    private boolean mIsNoSsidTimerRunning;
    /**
     * Set when a connection succeeds while the activity is paused; onResume consumes it and opens
     * the main screen as connected.
     */
    private boolean mIsWaitingForStartingMainActivity; // メイン画面の起動を待っているか否かを判定するのに使用するフラグ
    /**
     * Read by the connect task's onPostExecute to decide between opening the main screen at once
     * and deferring it.
     */
    private boolean mIsActivityOnPaused;
    /**
     * Written by the NetworkManager callback and read in the background polling loop, so an
     * authentication error stops polling early. Each new connect task resets it in onPreExecute.
     */
    private boolean mIsAuthenticationError;
    /**
     * Kept across recreation through onSaveInstanceState. onResume and onWifiDisconnected use it
     * to close the screen when a FlashAir link present at launch is gone.
     */
    private boolean mIsStartWhenFlashAirConnected;

    private SectionsPagerAdapter mAdapter;

    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Country flag the arrays were built with; onStart compares it with the current value to
     * decide whether to reload.
     */
    private boolean mIsLoadJapanData; // 要素を読み込んだときの国判定値。

    /**
     * Starts at -1 so the first onPageSelected(0) is not skipped by the same-page check. onStart
     * also sets it back to -1 to force a full refresh.
     */
    private int mPreviousPage;

    /**
     * Zero means the new page is not being timed. Otherwise it holds the wall-clock milliseconds
     * at which timing started. mTimeSpec holds the milliseconds gathered but not yet stored or
     * logged.
     */
    private long mStartTime;
    private long mTimeSpec;

    /**
     * Carries the delayed re-scan posted after an empty scan; doConnectingPageHide removes it so
     * no scan starts after leaving the connecting page.
     */
    private final Handler mReScanHandler = new Handler();
    private final Runnable mReScanRunnable = new Runnable() {
        @Override
        public void run() {
            // Re-scans through the permission check rather than calling startScan directly.
            checkBeforeStartScan();
        }
    };

    /**
     * Fills the page arrays before onCreate so initView can size the indicator from mImages.
     */
    public WalkThroughActivity() {
        boolean isNowJapan = Utils.isUserInJapan();
        mImages = getImages(isNowJapan);
        mMessages = getMessages(isNowJapan);
        mTitles = getTitles(isNowJapan);
        mIsStartFromLicenseScreen = false;
        mIsNoSsidTimerRunning = false;
        mIsWaitingForStartingMainActivity = false;
        mIsActivityOnPaused = false;
        mIsAuthenticationError = false;
        mIsStartWhenFlashAirConnected = false;
        mIsLoadJapanData = isNowJapan;
        mPreviousPage = -1;
        mStartTime = 0L;
        mTimeSpec = 0L;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_walkthrough);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        // Initialised before isFlashAirConnected is read below, so the launch-time connection
        // state comes from a prepared manager.
        FlashAirInfoManager.INSTANCE.init();

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        mRuntimePermissionManager = new RuntimePermissionManager();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mIsStartFromLicenseScreen = extras.getBoolean(WalkThroughActivity.START_FROM_LICENSE_OR_WALK_THROUGH_SCREEN);
        }

        // A first launch samples the live connection. A recreation restores the saved value, so a
        // configuration change does not replace the launch-time state.
        if (savedInstanceState == null) {
            mIsStartWhenFlashAirConnected = FlashAirInfoManager.INSTANCE.isFlashAirConnected(); // 画面起動時のFlashAir接続状態を判定
        } else {
            mIsStartWhenFlashAirConnected = savedInstanceState.getBoolean(IS_START_WHEN_FLASHAIR_CONNECTED, false);
        }

        // Portrait is locked only for the first-run flow that arrives from the license screen.
        if (mIsStartFromLicenseScreen) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Must run before initView and the adapter. Both of its steps depend only on
        // mIsStartFromLicenseScreen, which was read from the intent above.
        initBottomText();
        initView();

        // The adapter is created only after the views exist. The onPageSelected(0) call that
        // follows has to come after setAdapter, because its connecting-page and new-page checks
        // ask the adapter and return false while it is null.
        mAdapter = new SectionsPagerAdapter(getSupportFragmentManager(), mIsStartFromLicenseScreen, mImages, mMessages);

        // Set up the ViewPager with the sections adapter.
        mViewPager.setAdapter(mAdapter);

        // 画面の初期化
        onPageSelected(0);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // 国判定が変わった場合は表示データを読み直す
        boolean isNowJapan = Utils.isUserInJapan();

        // When the country flag has changed since loading, the arrays are rebuilt, the adapter is
        // refreshed and the dots are rebuilt, since their count changes between four and three.
        // The view then returns to page 0.
        if (isNowJapan != mIsLoadJapanData) {
            mImages = getImages(isNowJapan);
            mMessages = getMessages(isNowJapan);
            mTitles = getTitles(isNowJapan);
            mIsLoadJapanData = isNowJapan;

            if (mAdapter != null) {
                mAdapter.setDataAndNotify(mImages, mMessages);
            }

            // Clearing the previous page makes the next onPageSelected(0) run fully, even when
            // page 0 is already showing.
            mPreviousPage = -1;

            initIndicators();

            if (mViewPager != null) {
                // setCurrentItem(0) on the page already showing fires no page-change callback, so
                // onPageSelected is called directly in that case.
                if (mViewPager.getCurrentItem() == 0) {
                    onPageSelected(0);
                } else {
                    mViewPager.setCurrentItem(0);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIsActivityOnPaused = false;

        // mIsStartFromLicenseScreen == false　かつ
        // 画面起動時にFlashAir接続状態 == true かつ
        // 現在FlashAirに接続していない場合は、アプリ終了処理
        // ex. 下記アプリ操作時の終了処理
        //      1) FlashAir接続 -> 2) ウォークスルー画面起動 -> 3) FlashAir以外の任意のSSIDへ接続 -> 4) ホームアプリ起動
        if (!mIsStartFromLicenseScreen && mIsStartWhenFlashAirConnected && !FlashAirInfoManager.INSTANCE.isFlashAirConnected()) {
            // Stops before any scan or timing work starts.
            finish();
            return;
        }

        // Replays a connection success that finished while the activity was paused.
        if (mIsWaitingForStartingMainActivity) {
            mIsWaitingForStartingMainActivity = false;
            startMainActivity(true, false);
        }

        if (mViewPager != null) {
            // 現在の画面を取得
            int currentPosition = mViewPager.getCurrentItem();

            // Restarts scanning when the user returns to the connecting page, since onPause
            // stopped it.
            if (mIsStartFromLicenseScreen && isConnectingPage(currentPosition)) {
                doConnectingPagePresent();
            }

            // スタートアップガイドの滞在時間設定 -- Start //
            EnumDefinition.AgreementUserState agreementState = ApplicationSettingManager
                    .getAgreementUserState(this);

            // Timing runs only on the new page, and only for users in Japan who have agreed.
            if (isNewPage(currentPosition) && Utils.isUserInJapan() && agreementState != null &&
                    EnumDefinition.AgreementUserState.isAgree(agreementState)) {
                // A nonzero value here means timing is already running or time is still pending.
                // The state is logged and left unchanged instead of being overwritten.
                if (mStartTime != 0L || mTimeSpec != 0L) {
                    Logger.d(TAG, "Set value for mStartTime wrong");
                    return;
                }

                mStartTime = System.currentTimeMillis();
            }
            // スタートアップガイドの滞在時間設定 -- End //
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        mIsActivityOnPaused = true;

        if (mViewPager != null) {
            int currentPosition = mViewPager.getCurrentItem();

            // Stops scanning and closes the selection dialog while the screen is not visible.
            if (mIsStartFromLicenseScreen && isConnectingPage(currentPosition)) {
                doConnectingPageHide();
            }

            // スタートの画面の滞在時間設定 -- Start //
            EnumDefinition.AgreementUserState agreementState = ApplicationSettingManager.getAgreementUserState(this);

            // Without agreement, or outside Japan, nothing is stored, and mStartTime and mTimeSpec
            // keep their values.
            if (!Utils.isUserInJapan() || agreementState == null ||
                    !EnumDefinition.AgreementUserState.isAgree(agreementState)) {
                return;
            }

            if (isNewPage(currentPosition)) { // 現在の画面が新規ページの場合
                if (mStartTime == 0L) {
                    Logger.d(TAG, "Set value for mStartTime wrong");

                } else {
                    // Adds the time since resume or since entering the new page. For example, a
                    // start at 10000 ms and a pause at 13000 ms add 3000.
                    mTimeSpec += System.currentTimeMillis() - mStartTime;
                }

            } else { // 現在の画面が新規ページ以外の場合
                if (mStartTime != 0L) {
                    Logger.d(TAG, "Set value for mStartTime wrong");
                }
            }

            // The stored total for the current launch mode grows by this visit's time. For
            // example, 5000 stored plus 3000 now stores 8000; logTimeSpec later reads and clears
            // it.
            if (mIsStartFromLicenseScreen) { // ライセンス画面から起動された場合
                // * 以前の画面の滞在時間 *//
                long previousTime = ApplicationSettingManager.getStartUpGuideTimeSpec(this);
                mTimeSpec += previousTime;
                ApplicationSettingManager.setStartUpGuideTimeSpec(this, mTimeSpec);

            } else { // 設定からウォークスルー画面に飛んできた場合
                // * 以前の画面の滞在時間 *//
                long previousTime = ApplicationSettingManager.getStartUpGuideSettingTimeSpec(this);
                mTimeSpec += previousTime;
                ApplicationSettingManager.setStartUpGuideSettingTimeSpec(this, mTimeSpec);
            }

            // Both fields are zeroed so the time just stored is not counted again, and so
            // onResume's nonzero guard passes on the next visit.
            mStartTime = 0L;
            mTimeSpec = 0L;
            // スタートの画面の滞在時間設定 -- End //
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the launch-time connection state is saved; every other flag starts fresh after
        // recreation.
        outState.putBoolean(IS_START_WHEN_FLASHAIR_CONNECTED, mIsStartWhenFlashAirConnected);
    }

    @Override
    public void onBackPressed() {
        // The accumulated time is reported before the default back handling closes the activity.
        logTimeSpec();
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Request code 20 is the one checkBeforeStartScan uses, so results from the system
        // permission prompt lead to the same actions as its callbacks: scan when granted, main
        // screen without connection when denied.
        mRuntimePermissionManager.onRequestPermissionResult(this, requestCode, permissions,
                grantResults, new RuntimePermissionManager.OnReceiveRequestPermissionResult() {
                    @Override
                    public void onPermissionGranted(int requestCode) {
                        switch (requestCode) {
                            case 20: {
                                // API23の場合は少し遅らせてスキャンを開始する
                                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
                                    // On API 23 the scan starts 200 ms later. TimerTask runs on
                                    // the Timer's own thread, so runOnUiThread moves startScan
                                    // back to the UI thread.
                                    Timer timer = new Timer();
                                    timer.schedule(new TimerTask() {
                                        @Override
                                        public void run() {
                                            runOnUiThread(new Runnable() {
                                                public void run() {
                                                    startScan();
                                                }
                                            });
                                        }
                                    }, 200);
                                } else {
                                    // スキャン開始
                                    startScan();
                                }
                                break;
                            }
                        }
                    }

                    @Override
                    public void onPermissionDenied(int requestCode) {
                        switch (requestCode) {
                            case 20: {
                                // メイン画面へ飛ばす
                                startMainActivity(false, true);
                                break;
                            }
                        }
                    }

                    @Override
                    public void onOpenAppSettings() {
                    }
                }
        );
    }

    /**
     * 外部からFlashAirへの接続処理を行うためのpublicメソッド
     */
    public void callConnectToNetwork(String connectSSID) {
        // Delegates to connectToNetwork without any scan or selection step.
        connectToNetwork(connectSSID);
    }

    private int[] getImages(boolean isNowJapan) {
        // The Japan set adds the camera setup page third, so the connecting page comes fourth
        // instead of third.
        if (isNowJapan) {
            return new int[]{
                    R.drawable.walkthrough_welcome,
                    R.drawable.walkthrough_animation,
                    R.drawable.walkthrough_settingup,
                    R.drawable.walkthrough_poweron
            };
        }

        return new int[]{
                R.drawable.walkthrough_welcome,
                R.drawable.walkthrough_animation,
                R.drawable.walkthrough_poweron
        };
    }

    private int[] getMessages(boolean isNowJapan) {
        if (isNowJapan) {
            // The first page has no message string id, only -1.
            return new int[]{
                    -1,
                    R.string.walkthrough_msg_take,
                    R.string.walkthrough_init_camera_message,
                    R.string.walkthrough_msg_connect_now
            };
        }

        return new int[]{
                -1,
                R.string.walkthrough_msg_take,
                R.string.walkthrough_msg_connect_now
        };
    }

    private int[] getTitles(boolean isNowJapan) {
        if (isNowJapan) {
            return new int[]{
                    R.string.walkthrough_title_welcome,
                    R.string.walkthrough_title_use,
                    R.string.walkthrough_init_camera_title,
                    R.string.walkthrough_title_connect_now
            };
        }

        return new int[]{
                R.string.walkthrough_title_welcome,
                R.string.walkthrough_title_use,
                R.string.walkthrough_title_connect_now
        };
    }

    private void initView() {
        mViewPager = (ViewPager) findViewById(R.id.pager);
        // This activity is the page-change listener, so swipes arrive at onPageSelected.
        mViewPager.addOnPageChangeListener(this);

        mIndicatorLayout = (LinearLayout) findViewById(R.id.page_count);
        mTitleTv = (TextView) findViewById(R.id.section_label);

        initIndicators();
    }

    private void initIndicators() {
        if (mIndicatorLayout != null) {
            // Existing dots are removed first, so a rebuild from onStart does not add to the old
            // ones.
            mIndicatorLayout.removeAllViews();

            // The loop only counts; it adds one plain dot per image, each with 20 px of right
            // padding.
            for (int i = mImages.length; i > 0; i--) {
                ImageView imageView = new ImageView(this);
                imageView.setPadding(0, 0, 20, 0);
                imageView.setImageResource(R.drawable.circle);
                mIndicatorLayout.addView(imageView);
            }
        }
    }

    /**
     * Highlights the dot whose index equals the position and resets all the others. A position
     * past the last dot leaves every dot plain.
     */
    private void changeIndicator(int position) {
        if (mIndicatorLayout != null) {
            // レイアウトに存在する画像を走査
            for (int i = 0; i < mIndicatorLayout.getChildCount(); i++) {
                View view = mIndicatorLayout.getChildAt(i);
                if (view instanceof ImageView) {
                    // 同じポジションが来れば画像を変更
                    if (i == position) {
                        ((ImageView) view).setImageResource(R.drawable.circle_blue);
                    } else {
                        ((ImageView) view).setImageResource(R.drawable.circle);
                    }
                }
            }
        }
    }

    private void initBottomText() {
        if (mIsStartFromLicenseScreen) {
            LinearLayout bottomTextLayout = (LinearLayout) this.findViewById(R.id.section_text);

            TextView walkthroughDescription = new TextView(this);
            walkthroughDescription.setTextColor(Color.GRAY);
            // The link label is wrapped in coloured, underlined HTML and placed into the format
            // string. The whole TextView is clickable, not just the underlined part.
            String SettingUrl = "<font color=#1e90ff><u>" + getString(R.string.walkthrough_link) + "</u></font>";
            String FullText = getString(R.string.walkthrough_text_already_setup, SettingUrl);

            // The two-argument fromHtml overload exists from Android N; older versions use the
            // one-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                walkthroughDescription.setText(Html.fromHtml(FullText, Html.FROM_HTML_MODE_LEGACY));
            } else {
                walkthroughDescription.setText(Html.fromHtml(FullText));
            }

            walkthroughDescription.setClickable(true);

            walkthroughDescription.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Skips setup and opens the main screen with both flags false, unlike the
                    // no-connection paths, which pass true for the second flag.
                    startMainActivity(false, false);
                }
            });

            bottomTextLayout.addView(walkthroughDescription,
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    private void startMainActivity(boolean isConnect, boolean useWithoutConnection) {
        // 既読を保存
        ApplicationSettingManager.setWalkThroughHasBeenShown(this, true);

        // Flushes any dwell time before this activity finishes.
        logTimeSpec();

        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra(WalkThroughActivity.PARAMETER_IS_CONNECT, isConnect);
        intent.putExtra(WalkThroughActivity.PARAMETER_USE_WITHOUT_CONNECTION, useWithoutConnection);
        startActivity(intent);
        // Finishing removes the walkthrough from the back stack.
        finish();
    }

    private void connectToNetwork(String connectSSID) {
        mAsyncTaskConnectToNetwork = new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected void onPreExecute() {
                // Clears any authentication error left from an earlier attempt before polling
                // starts.
                mIsAuthenticationError = false;
                UICommon.showConnectingDialog(WalkThroughActivity.this, Constant.USAGE_CODE_CONNECTING_DIALOG, R.string.net_FA_connecting_msg);
            }

            @Override
            protected Boolean doInBackground(Void... params) {

                // connecting to FlashAir
                boolean isConnected;

                try {
                    // 接続確認（1分待つ）
                    int count = 0;

                    // Polls once a second, up to 60 times (about a minute), and stops early when
                    // the target SSID is reached or an authentication error is reported.
                    while (!NetworkManager.INSTANCE.checkWifiState(connectSSID) && count < 60 && !mIsAuthenticationError) {
                        count++;
                        Thread.sleep(1 * 1000);
                    }

                    // Success needs the loop to have ended before 60 tries with no authentication
                    // error. For example, if the third check succeeds, count is 2 and isConnected
                    // is true.
                    isConnected = (count != 60 && !mIsAuthenticationError);

                } catch (InterruptedException e) {
                    // cancel(true) from the progress dialog interrupts the sleep, and the attempt
                    // counts as failed.
                    isConnected = false;
                }

                // FlashAir情報を初期化
                return isConnected && FlashAirInfoManager.INSTANCE.initFlashAirInformation();
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // hide dialog
                UICommon.dismissConnectingDialog(WalkThroughActivity.this);

                // An authentication error takes priority over the result: the login dialog reopens
                // for the SSID returned by Utils.getCorrectlySSID.
                if (mIsAuthenticationError) {
                    String correctSSID = Utils.getCorrectlySSID(connectSSID);
                    showWiFiLoginDialog(correctSSID);
                    return;
                }

                if (!result) {
                    UICommon.showConnectionFailedDialog(WalkThroughActivity.this, Constant.USAGE_CODE_CONNECTION_FAILED_DIALOG, true);
                } else if (!mIsActivityOnPaused) {
                    startMainActivity(true, false);
                } else {
                    mIsWaitingForStartingMainActivity = true;
                }
            }
        };

        mAsyncTaskConnectToNetwork.execute();
    }

    /**
     * onWifiSelection
     * 1) set configuration information
     * 2) connect
     *
     * @param ssid selected ssid
     */
    private void onWifiSelection(final String ssid) {
        // 選択されたSSIDの設定済みのリストがあるか確認
        final WifiConfiguration configuration = NetworkManager.INSTANCE.getSavedWifiConfig(ssid);
        // A saved configuration is tried first; the result picks between connecting, asking for a
        // password and showing the failure dialog.
        if (configuration != null) {
            final NetworkManager.ConnectionResult connectionResult = NetworkManager.INSTANCE.connectToSavedConfiguration(configuration);
            switch (connectionResult) {
                case SUCCESS:
                    // The connect task is given the configuration's SSID field rather than the
                    // selected string.
                    connectToNetwork(configuration.SSID);
                    break;
                case AUTHENTICATION_ERROR:
                    showWiFiLoginDialog(ssid);
                    break;
                case ERROR:
                    UICommon.showConnectionFailedDialog(WalkThroughActivity.this, Constant.USAGE_CODE_CONNECTION_FAILED_DIALOG, true);
                    break;
                default:
                    break;
            }
        } else {
            // Android10以降の場合、選択されたSSIDがすでにFlashAirに接続済みか確認
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

                // On Android 10 and later, an SSID not found in NetworkManager's
                // connected-FlashAir map goes straight to the login dialog, even if it is open.
                if (!NetworkManager.INSTANCE.isExistConnectedFaMap(ssid)) {
                    showWiFiLoginDialog(ssid);
                    return;
                }
            }
            // 選択されたSSIDがオープンネットワークの場合
            if (NetworkManager.INSTANCE.isOpenWifiNetwork(ssid)) {
                // An open network is joined without a password, then the connect task confirms the
                // link.
                final boolean isConnected = NetworkManager.INSTANCE.connectToOpenWifi(ssid);
                if (isConnected) {
                    connectToNetwork(ssid);
                } else {
                    UICommon.showConnectionFailedDialog(WalkThroughActivity.this, Constant.USAGE_CODE_CONNECTION_FAILED_DIALOG, true);
                }
            } else { // 選択されたSSIDが暗号化ネットワークの場合
                showWiFiLoginDialog(ssid);
            }
        }
    }

    /**
     * ログインダイアログ表示
     *
     * @param ssid ssid
     */
    private void showWiFiLoginDialog(String ssid) {
        try {
            // 選択されたssidを渡す
            if (mWiFiLoginDialog == null) {
                mWiFiLoginDialog = new WiFiLoginDialog();
            }

            Bundle bundle = new Bundle();
            bundle.putString("SSID", ssid);
            mWiFiLoginDialog.setArguments(bundle);
            mWiFiLoginDialog.setListener(this);
            // Any exception from show, such as one raised after the activity state is saved, is
            // ignored and no dialog appears.
            mWiFiLoginDialog.show(getSupportFragmentManager(), "wifiLoginDialog");
        } catch (Exception e) {
        }
    }

    private void showWifiSelectionDialog(ArrayList<String> list) {
        try {
            // もし表示されていたら表示しない
            if (UICommon.isDialogFragmentShowing(this, "wifiSelectionDialog")) {
                return;
            }

            if (mWiFiSelectionDialog == null) {
                mWiFiSelectionDialog = new WiFiSelectionDialog();
            }

            Bundle bundle = new Bundle();
            bundle.putStringArrayList("flashAirDeviceList", list);
            // Tells the dialog it was opened from the walkthrough.
            bundle.putBoolean("startFromWalkThrough", true);
            mWiFiSelectionDialog.setArguments(bundle);
            mWiFiSelectionDialog.setListener(this);

            mWiFiSelectionDialog.show(getSupportFragmentManager(), "wifiSelectionDialog");


        } catch (Exception ignore) {
        }
    }

    private void startScan() {
        // ダイアログ表示中、または接続中の場合は処理しない
        if (!isAbleStartScanning()) {
            return;
        }

        // 位置情報設定が有効になっているかをチェックする
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From Android M on, scanning needs location services. If they are off, the location
            // dialog is shown and no scan or timer starts.
            if (Utils.isLocationDisable(this)) {
                boolean goToSettings = true;
                UICommon.displayEnableLocationDialog(this, Constant.USAGE_CODE_ENABLE_LOCATION_FOR_SEARCH_FA_DIALOG, goToSettings);
                return;
            }
        }

        NetworkManager.INSTANCE.startScanning(EnumDefinition.ScanningType.FLASHAIR);

        // 一定時間SSIDが見つからない場合はスキャンを止めてダイアログを表示する
        if (!mIsNoSsidTimerRunning) {
            startNoSsidTimer(NO_SSID_TIME_OUT, new Runnable() {
                @Override
                public void run() {
                    stopScan();
                    UICommon.showNoSsidDialog(WalkThroughActivity.this, Constant.USAGE_CODE_NO_SSID_DIALOG, "noSsidDialog");
                }
            });
        }
    }

    private void checkBeforeStartScan() {
        // Request code 20 ties this request to the matching case in onRequestPermissionsResult.
        mRuntimePermissionManager.requestAppPermissions(this,
                new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                20,
                new RuntimePermissionManager.OnReceiveRequestPermissionResult() {
                    @Override
                    public void onPermissionGranted(int requestCode) {
                        // スキャン開始
                        startScan();
                    }

                    @Override
                    public void onPermissionDenied(int requestCode) {
                        // メイン画面へ飛ばす
                        startMainActivity(false, true);
                    }

                    @Override
                    public void onOpenAppSettings() {
                    }
                });
    }

    private void stopScan() {
        NetworkManager.INSTANCE.stopScanningNetwork();
        // The countdown is cancelled as well, so its no-SSID dialog cannot appear after scanning
        // stops.
        stopNoSsidTimer();
    }

    private void startNoSsidTimer(long time, final Runnable runnable) {
        // Any earlier countdown is cancelled first, so only one can fire.
        stopNoSsidTimer();

        noSsidTimer = new CountDownTimer(time, RE_SCAN_INTERVAL) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                runnable.run();
                // The flag clears after the action runs; a startScan from that action would
                // therefore not start a new countdown.
                mIsNoSsidTimerRunning = false;
            }
        }.start();

        // Set after start(), marking the countdown active until it finishes or is cancelled.
        mIsNoSsidTimerRunning = true;
    }

    private void stopNoSsidTimer() {
        if (noSsidTimer != null) {
            noSsidTimer.cancel();
            mIsNoSsidTimerRunning = false;
            noSsidTimer = null;
        }
    }

    /**
     * Scanning is allowed only when none of the three tagged dialogs is showing; the tags must
     * match those the dialogs are shown under.
     */
    private boolean isAbleStartScanning() {
        boolean isWifiLoginShowing = UICommon.isDialogFragmentShowing(this, "wifiLoginDialog");
        boolean isConnectingShowing = UICommon.isDialogFragmentShowing(this, "connectingDialog");
        boolean isNoSsidShowing = UICommon.isDialogFragmentShowing(this, "noSsidDialog");

        return !isConnectingShowing && !isWifiLoginShowing && !isNoSsidShowing;
    }

    private void doConnectingPagePresent() {
        // Listeners are registered before scanning so that scan results and Wi-Fi state changes
        // reach this activity.
        NetworkManager.INSTANCE.setScanningNetworkListener(this);
        NetworkManager.INSTANCE.setWifiSateListener(this);

        checkBeforeStartScan();
    }

    private void doConnectingPageHide() {
        // NetworkManager is reset first, then the pending re-scan is dropped and scanning stops.
        NetworkManager.INSTANCE.reset();
        mReScanHandler.removeCallbacks(mReScanRunnable);
        stopScan();

        if (mWiFiSelectionDialog != null && mWiFiSelectionDialog.isDialogShowing()) {
            // dismissAllowingStateLoss is used because this can run from onPause, after state may
            // have been saved.
            mWiFiSelectionDialog.dismissAllowingStateLoss();
        }
    }

    private boolean isNewPage(int pageNumber) {
        // Returns false before the adapter exists.
        return mAdapter != null && mAdapter.isNewPage(pageNumber);
    }

    private void logTimeSpec() {
        EnumDefinition.AgreementUserState agreementState = ApplicationSettingManager.getAgreementUserState(this);

        // The same country and agreement gate as onPause; without it nothing is logged or cleared.
        if (!Utils.isUserInJapan() || agreementState == null ||
                !EnumDefinition.AgreementUserState.isAgree(agreementState)) {
            return;
        }

        // Adds time still running on the new page.
        if (mStartTime != 0L) {
            mTimeSpec += System.currentTimeMillis() - mStartTime;
        }

        long previousTime;
        String event;

        Bundle bundle = new Bundle();

        if (mIsStartFromLicenseScreen) { // ライセンス画面から起動された場合
            // * 以前の画面の滞在時間 *//
            previousTime = ApplicationSettingManager.getStartUpGuideTimeSpec(this);
            event = "start_up_guide_screen";
            // The stored total is read and then cleared to 0, so it is reported once. Each launch
            // mode has its own store and event name.
            ApplicationSettingManager.setStartUpGuideTimeSpec(this,0);

        } else { // 設定からウォークスルー画面に飛んできた場合
            previousTime = ApplicationSettingManager.getStartUpGuideSettingTimeSpec(this);
            event = "start_up_guide_setting_screen";
            ApplicationSettingManager.setStartUpGuideSettingTimeSpec(this,0);

        }
        mTimeSpec += previousTime;
        // Logs only a positive total. For example, 5000 stored plus 1500 running sends 6500; a
        // total of 0 sends no event.
        if (mTimeSpec > 0) {
            bundle.putLong("start_up_time_spec", mTimeSpec);
            mFirebaseAnalytics.logEvent(event, bundle);
        }

        // Both fields are zeroed, so a later onPause or back press cannot report the same time
        // again.
        mTimeSpec = 0L;
        mStartTime = 0L;
    }

    private void doNewPageLogic(int oldPosition, int position) {
        // Only the country is checked here, not agreement.
        if (!Utils.isUserInJapan()) {
            return;
        }

        // Leaving the new page adds its elapsed time and stops timing. Entering it starts timing,
        // unless mStartTime is already set, in which case the state is logged and left as is.
        if (isNewPage(oldPosition)) { // 新規ページから離れる場合
            if (mStartTime == 0L) {
                Logger.d(TAG, "Set value for mStartTime wrong");
                return;
            }

            mTimeSpec += System.currentTimeMillis() - mStartTime;
            mStartTime = 0L;

        } else if (isNewPage(position)) { // 新規ページへ遷移する場合
            if (mStartTime != 0L) {
                Logger.d(TAG, "Set value for mStartTime wrong");
                return;
            }
            mStartTime = System.currentTimeMillis();
        }
    }

    private void doConnectingPageLogic(int oldPosition, int position) {
        // Scanning on the connecting page happens only in the first-run flow from the license
        // screen.
        if (!mIsStartFromLicenseScreen) {
            return;
        }

        if (isConnectingPage(oldPosition)) {
            // スワイプ操作等でPositionを変えた時、500msec後にダイアログを隠す.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mWiFiLoginDialog != null && mWiFiLoginDialog.isDialogShowing()) {
                        mWiFiLoginDialog.dismissAllowingStateLoss();
                    }

                    doConnectingPageHide();
                }
            }, 500);

        } else if (isConnectingPage(position)) {
            // Entering the connecting page registers the listeners and starts the permission check
            // and scan.
            doConnectingPagePresent();
        }
    }

    /**
     * implements WiFiSelectionDialog.WiFiSelectionListener
     *
     * @param ssid selected ssid
     */
    @Override
    public void onWiFiSelected(String ssid, int networkSSIDPriority, boolean isLimitedConnect) {
        // The priority and limited-connect arguments are not used; the SSID goes through the same
        // path as a single scan result.
        onWifiSelection(ssid);
    }

    @Override
    public void onWiFiSelectionRefresh() {
        // A refresh request repeats the permission check and scan.
        checkBeforeStartScan();
    }

    @Override
    public void onWiFiSelectionCancel() {
        // Cancelling selection gives up and opens the main screen in no-connection mode.
        startMainActivity(false, true);
    }

    /**
     * implements WiFiLoginDialog.WiFiLoginListener
     * 1) set configuration information
     * 2) connect
     *
     * @param ssid     selected ssid
     * @param password input password
     */
    @Override
    public void onWiFiLoginConnect(String ssid, String password) {

        // On success, the connect task confirms the link before the main screen opens.
        boolean isConnected = NetworkManager.INSTANCE.connectToWifi(ssid, password);

        if (isConnected) {
            connectToNetwork(ssid);
        } else {
            // On Android 10 and later, a failed connect shows no failure dialog here.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                UICommon.showConnectionFailedDialog(WalkThroughActivity.this, Constant.USAGE_CODE_CONNECTION_FAILED_DIALOG, true);
            }
        }
    }

    @Override
    public void onWiFiLoginCancel() {
        // Cancelling login goes back to scanning rather than leaving the walkthrough.
        checkBeforeStartScan();
    }

    /**
     * implements NetworkManager.ScanningNetworkListener
     *
     * @param list found ssid list
     */
    @Override
    public void onScanningComplete(final ArrayList<String> list, EnumDefinition.ScanningType scanningType) {
        // Empty results schedule a re-scan, while the no-SSID countdown keeps running.
        int listSize = list.size();

        if (listSize == 0) {
            // 一定時間後に再スキャン
            mReScanHandler.postDelayed(mReScanRunnable, RE_SCAN_INTERVAL);
        } else if (listSize == 1) {
            // One found SSID stops the countdown. A network already joined goes straight to the
            // connect task; any other goes through the selection logic.
            stopNoSsidTimer();
            String ssid = list.get(0);

            if (NetworkManager.INSTANCE.isCurrentConnectedWiFi(ssid)) {
                connectToNetwork(ssid);
            } else {
                // 未接続のSSIDの場合は接続処理を行う
                onWifiSelection(ssid);
            }
        } else {
            // Several SSIDs stop the countdown and let the user choose in the selection dialog.
            stopNoSsidTimer();
            showWifiSelectionDialog(list);
        }
    }

    /**
     * implements SimpleDialogFragment.Listener
     */
    @Override
    public void onSimpleDialogCancel(SimpleDialogFragment fragment) {
    }

    /**
     * implements SimpleDialogFragment.Listener
     */
    @Override
    public void onSimpleDialogNegativeClick(final SimpleDialogFragment fragment) {
        fragment.dismiss();

        // The negative button on both the failure and no-SSID dialogs leaves without a connection.
        switch (fragment.getUsageCode()) {
            case Constant.USAGE_CODE_CONNECTION_FAILED_DIALOG: {
                startMainActivity(false, true);
                break;
            }
            case Constant.USAGE_CODE_NO_SSID_DIALOG: {
                startMainActivity(false, true);
                break;
            }
        }
    }

    /**
     * implements SimpleDialogFragment.Listener
     */
    @Override
    public void onSimpleDialogPositiveClick(final SimpleDialogFragment fragment) {
        fragment.dismiss();

        // The positive button on the failure and no-SSID dialogs retries the scan; on the location
        // dialog it opens the system location settings.
        switch (fragment.getUsageCode()) {
            case Constant.USAGE_CODE_CONNECTION_FAILED_DIALOG: {
                checkBeforeStartScan();
                break;
            }
            case Constant.USAGE_CODE_NO_SSID_DIALOG: {
                checkBeforeStartScan();
                break;
            }
            case Constant.USAGE_CODE_ENABLE_LOCATION_FOR_SEARCH_FA_DIALOG: {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);
                break;
            }
        }
    }

    @Override
    public void onSimpleProgressDialogCancel(SimpleProgressDialogFragment fragment) {
        fragment.dismiss();

        switch (fragment.getUsageCode()) {
            case Constant.USAGE_CODE_CONNECTING_DIALOG: {
                // Cancelling a running task interrupts its polling sleep, so it finishes as a
                // failure.
                if (mAsyncTaskConnectToNetwork != null) {
                    if (mAsyncTaskConnectToNetwork.getStatus() == AsyncTask.Status.RUNNING) {
                        mAsyncTaskConnectToNetwork.cancel(true);
                    }
                }
                // After a user cancel, scanning starts again.
                checkBeforeStartScan();
                break;
            }
        }
    }

    @Override
    public void onSimpleProgressDialogTimeout(SimpleProgressDialogFragment fragment) {
        fragment.dismiss();

        switch (fragment.getUsageCode()) {
            case Constant.USAGE_CODE_CONNECTING_DIALOG: {
                // A timeout cancels the task but, unlike a user cancel, does not restart scanning.
                if (mAsyncTaskConnectToNetwork != null) {
                    if (mAsyncTaskConnectToNetwork.getStatus() == AsyncTask.Status.RUNNING) {
                        mAsyncTaskConnectToNetwork.cancel(true);
                    }
                }
                break;
            }
        }
    }

    /**
     * implements WifiStateListener
     */
    @Override
    public void onWifiResumed(WifiInfo wifiInfo) {
    }

    /**
     * implements WifiStateListener
     */
    @Override
    public void onWifiDisconnected() {
        // Same condition as the onResume check: only a screen opened outside the license flow
        // while FlashAir was connected closes itself.
        if (!mIsStartFromLicenseScreen && mIsStartWhenFlashAirConnected) {
            finish();
        }
    }

    @Override
    public void onWifiAuthenticationError(boolean isAuthenticationError) {
        // The connect task's polling loop reads this flag to stop early.
        mIsAuthenticationError = isAuthenticationError;
    }

    /**
     * implements FragmentListener
     */
    @Override
    public boolean isConnectingPage(int position) {
        // Returns false until the adapter exists.
        return mAdapter != null && mAdapter.isConnectingPage(position);
    }

    /**
     * Get information if current page is animated page or not for FragmentListener
     */
    @Override
    public boolean isAnimatedPage(int position) {
        return mAdapter != null && mAdapter.isAnimatedPage(position);
    }

    /**
     * Get image resource for FragmentListener
     */
    @Override
    public int getImageDrawableResource(int position) {
        // Returns -1 when there is no adapter.
        return mAdapter != null ? mAdapter.getImageDrawableResource(position) : -1;
    }

    /**
     * Get message for FragmentListener
     */
    @Override
    public int getMessageStringResource(int position) {
        // Returns -1 when there is no adapter.
        return mAdapter != null ? mAdapter.getMessageStringResource(position) : -1;
    }

    /**
     * implements ViewPager.OnPageChangeListener
     */
    @Override
    public void onPageScrolled(int pageNumber, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * implements ViewPager.OnPageChangeListener
     *
     * @param pageNumber selected page
     */
    @Override
    public void onPageSelected(int pageNumber) {
        // 同じページが選択された場合は何もしない
        if (mPreviousPage == pageNumber) {
            return;
        }

        if (mTitleTv != null) {
            // A page number past the titles array gives -1 in place of a resource id.
            mTitleTv.setText(pageNumber < mTitles.length ? mTitles[pageNumber] : -1);
        }

        changeIndicator(pageNumber);
        // Both helpers need the old page, so mPreviousPage is updated only after they run.
        doConnectingPageLogic(mPreviousPage, pageNumber);
        doNewPageLogic(mPreviousPage, pageNumber);

        mPreviousPage = pageNumber;
    }

    /**
     * implements ViewPager.OnPageChangeListener
     */
    @Override
    public void onPageScrollStateChanged(int state) {
    }

}
