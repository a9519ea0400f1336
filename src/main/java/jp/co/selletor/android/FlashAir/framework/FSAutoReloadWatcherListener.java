package jp.co.selletor.android.FlashAir.framework;

/**
 * FlashAirの変更情報リスナー.
 */
public interface FSAutoReloadWatcherListener {

    /**
     * FlashAirの更新を通知します。
     */
    void onFlashAirUpdate();

}
