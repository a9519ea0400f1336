/*
 * Maps the two theme colour ids to a new ColorDrawable of a fixed colour; any other value returns
 * null. Each call builds a new drawable.
 */
package jp.co.selletor.android.FlashAir;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

public class FSThemeManager {

    enum ThemeColorId{
        kConnectingNoneColor,
        kConnectingColor,
    }

    public static ColorDrawable getBackgroundColor(ThemeColorId themeResId){
        ColorDrawable colorDrawable = null;

        switch(themeResId){
            case kConnectingColor:
                colorDrawable = new ColorDrawable(Color.parseColor("#7bcce9"));
                break;
            case kConnectingNoneColor:
                colorDrawable  = new ColorDrawable(Color.parseColor("#dddddd"));
                break;
            default:
                break;
        }
        return colorDrawable;
    }
}
