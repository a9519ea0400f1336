/*
 * Orders item keys by trying several comparators in turn, so the first one that tells two keys
 * apart decides their order.
 */
package jp.co.selletor.android.FlashAir.utility.comparator;

import java.util.Comparator;

import jp.co.selletor.android.FlashAir.utility.FSItemKey;

/**
 * 複合コンパレータ
 */
public class FSCompositeComparator extends FSItemKeyComparator {

	private static final long serialVersionUID = 1L;
	private Comparator<FSItemKey>[] mComparators;
	
	@SafeVarargs
	public FSCompositeComparator(Comparator<FSItemKey>... comparators) {
		this.mComparators = comparators;
	}

	@Override
	public int compare(FSItemKey key1, FSItemKey key2) {
		int compare = 0;
		for (Comparator<FSItemKey> comp : mComparators) {
			// The first nonzero result wins and later comparators are not called; with no
			// comparators, or when all of them tie, the result stays 0.
			if ((compare = comp.compare(key1, key2)) != 0) {
				break;
			}
		}
		return compare;
	}

}
