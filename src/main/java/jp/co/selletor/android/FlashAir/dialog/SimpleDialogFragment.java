/*
 * Builds an AlertDialog from arguments that the newInstance factories store in a Bundle, so the
 * text, buttons and cancelable flag survive fragment recreation. onCreateDialog reads the Bundle
 * back and prefers literal strings over resource ids. Button presses and cancels go to the target
 * fragment if it implements Listener, otherwise to the hosting activity if it does, otherwise
 * nowhere. A usage code stored with the arguments lets one listener tell several dialogs apart
 * through getUsageCode.
 */
package jp.co.selletor.android.FlashAir.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

public class SimpleDialogFragment extends DialogFragment {

    /**
     * Each callback receives the dialog itself, so the receiver can read getUsageCode to see which
     * dialog fired.
     */
    public interface Listener {

        void onSimpleDialogPositiveClick(SimpleDialogFragment dialogFragment);

        void onSimpleDialogNegativeClick(SimpleDialogFragment dialogFragment);

        void onSimpleDialogCancel(SimpleDialogFragment dialogFragment);
    }

    /**
     * Text keys and the matching _ID keys are alternatives for the same part; onCreateDialog
     * treats a null string or an id of -1 as absent.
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
    private static final String ARG_CANCELABLE = "cancelable";
    private static final String ARG_CUSTOM_LAYOUT = "customLayout";

    /**
     * Filled from the arguments in onCreateDialog, so getUsageCode returns 0, the field default,
     * until then. A factory without a usage code leads to -1.
     */
    private int mUsageCode;

    /**
     * Only this factory stores a custom layout. It becomes the title view only when there is
     * neither a title string nor a titleId, so pass -1 as titleId to use it.
     */
    public static SimpleDialogFragment newInstance(int usageCode, int titleId, int customLayout, int messageId,
                                                   int positiveButtonTextId, int negativeButtonTextId,
                                                   boolean cancelable) {
        SimpleDialogFragment fragment = new SimpleDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_USAGE_CODE, usageCode);
        args.putInt(ARG_TITLE_ID, titleId);
        args.putInt(ARG_MESSAGE_ID, messageId);
        args.putInt(ARG_POSITIVE_BUTTON_TEXT_ID, positiveButtonTextId);
        args.putInt(ARG_NEGATIVE_BUTTON_TEXT_ID, negativeButtonTextId);
        args.putBoolean(ARG_CANCELABLE, cancelable);
        args.putInt(ARG_CUSTOM_LAYOUT, customLayout);
        fragment.setArguments(args);
        return fragment;
    }

   /**
    * No custom layout is stored here, so onCreateDialog reads -1 and uses none; the string keys
    * are absent and read as null.
    */
   public static SimpleDialogFragment newInstance(int usageCode, int titleId, int messageId,
                                                   int positiveButtonTextId, int negativeButtonTextId,
                                                   boolean cancelable) {
        SimpleDialogFragment fragment = new SimpleDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_USAGE_CODE, usageCode);
        args.putInt(ARG_TITLE_ID, titleId);
        args.putInt(ARG_MESSAGE_ID, messageId);
        args.putInt(ARG_POSITIVE_BUTTON_TEXT_ID, positiveButtonTextId);
        args.putInt(ARG_NEGATIVE_BUTTON_TEXT_ID, negativeButtonTextId);
        args.putBoolean(ARG_CANCELABLE, cancelable);
        fragment.setArguments(args);
        return fragment;
    }

   /**
    * Supplies the defaults: usage code -1 and cancelable true.
    */
   public static SimpleDialogFragment newInstance(int titleId, int messageId,
                                                   int positiveButtonTextId, int negativeButtonTextId) {
     	return newInstance(-1, titleId, messageId, positiveButtonTextId, negativeButtonTextId, true);
   }

   public static SimpleDialogFragment newInstance(int usageCode, int titleId, int messageId,
                                                   int positiveButtonTextId, int negativeButtonTextId) {
     	return newInstance(usageCode, titleId, messageId, positiveButtonTextId, negativeButtonTextId, true);
   }

    /**
     * String variant: the _ID keys are not stored and read as -1, so the given strings decide. A
     * null string leaves that part out; for example, a null negativeButtonText gives a dialog with
     * no negative button.
     */
    public static SimpleDialogFragment newInstance(int usageCode, String title, String message,
                                                   String positiveButtonText, String negativeButtonText,
                                                   boolean cancelable) {
        SimpleDialogFragment fragment = new SimpleDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_USAGE_CODE, usageCode);
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        args.putString(ARG_POSITIVE_BUTTON_TEXT, positiveButtonText);
        args.putString(ARG_NEGATIVE_BUTTON_TEXT, negativeButtonText);
        args.putBoolean(ARG_CANCELABLE, cancelable);
        fragment.setArguments(args);
        return fragment;
    }

    public static SimpleDialogFragment newInstance(String title, String message,
                                                   String positiveButtonText, String negativeButtonText) {
        return newInstance(-1, title, message, positiveButtonText, negativeButtonText, true);
    }

    public static SimpleDialogFragment newInstance(int usageCode, String title, String message,
                                                   String positiveButtonText, String negativeButtonText) {
        return newInstance(usageCode, title, message, positiveButtonText, negativeButtonText, true);
    }

    public final int getUsageCode() {
        return mUsageCode;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // The defaults here cover keys a factory did not store: -1 for ids and usage code, null
        // for strings, false for cancelable.
        mUsageCode = args.getInt(ARG_USAGE_CODE, -1);
        String title = args.getString(ARG_TITLE, null);
        String message = args.getString(ARG_MESSAGE, null);
        String positiveButtonText = args.getString(ARG_POSITIVE_BUTTON_TEXT, null);
        String negativeButtonText = args.getString(ARG_NEGATIVE_BUTTON_TEXT, null);
        int titleId = args.getInt(ARG_TITLE_ID, -1);
        int messageId = args.getInt(ARG_MESSAGE_ID, -1);
        int positiveButtonTextId = args.getInt(ARG_POSITIVE_BUTTON_TEXT_ID, -1);
        int negativeButtonTextId = args.getInt(ARG_NEGATIVE_BUTTON_TEXT_ID, -1);
        boolean cancelable = args.getBoolean(ARG_CANCELABLE, false);
        int customLayout = args.getInt(ARG_CUSTOM_LAYOUT, -1);

        // Title order is string first, then resource id, then the inflated custom layout, which
        // also needs an attached activity.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (null != title) {
            builder.setTitle(title);
        }
        else if (-1 != titleId) {
            builder.setTitle(titleId);
        } else if (-1 != customLayout && null != getActivity()) {
            View layout = getActivity().getLayoutInflater().inflate(customLayout, null);
            builder.setCustomTitle(layout);
        }
        if (null != message) {
            builder.setMessage(message);
        }
        else if (-1 != messageId) {
            builder.setMessage(messageId);
        }
        // A button is added only when its string or its id is present, and the string wins when
        // both are.
        if (null != positiveButtonText || -1 != positiveButtonTextId) {
            builder.setPositiveButton((null != positiveButtonText) ? positiveButtonText :
                            getActivity().getString(positiveButtonTextId),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Checks the target fragment first, then the activity. If neither
                            // implements Listener, the press only closes the dialog.
                            Fragment fragment = getTargetFragment();
                            if (null != fragment && fragment instanceof Listener) {
                                ((Listener) fragment).onSimpleDialogPositiveClick(SimpleDialogFragment.this);
                            }
                            else if (getActivity() instanceof Listener) {
                                ((Listener) getActivity()).onSimpleDialogPositiveClick(SimpleDialogFragment.this);
                            }
                        }
                    });
        }
        if (null != negativeButtonText || -1 != negativeButtonTextId) {
            builder.setNegativeButton((null != negativeButtonText) ? negativeButtonText :
                            getActivity().getString(negativeButtonTextId),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Fragment fragment = getTargetFragment();
                            if (null != fragment && fragment instanceof Listener) {
                                ((Listener) fragment).onSimpleDialogNegativeClick(SimpleDialogFragment.this);
                            }
                            else if (getActivity() instanceof Listener) {
                                ((Listener) getActivity()).onSimpleDialogNegativeClick(SimpleDialogFragment.this);
                            }
                        }
                    });
        }
        // Set on the fragment rather than on the builder, because DialogFragment applies its own
        // cancelable flag to the dialog it shows.
        setCancelable(cancelable);
        return builder.create();
    }

    // The fragment sets itself as the dialog's cancel listener, so a builder listener never runs.
    @Override
    public void onCancel(DialogInterface dialog) {
        // Runs when the dialog is cancelled, for instance by a back press, which
        // setCancelable(false) prevents. Routing follows the same target-fragment-then-activity
        // order as the buttons.
        super.onCancel(dialog);
        Fragment fragment = getTargetFragment();
        if (null != fragment && fragment instanceof Listener) {
            ((Listener)fragment).onSimpleDialogCancel(SimpleDialogFragment.this);
        }
        else if (getActivity() instanceof Listener) {
            ((Listener)getActivity()).onSimpleDialogCancel(SimpleDialogFragment.this);
        }
    }
}
