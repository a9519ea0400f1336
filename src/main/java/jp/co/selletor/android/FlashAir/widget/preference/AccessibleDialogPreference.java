package jp.co.selletor.android.FlashAir.widget.preference;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.preference.DialogPreference;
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
public class AccessibleDialogPreference extends DialogPreference {

    /**
     * Stays empty unless a contentDescription attribute is found. The single-argument constructor
     * passes null attributes, so it keeps this default.
     */
    private String mContentDescription = "";

    /**
     * Constructs a new AccessibleDialogPreference.
     * 
     * @param context
     *            A Context of system
     * @param attrs
     *            An AttributeSet of this preference
     */
    public AccessibleDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Must follow super, because field initializers run only after the superclass constructor
        // returns.
        init(attrs);
    }

    /**
     * Constructs a new AccessibleDialogPreference.
     * 
     * @param context
     *            A Context of system
     * @param attrs
     *            An AttributeSet of this preference
     * @param defStyle
     *            A style resource ID
     */
    public AccessibleDialogPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    public AccessibleDialogPreference(Context context, @Nullable AttributeSet attrs, int defStyleAttr,
            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    /**
     * Constructs a new AccessibleDialogPreference.
     * 
     * @param context
     *            A Context of system
     */
    public AccessibleDialogPreference(Context context) {
        this(context, null);
    }

    /**
     * Compares the bare attribute name without a namespace check. With several matches the last
     * value is kept, and null attributes leave the field unchanged.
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
