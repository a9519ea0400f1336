package jp.co.selletor.android.FlashAir.manager.filter;

import java.io.Serializable;

import jp.co.selletor.android.FlashAir.model.MediaItem;

/**
 * The media item filter interface.<br>
 */
public interface MediaItemFilter extends Serializable
{
    /**
     * Return true to indicate the media item is matched this filter.<br>
     * 
     * @param mediaItem The media item
     * @return The flag to indicate the media item is matched
     */
    public boolean isMatched(final MediaItem mediaItem);
}
