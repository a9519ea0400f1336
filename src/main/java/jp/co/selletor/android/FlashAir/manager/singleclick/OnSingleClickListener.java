/*
 * Adapts View.OnClickListener so that onSingleClick runs only when the base throttle allows it.
 * onClick is final, so subclasses cannot skip the check.
 */
package jp.co.selletor.android.FlashAir.manager.singleclick;

import android.view.View;

/**
 * View一定時間内の多重クリック対策
 *  短い間隔でクリック処理を実行されることを防ぐ
 *
 */

public abstract class OnSingleClickListener extends OnSingleClickBase
        implements View.OnClickListener {

    @Override
    public final void onClick(View v) {
        if(isNeedDoClick()){
            onStartReceiveClick();
            onSingleClick(v);
        }
        onEndReceiveClick();
    }


    /**
     * click api
     * @param v
     */
    protected abstract void onSingleClick(View v);

}
