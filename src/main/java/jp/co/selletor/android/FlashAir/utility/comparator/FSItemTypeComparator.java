/*
 * Orders item keys by their type, following the declaration order of the type's enum constants.
 */
package jp.co.selletor.android.FlashAir.utility.comparator;

import jp.co.selletor.android.FlashAir.utility.FSItemKey;

/**
 * タイプ順コンパレータ
 */
public class FSItemTypeComparator extends FSItemKeyComparator {

	private static final long serialVersionUID = 1L;

	/* (非 Javadoc)
	 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
	 */
	@Override
	public int compare(FSItemKey x, FSItemKey y) {
		// Ordinals are small and non-negative, so their difference has the right sign.
		return x.getType().ordinal() - y.getType().ordinal();
	}
	
}
