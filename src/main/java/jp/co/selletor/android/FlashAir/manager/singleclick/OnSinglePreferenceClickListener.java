/*
 * Throttles preference clicks. onPreferenceClick is final and calls onSinglePreferenceClick only
 * when the base check allows it. It returns false for a dropped click and clears the in-progress
 * flag afterwards.
 */
package jp.co.selletor.android.FlashAir.manager.singleclick;

import androidx.preference.Preference;

public abstract class OnSinglePreferenceClickListener extends OnSingleClickBase
        implements Preference.OnPreferenceClickListener{

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        boolean isHandle = false;

        if(isNeedDoClick()) {
            onStartReceiveClick();
            isHandle = onSinglePreferenceClick(preference);
        }

        onEndReceiveClick();
        return isHandle;
    }

    protected abstract boolean onSinglePreferenceClick(Preference preference);

}
