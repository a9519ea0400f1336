/*
 * Music category variant of the list. In normal mode a tap hands the item to startOpenInAction so
 * another app opens it. In selection mode the base class toggles the item's selection.
 */
package jp.co.selletor.android.FlashAir.adapter;

import android.content.Context;
import android.view.View;

import java.util.List;

import jp.co.selletor.android.FlashAir.manager.EnumDefinition;
import jp.co.selletor.android.FlashAir.manager.filter.MediaItemMultiFilter;
import jp.co.selletor.android.FlashAir.model.MediaItem;

/**
 * 音楽カテゴリ画面のAdapter
 */
public class MusicCategoryListAdapter extends CategoryListAdapter {

    private final static String TAG = MusicCategoryListAdapter.class.getSimpleName();

    public MusicCategoryListAdapter(Context context, List<MediaItem> items, EnumDefinition
            .SortOrder sortOrder, MediaItemMultiFilter filter) {
        super(context, items, sortOrder, filter);
    }

    @Override
    protected void onItemClick(View view, int position) {
        // 非選択モード
        if (!mIsSelectionMode) {
            // A position that no longer maps to an item is ignored.
            MediaItem item = getMediaItem(position);
            if (item == null) {
                return;
            }
            startOpenInAction(item);
        } else {
            // 選択モード
            super.onItemClick(view, position);
        }
    }
}
