/*
 * A dialog preference that edits the auto-save date, stored by ApplicationSettingManager as a
 * "dd-MM-yyyy" string, and shows that date as the row's summary. The nested fragment builds a
 * DatePicker, fills it from the stored date, and titles the dialog with the picked date.
 * onDateChanged keeps that title current. On OK, the fragment saves the date, refreshes the
 * summary, and calls the OnDateSetListener. The preference and fragment share the picker and a
 * fragment reference, so the preference can read the dialog's state. The preference saves the open
 * picker's date in SavedState. A restore parks it in the mRestore fields until the next
 * onBindDialogView applies and clears them. When the context is a LifecycleOwner, the summary is
 * also recomputed from storage on each resume.
 */
package jp.co.selletor.android.FlashAir.widget.preference;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.preference.DialogPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceDialogFragmentCompat;
import androidx.preference.PreferenceViewHolder;

import java.util.Calendar;

import jp.co.selletor.android.FlashAir.R;
import jp.co.selletor.android.FlashAir.manager.ApplicationSettingManager;
import jp.co.selletor.android.FlashAir.manager.CalendarDateOnly;
import jp.co.selletor.android.FlashAir.manager.Logger;
import jp.co.selletor.android.FlashAir.manager.Utils;

/**
 * A preference that shows a date picker in a dialog and displays the
 * selected date as its summary.
 */
public class DialogDatePickerPreference extends AccessibleDialogPreference implements
        DatePicker.OnDateChangedListener, LifecycleObserver {

    /**
     * Title format: weekday and month abbreviated, with date and year. Used for the dialog title
     * in both onDateChanged and onPrepareDialogBuilder.
     */
    private static final int DATE_FORMAT_TITLE = DateUtils.FORMAT_SHOW_WEEKDAY
            | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR
            | DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_ABBREV_MONTH;

    /**
     * Summary format: date with year and no weekday.
     */
    private static final int DATE_FORMAT_SUMMARY = DateUtils.FORMAT_SHOW_DATE
            | DateUtils.FORMAT_SHOW_YEAR;

    /**
     * Sentinel meaning "no restored value" in the mRestore fields and in SavedState.
     */
    private static final int UNKNOWN_VALUE = -1;

    /**
     * The simple class name of this class, used for logging.
     */
    private static final String TAG = DialogDatePickerPreference.class.getSimpleName();

    /**
     * Set by the fragment in onBindDialogView. getDialog returns null until then.
     */
    private DialogDatePickerPreferenceDialogFragment mPreferenceDiallogFragment;

    /**
     * Date picker.
     */
    private DatePicker mDatePicker;

    /**
     * Text display summary.
     */
    private TextView mSummary;

    /**
     * Public listener.
     */
    public OnDateSetListener mListener;

    /**
     * Public Year value.
     */
    public int mRestoreYear = UNKNOWN_VALUE;

    /**
     * Public Month value.
     */
    public int mRestoreMonth = UNKNOWN_VALUE;

    /**
     * Public Day value.
     */
    public int mRestoreDay = UNKNOWN_VALUE;

    public DialogDatePickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDialog(context);
    }

    public DialogDatePickerPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initDialog(context);
    }

    public DialogDatePickerPreference(Context context, AttributeSet attrs, int defStyleAttr,
            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initDialog(context);
    }

    public DialogDatePickerPreference(Context context) {
        this(context, null);
    }

    /**
     * Init dialog properties.
     * 
     * @param context The context of the activity.
     */
    private void initDialog(Context context) {
        // Only a LifecycleOwner context gets the observer. Otherwise the summary is refreshed only
        // on bind and after OK.
        if (context instanceof LifecycleOwner) {
            final LifecycleOwner lifecycleOwner = (LifecycleOwner) context;
            Lifecycle lifecycle = lifecycleOwner.getLifecycle();
            lifecycle.addObserver(this);
        }
        setPositiveButtonText(R.string.button_ok);
        setNegativeButtonText(R.string.button_cancel);
        // With no icon and no message, the dialog body holds only the DatePicker view.
        setDialogIcon(null);
        setDialogMessage(null);
    }

    /**
     * Method for checking whether any restored date value is UNKNOWN_VALUE.
     * 
     * @return Boolean true if any of the values is UNKNOWN_VALUE.
     */
    public boolean isUnknownValue() {
        // One unknown part is enough to skip the whole pending restore in onBindDialogView.
        boolean ret = mRestoreYear == UNKNOWN_VALUE || mRestoreMonth == UNKNOWN_VALUE
                || mRestoreDay == UNKNOWN_VALUE;
        return ret;
    }

    /**
     * Method set Year, Month, Day to UNKNOWN_VALUE.
     */
    public void setUnknownValue() {
        mRestoreYear = mRestoreMonth = mRestoreDay = UNKNOWN_VALUE;
    }

    /**
     * Get the saved auto-save date, or today's date if none is saved.
     * 
     * @param context The context of this application.
     * @return Int[] storing the date values.
     */
    public int[] getSavedDayMonthYear(Context context) {
        // Element 0 is read as the year, 1 as the zero-based month and 2 as the day by every
        // caller. A missing string or a null parse result falls back to today's date.
        int[] ret = null;
        String date = ApplicationSettingManager.getAutoSaveSettingDateString(context);
        if (null != date) {
            ret = Utils.getDayMonthYearFromString(date, "dd-MM-yyyy");
        }
        if (null == ret) {
            ret = Utils.getDayMonthYearToDay();
        }
        return ret;
    }

    /**
     * Set the callback to be invoked when the date is set in this dialog.
     * 
     * @param listener The callback that will be called when the date is set.
     */
    public void setListener(OnDateSetListener listener) {
        mListener = listener;
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // Views can be rebound, so the summary view is looked up again and refilled from the
        // stored date each time.
        mSummary = (TextView) holder.findViewById(R.id.summary);
        updateSummary();
    }

    @Override
    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // getDialog is null when no fragment is registered or the fragment has no dialog. In that
        // case the title update is skipped.
        if (getDialog() != null) {
            String dateFormat = getDateFormatString(year, monthOfYear, dayOfMonth, DATE_FORMAT_TITLE);
            getDialog().setTitle(dateFormat);
        }
    }

    public String getDateFormatString(int year, int month, int day, int flags) {
        // The month goes into Calendar.MONTH, which is zero-based like DatePicker.getMonth, so
        // month 0 is January. The text follows the device locale through DateUtils.
        Calendar calendar = CalendarDateOnly.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        // Use system default date format
        return DateUtils.formatDateTime(getContext(), calendar.getTimeInMillis(), flags);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable ret = super.onSaveInstanceState();

        // Wraps the base state so the base class's own data is restored through getSuperState.
        final SavedState st = new SavedState(ret);
        if (mDatePicker != null) {
            // Clearing focus commits a value still being typed into a picker field before the
            // year, month and day are read.
            mDatePicker.clearFocus();
            st.mLastYear = mDatePicker.getYear();
            st.mLastMonth = mDatePicker.getMonth();
            st.mLastDay = mDatePicker.getDayOfMonth();
        } else {
            // No open dialog means there is no picker date to keep. The sentinel makes the restore
            // side leave the picker alone.
            st.mLastYear = st.mLastMonth = st.mLastDay = UNKNOWN_VALUE;
        }
        return st;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Only an exact SavedState is unwrapped. Any other state goes to the base class unchanged.
        // The date is not applied here but waits for onBindDialogView.
        if (state != null && state.getClass().equals(SavedState.class)) {
            SavedState st = (SavedState) state;
            mRestoreYear = st.mLastYear;
            mRestoreMonth = st.mLastMonth;
            mRestoreDay = st.mLastDay;
            super.onRestoreInstanceState(st.getSuperState());
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    @Override
    public void setSummary(CharSequence summary) {
        // Does not call the base setSummary, so the text lives only in the bound view. A call made
        // before binding is dropped, and the next bind recomputes the text from the stored date.
        if (mSummary != null) {
            mSummary.setText(summary);
        }
    }

    /**
     * Besides running on every bind, the annotation makes the lifecycle call this on each
     * ON_RESUME of the owner registered in initDialog.
     */
    @OnLifecycleEvent(value = Lifecycle.Event.ON_RESUME)
    private void updateSummary() {
        int[] currentDate = getSavedDayMonthYear(getContext());
        final int year = currentDate[0];
        final int month = currentDate[1];
        final int day = currentDate[2];
        String dateFormatSummary = getDateFormatString(year, month, day, DATE_FORMAT_SUMMARY);
        setSummary(dateFormatSummary);
    }

    /**
     * Sets the enabled state of this preference.
     * 
     * @param enabled Whether or not this preference should be enabled.
     * @param resetState if true, so reset item state, false just keep old value
     *            of it.
     */
    public void setEnabled(boolean enabled, boolean resetState) {
        // Storage changes only when the enabled state actually flips, resetState is true and no
        // dialog is showing. Enabling stores today's date and disabling clears the stored date.
        // The base enabled state is always set.
        if (isEnabled() != enabled && resetState
                && (getDialog() == null || !getDialog().isShowing())) {
            if (enabled) {
                String dateStringToDay = Utils.getDateStringToDay("dd-MM-yyyy");
                ApplicationSettingManager.setAutoSaveSettingDateString(getContext(), dateStringToDay);
            } else {
                ApplicationSettingManager.disableAutoSaveSettingDate(getContext());
            }
        }
        super.setEnabled(enabled);
    }

    /**
     * Interface definition for a callback to be invoked when the date is set in
     * the dialog.
     */
    public interface OnDateSetListener {
        /**
         * Method is called when the date is set.
         * 
         * @param year The year value.
         * @param month The month value.
         * @param day The day value.
         */
        void onDateSet(int year, int month, int day);
    }

    /**
     * Called from onBindDialogView. Lets getDialog, onDateChanged and setEnabled see the open
     * dialog.
     */
    public void setPreferenceDialogFragment(DialogDatePickerPreferenceDialogFragment fragment) {
        mPreferenceDiallogFragment = fragment;
    }

    public Dialog getDialog() {
        return mPreferenceDiallogFragment != null ? mPreferenceDiallogFragment.getDialog() : null;
    }

    /**
     * Parcel layout after the base state is year, month, day. Both constructors and writeToParcel
     * must keep that order.
     */
    private static class SavedState extends Preference.BaseSavedState {
        /**
         * Lastest year.
         */
        private int mLastYear;

        /**
         * Lastest month.
         */
        private int mLastMonth;

        /**
         * Lastest day.
         */
        private int mLastDay;

        /**
         * Constructor saving state super.
         * 
         * @param superState super Parcelable object.
         */
        public SavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * Read data from out Parcel.
         * 
         * @param inPC Parcel to read data.
         */
        public SavedState(Parcel inPC) {
            // Reads in the same order writeToParcel writes.
            super(inPC);
            mLastYear = inPC.readInt();
            mLastMonth = inPC.readInt();
            mLastDay = inPC.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(mLastYear);
            dest.writeInt(mLastMonth);
            dest.writeInt(mLastDay);
        }

        /**
         * The Parcelable machinery uses this field to rebuild the state from a Parcel.
         */
        @SuppressWarnings("unused")
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<DialogDatePickerPreference.SavedState>() {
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

    public static class DialogDatePickerPreferenceDialogFragment extends
            PreferenceDialogFragmentCompat {
        private DatePicker mDatePicker;

        /**
         * The base dialog fragment uses the key stored under ARG_KEY to find its preference
         * through getPreference.
         */
        public static DialogDatePickerPreferenceDialogFragment newInstance(String key) {
            DialogDatePickerPreferenceDialogFragment fragment = new DialogDatePickerPreferenceDialogFragment();
            Bundle b = new Bundle(1);
            b.putString(ARG_KEY, key);
            fragment.setArguments(b);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }

        @Override
        protected View onCreateDialogView(Context context) {
            // Without a context no picker can be built, so the base view is used. Later steps then
            // skip their picker work because mDatePicker stays null.
            if (context == null)
                return super.onCreateDialogView(context);

            // The picker is built in code, with its calendar view hidden, and this preference is
            // its date-change listener.
            mDatePicker = new DatePicker(context);
            mDatePicker.setCalendarViewShown(false);
            final DialogPreference pref = getPreference();
            if (pref instanceof DialogDatePickerPreference) {
                DialogDatePickerPreference pf = (DialogDatePickerPreference) pref;
                int[] currentDate = pf.getSavedDayMonthYear(context);
                // The catch logs values the picker refuses. The picker then keeps the date it
                // started with.
                try {
                    mDatePicker.init(currentDate[0] /* year */,
                            currentDate[1] /* monthOfYear */,
                            currentDate[2] /* dayOfMonth */,
                            pf /* onDateChangedListener */);
                } catch (Exception ex) {
                    // Guard against invalid saved date values
                    Logger.e(TAG, "Day Month Year are not valid: " + ex.toString());
                }
            }
            return mDatePicker;
        }

        @Override
        protected void onBindDialogView(View view) {
            super.onBindDialogView(view);
            final DialogPreference pref = getPreference();
            if (pref instanceof DialogDatePickerPreference) {
                DialogDatePickerPreference pf = (DialogDatePickerPreference) pref;
                // Registers the fragment and shares the picker so the preference can reach the
                // open dialog and save its date in onSaveInstanceState.
                pf.setPreferenceDialogFragment(this);
                pf.mDatePicker = mDatePicker;
                // A date kept across recreation takes precedence over the stored date set in
                // onCreateDialogView.
                if (!pf.isUnknownValue() && null != mDatePicker) {
                    try {
                        mDatePicker.updateDate(pf.mRestoreYear, pf.mRestoreMonth, pf.mRestoreDay);
                    } catch (Exception ex) {
                        Logger.e(TAG, "Day Month Year are not valid: " + ex.toString());
                    }
                    // Clearing the pending date makes the restore one-shot, so a later dialog
                    // opens on the stored date again.
                    pf.setUnknownValue();
                }
            }
        }

        @Override
        protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
            // Sets the starting title from the picker's current date. onDateChanged updates it
            // while the user scrolls.
            super.onPrepareDialogBuilder(builder);
            DialogPreference pref = getPreference();
            if (null != mDatePicker) {
                if (pref instanceof DialogDatePickerPreference) {
                    final DialogDatePickerPreference pf = (DialogDatePickerPreference) pref;
                    builder.setTitle(pf.getDateFormatString(mDatePicker.getYear(),
                            mDatePicker.getMonth(), mDatePicker.getDayOfMonth(), DATE_FORMAT_TITLE));
                }
            }
        }

        @Override
        public void onDialogClosed(boolean positiveResult) {
            // Only OK commits. clearFocus makes the picker commit a value still being typed.
            if (positiveResult && null != mDatePicker) {
                mDatePicker.clearFocus();
                final int year = mDatePicker.getYear();
                final int month = mDatePicker.getMonth();
                final int day = mDatePicker.getDayOfMonth();

                String date = Utils.getDateStringFromDayMonthYear(year, month, day,
                        "dd-MM-yyyy");
                // When no string can be formed, nothing is saved and neither the summary nor the
                // listener is touched.
                if (date == null) {
                    Logger.e(TAG, "onDialogClosed: Date string is null");
                } else {
                    // The date is stored before the listener runs, so a listener reading the
                    // setting sees the new value.
                    ApplicationSettingManager.setAutoSaveSettingDateString(getContext(), date);
                    DialogPreference pref = getPreference();
                    if (pref instanceof DialogDatePickerPreference) {
                        final DialogDatePickerPreference pf = (DialogDatePickerPreference) pref;
                        pf.setSummary(pf.getDateFormatString(year, month, day,
                                DATE_FORMAT_SUMMARY));
                        if (null != pf.mListener) {
                            pf.mListener.onDateSet(year, month, day);
                        }
                    }
                }
            }
            // Runs on OK and cancel alike. With both references cleared, a later
            // onSaveInstanceState writes the sentinel instead of a stale picker date.
            mDatePicker = null;
            DialogPreference pref = getPreference();
            if (pref instanceof DialogDatePickerPreference) {
                ((DialogDatePickerPreference) pref).mDatePicker = null;
            }
        }
    }
}
