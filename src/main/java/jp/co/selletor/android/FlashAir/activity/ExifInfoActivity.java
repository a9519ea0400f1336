/*
 * Shows the EXIF details of one MediaItem passed as a serialized Intent extra, and closes itself
 * with a result code when the item can't be shown or its source goes away. onCreate reads the item
 * and binds the views. onStart registers file-list and Wi-Fi listeners and fills the views.
 * onResume and the listeners then finish with RESULT_DISCONNECT or RESULT_AUTO_RELOAD for
 * FlashAir-mode items. Filling builds a map from each ExifTAG to its TextView array and hands it
 * to ExifInfoImp, which reads the item's preview file.
 */
package jp.co.selletor.android.FlashAir.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.wifi.WifiInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.selletor.android.FlashAir.R;
import jp.co.selletor.android.FlashAir.manager.EnumDefinition;
import jp.co.selletor.android.FlashAir.manager.FlashAirInfoManager;
import jp.co.selletor.android.FlashAir.manager.Logger;
import jp.co.selletor.android.FlashAir.manager.NetworkManager;
import jp.co.selletor.android.FlashAir.manager.ResourceManager;
import jp.co.selletor.android.FlashAir.manager.ResourceManagerInterface;
import jp.co.selletor.android.FlashAir.manager.singleclick.OnSingleClickListener;
import jp.co.selletor.android.FlashAir.model.MediaItem;
import jp.co.selletor.android.FlashAir.utils.ExifInfoImp;
import jp.co.selletor.android.FlashAir.utils.ExifInfoImp.ExifTAG;
import jp.co.selletor.android.FlashAir.utils.FileUtils;

public class ExifInfoActivity extends BaseActivity implements NetworkManager.WifiStateListener, ResourceManagerInterface.OnListListener {
    private static String TAG = ExifInfoActivity.class.getSimpleName();
    /**
     * Result codes handed back to the caller: close button, lost FlashAir connection, and a new
     * file listing starting.
     */
    public static int RESULT_BTN_CLOSE = 2000;
    public static String CURRENT_VIEW_EXIF_ITEM = "currentViewExifItem";
    public static int RESULT_DISCONNECT = 2001;
    public static int RESULT_AUTO_RELOAD = 2002;
    private View mExifFrame;
    private ProgressBar mProgressBar;
    private MediaItem mMediaItem;
    /**
     * Only the close button uses this listener, wired in initView, and it always exits with
     * RESULT_BTN_CLOSE.
     */
    private OnSingleClickListener mClickListener = new OnSingleClickListener() {
        @Override
        protected void onSingleClick(View view) {
            int id = view.getId();
            if(id == R.id.btn_close) {
                exitViewExif(RESULT_BTN_CLOSE);
            }
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exif_info);
        // Starts true, so a missing intent, extras or key, or a value of the wrong type, all lead
        // to exitViewExif(0). A null value under the key casts fine and leaves mMediaItem null;
        // onResume then exits with RESULT_DISCONNECT.
        boolean isError = true;
        Intent intent = getIntent();
        if(intent != null){
            Bundle bundle = intent.getExtras();
            if (bundle != null &&
                    bundle.containsKey(CURRENT_VIEW_EXIF_ITEM)) {
                try {
                    mMediaItem = (MediaItem) bundle.getSerializable(CURRENT_VIEW_EXIF_ITEM);
                    isError = false;
                } catch (ClassCastException e) {
                    isError = true;
                }
            }
        }
        if (isError) {
            // 0 is the value of Activity.RESULT_CANCELED.
            exitViewExif(0);
        } else {
            initView();
        }
    }

    @Override
    public void onListStart(EnumDefinition.SwitchMode itemMode ) {
        // A new file listing closes the screen only when the item is null or comes from FlashAir;
        // items from other modes stay open.
        if (mMediaItem == null
                || mMediaItem.getItemMode() == EnumDefinition.SwitchMode.FLASHAIR)
            exitViewExif(RESULT_AUTO_RELOAD);
    }

    @Override
    public void onListUpdate(List<MediaItem> totalItems, List<MediaItem> newChildItems) {

    }

    @Override
    public void onListEnd(MediaItem parent) {

    }

    @Override
    public void onListError() {

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Install Listener
        ResourceManager.INSTANCE.addGettingFileListListener(this);
        NetworkManager.INSTANCE.setWifiSateListener(this);
        // Refills the views on every start, including a return from the background. If onCreate
        // exited early, initView never ran, and the null checks in showExifFameView skip the work.
        showExifFameView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on each resume: a FlashAir item with no card connection, or a null item, closes
        // the screen with RESULT_DISCONNECT.
        if (mMediaItem == null ||
                (mMediaItem.getItemMode() == EnumDefinition.SwitchMode.FLASHAIR
                        && !FlashAirInfoManager.INSTANCE.isFlashAirConnected())) {
            exitViewExif(RESULT_DISCONNECT);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ScrollView scrollView = (ScrollView) findViewById(R.id.scroll_view_content);
        // Returns the content to the top after a configuration change such as rotation.
        if (scrollView !=  null)
            scrollView.fullScroll(ScrollView.FOCUS_UP);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        ResourceManager.INSTANCE.removeGettingFileListListener(this);
        NetworkManager.INSTANCE.setWifiSateListener(null);
    }

    @Override
    public void onWifiDisconnected() {
        // Unlike onResume, this does not check connection state: any Wi-Fi loss closes the screen
        // for a null or FlashAir item.
        if (mMediaItem == null ||
                (mMediaItem.getItemMode() == EnumDefinition.SwitchMode.FLASHAIR)) {
            exitViewExif(RESULT_DISCONNECT);
        }
    }

    @Override public void onWifiResumed(WifiInfo info) {}

    @Override public void onWifiAuthenticationError(boolean authenError) {}

    /**
     * Initialize for all views
     */
    private void initView() {
        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
        mExifFrame = findViewById(R.id.exif_frame);
        ((ImageButton) findViewById(R.id.btn_close)).setOnClickListener(mClickListener);
    }
    /**
     * Exiting this {@code Activity} and going to it's parentActivity
     * by using {@code Result Code}
     * @param resultCode result code of this {@code Activity}
     */
    private void exitViewExif(int resultCode) {
        setResult(resultCode);
        finish();
    }
    /**
     * Show exifinfo fame view
     */
    private void showExifFameView() {
        // Both views stay null when onCreate exited before initView, so nothing is filled then.
        if (mProgressBar !=null && mExifFrame !=null) {
            mProgressBar.setVisibility(View.VISIBLE);
            mExifFrame.setVisibility(View.GONE);
            // fillExifInfo runs synchronously on the UI thread, so the progress bar is shown and
            // hidden within this one call. What the user sees is the 1000 ms fade-in of the frame.
            fillExifInfo();
            mProgressBar.setVisibility(View.GONE);
            mExifFrame.setVisibility(View.VISIBLE);
            mExifFrame.setAlpha(0);
            // Passing null clears any listener left on the view's shared ViewPropertyAnimator from
            // an earlier animation.
            mExifFrame.animate().setDuration(1000).alpha(1).setListener(null);
        }
    }
    /**
     * Fill exif info
     */
    private void fillExifInfo() {
        String absolutePath = FileUtils.getPreviewFilePath(mMediaItem);
        ExifInfoImp exifInfo;
        // If the preview file can't be opened, the IOException is only logged and the views keep
        // their layout text.
        try {
            exifInfo = new ExifInfoImp(absolutePath, this);//file path
        } catch (IOException e) {
            Logger.d(TAG, "Problem with file path");
            return;
        }
        Map<ExifTAG, TextView[]> tags = getExifMap();
        exifInfo.fillExifTextView(tags);
    }
    /**
     * Put all exif tags into the map with empty values
     */
    private Map<ExifTAG, TextView []> putExifTag(Map<ExifTAG, TextView []> map){
        // Thirteen tags, each with a matching case in getExifTextView; the values start null and
        // are filled in getExifMap.
        ExifTAG tags[] = new ExifTAG[]{
                ExifTAG.GET_FILE_NAME,
                ExifTAG.GET_SHOOTING_DATE,
                ExifTAG.GET_LAT_LNG,
                ExifTAG.GET_IMG_SIZE,
                ExifTAG.GET_MANUFACTURER,
                ExifTAG.GET_CAMERA,
                ExifTAG.GET_FOCAL_LENGTH,
                ExifTAG.GET_APERTURE,
                ExifTAG.GET_ISO,
                ExifTAG.GET_SHUTTER_SPEED,
                ExifTAG.GET_EXPOSE_TIME,
                ExifTAG.GET_EXPOSURE_COMPENSATION,
                ExifTAG.GET_FLASH_MODE,
        };
        for (ExifTAG tag : tags) {
            map.put(tag, null);
        }
        return map;
    }

    /**
     * Get exif map
     */
    private Map<ExifTAG, TextView []> getExifMap(){
        Map<ExifTAG, TextView []> map = new HashMap<>();
        putExifTag(map);
        Set<ExifTAG> keys = map.keySet();
        // Replacing values of existing keys while iterating keySet does not change the HashMap's
        // structure, so the loop doesn't fail with a ConcurrentModificationException.
        for (ExifTAG tag : keys) {
            if (tag == null)
                continue;
            TextView [] tv = getExifTextView(tag);
            map.put(tag, tv);
        }
        return map;
    }
    //get the text views for an exif tag
    private TextView [] getExifTextView(ExifTAG tag){
        TextView [] textView = null;
        // Each tag maps to a one-element array holding its TextView. A tag with no case returns
        // null, and a null tag would throw here, which is why the caller skips nulls.
        switch (tag) {
            case GET_MANUFACTURER:
                textView = new TextView[]{(TextView)findViewById(R.id.manufacturer)};
                break;
            case GET_CAMERA:
                textView = new TextView[]{(TextView)findViewById(R.id.cameras)};
                break;
            case GET_LAT_LNG:
                textView = new TextView[]{(TextView)findViewById(R.id.gps)};
                break;
            case GET_SHOOTING_DATE:
                textView = new TextView[]{(TextView)findViewById(R.id.shooting_date)};
                break;
            case GET_ISO:
                textView = new TextView[]{(TextView)findViewById(R.id.iso)};
                break;
            case GET_SHUTTER_SPEED:
                textView = new TextView[]{(TextView)findViewById(R.id.shutter_speed)};
                break;
            case GET_FOCAL_LENGTH:
                textView = new TextView[]{(TextView)findViewById(R.id.focal_length)};
                break;
            case GET_EXPOSE_TIME:
                textView = new TextView[]{(TextView)findViewById(R.id.exposure_time)};
                break;
            case GET_APERTURE:
                textView = new TextView[]{(TextView)findViewById(R.id.aperture)};
                break;
            case GET_FILE_NAME:
                textView = new TextView[]{(TextView)findViewById(R.id.file_name)};
                break;
            case GET_IMG_SIZE:
                textView = new TextView[]{(TextView)findViewById(R.id.image_size)};
                break;
            case GET_EXPOSURE_COMPENSATION:
                textView = new TextView[]{(TextView)findViewById(R.id.exposure_compensation)};
                break;
            case GET_FLASH_MODE:
                textView = new TextView[]{(TextView)findViewById(R.id.flash_mode)};
                break;
        }
        return textView;
    }
}
