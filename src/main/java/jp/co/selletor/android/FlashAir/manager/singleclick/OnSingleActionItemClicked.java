/*
 * Wraps the ActionMode item-click callback so that the subclass handler runs only when the shared
 * throttle in the base class allows it. A dropped click reports false, so the action mode treats
 * it as unhandled.
 */
package jp.co.selletor.android.FlashAir.manager.singleclick;

import android.view.MenuItem;

import androidx.appcompat.view.ActionMode;

/**
 * ActionMode一定時間内の多重クリック対策
 *  アイテムクリックを早い間隔でクリックしクリック処理を重複実行されることを防ぐ
 *  例):動画クリックすると、ActionModeのMenuItemが動画再生する選出肢を表示する
 *       この選出肢を多重クリックして複数アプリ（orアクティビティ）を起動させる
 *
 */

public abstract class OnSingleActionItemClicked extends OnSingleClickBase implements ActionMode.Callback{

    @Override
    public final boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        boolean isHandled = false;
        if(isNeedDoClick()){
            onStartReceiveClick();
            isHandled = onSingleActionItemClicked(mode,item);
        }

        // This runs whether or not the handler ran, so a dropped click also leaves the in-progress
        // flag cleared.
        onEndReceiveClick();
        return isHandled;
    }

    protected abstract boolean onSingleActionItemClicked(ActionMode mode, MenuItem item);



}
