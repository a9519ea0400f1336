/*
 * Shows a swipeable viewer over a filtered, sorted list of media items, with a sliding thumbnail
 * strip kept in step with the pager. onCreate builds the list from the fragment arguments and
 * ResourceManager snapshots, onCreateView wires the pager, adapter and file-list listener, and
 * onViewCreated selects the starting page. Each page selection flows through updateCurrentStatus,
 * which updates the title and thumbnail selection and, in device mode, checks that the file still
 * exists. When a file listing ends or an item is deleted, mMediaItems is changed in place and
 * updateCurrentItem re-selects the current item.
 */
package jp.co.selletor.android.FlashAir.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import jp.co.selletor.android.FlashAir.FlashAirApplication;
import jp.co.selletor.android.FlashAir.R;
import jp.co.selletor.android.FlashAir.activity.MediaViewActivity;
import jp.co.selletor.android.FlashAir.adapter.MediaViewPagerAdapter;
import jp.co.selletor.android.FlashAir.dialog.ErrorDialog;
import jp.co.selletor.android.FlashAir.manager.AutoSaveManager;
import jp.co.selletor.android.FlashAir.manager.DiskUtility;
import jp.co.selletor.android.FlashAir.manager.DownloadManager;
import jp.co.selletor.android.FlashAir.manager.EnumDefinition;
import jp.co.selletor.android.FlashAir.manager.Logger;
import jp.co.selletor.android.FlashAir.manager.ResourceManager;
import jp.co.selletor.android.FlashAir.manager.ResourceManagerInterface;
import jp.co.selletor.android.FlashAir.manager.ThumbnailCache;
import jp.co.selletor.android.FlashAir.manager.ThumbnailManager;
import jp.co.selletor.android.FlashAir.manager.Utils;
import jp.co.selletor.android.FlashAir.manager.filter.MediaItemFilter;
import jp.co.selletor.android.FlashAir.model.MediaItem;
import jp.co.selletor.android.FlashAir.utils.FileUtils;
import jp.co.selletor.android.FlashAir.widget.CustomViewPager;
import jp.co.selletor.android.FlashAir.widget.SlideThumbnailListView;

public class MediaViewerFragment extends Fragment implements CustomViewPager.OnPageScrolledErr {

    private static String TAG = MediaViewerFragment.class.getSimpleName();
    private CustomViewPager mViewPager = null;
    private MediaViewPagerAdapter mPagerAdapter = null;
    private List<MediaItem> mMediaItems;
    private int mCurrentItemPosition = 0;
    private MediaItem mCurrentItem;
    private EnumDefinition.SortOrder mSortOrder;
    private MediaItemFilter mFilter;
    private boolean mIsFolderView = false;
    /**
     * Selections are ignored while mIsDataChanged is set, so the page change caused by swapping
     * the list is not handled with a stale index; updateCurrentItem clears the flag and then calls
     * onPageSelected itself.
     */
    private final ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        public void onPageSelected(int position) {
            if (!mIsDataChanged) {
                updateCurrentStatus(position);
            }
        }

    };
    /**
     * Replaced in onCreate from the "currentMode" ordinal argument.
     */
    private EnumDefinition.SwitchMode mIsCurrentMode = EnumDefinition.SwitchMode.FLASHAIR;

    private SlideThumbnailListView mThumbnailListController;

    private final SlideThumbnailListView.ThumbnailListListener mListener = new SlideThumbnailListView.ThumbnailListListener() {

        // Setting the flag makes the resulting updateCurrentStatus skip the action bar menu change
        // in non-device modes; setCurrentItem then fires onPageSelected for the new page.
        public void onThumbnailClicked(int position) {
            mIsOnThumbnailClickedOrAutoReload = true;
            if (mViewPager != null) {
                mViewPager.setCurrentItem(position);
            }
        }

        public void onThumbnailActionTouch() {

        }

        public void onThumbnailActionCancel() {

        }
    };

    // update status for displaying resource file
    private boolean mIsDataChanged = false;
    /**
     * Read from the "isLoadingList" argument and used once by getNewPositionOfCurrentItem, which
     * clears it.
     */
    private boolean mIsGetLoadingListFromMain = false;

    /**
     * Cleared again at the end of every updateCurrentStatus call that passes the range check.
     */
    private boolean mIsOnThumbnailClickedOrAutoReload = false;

    public static MediaViewerFragment newInstance() {
        return new MediaViewerFragment();
    }

    /**
     * All state comes from the arguments; without a "currentMediaItem" key the host activity is
     * finished and nothing is loaded.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null && args.containsKey("currentMediaItem")) {
            mIsGetLoadingListFromMain = args.getBoolean("isLoadingList");
            mCurrentItem = (MediaItem) args.getSerializable("currentMediaItem");
            mSortOrder = (EnumDefinition.SortOrder) args.getSerializable("sortOrder");
            mFilter = (MediaItemFilter) args.getSerializable("filter");
            mIsFolderView = args.getBoolean("folderView");
            // The stored ordinal is turned back into the enum; when the key is absent the default
            // is FLASHAIR's own ordinal.
            mIsCurrentMode = EnumDefinition.SwitchMode.values()[args.getInt("currentMode", EnumDefinition.SwitchMode.FLASHAIR.ordinal())];

            // Any missing required argument closes the host activity, but only when the fragment
            // is attached to one.
            if (getActivity()!=null&&(mCurrentItem == null
                    || mIsCurrentMode == null
                    || mSortOrder == null
                    || mFilter == null)) {
                getActivity().finish();
                return;
            }

            // get information data of resource
            if (mIsCurrentMode != EnumDefinition.SwitchMode.FLASHAIR
                    && (mIsFolderView || mIsCurrentMode != EnumDefinition.SwitchMode.DEVICE)) {
                // This branch is taken for DEVICE mode with folder view and for every mode other
                // than FLASHAIR and DEVICE; FLASHAIR, and DEVICE without folder view, go to the
                // else branch.
                mMediaItems = Utils.filterArray(ResourceManager.INSTANCE.getOldFolderDeviceFileList(), mFilter);
            } else {
                // a document URI is shown as the only item
                if (DocumentsContract.isDocumentUri(FlashAirApplication.getAppContext(), Uri.parse(mCurrentItem.getFullFilePath()))) {
                    if (mMediaItems == null) {
                        mMediaItems = new ArrayList<>();
                    }
                    mMediaItems.add(mCurrentItem);
                } else {
                    // Otherwise the shared media item snapshot is used, narrowed by the same
                    // filter.
                    List<MediaItem> dataMediaItem = ResourceManager.INSTANCE.getOldMediaItemList();
                    mMediaItems = Utils.filterArray(dataMediaItem, mFilter);
                }
            }

            if(mMediaItems.size() == 0 && getActivity() != null) {
                getActivity().finish();
            }

            // Sorting must come before the index lookups below, because positions refer to the
            // displayed order.
            Utils.executeSort(mSortOrder, mMediaItems);

            if (savedInstanceState != null) {
                int position = savedInstanceState.getInt("currentPosition");

                // A restored position is used only when it fits the rebuilt list; for example a
                // saved 7 with 5 items falls back to indexOf, which gives -1 if the filter dropped
                // the item.
                if (position >= 0 && position < mMediaItems.size()) {
                    mCurrentItemPosition = position;
                    mCurrentItem = mMediaItems.get(mCurrentItemPosition);
                } else {
                    mCurrentItemPosition = mMediaItems.indexOf(mCurrentItem);
                }
            } else {
                mCurrentItemPosition = mMediaItems.indexOf(mCurrentItem);

                // cancel the pending thumbnail load of a raw image
                if (FileUtils.isRawImage(mCurrentItem.getFileName())) {
                    ResourceManager.INSTANCE.cancelItemThumbnail(mCurrentItem);
                }
            }
        } else {
            if (getActivity() != null)
                getActivity().finish();
        }
    }

    /**
     * While a MediaStore deletion runs, the strip is left alone until the deletion's own UI
     * refresh.
     */
    public void onResume() {
        super.onResume();
        if(mDeleting) {
            return;
        }
        mThumbnailListController.notifyDataSetChanged();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_media_viewer, container, false);

        // The strip gets the same list object as the adapter and is anchored to the fragment's
        // container.
        mThumbnailListController = new SlideThumbnailListView(getActivity(), mListener, mMediaItems);
        mThumbnailListController.setAnchorView(container);
        mThumbnailListController.setBackgroundColor(Color.BLACK);

        mViewPager = (CustomViewPager) view.findViewById(R.id.viewPager);
        // Scroll errors reported by the pager come back through onPageScrolledErr.
        mViewPager.setOnPageScrolledErrCallBack(this);
        setPageMargin();
        mPagerAdapter = new MediaViewPagerAdapter(getActivity().getSupportFragmentManager(), mMediaItems);
        mViewPager.addOnPageChangeListener(mOnPageChangeListener);
        mViewPager.setAdapter(mPagerAdapter);

        // Registered here and removed in onDestroy and onBackPressed.
        ResourceManager.INSTANCE.addGettingFileListListener(mOnListener);

        return view;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // ViewPager only reports a selection when the index changes, so for position 0 the
        // listener is called by hand to set the title and thumbnail selection.
        mViewPager.setCurrentItem(mCurrentItemPosition);
        if (mCurrentItemPosition == 0) {
            mOnPageChangeListener.onPageSelected(mCurrentItemPosition);
        }

        showThumbnailList(true);
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Restored in onCreate, where it is range-checked against the rebuilt list.
        outState.putInt("currentPosition", mCurrentItemPosition);
    }

    public void onDestroy() {
        super.onDestroy();
        ResourceManager.INSTANCE.removeGettingFileListListener(mOnListener);
    }

    public void showThumbnailList(boolean flag) {
        if (mThumbnailListController != null)
            mThumbnailListController.setVisible(flag);
    }

    /**
     * The margin is about 4 units at a 162 dpi base; for xdpi 320 it is (4 * 320) / 162 = 7 px,
     * and it is 0 if no WindowManager was found, because the metrics then keep xdpi at 0.
     */
    private void setPageMargin() {
        if (getActivity() == null) {
            return;
        }

        DisplayMetrics outMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);

        if (wm != null) {
            wm.getDefaultDisplay().getMetrics(outMetrics);
        }

        // set margin for pager
        int pageMargin = (int) ((4 * outMetrics.xdpi) / 162);
        mViewPager.setPageMargin(pageMargin);
    }

    private void updateCurrentStatus(int position) {
        // Positions outside the list, such as -1 from a failed indexOf, leave all state unchanged.
        if (position >= mMediaItems.size() || position < 0) {
            return;
        }

        mThumbnailListController.onThumbnailSelectionChange(position);
        mCurrentItemPosition = position;
        mCurrentItem = mMediaItems.get(mCurrentItemPosition);
        updateTitle();

        if (mIsCurrentMode == EnumDefinition.SwitchMode.DEVICE) {

            // MediaStore URIs are checked through DiskUtility, while plain paths are checked on
            // the file system.
            boolean isFileExisting = DiskUtility.isMediaStoreUri(mCurrentItem.getFullFilePath()) ?
                    DiskUtility.isExistsMediaStoreUri(mCurrentItem.getFullFilePath())
                    : new File(mCurrentItem.getFullFilePath()).exists();

            if (!isFileExisting) {
                // confirm that file is not exist
                ThumbnailCache.INSTANCE.remove(mCurrentItem);
                ThumbnailCache.INSTANCE.put(mCurrentItem, ThumbnailManager.getDefaultBitmap(getContext(), mCurrentItem));
                reloadCurrentPage();
            }

            // In device mode the strip is refreshed with the current list on every selection.
            mThumbnailListController.onDataChange(mMediaItems);
        } else if (!mIsOnThumbnailClickedOrAutoReload) {
            // In other modes only a swipe, not a thumbnail tap or an automatic reload, asks the
            // activity to update its action bar menu state with false.
            FragmentActivity activity = getActivity();
            if (activity != null && activity instanceof MediaViewActivity) {
                ((MediaViewActivity) activity).changeStateForActionBarMenuItem(false);
            }
        }

        mIsOnThumbnailClickedOrAutoReload = false;
    }

    private void updateTitle() {
        // The count comes from the adapter; for example position 2 with 10 pages gives "3 / 10".
        String title = String.format("%d / %d", mCurrentItemPosition + 1, mPagerAdapter.getCount());
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(title);
    }

    /**
     * Returns null when the position is out of range, for example after the list has been emptied.
     */
    public MediaItem getSelectedItem() {
        if (mCurrentItemPosition >= 0 && mCurrentItemPosition < mMediaItems.size()) {
            return mMediaItems.get(mCurrentItemPosition);
        }

        return null;
    }

    /**
     * Auto save is stopped first; the fresh listing result arrives later through
     * mOnListener.onListEnd, which triggers auto save again for FlashAir.
     */
    public void onContentChange() {
        AutoSaveManager.stopAutoSave();
        getUpdateFileList();
    }

    private void getUpdateFileList() {
        // update the status data of file
        ResourceManager.INSTANCE.cancelGettingFileList(EnumDefinition.SwitchMode.FLASHAIR);
        ResourceManager.INSTANCE.clearList(EnumDefinition.SwitchMode.FLASHAIR);
        ResourceManager.INSTANCE.getFileListAll(EnumDefinition.SwitchMode.FLASHAIR);
    }

    /**
     * The pager move happens while mIsDataChanged may still be set, so the listener ignores it;
     * the flag is then cleared and onPageSelected is called directly, so the status update runs
     * once with the new index.
     */
    private void updateCurrentItem() {
        int idx = getNewPositionOfCurrentItem();
        mViewPager.setCurrentItem(idx);
        mViewPager.invalidate();
        if (mIsDataChanged == true) {
            mIsDataChanged = false;
        }
        mOnPageChangeListener.onPageSelected(idx);
    }

    /**
     * Returns 0 when the current item was at the front, its new index when it is still in the
     * list, or else the index of the entry just before where it would sort.
     */
    private int getNewPositionOfCurrentItem() {
        boolean itemIsOldest = false;
        // On the first refresh after a launch that passed "isLoadingList", the item's index is
        // used instead of mCurrentItemPosition to decide whether it is first.
        if (mIsGetLoadingListFromMain) {
            mIsGetLoadingListFromMain = false;
            if (mMediaItems.indexOf(mCurrentItem) == 0) {
                itemIsOldest = true;
            }
        } else {
            if (mCurrentItemPosition == 0) {
                itemIsOldest = true;
            }
        }

        if (mCurrentItem == null || mMediaItems == null || itemIsOldest == true) {
            return 0;
        }

        // check current position in the list of mMediaItems
        int oldIdx = mMediaItems.indexOf(mCurrentItem);

        // normally, current position of item is included in the list, so return the position
        if (oldIdx >= 0) {
            return oldIdx;
        } else {
            // unfortunate case, just needed to insert the current item to the new data
            // sort again in order to find its new position
            List<MediaItem> tempList = new ArrayList<>(mMediaItems);
            tempList.add(mCurrentItem);
            Utils.executeSort(mSortOrder, tempList);
            int newPos = tempList.indexOf(mCurrentItem);

            // new position may not at the beginning of list
            if (newPos > 0) {
                mCurrentItemPosition = newPos - 1;
            } else {
                mCurrentItemPosition = 0;
            }

            Logger.d(TAG, "getNewPositionOfCurrentItem() new position" + mCurrentItemPosition);
            // done, return the new assumed position
            return mCurrentItemPosition;
        }
    }

    private void updateAdapterData(List<MediaItem> dataChangeList) {
        // Filtering and sorting as in onCreate makes the comparison with mMediaItems meaningful.
        final List<MediaItem> list = Utils.filterArray(dataChangeList, mFilter);
        Utils.executeSort(mSortOrder, list);

        // guard for detecting no changes of the current mediaItem list
        if (Utils.isTwoListsSame(list, mMediaItems)) {
            Logger.d(TAG, "List mediaItem not change when onListEnd");
            return;
        }

        MediaViewActivity activity = (MediaViewActivity)getActivity();

        if (activity == null) {
            return;
        }

        // while the access point selection dialog is shown with a single item,
        // the refresh is deferred until the dialog is closed
        if (activity.isShowWifiSelectionDialog() && mMediaItems.size() == 1) {
            // The activity is told to run the refresh once the dialog closes.
            activity.setIsRefreshAfterCloseInternetDialog(true);
            return;
        }

        if(list.size() > 0) {
            // The list swap, adapter notification and reselection are posted together to the UI
            // thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mMediaItems.clear();
                    mMediaItems.addAll(list);
                    // detect call from onListEnd
                    mIsDataChanged = true;

                    mPagerAdapter.onDataChanged();
                    // Set so that the reselection skips the action bar menu change.
                    mIsOnThumbnailClickedOrAutoReload = true;
                    // refresh the thumbnail list with the new data
                    mThumbnailListController.onDataChange(mMediaItems);

                    updateCurrentItem();
                }
            });
        }else{
            // An empty filtered result closes the viewer and reports the content change to the
            // caller.
            activity.setResult(MediaViewActivity.MEDIA_VIEW_CONTENT_CHANGED);
            activity.finish();
        }
    }

    /**
     * onListStart clears the download ignore list for FlashAir listings; onListEnd always reloads
     * from the shared media item snapshot, whatever the source, and triggers auto save only when
     * the finished item is in FLASHAIR mode.
     */
    private final ResourceManagerInterface.OnListListener mOnListener = new ResourceManagerInterface.OnListListener() {
        public void onListStart(EnumDefinition.SwitchMode from) {
            if (from == EnumDefinition.SwitchMode.FLASHAIR) {
                DownloadManager.INSTANCE.clearIgnoreList();
            }
        }

        public void onListUpdate(List<MediaItem> oldData, List<MediaItem> newData) {
        }

        public void onListEnd(MediaItem from) {
            updateAdapterData(ResourceManager.INSTANCE.getOldMediaItemList());

            // Call auto save after get file list from the begin
            if (from.getItemMode() == EnumDefinition.SwitchMode.FLASHAIR) {
                AutoSaveManager.triggerAutoSave((AppCompatActivity) getActivity());
            }
        }

        public void onListError() {

        }
    };

    /**
     * No reload while a MediaStore deletion is in progress.
     */
    public void reloadCurrentPage() {
        if(mDeleting) {
            return;
        }
        mPagerAdapter.reloadCurrentPage();
    }

    public DeleteFileForMediaStoreAsyncTask mDeleteFileForMediaStoreAsyncTask = null;
    /**
     * Set only for MediaStore deletions; cleared on failure or in the UI runnable after a success.
     */
    public boolean mDeleting = false;
    /**
     * MediaStore URIs are deleted asynchronously and report through the listener, so that path
     * always returns false; plain files are deleted synchronously, and true is returned when
     * DiskUtility reports at least one file deleted.
     */
    public boolean deleteCurrentItem() {
        boolean isOk = false;
        // send request for deleting
        List<MediaItem> deleteList = new ArrayList<MediaItem>();
        deleteList.add(mCurrentItem);

        boolean deleteSuccess = false;

        if(DiskUtility.isMediaStoreUri((mCurrentItem.getFullFilePath()))) {
           // A new request is ignored while an earlier task has not finished.
           if(mDeleteFileForMediaStoreAsyncTask == null
                   || mDeleteFileForMediaStoreAsyncTask.getStatus() == AsyncTask.Status.FINISHED) {
               mDeleting = true;
               mDeleteFileForMediaStoreAsyncTask = new DeleteFileForMediaStoreAsyncTask(getActivity(), deleteList, new DeleteFileForMediaStoreAsyncTask.DeleteFileForMediaStoreListener() {

                   @Override
                   public void onDeleteCompleted(boolean isOK, int mDeletedCount) {
                       // When nothing was deleted, an error dialog is shown and the task reference
                       // is cleared.
                       if(mDeletedCount == 0){
                           ErrorDialog.show(getActivity(), EnumDefinition.AlertLevel.ERROR, R.string.error_msg_delete_fail, null);
                           onErrorDeleteFileForMediaStoreAsyncTask();
                           mDeleting = false;
                       }else {
                           List<MediaItem> removeList = new ArrayList<MediaItem>();
                           removeList.add(mCurrentItem);
                           // The item is removed from ResourceManager and the local list before
                           // the UI is refreshed.
                           ResourceManager.INSTANCE.removeItems(removeList);
                           mMediaItems.remove(mCurrentItem);
                           if (getActivity() != null) {
                               getActivity().runOnUiThread(new Runnable() {
                                   @Override
                                   public void run() {
                                       mDeleting = false;
                                       // run on the UI thread for updating UI while deleting item
                                       mPagerAdapter.onDataChanged();
                                       // thumbnail list show when delete item done
                                       mThumbnailListController.onDataChange(mMediaItems);
                                       updateCurrentItem();
                                   }
                               });
                           }
                           // Runs right after the refresh is posted: it marks the content as
                           // changed and backs out of the viewer when no items remain.
                           onCompleteDeleteFileForMediaStoreAsyncTask();
                       }
                   }

               });
               mDeleteFileForMediaStoreAsyncTask.execute();
           }

        } else {
            // Synchronous delete; a count above zero counts as success.
            deleteSuccess = DiskUtility.deleteFile(getActivity(), deleteList) > 0;
            if (deleteSuccess != true) {
                isOk = false;
                ErrorDialog.show(getActivity(), EnumDefinition.AlertLevel.ERROR, R.string.error_msg_delete_fail, null);
            } else {
                isOk = true;
                // update information before the UI is updated
                List<MediaItem> removeList = new ArrayList<MediaItem>();
                removeList.add(mCurrentItem);
                ResourceManager.INSTANCE.removeItems(removeList);
                mMediaItems.remove(mCurrentItem);

                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // run on the UI thread for updating UI while deleting item
                            mPagerAdapter.onDataChanged();
                            // thumbnail list show when delete item done
                            mThumbnailListController.onDataChange(mMediaItems);
                            updateCurrentItem();
                        }
                    });
                }
            }
        }
        return isOk;
    }

    /**
     * Deletes the given items one at a time through DiskUtility.deleteFileForMS, counting
     * successes, and reports the count to its listener after the work is done.
     */
    public static class DeleteFileForMediaStoreAsyncTask extends AsyncTask<Void, Void, Boolean>
    {
        Activity mActivity;
        List<MediaItem> mDeleteMediaItemList;
        DeleteFileForMediaStoreListener mListener;
        MediaItem mCurrentMediaItem = null;
        WeakReference<FragmentActivity> activityWeakReference;
        int mDeletedCount;
        private DeleteFileForMediaStoreAsyncTask(FragmentActivity activity, List<MediaItem> deleteMediaItemList, DeleteFileForMediaStoreListener mListener)
        {
            mActivity = activity;
            mDeleteMediaItemList = deleteMediaItemList;
            this.mListener = mListener;
            activityWeakReference = new WeakReference<>(activity);
            mDeletedCount = 0;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // On the first run the head of the list becomes the current item and the static
            // DiskUtility flags are set.
            if(mCurrentMediaItem == null && mDeleteMediaItemList.size() > 0){
                mCurrentMediaItem= mDeleteMediaItemList.get(0);
                DiskUtility.mRecoverableSecurityOk = true;
                DiskUtility.mCanDeleteNextItem =false ;
            }
            doDelete();
            // busy-wait until every item has been removed from the list
            while (mDeleteMediaItemList.size() != 0)
            {

            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean isOk) {
            super.onPostExecute(isOk);
            // The listener is called only if the activity can still be reached and every item has
            // been removed from the list.
            if(activityWeakReference.get() != null){
                if(mDeleteMediaItemList.size() == 0){
                    mListener.onDeleteCompleted(isOk, mDeletedCount);
                }
            }

        }

        /**
         * A positive result counts the item and moves to the next one; a zero result with
         * mCanDeleteNextItem set drops the item without counting it; any other result leaves it in
         * the list. Example: two items returning 1, then 0 with the flag set, end with
         * mDeletedCount 1 and an empty list.
         */
        public void doDelete() {

            int rt = -1;
            if(mCurrentMediaItem != null) {
                rt = DiskUtility.deleteFileForMS(mActivity, mCurrentMediaItem);

                if(rt > 0){
                    mDeletedCount ++;
                    DiskUtility.mRecoverableSecurityOk = true;
                    mDeleteMediaItemList.remove(mCurrentMediaItem);
                    if(mDeleteMediaItemList.size() > 0){
                        mCurrentMediaItem= mDeleteMediaItemList.get(0);
                        doDelete();
                    }
                }else if(rt == 0 && DiskUtility.mCanDeleteNextItem){
                    DiskUtility.mCanDeleteNextItem = false ;
                    mDeleteMediaItemList.remove(mCurrentMediaItem);
                    if(mDeleteMediaItemList.size() > 0){
                        mCurrentMediaItem= mDeleteMediaItemList.get(0);
                        doDelete();
                    }
                }
            }
        }

        private interface DeleteFileForMediaStoreListener
        {
            void onDeleteCompleted(boolean isOK, int mDeletedCount);
        }
    };

    /**
     * Marks the activity's content as changed, backs out when the list is empty, and releases the
     * task.
     */
    private void onCompleteDeleteFileForMediaStoreAsyncTask( ) {
        MediaViewActivity activityMediaView = (MediaViewActivity) getActivity();
        activityMediaView.mIsContentChange = true;
        if(isAllItemIsDeleted()) {
            activityMediaView.onBackPressed();
        }
        mDeleteFileForMediaStoreAsyncTask = null;
    }

    private void onErrorDeleteFileForMediaStoreAsyncTask() {
        mDeleteFileForMediaStoreAsyncTask = null;
    }

    public boolean isAllItemIsDeleted() {
        return mMediaItems.size() == 0;
    }

    /**
     * Unregisters the listener early so that no list refresh reaches the fragment while it closes.
     */
    public void onBackPressed() {
        ResourceManager.INSTANCE.removeGettingFileListListener(mOnListener);
    }

    public void notifyItemOnThumbnailSlideChange(MediaItem item) {
        if (mThumbnailListController != null) {
            mThumbnailListController.notifyItemChange(item);
        }
    }

    /**
     * On a scroll error the adapter is told to refresh its data.
     */
    public void onPageScrolledErr() {
        if(mPagerAdapter != null){
            mPagerAdapter.onDataChanged();
        }
    }

    public void onLoadedSlideThumbnail() {
        // reload the page thumbnail when the current item is a document URI
        if (DocumentsContract.isDocumentUri(FlashAirApplication.getAppContext(), Uri.parse(mCurrentItem.getFullFilePath()))) {
            // Only document URIs make the adapter reload its thumbnail.
            mPagerAdapter.reloadThumbnailFromSaf();
        }
    }
}
