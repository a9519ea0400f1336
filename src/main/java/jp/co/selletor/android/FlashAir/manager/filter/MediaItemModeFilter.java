/*
 * Matches media items whose switch mode equals the given mode, so FlashAir-side and local items
 * can be listed apart.
 */
package jp.co.selletor.android.FlashAir.manager.filter;

import jp.co.selletor.android.FlashAir.manager.EnumDefinition;
import jp.co.selletor.android.FlashAir.model.MediaItem;

/**
 * The media item filter by mode type.<br>
 */
public class MediaItemModeFilter implements MediaItemFilter
{
    private final EnumDefinition.SwitchMode mSwitchMode;

    public MediaItemModeFilter(final EnumDefinition.SwitchMode modeType)
    {
        mSwitchMode = modeType;
    }

    @Override
    public boolean isMatched(final MediaItem mediaItem)
    {
        // A null mode matches nothing, because equals is called on the item's own mode.
        return mediaItem.getItemMode().equals(mSwitchMode);
    }
}
