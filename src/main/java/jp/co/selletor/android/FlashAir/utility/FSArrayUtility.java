/*
 * Static helpers for item lists: in-place merging, binary-search bounds, grouping of runs that a
 * comparator treats as equal, sorting by a SortOrder, and filtering. sort and getComparator map
 * each SortOrder to the same comparator. A list sorted with sort(order) can therefore be split
 * with extractGroups, or searched with lowerBound and upperBound, using getComparator(order).
 * merge, uniqueMerge and sort change the list passed in and return that same list; filter builds a
 * new one.
 */
package jp.co.selletor.android.FlashAir.utility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.co.selletor.android.FlashAir.utility.comparator.FSDateTimeAscendingComparator;
import jp.co.selletor.android.FlashAir.utility.comparator.FSExtensionAscendingComparator;
import jp.co.selletor.android.FlashAir.utility.comparator.FSNameAscendingComparator;
import jp.co.selletor.android.FlashAir.utility.comparator.FSPathAscendingComparator;
import jp.co.selletor.android.FlashAir.utility.comparator.FSSizeAscendingComparator;
import jp.co.selletor.android.FlashAir.utility.filter.FSItemKeyFilter;

public class FSArrayUtility {

	/**
	 * removeAll drops every occurrence of each decrease item before increase is appended, so an
	 * item found in both lists ends up present once per copy in increase; duplicates are never
	 * collapsed.
	 */
	public static <T> List<T> merge(List<T> array, List<T> increase, List<T> decrease) {
		array.removeAll(decrease);
		array.addAll(increase);
		return array;
	}

	/**
	 * Additions run first and are checked against the growing list, so repeats inside increase are
	 * added once; removals then take out one occurrence each. Example: array [a], increase [b, b],
	 * decrease [b] gives [a, b] after adding and [a] at the end.
	 */
	public static <T> List<T> uniqueMerge(List<T> array, List<T> increase, List<T> decrease) {
		for (T item : increase) {
			if (array.contains(item) == false) {
				array.add(item);
			}
		}
		for (T item : decrease) {
			if (array.contains(item)) {
				array.remove(item);
			}
		}

		return array;
	}

	/**
	 * Records where each new run of comparator-equal items starts, never index 0, then appends
	 * array.size() as an end marker. Each item is compared with the first item of the current run,
	 * so the list should already be sorted by the same comparator. Example: keys A, A, B, B, B, C
	 * give groups [2, 5, 6]. An empty list or a null comparator leaves groups empty.
	 */
	public static void extractGroups(List<FSItemKey> array, Comparator<FSItemKey> comparator, List<Integer> groups) {
		groups.clear();
		if (array.size() == 0 || comparator == null) return;

		FSItemKey currentKey = array.get(0);

		for (int i = 0; i < array.size(); ++i) {
			if (comparator.compare(array.get(i), currentKey) != 0) {
				currentKey = array.get(i);
				groups.add(i);
			}
		}
		groups.add(array.size());
	}

	/**
	 * Binary search over [begin, end) of a list sorted ascending by comparator; returns the first
	 * index whose element compares greater than key, or end if there is none. Example: [1, 2, 2,
	 * 3] with key 2 returns 3.
	 */
	public static <T> int upperBound(List<T> array, int begin, int end, T key, Comparator<? super T> comparator) {
		int lb = begin;
		int ub = end;

		while (ub - lb > 0) {
			int mid = (lb + ub) / 2;
			int cmp = comparator.compare(array.get(mid), key);
			if (cmp <= 0) {
				lb = mid + 1;
			} else {
				ub = mid;
			}
		}
		return ub;
	}

	public static <T> int upperBound(List<T> array, T key, Comparator<? super T> comparator) {
		return upperBound(array, 0, array.size(), key, comparator);
	}

	/**
	 * Stops at the first element not less than key, so [1, 2, 2, 3] with key 2 returns 1; together
	 * with upperBound it brackets the run equal to key.
	 */
	public static <T> int lowerBound(List<T> array, int begin, int end, T key, Comparator<? super T> comparator) {
		int lb = begin;
		int ub = end;

		while (ub - lb > 0) {
			int mid = (lb + ub) / 2;
			int cmp = comparator.compare(array.get(mid), key);
			if (cmp >= 0) {
				ub = mid;
			} else {
				lb = mid + 1;
			}
		}
		return lb;
	}

	public static <T> int lowerBound(List<T> array, T key, Comparator<? super T> comparator) {
		return lowerBound(array, 0, array.size(), key, comparator);
	}

	public static enum SortOrder {
		NONE ,
		NAME_ASCEND ,
		NAME_DESCEND ,
		DATE_ASCEND ,
		DATE_DESCEND ,
		TYPE_ASCEND ,
		TYPE_DESCEND ,
		SIZE_ASCEND ,
		SIZE_DESCEND ,
		PATH_ASCEND ,
		PATH_DESCEND ,
	};

	/**
	 * Collections.sort is stable, so items that compare equal keep their previous order;
	 * descending orders reverse the ascending comparator, and NONE leaves the list untouched.
	 */
	public static List<FSItemKey> sort(List<FSItemKey> array, SortOrder order) {
		switch (order) {
		case NAME_ASCEND:
			Collections.sort(array, new FSNameAscendingComparator());
			break;
		case NAME_DESCEND:
			Collections.sort(array, Collections.reverseOrder(new FSNameAscendingComparator()));
			break;
		case DATE_ASCEND:
			Collections.sort(array, new FSDateTimeAscendingComparator());
			break;
		case DATE_DESCEND:
			Collections.sort(array, Collections.reverseOrder(new FSDateTimeAscendingComparator()));
			break;
		case TYPE_ASCEND:
			Collections.sort(array, new FSExtensionAscendingComparator());
			break;
		case TYPE_DESCEND:
			Collections.sort(array, Collections.reverseOrder(new FSExtensionAscendingComparator()));
			break;
		case SIZE_ASCEND:
			Collections.sort(array, new FSSizeAscendingComparator());
			break;
		case SIZE_DESCEND:
			Collections.sort(array, Collections.reverseOrder(new FSSizeAscendingComparator()));
			break;
		case PATH_ASCEND:
			Collections.sort(array, new FSPathAscendingComparator());
			break;
		case PATH_DESCEND:
			Collections.sort(array, Collections.reverseOrder(new FSPathAscendingComparator()));
			break;
		default:
			break;
		}

		return array;
	}

	/**
	 * NONE yields null, which makes extractGroups produce no groups.
	 */
	public static Comparator<FSItemKey> getComparator(SortOrder order) {
		Comparator<FSItemKey> comparator = null;

		switch (order) {
		case NAME_ASCEND:
			comparator = new FSNameAscendingComparator();
			break;
		case NAME_DESCEND:
			comparator = Collections.reverseOrder(new FSNameAscendingComparator());
			break;
		case DATE_ASCEND:
			comparator = new FSDateTimeAscendingComparator();
			break;
		case DATE_DESCEND:
			comparator = Collections.reverseOrder(new FSDateTimeAscendingComparator());
			break;
		case TYPE_ASCEND:
			comparator = new FSExtensionAscendingComparator();
			break;
		case TYPE_DESCEND:
			comparator = Collections.reverseOrder(new FSExtensionAscendingComparator());
			break;
		case SIZE_ASCEND:
			comparator = new FSSizeAscendingComparator();
			break;
		case SIZE_DESCEND:
			comparator = Collections.reverseOrder(new FSSizeAscendingComparator());
			break;
		case PATH_ASCEND:
			comparator = new FSPathAscendingComparator();
			break;
		case PATH_DESCEND:
			comparator = Collections.reverseOrder(new FSPathAscendingComparator());
			break;
		default:
			break;
		}

		return comparator;
	}

	public static List<FSItemKey> filter(List<FSItemKey> array, FSItemKeyFilter filter) {
		List<FSItemKey> result = new ArrayList<FSItemKey>();

		for (FSItemKey key : array) {
			if (filter.isMatched(key)) {
				result.add(key);
			}
		}

		return result;
	}

}
