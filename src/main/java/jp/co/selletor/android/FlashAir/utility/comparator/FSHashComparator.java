/*
 * Orders item keys by their hash codes, which gives a fixed order that does not depend on any file
 * field.
 */
package jp.co.selletor.android.FlashAir.utility.comparator;

import jp.co.selletor.android.FlashAir.utility.FSItemKey;

/**
 * ハッシュコード順コンパレータ
 */
public class FSHashComparator extends FSItemKeyComparator {

	private static final long serialVersionUID = 1L;

	/* (非 Javadoc)
	 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
	 */
	@Override
	public int compare(FSItemKey key1, FSItemKey key2) {
		// Integer.compare gives the sign without subtracting, so hash codes of opposite sign
		// cannot overflow; equal hashes compare as 0.
		return Integer.compare(key1.hashCode(), key2.hashCode());
	}
	
}
