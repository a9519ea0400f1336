/*
 * Matches item keys whose extension is one of a given set of extensions.
 */
package jp.co.selletor.android.FlashAir.utility.filter;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import jp.co.selletor.android.FlashAir.utility.FSItemKey;

/**
 * 拡張子フィルタ
 */
public class FSItemKeyExtensionFilter implements FSItemKeyFilter {

	private static final long serialVersionUID = 1L;
	private Set<String> _extensions;
	
	public FSItemKeyExtensionFilter(String[] extensions) {
		// Entries are stored as given, and duplicates collapse into one.
		_extensions = new HashSet<String>(Arrays.asList(extensions));
	}
	
	/**
	 * 判定を行う
	 */
	@Override
	public boolean isMatched(FSItemKey key) {
		// Only the key's extension is lowercased, so set entries must be lowercase to match; e.g.
		// a key with JPG matches the entry "jpg" but not "JPG".
		return _extensions.contains(key.getExtension().toLowerCase());
	}

}
