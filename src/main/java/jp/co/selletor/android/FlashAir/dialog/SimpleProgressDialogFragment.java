/*
 * Shows a spinner progress dialog built from arguments that the newInstance factories store in a
 * Bundle, with an optional cancel button and an optional timeout. The timeout runs as a
 * CountDownTimer started in onResume and cancelled in onPause. Both the timeout and the cancel go
 * to the target fragment if it implements Listener, otherwise to the activity if it does. Back
 * press cannot close the dialog, so it stays until a button, a listener or another caller
 * dismisses it.
 */
package jp.co.selletor.android.FlashAir.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

public class SimpleProgressDialogFragment extends DialogFragment {

    /**
     * Nothing in this class dismisses the dialog after the timeout callback, so the receiver must
     * close it itself.
     */
    public interface Listener {

        void onSimpleProgressDialogTimeout(SimpleProgressDialogFragment dialogFragment);

        void onSimpleProgressDialogCancel(SimpleProgressDialogFragment dialogFragment);
    }

    private static final String ARG_USAGE_CODE = "usageCode";
    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_CANCEL_BUTTON_TEXT = "cancelButtonText";
    private static final String ARG_TITLE_ID = "titleId";
    private static final String ARG_MESSAGE_ID = "messageId";
    private static final String ARG_CANCEL_BUTTON_TEXT_ID = "cancelButtonTextId";
    private static final String ARG_TIMEOUT = "timeout";

    /**
     * Read from the arguments in onCreateDialog; 0 before that.
     */
    private int mUsageCode;
    /**
     * Non-null only from onResume with a positive timeout until onPause or a cancel press.
     */
    private CountDownTimer mTimer;

    /**
     * Resource-id variant: string keys are stored as null so the ids decide. A timeout of 0 or
     * less leaves out the timer, and a cancel id of -1 leaves out the button.
     */
    public static SimpleProgressDialogFragment newInstance(int usageCode, int titleId, int messageId,
                                                           long timeout, int cancelButtonTextId) {
        SimpleProgressDialogFragment fragment = new SimpleProgressDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_USAGE_CODE, usageCode);
        args.putString(ARG_TITLE, null);
        args.putString(ARG_MESSAGE, null);
        args.putString(ARG_CANCEL_BUTTON_TEXT, null);
        args.putInt(ARG_TITLE_ID, titleId);
        args.putInt(ARG_MESSAGE_ID, messageId);
        args.putInt(ARG_CANCEL_BUTTON_TEXT_ID, cancelButtonTextId);
        args.putLong(ARG_TIMEOUT, timeout);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * No usage code, no timeout and no cancel button, so the dialog stays until it is dismissed
     * from outside.
     */
    public static SimpleProgressDialogFragment newInstance(int titleId, int messageId) {
    		return newInstance(-1, titleId, messageId, -1, -1);
    }

    public static SimpleProgressDialogFragment newInstance(int usageCode, int titleId, int messageId, long timeout) {
	    return newInstance(usageCode, titleId, messageId, timeout, -1);
    }

    /**
     * String variant: ids are stored as -1 so the strings decide, and a null cancelButtonText
     * gives no cancel button.
     */
    public static SimpleProgressDialogFragment newInstance(int usageCode, String title, String message,
                                                           long timeout, String cancelButtonText) {
        SimpleProgressDialogFragment fragment = new SimpleProgressDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_USAGE_CODE, usageCode);
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        args.putString(ARG_CANCEL_BUTTON_TEXT, cancelButtonText);
        args.putInt(ARG_TITLE_ID, -1);
        args.putInt(ARG_MESSAGE_ID, -1);
        args.putInt(ARG_CANCEL_BUTTON_TEXT_ID, -1);
        args.putLong(ARG_TIMEOUT, timeout);
        fragment.setArguments(args);
        return fragment;
    }

    public static SimpleProgressDialogFragment newInstance(String title, String message) {
        return newInstance(-1, title, message, -1, null);
    }

    public static SimpleProgressDialogFragment newInstance(int usageCode, String title, String message,
                                                           long timeout) {
        return newInstance(usageCode, title, message, timeout, null);
    }

    public final int getUsageCode() {
        return mUsageCode;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        mUsageCode              = args.getInt(ARG_USAGE_CODE);
        String title            = args.getString(ARG_TITLE);
        String message          = args.getString(ARG_MESSAGE);
        String cancelButtonText = args.getString(ARG_CANCEL_BUTTON_TEXT);
        int titleId             = args.getInt(ARG_TITLE_ID, -1);
        int messageId           = args.getInt(ARG_MESSAGE_ID, -1);
        int cancelButtonTextId  = args.getInt(ARG_CANCEL_BUTTON_TEXT_ID, -1);

        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Literal text wins over a resource id, and with neither that part is left empty.
        if (null != title) {
            dialog.setTitle(title);
        }
        else if (-1 != titleId) {
            dialog.setTitle(getActivity().getString(titleId));
        }
        if (null != message) {
            dialog.setMessage(message);
        }
        else if (-1 != messageId) {
            dialog.setMessage(getActivity().getString(messageId));
        }
        if (null != cancelButtonText || -1 != cancelButtonTextId) {
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, (null != cancelButtonText) ? cancelButtonText :
                            getActivity().getString(cancelButtonTextId),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Stopping the timer first keeps a cancelled dialog from also
                            // reporting a timeout.
                            if (null != mTimer) {
                                mTimer.cancel();
                                mTimer = null;
                            }
                            Fragment fragment = getTargetFragment();
                            if (null != fragment && fragment instanceof Listener) {
                                ((Listener) fragment).onSimpleProgressDialogCancel(SimpleProgressDialogFragment.this);
                            }
                            else if (getActivity() instanceof Listener) {
                                ((Listener) getActivity()).onSimpleProgressDialogCancel(SimpleProgressDialogFragment.this);
                            }
                        }
                    });
        }
        // Back press and touches outside cannot close it; only the cancel button, if present, or a
        // dismiss from outside can.
        setCancelable(false);
        return dialog;
    }

	@Override
    public void onPause() {
		super.onPause();
        // Cancelling here means a paused screen never gets a timeout callback.
        if (null != mTimer) {
        	mTimer.cancel();
        	mTimer = null;
        }
	}

	@Override
    public void onResume() {
		super.onResume();
        // The full timeout restarts on every resume. With 10000 ms, pausing after 6000 ms and then
        // resuming waits a fresh 10000 ms, not the remaining 4000 ms.
        long timeout = getArguments().getLong(ARG_TIMEOUT);
        if (timeout > 0) {
            // The interval equals the timeout, so onFinish is the only callback that does any
            // work.
            mTimer = new CountDownTimer(timeout, timeout) {
                @Override
            	public void onTick(long millisUntilFinished) {}
                @Override
            	public void onFinish() {
                    Fragment fragment = getTargetFragment();
                    if (null != fragment && fragment instanceof Listener) {
                        ((Listener) fragment).onSimpleProgressDialogTimeout(SimpleProgressDialogFragment.this);
                    }
                    else if (getActivity() instanceof Listener) {
                        ((Listener) getActivity()).onSimpleProgressDialogTimeout(SimpleProgressDialogFragment.this);
	                }
                }
            }.start();
        }
	}
}
