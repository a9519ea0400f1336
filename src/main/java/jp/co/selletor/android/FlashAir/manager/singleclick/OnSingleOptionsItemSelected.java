/*
 * Throttles options-menu selection. Callers pass the item through
 * onSingleOptionsItemSelectedHandle, which runs the subclass implementation only when the base
 * check passes and returns false for a dropped selection.
 */
package jp.co.selletor.android.FlashAir.manager.singleclick;

import android.view.MenuItem;

/**
 *
 *   OnOptionsItemSelected 多重処理抑制
 */

public abstract class OnSingleOptionsItemSelected  extends OnSingleClickBase{


    public final boolean onSingleOptionsItemSelectedHandle(MenuItem item){
        boolean isHandle = false;
        if(isNeedDoClick()){
            onStartReceiveClick();
            isHandle = onSingleOptionsItemSelectedImp(item);
        }
        onEndReceiveClick();
        return isHandle;
    }

    protected abstract boolean onSingleOptionsItemSelectedImp(MenuItem item);

}
