package jp.co.selletor.android.FlashAir.widget.preference;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.preference.PreferenceCategory;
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
public class AccessiblePreferenceCategory extends PreferenceCategory {

    /**
     * Remains empty when no contentDescription attribute is given or when the attributes are null.
     */
    private String mContentDescription = "";

    /**
     * Constructs a new AccessiblePreferenceCategory.
     * 
     * @param context
     *            A Context of system
     * @param attrs
     *            An AttributeSet of this preference
     */
    public AccessiblePreferenceCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Placed after super because the empty-string initializer runs between super() and this
        // call.
        init(attrs);
    }

    /**
     * Constructs a new AccessiblePreferenceCategory.
     * 
     * @param context
     *            A Context of system
     * @param attrs
     *            An AttributeSet of this preference
     * @param defStyle
     *            A style resource ID
     */
    public AccessiblePreferenceCategory(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    public AccessiblePreferenceCategory(Context context, @Nullable AttributeSet attrs, int defStyleAttr,
            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    /**
     * Constructs a new AccessiblePreferenceCategory.
     * 
     * @param context
     *            A Context of system
     */
    public AccessiblePreferenceCategory(Context context) {
        this(context, null);
    }

    /**
     * Looks only at the bare attribute name, with no namespace check. When the name repeats, the
     * last value is stored.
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
