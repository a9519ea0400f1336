/*
 * Orders item keys by path text, ignoring case; no other field breaks ties, so keys with the same
 * path compare as 0.
 */
package jp.co.selletor.android.FlashAir.utility.comparator;

import jp.co.selletor.android.FlashAir.utility.FSItemKey;

/**
 * パス順コンパレータ
 */
public class FSPathAscendingComparator extends FSItemKeyComparator {

	private static final long serialVersionUID = 1L;

	/* (非 Javadoc)
	 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
	 */
	@Override
	public int compare(FSItemKey x, FSItemKey y) {
		return x.getPath().compareToIgnoreCase(y.getPath());
	}
	
}
