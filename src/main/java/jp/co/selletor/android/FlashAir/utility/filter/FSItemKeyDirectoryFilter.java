/*
 * Matches item keys whose path equals the full path of a given directory key.
 */
package jp.co.selletor.android.FlashAir.utility.filter;

import jp.co.selletor.android.FlashAir.utility.FSItemKey;

/**
 * アイテムキーのディレクトリフィルタ
 */
public class FSItemKeyDirectoryFilter implements FSItemKeyFilter {

	private static final long serialVersionUID = 1L;
	private FSItemKey _directoryKey;
	
	/**
	 * ディレクトリキーを指定して作成する
	 * @param directoryKey ディレクトリキー
	 */
	public FSItemKeyDirectoryFilter(FSItemKey directoryKey) {
		this._directoryKey = directoryKey;
	}
	
	/**
	 * 判定を行う
	 */
	@Override
	public boolean isMatched(FSItemKey key) {
		// The comparison is exact and case-sensitive, so a key whose path lies deeper than the
		// directory's full path does not match.
		return key.getPath().equals(_directoryKey.getFullPath());
	}

}
