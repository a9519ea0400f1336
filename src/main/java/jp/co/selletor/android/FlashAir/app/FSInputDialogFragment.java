package jp.co.selletor.android.FlashAir.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.widget.EditText;

/**
 * Simple input dialog with positive/negative button and edittext.
 */
public class FSInputDialogFragment extends DialogFragment implements FSUsageCodeSupport {

    /**
     * Callback methods. Dispatched to the target fragment,
     * or the activity if the fragment is not specified.
     */
    public static interface Listener {
        /**
         * Clicks go to the target fragment if it implements Listener, otherwise to the activity if
         * it does. If neither implements it, the click is dropped.
         */
        void onInputDialogPositiveClick(FSInputDialogFragment dialog, String input);

        void onInputDialogNegativeClick(FSInputDialogFragment dialog);
    }

    /**
     * -1 marks an unset usage code or resource id.
     */
    private static final String ARG_USAGE_CODE = "usageCode";
    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_POSITIVE_BUTTON_TEXT = "positiveButtonText";
    private static final String ARG_NEGATIVE_BUTTON_TEXT = "negativeButtonText";
    private static final String ARG_TITLE_ID = "titleId";
    private static final String ARG_MESSAGE_ID = "messageId";
    private static final String ARG_POSITIVE_BUTTON_TEXT_ID = "positiveButtonTextId";
    private static final String ARG_NEGATIVE_BUTTON_TEXT_ID = "negativeButtonTextId";
    private static final String ARG_TEXT_INPUT_TYPE = "textInputType";

    /**
     * Holds the typed text across recreation.
     */
    private static final String STATE_EDIT_TEXT = "editText";

    /**
     * Assigned only in onCreateDialog, so it reads 0 before the dialog is created.
     */
    private int mUsageCode;
    private EditText mEditText;

    /**
     * Creates an INSTANCE with the content.
     *
     * @param title The title.
     * @param message The message.
     * @param positiveButtonText The positive button text.
     * @param negativeButtonText The negative button text.
     * @return an INSTANCE.
     */
    public static FSInputDialogFragment newInstance(String title, String message,
            String positiveButtonText,
            String negativeButtonText) {
        // Overloads without a usage code pass -1, and those without an input type pass
        // TYPE_CLASS_TEXT.
        return newInstance(new Bundle(), -1, title, message, positiveButtonText,
                negativeButtonText, InputType.TYPE_CLASS_TEXT);
    }

    /**
     * Creates an INSTANCE with the content and usage code.
     *
     * @param usage_code The USAGE code.
     * @param title The title.
     * @param message The message.
     * @param positiveButtonText The positive button text.
     * @param negativeButtonText The negative button text.
     * @return an INSTANCE.
     */
    public static FSInputDialogFragment newInstance(int usage_code, String title, String message,
            String positiveButtonText,
            String negativeButtonText, int text_input_type) {
        return newInstance(new Bundle(), usage_code, title, message, positiveButtonText,
                negativeButtonText, text_input_type);
    }

    /**
     * Creates an INSTANCE with the content, usage code and complement attributes.
     *
     * @param complement The bundle to complement attributes.
     * @param usage_code The USAGE code.
     * @param title The title.
     * @param message The message.
     * @param positiveButtonText The positive button text.
     * @param negativeButtonText The negative button text.
     * @return an INSTANCE.
     */
    public static FSInputDialogFragment newInstance(Bundle complement, int usage_code, String title,
            String message,
            String positiveButtonText,
            String negativeButtonText, int text_input_type) {
        // The complement bundle itself becomes the arguments. Keys the caller put in it stay
        // readable through getArguments, and any with the same names as these are overwritten. The
        // id keys are set to -1 so that onCreateDialog uses the strings.
        FSInputDialogFragment instance = new FSInputDialogFragment();
        complement.putInt(ARG_USAGE_CODE, usage_code);
        complement.putString(ARG_TITLE, title);
        complement.putString(ARG_MESSAGE, message);
        complement.putString(ARG_POSITIVE_BUTTON_TEXT, positiveButtonText);
        complement.putString(ARG_NEGATIVE_BUTTON_TEXT, negativeButtonText);
        complement.putInt(ARG_TITLE_ID, -1);
        complement.putInt(ARG_MESSAGE_ID, -1);
        complement.putInt(ARG_POSITIVE_BUTTON_TEXT_ID, -1);
        complement.putInt(ARG_NEGATIVE_BUTTON_TEXT_ID, -1);
        complement.putInt(ARG_TEXT_INPUT_TYPE, text_input_type);

        instance.setArguments(complement);
        return instance;
    }

    /**
     * Creates an INSTANCE with the content (based on resource id).
     *
     * @param title The title.
     * @param message The message.
     * @param positiveButtonText The positive button text.
     * @param negativeButtonText The negative button text.
     * @return an INSTANCE.
     */
    public static FSInputDialogFragment newInstance(int title, int message,
            int positiveButtonText,
            int negativeButtonText) {
        return newInstance(new Bundle(), -1, title, message, positiveButtonText, negativeButtonText,
                InputType.TYPE_CLASS_TEXT);
    }

    /**
     * Creates an INSTANCE with the content (based on resource id).
     *
     * @param usage_code The usage code.
     * @param title The title.
     * @param message The message.
     * @param positiveButtonText The positive button text.
     * @param negativeButtonText The negative button text.
     * @return an INSTANCE.
     */
    public static FSInputDialogFragment newInstance(int usage_code, int title, int message,
            int positiveButtonText, int negativeButtonText) {
        return newInstance(new Bundle(), usage_code, title, message, positiveButtonText,
                negativeButtonText, InputType.TYPE_CLASS_TEXT);
    }

    /**
     * Creates an INSTANCE with the content(based on resource id) and complement attributes.
     *
     * @param complement The bundle to complement attributes.
     * @param usage_code The USAGE code.
     * @param title The title.
     * @param message The message.
     * @param positiveButtonText The positive button text.
     * @param negativeButtonText The negative button text.
     * @return an INSTANCE.
     */
    public static FSInputDialogFragment newInstance(Bundle complement, int usage_code, int title,
            int message,
            int positiveButtonText, int negativeButtonText, int text_input_type) {
        // Mirror of the string factory: the strings are stored as null so that onCreateDialog
        // falls back to the ids.
        FSInputDialogFragment instance = new FSInputDialogFragment();
        complement.putInt(ARG_USAGE_CODE, usage_code);
        complement.putString(ARG_TITLE, null);
        complement.putString(ARG_MESSAGE, null);
        complement.putString(ARG_POSITIVE_BUTTON_TEXT, null);
        complement.putString(ARG_NEGATIVE_BUTTON_TEXT, null);
        complement.putInt(ARG_TITLE_ID, title);
        complement.putInt(ARG_MESSAGE_ID, message);
        complement.putInt(ARG_POSITIVE_BUTTON_TEXT_ID, positiveButtonText);
        complement.putInt(ARG_NEGATIVE_BUTTON_TEXT_ID, negativeButtonText);
        complement.putInt(ARG_TEXT_INPUT_TYPE, text_input_type);

        instance.setArguments(complement);
        return instance;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        // The -1 checks below rely on every key having been written by a factory; a missing id key
        // reads as 0, not -1.
        mUsageCode = args.getInt(ARG_USAGE_CODE);
        String title = args.getString(ARG_TITLE);
        String message = args.getString(ARG_MESSAGE);
        String positive = args.getString(ARG_POSITIVE_BUTTON_TEXT);
        String negative = args.getString(ARG_NEGATIVE_BUTTON_TEXT);
        int titleId = args.getInt(ARG_TITLE_ID);
        int messageId = args.getInt(ARG_MESSAGE_ID);
        int positiveId = args.getInt(ARG_POSITIVE_BUTTON_TEXT_ID);
        int negativeId = args.getInt(ARG_NEGATIVE_BUTTON_TEXT_ID);
        int inputType = args.getInt(ARG_TEXT_INPUT_TYPE);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // A string takes precedence over an id. With neither set, the title or message is left
        // out.
        if (title != null) {
            builder.setTitle(title);
        } else if (titleId != -1) {
            builder.setTitle(titleId);
        }
        if (message != null) {
            builder.setMessage(message);
        } else if (messageId != -1) {
            builder.setMessage(messageId);
        }
        // A button is added only when its text is given either as a string or as an id.
        if (positive != null || positiveId != -1) {
            builder.setPositiveButton(
                    positive != null ? positive : getActivity().getString(positiveId),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // mEditText is assigned below, before the dialog can be shown, so it
                            // is set by the time a button is clicked.
                            Fragment f = getTargetFragment();
                            if (f != null && f instanceof FSInputDialogFragment.Listener) {
                                ((FSInputDialogFragment.Listener) f).onInputDialogPositiveClick(
                                        FSInputDialogFragment.this, mEditText.getText().toString());
                            } else if (getActivity() instanceof FSInputDialogFragment.Listener) {
                                ((FSInputDialogFragment.Listener) getActivity())
                                        .onInputDialogPositiveClick(
                                                FSInputDialogFragment.this,
                                                mEditText.getText().toString());
                            }
                        }
                    });
        }
        if (negative != null || negativeId != -1) {
            builder.setNegativeButton(
                    negative != null ? negative : getActivity().getString(negativeId),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Fragment f = getTargetFragment();
                            if (f != null && f instanceof FSInputDialogFragment.Listener) {
                                ((FSInputDialogFragment.Listener) f)
                                        .onInputDialogNegativeClick(FSInputDialogFragment.this);
                            } else if (getActivity() instanceof FSInputDialogFragment.Listener) {
                                ((FSInputDialogFragment.Listener) getActivity())
                                        .onInputDialogNegativeClick(FSInputDialogFragment.this);
                            }
                        }
                    });
        }

        mEditText = new EditText(getActivity());
        mEditText.setInputType(inputType);
        // Restores the text typed before recreation; on first creation the field starts empty.
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_EDIT_TEXT)) {
            mEditText.setText(savedInstanceState.getString(STATE_EDIT_TEXT));
        }
        builder.setView(mEditText);

        // Back presses and outside touches do not dismiss the dialog, so a button is the only way
        // to close it. With no button configured, the user cannot close it at all.
        setCancelable(false);
        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Read back in onCreateDialog after recreation.
        outState.putString(STATE_EDIT_TEXT, mEditText.getText().toString());
    }

    @Override
    public final int getUsageCode() {
        return mUsageCode;
    }
}
