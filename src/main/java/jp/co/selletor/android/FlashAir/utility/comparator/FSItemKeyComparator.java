/*
 * Shared base for the item-key comparators: each static helper compares one field in ascending
 * order, and subclasses chain them to break ties. Name and extension compare ignoring case, while
 * date, time and size compare numerically.
 */
package jp.co.selletor.android.FlashAir.utility.comparator;

import java.io.Serializable;
import java.util.Comparator;

import jp.co.selletor.android.FlashAir.utility.FSItemKey;

/**
 * アイテムキーコンパレータ
 */
public abstract class FSItemKeyComparator implements Comparator<FSItemKey>, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * 名前順
	 */
	protected static int compareNameAscending(FSItemKey x, FSItemKey y) {
		return x.getName().compareToIgnoreCase(y.getName());
	}
	
	/**
	 * 拡張子順
	 */
	protected static int compareExtensionAscending(FSItemKey x, FSItemKey y) {
		return x.getExtension().compareToIgnoreCase(y.getExtension());
	}
	
	/**
	 * 日時順
	 */
	protected static int compareDateTimeAscending(FSItemKey x, FSItemKey y) {
		// Time is only consulted when the dates are equal, so the date always decides first.
		int result = x.getDate() - y.getDate();
		if (result == 0) {
			result = x.getTime() - y.getTime();
		}
		return result;
	}
	
	/**
	 * 日付順
	 */
	protected static int compareDateAscending(FSItemKey x, FSItemKey y) {
		int result = x.getDate() - y.getDate();
		return result;
	}
		
	
	/**
	 * サイズ順
	 */
	protected static int compareSizeAscending(FSItemKey x, FSItemKey y) {
		long diff = x.getSize() - y.getSize();
		// The long difference is folded to -1, 0 or 1 so its sign fits an int; e.g. sizes
		// 5000000000 and 1 give 1.
		return (diff > 0) ? 1 : (diff < 0) ? -1 : 0;
	}
}
