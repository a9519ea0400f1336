package jp.co.selletor.android.FlashAir.widget.preference;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import jp.co.selletor.android.FlashAir.R;

/**
 * <p>
 * This class assist to improve accessibility of preferences.
 * </p>
 * <p>
 * Extract contentDescription attribute value.
 * </p>
 * 
 */
public class AccessibleListPreference extends ListPreference {

    /**
     * Empty unless the layout supplies a contentDescription attribute. onClick below compares
     * against this value.
     */
    private String mContentDescription = "";

    /**
     * Constructs a new AccessibleListPreference.
     * 
     * @param context
     *            A Context of system
     * @param attrs
     *            An AttributeSet of this preference
     */
    public AccessibleListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Runs after super, so the empty-string initializer is already in place and the parsed
        // value replaces it.
        init(attrs);
    }

    /**
     * Constructs a new AccessibleListPreference.
     * 
     * @param context
     *            A Context of system
     * @param attrs
     *            An AttributeSet of this preference
     * @param defStyle
     *            A style resource ID
     */
    public AccessibleListPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    public AccessibleListPreference(Context context, @Nullable AttributeSet attrs, int defStyleAttr,
            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    /**
     * Constructs a new AccessibleListPreference.
     * 
     * @param context
     *            A Context of system
     */
    public AccessibleListPreference(Context context) {
        this(context, null);
    }

    /**
     * Matching is by exact attribute name regardless of namespace, and a later match replaces an
     * earlier one.
     */
    private void init(AttributeSet attrs) {
        if (attrs == null) {
            return;
        }
        // Set the contentDescription
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            if ("contentDescription".equals(attrs.getAttributeName(i))) {
                setContentDescription(attrs.getAttributeValue(i));
            }
        }
    }

    private void setContentDescription(String contentDescription) {
        mContentDescription = contentDescription;
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        holder.itemView.setContentDescription(mContentDescription);
    }
    
    /**
     * super.onClick runs first. Only an instance whose contentDescription is exactly
     * "setting_location" (case-sensitive) then looks up, in the same preference manager, the
     * preference whose key is the R.string.setting_choose_storage string.
     */
    @Override
    protected void onClick() {
        super.onClick();

        // Opening the location list disables the storage chooser preference
        if (mContentDescription.equals("setting_location")) {
            Preference preference = getPreferenceManager().findPreference(getContext().getString(R.string.setting_choose_storage));
            preference.setEnabled(false);
        }
    }
}
