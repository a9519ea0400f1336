package jp.co.selletor.android.FlashAir.widget.preference;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;

import androidx.annotation.Nullable;

import java.util.Locale;

import jp.co.selletor.android.FlashAir.R;

public class VersionPreference extends AccessiblePreference {

    /*
     * user must tap preference this many times to 
     * display 'Build version'
     */
    private static final int DISPLAY_REAL_VERSION_REQUIRED_TAP_COUNT = 5;

    private PackageInfo mPackageInfo;

    private int mTapCount = 0;

    /**
     * Creates an instance of preference for displaying version number.
     * 
     * @param context
     *            A Context of system.
     * @param attrs
     *            An AttributeSet of this preference.
     */
    public VersionPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The superclass constructor has already read contentDescription from attrs; this init is
        // a separate private method taking a Context, so both run.
        init(context);
    }

    /**
     * Creates an instance of preference for displaying version number.
     * 
     * @param context
     *            A Context of system.
     * @param attrs
     *            An AttributeSet of this preference.
     * @param defStyle
     *            A style resource ID.
     */
    public VersionPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public VersionPreference(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    /**
     * Creates an instance of preference for displaying version number.
     * 
     * @param context
     *            A Context of system.
     */
    public VersionPreference(Context context) {
        this(context, null);
    }

    private void init(Context context) {
        setSummary(context.getResources().getString(R.string.msg_copyright_version));

        try {
            // If the lookup throws NameNotFoundException, mPackageInfo stays null and every title
            // from getVersionTitle is "-".
            mPackageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
        }

        setTitle(getVersionTitle());
    }

    @Override
    protected void onClick() {
        super.onClick();

        // The counter stops at the cap, so taps after the fifth change nothing. For example, the
        // fifth tap raises the count from 4 to 5 and the title switches to the form with the build
        // number.
        if (mTapCount < DISPLAY_REAL_VERSION_REQUIRED_TAP_COUNT) {
            mTapCount++;

            setTitle(getVersionTitle());
        }
    }

    private String getRealVersionTitle(PackageInfo packageInfo) {
        String title = getContext().getString(R.string.msg_version);
        title += " " + packageInfo.versionName;
        // The resource string is used as a format pattern with versionCode as its argument;
        // Locale.ENGLISH keeps the number's formatting independent of the device locale.
        title += " " + String.format(Locale.ENGLISH,
                getContext().getString(R.string.policy_version_build_number), packageInfo.versionCode);

        return title;
    }

    private String getShortVersionTitle(PackageInfo packageInfo) {
        String title = getContext().getString(R.string.msg_version);
        title += " " + packageInfo.versionName;

        return title;
    }

    private String getVersionTitle() {
        if (mPackageInfo != null) {
            // With a count of 0 to 4 the short title is used; at 5 the build number is added.
            if (mTapCount >= DISPLAY_REAL_VERSION_REQUIRED_TAP_COUNT) {
                return getRealVersionTitle(mPackageInfo);
            } else {
                return getShortVersionTitle(mPackageInfo);
            }
        } else {
            return "-";
        }
    }

    /**
     * Returns the title to the short form, and five more taps are needed to show the build number
     * again.
     */
    public void resetTapCount() {
        mTapCount = 0;

        setTitle(getVersionTitle());
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();

        SavedState myState = new SavedState(superState);
        myState.mTapCount = mTapCount;

        return myState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Only a parcel of exactly this SavedState class is unpacked; any other state, or null,
        // goes to the superclass unchanged.
        if ((state == null) || (state.getClass().equals(SavedState.class) == false)) {
            super.onRestoreInstanceState(state);
        } else {
            SavedState myState = (SavedState) state;
            super.onRestoreInstanceState(myState.getSuperState());

            mTapCount = myState.mTapCount;
        }
    }

    private static class SavedState extends BaseSavedState {
        /**
         * Fields must be read in the same order writeToParcel wrote them: the superclass state
         * first, then the tap count.
         */
        public SavedState(Parcel source) {
            super(source);

            mTapCount = source.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);

            dest.writeInt(mTapCount);
        }

        public SavedState(Parcelable superState) {
            super(superState);
        }

        private int mTapCount;

        /**
         * Android uses this CREATOR to rebuild SavedState objects from a Parcel when restoring
         * state.
         */
        public static final Creator<SavedState> CREATOR = new Creator<VersionPreference.SavedState>() {

            @Override
            public SavedState createFromParcel(Parcel source) {
                return new SavedState(source);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }

        };
    }

}
