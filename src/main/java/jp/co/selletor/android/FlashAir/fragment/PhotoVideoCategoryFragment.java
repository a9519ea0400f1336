/*
 * Shows the photo and video category as a list sorted by date descending, with a right-side panel
 * that a toggle button slides in and out. The panel's day, month and year buttons hand a Calendar
 * field to the PhotoVideoListAdapter. The base fragment builds the list and calls
 * getAdapterInitialization; list reads run after activity creation and on each refresh, when the
 * filter is rebuilt from the current switch mode. The adapter calls back through
 * PhotoVideoListener to show the panel, jump to a position or record a scroll point. Whether the
 * panel is open is saved in ApplicationSettingManager and restored when the view is created.
 */
package jp.co.selletor.android.FlashAir.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import java.util.Calendar;
import java.util.List;

import jp.co.selletor.android.FlashAir.R;
import jp.co.selletor.android.FlashAir.activity.MainActivity;
import jp.co.selletor.android.FlashAir.adapter.BaseListAdapter;
import jp.co.selletor.android.FlashAir.adapter.PhotoVideoListAdapter;
import jp.co.selletor.android.FlashAir.manager.ApplicationSettingManager;
import jp.co.selletor.android.FlashAir.manager.Constant;
import jp.co.selletor.android.FlashAir.manager.EnumDefinition;
import jp.co.selletor.android.FlashAir.manager.FlashAirInfoManager;
import jp.co.selletor.android.FlashAir.manager.UICommon;
import jp.co.selletor.android.FlashAir.manager.filter.MediaItemControlImageFilter;
import jp.co.selletor.android.FlashAir.manager.filter.MediaItemExtensionFilter;
import jp.co.selletor.android.FlashAir.manager.filter.MediaItemMultiFilter;
import jp.co.selletor.android.FlashAir.model.MediaItem;

public class PhotoVideoCategoryFragment extends BaseCategoryFragment
        implements PhotoVideoListAdapter.PhotoVideoListener,
                View.OnClickListener
{
    // Variables
    private static String TAG = PhotoVideoCategoryFragment.class.getSimpleName();
    /**
     * Outer container of the right-side panel; this is the view showRightMenu switches between
     * VISIBLE and GONE.
     */
    private LinearLayout mFilterLinearLayout;
    /**
     * Sliding part holding the day, month and year buttons; onClick treats GONE as closed and
     * VISIBLE as open.
     */
    private LinearLayout mDdateAnimationView;
    /**
     * Button that opens or closes mDdateAnimationView; its arrow drawable is swapped by
     * showDateMenu.
     */
    private Button mToodleButton;
    private Button mDayButton;
    private Button mMonthButton;
    private Button mYearButton;

    // Create a new instance of PhotoVideoCategoryFragment
    public static PhotoVideoCategoryFragment newInstance()
    {
        return new PhotoVideoCategoryFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        // initRightMenu looks up the panel views inside the view the base class returns, so the
        // base view must be built first.
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        // Init layout for right menu
        initRightMenu(rootView);

        mListView.setOnItemLongClickListener(null);
        // If the panel was left open, it is shown at once, without the slide animation.
        if (ApplicationSettingManager.getShowMenuFilter())
        {
            showDateMenu(true);
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        if (mListAdapter != null)
        {
            boolean isSelectionMode = mMainAct.getCurrentAppearanceMode() == MainActivity.AppearanceMode.SELECTION_MODE ? true : false;

            // The list is read only when the base class has created an adapter.
            getFileList(false, mMainAct.getCurrentSwitchMode(), isSelectionMode);
        }
    }

    @Override
    public void onDestroy()
    {
        // The adapter's two dialogs are dismissed before the fragment itself is destroyed.
        if (mListAdapter != null && mListAdapter instanceof PhotoVideoListAdapter)
        {
            ((PhotoVideoListAdapter) mListAdapter).hideMasterCodeDialog();
            ((PhotoVideoListAdapter) mListAdapter).hidePhotoShareNowDialog();
        }
        super.onDestroy();
    }

    @Override
    protected BaseListAdapter getAdapterInitialization(List<MediaItem> mediaItems)
    {
        // Writing 102 meets the sort-setting condition checked in onDataChanged and
        // onRefreshFileList; the adapter's own order is fixed to DATE_DESCEND.
        ApplicationSettingManager.setSettingSort(102);

        PhotoVideoListAdapter photoVideoListAdapter = new PhotoVideoListAdapter(
                mMainAct, mediaItems, EnumDefinition.SortOrder.DATE_DESCEND, getNewFilter(), this);

        return photoVideoListAdapter;
    }

    @Override
    public void onDataChanged()
    {
        super.onDataChanged();
        // The panel needs all three: sort setting 102, the display-date setting, and NORMAL_MODE.
        // For example, switching to selection mode hides it on the next data change.
        showRightMenu(ApplicationSettingManager.getSettingSort() == 102
                && ApplicationSettingManager.getDisplayDate(mMainAct)
                && mMainAct.getCurrentAppearanceMode() == MainActivity.AppearanceMode.NORMAL_MODE ? true : false);
        
        // Every data change resets the adapter to Calendar.DAY_OF_MONTH with both flags false,
        // while a date button press passes true as the first flag.
        if (mListAdapter != null && mListAdapter instanceof PhotoVideoListAdapter)
        {
            ((PhotoVideoListAdapter) mListAdapter).onDataChanged(Calendar.DAY_OF_MONTH, false, false);
        }
        
    }

    @Override
    public void onRefreshFileList(boolean isBackground, EnumDefinition.SwitchMode switchMode, boolean isSelectionMode, boolean needClearData)
    {
        // The base refresh runs first; then a new filter replaces the adapter's one, because
        // getNewFilter reads the current switch mode and extension settings.
        super.onRefreshFileList(isBackground, switchMode, isSelectionMode, needClearData);

        // Update file if list adapter is not null
        if (mMainAct != null && mListAdapter != null)
        {
            // Update filter
            mListAdapter.setFilter(getNewFilter(), false);
            
            // Same rule as onDataChanged, except that selection mode comes from the argument
            // instead of the activity's appearance mode.
            showRightMenu(ApplicationSettingManager.getSettingSort() == 102
                    && ApplicationSettingManager.getDisplayDate(mMainAct)
                    && !isSelectionMode ? true : false);
            // Read file list
            getFileList(isBackground, switchMode, isSelectionMode);
        }
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // A configuration change resets the adapter to the day field and reapplies the panel's top
        // margin for the new orientation.
        if (mListAdapter != null && mListAdapter instanceof PhotoVideoListAdapter)
        {
            ((PhotoVideoListAdapter) mListAdapter).onDataChanged(Calendar.DAY_OF_MONTH, false, false);
        }
        
        initMarginForDateFilter();
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.animation_date:
                if (mDdateAnimationView != null)
                {
                    // Panel visibility serves as the open state: GONE opens it, VISIBLE closes it,
                    // and INVISIBLE does nothing.
                    if (mDdateAnimationView.getVisibility() == View.GONE)
                    {
                        openDateMenu();
                    } else if (mDdateAnimationView.getVisibility() == View.VISIBLE)
                    {
                        closeDateMenu();
                    }
                }
                break;
            case R.id.bt_day:
                // Each date button closes the panel and passes its Calendar field to the adapter.
                onDateMonthYearButtonClick(Calendar.DAY_OF_MONTH);
                break;
            case R.id.bt_month:
                onDateMonthYearButtonClick(Calendar.MONTH);
                break;
            case R.id.bt_year:
                onDateMonthYearButtonClick(Calendar.YEAR);
                break;
        }
    }

    /*-------------------------------------
    Interface of Adapter
    -------------------------------------*/
    @Override
    public void showFilterMenu(boolean isShow)
    {
        // Lets the adapter show or hide the outer panel directly, without the setting checks used
        // in onDataChanged.
        showRightMenu(isShow);
    }

    @Override
    public void onScrollAction(int position)
    {
        if (mListView != null)
        {
            // Jumps without animation so the given adapter position is placed at the top.
            mListView.setSelection(position);
        }
    }

    @Override
    public void onShowMoreAction() 
    {
        if (mListView != null)
        {
            // Records the first visible row and its pixel offset from the top padding so the list
            // can return there. For example, a child top of 40 with padding 8 stores 32; an empty
            // list stores an offset of 0.
            mScrollBackToPositionMainScreen = mListView.getFirstVisiblePosition();
            View v = mListView.getChildAt(0);
            mScrollBackTopMainScreen = (v == null) ? 0 : (v.getTop() - mListView.getPaddingTop());
        }
    }

    // Store current position first to scroll back
    public void storeCurrentPositionToScrollBack()
    {
        if (mListView != null)
        {
            // -1 marks an empty slot. The first call fills the main-screen slot, the next fills
            // the detail-screen slot, and once both are set, later calls change nothing.
            if (mScrollBackToPositionMainScreen == -1)
            {
                mScrollBackToPositionMainScreen = mListView.getFirstVisiblePosition();
                View v = mListView.getChildAt(0);
                mScrollBackTopMainScreen = (v == null) ? 0 : (v.getTop() - mListView.getPaddingTop());
            } else {
                if (mScrollBackToPositionDetailScreen == -1)
                {
                    mScrollBackToPositionDetailScreen = mListView.getFirstVisiblePosition();
                    View v = mListView.getChildAt(0);
                    mScrollBackTopDetailScreen = (v == null) ? 0 : (v.getTop() - mListView.getPaddingTop());
                }
            }
        }
    }

    // Set ListView to top
    public void setListViewToTop(boolean isSmooth)
    {
        if (mListView != null)
        {
            // Both saved scroll points are cleared, so the next store call starts again with the
            // main-screen slot.
            mScrollBackToPositionMainScreen = -1;
            mScrollBackToPositionDetailScreen = -1;
            if (isSmooth)
            {
                mListView.smoothScrollToPosition(0);
            } else {
                mListView.setSelectionFromTop (0,0);
            }
        }
    }

    // Private method

    private MediaItemMultiFilter getNewFilter()
    {

        MediaItemMultiFilter filter = null;
        // In FLASHAIR mode the extensions come from settings, and a control-image filter is added
        // when FlashAirInfoManager reports a control image path.
        if (mMainAct != null
                && mMainAct.getCurrentSwitchMode() == EnumDefinition.SwitchMode.FLASHAIR)
        {
            filter = new MediaItemMultiFilter().addFilter(new MediaItemExtensionFilter(
                    ApplicationSettingManager.getShowExtensionArr(mMainAct)));
            String ctlImagefolder = FlashAirInfoManager.INSTANCE.getControlImagePath();
            if (ctlImagefolder != null)
            {
                filter.addFilter(new MediaItemControlImageFilter(ctlImagefolder));
            }
        }
        // Any other mode, or no activity yet, falls back to the fixed Constant.PHOTO_VIDEO_TYPES
        // list.
        if (filter == null)
        {
            filter = new MediaItemMultiFilter().addFilter(new MediaItemExtensionFilter(Constant.PHOTO_VIDEO_TYPES));
        }
        
        return filter;
    }

    // Init menu for right of Main Screen
    private void initRightMenu(View v)
    {
        // Init layout for date menu
        mFilterLinearLayout = (LinearLayout) v.findViewById(R.id.date_action);
        mDdateAnimationView = (LinearLayout) v.findViewById(R.id.date_view_animation);
        mToodleButton = (Button) v.findViewById(R.id.animation_date);
        mDayButton = (Button) v.findViewById(R.id.bt_day);
        mMonthButton = (Button) v.findViewById(R.id.bt_month);
        mYearButton = (Button) v.findViewById(R.id.bt_year);

        // The panel is made visible and raised above the list so it draws on top; showRightMenu
        // may hide it later.
        mFilterLinearLayout.setVisibility(View.VISIBLE);
        mFilterLinearLayout.bringToFront();

        // A 0 to 90 degree turn about each button's centre; fillAfter keeps the end state, and
        // this one animation object is set on all three buttons.
        RotateAnimation mRotate = new RotateAnimation(0, 90, Animation.RELATIVE_TO_SELF, 0.5f, 
                Animation.RELATIVE_TO_SELF, 0.5f);
        mRotate.setFillAfter(true);
        mDayButton.setAnimation(mRotate);
        mMonthButton.setAnimation(mRotate);
        mYearButton.setAnimation(mRotate);

        mDayButton.setOnClickListener(this);
        mMonthButton.setOnClickListener(this);
        mYearButton.setOnClickListener(this);
        mToodleButton.setOnClickListener(this);

    }

    // Show or hide menu for right of Main Screen
    private void showRightMenu(boolean isShow)
    {
        if (mFilterLinearLayout != null)
        {
            // GONE rather than INVISIBLE, so the hidden panel takes no layout space.
            mFilterLinearLayout.setVisibility(isShow ? View.VISIBLE : View.GONE);
        }
    }

    // Open date menu animation
    private void openDateMenu()
    {
        if (mDdateAnimationView != null)
        {
            // The open state is saved before the animation starts, so onCreateView reopens the
            // panel next time even if the animation never finishes.
            ApplicationSettingManager.setShowMenuFilter(true);

            ViewPropertyAnimator mAnimation = mDdateAnimationView.animate();
            // Slides back to translation 0 and full opacity in 200 ms; visibility and the arrow
            // change only when the animation ends.
            mAnimation.translationX(0).alpha(1).setDuration(200).setListener(new AnimatorListenerAdapter()
            {
                @Override
                public void onAnimationEnd(Animator animation)
                {
                    super.onAnimationEnd(animation);
                    showDateMenu(true);
                }
            });
        }
    }

    // Show/hide date menu
    private void showDateMenu(boolean isShow)
    {
        if (mMainAct != null && mDdateAnimationView != null && mDayButton != null
                && mMonthButton != null && mYearButton != null && mToodleButton != null)
        {
            // The panel and each date button share one visibility value.
            int visibility = isShow ? View.VISIBLE : View.GONE;
            mDdateAnimationView.setVisibility(visibility);
            mDayButton.setVisibility(visibility);
            mMonthButton.setVisibility(visibility);
            mYearButton.setVisibility(visibility);
            if (isShow)
            {
                // When open, double_arrow_right is shown in left-to-right layouts and
                // double_arrow_left in RTL; the closed branch swaps the two.
                UICommon.setBackgroundDrawable(
                        mToodleButton,
                        ContextCompat.getDrawable(mMainAct, UICommon.isRTLLayout() ?
                                R.drawable.double_arrow_left : R.drawable.double_arrow_right));
            } else
            {
                UICommon.setBackgroundDrawable(
                        mToodleButton,
                        ContextCompat.getDrawable(mMainAct, !UICommon.isRTLLayout() ?
                                R.drawable.double_arrow_left : R.drawable.double_arrow_right));
            }
        }
    }

    // Close date menu animation
    private void closeDateMenu()
    {
        if (mDdateAnimationView != null)
        {
            ApplicationSettingManager.setShowMenuFilter(false);

            ViewPropertyAnimator mAnimation = mDdateAnimationView.animate();
            // Slides off by the panel's own width, to the right in left-to-right layouts and to
            // the left in RTL. A 120 px panel moves to 120 or -120 while it fades out, then
            // becomes GONE.
            mAnimation.translationX(UICommon.isRTLLayout() ?
                    (mDdateAnimationView.getWidth() * (-1)) : mDdateAnimationView.getWidth()).alpha(0).setDuration(200)
                    .setListener(new AnimatorListenerAdapter()
                    {
                        @Override
                        public void onAnimationEnd(Animator animation)
                        {
                            super.onAnimationEnd(animation);
                            showDateMenu(false);
                        }
                    });

            // Sort setting 102 is written again on every close, so the right-panel condition stays
            // met.
            ApplicationSettingManager.setSettingSort(102);
        }
    }

    // Logic for date filter
    private void onDateMonthYearButtonClick(int dateType)
    {
        // The panel closes first; the adapter then gets the chosen Calendar field with its first
        // flag set to true.
        closeDateMenu();
        if (mListAdapter != null && mListAdapter instanceof PhotoVideoListAdapter)
        {
            ((PhotoVideoListAdapter) mListAdapter).onDataChanged(dateType, true, false);
        }
    }


    private void initMarginForDateFilter()
    {
        // Only portrait gets the portrait margin; landscape and undefined orientations use the
        // landscape dimension.
        int orientation = getResources().getConfiguration().orientation;
        boolean isPortrait = orientation == Configuration.ORIENTATION_PORTRAIT;

        if (mFilterLinearLayout != null)
        {
            ((ViewGroup.MarginLayoutParams)mFilterLinearLayout.getLayoutParams()).topMargin = 
                    (int) getResources().getDimension(isPortrait ? R.dimen.margin_top_date_filter_portrait : R.dimen.margin_top_date_filter_landscape);
        }
    }
    
}
