/*
 * Displays the license text from the app assets. When launched from the splash screen, the user
 * must accept it before continuing. onCreate reads the locale-specific asset file, then
 * PreparingLicenseAsyncTask adds links and a right-aligned passage off the main thread and hands
 * the result back through PreparingListener. Accepting records that the EULA was shown and opens
 * the agreement, walkthrough or main screen. Across rotations the scroll offset is kept per
 * orientation as a pair of previous and latest values, written in onSaveInstanceState and
 * reapplied after the text is laid out.
 */
package jp.co.selletor.android.FlashAir.activity;

import android.Manifest;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.AlignmentSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.Locale;

import jp.co.selletor.android.FlashAir.FlashAirApplication;
import jp.co.selletor.android.FlashAir.R;
import jp.co.selletor.android.FlashAir.manager.ApplicationSettingManager;
import jp.co.selletor.android.FlashAir.manager.Constant;
import jp.co.selletor.android.FlashAir.manager.EnumDefinition;
import jp.co.selletor.android.FlashAir.manager.FirebaseUtils;
import jp.co.selletor.android.FlashAir.manager.Logger;
import jp.co.selletor.android.FlashAir.manager.RuntimePermissionManager;
import jp.co.selletor.android.FlashAir.manager.UICommon;
import jp.co.selletor.android.FlashAir.manager.Utils;
import jp.co.selletor.android.FlashAir.manager.singleclick.OnSingleClickListener;

public class FlashAirLicenseActivity extends AppCompatActivity {
    /**
     * Intent extra keys. The splash flag makes the screen modal: back is ignored and the accept
     * button is shown. The settings flag only triggers a topic subscription in onResume.
     */
    public static final String START_FROM_SETTING_SCREEN = "startFromSettingScreen";
    public static final String START_FROM_SPLASH_SCREEN = "startFromSplashScreen";
    /**
     * Means "no offset recorded". The scroll checks treat any negative entry as unset.
     */
    private static final int UNKNOWN_VALUE = -1;
    /**
     * Paths relative to the assets folder, opened through getAssets().
     */
    private static final String LICENSE_EN_URL = "license/license_en.txt";
    private static final String LICENSE_JA_URL = "license/license_ja.txt";
    private static final String TAG = FlashAirLicenseActivity.class.getSimpleName();
    private TextView mTvMessage;
    private ActionBar mActionBar;
    private RelativeLayout mLicenseLayout;
    private LinearLayout mButtonLayout;
    private ScrollView mScrollView;
    private boolean mIsStartFromSplashScreen = false;

    /**
     * The orientation from Configuration, refreshed in onCreate and onResume. onSaveInstanceState
     * uses it to choose which array receives the current offset.
     */
    private int mCurrentOrientation = 0;
    // Index 0 is old position, index 1 is current position.
    private int[] mPortraitOrientation = {UNKNOWN_VALUE, UNKNOWN_VALUE};
    private int[] mLandscapeOrientation = {UNKNOWN_VALUE, UNKNOWN_VALUE};

    private RuntimePermissionManager mRuntimePermissionManager = new RuntimePermissionManager();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_flashair_license);
        Intent intent = getIntent();
        Bundle mBundle = intent == null ? null : intent.getExtras();
        if(mBundle != null){
            // A missing intent or missing extras leave the flag false, which is plain viewing
            // mode.
            mIsStartFromSplashScreen = mBundle.getBoolean(START_FROM_SPLASH_SCREEN, false);
        }
        final Button btnAccept = (Button) findViewById(R.id.btn_accept_license);
        mButtonLayout = (LinearLayout) findViewById(R.id.buttons_layout);
        mTvMessage = (TextView) findViewById(R.id.txtv_license_message);
        mActionBar = getSupportActionBar();
        mLicenseLayout = (RelativeLayout) findViewById(R.id.activity_license);
        // Without a LinkMovementMethod, the URLSpans added later would not respond to taps.
        mTvMessage.setMovementMethod(LinkMovementMethod.getInstance());
        mScrollView = (ScrollView) findViewById(R.id.scroll_view_message);

        btnAccept.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                // Records acceptance, opens the screen chosen by getIntentActivity, and finishes
                // so back cannot return here.
                changeDisplayEULA();
                startActivity(getIntentActivity());
                finish();
            }
        });

        mCurrentOrientation = getResources().getConfiguration().orientation;

        // Both strings are read from assets and resources on the main thread before the task
        // starts. Only the span building runs in the background.
        new PreparingLicenseAsyncTask(this, getLicenseString(), getTextToRight(), new PreparingLicenseAsyncTask.PreparingListener() {
            @Override
            public void onStartPreparing() {
                mTvMessage.setText("");
                mButtonLayout.setVisibility(View.GONE);
                btnAccept.setVisibility(View.GONE);
                // While loading: black bar, white text on black. Passing 0 (View.VISIBLE) makes
                // the button layout visible again, though the accept button itself stays GONE.
                setupColorEULAScreen(Color.BLACK, Color.WHITE, Color.BLACK, 0);
            }

            @Override
            public void onPreparingCompleted(SpannableString messageText) {
                mTvMessage.setText(messageText);
                // The accept button appears only for a splash launch. Otherwise the screen
                // switches to a dark grey bar, the resource text colour, a white background and a
                // hidden button layout.
                if(mIsStartFromSplashScreen){
                    mButtonLayout.setVisibility(View.VISIBLE);
                    btnAccept.setVisibility(View.VISIBLE);
                }else{
                    setupColorEULAScreen(Color.DKGRAY, ContextCompat.getColor(FlashAirLicenseActivity.this, R.color.license_message_color), Color.WHITE, View.GONE);
                }
                // Called after the final text is set, so a restored offset applies to the laid-out
                // content.
                scrollLicenseContent();
            }
        }).execute();

        if(mIsStartFromSplashScreen){
            // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU). It is
            // requested with code 70, and these callbacks are empty because the answer is handled
            // in onRequestPermissionsResult.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && mRuntimePermissionManager != null){
                mRuntimePermissionManager.requestAppPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 70, new RuntimePermissionManager.OnReceiveRequestPermissionResult() {
                    @Override
                    public void onPermissionGranted(int requestCode) {

                    }

                    @Override
                    public void onPermissionDenied(int requestCode) {

                    }

                    @Override
                    public void onOpenAppSettings() {

                    }
                });
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the result to the manager. On grant, the application sets up its notification
        // channel; denial and the settings callback do nothing.
        mRuntimePermissionManager.onRequestPermissionResult(this, requestCode, permissions, grantResults, new RuntimePermissionManager.OnReceiveRequestPermissionResult() {
            @Override
            public void onPermissionGranted(int requestCode) {
                FlashAirApplication.getInstance().setNotificationChannel();
            }

            @Override
            public void onPermissionDenied(int requestCode) {

            }

            @Override
            public void onOpenAppSettings() {

            }
        });
    }

    private void changeDisplayEULA() {
        ApplicationSettingManager.setDisplayEULA(this, true);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (getIntent() != null) {
            Bundle mBundle = getIntent().getExtras();
            if(mBundle != null && mBundle.getBoolean(START_FROM_SETTING_SCREEN))
                FirebaseUtils.subscribeTopicByDefaultLanguage(this);
        }

        // Kept current because onSaveInstanceState relies on it as the key for the scroll offset.
        mCurrentOrientation = getResources().getConfiguration().orientation;
    }

    /**
     * The visibility argument affects only the button layout. The action bar branch depends on the
     * launch extras, not on the colours passed in.
     */
    private void setupColorEULAScreen(int actionBarColor, int textColorMessage, int layoutColor, int visibility){
        mButtonLayout.setVisibility(visibility);
        mTvMessage.setTextColor(textColorMessage);
        mLicenseLayout.setBackgroundColor(layoutColor);
        if(getIntent() != null) {
            Bundle mBundle = getIntent().getExtras();

            if(mBundle != null) {
                // A splash launch gets a custom action bar view with a centred title on
                // actionBarColor. Other launches only set the standard title, and actionBarColor
                // is not used.
                if (mBundle.getBoolean(START_FROM_SPLASH_SCREEN)) {
                    mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
                    mActionBar.setDisplayShowCustomEnabled(true);
                    mActionBar.setCustomView(R.layout.license_custom_action_bar_layout);
                    mActionBar.setBackgroundDrawable(new ColorDrawable(actionBarColor));
                    setActionBarTitle(getResources().getString(R.string.setting_flashair_license_title));
                } else {
                    mActionBar.setTitle(getResources().getString(R.string.setting_flashair_license_title));
                }
            }
        }
    }

    /**
     * Checks in this order. First, the agreement screen when Utils.isUserInJapan() and no
     * agreement state is stored yet. Next, the walkthrough if it has not been shown. Otherwise
     * MainActivity, with both connection flags false.
     */
    private Intent getIntentActivity(){
        EnumDefinition.AgreementUserState state = ApplicationSettingManager.getAgreementUserState(this);
        boolean walkThroughHasBeenShown = ApplicationSettingManager.isWalkThroughHasBeenShown(this);
        if(Utils.isUserInJapan() && state == null){
            Intent agreementScreenIntent = new Intent(this, AgreementScreen.class);
            agreementScreenIntent.putExtra("openWhenStartApp", true);
            return agreementScreenIntent;
        }else if(!walkThroughHasBeenShown){
            Intent walkThroughActivityIntent = new Intent(this, WalkThroughActivity.class);
            walkThroughActivityIntent.putExtra("startFromLicenseOrWalkThroughScreen", true);
            return walkThroughActivityIntent;
        }else{
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("isConnect", false);
            intent.putExtra("useWithoutConnection", false);
            return intent;
        }
    }

    private void setActionBarTitle(String mTitle){
        // Called only from the splash branch of setupColorEULAScreen, right after setCustomView,
        // so the custom layout and its ids are present.
        View viewActionBar = mActionBar.getCustomView();
        TextView textViewTitle = (TextView)viewActionBar.findViewById(R.id.license_title);
        LinearLayout layoutCanvas = (LinearLayout) viewActionBar.findViewById(R.id.license_action_bar_layout);
        layoutCanvas.setGravity(Gravity.CENTER);
        textViewTitle.setText(mTitle);
        textViewTitle.setGravity(Gravity.CENTER);
    }

    @Override
    public void onBackPressed() {
        // From the splash screen the back key does nothing, so accepting is the only way forward.
        if(!mIsStartFromSplashScreen){
            super.onBackPressed();
        }
    }

    private String getLocaleLanguage(){
        return Locale.getDefault().getLanguage();
    }

    private String getLicenseString(){
        // Any language other than Japanese uses the English file.
        if(getLocaleLanguage().equals(Locale.JAPAN.getLanguage())){
            return readLicenseStringFromFile(LICENSE_JA_URL);
        }else{
            return readLicenseStringFromFile(LICENSE_EN_URL);
        }
    }

    /**
     * The returned passage must occur in the matching license file, because
     * formatLicenseMessageText finds it with indexOf.
     */
    private String getTextToRight(){
        if(getLocaleLanguage().equals(Locale.JAPAN.getLanguage())){
            return getString(R.string.license_text_to_right_ja);
        }else{
            return getString(R.string.license_text_to_right_en);
        }
    }

    /**
     * Reads the asset line by line and ends every line with "\n", so a final newline is always
     * added. On IOException it logs and returns "", and the task then formats an empty text.
     */
    private String readLicenseStringFromFile(String directionPath){
        String content = "";
        try {
            InputStream inputStream = getAssets().open(directionPath);

            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString;
                StringBuilder stringBuilder = new StringBuilder();

                while ((receiveString = bufferedReader.readLine()) != null) {
                    stringBuilder.append(receiveString).append("\n");
                }

                inputStream.close();
                bufferedReader.close();
                inputStreamReader.close();
                content = stringBuilder.toString();
            }
        }
        catch (IOException e) {
            Logger.e(TAG, "File not found: " + e.toString());
        }
        return content;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Stores the live offset first, so the arrays saved below include it. oldScrollInfo holds
        // the spot from Utils.getScrollSpot, used as a fallback after restore.
        if (Utils.isValidOrientation(mCurrentOrientation)) {
            saveCurrentScrollPosition(mCurrentOrientation, mScrollView.getScrollY());
            savedInstanceState.putIntArray("oldScrollInfo", Utils.getScrollSpot(mScrollView, mTvMessage));
            savedInstanceState.putInt("oldOrientation", mCurrentOrientation);
        }

        // Written even when the orientation check fails, so the history survives every save.
        savedInstanceState.putIntArray("portraitOrientation", mPortraitOrientation);
        savedInstanceState.putIntArray("landscapeOrientation", mLandscapeOrientation);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Replaces both arrays wholesale. These and the two old* fields are read by
        // scrollLicenseContent once the text is ready.
        mPortraitOrientation = savedInstanceState.getIntArray("portraitOrientation");
        mLandscapeOrientation = savedInstanceState.getIntArray("landscapeOrientation");

        mOldScrollInfo = savedInstanceState.getIntArray("oldScrollInfo");
        // Defaults to 0 when no orientation was saved.
        mOldOrientation = savedInstanceState.getInt("oldOrientation", 0);
    }

    /**
     * Holds the activity through a WeakReference, so a pending task does not keep a destroyed
     * activity alive. If the reference is cleared, the dialog and listener calls are skipped.
     */
    private static class PreparingLicenseAsyncTask extends AsyncTask<Void, Void, SpannableString> {
        WeakReference<FragmentActivity> mLicenseActivity;
        String mLicenseText;
        String mTextToRight;
        PreparingListener mListener;

        private interface PreparingListener {
            void onStartPreparing();
            void onPreparingCompleted(SpannableString messageText);
        }

        private PreparingLicenseAsyncTask(FragmentActivity activity, String licenseText, String textToRight, PreparingListener listener){
            mLicenseActivity = new WeakReference<>(activity);
            mLicenseText = licenseText;
            mTextToRight = textToRight;
            mListener = listener;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            FragmentActivity activity = mLicenseActivity.get();
            if(activity != null){
                // The progress dialog is shown before the listener clears the text and hides the
                // buttons, and it is dismissed in onPostExecute.
                UICommon.showSimpleProgressDialog(activity, Constant.USAGE_CODE_SIMPLE_PROGRESS_DIALOG, R.string.message_waiting);
                mListener.onStartPreparing();
            }else{
                Logger.d(TAG, "Activity is null onPreExecute()");
            }
        }

        @Override
        protected SpannableString doInBackground(Void... arrays) {
            // Only string and span work runs here; no views are touched off the main thread.
            return formatLicenseMessageText(mLicenseText, mTextToRight);
        }

        @Override
        protected void onPostExecute(SpannableString results) {
            super.onPostExecute(results);
            FragmentActivity activity = mLicenseActivity.get();

            if(activity != null){
                // Runs on the main thread. The dialog is dismissed before the listener sets the
                // text and restores scroll.
                UICommon.dismissSimpleProgressDialog(activity);
                mListener.onPreparingCompleted(results);
            }else{
                Logger.d(TAG, "Activity is null onPostExecute()");
            }
        }

        /**
         * Builds the spans in four passes. Linkify adds web and email links, an alignment span
         * covers the textToRight passage, the Linkify spans are re-flagged, and then fixed phrases
         * get their own links.
         */
        private SpannableString formatLicenseMessageText(String licenseText, String textToRight){
            SpannableString spanString = new SpannableString(licenseText);
            Linkify.addLinks(spanString, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);

            int start = licenseText.indexOf(textToRight);
            // The span starts one character before the first occurrence of textToRight and ends at
            // its last character. The alignment is ALIGN_OPPOSITE, or ALIGN_NORMAL when UICommon
            // reports an RTL layout.
            spanString.setSpan(new AlignmentSpan.Standard(UICommon.isRTLLayout()? Layout.Alignment.ALIGN_NORMAL : Layout.Alignment.ALIGN_OPPOSITE), start - 1, start + textToRight.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // Turn on hyper link
            int spanStringLength = spanString.length();

            // Setting a span that is already attached moves it to the given range. Here the range
            // is its own, so only its flags change to SPAN_EXCLUSIVE_EXCLUSIVE.
            URLSpan[] old = spanString.getSpans(0, spanStringLength, URLSpan.class);
            for (URLSpan span : old) {
                spanString.setSpan(span, spanString.getSpanStart(span), spanString.getSpanEnd(span), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            // Parallel arrays: the phrase at index i links to the URL at index i. Only the first
            // occurrence is linked, and a phrase that does not occur is skipped.
            final String[] linkTexts = { "(view archived" + " version)", "Google Brand Features Use Guidelines", "our privacy policies", "Help Center", "contact page" };
            final String[] linkURL = { "https://developers.google.com/terms/terms-2011", "https://www.google.com/permissions/guidelines.html", "https://www.google.com/policies/privacy/", "https://www.google.com/dmca.html", "https://www.google.com/intl/en/contact/" };
            for (int linkTextIndex = 0; linkTextIndex < linkTexts.length; linkTextIndex++) {
                String linkText = linkTexts[linkTextIndex];
                int textIndex = 0;
                start = licenseText.indexOf(linkText);
                // Only "privacy policies" is linked, without the leading "our "
                if (linkTextIndex == 2) {
                    // For index 2 the match includes "our ", but the link starts 4 characters
                    // later. A match at 100 therefore spans 104 to 120, the 16 characters of
                    // "privacy policies".
                    textIndex = 4;
                    linkText = linkText.substring(textIndex);
                }
                if (start >= 0) {
                    URLSpan urlSpan = new URLSpan(linkURL[linkTextIndex]);
                    spanString.setSpan(urlSpan, start + textIndex, start + textIndex + linkText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            return spanString;
        }
    }

    /**
     * Until onRestoreInstanceState replaces them, these hold a zeroed spot and UNKNOWN_VALUE.
     */
    private int[] mOldScrollInfo = new int[2];
    private int mOldOrientation = UNKNOWN_VALUE;

    /**
     * Restores only when a two-element saved spot exists and the saved orientation passes
     * Utils.isValidOrientation. On a first launch without restored state nothing scrolls unless
     * Utils.isValidOrientation accepts UNKNOWN_VALUE.
     */
    private void scrollLicenseContent() {
        // Restore saved old information and scroll position if existed.
        if (mOldScrollInfo != null && mOldScrollInfo.length == 2 && Utils.isValidOrientation(mOldOrientation)) {
            // Posting defers the work to the view's message queue, so the height and content
            // reflect the new text. A zero height makes isNeedScrollToSavedPosition return false.
            mScrollView.post(new Runnable() {
                @Override
                public void run() {
                    // Tries the exact offset stored for the new orientation, falls back to
                    // Utils.setScrollSpot with the saved spot, then records the resulting offset
                    // as the latest for that orientation.
                    int newOrientation = getResources().getConfiguration().orientation;
                    if(!Utils.isValidOrientation(newOrientation))
                        return;
                    // Scroll to the saved position if used to create or recreate Activity before.
                    if (!scrollToSavedPosition(mOldOrientation, newOrientation, mScrollView.getHeight())) {
                        // Scroll to the closest saved old scroll spot
                        Utils.setScrollSpot(mScrollView, mTvMessage, mOldScrollInfo);
                    }

                    // Save the new scroll position.
                    saveCurrentScrollPosition(newOrientation, mScrollView.getScrollY());
                }
            });
        }
    }

    /**
     * Shifts the latest value into the previous slot and stores scrollY as the new latest. For
     * example, portrait {-1,-1} saved with 300 and then 320 becomes {300,320}. Negative offsets
     * and invalid orientations are ignored.
     */
    private void saveCurrentScrollPosition(int orientation, int scrollY) {
        if(!Utils.isValidOrientation(orientation) || scrollY < 0)
            return;

        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            mPortraitOrientation[0] = mPortraitOrientation[1];
            mPortraitOrientation[1] = scrollY;
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mLandscapeOrientation[0] = mLandscapeOrientation[1];
            mLandscapeOrientation[1] = scrollY;
        }
    }

    /**
     * The stability test uses the history of oldOrientation, but the offset applied comes from the
     * latest entry of newOrientation. A false result lets the caller fall back to the saved spot.
     */
    private boolean scrollToSavedPosition(int oldOrientation, int newOrientation, int height) {
        // If the license content was scrolled too far since the last save, do nothing.
        if (!isNeedScrollToSavedPosition(oldOrientation, height)) {
            return false;
        }

        int distance = getSavedNewScrollY(newOrientation);
        if (distance >= 0) {
            // Scroll to saved position
            mScrollView.scrollTo(0, distance);
            return true;
        }

        return false;
    }

    /**
     * True only when both entries for the orientation are recorded and differ by less than 5% of
     * scrollViewHeight after truncating to a whole percent. With height 1000, 200 to 249 gives 4
     * (true), and 200 to 250 gives 5 (false).
     */
    public boolean isNeedScrollToSavedPosition(int orientation, int scrollViewHeight) {
        if(!Utils.isValidOrientation(orientation) || scrollViewHeight <= 0)
            return false;

        int deltaDistance = UNKNOWN_VALUE;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (mPortraitOrientation[0] >= 0 && mPortraitOrientation[1] >= 0) {
                deltaDistance = Math.abs(mPortraitOrientation[1] - mPortraitOrientation[0]);
            }
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (mLandscapeOrientation[0] >= 0 && mLandscapeOrientation[1] >= 0) {
                deltaDistance = Math.abs(mLandscapeOrientation[1] - mLandscapeOrientation[0]);
            }
        }

        // If delta distance < 5% of height of ScrollView
        if (deltaDistance >= 0 && (int) ((double) deltaDistance / scrollViewHeight * 100) < 5) {
            return true;
        }
        return false;
    }

    /**
     * Returns the latest saved offset for the orientation. UNKNOWN_VALUE, or any negative value,
     * is read by scrollToSavedPosition as no position.
     */
    private int getSavedNewScrollY(int orientation) {
        if(!Utils.isValidOrientation(orientation))
            return UNKNOWN_VALUE;

        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            return mPortraitOrientation[1];
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return mLandscapeOrientation[1];
        }
        return UNKNOWN_VALUE;
    }
}
