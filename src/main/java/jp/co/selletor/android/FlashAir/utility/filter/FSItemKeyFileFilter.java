/*
 * Matches item keys that are not directories, so only files pass.
 */
package jp.co.selletor.android.FlashAir.utility.filter;

import jp.co.selletor.android.FlashAir.utility.FSItemKey;

/**
 * ファイルフィルタ
 */
public class FSItemKeyFileFilter implements FSItemKeyFilter {

	private static final long serialVersionUID = 1L;
	
	/**
	 * 判定を行う
	 */
	@Override
	public boolean isMatched(FSItemKey key) {
		return !key.isDirectory();
	}

}
