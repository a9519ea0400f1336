/*
 * Gives the answer set at construction for every item key without reading the key, so it can
 * accept or reject all keys, a null key included.
 */
package jp.co.selletor.android.FlashAir.utility.filter;

import jp.co.selletor.android.FlashAir.utility.FSItemKey;

/**
 * 固定返信フィルタ
 */
public class FSItemKeyFixedAnswerFilter implements FSItemKeyFilter {

	private static final long serialVersionUID = 1L;
	private boolean _answer;
	
	public FSItemKeyFixedAnswerFilter(boolean answer) {
		_answer = answer;
	}
	
	/**
	 * 判定を行う
	 */
	@Override
	public boolean isMatched(FSItemKey key) {
		return _answer;
	}

}
