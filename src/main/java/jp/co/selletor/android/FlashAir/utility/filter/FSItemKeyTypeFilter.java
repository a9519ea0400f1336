/*
 * Matches item keys whose type equals the one given at construction.
 */
package jp.co.selletor.android.FlashAir.utility.filter;

import jp.co.selletor.android.FlashAir.utility.FSItemKey;
import jp.co.selletor.android.FlashAir.utility.FSItemType;

/**
 * タイプフィルタ
 */
public class FSItemKeyTypeFilter implements FSItemKeyFilter {

	private static final long serialVersionUID = 1L;
	private FSItemType _type;
	
	public FSItemKeyTypeFilter(FSItemType type) {
		_type = type;
	}
	
	/**
	 * 判定を行う
	 */
	@Override
	public boolean isMatched(FSItemKey key) {
		// The call is made on the key's type, an enum, so a null type given at construction
		// matches nothing.
		return key.getType().equals(_type);
	}

}
