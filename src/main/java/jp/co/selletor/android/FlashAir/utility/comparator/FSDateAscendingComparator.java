/*
 * Orders item keys by date alone, using the shared date comparison, so keys on the same date
 * compare as 0 even when their times or names differ.
 */
package jp.co.selletor.android.FlashAir.utility.comparator;

import jp.co.selletor.android.FlashAir.utility.FSItemKey;

/**
 * 日付順コンパレータ
 */
public class FSDateAscendingComparator extends FSItemKeyComparator {

	private static final long serialVersionUID = 1L;

	/* (非 Javadoc)
	 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
	 */
	@Override
	public int compare(FSItemKey x, FSItemKey y) {
		int result = compareDateAscending(x, y);
		return result;
	}
	
}
