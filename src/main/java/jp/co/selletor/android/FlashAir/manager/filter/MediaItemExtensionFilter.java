/*
 * Matches media items whose extension, lowercased with English rules, is in the given set.
 */
package jp.co.selletor.android.FlashAir.manager.filter;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import jp.co.selletor.android.FlashAir.model.MediaItem;

/**
 * The media item filter by extension.<br>
 */
public class MediaItemExtensionFilter implements MediaItemFilter
{
    private final Set<String> mExtensions;

    public MediaItemExtensionFilter(final String[] extensions)
    {
        // Entries are stored as given, so they must already be lowercase; an entry such as "JPG"
        // never matches, and duplicates collapse.
        mExtensions = new HashSet<String>(Arrays.asList(extensions));
    }

    @Override
    public boolean isMatched(final MediaItem mediaItem)
    {
        return mExtensions.contains(mediaItem.getExtension().toLowerCase(Locale.ENGLISH));
    }
}
