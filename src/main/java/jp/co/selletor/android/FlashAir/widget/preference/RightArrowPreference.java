/*
 * A preference row that acts as a collapsible header. It has a bold title and a right-hand arrow
 * icon showing whether it is collapsed. Each click flips mIsCollapse, swaps the icon and reports
 * the change to the optional listener, which can read isCollapse. The flag survives recreation
 * through RightArrowState, stored as 1 or 0 and applied to the icon at the next bind. Removal
 * drops the listener and the icon view.
 */
package jp.co.selletor.android.FlashAir.widget.preference;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import jp.co.selletor.android.FlashAir.R;

public class RightArrowPreference extends AccessiblePreference {
    public interface OnRightArrowPreferenceClick {
        void onArrowChange(RightArrowPreference preference);
    }

    /**
     * Collapsed shows the pull-down drawable and expanded shows the fold-up drawable.
     */
    private static final int ARROW_EXPANSE = R.drawable.ic_fold_up;
    private static final int ARROW_COLLAPSE = R.drawable.ic_pull_down;

    private OnRightArrowPreferenceClick mListener;

    private ImageView mImageView;

    /**
     * Starts expanded, so a new row shows the fold-up arrow.
     */
    private boolean mIsCollapse = false;

    public RightArrowPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout();
    }

    public RightArrowPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initLayout();
    }

    public RightArrowPreference(Context context, AttributeSet attrs, int defStyleAttr,
            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initLayout();
    }

    public RightArrowPreference(Context context) {
        this(context, null);
    }

    private void initLayout() {
        // preference_icon must contain an ImageView with id R.id.icon for the arrow to appear.
        setWidgetLayoutResource(R.layout.preference_icon);
    }

    public boolean isCollapse() {
        return mIsCollapse;
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        TextView title = (TextView) holder.findViewById(android.R.id.title);
        if (title != null) {
            // Keeps the title's current typeface and adds bold.
            title.setTypeface(title.getTypeface(), Typeface.BOLD);
        }
        mImageView = (ImageView) holder.findViewById(R.id.icon);
        // Views can be rebound, so the icon is set from the flag on every bind. This also shows a
        // flag restored from saved state.
        setImageViewIcon(mIsCollapse, mImageView);
    }

    private void setImageViewIcon(boolean isCollapse, ImageView imageView) {
        // Null before the first bind and after removal. The flag still changes, and the next bind
        // shows it.
        if (imageView == null)
            return;

        imageView.setImageResource(isCollapse ? ARROW_COLLAPSE : ARROW_EXPANSE);
    }

    public void setListener(OnRightArrowPreferenceClick listener) {
        this.mListener = listener;
    }

    @Override
    protected void onClick() {
        // The base click handling runs first. The listener then sees the flag already toggled, so
        // isCollapse returns the new state.
        super.onClick();
        mIsCollapse = !mIsCollapse;
        setImageViewIcon(mIsCollapse, mImageView);
        if (mListener != null) {
            mListener.onArrowChange(this);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable ret = super.onSaveInstanceState();
        RightArrowState st = new RightArrowState(ret);
        // The boolean is stored as an int: 1 for collapsed, 0 for expanded.
        st.mArrowState = mIsCollapse ? 1 : 0;
        return st;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Only an exact RightArrowState is unwrapped. Other states pass to the base class
        // untouched.
        if (state != null && state.getClass().equals(RightArrowState.class)) {
            RightArrowState st = (RightArrowState) state;
            super.onRestoreInstanceState(st.getSuperState());
            // Only the value 1 restores collapsed. Any other number restores expanded.
            mIsCollapse = st.mArrowState == 1 ? true : false;
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    private static class RightArrowState extends Preference.BaseSavedState {
        /**
         * State of arrow.
         */
        private int mArrowState;

        /**
         * Constructor saving state super.
         * 
         * @param superState super Parcelable object.
         */
        public RightArrowState(Parcelable superState) {
            super(superState);
        }

        /**
         * Read data from out Parcel.
         * 
         * @param inPC Parcel to read data.
         */
        public RightArrowState(Parcel inPC) {
            super(inPC);
            mArrowState = inPC.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            // Written after the base state, matching the read order in the Parcel constructor.
            dest.writeInt(mArrowState);
        }

        /**
         * The Parcelable machinery uses this field to rebuild the state from a Parcel.
         */
        @SuppressWarnings("unused")
        public static final Parcelable.Creator<RightArrowState> CREATOR =
                new Parcelable.Creator<RightArrowState>() {
                    @Override
                    public RightArrowState createFromParcel(Parcel source) {
                        return new RightArrowState(source);
                    }

                    @Override
                    public RightArrowState[] newArray(int size) {
                        return new RightArrowState[size];
                    }
                };
    }

    @Override
    protected void onPrepareForRemoval() {
        super.onPrepareForRemoval();
        // The preference stops referring to the listener and the old view once removed. A click
        // after that still toggles the flag but notifies no one.
        mListener = null;
        mImageView = null;
    }
}
