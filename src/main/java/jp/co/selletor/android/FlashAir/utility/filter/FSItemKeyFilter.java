/*
 * Defines a serializable test on an item key; each filter class in this package implements
 * isMatched.
 */
package jp.co.selletor.android.FlashAir.utility.filter;

import java.io.Serializable;

import jp.co.selletor.android.FlashAir.utility.FSItemKey;

/**
 * アイテムキーのフィルタ
 */
public interface FSItemKeyFilter extends Serializable {

	public boolean isMatched(FSItemKey key);
	
}
