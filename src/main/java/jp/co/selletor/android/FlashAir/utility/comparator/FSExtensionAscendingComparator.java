/*
 * Orders item keys by extension, ignoring case, and orders keys that share an extension by name.
 */
package jp.co.selletor.android.FlashAir.utility.comparator;

import jp.co.selletor.android.FlashAir.utility.FSItemKey;

/**
 * 拡張子順コンパレータ
 */
public class FSExtensionAscendingComparator extends FSItemKeyComparator {

	private static final long serialVersionUID = 1L;

	/* (非 Javadoc)
	 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
	 */
	@Override
	public int compare(FSItemKey x, FSItemKey y) {
		int result = compareExtensionAscending(x, y);
		// Example: a.JPG and b.jpg tie on extension because case is ignored, so the name puts
		// a.JPG first.
		if (result == 0) {
			result = compareNameAscending(x, y);
		}
		return result;
	}
	
}
