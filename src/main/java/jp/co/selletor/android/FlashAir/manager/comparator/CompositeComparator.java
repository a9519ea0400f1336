/*
 * Orders media items by a list of comparators applied in turn. The first nonzero result decides,
 * so earlier comparators take precedence and later ones only break their ties.
 */
package jp.co.selletor.android.FlashAir.manager.comparator;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import jp.co.selletor.android.FlashAir.model.MediaItem;

/**
 * The composite media item comparator.<br>
 */
public class CompositeComparator extends MediaItemComparator
{
    private final List<Comparator<MediaItem>> mComparators;

    public CompositeComparator(final List<Comparator<MediaItem>> comparators)
    {
        // The list is kept by reference, not copied, so changing it later changes how items are
        // ordered.
        mComparators = comparators;
    }

    @Override
    public int compare(MediaItem leftItem, MediaItem rightItem)
    {
        final Iterator<Comparator<MediaItem>> comparators = mComparators.iterator();
        while (comparators.hasNext())
        {
            final Comparator<MediaItem> singleComparator = comparators.next();
            int result = singleComparator.compare(leftItem, rightItem);
            if (result == 0)
                continue;
            else
                return result;
        }
        // Reached when every comparator reports a tie or the list is empty; for example, two items
        // equal on every key compare as 0.
        return 0;
    }
}
