/*
 * Matches an item key only when every filter it holds matches it, checking the filters in the
 * order given.
 */
package jp.co.selletor.android.FlashAir.utility.filter;

import jp.co.selletor.android.FlashAir.utility.FSItemKey;

/**
 * 複合フィルタ
 */
public class FSItemKeyCompositeFilter implements FSItemKeyFilter {

	private static final long serialVersionUID = 1L;
	private FSItemKeyFilter[] _filters;
	
	public FSItemKeyCompositeFilter(FSItemKeyFilter... filters) {
		_filters = filters;
	}
	
	/**
	 * 判定を行う
	 */
	@Override
	public boolean isMatched(FSItemKey key) {
		boolean result = false;
		// A null key never matches, while a non-null key matches when the filter array is empty.
		if (key != null) {
			result = true;
			for (FSItemKeyFilter filter : _filters) {
				// Stops at the first filter that rejects the key, so later filters are not called.
				if (!filter.isMatched(key)) {
					result = false;
					break;
				}
			}
		}
		return result;
	}

}
