/*
 * Orders item keys by date, then by time, and breaks any remaining tie by name and then by
 * extension, both ignoring case.
 */
package jp.co.selletor.android.FlashAir.utility.comparator;

import jp.co.selletor.android.FlashAir.utility.FSItemKey;

/**
 * 日時順コンパレータ
 */
public class FSDateTimeAscendingComparator extends FSItemKeyComparator {

	private static final long serialVersionUID = 1L;

	/* (非 Javadoc)
	 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
	 */
	@Override
	public int compare(FSItemKey x, FSItemKey y) {
		int result = compareDateTimeAscending(x, y);
		if (result == 0) {
			result = compareNameAscending(x, y);
		}
		// Extension is checked last, so two keys tie only when date, time, name and extension all
		// match.
		if (result == 0) {
			result = compareExtensionAscending(x, y);
		}
		return result;
	}
	
}
