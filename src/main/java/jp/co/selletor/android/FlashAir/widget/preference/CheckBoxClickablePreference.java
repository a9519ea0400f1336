/*
 * A preference row with an extra checkbox widget that mirrors the auto-save on/off setting held by
 * ApplicationSettingManager. Each bind re-reads the setting into the checkbox and routes clicks
 * from both the checkbox and the title's parent view to this class's onClick. A checkbox click
 * writes the new checked state back to the setting, then notifies the listener. Any other click
 * becomes a text-click callback. reloadCheckBox lets callers re-sync the box after the setting
 * changed elsewhere.
 */
package jp.co.selletor.android.FlashAir.widget.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.widget.CheckBox;

import androidx.preference.PreferenceViewHolder;

import jp.co.selletor.android.FlashAir.R;
import jp.co.selletor.android.FlashAir.manager.ApplicationSettingManager;

/**
 * Customized preference with checkbox and summary.
 */
public class CheckBoxClickablePreference extends AccessiblePreference implements
        View.OnClickListener {

    /**
     * Interface definition for a callback to be invoked when check box or text
     * is clicked.
     */
    public interface OnCheckBoxClickablePreferenceClick {

        /**
         * Called when a checkbox has been toggled.
         * 
         * @param preference current preference with click event.
         * @param isChecked Indicating if the checkbox is checked.
         */
        void onCheckBoxCheckedChanged(CheckBoxClickablePreference preference, boolean isChecked);

        /**
         * Called when a text has been clicked.
         * 
         * @param preference current preference with click event.
         */
        void onTextClick(CheckBoxClickablePreference preference);
    }

    /**
     * Optional. Each callback is skipped while it is null, so clicks still update the stored
     * setting without a listener.
     */
    private OnCheckBoxClickablePreferenceClick mListener;

    /**
     * Kept from the constructor because onClick and reloadCheckBox need a Context for the settings
     * calls after construction.
     */
    private Context mContext;

    /**
     * Null until the first bind, which is why reloadCheckBox and onClick check it first.
     */
    private CheckBox mCheckBox;

    public CheckBoxClickablePreference(Context context, AttributeSet attrs, int defStyleAttr,
            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initLayout(context);
    }

    public CheckBoxClickablePreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initLayout(context);
    }

    public CheckBoxClickablePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout(context);
    }

    public CheckBoxClickablePreference(Context context) {
        this(context, null);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // Get parent view of title
        ViewParent layout = holder.findViewById(android.R.id.title).getParent();
        // getParent returns a ViewParent, and only a View can take a click listener. Clicks on
        // that title container then reach onClick's else branch, because its id is not
        // R.id.checkbox.
        if (layout instanceof View) {
            ((View) layout).setOnClickListener(this);
        }
        // The checkbox comes from the widget layout set in initLayout.
        mCheckBox = (CheckBox) holder.findViewById(R.id.checkbox);
        mCheckBox.setOnClickListener(this);
        // Views can be rebound, so the checked state is reloaded from the stored setting on every
        // bind rather than kept in the view.
        mCheckBox.setChecked(ApplicationSettingManager.isAutoSaveEnable(mContext));
    }

    @Override
    public void onClick(View v) {
        // A CompoundButton toggles itself before its click listener runs, so isChecked below
        // already returns the new state.
        if (v.getId() == R.id.checkbox) {
            if (mCheckBox != null) {
                // The setting is written before the listener is called, so a listener that reads
                // the setting sees the new value.
                ApplicationSettingManager.setAutoSaveState(mContext, mCheckBox.isChecked());
                if (null != mListener) {
                    mListener.onCheckBoxCheckedChanged(this, mCheckBox.isChecked());
                }
            }
        } else {
            if (null != mListener) {
                mListener.onTextClick(this);
            }
        }
    }

    /**
     * Does nothing before the first bind. The next bind loads the setting anyway.
     */
    public void reloadCheckBox() {
        if (null != mCheckBox) {
            mCheckBox.setChecked(ApplicationSettingManager.isAutoSaveEnable(mContext));
        }
    }

    @SuppressWarnings("hiding")
    private void initLayout(Context context) {
        mContext = context;
        // Puts preference_checkbox into the row's widget area. That layout must contain a CheckBox
        // with id R.id.checkbox, or onBindViewHolder fails on the cast or the null result.
        setWidgetLayoutResource(R.layout.preference_checkbox);
    }

    public void setListener(OnCheckBoxClickablePreferenceClick listener) {
        mListener = listener;
    }
}
