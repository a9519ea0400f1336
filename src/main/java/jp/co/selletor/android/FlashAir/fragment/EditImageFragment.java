/*
 * Runs a photo-editing screen where each selected image can be cropped to an aspect ratio, resized
 * by percentage or rotated, one image at a time. Loading goes through
 * EditImageManager.buildItemsForEdit, whose onCopyItemComplete callback fills the item list and
 * starts DisplayCurrentImageAsyncTask to decode the full bitmap and a screen copy. When an action
 * would leave an image with unsaved edits, SaveImageAsyncTask writes them first, mCurrentActionID
 * records the action, and doActionAfterSaveEditedImage replays it after the redisplay. Shared
 * flags such as mIsEditedCurrentItem, mResizeChanged and mIsErrorDecode decide which controls are
 * enabled.
 */
package jp.co.selletor.android.FlashAir.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import jp.co.selletor.android.FlashAir.R;
import jp.co.selletor.android.FlashAir.activity.EditImageActivity;
import jp.co.selletor.android.FlashAir.adapter.SlideRatioCropAdapter;
import jp.co.selletor.android.FlashAir.dialog.ErrorDialog;
import jp.co.selletor.android.FlashAir.dialog.SimpleDialogFragment;
import jp.co.selletor.android.FlashAir.manager.CacheManager;
import jp.co.selletor.android.FlashAir.manager.Constant;
import jp.co.selletor.android.FlashAir.manager.DiskUtility;
import jp.co.selletor.android.FlashAir.manager.EditImageManager;
import jp.co.selletor.android.FlashAir.manager.EnumDefinition;
import jp.co.selletor.android.FlashAir.manager.Logger;
import jp.co.selletor.android.FlashAir.manager.RuntimePermissionManager;
import jp.co.selletor.android.FlashAir.manager.ThumbnailCache;
import jp.co.selletor.android.FlashAir.manager.UICommon;
import jp.co.selletor.android.FlashAir.manager.Utils;
import jp.co.selletor.android.FlashAir.model.MediaItem;
import jp.co.selletor.android.FlashAir.model.RatioItem;
import jp.co.selletor.android.FlashAir.utils.ThumbnailUtils;
import jp.co.selletor.android.FlashAir.widget.EditImageView;
import jp.co.selletor.android.FlashAir.widget.SlideThumbnailListView;

/**
 * Edit photo screen.
 */
public class EditImageFragment extends Fragment implements SimpleDialogFragment.Listener, EditImageView.RotateListener, EditImageManager.EditItemCallback, EditImageActivity
        .OnRequestPermissionListener {
    private static final String TAG = EditImageFragment.class.getSimpleName();

    /**
     * Result-intent extra key set to true when the screen closes so the caller can share the file;
     * only backToPreviousScreenAndShare writes it.
     */
    public static final String IS_BACK_TO_SHARE_FILE = "isBackToShareFile";

    /**
     * Result-intent extra key carrying mIsSavedEditImage, written by onActivityBackPressed,
     * telling the caller whether an edited image was copied out during this session.
     */
    public static final String IS_DOWNLOAD_IMAGE_FROM_EDIT = "isDownloadImageFromEdit";
    /**
     * Bundle key under which the per-item edited flags are saved as a boolean array and restored
     * in onActivityCreated.
     */
    private static final String IMAGE_EDITED_STATUS_LIST = "imageEditedStatusList";
    /**
     * Bundle key for mCurrentMenuId, so the selected edit group survives recreation.
     */
    private static final String EDIT_FUNCTION_GROUP_ID = "editFunctionGroupID";

    // Ratio option IDs
    private static final int RATIO_9_16 = 2;
    /**
     * These IDs are what RatioItem and switchRatioOption compare. They are not positions in
     * mListRatioItem, whose order is 9:16, 3:4, 2:3, free, 1:1, original, 3:2, 4:3, 16:9.
     * getRatioCorrectImage returns the same numbers as literals, so changing a value here means
     * changing it there too.
     */
    private static final int RATIO_3_4 = 4;
    private static final int RATIO_2_3 = 3;
    private static final int RATIO_FREE = 0;
    private static final int RATIO_1_1 = 5;
    private static final int RATIO_ORIGINAL = 1;
    private static final int RATIO_3_2 = 7;
    private static final int RATIO_4_3 = 6;
    private static final int RATIO_16_9 = 8;

    // Group functions
    private static final int GROUP_FUNCTION_CROP = R.id.main_menu_image_crop;
    /**
     * The group IDs are the main-menu button view IDs, so mCurrentMenuId and
     * mCurrentGroupFunctionID are compared directly against R.id values.
     */
    private static final int GROUP_FUNCTION_RESIZE = R.id.main_menu_image_resize;
    private static final int GROUP_FUNCTION_ROTATE = R.id.main_menu_image_rotate;

    /**
     * Deferred-action codes stored in mCurrentActionID while a save runs.
     * doActionAfterSaveEditedImage replays the matching handler after the saved image is
     * redisplayed, and -1 means nothing is pending.
     */
    private static final int ACTION_CHANGE_GROUP_EDIT = 1;
    private static final int ACTION_CHANGE_IMAGE = 2;
    private static final int ACTION_SAVE_CURRENT_IMAGE = 3;
    private static final int ACTION_SHARE = 4;

    private static final float DISABLE_ALPHA_RATIO = 0.5f;
    private static final float NORMAL_ALPHA_RATIO = 1.0f;
    /**
     * Full icon alpha. onPrepareOptionsMenu halves it, (int)(255 × 0.5) = 127, to dim menu icons
     * while items are being copied.
     */
    private static final int MAX_ALPHA = 255;
    /**
     * JPEG quality passed to Bitmap.compress when an edited image overwrites its file.
     */
    private static final int COMPRESS_QUALITY = 96;
    /**
     * Pixel-count target for the 3 MP shortcut. getProgressPercent3MegaPixel scales both sides by
     * sqrt(3,000,000 / pixels), and the shortcut is enabled only for images with more pixels than
     * this.
     */
    private static final int THREE_MEGA_PIXEL_RESIZE = 3000000;
    /**
     * Seek-bar value meaning no resize; resetSeekBar restores it, and mResizeChanged is true
     * whenever mSeekbarProgress differs from 100.
     */
    private static final int ONE_HUNDRED_PERCENT = 100;
    /**
     * Text button that jumps the resize seek bar to the 3 MP percentage;
     * enableDisableResizeTo3MegaPixel sets whether it is enabled.
     */
    private TextView mButtonResize3MegaPixel;

    /**
     * Listener for listening event when user touch buttons {@link View.OnTouchListener} keeping the editing image.
     */
    private final View.OnTouchListener mEditButtonListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Only the release of the first pointer acts. A touch whose acting pointer is not id
            // 0, or that is not an up event, is passed on by returning false, and nothing happens
            // until an image bitmap is shown.
            if (event.getPointerId(event.getActionIndex()) != 0) return false; // if 2 fingers touch
            if (event.getAction() != MotionEvent.ACTION_UP && event.getAction() != MotionEvent.ACTION_POINTER_UP) return false;
            if (mCropView.getImageBitmap() == null) return false;

            switch (v.getId()) {
            case R.id.button_save_edit_image:
                handlerSaveCurrentImage();
                return true;
            case R.id.button_revert_change:
                showRevertConfirmDialog();
                return true;
            case R.id.button_scroll_top_ratio_list:
                scrollRatioPosition(0);
                return true;
            case R.id.button_scroll_bottom_ratio_list:
                // Scrolls to the last adapter position; under RTL the adapter list is reversed,
                // and initRatioList swaps the arrow icons to match.
                scrollRatioPosition(mListRatioItem.size() - 1);
                return true;
            case R.id.buttonRotateLeft:
                // Rotation marks the item edited at once; EditImageView then reports onRotating
                // and onRotateComplete, and the latter recomputes the flag from the final angle.
                mIsEditedCurrentItem = true;
                mCropView.rotateImage(EditImageView.RotateDegrees.ROTATE_M90D);
                return true;

            case R.id.buttonRotateRight:
                mIsEditedCurrentItem = true;
                mCropView.rotateImage(EditImageView.RotateDegrees.ROTATE_90D);
                return true;
            case R.id.buttonDone:
                // Done saves only if something actually differs: a non-zero rotation, a resize, an
                // active crop, or a fixed ratio the image does not already have. For example, a
                // 1920x1080 image with 16:9 selected gives isChangeCropFrame false, so with
                // nothing else changed no save happens.
                mIsEditedCurrentItem = (mCropView.getAngleRotate() != 0 || mResizeChanged || mCropView.isCrop()
                        || isChangeCropFrame(mRatioCurrentID));
                if (mIsEditedCurrentItem) {
                    // mIsHoldingEdit is read only by onThumbnailClickedAction, so clearing it lets
                    // a thumbnail switch go ahead after this save.
                    mIsHoldingEdit = false;
                    saveImage();
                }
                return true;
            default:
                return false;
            }
        }
    };

    /**
     * Click listener for the resize to 3 megapixel button.
     */
    private final View.OnClickListener mAutoResizeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.resize_3mega_pixel: {
                // Acts only when the bar is not already at the 3 MP value. setProgress fires
                // onProgressChanged with fromUser false, which substitutes the exact double
                // percentage for the truncated int. For example, a 4000x3000 image gives
                // sqrt(3,000,000/12,000,000)×100 = 50, shown as 2000x1500. The same background
                // resize as releasing the bar then runs.
                if (mSeekBar.getProgress() != ((int) getProgressPercent3MegaPixel())) {
                    mSeekBar.setProgress((int) getProgressPercent3MegaPixel());
                    onStopResizeTrackingTouch();
                    // Repeats the rule applied in onStopResizeTrackingTouch: any percentage other
                    // than 100 counts as an edit.
                    mIsEditedCurrentItem = (mSeekbarProgress != 100);
                    updateDoneButtonState(mResizeChanged);
                }
            }
            break;
            }
        }
    };

    /**
     * Click listener for switching the group function of the main menu.
     */
    private final View.OnClickListener mMainMenuEditItemClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clicking the group that is already selected does nothing, so a group change, and any
            // save it triggers, happens only on a real switch.
            if (v.getId() != mCurrentMenuId) {
                mCurrentMenuId = v.getId();
                onChangeGroupEditFunction(v.getId());
            }
        }
    };

    /**
     * Handler when user touch thumbnail on {@link SlideThumbnailListView}.
     */
    private final SlideThumbnailListView.ThumbnailListListener mSideThumbnailListener = new SlideThumbnailListView.ThumbnailListListener() {
        // True from the moment a finger lands on the strip until it is released or a thumbnail is
        // clicked; the 150 ms timer below reads it.
        boolean isTouching = false;

        @Override
        public void onThumbnailClicked(int position) {
            // The hold flag is cleared before the switch because onThumbnailClickedAction ignores
            // clicks while it is set.
            mIsHoldingEdit = false;
            isTouching = false;
            onThumbnailClickedAction(position);
            // After a failed decode the buttons stay disabled, as initErrorUI left them.
            if (!mIsErrorDecode) {
                updateButtonState(true);
                updateDoneButtonState(mIsEditedCurrentItem);
            }
        }

        @Override
        public void onThumbnailActionTouch() {
            isTouching = true;
            // If the finger is still down after 150 ms, the touch counts as a hold, and
            // mIsHoldingEdit blocks thumbnail switching until a click or cancel clears it. onTick
            // is empty, so the 100 ms interval has no effect.
            new CountDownTimer(150, 100) {

                public void onTick(long millisUntilFinished) {
                }

                public void onFinish() {
                    if (isTouching) {
                        mIsHoldingEdit = true;
                    }
                }
            }.start();

        }

        @Override
        public void onThumbnailActionCancel() {
            // Editing buttons come back only when the current image decoded; after an error the
            // error UI stays in place.
            if (!mIsErrorDecode) {
                isTouching = false;
                mIsHoldingEdit = false;
                updateButtonState(true);
                updateDoneButtonState(mIsEditedCurrentItem);
            }
        }
    };


    /**
     * Fixed-size list of the nine ratio options in display order, with FREE selected at start.
     * Because it is static, the selection and icon changes made by setAllRatioDeselected,
     * setAllRatioGray and switchRatioOption persist across fragment instances. Both reset methods
     * index it by position 0–8, so its order must match theirs.
     */
    private static List<RatioItem> mListRatioItem = Arrays.asList(new RatioItem(RATIO_9_16, R.drawable.crop_option_9_16_deselected, R.string
            .ratio_and_crop_9_16, false), new RatioItem(RATIO_3_4, R.drawable.crop_option_3_4_deselected, R.string.ratio_and_crop_3_4, false),
            new RatioItem(RATIO_2_3, R.drawable.crop_option_2_3_deselected, R.string.ratio_and_crop_2_3, false), new RatioItem(RATIO_FREE, R
                    .drawable.crop_option_free_selected, R.string.ratio_and_crop_free, true), new RatioItem(RATIO_1_1, R.drawable
                    .crop_option_1_1_deselected, R.string.ratio_and_crop_1_1, false), new RatioItem(RATIO_ORIGINAL, R.drawable
                    .crop_option_original_deselected, R.string.ratio_and_crop_original, false), new RatioItem(RATIO_3_2, R.drawable
                    .crop_option_3_2_deselected, R.string.ratio_and_crop_3_2, false), new RatioItem(RATIO_4_3, R.drawable
                    .crop_option_4_3_deselected, R.string.ratio_and_crop_4_3, false), new RatioItem(RATIO_16_9, R.drawable
                    .crop_option_16_9_deselected, R.string.ratio_and_crop_16_9, false));
    /**
     * Items selected for editing.
     */
    private final List<MediaItem> mMediaItems = new ArrayList<MediaItem>();
    /**
     * Edited status of list edited image.
     */
    private List<Boolean> mEditedItemStatusList = new ArrayList<Boolean>();
    /**
     * Index into mMediaItems and mEditedItemStatusList of the image on screen; saved in
     * onSaveInstanceState.
     */
    private int mCurrentPosition = 0;
    /**
     * Target index kept while a save runs, so ACTION_CHANGE_IMAGE can switch to it afterwards.
     */
    private int mNewPosition = 0;
    private EditImageView mCropView;
    private ImageButton mMainMenuRatioAndCropItem;
    private ImageButton mMainMenuResizeItem;
    private ImageButton mMainMenuRotateItem;
    private ImageButton mRotateLeftButton;
    private ImageButton mRotateRightButton;
    private ImageButton mDoneButton;
    private ImageButton mButtonRevertEditChange;
    private ImageButton mButtonScrollRatioTop;
    private ImageButton mButtonScrollRatioBottom;
    private ProgressBar mProgressBar;
    private LinearLayout mThumbnailList;
    private RelativeLayout mSubCropMenuView;
    private RelativeLayout mSubResizeMenuView;
    private RelativeLayout mSubRotateMenuView;
    /**
     * Display-oriented pixel size of the current file, from initSize. A value of 1 on either side
     * disables ratio choices, scrolling and cropping, and a value of 1 or less disables the resize
     * bar.
     */
    private int mOriginalImgWidth = 0;
    private int mOriginalImgHeight = 0;

    /**
     * Full-resolution decode of the current image and the source for every resize preview;
     * recycled in onDestroy.
     */
    private Bitmap mBitmapOriginal;
    /**
     * Screen copy of at most about 1000 px per side, built from the original or from a resized
     * bitmap and handed to mCropView.
     */
    private Bitmap mBitmapResized;
    /**
     * Current resize percentage as a double, at least 1; 100 means no resize. editImage applies
     * this value when saving.
     */
    private double mSeekbarProgress = 100.0d;
    private MediaItem mCurrentItem = null;
    private FragmentActivity mActivity = null;
    private DisplayCurrentImageAsyncTask mDisplayCurrentImageAsyncTask = null;
    private SaveImageAsyncTask mSaveImageAsyncTask = null;
    private SaveImageToLocaleAsyncTask mSaveImageToLocaleAsyncTask = null;
    private TextView mImageSize;
    private SeekBar mSeekBar;
    private LinearLayout mLayoutEdit;
    private SlideThumbnailListView mThumbnailListController;
    /**
     * True when the current image has changes not yet written to its file. It makes switching
     * group or image, saving and sharing save first, and it locks thumbnail scrolling.
     */
    private boolean mIsEditedCurrentItem = false;
    /**
     * True when mSeekbarProgress is not 100; set in onProgressChanged.
     */
    private boolean mResizeChanged = false;
    /**
     * Set while a seek-bar drag, a rotation or a long thumbnail touch is in progress. Only
     * onThumbnailClickedAction reads it, to ignore switches in the meantime.
     */
    private boolean mIsHoldingEdit = false;
    /**
     * True from loadImage until onCopyItemComplete. While set, the options menu is disabled,
     * onResume skips button updates, and cancelAllAsyncTask cancels the build.
     */
    private boolean mIsCopying = false;
    /**
     * Set by initErrorUI after a decode, save or resize failure, and cleared when a bitmap is
     * shown again. Most controls check it before acting.
     */
    private boolean mIsErrorDecode = false;
    /**
     * Set on back press and passed to EditImageManager.cancelBuildForEditItem if the build is
     * still running when the fragment is destroyed.
     */
    private boolean mIsResetAsyncTask = false;
    /**
     * Set once a DisplayCurrentImageAsyncTask succeeds and cleared by loadImage and initErrorUI;
     * onResume restores button state only while it is set.
     */
    private boolean mIsInitPreviewCompleted = false;
    private RecyclerView mRatioListRecyclerView;
    /**
     * View id of the last clicked main-menu button, -1 before any click; saved and restored so
     * onActivityCreated reopens the same group.
     */
    private int mCurrentMenuId = -1;
    private SlideRatioCropAdapter mRatioCropAdapter = null;
    /**
     * ID of the selected ratio option; every isChangeCropFrame call passes this value.
     */
    private int mRatioCurrentID = RATIO_FREE;
    /**
     * Group (crop, resize or rotate) currently shown; the crop-specific edited rules apply only
     * while it is the crop group.
     */
    private int mCurrentGroupFunctionID = GROUP_FUNCTION_CROP;
    /**
     * Image size recorded after a display, used to tell whether a newly displayed image differs in
     * both dimensions.
     */
    private int mOldImageWidth = 0;
    private int mOldImageHeight = 0;
    /**
     * Created on each save request in handlerSaveCurrentImage. onRequestPermissionResult uses it,
     * so a result must follow a request made through it.
     */
    private RuntimePermissionManager mRuntimePermissionManager = null;
    /**
     * True after an image has been copied out successfully; reported to the caller on back press
     * and cleared in onResume.
     */
    private boolean mIsSavedEditImage = false;
    /**
     * Pending action to replay after a save, one of the ACTION_ codes or -1.
     */
    private int mCurrentActionID = -1;

    /**
     * Scroll ratio list to position is smoothed.
     *
     * @param position Position to be scroll.
     */
    private void scrollRatioPosition(final int position) {
        // The ratio list does not scroll for a 1x1 image or after a decode failure, which matches
        // the disabled scroll buttons.
        if (mOriginalImgHeight == 1 && mOriginalImgWidth == 1) return;
        if (mIsErrorDecode) return;
        if (mRatioListRecyclerView != null) {
            this.mRatioListRecyclerView.smoothScrollToPosition(position);
        }
    }

    /**
     * Handler for listening positive button on Simple Dialog Fragment.
     *
     * @param dialog Event change.
     */
    @Override
    public void onSimpleDialogPositiveClick(SimpleDialogFragment dialog) {
        // Only the revert confirmation has a positive action; other dialogs shown here, such as
        // the save-success notice, fall through.
        switch (dialog.getUsageCode()) {
        case Constant.USAGE_CODE_CONFIRM_REVERT_EDIT_IMAGE:
            revertAllEditChange();
            break;
        default:
        }
    }

    /**
     * Handle when user confirms reverting.
     * This method revert all edit changed image on {@link AsyncTask}.
     */
    private void revertAllEditChange() {
        // The unedited copy of the current item is at the same index in EditImageManager's
        // original list. A DEVICE item is restored from its own path, passed as a string so the
        // task copies it with the media-store copier. Other items are restored from their
        // CacheManager cache file.
        MediaItem originalMediaItem = EditImageManager.getOriginalEditItemList().get(mCurrentPosition);
        File currentCachedFile;
        if (originalMediaItem.getItemMode() == EnumDefinition.SwitchMode.DEVICE) {
            currentCachedFile = new File(originalMediaItem.getFullFilePath());
        } else {
            currentCachedFile = CacheManager.getCacheFile(originalMediaItem);
        }

        // The destination is the working file being edited, so the revert overwrites the edits in
        // place.
        File prevCachedFile = new File(mCurrentItem.getFullFilePath());
        final RevertChangeAsyncTask revertChangeAsyncTask;
        if (originalMediaItem.getItemMode() == EnumDefinition.SwitchMode.DEVICE) {
            // On success the image is redisplayed from the restored file, its thumbnail cache
            // entry is replaced with the task's scaled bitmap, and the item is marked unedited so
            // the revert button disables. On failure only the progress dialog opened by the task
            // is closed.
            revertChangeAsyncTask = new RevertChangeAsyncTask(mActivity, originalMediaItem.getFullFilePath(), prevCachedFile, new
                    RevertChangeAsyncTask.RevertChangeListener() {
                        @Override
                        public void onRevertCompleted(boolean isSuccess, Bitmap bitmap) {
                            if (!isSuccess) {
                                UICommon.dismissSimpleProgressDialog(mActivity);
                                return;
                            }
                            displayCurrentImage(mCurrentPosition);

                            ThumbnailCache.INSTANCE.remove(mCurrentItem);
                            if (bitmap != null) {
                                ThumbnailUtils.updateExistCacheThumbnail(mCurrentItem, bitmap);
                            }
                            mThumbnailListController.notifyDataSetChanged();
                            mEditedItemStatusList.set(mCurrentPosition, false);
                            updateRevertButtonState(mEditedItemStatusList.get(mCurrentPosition));
                        }
                    });
        } else {
            // Same completion handling as the DEVICE branch; only the copy source differs.
            revertChangeAsyncTask = new RevertChangeAsyncTask(mActivity, currentCachedFile, prevCachedFile, new RevertChangeAsyncTask
                    .RevertChangeListener() {
                @Override
                public void onRevertCompleted(boolean isSuccess, Bitmap bitmap) {
                    if (!isSuccess) {
                        UICommon.dismissSimpleProgressDialog(mActivity);
                        return;
                    }
                    displayCurrentImage(mCurrentPosition);

                    ThumbnailCache.INSTANCE.remove(mCurrentItem);
                    if (bitmap != null) {
                        ThumbnailUtils.updateExistCacheThumbnail(mCurrentItem, bitmap);
                    }
                    mThumbnailListController.notifyDataSetChanged();
                    mEditedItemStatusList.set(mCurrentPosition, false);
                    updateRevertButtonState(mEditedItemStatusList.get(mCurrentPosition));
                }
            });
        }

        revertChangeAsyncTask.execute();
    }

    /**
     * Show confirm dialog when user click revert button on edit image screen.
     */
    private void showRevertConfirmDialog() {
        SimpleDialogFragment dialog = SimpleDialogFragment.newInstance(Constant.USAGE_CODE_CONFIRM_REVERT_EDIT_IMAGE, -1, R.string
                .revert_confirm_message, R.string.revert_ok_button, R.string.revert_cancel_button, false);
        // The usage code links the positive click back to onSimpleDialogPositiveClick, and
        // targeting this fragment routes the callback here.
        dialog.setTargetFragment(this, Constant.USAGE_CODE_CONFIRM_REVERT_EDIT_IMAGE);
        dialog.show(mActivity.getSupportFragmentManager(), "editImageConfirmRevertDialog");
    }

    /**
     * Return instance of fragment.
     *
     * @return Instance {@link EditImageFragment}.
     */
    public static EditImageFragment getInstance() {
        return new EditImageFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required for onCreateOptionsMenu and onPrepareOptionsMenu to be called on this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_edit_image, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Only views are bound here; the activity reference is taken and loading starts in
        // onActivityCreated.
        initLayout(view);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registers for permission results so that onRequestPermissionResult receives the
        // save-permission answer. Restored state replaces position, edited flags and group before
        // the group is applied and loading starts.
        mActivity = getActivity();
        ((EditImageActivity) mActivity).setRequestPermissionListener(this);
        if (savedInstanceState != null) {
            mCurrentPosition = savedInstanceState.getInt("currentPosition", 0);
            mEditedItemStatusList = toList(savedInstanceState.getBooleanArray(IMAGE_EDITED_STATUS_LIST));
            mCurrentMenuId = savedInstanceState.getInt(EDIT_FUNCTION_GROUP_ID);
        }
        // Falls back to the crop group when no menu has been clicked yet.
        onChangeGroupEditFunction(mCurrentMenuId == -1 ? R.id.main_menu_image_crop : mCurrentMenuId);
        UICommon.dismissSimpleProgressDialog(mActivity);
        // Starts the item build; its results arrive in onCopyItemComplete.
        loadImage();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Any gesture that was in progress before the pause is treated as ended.
        mIsHoldingEdit = false;
        mIsSavedEditImage = false;
        Logger.d(TAG, "onResume() isError: " + mIsErrorDecode + " | isResetAll: " + mIsInitPreviewCompleted + " | isCoppyingFiles: " +
                mIsCopying);
        // Buttons are restored only once a preview has loaded without error and no build is
        // running; otherwise the loading or error UI stays in control.
        if (!mIsErrorDecode && mIsInitPreviewCompleted) {
            if (!mIsCopying) {
                updateButtonState(true);
                updateDoneButtonState(mIsEditedCurrentItem);
            }
        }
        mCropView.onUp();
    }

    @Override
    public void onPause() {
        // While edits are pending, thumbnail scrolling stays locked across the pause. It is
        // skipped during the build, and the null check covers a strip that does not exist yet.
        if (!mIsCopying) {
            if (mThumbnailListController != null) {
                mThumbnailListController.enableScroll(!mIsEditedCurrentItem);
            }
        }
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only position, per-item edited flags and group are kept; bitmaps and edit values are
        // rebuilt by loading again.
        outState.putInt("currentPosition", mCurrentPosition);
        outState.putBooleanArray(IMAGE_EDITED_STATUS_LIST, toArray(mEditedItemStatusList));
        outState.putInt(EDIT_FUNCTION_GROUP_ID, mCurrentMenuId);
    }

    /**
     * Unboxes the edited flags so they can be stored in the Bundle as a boolean array.
     */
    private boolean[] toArray(List<Boolean> booleanList) {
        boolean[] array = new boolean[booleanList.size()];
        for (int i = 0; i < booleanList.size(); i++) {
            array[i] = booleanList.get(i);
        }
        return array;
    }

    /**
     * A missing array yields an empty list, which initialEditedStatusItemsList later fills with
     * one false per item.
     */
    private List<Boolean> toList(boolean[] array) {
        List<Boolean> list = new ArrayList<Boolean>();
        if (array != null) {
            for (boolean item : array) {
                list.add(item);
            }
        }
        return list;
    }

    /**
     * Releases bitmaps and cancels running tasks.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Bitmaps are recycled first; then running tasks and any unfinished build are stopped.
        if (mBitmapOriginal != null && !mBitmapOriginal.isRecycled()) {
            mBitmapOriginal.recycle();
            mBitmapOriginal = null;
        }
        if (mBitmapResized != null && !mBitmapResized.isRecycled()) {
            mBitmapResized.recycle();
            mBitmapResized = null;
        }
        cancelAllAsyncTask();
    }

    /**
     * Initialize view {@link View}.
     *
     * @param view Instance view of {@link Fragment}.
     */
    private void initLayout(View view) {
        // The main-menu buttons share mMainMenuEditItemClick, and the action buttons share
        // mEditButtonListener, which dispatches by view id.
        mLayoutEdit = (LinearLayout) view.findViewById(R.id.layout_edit_image);
        mProgressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        mThumbnailList = (LinearLayout) view.findViewById(R.id.thumbnailList);

        mCropView = (EditImageView) view.findViewById(R.id.cropImageView);

        mSubCropMenuView = (RelativeLayout) view.findViewById(R.id.ratio_and_crop_action_view);
        mSubRotateMenuView = (RelativeLayout) view.findViewById(R.id.rotate_action_view);
        mSubResizeMenuView = (RelativeLayout) view.findViewById(R.id.resize_action_view);

        mMainMenuRatioAndCropItem = (ImageButton) view.findViewById(R.id.main_menu_image_crop);
        mMainMenuRatioAndCropItem.setOnClickListener(mMainMenuEditItemClick);

        mMainMenuResizeItem = (ImageButton) view.findViewById(R.id.main_menu_image_resize);
        mMainMenuResizeItem.setOnClickListener(mMainMenuEditItemClick);

        mMainMenuRotateItem = (ImageButton) view.findViewById(R.id.main_menu_image_rotate);
        mMainMenuRotateItem.setOnClickListener(mMainMenuEditItemClick);

        ImageButton saveButton = (ImageButton) view.findViewById(R.id.button_save_edit_image);
        saveButton.setOnTouchListener(mEditButtonListener);

        mButtonRevertEditChange = (ImageButton) view.findViewById(R.id.button_revert_change);
        mButtonRevertEditChange.setOnTouchListener(mEditButtonListener);

        mButtonScrollRatioTop = (ImageButton) view.findViewById(R.id.button_scroll_top_ratio_list);
        mButtonScrollRatioTop.setOnTouchListener(mEditButtonListener);
        mButtonScrollRatioBottom = (ImageButton) view.findViewById(R.id.button_scroll_bottom_ratio_list);
        mButtonScrollRatioBottom.setOnTouchListener(mEditButtonListener);
        // Runs after the scroll buttons are bound, because initRatioList sets their arrow icons,
        // and after mCropView, because initRatioAndCrop configures it.
        initRatioAndCrop(view);
        initResizeImage(view);
        initRotateImage(view);

        mDoneButton = (ImageButton) view.findViewById(R.id.buttonDone);
        mDoneButton.setOnTouchListener(mEditButtonListener);
        // Rotation progress from the crop view arrives in onRotating and onRotateComplete.
        mCropView.setRotateListener(this);
    }

    private static boolean isRTL(Locale locale) {
        // Uses the directionality of the first character of the locale's display name; for
        // example, a name written in Arabic script yields RIGHT_TO_LEFT_ARABIC and so counts as
        // RTL.
        final int directionality = Character.getDirectionality(locale.getDisplayName().charAt(0));
        return directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT || directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC;
    }

    /**
     * Init value for ratio and crop edit menu.
     */
    private void initRatioAndCrop(View view) {
        // The crop group is the default, so the crop frame is shown from the start.
        mCropView.updateLayout();
        mCropView.isShowCropFrame(true);
        mCropView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Pressing on the frame, or putting down a second finger, disables Done while the
                // gesture runs; during moves the edited flag follows whether the frame has
                // changed.
                if (event.getAction() == MotionEvent.ACTION_DOWN && mCropView.isTouchingOnFrame(event.getX(), event.getY())) {
                    switch (v.getId()) {
                    case R.id.main_menu_image_crop:
                        updateDoneButtonState(false);
                        break;
                    }
                } else if (event.getAction() == MotionEvent.ACTION_POINTER_DOWN) {
                    updateDoneButtonState(false);
                }
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    mIsEditedCurrentItem = mCropView.isCropFrameChange();
                }
                // On release the outcome is settled. An unchanged frame with no rotation clears
                // the edit and frees thumbnail scrolling; anything else marks an edit and locks
                // scrolling until it is saved.
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_POINTER_UP) {
                    v.performClick();
                    if (!mCropView.isCropFrameChange() && mCropView.getAngleRotate() == 0) {
                        mIsEditedCurrentItem = false;
                        updateDoneButtonState(false);
                        mThumbnailListController.enableScroll(true);
                    } else {
                        mIsEditedCurrentItem = true;
                        updateDoneButtonState(true);
                        mThumbnailListController.enableScroll(false);
                    }

                }
                // Returning false leaves the event to EditImageView's own touch handling.
                return false;
            }
        });
        initRatioList(view);
    }

    /**
     * Init value for RecyclerView.
     *
     * @param view Instance of {@link Fragment}.
     */
    private void initRatioList(View view) {
        mRatioListRecyclerView = (RecyclerView) view.findViewById(R.id.list_view_ratio_and_crop);
        // Under RTL the adapter receives a reversed copy and the layout is reversed too. The copy
        // holds the same item objects, so changes made through mListRatioItem still show.
        LinearLayoutManager layoutManager = new LinearLayoutManager(view.getContext(), LinearLayoutManager.HORIZONTAL, false);
        final boolean isRTLLayout = isRTL(Locale.getDefault());
        List<RatioItem> mListRatioRTLItem = isRTLLayout ? reverseList(mListRatioItem) : mListRatioItem;
        mRatioListRecyclerView.setLayoutManager(layoutManager);
        layoutManager.setReverseLayout(isRTLLayout);
        mRatioCropAdapter = new SlideRatioCropAdapter(getContext(), mListRatioRTLItem, new SlideRatioCropAdapter.SelectItemClickListener() {
            @Override
            public void onClick(final RatioItem ratioItem) {
                // Selecting the active ratio is ignored, as is any selection after a decode
                // failure or for an image one pixel wide or high.
                if (ratioItem.getRatioID() != mRatioCurrentID) {
                    if (mIsErrorDecode || mOriginalImgWidth == 1 || mOriginalImgHeight == 1) {
                        return;
                    }
                    setAllRatioDeselected();
                    switchRatioOption(ratioItem.getRatioID());
                    mRatioCropAdapter.notifyDataSetChanged();
                }
            }
        });
        mRatioListRecyclerView.setAdapter(mRatioCropAdapter);
        // After 300 ms the list scrolls to its first option: the last adapter index under RTL,
        // index 0 otherwise.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollRatioPosition(isRTLLayout ? mListRatioItem.size() - 1 : 0);
            }
        }, 300);

        // The arrow icons of the two scroll buttons are swapped under RTL.
        if (isRTLLayout) {
            mButtonScrollRatioTop.setImageDrawable(getResources().getDrawable(R.drawable.crop_option_more_right));
            mButtonScrollRatioBottom.setImageDrawable(getResources().getDrawable(R.drawable.crop_option_more_left));
        } else {
            mButtonScrollRatioTop.setImageDrawable(getResources().getDrawable(R.drawable.crop_option_more_left));
            mButtonScrollRatioBottom.setImageDrawable(getResources().getDrawable(R.drawable.crop_option_more_right));
        }
    }

    /**
     * Returns a new list with the same item objects in reverse order, so selection changes reach
     * both lists.
     */
    private List<RatioItem> reverseList(List<RatioItem> ratioItems) {
        List<RatioItem> reversedRatioItemList = new ArrayList<RatioItem>();
        for (int i = ratioItems.size() - 1; i >= 0; i--) {
            RatioItem tmpRatioItem = ratioItems.get(i);
            reversedRatioItemList.add(tmpRatioItem);
        }
        return reversedRatioItemList;
    }

    /*
     * This telling which option is selected so the crop frame change follow option height, width
     */
    private void switchRatioOption(int selectedId) {
        // Records the choice, then re-derives the edited flag, which counts only in the crop
        // group; for example, choosing 1:1 for a 3000x3000 image counts as no change. Crop is
        // switched on first and turned off again only for FREE and ORIGINAL. An unknown ID returns
        // after crop is switched on, leaving the icons untouched.
        RatioItem selectedRatioOption = getRatioItemByID(selectedId);
        mRatioCurrentID = selectedId;
        mIsEditedCurrentItem = isChangeCropFrame(mRatioCurrentID) && mCurrentGroupFunctionID == R.id.main_menu_image_crop;
        updateDoneButtonState(mIsEditedCurrentItem);
        mCropView.setCrop(true);
        if (selectedRatioOption == null) return;
        selectedRatioOption.setRatioItemSelected(true);
        switch (selectedId) {
        case RATIO_FREE:
            mCropView.setCrop(false);
            mCropView.setCropMode(EditImageView.CropMode.CROP_FREE);
            selectedRatioOption.setRatioIcon(R.drawable.crop_option_free_selected);
            break;
        case RATIO_ORIGINAL:
            mCropView.setCrop(false);
            mCropView.setCropMode(EditImageView.CropMode.FIT_IMAGE);
            selectedRatioOption.setRatioIcon(R.drawable.crop_option_original_selected);
            break;
        case RATIO_9_16:
            mCropView.setCropMode(EditImageView.CropMode.RATIO_CROP_9_16);
            selectedRatioOption.setRatioIcon(R.drawable.crop_option_9_16_selected);
            break;
        case RATIO_2_3:
            mCropView.setCropMode(EditImageView.CropMode.RATIO_CROP_2_3);
            selectedRatioOption.setRatioIcon(R.drawable.crop_option_2_3_selected);
            break;
        case RATIO_3_4:
            mCropView.setCropMode(EditImageView.CropMode.RATIO_CROP_3_4);
            selectedRatioOption.setRatioIcon(R.drawable.crop_option_3_4_selected);
            break;
        case RATIO_1_1:
            mCropView.setCropMode(EditImageView.CropMode.RATIO_CROP_1_1);
            selectedRatioOption.setRatioIcon(R.drawable.crop_option_1_1_selected);
            break;
        case RATIO_4_3:
            mCropView.setCropMode(EditImageView.CropMode.RATIO_CROP_4_3);
            selectedRatioOption.setRatioIcon(R.drawable.crop_option_4_3_selected);
            break;
        case RATIO_3_2:
            mCropView.setCropMode(EditImageView.CropMode.RATIO_CROP_3_2);
            selectedRatioOption.setRatioIcon(R.drawable.crop_option_3_2_selected);
            break;
        case RATIO_16_9:
            mCropView.setCropMode(EditImageView.CropMode.RATIO_CROP_16_9);
            selectedRatioOption.setRatioIcon(R.drawable.crop_option_16_9_selected);
            break;
        default:
            break;
        }
        mRatioCropAdapter.notifyDataSetChanged();
    }

    private boolean isChangeCropFrame(int selectedId) {
        // Free and original ratios never count as a change. A fixed ratio counts unless the image
        // already has it within 0.01. For a 1920x1080 image with 16:9, the ratio 1.7778 matches,
        // getRatioCorrectImage returns 8 and the result is false; with 4:3 it returns -1 and the
        // result is true.
        if (selectedId == RATIO_FREE || selectedId == RATIO_ORIGINAL) {
            return false;
        } else {
            return getRatioCorrectImage() != selectedId;
        }

    }

    private int getRatioCorrectImage() {
        // Only the check for mRatioCurrentID can succeed, and it returns that ratio's ID, since
        // the literals equal the RATIO_ constants. Width over height uses the display-oriented
        // size, so a portrait-oriented file is compared as portrait.
        float fRatioImage = (float) mOriginalImgWidth / mOriginalImgHeight;
        if (mRatioCurrentID == RATIO_9_16 && Math.abs(9 / 16f - fRatioImage) < 0.01f) {
            return 2;
        }
        if (mRatioCurrentID == RATIO_2_3 && Math.abs(2 / 3f - fRatioImage) < 0.01f) {
            return 3;
        }
        if (mRatioCurrentID == RATIO_3_4 && Math.abs(3 / 4f - fRatioImage) < 0.01f) {
            return 4;
        }
        if (mRatioCurrentID == RATIO_1_1 && Math.abs(1 / 1f - fRatioImage) < 0.01f) {
            return 5;
        }
        if (mRatioCurrentID == RATIO_4_3 && Math.abs(4 / 3f - fRatioImage) < 0.01f) {
            return 6;
        }
        if (mRatioCurrentID == RATIO_3_2 && Math.abs(3 / 2f - fRatioImage) < 0.01f) {
            return 7;
        }
        if (mRatioCurrentID == RATIO_16_9 && Math.abs(16 / 9f - fRatioImage) < 0.01f) {
            return 8;
        }
        // No match leaves cropping switched on in the view before -1 is returned.
        mCropView.setCrop(true);
        return -1;
    }

    /**
     * Retrieve @RatioItem by ID
     */
    private RatioItem getRatioItemByID(int ratioID) {
        // Linear search over the nine options; returns null when no option has the ID.
        for (RatioItem item : mListRatioItem) {
            if (item.getRatioID() == ratioID) {
                return item;
            }
        }
        return null;
    }

    /**
     * Make all ratio options deselected
     */
    private void setAllRatioDeselected() {
        // Positions here follow the order of mListRatioItem (index 3 is free, 5 is original), not
        // the ratio IDs, so reordering that list requires changing these indexes.
        mListRatioItem.get(0).setRatioIcon(R.drawable.crop_option_9_16_deselected);
        mListRatioItem.get(0).setRatioItemSelected(false);

        mListRatioItem.get(1).setRatioIcon(R.drawable.crop_option_3_4_deselected);
        mListRatioItem.get(1).setRatioItemSelected(false);

        mListRatioItem.get(2).setRatioIcon(R.drawable.crop_option_2_3_deselected);
        mListRatioItem.get(2).setRatioItemSelected(false);

        mListRatioItem.get(3).setRatioIcon(R.drawable.crop_option_free_deselected);
        mListRatioItem.get(3).setRatioItemSelected(false);

        mListRatioItem.get(4).setRatioIcon(R.drawable.crop_option_1_1_deselected);
        mListRatioItem.get(4).setRatioItemSelected(false);

        mListRatioItem.get(5).setRatioIcon(R.drawable.crop_option_original_deselected);
        mListRatioItem.get(5).setRatioItemSelected(false);

        mListRatioItem.get(6).setRatioIcon(R.drawable.crop_option_3_2_deselected);
        mListRatioItem.get(6).setRatioItemSelected(false);

        mListRatioItem.get(7).setRatioIcon(R.drawable.crop_option_4_3_deselected);
        mListRatioItem.get(7).setRatioItemSelected(false);

        mListRatioItem.get(8).setRatioIcon(R.drawable.crop_option_16_9_deselected);
        mListRatioItem.get(8).setRatioItemSelected(false);

        mRatioCropAdapter.notifyDataSetChanged();
    }

    /*
     * Show all ratio options with the selected icons (gray state)
     */
    private void setAllRatioGray() {
        // Marks every option selected with its selected icon. This state is used when ratio choice
        // is unavailable, for 1-pixel images or after decode errors, and the click checks in
        // initRatioList then refuse selections.
        mListRatioItem.get(0).setRatioIcon(R.drawable.crop_option_9_16_selected);
        mListRatioItem.get(0).setRatioItemSelected(true);

        mListRatioItem.get(1).setRatioIcon(R.drawable.crop_option_3_4_selected);
        mListRatioItem.get(1).setRatioItemSelected(true);

        mListRatioItem.get(2).setRatioIcon(R.drawable.crop_option_2_3_selected);
        mListRatioItem.get(2).setRatioItemSelected(true);

        mListRatioItem.get(3).setRatioIcon(R.drawable.crop_option_free_selected);
        mListRatioItem.get(3).setRatioItemSelected(true);

        mListRatioItem.get(4).setRatioIcon(R.drawable.crop_option_1_1_selected);
        mListRatioItem.get(4).setRatioItemSelected(true);

        mListRatioItem.get(5).setRatioIcon(R.drawable.crop_option_original_selected);
        mListRatioItem.get(5).setRatioItemSelected(true);

        mListRatioItem.get(6).setRatioIcon(R.drawable.crop_option_3_2_selected);
        mListRatioItem.get(6).setRatioItemSelected(true);

        mListRatioItem.get(7).setRatioIcon(R.drawable.crop_option_4_3_selected);
        mListRatioItem.get(7).setRatioItemSelected(true);

        mListRatioItem.get(8).setRatioIcon(R.drawable.crop_option_16_9_selected);
        mListRatioItem.get(8).setRatioItemSelected(true);

        mRatioCropAdapter.notifyDataSetChanged();
    }

    /**
     * Init value for rotate menu.
     *
     * @param view Instance of view.
     */
    private void initRotateImage(final View view) {
        // Both rotate buttons dispatch through mEditButtonListener.
        mRotateLeftButton = (ImageButton) view.findViewById(R.id.buttonRotateLeft);
        mRotateLeftButton.setOnTouchListener(mEditButtonListener);

        mRotateRightButton = (ImageButton) view.findViewById(R.id.buttonRotateRight);
        mRotateRightButton.setOnTouchListener(mEditButtonListener);
    }

    /**
     * Init value for re-size menu.
     *
     * @param view Instance of view.
     */
    private void initResizeImage(final View view) {
        // The 3 MP shortcut and the seek bar both lead to onStopResizeTrackingTouch, which builds
        // the resized preview in the background.
        mButtonResize3MegaPixel = (TextView) view.findViewById(R.id.resize_3mega_pixel);
        mButtonResize3MegaPixel.setOnClickListener(mAutoResizeClickListener);
        mImageSize = (TextView) view.findViewById(R.id.txt_image_size);
        mSeekBar = (SeekBar) view.findViewById(R.id.seekBar);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Programmatic changes below 100, such as the one from the 3 MP shortcut, use the
                // exact double percentage instead of the truncated int. Values under 1 are raised
                // to 1 so the size never reaches zero.
                double temp = progress;
                if (progress < 100 && !fromUser) {
                    temp = getProgressPercent3MegaPixel();
                }
                temp = temp < 1 ? 1 : temp;

                // Sizes come from the display-oriented dimensions; for example, 4000x3000 at 25%
                // gives 1000x750. If either side would drop under one pixel, initMinimumImageSize
                // pins that side to 1 and scales the other.
                double dWidth = mOriginalImgWidth * (temp / 100f);
                double dHeight = mOriginalImgHeight * (temp / 100f);

                ImageSize minImageSize = initMinimumImageSize(mOriginalImgWidth, mOriginalImgHeight, (float) dWidth, (float) dHeight);
                if (minImageSize != null) {
                    dWidth = minImageSize.getWidth();
                    dHeight = minImageSize.getHeight();
                }

                // Only a valid size updates the label and the stored percentage; mResizeChanged is
                // then recomputed from the stored value either way.
                if (dWidth >= 1 && dHeight >= 1) {
                    int outWidth = (int) Math.floor(dWidth);
                    int outHeight = (int) Math.floor(dHeight);
                    mImageSize.setText(outWidth + "x" + outHeight);
                    mSeekbarProgress = temp;
                }
                mResizeChanged = (mSeekbarProgress != 100);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Marks a hold so thumbnail switches are ignored while dragging;
                // onStopResizeTrackingTouch clears it.
                mIsHoldingEdit = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Logger.d(TAG, "onStopTrackingTouch() progress: " + mSeekbarProgress);
                onStopResizeTrackingTouch();
            }
        });
    }

    private void onStopResizeTrackingTouch() {
        mIsHoldingEdit = false;
        // Runs only with a decoded original and a percentage in (0, 100]. Off the main thread, the
        // full bitmap is first scaled to the chosen percentage and then down to display size, and
        // only the display copy is kept.
        if (mBitmapOriginal != null && mSeekbarProgress > 0 && mSeekbarProgress <= 100) {
            // On resize seekbar make status of current image edited
            mIsEditedCurrentItem = (mSeekbarProgress != 100);
            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    // Display waiting dialog
                    UICommon.showSimpleProgressDialog(mActivity, Constant.USAGE_CODE_SIMPLE_PROGRESS_DIALOG, R.string.message_waiting);
                    // Thumbnail scrolling locks while a resize other than 100% is pending.
                    mThumbnailListController.enableScroll(!mIsEditedCurrentItem);
                }

                @Override
                protected Boolean doInBackground(Void... arg0) {
                    Bitmap bitmap = resizeBitmap(mSeekbarProgress, mBitmapOriginal);
                    if (bitmap != null) {
                        mBitmapResized = resizeBitmapDisplay(bitmap);
                    }
                    // Success needs both the resized bitmap and its display copy; otherwise
                    // onPostExecute shows the error UI.
                    return (mBitmapResized != null && bitmap != null);
                }

                @Override
                protected void onPostExecute(Boolean success) {
                    super.onPostExecute(success);
                    if (success && mBitmapResized != null && Utils.isActivityExist(mActivity)) {
                        mIsErrorDecode = false;
                        // Resize image to display
                        mCropView.setImageBitmap(mBitmapResized);
                        mIsHoldingEdit = false;
                        // In the crop group a resize alone is not an edit: it counts only together
                        // with a ratio change and a size that differs in both dimensions from the
                        // recorded one. Other groups count the resize by itself. The ratio icons
                        // are reset, or greyed and set to free when a side is one pixel.
                        if (mCurrentGroupFunctionID == R.id.main_menu_image_crop) {
                            mIsEditedCurrentItem = mResizeChanged && isChangeCropFrame(mRatioCurrentID) && mOldImageWidth != mOriginalImgWidth
                                    && mOldImageHeight != mOriginalImgHeight;
                            if (mOriginalImgWidth == 1 || mOriginalImgHeight == 1) {
                                setAllRatioGray();
                                mRatioCurrentID = RATIO_FREE;
                            } else {
                                setAllRatioDeselected();
                            }
                            // If image size is (1 x 1), do not scroll
                            updateScrollButtonState(!(mOriginalImgWidth == 1 && mOriginalImgHeight == 1));
                        } else {
                            mIsEditedCurrentItem = mResizeChanged;
                        }
                        updateDoneButtonState(mIsEditedCurrentItem);
                    } else {
                        // Show alert dialog if parse unsuccess
                        showErrorDialog();
                    }
                    // Close waiting dialog
                    UICommon.dismissSimpleProgressDialog(mActivity);
                }
            }.execute();
        }
    }

    /**
     * Load image for edit image screen.
     */
    private void loadImage() {
        // Puts the screen into its loading state: the resize bar is reset, the editor is hidden
        // behind the progress bar, the crop view is disabled, and the options menu is refreshed so
        // it greys out while mIsCopying is set. EditImageManager then builds the items and calls
        // onCopyItemComplete on this fragment.
        if (Utils.isActivityExist(mActivity)) {
            updateStateSeekBar(true);
            mIsCopying = true;
            mIsInitPreviewCompleted = false;
            mLayoutEdit.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.VISIBLE);
            Utils.enableDisableView(mCropView, false, false);
            mActivity.invalidateOptionsMenu();
            EditImageManager.buildItemsForEdit(this);
        }
    }

    private void updateStateSeekBar(boolean isReset) {
        // The bar is usable only without a decode error and with both sides larger than one pixel;
        // the thumb and track drawables show which.
        boolean isEnabled = !mIsErrorDecode && !(mOriginalImgWidth <= 1 || mOriginalImgHeight <= 1);
        if (Utils.isActivityExist(mActivity)) {
            mSeekBar.setEnabled(isEnabled);
            mSeekBar.setThumb(ContextCompat.getDrawable(mActivity, isEnabled ? R.drawable.edit_image_seek_bar_thumb_enable : R.drawable
                    .edit_image_seek_bar_thumb_disable));
            mSeekBar.setProgressDrawable(ContextCompat.getDrawable(mActivity, isEnabled ? R.drawable.edit_image_seek_bar_enable : R.drawable
                    .edit_image_seek_bar_disable));
            // A reset returns the bar to 100% and rebuilds the preview at full size through
            // onStopResizeTrackingTouch.
            if (isReset) {
                resetSeekBar();
                onStopResizeTrackingTouch();
            }
        }
    }

    /**
     * Reset seekBar value default.
     */
    private void resetSeekBar() {
        // Acts only when the bar is not already at 100; setting the progress also runs
        // onProgressChanged, which recomputes mResizeChanged.
        if (mSeekBar.getProgress() != ONE_HUNDRED_PERCENT) {
            mSeekBar.setProgress(ONE_HUNDRED_PERCENT);
            mSeekbarProgress = ONE_HUNDRED_PERCENT;
        }
    }

    /**
     * Cancel all {@link AsyncTask}.
     */
    private void cancelAllAsyncTask() {
        // The item build is cancelled only while it is still copying, passing whether the user
        // left with back. Each AsyncTask is cancelled with interruption only while it is RUNNING;
        // finished or pending tasks are left alone.
        if (mIsCopying) {
            EditImageManager.cancelBuildForEditItem(mIsResetAsyncTask);
        }
        if (mDisplayCurrentImageAsyncTask != null && mDisplayCurrentImageAsyncTask.getStatus() == AsyncTask.Status.RUNNING) {
            mDisplayCurrentImageAsyncTask.cancel(true);
        }

        if (mSaveImageAsyncTask != null && mSaveImageAsyncTask.getStatus() == AsyncTask.Status.RUNNING) {
            mSaveImageAsyncTask.cancel(true);
        }

        if (mSaveImageToLocaleAsyncTask != null && mSaveImageToLocaleAsyncTask.getStatus() == AsyncTask.Status.RUNNING) {
            mSaveImageToLocaleAsyncTask.cancel(true);
        }
    }

    /**
     * Use for handler when user use back button.
     */
    public void onActivityBackPressed() {
        // Reports whether an edited image was saved during the session, and marks that a later
        // destroy comes from leaving the screen.
        Intent resultData = new Intent();
        resultData.putExtra(IS_DOWNLOAD_IMAGE_FROM_EDIT, mIsSavedEditImage);
        this.mActivity.setResult(Activity.RESULT_OK, resultData);
        mIsResetAsyncTask = true;
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        // While items are being copied, every menu item is disabled and its icon drawn at alpha
        // 127 (255 × 0.5, truncated); otherwise icons use full alpha.
        boolean isProcessing = mIsCopying;
        for (int index = 0; index < menu.size(); index++) {
            MenuItem menuItem = menu.getItem(index);
            menuItem.setEnabled(!isProcessing);
            if (menuItem.getIcon() != null) {
                menuItem.getIcon().setAlpha((int) (isProcessing ? MAX_ALPHA * 0.5f : MAX_ALPHA * 1.0f));
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        inflater.inflate(R.menu.menu_edit_image, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Sharing may first save pending edits; see onShareAction.
        if (item.getItemId() == R.id.action_share_photo_edited) {
            // share photo
            onShareAction();
        }
        return super.onOptionsItemSelected(item);
    }

    private void displayCurrentImage(int position) {
        if (!Utils.isActivityExist(mActivity)) {
            return;
        }
        // The position and item are set before the task starts because its background step reads
        // mCurrentItem. The task reference is kept so cancelAllAsyncTask can stop it.
        this.mCurrentPosition = position;
        mCurrentItem = mMediaItems.get(this.mCurrentPosition);
        mDisplayCurrentImageAsyncTask = new DisplayCurrentImageAsyncTask();
        mDisplayCurrentImageAsyncTask.execute();
    }

    private void initSize(String path) {
        // Reads only the header dimensions, without decoding pixels. For orientation codes 6 and 8
        // the sides are swapped, so later ratio and size checks use the displayed orientation; for
        // example, a 4000x3000 file with code 6 is treated as 3000x4000.
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        opts.inPreferredConfig = Bitmap.Config.RGB_565;
        BitmapFactory.decodeFile(path, opts);

        int orientationCode = ThumbnailUtils.getImageOrientationCode(path);
        boolean isRotated = orientationCode == 6 || orientationCode == 8;
        mOriginalImgWidth = isRotated ? opts.outHeight : opts.outWidth;
        mOriginalImgHeight = isRotated ? opts.outWidth : opts.outHeight;
    }

    private void saveImage() {
        // Writes the pending edit to the current file in the background; see SaveImageAsyncTask.
        mSaveImageAsyncTask = new SaveImageAsyncTask();
        mSaveImageAsyncTask.execute();
    }

    private void showErrorDialog() {
        // Any open error dialog is replaced, then the screen switches to the error UI.
        if (Utils.isActivityExist(mActivity)) {
            ErrorDialog.closeDialog();
            ErrorDialog.show(mActivity, EnumDefinition.AlertLevel.ERROR, R.string.msg_can_not_edit_image, null);
            initErrorUI();
        }
    }

    /**
     * Init base UI when decode or copying items is faild.
     */
    private void initErrorUI() {
        // Shows the placeholder image and disables editing. The rotate and Done buttons are off,
        // the resize bar returns to 100% with no size label, and the ratio falls back to free with
        // all options greyed and scrolling off. Thumbnail scrolling is freed so the user can move
        // to another image.
        if (Utils.isActivityExist(mActivity)) {
            mIsErrorDecode = true;
            mIsInitPreviewCompleted = false;
            mIsEditedCurrentItem = false;
            mThumbnailListController.enableScroll(true);
            mCropView.setImageResource(R.drawable.no_media);
            updateButtonState(false);
            updateDoneButtonState(false);

            resetSeekBar();
            mImageSize.setText("");

            switchRatioOption(RATIO_FREE);
            setAllRatioGray();
            updateScrollButtonState(false);
            UICommon.dismissSimpleProgressDialog(mActivity);
        }
    }

    /*
     * Update state of scroll button, enable or disable
     */
    private void updateScrollButtonState(boolean isEnable) {
        // Both scroll arrows share one enabled state and the matching tint.
        mButtonScrollRatioBottom.setEnabled(isEnable);
        UICommon.setGrayWhiteTintColor(mActivity, mButtonScrollRatioBottom, isEnable);
        mButtonScrollRatioTop.setEnabled(isEnable);
        UICommon.setGrayWhiteTintColor(mActivity, mButtonScrollRatioTop, isEnable);
    }

    private void onThumbnailClickedAction(int newPosition) {
        // A click on the image already shown, during a hold, or without an activity is ignored.
        // With pending edits the image is saved first, and the switch replays afterwards from
        // doActionAfterSaveEditedImage, when mIsEditedCurrentItem has been cleared and the else
        // branch runs.
        if (mCurrentPosition == newPosition) {
            return;
        }

        if (mIsHoldingEdit) {
            return;
        }
        if (!Utils.isActivityExist(mActivity)) {
            return;
        }

        this.mNewPosition = newPosition;
        if (mIsEditedCurrentItem) {
            // Processing saving image
            saveImage();
            mCurrentActionID = ACTION_CHANGE_IMAGE;
        } else {
            mCurrentActionID = -1;
            mThumbnailListController.onThumbnailSelectionChange(mNewPosition);
            // A newly shown image starts with the free ratio.
            mRatioCurrentID = RATIO_FREE;
            displayCurrentImage(mNewPosition);
        }
    }

    private void onShareAction() {
        if (Utils.isActivityExist(mActivity)) {
            // Pending edits are saved first and sharing resumes after the redisplay; otherwise the
            // screen closes at once with the share flag.
            if (mIsEditedCurrentItem) {
                // Processing saving image
                saveImage();
                mCurrentActionID = ACTION_SHARE;
            } else {
                mCurrentActionID = -1;
                backToPreviousScreenAndShare();
            }
        }
    }

    private void backToPreviousScreenAndShare() {
        if (Utils.isActivityExist(mActivity)) {
            // Finishes with RESULT_OK and IS_BACK_TO_SHARE_FILE set to true, leaving the share
            // itself to the caller.
            Intent resultData = new Intent();
            resultData.putExtra(IS_BACK_TO_SHARE_FILE, true);
            this.mActivity.setResult(Activity.RESULT_OK, resultData);
            mActivity.finish();
        }
    }

    /**
     * Handler use for roll back all edited image to origin state.
     */
    private void resetAllEditChange() {
        // Undoes on-screen edits. The resize bar is reset only if a resize is active, the view
        // rotates back to 0 degrees, and buttons are enabled unless the image failed to decode.
        if (mResizeChanged) {
            updateStateSeekBar(true);
        }
        resetRotateFrame();
        updateButtonState(!mIsErrorDecode);
    }

    private boolean updateButtonState(boolean isEnabled) {
        if (Utils.isActivityExist(mActivity)) {
            // The crop view is usable unless decoding failed or the image is 1x1; the resize bar
            // state is refreshed without resetting it.
            mCropView.setEnabled(!mIsErrorDecode && (mOriginalImgWidth > 1 || mOriginalImgHeight > 1));
            updateStateSeekBar(false);
            // The right button is only updated when updating the left one succeeded
            return updateStateRotateLeftButton(isEnabled) && updateStateRotateRightButton(isEnabled);
        } else {
            return (false);
        }
    }

    /**
     * Edit image after processing like rotating, resize, crop, ...
     *
     * @param filePath Path of image location.
     * @return Edit success or error.
     */
    private boolean editImage(String filePath) {
        Bitmap originalBitmap;
        // Decodes the full-resolution file again instead of using mBitmapOriginal; media-store
        // URIs and plain paths use different decoders.
        if (DiskUtility.isMediaStoreUri(filePath)) {
            originalBitmap = ThumbnailUtils.decodeOriginalBitmapForMediaStore(filePath);
        } else {
            originalBitmap = ThumbnailUtils.decodeOriginalBitmap(new File(filePath));
        }

        if (originalBitmap == null) {
            return false;
        }

        Bitmap croppedBitmap = null;
        try {
            // Only one edit is applied per save, in the order resize, then rotation, then crop;
            // switching group saves pending edits first. With none of these active nothing is
            // written and the method returns false.
            float angleRotated = mCropView.getAngleRotate();
            if (mResizeChanged) {
                croppedBitmap = resizeBitmap(mSeekbarProgress, originalBitmap);
            } else if (angleRotated != 0) {
                croppedBitmap = ThumbnailUtils.getRotatedBitmap(originalBitmap, angleRotated);
            } else if (mCropView.isCrop()) {
                croppedBitmap = mCropView.getCropRectBitmap(originalBitmap, mOriginalImgWidth, mOriginalImgHeight);
            }

            // After the file is overwritten, the item's cached thumbnail is dropped and replaced
            // with one scaled from the edited bitmap, so the strip shows the result.
            if (croppedBitmap != null && saveEditedBitmapToFile(croppedBitmap, filePath)) {
                ThumbnailCache.INSTANCE.remove(mCurrentItem);
                Bitmap bitmapThumbnail = ThumbnailUtils.scaleBitmapToThumbnailBitmap(croppedBitmap);
                if (bitmapThumbnail != null) {
                    ThumbnailUtils.updateExistCacheThumbnail(mCurrentItem, bitmapThumbnail);
                }
                return true;
            }
        } catch (OutOfMemoryError | Exception e) {
            // OutOfMemoryError is caught together with exceptions, so a bitmap too large to
            // process is reported as a failed save.
            Logger.e(TAG, "editImage error: " + e.getMessage());
            return false;
        } finally {
            // recycle original bitmap
            if (originalBitmap != null && !originalBitmap.isRecycled()) {
                // Both bitmaps are recycled on every path, after the thumbnail has been scaled
                // from the edited one.
                originalBitmap.recycle();
            }

            // recycle cropped bitmap
            if (croppedBitmap != null && !croppedBitmap.isRecycled()) {
                croppedBitmap.recycle();
            }
        }

        return false;
    }

    /**
     * Save edit image to file.
     *
     * @param croppedBitmap Bitmap image is edited.
     * @param outFile       Path out put file to save.
     * @return Save success or error.
     */
    private boolean saveEditedBitmapToFile(Bitmap croppedBitmap, String outFile) {
        try {
            // Overwrites the file in place as JPEG at quality 96, whatever its original format; an
            // IOException while opening or writing returns false.
            FileOutputStream fileOut = new FileOutputStream(outFile);
            croppedBitmap.compress(Bitmap.CompressFormat.JPEG, COMPRESS_QUALITY, fileOut);
            fileOut.close();
        } catch (IOException e) {
            Logger.e(TAG, "saveEditedBitmapToFile error: " + e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Resize Bitmap by progress.
     *
     * @param progress       Progress value after resizing.
     * @param bitmapOriginal Source bitmap image to resize to.
     * @return New bitmap after resized.
     */
    private Bitmap resizeBitmap(double progress, Bitmap bitmapOriginal) {
        // Scales from the bitmap's own size; for example, 4000x3000 at 50.0 gives 2000x1500, with
        // fractions floored. A result under one pixel is replaced through initMinimumImageSize.
        // The copy is made without filtering, and failure or an out-of-memory error returns null.
        double dOriginalWidth = bitmapOriginal.getWidth();
        double dOriginalHeight = bitmapOriginal.getHeight();
        double dWidth = dOriginalWidth * (progress / 100f);
        double dHeight = dOriginalHeight * (progress / 100f);

        ImageSize minImageSize = initMinimumImageSize(dOriginalWidth, dOriginalHeight, (float) dWidth, (float) dHeight);
        if (minImageSize != null) {
            dWidth = minImageSize.getWidth();
            dHeight = minImageSize.getHeight();
        }

        Logger.d(TAG, "resizeBitmap() width: " + dWidth + " | height:" + dHeight);
        if (dWidth >= 1 && dHeight >= 1) {
            try {
                return Bitmap.createScaledBitmap(bitmapOriginal, (int) Math.floor(dWidth), (int) Math.floor(dHeight), false);
            } catch (OutOfMemoryError | Exception e) {
                Logger.e(TAG, "Exception() ex: ", e);
            }
        }

        return null;
    }

    /**
     * Get minimize size of image is edited.
     *
     * @param oldImageWidth  Old image width.
     * @param oldImageHeight Old image height.
     * @param imageWidth     New image width.
     * @param imageHeight    New image height.
     * @return Instance of {@link ImageSize}.
     */
    private ImageSize initMinimumImageSize(double oldImageWidth, double oldImageHeight, float imageWidth, float imageHeight) {
        // Returns null when both sides are at least one pixel. Otherwise the side that would
        // shrink most becomes 1 and the other keeps the ratio. For 4000x10 at 1% (40x0.1), the
        // height percent 10 exceeds the width percent 0.025, so the result is 400x1.
        if (imageWidth < 1 || imageHeight < 1) {
            imageWidth = 1;
            imageHeight = 1;
            double fWidthPercent = (1 / oldImageWidth) * 100;
            double fHeightPercent = (1 / oldImageHeight) * 100;
            if (fWidthPercent >= fHeightPercent) {
                imageHeight = (float) (oldImageHeight * (fWidthPercent / 100));
            } else {
                imageWidth = (float) (oldImageWidth * (fHeightPercent / 100));
            }
        } else {
            return null;
        }
        return (new ImageSize(imageWidth, imageHeight));
    }

    /**
     * Initialize rotate after rotating completed.
     */
    @Override
    public void onRotateComplete() {
        // Unblocks touches and the hold. The image counts as edited only if the final angle is not
        // 0, so rotating left and then right leaves it unedited. Thumbnail scrolling stays locked
        // while a rotation is pending.
        if (Utils.isActivityExist(mActivity)) {
            mIsHoldingEdit = false;
            mIsEditedCurrentItem = mCropView.getAngleRotate() != 0;
            updateDoneButtonState(mIsEditedCurrentItem);
            mThumbnailListController.enableScroll(!mIsEditedCurrentItem);
            mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }

    /**
     * Initialize rotate while rotating.
     */
    @Override
    public void onRotating() {
        // During the animation the whole window ignores touches through FLAG_NOT_TOUCHABLE;
        // onRotateComplete clears the flag.
        if (getActivity() != null) {
            mIsHoldingEdit = true;
            mThumbnailListController.enableScroll(false);
            mActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }

    /**
     * Update state edit photos is finish.
     *
     * @param isEnable This is enable or not.
     * @return Is update success or error.
     */
    private boolean updateDoneButtonState(boolean isEnable) {
        // Returns the tint helper's result; DisplayCurrentImageAsyncTask uses it to decide whether
        // to reset the resize state.
        if (Utils.isActivityExist(mActivity)) {
            mDoneButton.setEnabled(isEnable);
            return UICommon.setGrayWhiteTintColor(mActivity, mDoneButton, isEnable);
        } else {
            return false;
        }
    }

    /**
     * Update state for revert edit change.
     *
     * @param isEnable This is enable or not.
     */
    private void updateRevertButtonState(boolean isEnable) {
        // The revert button follows the per-item edited flag passed in by the callers.
        if (Utils.isActivityExist(mActivity)) {
            mButtonRevertEditChange.setEnabled(isEnable);
            UICommon.setGrayWhiteTintColor(mActivity, mButtonRevertEditChange, isEnable);
        }
    }

    /*
     * Update state of rotate left button, enable or disable
     */
    private boolean updateStateRotateLeftButton(boolean isEnable) {
        if (Utils.isActivityExist(mActivity)) {
            mRotateLeftButton.setEnabled(isEnable);
            return UICommon.setGrayWhiteTintColor(mActivity, mRotateLeftButton, isEnable);
        } else {
            return false;
        }
    }

    /**
     * Update state for rotate right button.
     *
     * @param isEnable This is enable or not.
     * @return Is update success or error.
     */
    private boolean updateStateRotateRightButton(boolean isEnable) {
        if (Utils.isActivityExist(mActivity)) {
            mRotateRightButton.setEnabled(isEnable);
            return UICommon.setGrayWhiteTintColor(mActivity, mRotateRightButton, isEnable);
        } else {
            return false;
        }
    }

    @Override
    public void onCopyItemComplete() {
        // Ends the loading state and takes the prepared items from EditImageManager. With no items
        // the activity finishes. Otherwise the thumbnail strip is built on mThumbnailList, and the
        // image at mCurrentPosition, which may have been restored, is shown and selected.
        if (Utils.isActivityExist(mActivity)) {
            mIsCopying = false;
            mLayoutEdit.setVisibility(View.VISIBLE);
            mProgressBar.setVisibility(View.GONE);
            mMediaItems.clear();
            mMediaItems.addAll(EditImageManager.getSelectedItemsForEdit());
            // Must run before the display starts, because the display task reads the edited flag
            // at mCurrentPosition.
            initialEditedStatusItemsList();
            if (mMediaItems.size() == 0) {
                mActivity.finish();
            } else {
                mThumbnailListController = new SlideThumbnailListView(mActivity, mSideThumbnailListener, mMediaItems);
                mThumbnailListController.setAnchorView(mThumbnailList);
                mThumbnailListController.setVisible(true);
                displayCurrentImage(mCurrentPosition);
                mThumbnailListController.onThumbnailSelectionChange(mCurrentPosition);
                mActivity.invalidateOptionsMenu();
            }
        }
    }

    /**
     * Initialized edit status of items is edit.
     */
    private void initialEditedStatusItemsList() {
        // Adds one false per item only when the list is empty, so flags restored from saved state
        // are kept; the list needs an entry for every position that is displayed.
        if (mEditedItemStatusList.size() == 0) {
            for (int i = 0; i < mMediaItems.size(); i++) {
                mEditedItemStatusList.add(false);
            }
        }
    }

    private void doActionAfterSaveEditedImage() {
        // Replays the action recorded when a save started; every display task calls this at its
        // end. Replayed handlers that test mIsEditedCurrentItem find it false after the save and
        // take their direct path, and -1 does nothing.
        switch (mCurrentActionID) {
        case -1:
            // Do nothing
            break;
        case ACTION_CHANGE_GROUP_EDIT:
            // Applies the group stored in mCurrentMenuId by the click that started the save.
            onChangeGroupEditFunction(mCurrentMenuId);
            break;
        case ACTION_CHANGE_IMAGE:
            onThumbnailClickedAction(mNewPosition);
            break;
        case ACTION_SAVE_CURRENT_IMAGE:
            handlerSaveCurrentImage();
            break;
        case ACTION_SHARE:
            backToPreviousScreenAndShare();
            break;
        }
    }

    private Bitmap resizeBitmapDisplay(Bitmap bitmapOriginal) {
        // Divides both sides by one factor so the longer side ends at about 1000 px or less; for
        // 4000x3000 the factor is max(4.999, 3.999) = 4.999, giving 800x600. Smaller images are
        // also scaled, e.g. 500x400 by 1.499 to 334x267, while 1x1 stays 1x1. Failure returns
        // null.
        int initialWidth = bitmapOriginal.getWidth();
        int initialHeight = bitmapOriginal.getHeight();
        int maxDimForOut = 1000;
        double fFactor = Math.max((initialWidth + maxDimForOut - 1) / (double) maxDimForOut,
                (initialHeight + maxDimForOut - 1) / (double) maxDimForOut); // shrinking bitmap by factor
        float dWidth = Math.round(initialWidth / fFactor);
        float dHeight = Math.round(initialHeight / fFactor);

        ImageSize minImageSize = initMinimumImageSize(initialWidth, initialHeight, dWidth, dHeight);
        if (minImageSize != null) {
            dWidth = minImageSize.getWidth();
            dHeight = minImageSize.getHeight();
        }
        if (dWidth >= 1 && dHeight >= 1) {
            int outputWidth = (int) dWidth;
            int outputHeight = (int) dHeight;
            try {
                return Bitmap.createScaledBitmap(bitmapOriginal, outputWidth, outputHeight, false);
            } catch (OutOfMemoryError | Exception e) {
                Logger.e(TAG, "Exception() ex: ", e);
            }
        }
        return null;
    }

    /**
     * Enable crop sub menu and disable other sub menu
     */
    private void enableRatioAndCropMenu() {
        mSubCropMenuView.setVisibility(View.VISIBLE);
        mSubResizeMenuView.setVisibility(View.GONE);
        mSubRotateMenuView.setVisibility(View.GONE);
    }

    /**
     * Enable resize sub menu and disable others
     */
    private void enableResizeMenu() {
        mSubCropMenuView.setVisibility(View.GONE);
        mSubResizeMenuView.setVisibility(View.VISIBLE);
        mSubRotateMenuView.setVisibility(View.GONE);
    }

    /**
     * Enable rotate sub menu and disable others
     **/
    private void enableRotateMenu() {
        mSubCropMenuView.setVisibility(View.GONE);
        mSubResizeMenuView.setVisibility(View.GONE);
        mSubRotateMenuView.setVisibility(View.VISIBLE);
    }

    /**
     * enable main menu button
     **/
    private void enableMainMenuButton(int editMenu) {
        // Shows the selected icon only on the button of the given group.
        mMainMenuRatioAndCropItem.setImageDrawable(editMenu == R.id.main_menu_image_crop ? getResources().getDrawable(R.drawable.crop_selected)
                : getResources().getDrawable(R.drawable.crop));

        mMainMenuResizeItem.setImageDrawable(editMenu == R.id.main_menu_image_resize ? getResources().getDrawable(R.drawable.resize_selected)
                : getResources().getDrawable(R.drawable.resize));

        mMainMenuRotateItem.setImageDrawable(editMenu == R.id.main_menu_image_rotate ? getResources().getDrawable(R.drawable.rotate_selected)
                : getResources().getDrawable(R.drawable.rotate));
    }

    /**
     * Get progress for 3 MP resize on screen edit image
     *
     * @return progress is value of current progress
     */
    private double getProgressPercent3MegaPixel() {
        // Gives the percentage of each side that yields about 3,000,000 pixels; for example,
        // 6000x4000 gives sqrt(0.125)×100 ≈ 35.36, about 2121x1414. Smaller images give values
        // over 100, and for them the shortcut is disabled.
        return Math.sqrt(THREE_MEGA_PIXEL_RESIZE / (mOriginalImgWidth * (double) mOriginalImgHeight)) * 100;
    }

    /**
     * Handler function use for handler user change group editing features.
     *
     * @param editMenu Identity of item editing.
     */
    private void onChangeGroupEditFunction(int editMenu) {
        // With pending edits the current image is saved first, and the switch replays afterwards
        // using mCurrentMenuId; the group changes only when nothing is pending.
        if (mIsEditedCurrentItem) {
            // Processing saving image
            saveImage();
            mCurrentActionID = ACTION_CHANGE_GROUP_EDIT;
        } else {
            mCurrentActionID = -1;
            mCurrentGroupFunctionID = editMenu;
            switch (editMenu) {
            case R.id.main_menu_image_crop:
                // Entering the crop group re-evaluates the edited flag from rotation, resize, crop
                // and ratio, shows the frame and resets the ratio icons. After a decode error or
                // with a 1-pixel side, all options are greyed and the ratio falls back to free.
                // Scrolling is allowed unless the image is 1x1 or failed to decode.
                boolean enableButton = !mIsErrorDecode && !(mOriginalImgWidth == 1 && mOriginalImgHeight == 1);
                mIsEditedCurrentItem = mCropView.getAngleRotate() != 0 || mResizeChanged || mCropView.isCrop() || isChangeCropFrame(mRatioCurrentID);
                enableRatioAndCropMenu();
                mCropView.isShowCropFrame(true);
                updateDoneButtonState(mIsEditedCurrentItem);
                if (enableButton) {
                    if (mOriginalImgWidth == 1 || mOriginalImgHeight == 1) {
                        setAllRatioGray();
                        mRatioCurrentID = RATIO_FREE;
                    } else {
                        setAllRatioDeselected();
                    }
                } else {
                    setAllRatioGray();
                    mRatioCurrentID = RATIO_FREE;
                }
                updateScrollButtonState(!(mOriginalImgWidth == 1 && mOriginalImgHeight == 1) && !mIsErrorDecode);
                // Reapplies the current ratio to the view, then enables crop only if that ratio
                // differs from the image's own.
                switchRatioOption(mRatioCurrentID);
                mCropView.setCrop(isChangeCropFrame(mRatioCurrentID));
                mCropView.setEnabled(enableButton);
                break;
            case R.id.main_menu_image_resize:
                // Resize and rotate hide the crop frame.
                enableResizeMenu();
                mCropView.updateLayout();
                mCropView.isShowCropFrame(false);
                break;
            case R.id.main_menu_image_rotate:
                enableRotateMenu();
                mCropView.updateLayout();
                mCropView.isShowCropFrame(false);
                break;
            default:
                break;
            }

            enableMainMenuButton(editMenu);
        }
    }

    /**
     * Check and enable or disable 3MP resize on screen edit image display
     */
    private void enableDisableResizeTo3MegaPixel() {
        // The shortcut is enabled only for images with more than 3,000,000 pixels and no decode
        // error; 2000x1500 is exactly 3,000,000 and stays disabled.
        boolean isFix3MegaPixel = (mOriginalImgWidth * mOriginalImgHeight) > THREE_MEGA_PIXEL_RESIZE && !mIsErrorDecode;
        this.mButtonResize3MegaPixel.setEnabled(isFix3MegaPixel);
        this.mButtonResize3MegaPixel.setTextColor(isFix3MegaPixel ? getResources().getColor(R.color.white) : getResources().getColor(R.color
                .selected_edit_function));
    }

    /**
     * reset rotate value default
     **/
    private void resetRotateFrame() {
        // Rotates back by the negative of the current angle, so the view returns to 0 degrees.
        float restoreAngleCrop = mCropView.getAngleRotate();
        mCropView.rotateImage(mCropView.getNegativeRotateDegrees((int) restoreAngleCrop));
    }


    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        Logger.d(TAG, "onRequestPermissionResult - request code: " + requestCode);
        // Delegates to the manager created in handlerSaveCurrentImage. A grant for request code
        // 10, the code used there, restarts the save, and a denial shows the save-failure warning.
        mRuntimePermissionManager.onRequestPermissionResult(mActivity, requestCode, permissions, grantResults, new RuntimePermissionManager
                .OnReceiveRequestPermissionResult() {
            @Override
            public void onPermissionGranted(int requestCode) {
                if (requestCode == 10) {
                    handlerSaveCurrentImage();
                }
            }

            @Override
            public void onPermissionDenied(int requestCode) {
                ErrorDialog.show(mActivity, EnumDefinition.AlertLevel.WARNING, R.string.save_edit_image_fail, null);
            }

            @Override
            public void onOpenAppSettings() {
            }
        });
    }

    private void handlerSaveCurrentImage() {
        // Asks for READ_MEDIA_IMAGES under request code 10. On a granted callback, pending edits
        // are written first and the copy-out replays after the redisplay; otherwise the current
        // file is copied out at once. A denial reported here does nothing further.
        mRuntimePermissionManager = new RuntimePermissionManager();
        mRuntimePermissionManager.requestAppPermissions(mActivity, new String[]{Manifest.permission.READ_MEDIA_IMAGES},
                10, new RuntimePermissionManager.OnReceiveRequestPermissionResult() {
                    @Override
                    public void onPermissionGranted(int requestCode) {
                        if (mIsEditedCurrentItem) {
                            // Processing saving image
                            saveImage();
                            mCurrentActionID = ACTION_SAVE_CURRENT_IMAGE;
                        } else {
                            mCurrentActionID = -1;
                            doSaveCurrentImage();
                        }
                    }

                    @Override
                    public void onPermissionDenied(int requestCode) {
                    }

                    @Override
                    public void onOpenAppSettings() {
                    }
                });
    }

    private void doSaveCurrentImage() {
        // Stops with a warning if DiskUtility reports too little free space for the current item.
        if (!DiskUtility.isEnoughStorageFreeSpace(null, mCurrentItem)) {
            ErrorDialog.show(mActivity, EnumDefinition.AlertLevel.WARNING, R.string.view_not_enough_free_space, null);
            return;
        }

        // The output name is derived from the item's file name and size;
        // SaveImageToLocaleAsyncTask then performs the copy.
        String fileOutName = DiskUtility.getOutputFileNameForMediaStore(mCurrentItem.getFileName(), mCurrentItem.getSize());
        mSaveImageToLocaleAsyncTask = new SaveImageToLocaleAsyncTask(mActivity, mCurrentItem.getFullFilePath(), fileOutName, new
                SaveImageToLocaleAsyncTask.OnSaveImageToLocaleListener() {
                    @Override
                    public void onCompleted(boolean success) {
                        // if we save the edit image to locale, we will remove all current edit status, include
                        // rotate, crop.... and notify for user got the new image dont have any edit.
                        resetAllEditChange();
                        // Success sets mIsSavedEditImage for the result sent on back press and
                        // shows the notice; failure shows a warning.
                        if (success) {
                            mIsSavedEditImage = true;
                            showSaveImageToLocaleSuccess();
                        } else {
                            ErrorDialog.show(mActivity, EnumDefinition.AlertLevel.WARNING, R.string.save_edit_image_fail, null);
                        }
                    }
                });
        mSaveImageToLocaleAsyncTask.execute();
    }

    private void showSaveImageToLocaleSuccess() {
        // The notice has only an OK button, and its usage code has no handling in
        // onSimpleDialogPositiveClick.
        SimpleDialogFragment dialog = SimpleDialogFragment.newInstance(Constant.USAGE_CODE_NOTIFICAION_SAVE_EDIT_IMAGE_COMPLETED, -1, R.string
                .save_edit_image_success, R.string.button_ok, -1, false);
        dialog.setTargetFragment(EditImageFragment.this, Constant.USAGE_CODE_NOTIFICAION_SAVE_EDIT_IMAGE_COMPLETED);
        dialog.show(mActivity.getSupportFragmentManager(), "saveEditImageSuccessDialog");
    }

    /**
     * Neither dialog shown by this fragment has a negative or cancel action.
     */
    @Override
    public void onSimpleDialogNegativeClick(SimpleDialogFragment dialog) {

    }

    @Override
    public void onSimpleDialogCancel(SimpleDialogFragment dialog) {

    }

    /**
     * Async task decoding the current image for display.
     */
    private class DisplayCurrentImageAsyncTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress dialog stays up until onPostExecute dismisses it, which happens on
            // every path.
            UICommon.showSimpleProgressDialog(mActivity, Constant.USAGE_CODE_SIMPLE_PROGRESS_DIALOG, R.string.message_waiting);
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            // The size is read first so cancellation can stop before the costly decode. The full
            // bitmap then replaces mBitmapOriginal and a display copy is built from it; these
            // fields are written on the background thread and read in onPostExecute.
            initSize(mCurrentItem.getFullFilePath());
            if (isCancelled()) {
                return false;
            }

            if (DiskUtility.isMediaStoreUri(mCurrentItem.getFullFilePath())) {
                mBitmapOriginal = ThumbnailUtils.decodeOriginalBitmapForMediaStore(mCurrentItem.getFullFilePath());
            } else {
                mBitmapOriginal = ThumbnailUtils.decodeOriginalBitmap(new File(mCurrentItem.getFullFilePath()));
            }

            if (mBitmapOriginal != null) {
                mBitmapResized = resizeBitmapDisplay(mBitmapOriginal);
            }
            // A missing display copy still counts as success, and onPostExecute then skips setting
            // the image.
            return (!isCancelled() && mBitmapOriginal != null);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            // When the Done button could be updated, the resize state is cleared for the new
            // image, and the display copy is shown with the original size as its label.
            if (success && Utils.isActivityExist(mActivity) && !isCancelled()) {
                if (updateDoneButtonState(false)) {
                    resetSeekBar();
                    mResizeChanged = false;
                    mThumbnailListController.enableScroll(true);
                    if (mBitmapResized != null) {
                        mIsErrorDecode = false;
                        mCropView.setImageBitmap(mBitmapResized);
                        mImageSize.setText(mOriginalImgWidth + "x" + mOriginalImgHeight);
                        mThumbnailListController.notifyDataSetChanged();
                    }
                }

                mIsInitPreviewCompleted = true;
                // In the crop group, the image counts as edited only if the ratio differs from the
                // image's own and the size differs in both dimensions from the previous image;
                // other groups start unedited.
                if (mCurrentGroupFunctionID == R.id.main_menu_image_crop) {
                    mIsEditedCurrentItem = isChangeCropFrame(mRatioCurrentID) && mOldImageWidth != mOriginalImgWidth && mOldImageHeight !=
                            mOriginalImgHeight;
                    if (mOriginalImgWidth == 1 || mOriginalImgHeight == 1) {
                        setAllRatioGray();
                        mRatioCurrentID = RATIO_FREE;
                    } else {
                        setAllRatioDeselected();
                    }
                    // If image size is (1 x 1), do not scroll
                    updateScrollButtonState(!(mOriginalImgWidth == 1 && mOriginalImgHeight == 1));
                } else {
                    mIsEditedCurrentItem = false;
                }
            } else {
                // Show alert dialog if parse unsuccess
                showErrorDialog();
            }

            // These steps run whether or not decoding succeeded, and the recorded size is updated
            // only when both sides changed.
            updateRevertButtonState(mEditedItemStatusList.get(mCurrentPosition));
            if (mOldImageHeight != mOriginalImgHeight && mOldImageWidth != mOriginalImgWidth) {
                mOldImageHeight = mOriginalImgHeight;
                mOldImageWidth = mOriginalImgWidth;
            }
            // Edits are reset and the dialog closed before a deferred action replays; the ratio
            // and the 3 MP button are refreshed last, for the image now shown.
            resetAllEditChange();
            // Close waiting dialog
            UICommon.dismissSimpleProgressDialog(mActivity);
            doActionAfterSaveEditedImage();
            switchRatioOption(mRatioCurrentID);
            enableDisableResizeTo3MegaPixel();
            // Cleared so that cancelAllAsyncTask and SaveImageAsyncTask see no display task.
            mDisplayCurrentImageAsyncTask = null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            mDisplayCurrentImageAsyncTask = null;
        }
    }

    private class SaveImageAsyncTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            UICommon.showSimpleProgressDialog(mActivity, Constant.USAGE_CODE_SIMPLE_PROGRESS_DIALOG, R.string.message_waiting);
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            // Saves the item at mCurrentPosition through editImage in the background; cancellation
            // turns a success into a failure.
            String path = mMediaItems.get(mCurrentPosition).getFullFilePath();
            return (editImage(path) && !isCancelled());
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            // On success the item is marked edited for revert and redisplayed, which also replays
            // any deferred action. On failure the progress dialog is closed only when a display
            // task reference exists and is not running, and then the error UI is shown.
            if (!isCancelled() && Utils.isActivityExist(mActivity)) {
                mIsEditedCurrentItem = false;
                mThumbnailListController.enableScroll(true);
                if (success) {
                    mEditedItemStatusList.set(mCurrentPosition, true);
                    displayCurrentImage(mCurrentPosition);
                } else {
                    Logger.e(TAG, "saveImage() error");
                    if (mDisplayCurrentImageAsyncTask != null &&
                        mDisplayCurrentImageAsyncTask.getStatus() != AsyncTask.Status.RUNNING) {
                        UICommon.dismissSimpleProgressDialog(mActivity);
                    }
                    showErrorDialog();
                }
            }
            // Cleared on every completion path so that a finished task is not cancelled later.
            mSaveImageAsyncTask = null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            mSaveImageAsyncTask = null;
        }
    }

    private static class SaveImageToLocaleAsyncTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Held weakly so the task does not keep a destroyed activity alive; dialog calls are
         * skipped once the activity is gone.
         */
        private WeakReference<FragmentActivity> mFragmentActivity;
        private OnSaveImageToLocaleListener mListener;
        private String mCurrentFilePath;
        private String mFileSize;
        private String mOutputFileName;
        private File mCurrentFile;
        private File mOutputFile;

        /**
         * File-based constructor; doInBackground converts its files to path and name strings.
         */
        private SaveImageToLocaleAsyncTask(FragmentActivity fragmentActivity, File currentFile, File outputFile, OnSaveImageToLocaleListener
                listener) {
            this.mListener = listener;
            this.mFragmentActivity = new WeakReference<FragmentActivity>(fragmentActivity);
            this.mCurrentFile = currentFile;
            this.mOutputFile = outputFile;
        }

        /**
         * Path-based constructor, used by doSaveCurrentImage.
         */
        private SaveImageToLocaleAsyncTask(FragmentActivity fragmentActivity, String currentFilePath, String outputFileName,
                OnSaveImageToLocaleListener listener) {
            this.mListener = listener;
            this.mFragmentActivity = new WeakReference<FragmentActivity>(fragmentActivity);
            this.mCurrentFilePath = currentFilePath;
            this.mOutputFileName = outputFileName;
        }

        public interface OnSaveImageToLocaleListener {
            void onCompleted(boolean successCopy);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (mFragmentActivity.get() != null) {
                UICommon.showSimpleProgressDialog(mFragmentActivity.get(), Constant.USAGE_CODE_SIMPLE_PROGRESS_DIALOG, R.string.message_waiting);
            } else {
                Logger.d(TAG, "Activity is null");
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Fills the string forms from the File fields only when they were not given
                // directly.
                if (mCurrentFilePath == null && mCurrentFile != null) {
                    mCurrentFilePath = mCurrentFile.getAbsolutePath();
                }
                if (mOutputFileName == null && mOutputFile != null) {
                    mOutputFileName = mOutputFile.getName();
                }
                // Copies into the media store under the output name; an IOException is reported as
                // failure.
                return DiskUtility.copyFilePathToDestFileNameForMediaStore(mCurrentFilePath, mOutputFileName);
            } catch (IOException e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            if (mFragmentActivity.get() != null) {
                UICommon.dismissSimpleProgressDialog(mFragmentActivity.get());
            }
            // The listener is called even when the activity is gone.
            mListener.onCompleted(aBoolean);
        }
    }

    private static class RevertChangeAsyncTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Each constructor sets one of mResourceFile or mStrResourceFileUri, and doInBackground
         * picks the copy method by whether the string is set.
         */
        private File mResourceFile;
        private String mStrResourceFileUri = null;
        final File mDestFile;
        RevertChangeListener mListener;
        Bitmap mBitmap;
        WeakReference<FragmentActivity> activityWeakReference;

        private interface RevertChangeListener {
            void onRevertCompleted(boolean isSuccess, Bitmap bitmap);
        }

        private RevertChangeAsyncTask(FragmentActivity activity, File resourceFile, File destFile, RevertChangeListener listener) {
            this.mResourceFile = resourceFile;
            this.mDestFile = destFile;
            this.mListener = listener;
            this.activityWeakReference = new WeakReference<FragmentActivity>(activity);
        }

        /**
         * String source, used for DEVICE items and copied with the media-store copier.
         */
        private RevertChangeAsyncTask(FragmentActivity activity, String resourceFileUri, File destFile, RevertChangeListener listener) {
            this.mStrResourceFileUri = resourceFileUri;
            this.mDestFile = destFile;
            this.mListener = listener;
            this.activityWeakReference = new WeakReference<FragmentActivity>(activity);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            FragmentActivity activity = activityWeakReference.get();
            if (activity != null) {
                UICommon.showSimpleProgressDialog(activity, Constant.USAGE_CODE_SIMPLE_PROGRESS_DIALOG, R.string.message_waiting);
            } else {
                Logger.d(TAG, "Activity is null");
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Copies the source over the destination, then decodes the destination and scales
                // it to a thumbnail. Success requires that thumbnail, so a copy that cannot be
                // decoded counts as a failure.
                if (mStrResourceFileUri != null) {
                    if (DiskUtility.copyFileUriToFileForMediaStore(mStrResourceFileUri, mDestFile)) {
                        mBitmap = ThumbnailUtils.decodeOriginalBitmap(mDestFile);
                        if (mBitmap != null) {
                            mBitmap = ThumbnailUtils.scaleBitmapToThumbnailBitmap(mBitmap);
                        }
                        return mBitmap == null ? false : true;
                    } else {
                        return false;
                    }
                } else {
                    if (DiskUtility.copyFile(mResourceFile, mDestFile)) {
                        mBitmap = ThumbnailUtils.decodeOriginalBitmap(mDestFile);
                        if (mBitmap != null) {
                            mBitmap = ThumbnailUtils.scaleBitmapToThumbnailBitmap(mBitmap);
                        }
                        return mBitmap == null ? false : true;
                    } else {
                        return false;
                    }
                }
            } catch (IOException e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            // The listener is skipped when the activity is gone, so no redisplay or dialog
            // dismissal happens then.
            if (activityWeakReference.get() != null) {
                mListener.onRevertCompleted(success, mBitmap);
            }
        }
    }

    /**
     * Class use for set size and get image.
     */
    private class ImageSize {
        /**
         * Float sizes let initMinimumImageSize return fractional values, which callers floor or
         * truncate.
         */
        float width, height;

        ImageSize(float width, float height) {
            super();
            this.width = width;
            this.height = height;
        }

        public float getWidth() {
            return width;
        }

        public float getHeight() {
            return height;
        }
    }
}
