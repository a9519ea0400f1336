/*
 * Orders item keys by size, smallest first, then by name and by extension, ignoring case.
 */
package jp.co.selletor.android.FlashAir.utility.comparator;

import jp.co.selletor.android.FlashAir.utility.FSItemKey;

/**
 * サイズ順コンパレータ
 */
public class FSSizeAscendingComparator extends FSItemKeyComparator {

	private static final long serialVersionUID = 1L;

	/* (非 Javadoc)
	 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
	 */
	@Override
	public int compare(FSItemKey x, FSItemKey y) {
		int result = compareSizeAscending(x, y);
		// Name and extension only decide among keys of equal size, for example two empty files.
		if (result == 0) {
			result = compareNameAscending(x, y);
		}
		if (result == 0) {
			result = compareExtensionAscending(x, y);
		}
		return result;
	}
	
}
