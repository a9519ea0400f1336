/*
 * Shows an AlertDialog with an optional title and message read from the arguments, and one OK
 * button. The button closes the dialog and then notifies a listener set through setListener. The
 * caller must set an arguments Bundle holding DIALOG_TITLE and DIALOG_MESSAGE before the fragment
 * is shown.
 */
package jp.co.selletor.android.FlashAir.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import jp.co.selletor.android.FlashAir.R;

public class SimpleOKDialog extends DialogFragment {

    // Variable
    public static final String DIALOG_TITLE = "dialogTitle";
    public static final String DIALOG_MESSAGE = "dialogMessage";
    private SimpleDialogListenerInterface mListener;
    private static final String TAG = SimpleOKDialog.class.getSimpleName();

    public interface SimpleDialogListenerInterface{
        void onPositiveButtonClicked();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final String title = getArguments().getString(DIALOG_TITLE);
        final String message = getArguments().getString(DIALOG_MESSAGE);

        // On recreation the dialog dismisses itself, because the listener lives only in a field of
        // the old instance and a restored dialog could not report the click.
        if (null != savedInstanceState) {
	        dismiss();
        }

        // Create Dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Set Title
        if(title != null){
            builder.setTitle(title);
        }

        // Set Positive Button
        builder.setPositiveButton(R.string.button_ok,  new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Dismissed before the listener runs, so the listener sees the dialog already
                // closing.
                if (null != dialog) {
                    try {
                        dialog.dismiss();
                    } catch (final Exception e) {}
                }

                if(mListener != null){
                    mListener.onPositiveButtonClicked();
                }
            }
        });

        // Set Message Text
        if(message != null){
            builder.setMessage(message);
        }

        // Create Dialog
        final Dialog dialog = builder.create();
        // Touches outside are ignored, but the fragment itself stays cancelable, so the back key
        // still closes it without calling the listener.
        dialog.setCanceledOnTouchOutside(false);

        // Return Dialog
        return dialog;
    }

    public void setListener(SimpleDialogListenerInterface listener){
        this.mListener = listener;
    }


}
