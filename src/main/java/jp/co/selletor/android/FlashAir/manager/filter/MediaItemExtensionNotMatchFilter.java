/*
 * Matches media items whose extension, lowercased with English rules, is absent from the given
 * set, the inverse of the extension filter.
 */
package jp.co.selletor.android.FlashAir.manager.filter;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import jp.co.selletor.android.FlashAir.model.MediaItem;

/**
 * The media item filter by extension(negative).<br>
 */
public class MediaItemExtensionNotMatchFilter implements MediaItemFilter
{
    private final Set<String> mExtensions;

    public MediaItemExtensionNotMatchFilter(final String[] extensions)
    {
        mExtensions = new HashSet<String>(Arrays.asList(extensions));
    }

    @Override
    public boolean isMatched(final MediaItem mediaItem)
    {
        // With an empty array every item matches, and only lowercase entries can exclude anything.
        return !mExtensions.contains(mediaItem.getExtension().toLowerCase(Locale.ENGLISH));
    }
}
