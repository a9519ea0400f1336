package jp.co.selletor.android.FlashAir.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import jp.co.selletor.android.FlashAir.R;
import jp.co.selletor.android.FlashAir.dialog.SimpleDialogFragment;
import jp.co.selletor.android.FlashAir.dialog.SimpleOKDialog;
import jp.co.selletor.android.FlashAir.manager.ApplicationSettingManager;
import jp.co.selletor.android.FlashAir.manager.Constant;
import jp.co.selletor.android.FlashAir.manager.EnumDefinition;
import jp.co.selletor.android.FlashAir.manager.FirebaseUtils;
import jp.co.selletor.android.FlashAir.manager.Logger;
import jp.co.selletor.android.FlashAir.manager.UICommon;
import jp.co.selletor.android.FlashAir.manager.Utils;

/**
 * {@code Activity} class for showing license and policy text for the first time app run
 * or other call by user from other screen
 *
 */
public class AgreementScreen extends BaseActivity implements SimpleDialogFragment.Listener{

    /**
     * Tag for Log
     */
    public static final String TAG = AgreementScreen.class.getSimpleName();
    /**
     * Key for the "opened when the app starts" flag in Intent and {@code Bundle}
     */
    public static final String OPEN_WHEN_START_APP = "openWhenStartApp";
    /**
     * Key for storing the screen status (Activity.onCreate()) for {@code Bundle}
     */
    private static final String IS_ACTIVITY_CREATED_BEFORE = "isActivityCreatedBefore";

    /**
     * Plain {@code Button} user click agree the agreement
     */
    private Button mAgreeButton;
    /**
     * Plain {@code Button} user click disagree the agreement
     */
    private Button mDisagreeButton;
    /**
     * Plain {@code ScrollView} body of this Activity
     */
    private ScrollView mScrollView;

    /**
     * State flags of this screen's lifecycle and flow
     */
    private boolean mIsOpenWhenStartApp, mIsOnCreateCalled, mIsOnStartCalled, mIsOpenDeviceSetting;

    /**
     * Sets up the flow flags. The first onStart after a fresh launch must not count as a return
     * from the background.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agreement);
        // All four flags start false. Only a fresh launch sets the "created" flag to true.
        mIsOpenWhenStartApp = mIsOnCreateCalled = mIsOnStartCalled = mIsOpenDeviceSetting = false;
        // On recreation the saved created flag is normally false, because onStart already used it
        // up before the state was saved. So the next onStart treats the recreation as a return to
        // the foreground.
        if (savedInstanceState != null) {
            mIsOpenWhenStartApp = savedInstanceState.getBoolean(OPEN_WHEN_START_APP, false);
            mIsOnCreateCalled = savedInstanceState.getBoolean(IS_ACTIVITY_CREATED_BEFORE, false);
        } else {
            mIsOnCreateCalled = true;       //this is the first time onCreate is called.
            Intent intent = getIntent();
            if (intent != null) {
                // A missing extra means the screen was opened from another screen, not at app
                // start.
                mIsOpenWhenStartApp = intent.getBooleanExtra(OPEN_WHEN_START_APP, false);
            }
        }
        initView();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Marks that onStart ran, so the onResume that follows does not run
        // onBackgroundToForeground a second time.
        mIsOnStartCalled = true;
        // The first onStart after onCreate uses up the created flag. Any later onStart, which
        // comes after onStop, is a return from the background.
        if (mIsOnCreateCalled) {
            mIsOnCreateCalled = false;
        } else {
            onBackgroundToForeground();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A resume right after onStart uses up the start flag. A resume with no onStart before it
        // (after a plain pause) is handled as a return from the background.
        if (mIsOnStartCalled) {
            mIsOnStartCalled = false;
        } else {
            onBackgroundToForeground();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(OPEN_WHEN_START_APP, mIsOpenWhenStartApp);
        // Saves the created flag as it stands now, which onCreate reads back on recreation.
        outState.putBoolean(IS_ACTIVITY_CREATED_BEFORE, mIsOnCreateCalled);
    }

    @Override
    public void onBackPressed() {
        // During the app-start flow, back is ignored so the user has to agree or disagree.
        if (!mIsOpenWhenStartApp)
            super.onBackPressed();
    }

    @Override
    public void onSimpleDialogPositiveClick(SimpleDialogFragment dialog) {
        switch (dialog.getUsageCode()) {
            // 115 is the usage code given to the dialog in showDialogGotoSettingNotification.
            case Constant.USAGE_CODE_NOTIFICATION_DIALOG_MESSAGE:
                // Set before leaving, so the next return to the foreground checks whether
                // notifications were turned on. If the settings screen cannot be opened, the flag
                // stays set.
                mIsOpenDeviceSetting = true;
                try {
                    startActivity(Utils.getNotificationSettingsIntent(AgreementScreen.this));
                } catch (ActivityNotFoundException e) {
                    Logger.d(TAG, "start device notification setting exception: " + e.toString());
                } catch (Exception ignored){}
                break;
            default:
                break;
        }
    }

    @Override
    public void onSimpleDialogNegativeClick(SimpleDialogFragment dialog) {
        switch (dialog.getUsageCode()) {
            case Constant.USAGE_CODE_NOTIFICATION_DIALOG_MESSAGE:
                dialog.dismiss();
                // Cancelling the notification prompt during the app-start flow still moves on to
                // the next screen.
                if (mIsOpenWhenStartApp) {
                    changeToOtherScreen();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onSimpleDialogCancel(SimpleDialogFragment dialog) {
    }

    /**
     * Method initialize view for this Activity
     */
    private void initView() {
        ActionBar actionBar = getSupportActionBar();
        EnumDefinition.AgreementUserState agreementScreenState = ApplicationSettingManager.getAgreementUserState(this);
        if(actionBar != null) {
            // When opened at app start there is no title or Up navigation, only a custom white
            // bar.
            if(!mIsOpenWhenStartApp) {
                actionBar.setTitle(R.string.agreement_title);
            } else {
                actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
                actionBar.setDisplayShowCustomEnabled(true);
                actionBar.setCustomView(R.layout.agreement_action_bar_layout);
                actionBar.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
            }
        }
        initHtmlMarkupTv(R.string.agreement_content_1, R.id.agreement_content_1);
        initHtmlMarkupTv(R.string.agreement_content_6, R.id.agreement_content_6);

        mAgreeButton = findViewById(R.id.button_agree);
        mAgreeButton.setOnClickListener(mListener);
        mDisagreeButton = findViewById(R.id.button_disagree);
        mDisagreeButton.setOnClickListener(mListener);
        // A stored choice disables the button that matches it, so the user can only change the
        // choice.
        if(agreementScreenState != null)
            onChangeButtonState(EnumDefinition.AgreementUserState.isAgree(agreementScreenState));
        else {
            // With no stored choice, both buttons stay disabled until the text has been scrolled
            // to the bottom.
            mAgreeButton.setEnabled(false);
            mDisagreeButton.setEnabled(false);

            mScrollView = findViewById(R.id.scroll_view_agreement_message);
            mScrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                @Override
                public void onScrollChanged() {
                    checkAndEnableAgreeDisagreeButton();
                }
            });

            View parentLayoutView = findViewById(R.id.parent_layout);
            // The layout listener covers text short enough to need no scrolling. It enables the
            // buttons after the first layout.
            parentLayoutView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    checkAndEnableAgreeDisagreeButton();
                }
            });
        }
    }
    /**
     * Checking the scroll view if user has to scroll the view to bottom then
     * make the agree button and disagree button enabled
     */
    private void checkAndEnableAgreeDisagreeButton() {
        // Example: a child bottom of 2000px, a view height of 800 and scrollY of 1200 gives 2000
        // <= 2000, which counts as the bottom. Once a choice is stored, these listeners change
        // nothing.
        if(ApplicationSettingManager.getAgreementUserState(this) == null &&
                mScrollView.getChildAt(0).getBottom()
                        <= (mScrollView.getHeight() + mScrollView.getScrollY())) {
            mAgreeButton.setEnabled(true);
            mDisagreeButton.setEnabled(true);
        }
    }
    /**
     * Click listener for agree and disagree button
     */
    private final View.OnClickListener mListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            switch(id) {
                case R.id.button_disagree:
                    onUserClickDisagree();
                    break;
                case R.id.button_agree:
                    onUserClickAgree();
                    break;
            }
        }
    };
    /**
     * Method handle when the application move from background to foreground
     */
    private void onBackgroundToForeground() {
        // Outside Japan, any return to the foreground leaves this screen. In the app-start flow it
        // moves on; otherwise it just closes.
        if(!Utils.isUserInJapan()){
            if (mIsOpenWhenStartApp) {
                changeToOtherScreen();
            } else {
                finish();
            }
        } else {
            // In Japan, only a return from the device notification settings is acted on, and the
            // flag is cleared first.
            if (mIsOpenDeviceSetting) {
                mIsOpenDeviceSetting = false;
                if (isAndroidKitkatAndAboveAndNotificationOFF()) {
                    showDialogNotificationStillOFF();
                } else {
                    if (mIsOpenWhenStartApp) {
                        changeToOtherScreen();
                    }
                }
            }
        }
    }
    /**
     * Method handle if the 'notification' is still OFF on mobile.
     */
    private void showDialogNotificationStillOFF() {
        // The tag check stops a second copy of the dialog being stacked on a repeated return.
        if (!UICommon.isDialogFragmentShowing(this, "notificationStillOffDialogMessage")) {
            SimpleOKDialog simpleOKDialog = new SimpleOKDialog();
            Bundle bundle = new Bundle();
            bundle.putString("dialogMessage", getString(R.string.notification_still_off_dialog_message));
            simpleOKDialog.setArguments(bundle);
            // Only the app-start flow moves on after OK. Otherwise the user stays on this screen.
            if (mIsOpenWhenStartApp) {
                simpleOKDialog.setListener(new SimpleOKDialog.SimpleDialogListenerInterface() {
                    @Override
                    public void onPositiveButtonClicked() {
                        changeToOtherScreen();
                    }
                });
            }
            simpleOKDialog.show(getSupportFragmentManager(), "notificationStillOffDialogMessage");
        }
    }
    /**
     * Plain method show "Please Wait" Dialog
     */
    private void showDialogPleaseWait() {
        UICommon.showSimpleProgressDialog(this, -1, R.string.message_waiting);
    }
    /**
     * Plain method closing "Please Wait" Dialog
     */
    private void closeDialogPleaseWait() {
        UICommon.dismissSimpleProgressDialog(this);
    }
    /**
     * Plain method show dialog guiding the user to the notification settings
     */
    private void showDialogGotoSettingNotification() {
        if (!UICommon.isDialogFragmentShowing(this, "notificationDialogMessage")) {
            // Usage code 115 sends the button clicks to the handlers above.
            SimpleDialogFragment dialog = SimpleDialogFragment.newInstance(Constant.USAGE_CODE_NOTIFICATION_DIALOG_MESSAGE, -1, R.string.notification_off_dialog_message, R.string.button_ok, R.string.button_cancel, false);
            dialog.show(getSupportFragmentManager(), "notificationDialogMessage");
        }
    }
    /**
     * @return {@code true} if the device is KitKat or above and notification is disabled
     */
    private boolean isAndroidKitkatAndAboveAndNotificationOFF() {
        return Utils.isAndroidKitkatAndAbove() && !Utils.isNotificationEnabled(this, getString(R.string.firebase_notification_channel_id));
    }
    /**
     * @return {@code true} if the user should be guided to turn notification on,
     * return {@code false} when otherwise
     */
    private boolean isNeedGuideUserAboutNotification() {
        // Below KitKat this always returns true, so the settings prompt is always shown there
        // after agreeing.
        boolean isNotificationOFF = true;
        if (Utils.isAndroidKitkatAndAbove()) {
            isNotificationOFF = !Utils.isNotificationEnabled(this, getString(R.string.firebase_notification_channel_id));
        }
        return isNotificationOFF;
    }
    /**
     * Plain method handle event when user click button disagree the agreement
     */
    private void onUserClickDisagree() {
        onChangeButtonState(false);
        // The choice is stored before Firebase is disabled in both branches.
        if (mIsOpenWhenStartApp) {
            ApplicationSettingManager.setAgreementUserState(this, EnumDefinition.AgreementUserState.DISAGREE);
            // In the app-start flow there is no callback and no wait dialog. The screen moves on
            // right away.
            FirebaseUtils.disableFirebasePushAndAnalytic(null);
            changeToOtherScreen();
        } else {
            ApplicationSettingManager.setAgreementUserState(this, EnumDefinition.AgreementUserState.DISAGREE);
            showDialogPleaseWait();
            FirebaseUtils.disableFirebasePushAndAnalytic(new FirebaseUtils.FirebaseManagerCallBack() {
                @Override
                public void onDisableFirebasePushAndAnalyticComplete() {
                    // The callback may arrive off the main thread, so the dialog is closed through
                    // runOnUiThread.
                    AgreementScreen.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            closeDialogPleaseWait();
                        }
                    });
                }
            });
        }
    }
    /**
     * Plain method handle event when user click button agree the agreement
     */
    private void onUserClickAgree() {
        onChangeButtonState(true);
        // The choice is stored before any notification prompt. Cancelling the prompt leaves the
        // agreement in place.
        ApplicationSettingManager.setAgreementUserState(this, EnumDefinition.AgreementUserState.AGREE);
        FirebaseUtils.enableFirebasePushAndAnalytic();
        if(isNeedGuideUserAboutNotification()) {
            showDialogGotoSettingNotification();
        } else {
            if (mIsOpenWhenStartApp) {
                changeToOtherScreen();
            }
        }
    }
    /**
     * Method explain to user their agreement will be change
     * @param agree represent for (value true), disagree for (value false)
     */
    private void onChangeButtonState(boolean agree) {
        if(agree) {
            mAgreeButton.setEnabled(false);
            mDisagreeButton.setEnabled(true);
        } else {
            mAgreeButton.setEnabled(true);
            mDisagreeButton.setEnabled(false);
        }
    }
    /**
     * Method initiate {@code TextView} render a Html text inner it
     * @param resource string resource to put in text of this {@code TextView}
     * @param id id of {@code TextView}
     */
    private void initHtmlMarkupTv(int resource, int id) {
        // A missing view or an empty string leaves the layout's own text unchanged.
        TextView htmlMarkupTv = findViewById(id);
        if (htmlMarkupTv != null) {
            // Needed so links in the HTML text respond to taps.
            htmlMarkupTv.setMovementMethod(LinkMovementMethod.getInstance());
            String text = getString(resource);
            if (!text.isEmpty()) {
                // Android N and above take a mode flag; older versions only have the one-argument
                // form.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    htmlMarkupTv.setText(Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY));
                } else {
                    htmlMarkupTv.setText(Html.fromHtml(text));
                }
            }
        }
    }
    /**
     * Method handle for changing to {@code MainActivity} after user agree
     * the agreement
     * If WalkThrough was never shown it will bring the app to {@code WalkThroughActivity}
     */
    private void changeToOtherScreen() {
        Intent intent;
        if(!ApplicationSettingManager.isWalkThroughHasBeenShown(this)) {
            intent = new Intent(this, WalkThroughActivity.class);
            intent.putExtra("startFromLicenseOrWalkThroughScreen", true);
        } else {
            intent = new Intent(this, MainActivity.class);
            intent.putExtra("isConnect", false);
            intent.putExtra("useWithoutConnection", false);
        }
        startActivity(intent);
        // Finishing removes this screen from the back stack, so back from the next screen does not
        // return here.
        finish();
    }
}
