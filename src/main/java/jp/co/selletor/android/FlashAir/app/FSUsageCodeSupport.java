package jp.co.selletor.android.FlashAir.app;

/**
 * 用途コードの利用.
 * <p>対象のクラスがどんな目的で生成されたものなのかを区別するのに利用。<br>
 */
public interface FSUsageCodeSupport {

/**
 * 用途コードを返す.
 * @return このオブジェクトに設定されている用途コード
 */
public int getUsageCode();

}
