/*
 * Shows items in a grouped list viewer, binds each header and cell as it becomes visible, and
 * keeps a selection of files that it reports to the hosting activity. onCreateView builds the
 * viewer with the id android.R.id.list and registers this fragment for all of its header, cell and
 * content callbacks, and getBaseViewer later finds it again by that id. Selection changes made
 * through the public methods and the header and cell handlers are reported by reading the viewer's
 * selected items and passing them to the Listener, which is the activity when it implements that
 * interface. The scroll state decides whether visible cells load thumbnails or show a progress
 * view, and going back to idle redraws the list so the deferred thumbnails load. Download progress
 * uses a 0 to 10000 scale throughout, where 10000 or more counts as downloaded.
 */
package jp.co.selletor.android.FlashAir.app;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Date;

import jp.co.selletor.android.FlashAir.FSDownloadManager;
import jp.co.selletor.android.FlashAir.FSThumbnailManager;
import jp.co.selletor.android.FlashAir.FSUiCommon;
import jp.co.selletor.android.FlashAir.R;
import jp.co.selletor.android.FlashAir.framework.FSFwCommon;
import jp.co.selletor.android.FlashAir.utility.FSItemKey;
import jp.co.selletor.android.FlashAir.utility.FSLabMode;
import jp.co.selletor.android.FlashAir.utility.FSLog;
import jp.co.selletor.android.FlashAir.widget.FSBaseViewer;
import jp.co.selletor.android.FlashAir.widget.FSBaseViewerAdapter;

/**
 * BaseViewerを持つフラグメントのためのクラス.
 * <p/>
 * 本クラスは以下の機能を提供する.
 * <ul>
 * <li>BaseViewerを表示するための基本的なViewを表示する</li>
 * <li>BaseViewerの選択状態を変更する</li>
 * <li>リスナに選択状態の変更を通知する</li>
 * </ul>
 */
public abstract class FSBaseViewerFragment extends FSResourceFragment implements FSBaseViewer.OnHeaderVisibleListener, FSBaseViewer.OnHeaderClickListener, FSBaseViewer.OnHeaderLongClickListener, FSBaseViewer.OnCellVisibleListener, FSBaseViewer.OnCellClickListener, FSBaseViewer.OnCellLongClickListener, FSBaseViewer.OnContentVisibleListener, FSBaseViewer.OnContentClickListener, FSBaseViewer.OnContentLongClickListener, AbsListView.OnScrollListener {
    /**
     * Cached viewer found by getBaseViewer; onCreateView resets it to null so that a recreated
     * view is looked up again.
     */
    private FSBaseViewer mBaseViewer = null;
    /**
     * True while the list is touch-scrolled or flung; onScrollStateChanged sets it and
     * onCellVisible reads it through isScrolling to put off thumbnail loading.
     */
    private boolean mIsScrolling = false;
    /**
     * Set in onAttach only when the activity implements Listener; while it is null the notify
     * methods do nothing.
     */
    private Listener mListener = null;
    /**
     * Toggle for the header select button: false means the next press adds only files that are not
     * downloaded, true means it adds every file of the group. setSelectionMode, the deselect
     * button and a press on another header clear it.
     */
    private boolean mIsSelectedDownloadItem = false;
    /**
     * Header position the toggle belongs to, so a press on a different header restarts the toggle.
     */
    private int mSelectedDownloadPosition = 0;
    /**
     * Minimum gap in milliseconds between header photoshare taps accepted by isHeaderClickable.
     */
    private static final long HEADER_DOUBLE_CLICK_TIME_DELTA = 1000;
    /**
     * Time of the last accepted header tap; it starts at 0, so the first tap passes.
     */
    private long mHeaderPrevClickTime;
    /**
     * Minimum gap in milliseconds between clicks accepted by isCellClickable.
     */
    private static final long DOUBLE_CLICK_TIME_DELTA = 1000;
    /**
     * Time of the last click accepted by isCellClickable; refused clicks leave it unchanged.
     */
    private long mPrevClickTime;

    @Override
    public void onResume() {
        super.onResume();
        // Relies on the view made in onCreateView, since getBaseViewer returns null while no view
        // exists and nothing is cached.
        getBaseViewer().setOnScrollListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Dropping the cached viewer makes getBaseViewer find the newly built one; the id
        // android.R.id.list set below is what that lookup searches for.
        mBaseViewer = null;
        // BaseViewerを生成して返す.
        FSBaseViewer baseViewer = new FSBaseViewer.Builder()
                .setOnCellVisibleListener(this)
                .setOnCellClickListener(this)
                .setOnCellLongClickListener(this)
                .setOnContentVisibleListener(this)
                .setOnContentClickListener(this)
                .setOnContentLongClickListener(this)
                .setOnHeaderVisibleListener(this)
                .setOnHeaderClickListener(this)
                .setOnHeaderLongClickListener(this)
                .setId(android.R.id.list)
                .create(getActivity());
        // The viewer's empty view shows only where it is laid out, so both go in one frame.
        FrameLayout frame = new FrameLayout(getActivity());
        frame.addView(baseViewer);
        frame.addView(baseViewer.getEmptyView());
        // The frame is the fragment's root view, so the viewer is reached by its id inside it
        // rather than as the root itself.
        return frame;
    }

    /**
     * 選択モードを変更する.
     *
     * @param isSelectionMode 選択状態を有効にするならtrue、無効にするならfalse.
     */
    public void setSelectionMode(boolean isSelectionMode) {
        getBaseViewer().setSelectionMode(isSelectionMode);
        // The listener gets the mode read back from the viewer, not the argument; after that the
        // header toggle and the selection are reset and the remaining selection is reported.
        notifySelectionModeChanged(getBaseViewer().isSelectionMode());
        mIsSelectedDownloadItem=false;
        getBaseViewer().clearItemSelection();
        notifyItemSelectionChanged(getBaseViewer().getSelectedItems());
    }

    /**
     * すべてのアイテムの選択状態を変更する.
     *
     * @param isSelectDownloadedItem true:ダウンロード済みを含むすべてのファイルを選択状態にする.
     *                               false:未ダウンロードのファイルのみを選択状態にする.
     *                               isSelectがtrueの場合に有効となり、isSelectがfalseの場合には無視される.
     * @param isSelect               true:全ファイルを選択状態にする. false:全ファイルを選択解除する.
     */
    public void changeAllItemsSelection(boolean isSelectDownloadedItem, boolean isSelect) {
        // Starting from a cleared selection means that with isSelect false the method only
        // deselects everything, and with true the result holds just the files chosen below;
        // folders are skipped in both loops.
        getBaseViewer().clearItemSelection();
        if (isSelect == true) {
            if (isSelectDownloadedItem == true) {
                for (FSItemKey key : getItemKeys()) {
                    if (key.isDirectory() == false) {
                        getBaseViewer().setItemSelected(key, true);
                    }
                }
            } else {
                for (FSItemKey key : getItemKeys()) {
                    if (key.isDirectory() == false) {
                        // A progress of 10000 marks a fully downloaded file, which is left out
                        // here. Example: files at progress 0, 4000 and 10000 leave the first two
                        // selected.
                        if (FSDownloadManager.INSTANCE.getProgress(key) != 10000) {
                            getBaseViewer().setItemSelected(key, true);
                        } else {
                            getBaseViewer().setItemSelected(key, false);
                        }
                    }
                }
            }
        }
        ((FSBaseViewerAdapter) getBaseViewer().getAdapter()).notifyDataSetChanged();
        notifyItemSelectionChanged(getBaseViewer().getSelectedItems());
    }

    /**
     * グループ内のすべてのアイテムの選択状態を変更する.
     *
     * @param isSelectDownloadedItem true:ダウンロード状態に関わらずすべてのファイルを選択状態にする.
     *                               false:未ダウンロードのファイルのみを選択状態にする.
     *                               isSelectがtrueの場合に有効となり、isSelectがfalseの場合には無視される.
     * @param isSelect               true:グループ内の全ファイルを選択状態にする. false:グループ内の全ファイルを選択解除する.
     * @param position               ヘッダーのポジション.
     */
    public void changeGroupItemsSelection(boolean isSelectDownloadedItem, boolean isSelect, int position) {
        FSBaseViewerAdapter adapter = (FSBaseViewerAdapter) getBaseViewer().getAdapter();
        Integer firstPosition = adapter.getGroupFirstIndex(position);
        // The group's items run from its first index up to one before the next group's first
        // index; e.g. if these calls give 5 and 9, indices 5 to 8 are visited.
        Integer lastPosition = adapter.getGroupFirstIndex(position + 1) - 1;
        // Unlike changeAllItemsSelection, the current selection is kept and only this group's
        // files are added or removed.
        if (isSelect == true) {
            if (isSelectDownloadedItem == true) {
                for (int index = firstPosition; index <= lastPosition; index++) {
                    FSItemKey key = adapter.getItemKey(index);
                    if (key.isDirectory() == false) {
                        getBaseViewer().setItemSelected(key, true);
                    }
                }
            } else {
                for (int index = firstPosition; index <= lastPosition; index++) {
                    FSItemKey key = adapter.getItemKey(index);
                    if (key.isDirectory() == false) {
                        int progress = FSDownloadManager.INSTANCE.getProgress(key);
                        // This branch only adds: files already selected or fully downloaded keep
                        // their state, so a downloaded file selected earlier stays selected.
                        if (getBaseViewer().isItemSelected(key) == false && progress != 10000) {
                            getBaseViewer().setItemSelected(key, true);
                        }
                    }
                }
            }
        } else {
            // Deselects every file of the group whatever its download state; folders are skipped
            // as in the other loops.
            for (int index = firstPosition; index <= lastPosition; index++) {
                FSItemKey key = adapter.getItemKey(index);
                if (key.isDirectory() == false) {
                    if (getBaseViewer().isItemSelected(key)) {
                        getBaseViewer().setItemSelected(key, false);
                    }
                }
            }
        }
        // Redraw so the check icons of the group's visible cells follow the new state.
        adapter.notifyDataSetChanged();
        notifyItemSelectionChanged(getBaseViewer().getSelectedItems());
    }

    /**
     * Photoshareがクリックされた際に呼ばれる.
     *
     * @param position グループの位置.
     */
    public void clickPhotoshare(int position) {
        FSBaseViewerAdapter adapter = (FSBaseViewerAdapter) getBaseViewer().getAdapter();
        // The header position becomes the key of the group's first item, which is what the
        // listener receives.
        Integer firstPosition = adapter.getGroupFirstIndex(position);
        FSItemKey key = adapter.getItemKey(firstPosition);
        notifyPhotoshareClicked(key);
    }

    /**
     * 内部で保持しているBaseViewerを取得する.
     *
     * @return BaseViewer.
     */
    public FSBaseViewer getBaseViewer() {
        // Lazy lookup: returns null while no view exists and nothing is cached, and throws if the
        // view exists but holds no FSBaseViewer under android.R.id.list.
        if (mBaseViewer == null && getView() != null) {
            View listView = getView().findViewById(android.R.id.list);
            if (listView != null && listView instanceof FSBaseViewer) {
                mBaseViewer = (FSBaseViewer) listView;
            } else {
                throw new RuntimeException("Must contains BaseViewer with the correct ID.");
            }
        }
        return mBaseViewer;
    }

    public void setBaseViewerAdapter(FSBaseViewerAdapter adapter) {
        // The adapter is notified right after being set so the viewer binds its rows from it.
        getBaseViewer().setAdapter(adapter);
        getBaseViewer().getBaseViewerAdapter().notifyDataSetChanged();
    }

    /**
     * 現在BaseViewerをスクロールしているかを判定する.
     *
     * @return スクロール中ならtrue, それ以外の場合はfalse.
     */
    protected boolean isScrolling() {
        // Holds the last state given to onScrollStateChanged; false before any scroll.
        return mIsScrolling;
    }

    /**
     * ダウンロード進捗表示用のダイアログ用インスタンスを生成する.
     *
     * @param tag ダイアログに設定するタグ.
     * @return ダイアログのインスタンス.
     */
    protected FSProgressDialogFragment createDownloadProgressDialog(String tag) {
        String negativeText = null;
        String neutralText = null;

        // The tag picks the buttons: the modeless dialog gets close and cancel-download, the modal
        // and share dialogs only cancel-download, and any other tag sets no button text here.
        if (tag.equals("downloadModelessProgressDialog")) {
            // モードレスダイアログ表示
            neutralText = getString(R.string.dialog_button_close);
            negativeText = getString(R.string.dialog_button_cancel_download);

        } else if (tag.equals("downloadModalProgressDialog")) {
            // モーダルダイアログ表示
            negativeText = getString(R.string.dialog_button_cancel_download);

        } else if (tag.equals("shareProgressDialog")) {
            // 共有ダイアログ表示
            negativeText = getString(R.string.dialog_button_cancel_download);
        }

        FSProgressDialogFragment dialog = FSProgressDialogFragment.newInstance(tag);
        if (negativeText != null) {
            dialog.setNegativeButtonText(negativeText);
        }
        if (neutralText != null) {
            dialog.setNeutralButtonText(neutralText);
        }
        // The bar's maximum matches the 0 to 10000 scale that download progress uses.
        dialog.setMax(10000);

        return dialog;
    }

    // 以下、継承クラス用のメソッド
    
    /**
     * ItemKeys更新の通知を受け取る.
     *
     * @param files   ファイル/フォルダのアイテムキーリスト.
     * @param headers ヘッダーのリスト.
     */
    @Override
    protected void onItemListUpdate(ArrayList<FSItemKey> files, ArrayList<Integer> headers) {
        super.onItemListUpdate(files, headers);
        // After the base handling, the list is redrawn so the visible rows are bound again to the
        // updated items.
        getBaseViewer().getBaseViewerAdapter().notifyDataSetChanged();
    }

    /**
     * FSBaseViewerFragmentの選択状態に変更があったことを通知する.
     *
     * @param selectedKeys 選択されたアイテムのリスト.
     */
    protected void notifyItemSelectionChanged(ArrayList<FSItemKey> selectedKeys) {
        // Nothing is sent when no listener is attached; the other notify methods follow the same
        // rule.
        if (mListener != null) {
            mListener.onItemSelectionChanged(selectedKeys);
        }
    }

    /**
     * FSBaseViewerFragmentのカレントディレクトリの変更があったことを通知する.
     *
     * @param key 変更後のカレントディレクトリ.
     */
    protected void notifyCurrentDirectoryChanged(FSItemKey key) {
        if (mListener != null) {
            mListener.onCurrentDirectoryChanged(key);
        }
    }

    /**
     * 選択状態を通知する.
     *
     * @param selectionMode 選択状態true:選択状態 / false:非選択状態.
     */
    protected void notifySelectionModeChanged(boolean selectionMode) {
        if (mListener != null) {
            mListener.onSelectionModeChanged(selectionMode);
        }
    }

    /**
     * photoshare別画面遷移のリスナー.
     *
     * @param itemKey グループの中の最初のイメージのアイテムキー.
     */
    protected void notifyPhotoshareClicked(FSItemKey itemKey) {
        // Receives the key of the first item in the tapped group, as looked up by clickPhotoshare.
        if (mListener != null) {
            mListener.onPhotoShareClicked(itemKey);
        }
    }

    // 以下、リスナーの実装

    @Override
    public boolean onContentLongClick(FSBaseViewer baseViewer, View view, int position, long id) {
        FSLog.d(String.format("view=%s, position=%d, id=%d", view.toString(), position, id));
        // Only logs; returning false leaves the long press unhandled at this level.
        return false;
    }

    @Override
    public void onContentClick(FSBaseViewer baseViewer, View view, int position, long id) {
    }

    @Override
    public void onContentVisible(FSBaseViewer baseViewer, View view, int position, long id) {
    }

    @Override
    public boolean onCellLongClick(FSBaseViewer baseViewer, View view, int position, long id) {
        FSLog.d(String.format("view=%s, position=%d, id=%d", view.toString(), position, id));
        FSBaseViewerAdapter adapter = baseViewer.getBaseViewerAdapter();
        FSBaseViewerAdapter.CellViewHolder cellViewHolder = adapter.getCellViewHolder(view);

        // A long press toggles selection mode: leaving it clears the selection, entering it
        // selects the pressed file, while a pressed folder only turns the mode on with nothing
        // selected.
        if (baseViewer.isSelectionMode() == true) {
            //既に選択状態である場合は選択解除する
            baseViewer.setSelectionMode(false);
            notifySelectionModeChanged(baseViewer.isSelectionMode());
            baseViewer.clearItemSelection();
            notifyItemSelectionChanged(baseViewer.getSelectedItems());
        } else {
            //選択状態に設定する
            baseViewer.setSelectionMode(true);
            notifySelectionModeChanged(baseViewer.isSelectionMode());
            if (cellViewHolder.key.isDirectory() == false) {
                baseViewer.setItemSelected(cellViewHolder.key, true);
                notifyItemSelectionChanged(baseViewer.getSelectedItems());
            }
        }
        // The long press is reported as handled in both branches.
        return true;
    }

    @Override
    public void onCellClick(FSBaseViewer baseViewer, View view, int position, long id) {
        FSLog.d(String.format("view=%s, position=%d, id=%d", view.toString(), position, id));
        FSBaseViewerAdapter adapter = baseViewer.getBaseViewerAdapter();
        FSBaseViewerAdapter.CellViewHolder cellViewHolder = adapter.getCellViewHolder(view);

        // Clicks change nothing outside selection mode or on folders; only files in selection mode
        // toggle.
        if (baseViewer.isSelectionMode() == true) {
            if (cellViewHolder.key.isDirectory() == false) {
                //選択状態である場合、チェックアイコンまたは非チェックアイコンをクリックするとチェック状態は変化する
                //フォルダは選択状態にはしない。
                if (baseViewer.isItemSelected(cellViewHolder.key) == true) {
                    //チェック状態 --> 非チェック状態 --> 選択状態解除
                    cellViewHolder.selectionState.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.not_check));
                    // The check icon is swapped directly on the clicked cell rather than by a list
                    // redraw.
                    baseViewer.setItemSelected(cellViewHolder.key, false);
                } else {
                    //非チェック状態 --> チェック状態 --> 選択状態へ
                    cellViewHolder.selectionState.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.check));
                    baseViewer.setItemSelected(cellViewHolder.key, true);
                }
                // Each toggle reports the whole selected list, not only the changed key.
                notifyItemSelectionChanged(baseViewer.getSelectedItems());
            }
        }
    }

    public boolean isCellClickable() {
        // Throttle: e.g. a click accepted at 5000 ms makes one at 5600 ms fail (gap 600) and one
        // at 6100 ms pass (gap 1100), since refused clicks do not move mPrevClickTime.
        long currentClickTime = System.currentTimeMillis();

        if (currentClickTime - mPrevClickTime < DOUBLE_CLICK_TIME_DELTA) {
            return false;
        } else {
            mPrevClickTime = currentClickTime;
            return true;
        }
    }

    @Override
    public void onCellVisible(FSBaseViewer baseViewer, View view, int position, long id) {
        FSBaseViewerAdapter adapter = baseViewer.getBaseViewerAdapter();
        FSBaseViewerAdapter.CellViewHolder cellViewHolder = adapter.getCellViewHolder(view);

        // Nothing is bound while the fragment has no activity; otherwise each sub-view is filled
        // only when the holder has it and the holder has a key.
        if (getActivity() == null) {
            FSLog.w("getActivity() is null.");
        } else {
            if (cellViewHolder.key != null) {
                if (cellViewHolder.text1 != null) {
                    cellViewHolder.text1.setText(cellViewHolder.key.getName());
                    // With lab mode on the name is forced visible; otherwise its visibility stays
                    // as it was.
                    if (FSLabMode.isEnabled()) {
                        cellViewHolder.text1.setVisibility(View.VISIBLE);
                    }
                }
                if (cellViewHolder.text2 != null) {
                    String description = "";
                    // A date of 0 means no date is shown. Example: an undated file gives just the
                    // short size text, a dated folder gives only date and time, and a dated file
                    // gives date, time and size separated by spaces.
                    if (cellViewHolder.key.getDate() != 0) {
                        description += FSUiCommon.getLocalFormattedDate(getActivity(), cellViewHolder.key.getDateTime())
                                + " "
                                + FSUiCommon.getLocalFormattedTime(getActivity(), cellViewHolder.key.getDateTime());
                    }
                    if (cellViewHolder.key.isDirectory() == false) {
                        if (description.length() > 0) {
                            description += " ";
                        }
                        description += Formatter.formatShortFileSize(getActivity(), cellViewHolder
                                .key.getSize());
                    }
                    cellViewHolder.text2.setText(description);
                }
                if (cellViewHolder.thumbnail != null) {
                    // Thumbnails are requested only when the list is still; while scrolling the
                    // cell shows the progress view, and the refresh on idle binds it again.
                    if (isScrolling() == false) {
                        // サムネイル生成.
                        Drawable drawable = null;
                        // JPEG images and videos get a generated thumbnail; the old image is
                        // cleared first so a reused cell does not keep the previous item's
                        // picture.
                        if (FSUiCommon.isJpegImage(cellViewHolder.key) == true || FSUiCommon.isVideo(cellViewHolder.key) == true) {
                            cellViewHolder.thumbnail.setImageDrawable(null);
                            final FSItemKey requestedKey = cellViewHolder.key;
                            // A non-null return is shown at once below; the callback applies a
                            // thumbnail that it is handed.
                            drawable = FSThumbnailManager.getThumbnail(getActivity(), cellViewHolder.key, null, new FSThumbnailManager.Callback() {
                                @Override
                                public void onThumbnailComplete(Drawable thumbnail) {
                                    // The cell may have been rebound to another item meanwhile.
                                    if (!requestedKey.equals(cellViewHolder.key)) {
                                        return;
                                    }
                                    // A visible progress view means the placeholder is still up,
                                    // so the thumbnail fades in over 100 ms; otherwise it is set
                                    // without animation.
                                    if (cellViewHolder.progress.getVisibility() != View.INVISIBLE) {
                                        cellViewHolder.progress.setVisibility(View.INVISIBLE);

                                        // fade in
                                        AlphaAnimation anime = new AlphaAnimation(0.0f, 1.0f);
                                        anime.setDuration(100);
                                        cellViewHolder.thumbnail.setImageDrawable(thumbnail);
                                        cellViewHolder.thumbnail.startAnimation(anime);
                                    } else {
                                        cellViewHolder.thumbnail.setImageDrawable(thumbnail);
                                    }
                                    // Square thumbnails are cropped to fill the cell; other types
                                    // are centered without scaling, with view bounds adjusted to
                                    // the image.
                                    if(adapter.getCurrentThumbnailType() == FSBaseViewerAdapter.ThumbnailType.SQUARE_TYPE) {
                                        cellViewHolder.thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                    } else {
                                        cellViewHolder.thumbnail.setScaleType(ImageView.ScaleType.CENTER);
                                        cellViewHolder.thumbnail.setAdjustViewBounds(true);
                                    }
                                }
                            });

                        } else {
                            // Other files show the default bitmap for their key, and the progress
                            // view is hidden since nothing is loaded for them.
                            drawable = new BitmapDrawable(getResources(), FSUiCommon.getDefaultBitmap(getActivity(), cellViewHolder.key));
                            if (cellViewHolder != null) {
                                cellViewHolder.progress.setVisibility(View.INVISIBLE);
                            }
                        }
                        // Null when no thumbnail came back directly; the image then stays cleared
                        // as set above.
                        if (drawable != null) {
                            cellViewHolder.thumbnail.setImageDrawable(drawable);
                            if(adapter.getCurrentThumbnailType() == FSBaseViewerAdapter.ThumbnailType.SQUARE_TYPE) {
                                cellViewHolder.thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            } else {
                                cellViewHolder.thumbnail.setScaleType(ImageView.ScaleType.CENTER);
                                cellViewHolder.thumbnail.setAdjustViewBounds(true);
                            }
                        }
                    } else {
                        // スクロール中はサムネイルを表示せず進捗表示にする.
                        cellViewHolder.progress.setVisibility(View.VISIBLE);
                        cellViewHolder.thumbnail.setImageDrawable(null);
                    }
                }
                if (cellViewHolder.movieIcon != null) {
                    // The movie icon uses FSFwCommon's video check, while the thumbnail choice
                    // above uses FSUiCommon's.
                    if (FSFwCommon.isVideo(cellViewHolder.key) == true) {
                        cellViewHolder.movieIcon.setVisibility(View.VISIBLE);
                    } else {
                        cellViewHolder.movieIcon.setVisibility(View.INVISIBLE);
                    }
                }
                if (cellViewHolder.downloadState != null) {
                    // The holder's progress value picks the icon: 10000 or more shows the
                    // downloaded icon, 1 to 9999 the progress icon, 0 the waiting icon, and a
                    // negative value hides it.
                    int progress = cellViewHolder.progressValue;
                    if (progress >= 10000) {
                        // ダウンロード済み画像
                        cellViewHolder.downloadState.setVisibility(View.VISIBLE);
                        cellViewHolder.downloadState.setImageResource(R.drawable.download);
                    } else if (progress > 0) {
                        // 0より大きく10000より小さい場合、ダウンロード中画像.(10000まで)
                        cellViewHolder.downloadState.setVisibility(View.VISIBLE);
                        cellViewHolder.downloadState.setImageResource(R.drawable.download_progress);
                        // The colored layer is a ClipDrawable, whose level runs 0 to 10000, so the
                        // progress is used as the level directly; e.g. 2500 reveals a quarter of
                        // the colored image.
                        LayerDrawable layerDrawable = (LayerDrawable) cellViewHolder.downloadState.getDrawable();
                        ClipDrawable d = (ClipDrawable) layerDrawable.findDrawableByLayerId(R.id.download_colored);
                        d.setLevel(progress);
                        d.invalidateSelf();
                    } else if (progress == 0) {
                        // ダウンロード待ち画像
                        cellViewHolder.downloadState.setVisibility(View.VISIBLE);
                        cellViewHolder.downloadState.setImageResource(R.drawable.download_grayed);
                    } else {
                        // ダウンロードアイコン表示しない.
                        cellViewHolder.downloadState.setVisibility(View.INVISIBLE);
                    }
                }
                if (cellViewHolder.selectionState != null) {
                    // Folders show no selection icon, matching that the selection methods here
                    // skip folders.
                    if (cellViewHolder.key.isDirectory() == false) {
                        cellViewHolder.selectionState.setVisibility(View.VISIBLE);
                        if (baseViewer.isItemSelected(cellViewHolder.key) == true) {
                            cellViewHolder.selectionState.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.check));
                        } else {
                            cellViewHolder.selectionState.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.not_check));
                        }
                    } else {
                        cellViewHolder.selectionState.setVisibility(View.INVISIBLE);
                    }
                }
            }

        }
    }

    @Override
    public boolean onHeaderLongClick(FSBaseViewer baseViewer, View view, int position, long id) {
        // Header long presses are left unhandled.
        return false;
    }

    @Override
    public void onHeaderClick(FSBaseViewer baseViewer, View view, int position, long id) {
        // The id tells which part of the header was tapped, as a framework id: text2 opens
        // photoshare, button1 selects the group and button2 deselects it.
        switch ((int) id) {
            case android.R.id.text2:
                // Only one tap per second is accepted, so a quick double tap reports photoshare
                // once.
                if (isHeaderClickable() == true) {
                    clickPhotoshare(position);
                }
                break;
            case android.R.id.button1:
                // Pressing a different header restarts its toggle at the not-downloaded step.
                if (mSelectedDownloadPosition != position) {
                    mIsSelectedDownloadItem = false;
                    mSelectedDownloadPosition = position;
                }
                // Alternates per press: e.g. the first press on a header adds its files that are
                // not downloaded, the second adds all its files, and the third runs the
                // not-downloaded step again.
                changeGroupItemsSelection(mIsSelectedDownloadItem, true, position);
                mIsSelectedDownloadItem = mIsSelectedDownloadItem == true ? false : true;
                break;
            case android.R.id.button2:
                // Deselects the whole group, where the first argument is ignored because isSelect
                // is false, and resets the toggle.
                changeGroupItemsSelection(true, false, position);
                mIsSelectedDownloadItem = false;
                break;
            default:
                break;
        }
    }

    public boolean isHeaderClickable() {
        // Same throttle as isCellClickable but with its own timestamp, so header and cell clicks
        // do not hold each other back.
        long currentClickTime = System.currentTimeMillis();

        if (currentClickTime - mHeaderPrevClickTime < HEADER_DOUBLE_CLICK_TIME_DELTA) {
            return false;
        } else {
            mHeaderPrevClickTime = currentClickTime;
            return true;
        }
    }

    @Override
    public void onHeaderVisible(FSBaseViewer baseViewer, View view, int position, long id) {
        FSBaseViewerAdapter adapter = baseViewer.getBaseViewerAdapter();
        Integer firstPosition = adapter.getGroupFirstIndex(position);
        FSBaseViewerAdapter.HeaderViewHolder headerViewHolder = adapter.getHeaderViewHolder(view);
        // The header's date comes from the first item of its group; a null key leaves the header
        // text as it was.
        FSItemKey itemKey = adapter.getItemKey(firstPosition);
        if (itemKey != null) {
            Date recordDateTime = itemKey.getDateTime();
            if (headerViewHolder.text1 != null) {
                headerViewHolder.text1.setText(FSUiCommon.getMediumLocalFormattedDate(getActivity(), recordDateTime));
            }
        }
    }

    /**
     * Scroll positions are not used; only state changes in onScrollStateChanged matter.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        FSLog.d(String.format("scrollState=%d", scrollState));

        switch (scrollState) {
            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                // Back to idle: a full refresh makes onCellVisible run again with isScrolling
                // false, so the deferred thumbnails load.
                mIsScrolling = false;
                // スクロール停止時に再描画する
                if (view instanceof FSBaseViewer) {
                    FSBaseViewer baseViewer = (FSBaseViewer) view;
                    baseViewer.getBaseViewerAdapter().notifyDataSetChanged();
                }
                break;
            // Touch scrolling and flinging both count as scrolling, so thumbnails stay deferred
            // until idle.
            case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                mIsScrolling = true;
                break;
            case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                mIsScrolling = true;
                break;
            default:
                break;
        }
    }

    // 以下、Android固有のメソッド

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // An activity that does not implement Listener gets no notifications, as the field is set
        // to null.
        if (activity instanceof Listener) {
            mListener = (Listener) activity;
        } else {
            mListener = null;
        }
    }

    // 以下、内部インターフェース

    /**
     * FSBaseViewerFragmentの変更を受け取るリスナ.
     */
    public interface Listener {
        /**
         * FSBaseViewerFragmentの選択状態に変更があったことを通知する.
         *
         * @param selectedKeys 選択されたアイテムのリスト.
         */
        void onItemSelectionChanged(ArrayList<FSItemKey> selectedKeys);

        /**
         * FSBaseViewerFragmentのカレントディレクトリの変更があったことを通知する.
         *
         * @param key 変更後のカレントディレクトリ.
         */
        void onCurrentDirectoryChanged(FSItemKey key);

        /**
         * 選択状態を通知する.
         *
         * @param selectionMode true:選択状態 / false:非選択状態.
         */
        void onSelectionModeChanged(boolean selectionMode);

        /**
         * photoshare別画面遷移のリスナー.
         *
         * @param itemKey グループの中の最初のイメージのアイテムキー.
         */
        void onPhotoShareClicked(FSItemKey itemKey);
    }
}
