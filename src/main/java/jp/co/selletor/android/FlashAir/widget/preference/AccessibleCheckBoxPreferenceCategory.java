package jp.co.selletor.android.FlashAir.widget.preference;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceViewHolder;

/**
 * <p>
 * This class assist to improve accessibility of preferences.
 * </p>
 * <p>
 * Extract contentDescription attribute value.
 * </p>
 * 
 */
public class AccessibleCheckBoxPreferenceCategory extends CheckBoxPreference {

    /**
     * Stays empty when no contentDescription attribute is present. This includes the
     * single-argument constructor, which passes null attributes.
     */
    private String mContentDescription = "";

    /**
     * Constructs a new AccessibleCheckBoxPreferenceCategory.
     * 
     * @param context
     *            A Context of system
     * @param attrs
     *            An AttributeSet of this preference
     */
    public AccessibleCheckBoxPreferenceCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Runs after super, so the empty-string field initializer has already been applied and the
        // value from init is not overwritten.
        init(attrs);
    }

    /**
     * Constructs a new AccessibleCheckBoxPreferenceCategory.
     * 
     * @param context
     *            A Context of system
     * @param attrs
     *            An AttributeSet of this preference
     * @param defStyle
     *            A style resource ID
     */
    public AccessibleCheckBoxPreferenceCategory(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    public AccessibleCheckBoxPreferenceCategory(Context context, @Nullable AttributeSet attrs, int defStyleAttr,
            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    /**
     * Constructs a new AccessibleCheckBoxPreferenceCategory.
     * 
     * @param context
     *            A Context of system
     */
    public AccessibleCheckBoxPreferenceCategory(Context context) {
        this(context, null);
    }

    /**
     * Matches the attribute name exactly, ignoring its namespace. If several attributes match, the
     * last one wins. Null attributes keep the empty default.
     */
    private void init(AttributeSet attrs) {
        if (attrs == null) {
            return;
        }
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

}
