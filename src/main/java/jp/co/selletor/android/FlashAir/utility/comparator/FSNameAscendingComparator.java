/*
 * Orders item keys by name ignoring case, and orders keys with the same name by extension.
 */
package jp.co.selletor.android.FlashAir.utility.comparator;

import jp.co.selletor.android.FlashAir.utility.FSItemKey;

/**
 * ファイル名順コンパレータ
 */
public class FSNameAscendingComparator extends FSItemKeyComparator {

	private static final long serialVersionUID = 1L;

	/* (非 Javadoc)
	 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
	 */
	@Override
	public int compare(FSItemKey x, FSItemKey y) {
		int result = compareNameAscending(x, y);
		// Example: photo.png and PHOTO.jpg tie on name, so jpg before png puts PHOTO.jpg first.
		if (result == 0) {
			result = compareExtensionAscending(x, y);
		}
		return result;
	}
	
}
