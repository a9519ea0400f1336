/*
 * Accepts every item key except the one whose full path equals the path given at construction,
 * ignoring case.
 */
package jp.co.selletor.android.FlashAir.utility.filter;

import jp.co.selletor.android.FlashAir.utility.FSItemKey;

/**
 * CI除外フィルタ
 */
public class FSItemKeyControlImageFilter implements FSItemKeyFilter {

	private static final long serialVersionUID = 1L;
	private String _ciImagePath;
	
	public FSItemKeyControlImageFilter(String path) {
		_ciImagePath = path;
	}
	
	/**
	 * 判定を行う
	 */
	@Override
	public boolean isMatched(FSItemKey key) {
		// Example: with path /DCIM/a.jpg, a key whose full path is /dcim/A.JPG is rejected.
		return !key.getFullPath().equalsIgnoreCase(_ciImagePath);
	}

}
