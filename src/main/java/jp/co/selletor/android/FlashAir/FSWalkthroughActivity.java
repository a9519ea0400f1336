/*
 * Runs a three-page onboarding pager. When the user settles on the last page, it scans Wi-Fi for
 * FlashAir access points, walks through choosing one, entering a password and connecting, then
 * hands off to FSMainViewActivity. Page changes, scan results, connection callbacks and dialog
 * buttons all move a small state machine held in mState. Network and FlashAir callbacks act only
 * when mState matches the phase they belong to, and dialog callbacks route by usage code. A single
 * CountDownTimer, guarded by the activity lock, bounds the scan phase, and every state change
 * cancels it. All connection dialogs share one fragment tag, so dismissDialog can close whichever
 * one is showing.
 */
package jp.co.selletor.android.FlashAir;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import io.fabric.sdk.android.services.concurrency.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import jp.co.selletor.android.FlashAir.app.FSInputDialogFragment;
import jp.co.selletor.android.FlashAir.app.FSOptionDialogFragment;
import jp.co.selletor.android.FlashAir.app.FSSimpleDialogFragment;
import jp.co.selletor.android.FlashAir.app.FSSimpleProgressDialogFragment;
import jp.co.selletor.android.FlashAir.framework.FSFwCommon;
import jp.co.selletor.android.FlashAir.utility.FSError;
import jp.co.selletor.android.FlashAir.utility.FSFlashAirConnectionState;
import jp.co.selletor.android.FlashAir.utility.FSLog;
import jp.co.selletor.android.FlashAir.utility.FSNetworkStateManager;
import jp.co.selletor.android.FlashAir.utility.FSRequestType;

public class FSWalkthroughActivity extends ActionBarActivity implements
  FSSimpleDialogFragment.Listener, FSSimpleProgressDialogFragment.Listener,
  FSOptionDialogFragment.Listener, FSInputDialogFragment.Listener,
  FSNetworkStateManager.Listener, FSFlashAirInfoUiListener {

  /**
   * The page states share mState with the FA_* states; 1 and 2 never collide with the codes 100 to
   * 106.
   */
  private static final int PAGE_1 = 1;
  private static final int PAGE_2 = 2;
  private static final String CONNECTION_DIALOG_TAG = "connectionDialog";
  /**
   * Key under which the password dialog carries the SSID in its arguments, so
   * onInputDialogPositiveClick can recover which network to retry.
   */
  private static final String ARG_SSID = "SSID";
  /**
   * The 20-second value serves both as the scan timer's duration and as the window checked by
   * isScanContinue.
   */
  private static final long SCAN_TIMEOUT = 20000;
  /**
   * 180000 / 2 gives 90000 ms, which is handed to the connecting progress dialog as its timeout.
   */
  private static final long CONNECTING_TIMEOUT = 180000 / 2;
  private static final long RETRY_TIMEOUT = 20000;
  /**
   * Indexed by pager position 0 to 2, so the length must match SectionsPagerAdapter.getCount().
   */
  private static final int[] TITLE_STRINGS = {
    R.string.walkthrough_title_welcome,
    R.string.walkthrough_title_use,
    R.string.walkthrough_title_connect_now,
  };
  private static final int[] IMAGE_DRAWABLES = {
    R.drawable.walkthrough_welcome,
    R.drawable.walkthrough_frame1,
    R.drawable.walkthrough_poweron,
  };
  /**
   * Entry 0 is never displayed, because page 0 clears its message text.
   */
  private static final int[] MESSAGE_STRINGS = {
    R.string.walkthrough_title_welcome,
    R.string.walkthrough_msg_take,
    R.string.walkthrough_msg_connect_now,
  };
  /**
   * The FA_* codes serve both as mState values and as dialog usage codes, so each dialog callback
   * can tell which dialog fired it.
   */
  private static final int IDLE = 100;
  private static final int FA_SCAN_SSID = 101;
  private static final int FA_SELECT_SSID = 102;
  private static final int FA_PASSWORD = 103;
  private static final int FA_CONNECTING = 104;
  private static final int FA_NO_SSID = 105;
  private static final int FA_CONNECTION_ERROR = 106;

  /**
   * Callbacks compare against this to drop scan or connection results that arrive after the flow
   * has moved on.
   */
  private int mState = PAGE_1;
  /**
   * A value of 0 means no scan window is open. Because now minus 0 far exceeds 20000,
   * isScanContinue then returns false.
   */
  private long mTimeLastScanStarted = 0L;
  /**
   * At most one timer exists at a time; it is replaced and cleared only while holding the lock on
   * this.
   */
  private CountDownTimer mTimer = null;

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_walkthrough);
    final ActionBar actionBar = getSupportActionBar();
    actionBar.hide();
    final SectionsPagerAdapter sectionsPagerAdapter =
      new SectionsPagerAdapter(getSupportFragmentManager());
    // The page count sizes the dot array and drives how many indicator dots are drawn.
    final int pageCount = sectionsPagerAdapter.getCount();
    final LinearLayout ll  = (LinearLayout)findViewById(R.id.page_count);
    final ImageView[] dotsImage = new ImageView[pageCount];
    final TextView textView = (TextView) findViewById(R.id.section_label);
    textView.setText(TITLE_STRINGS[0]);
    final LinearLayout llSimpleMode = (LinearLayout)findViewById(R.id.section_text);
    final TextView tV = new TextView(this);
    tV.setGravity(Gravity.CENTER);
    tV.setTextColor(Color.GRAY);
    tV.setText(R.string.walkthrough_text_already_setup);
    final String color = getString(R.string.color_link);
    // The colour resource is prefixed with '#' here, so it must hold bare hex digits. The link
    // text is wrapped in font and underline tags so Html.fromHtml renders it as a link.
    final String link = "<font color=#" + color + "><u>" + getString(R.string.walkthrough_link) + "</u></font>";
    // The HTML link is substituted into the format string, so the resource must contain a
    // placeholder for it.
    final String text = getString(R.string.walkthrough_text_already_setup, link);
    tV.setText(Html.fromHtml(text));
    // The whole TextView is clickable, not only the link part. A click skips the walkthrough and
    // opens the main screen with isConnect true.
    tV.setClickable(true);
    tV.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            startMainActivity(true);
          }
        });
    llSimpleMode.addView(tV, new LayoutParams(
        LayoutParams.WRAP_CONTENT,
        LayoutParams.WRAP_CONTENT));
    final ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
    viewPager.setAdapter(sectionsPagerAdapter);
    // Work is done on SCROLL_STATE_SETTLING rather than in onPageSelected; at settling,
    // getCurrentItem already reports the target page.
    viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
          @Override
          public void onPageScrollStateChanged(final int state) {
            if (state == ViewPager.SCROLL_STATE_SETTLING) {
              FSLog.d("SCROLL_STATE_SETTLING");
              final int page = viewPager.getCurrentItem();
              FSLog.d("page:" + page);
              textView.setText(TITLE_STRINGS[page]);
              // The old dots must be cleared first, because setPageIndicator always appends new
              // ImageViews.
              ll.removeAllViews();
              setPageIndicator(pageCount, page, dotsImage, ll);
              // Reaching page 2 starts scanning. Swiping back to page 1 stops the scan and its
              // timer, so a timeout cannot pop the no-SSID dialog on an earlier page.
              switch (page) {
                case 0:
                  setState(PAGE_1);
                  break;
                case 1:
                  setState(PAGE_2);
                  stopScan();
                  break;
                case 2:
                  startScan();
                  break;
                default:
                  FSLog.d("error");
                  break;
              }
            }
          }

          @Override
          public void onPageScrolled(final int arg0, final float arg1, final int arg2) {
          }

          @Override
          public void onPageSelected(final int page) {
          }
        });
    // Draws the initial dots for page 0, since the scroll listener fires only after the user
    // swipes.
    setPageIndicator(pageCount, 0, dotsImage, ll);
  }

  @Override
  public void onStop() {
    super.onStop();
  }

  @Override
  public void onResume() {
    super.onResume();
    // The listener is registered only while resumed, so scan and connection callbacks reach this
    // activity only in the foreground.
    FSNetworkStateManager.INSTANCE.resume(this);
    FSNetworkStateManager.INSTANCE.addListener(this);
    FSFlashAirInfoManager.INSTANCE.setActivity(this);
  }

  @Override
  public void onPause() {
    super.onPause();
    FSNetworkStateManager.INSTANCE.pause(this);
    FSNetworkStateManager.INSTANCE.removeListener(this);
    FSFlashAirInfoManager.INSTANCE.resetActivity();
    // Stopping the scan also cancels the timer, so a scan timeout cannot fire while the activity
    // is paused.
    stopScan();
  }

  /**
   * Cancelling the timer on every transition ensures a timeout armed for one phase never runs its
   * callback in the next.
   */
  private synchronized void setState(final int nextState) {
    FSLog.d("Next state: " + nextState);

    stopTimer();
    mState = nextState;
  }
  /**
   * The order matters: setState first cancels any previous timer, then the scan is started and its
   * start time recorded, and only then is the 20-second timer armed to stop scanning and show the
   * no-SSID dialog.
   */
  private void startScan() {
    setState(FA_SCAN_SSID);

    startFlashAirScan();
    mTimeLastScanStarted = System.currentTimeMillis();
    startTimer(SCAN_TIMEOUT, new Runnable() {
          @Override
          public void run() {
            stopScan();
            showNoSsidDialog();
          }
        });
  }

  /**
   * The dialog keeps the options array, so onOptionDialogItemClick can map the clicked index back
   * to an SSID.
   */
  private void showSelectWifiDialog(final List<String> ssidList) {
    setState(FA_SELECT_SSID);

    final FSOptionDialogFragment dialogFragment = FSOptionDialogFragment.newInstance(FA_SELECT_SSID,
        R.string.net_FA_scan_title,
        -1,
        R.string.net_BTN_refresh,
        R.string.button_use_without_connection,
        ssidList.toArray(new String[ssidList.size()]));
    dialogFragment.show(getSupportFragmentManager(), CONNECTION_DIALOG_TAG);
  }

  /**
   * SUCCESS means only that the attempt began. Completion arrives later through
   * onFlashAirConnectionChanged or onConnectionError, while a 90-second progress dialog waits.
   * ALREADY_CONNECTED skips straight to the main screen, and configuration or authentication
   * errors ask for a password.
   */
  private void connect(final String ssid, final String password) {
    setState(FA_CONNECTING);
    final FSNetworkStateManager.AttemptResult err = FSNetworkStateManager.INSTANCE.connect(this, ssid, password, true);
    FSLog.d(err);
    switch (err) {
      case SUCCESS:
        FSSimpleProgressDialogFragment.newInstance(FA_CONNECTING,
            -1,
            R.string.net_FA_connecting_msg,
            CONNECTING_TIMEOUT,
            R.string.net_BTN_cancel).show(getSupportFragmentManager(),
            CONNECTION_DIALOG_TAG);
        break;
      case ALREADY_CONNECTED: startMainActivity(true); break;
      case CONFIGURATION_ERROR:
      case AUTHENTICATION_ERROR: showPasswordDialog(ssid); break;
      default: showConnectionErrorDialog(); break;
    }
  }

  private void showPasswordDialog(final String ssid) {
    setState(FA_PASSWORD);

    // The SSID rides in the dialog's own arguments, so it survives until the user confirms.
    final Bundle args = new Bundle();
    args.putString(ARG_SSID, ssid);
    FSInputDialogFragment.newInstance(args,
        FA_PASSWORD,
        R.string.net_enter_password,
        R.string.msg_ask_password,
        R.string.net_BTN_ok,
        R.string.net_BTN_cancel,
        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)
    .show(getSupportFragmentManager(), CONNECTION_DIALOG_TAG);
  }

  private void showConnectionErrorDialog() {
    setState(FA_CONNECTION_ERROR);

    FSSimpleDialogFragment.newInstance(FA_CONNECTION_ERROR,
        -1,
        R.string.net_connection_error,
        R.string.net_BTN_refresh,
        R.string.button_use_without_connection,
        false).show(getSupportFragmentManager(), CONNECTION_DIALOG_TAG);
  }

  private void showNoSsidDialog() {
    setState(FA_NO_SSID);
    FSSimpleDialogFragment.newInstance(FA_NO_SSID,
        R.string.setup_scan_fail_title,
        R.string.setup_scan_fail_message,
        R.string.net_BTN_refresh,
        R.string.button_use_without_connection,
        false).show(getSupportFragmentManager(), CONNECTION_DIALOG_TAG);
  }

  /**
   * The timer is stopped so that no pending timeout fires after handoff. finish() removes the
   * walkthrough, and isConnect tells the main screen whether a connection was made.
   */
  private void startMainActivity(final boolean isConnect) {
    stopTimer();
    final Intent intent = new Intent(getApplication(), FSMainViewActivity.class);
    intent.putExtra("isConnect", isConnect);
    startActivity(intent);
    finish();
  }

  /**
   * Returns true while within 20 s of the last startScan. For example, a start at t=1000 ms gives
   * 15000 - 1000 = 14000 < 20000 at t=15000, so the result is true. After stopScan resets the
   * start time to 0, it returns false.
   */
  private boolean isScanContinue() {
    return System.currentTimeMillis() - mTimeLastScanStarted < SCAN_TIMEOUT;
  }

  /**
   * Zeroing the start time makes later callbacks treat the scan window as expired.
   */
  private void stopScan() {
    FSNetworkStateManager.INSTANCE.stopScan(this);
    mTimeLastScanStarted = 0L;
    stopTimer();
  }

  /**
   * 稼働中の{@link #mTimer}を停止してから、新しいCountDownTimerを作成して開始する。
   * @param timeout   {@link CountDownTimer#CountDownTimer(long, long)}と同じ
   * @param callback  タイマーが終了した際に実行される
   */
  private void startTimer(final long timeout, final Runnable callback) {
    synchronized (this) {
      stopTimer();

      // The tick interval equals the whole timeout, so only onFinish carries behaviour; onTick is
      // left empty.
      mTimer = new CountDownTimer(timeout, timeout) {
        @Override
        public void onTick(long millisUntilFinished) {

        }
        @Override
        public void onFinish() {
          // The reference is cleared after the callback runs, under the same lock that startTimer
          // and stopTimer use.
          callback.run();
          synchronized (FSWalkthroughActivity.this) {
            mTimer = null;
          }
        }
      }.start();
    }
  }

  /**
   * {@link #mTimer}が稼働中の場合のみ、停止する。
   */
  private void stopTimer() {
    synchronized (this) {
      if (mTimer != null) {
        mTimer.cancel();
        mTimer = null;
      }
    }
  }

  /**
   * Runs the forced scan off the UI thread and ignores its return value. Actual results come back
   * through onScanComplete or onScanError on the registered listener.
   */
  private void startFlashAirScan() {
    new AsyncTask<Context, Void, FSNetworkStateManager.AttemptResult>() {
      @Override
      protected FSNetworkStateManager.AttemptResult doInBackground(Context... params) {
        return FSNetworkStateManager.INSTANCE.startForceScan(params[0]);
      }

      @Override
      protected void onPostExecute(FSNetworkStateManager.AttemptResult attemptResult) {
      }
    }.execute(this);
  }
  /**
   * Creates new dot views on every call, highlighting the one at index page. The caller must empty
   * ll beforehand, and a null ll just leaves the dots unattached.
   */
  private void setPageIndicator(final int pageCount ,final int page, final ImageView[] dotsImage, final LinearLayout ll){
    for(int i=0 ;i < pageCount; i++) {
      dotsImage[i] = new ImageView(this);
      dotsImage[i].setPadding(0,0,20,0);
      if(i==page) {
        dotsImage[i].setImageResource(R.drawable.circle_blue);
      } else {
        dotsImage[i].setImageResource(R.drawable.circle);
      }
      if(ll != null){
        ll.addView(dotsImage[i]);
      }
    }
  }

  /**
   * The section number is stored in arguments rather than a field, so the framework can recreate
   * the fragment through the empty constructor.
   */
  public static class PlaceholderFragment extends Fragment {
    private static final String ARG_SECTION_NUMBER = "section_number";
    private AnimationDrawable mFrameAnimation = null;

    /**
     * Returns a new instance of this fragment for the given section
     * number.
     */
    public static PlaceholderFragment newInstance(final int sectionNumber) {
      final PlaceholderFragment fragment = new PlaceholderFragment();
      final Bundle args = new Bundle();
      args.putInt(ARG_SECTION_NUMBER, sectionNumber);
      fragment.setArguments(args);
      return fragment;
    }

    public PlaceholderFragment() {
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
        final Bundle savedInstanceState) {
      final View rootView;
      // The section equals the adapter position, 0 to 2, which indexes IMAGE_DRAWABLES and
      // MESSAGE_STRINGS.
      final int section = getArguments().getInt(ARG_SECTION_NUMBER);
      switch (section) {
        // The last page uses the connect layout, with its image and message taken from index 2 of
        // the arrays.
        case 2:
          rootView = inflater.inflate(R.layout.walkthrough_connect, container, false);
          final ProgressBar bar = (ProgressBar) rootView.findViewById(R.id.progressbar_horizontal);
          final TextView view = (TextView) rootView.findViewById(R.id.msg_waiting);
          ImageView targetImageView = (ImageView) rootView.findViewById(R.id.section_image);
          targetImageView.setImageResource(IMAGE_DRAWABLES[section]);
          TextView msg = (TextView) rootView.findViewById(R.id.section_msg);
          msg.setText(MESSAGE_STRINGS[section]);
          break;
        case 1:
          rootView = inflater.inflate(R.layout.walkthrough_common, container, false);
          targetImageView = (ImageView) rootView.findViewById(R.id.section_image);
          // The cast below requires walkthrough_animation to be an AnimationDrawable. The
          // animation is held stopped until setUserVisibleHint reports this page as visible.
          targetImageView.setImageResource(R.drawable.walkthrough_animation);
          mFrameAnimation = (AnimationDrawable) targetImageView.getDrawable();
          if (mFrameAnimation != null) {
            mFrameAnimation.stop();
          }
          msg = (TextView) rootView.findViewById(R.id.section_msg);
          msg.setText(MESSAGE_STRINGS[section]);
          break;
        case 0:
          // The welcome page shows its image without a message
          rootView = inflater.inflate(R.layout.walkthrough_common, container, false);
          targetImageView = (ImageView) rootView.findViewById(R.id.section_image);
          targetImageView.setImageResource(IMAGE_DRAWABLES[section]);
          msg = (TextView) rootView.findViewById(R.id.section_msg);
          msg.setText("");
          break;
        // Reached only for a position above 2, which would index past the three-entry arrays.
        default:
          rootView = inflater.inflate(R.layout.walkthrough_common, container, false);
          targetImageView = (ImageView) rootView.findViewById(R.id.section_image);
          targetImageView.setImageResource(IMAGE_DRAWABLES[section]);
          msg = (TextView) rootView.findViewById(R.id.section_msg);
          msg.setText(MESSAGE_STRINGS[section]);
      }
      return rootView;
    }

    /**
     * The pager calls this as pages become current. Before the view exists, isVisible() is false
     * and the hint is ignored, and mFrameAnimation is null on every page except page 1.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
      super.setUserVisibleHint(isVisibleToUser);

      if (isVisible()) {
        if (isVisibleToUser) {
          if (mFrameAnimation != null) {
            mFrameAnimation.start();
          }
        } else {
          if (mFrameAnimation != null) {
            mFrameAnimation.stop();
          }
        }
      }
    }
  }

  /**
   * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
   * one of the sections/tabs/pages.
   */
  public class SectionsPagerAdapter extends FragmentPagerAdapter {

    public SectionsPagerAdapter(final FragmentManager fm) {
      super(fm);
    }

    @Override
    public Fragment getItem(final int position) {
      // The FragmentPagerAdapter calls this only when it holds no fragment for the position yet.
      return PlaceholderFragment.newInstance(position);
    }

    @Override
    public int getCount() {
      // Must stay equal to the length of TITLE_STRINGS, IMAGE_DRAWABLES and MESSAGE_STRINGS.
      return 3;
    }

    @Override
    public CharSequence getPageTitle(final int position) {
      return null;
    }
  }

  /* ---------------------------------
   *  implements
   --------------------------------- */

  @Override
  public void onSimpleDialogCancel(FSSimpleDialogFragment fragment) {
    FSLog.w("Invalid state has been detected.");
  }

  @Override
  public void onSimpleDialogPositiveClick(FSSimpleDialogFragment fragment) {
    // For both the no-SSID and connection-error dialogs, the positive "refresh" button restarts
    // the scan with a fresh 20-second window.
    switch (fragment.getUsageCode()) {
      case FA_NO_SSID:
      case FA_CONNECTION_ERROR:
        fragment.dismiss();
        startScan();
        break;
      default:
        break;
    }
  }

  @Override
  public void onSimpleDialogNegativeClick(FSSimpleDialogFragment fragment) {
    // The negative button proceeds to the main screen without a connection.
    switch (fragment.getUsageCode()) {
      case FA_NO_SSID:
      case FA_CONNECTION_ERROR:
        fragment.dismiss();
        startMainActivity(false);
        break;
      default:
        break;
    }
  }

  @Override
  public void onSimpleProgressDialogCancel(FSSimpleProgressDialogFragment fragment) {
    // Cancelling the connecting wait goes back to scanning.
    switch(fragment.getUsageCode()) {
      case FA_CONNECTING:
        fragment.dismiss();
        startScan();
        break;
      default:
        break;
    }
  }

  @Override
  public void onSimpleProgressDialogTimeout(FSSimpleProgressDialogFragment fragment) {
    // The progress dialog's own 90-second timeout is treated as a connection failure.
    switch(fragment.getUsageCode()) {
      case FA_CONNECTING:
        fragment.dismiss();
        showConnectionErrorDialog();
        break;
      default:
        break;
    }
  }

  @Override
  public void onInputDialogPositiveClick(FSInputDialogFragment fragment, String text) {
    // Retries the same SSID with the typed password; a further auth failure reopens this dialog
    // through connect.
    switch (fragment.getUsageCode()) {
      case FA_PASSWORD:
        fragment.dismiss();
        connect(fragment.getArguments().getString(ARG_SSID), text);
        break;
      default:
        break;
    }
  }

  @Override
  public void onInputDialogNegativeClick(FSInputDialogFragment fragment) {
    switch (fragment.getUsageCode()) {
      case FA_PASSWORD:
        fragment.dismiss();
        startScan();
        break;
      default:
        break;
    }
  }

  @Override
  public void onOptionDialogItemClick(FSOptionDialogFragment fragment, int which) {
    switch (fragment.getUsageCode()) {
      case FA_SELECT_SSID:
        FSLog.d("(wifi) " + "Selected SSID: " + fragment.getOptions()[which]);
        fragment.dismiss();
        // The first attempt is made with a null password; a network that needs one comes back as a
        // configuration or authentication error and prompts for it.
        connect(fragment.getOptions()[which], null);
        break;
      default:
        break;
    }
  }

  @Override
  public void onOptionDialogPositiveClick(FSOptionDialogFragment fragment) {
    switch(fragment.getUsageCode()) {
      case FA_SELECT_SSID:
        fragment.dismiss();
        startScan();
        break;
      default:
        break;
    }
  }

  @Override
  public void onOptionDialogNegativeClick(FSOptionDialogFragment fragment) {
    switch (fragment.getUsageCode()) {
      case FA_SELECT_SSID:
        fragment.dismiss();
        startMainActivity(false);
        break;
      default:
        break;
    }
  }

  @Override
  public void onScanComplete(List<ScanResult> accessPointsList) {
    FSLog.d("onScanComplete");
    // Results are ignored unless scanning, for example after the user has already picked a
    // network.
    if (mState == FA_SCAN_SSID) {
      dismissDialog();
      final List<String> list = new ArrayList<String>();
      if (accessPointsList != null) {
        for (final ScanResult result : accessPointsList) {
          FSLog.d(result.SSID);
          // A network is kept if its BSSID is recognised as a FlashAir or its SSID starts with
          // "flashair"; the prefix check is case-sensitive.
          if (FSNetworkStateManager.isFlashAirBssid(result.BSSID) || result.SSID.startsWith("flashair")) {
            list.add(result.SSID);
            FSLog.d("add " + result.SSID);
          }
        }
      }
      // No matches triggers a rescan while the window is open, one match connects directly, and
      // several matches open a chooser.
      if (list.isEmpty()) {
        FSLog.d("(wifi) Scan finished with no results, sending null Dialog");
        // For example, if a scan started at t=0 returns nothing at t=5 s, the scan is repeated
        // without rearming the timer, which still fires at t=20 s.
        if (isScanContinue()) {
          startFlashAirScan();
        } else {
          showNoSsidDialog();
        }
      } else if (list.size() == 1) {
        FSLog.d("ssid is " + list.get(0));
        connect(list.get(0), null);
      } else {
        showSelectWifiDialog(list);
      }
    }
  }

  @Override
  public void onScanError(FSNetworkStateManager.AttemptResult errorCode) {
    FSLog.d("onScanError");
    // Unlike the empty-result path, an error restarts through startScan, which resets both the
    // start time and the timer. An error at t=19 s therefore opens a new window ending at t=39 s.
    if (mState == FA_SCAN_SSID) {
      dismissDialog();
      if (isScanContinue()) {
        startScan();
      } else {
        showNoSsidDialog();
      }
    }
  }

  @Override
  public void onConnected(String ssid, String bssid, int ipAddress) {
    FSLog.d("onConnected");
  }

  @Override
  public void onConnectionError(String ssid, FSNetworkStateManager.AttemptResult err) {
    FSLog.d("onConnectionError");
    // Connection errors matter only while waiting on a connection attempt.
    if (mState == FA_CONNECTING) {
      dismissDialog();

      FSLog.d("FSWalkthroughActivity#onConnectionError " + err);
      // Authentication failures ask for a password. Otherwise the scan-start time, which connect
      // leaves untouched, decides the outcome: an error 12 s after scanning began triggers a
      // rescan, and one after 20 s shows the error dialog.
      if (err == FSNetworkStateManager.AttemptResult.AUTHENTICATION_ERROR) {
        showPasswordDialog(ssid);
      } else if (isScanContinue()) {
        startScan();
      } else {
        showConnectionErrorDialog();
      }
    }
  }

  @Override
  public void onConnectionLost() {
  }

  @Override
  public void onConnectionRestored(String ssid, String bssid, int ipAddress) {
  }

  @Override
  public void onConnectionChanged(String ssid, String bssid, int ipAddress) {
  }

  @Override
  public void onDisconnected() {
  }

  @Override
  public void onFlashAirConnectionChanged(FSFlashAirConnectionState state) {
    // These events arrive from FSFlashAirInfoManager, which receives this activity through
    // setActivity in onResume.
    FSLog.d("onFlashAirConnectionChanged state:" + state.toString());

    switch (state) {
      case CONNECTED:
        if (mState == FA_CONNECTING) {
          dismissDialog();
          // Resetting the start time closes the scan window before leaving for the main screen.
          mTimeLastScanStarted = 0L;
          final String ssid = FSFlashAirInfoManager.INSTANCE.getSsid();
          final String msg = getString(R.string.msg_connection_complete, ssid);
          Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
          startMainActivity(true);
        }
        break;
      default:
        break;
    }
  }

  /**
   * The remaining FlashAir info callbacks are no-ops, because the walkthrough reacts only to the
   * connection state.
   */
  @Override
  public void onSetSsidAndPassword(boolean state) {
  }

  @Override
  public void onSetAppMode(boolean state) {
  }

  @Override
  public void onSetAutoTimeout(boolean state) {
  }

  @Override
  public void onEnablePhotoShareMode(boolean state) {
  }

  @Override
  public void onDisablePhotoShareMode(boolean state) {
  }

  @Override
  public void onGetSpace(long total, long free, long sector) {
  }

  @Override
  public void onGetAutoTimeout(int time) {
  }

  @Override
  public void onIsWebdavAvailable(boolean state) {
  }

  @Override
  public void onSetMastercode(boolean state) {
  }

  @Override
  public void onSetBridgeSsidAndPassword(boolean state) {
  }

  @Override
  public void onGetBridgeSsid(String bridgeSsid) {
  }

  @Override
  public void onGetBridgePassword(String password) {
  }

  @Override
  public void onSetWebDavMode(boolean state) {
  }

  @Override
  public void onContentsChanged() {
  }

  @Override
  public void onGetBridgeSsidAndPassword(String ssid, String password) {
  }

  @Override
  public void onError(FSRequestType type, FSError error) {
  }

  @Override
  public void onSetWebDavAndTimezone(boolean state) {
  }

  @Override
  public void onGetWebDavMode(FSFwCommon.WebDavMode mode) {
  }

  @Override
  public void onGetTimezone(int result) {
  }

  @Override
  public void onClearMastercode(boolean state) {
  }

  @Override
  public void onGetPhotoShareModeSsid(String result) {
  }

  /**
   * Closes whichever connection dialog currently holds the shared tag, and does nothing if none is
   * shown.
   */
  private void dismissDialog() {
    final Fragment frag = getSupportFragmentManager().findFragmentByTag(CONNECTION_DIALOG_TAG);
    if (frag != null && frag instanceof DialogFragment) {
      ((DialogFragment)frag).dismiss();
    }
  }
}
