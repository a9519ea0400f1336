package jp.co.selletor.android.FlashAir.widget.preference;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.preference.Preference;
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
public class AccessiblePreference extends Preference {

    /**
     * Empty unless the attribute set carries contentDescription. Null attributes from the
     * single-argument constructor leave it empty.
     */
    private String mContentDescription = "";

    /**
     * Constructs a new AccessiblePreference.
     * 
     * @param context
     *            A Context of system
     * @param attrs
     *            An AttributeSet of this preference
     */
    public AccessiblePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Must come after super: field initializers run only once the superclass constructor
        // returns.
        init(attrs);
    }

    /**
     * Constructs a new AccessiblePreference.
     * 
     * @param context
     *            A Context of system
     * @param attrs
     *            An AttributeSet of this preference
     * @param defStyle
     *            A style resource ID
     */
    public AccessiblePreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    public AccessiblePreference(Context context, @Nullable AttributeSet attrs, int defStyleAttr,
            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    /**
     * Constructs a new AccessiblePreference.
     * 
     * @param context
     *            A Context of system
     */
    public AccessiblePreference(Context context) {
        this(context, null);
    }

    /**
     * This method is private, so a subclass's own init method does not replace it; it always runs
     * from these constructors. The last matching attribute name wins, ignoring namespace.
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
