/*
 * Throttles repeated clicks. isNeedDoClick lets a click through only when no handler is currently
 * running, the overridable extra check passes, and at least 800 ms have passed since the last
 * accepted click. Subclasses call isNeedDoClick first, then onStartReceiveClick before their
 * handler and onEndReceiveClick after it.
 */
package jp.co.selletor.android.FlashAir.manager.singleclick;

/**
 * View一定時間内の多重クリック対策 基本クラス
 */

class OnSingleClickBase  {

    /*2回の同じイベント発生する間隔値*/
    private static final long  MIN_CLICK_INTERVAL = 800;
    /**
     * True only between onStartReceiveClick and onEndReceiveClick, so a click that arrives while
     * the handler is still running is refused.
     */
    private boolean mIsOnDoingClick = false;

    /**
     *
     * @return 真は処理可能なのでtrueを返す
     */
    protected boolean isNeedDoClick(){
        boolean isNeedDoClick;

        /*Hard constraint*/
        if(mIsOnDoingClick){
            isNeedDoClick = false;
        }else if (!doAdditionConstrain()) {
            isNeedDoClick = false;
        }
        //最後にチェック
        else {
            isNeedDoClick = doNormalConstrain();
        }

        return isNeedDoClick;
    }



    /**
     * onClickが前処理終了後、前処理開始
     * mIsOnDoingClick は経過時間よりも優先順序が高い
     */
    void onStartReceiveClick() {
        mIsOnDoingClick = true;
        // Only accepted clicks stamp the time, so refused clicks don't extend the window: with a
        // click accepted at 1000 ms, a click at 1500 ms is dropped and one at 1800 ms passes.
        mLastClickTime = System.currentTimeMillis();
    }

    /**
     * 前処理終了　後処理開始
     */
    protected void onEndReceiveClick(){
        mIsOnDoingClick = false;
    }


    /**
     * Starts at 0, so the first click passes the time check.
     */
    private long mLastClickTime;

    /**
     * 連続2回クリックだけではなく、全クリック無効処理
     */
    protected boolean doNormalConstrain(){
        boolean isTrueToDo = System.currentTimeMillis() - mLastClickTime >= MIN_CLICK_INTERVAL;
        return isTrueToDo;
    }

    /**
     * 追加条件
     * @return false連続クリック無効化
     */
    protected boolean doAdditionConstrain(){
        // The default allows every click; subclasses override it to add a further condition.
        boolean isTrueToDo = true;
        return isTrueToDo;
    }


}
