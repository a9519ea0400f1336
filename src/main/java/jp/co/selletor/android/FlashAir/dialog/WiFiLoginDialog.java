/*
 * Builds a password prompt for one network as a DialogFragment. onCreateDialog reads the SSID
 * argument, builds a vertical layout in code with a message, a password field and a show-password
 * checkbox, and wraps it in an AlertDialog. OK passes the SSID and the typed password to the
 * listener given through setListener, and Cancel reports a cancellation. If no listener is set,
 * both buttons only close the dialog. isDialogShowing checks the dialog kept from the most recent
 * onCreateDialog.
 */
package jp.co.selletor.android.FlashAir.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import jp.co.selletor.android.FlashAir.R;
import jp.co.selletor.android.FlashAir.manager.ApplicationSettingManager;
import jp.co.selletor.android.FlashAir.manager.UICommon;

/**
 * WiFi password input dialog
 */
public class WiFiLoginDialog extends DialogFragment {

	private static final String TAG = WiFiLoginDialog.class.getSimpleName();

	// Arguments
	public static final String ARGUMENT_SSID = "SSID";


	/* Interfaces */

	// WiFiLoginDialog result handling interface
	public interface WiFiLoginListener {
		// User decided to proceed with connection
		void onWiFiLoginConnect(String ssid, String password);
		// User cancels WiFi connection
		void onWiFiLoginCancel();
	}

	/* Members */

	private Context mContext;
	private String mSSID;
	/**
	 * May stay null, in which case the button handlers skip their callbacks.
	 */
	private WiFiLoginListener mListener;
	/**
	 * Null until onCreateDialog has run, so isDialogShowing returns false before that.
	 */
	private Dialog mDialog;



	/**
	 * Shows the dialog box
	 *
	 * @param savedInstanceState Bundle object instance to be reused
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mContext = getActivity();
		boolean bFromWalkThrough = false;
		if (mContext != null) {
			// While the walkthrough has not yet been shown, the message is a generic password
			// request instead of the SSID label.
			bFromWalkThrough = !ApplicationSettingManager.isWalkThroughHasBeenShown(mContext);
		}

		// Check the arguments
		mSSID = getArguments().getString(ARGUMENT_SSID);
		// Only an empty SSID triggers dismiss here; a null SSID passes this check.
		if(mSSID != null && mSSID.isEmpty()) {
			dismiss();
		}

		// If savedInstanceState is not null, it means that the dialog should never be used,
		// probably because of configuration change, so dismiss the window to indicate this.
		if (savedInstanceState != null) {
			dismiss();
		}

		// Create the dialog box and hook the event handlers
		final LinearLayout layout = new LinearLayout(mContext);
		layout.setOrientation(LinearLayout.VERTICAL);
		final TextView messageView = new TextView(mContext);
		final CheckBox checkBox = new CheckBox(mContext);
		String strSSID = mContext.getResources().getString(R.string.dlg_wifi_login_SSID);
		if (bFromWalkThrough) {
			messageView.setText(mContext.getResources().getString(R.string.msg_ask_password));
		}
		else {
			// Shows the SSID label resource, a space and the SSID from the arguments.
			messageView.setText(strSSID + " " + mSSID);
		}
		LinearLayout.LayoutParams llpMessageParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		llpMessageParams.setMargins((int)getResources().getDimension(R.dimen.wifi_login_message_margin_left),(int)getResources().getDimension(R.dimen.wifi_login_message_margin_top),
				(int)getResources().getDimension(R.dimen.wifi_login_message_margin_left),(int)getResources().getDimension(R.dimen.wifi_login_message_margin_bottom));
		// Two minimum lines reserve the same height whichever message is shown.
		messageView.setMinLines(2);
		messageView.setLayoutParams(llpMessageParams);
		messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		messageView.setTextColor(Color.BLACK);

		final EditText inputPassword = new EditText(mContext);
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		llp.setMargins(0, 0, 0, (int)getResources().getDimension(R.dimen.dialog_margin_bottom));
		// The field starts as masked password text; the checkbox listener swaps this input type.
		inputPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		checkBox.setText(R.string.show_password);
		checkBox.setLayoutParams(llp);
		// setLayoutDirection and setTextAlignment exist only from API 17, so the right-to-left
		// adjustment is guarded by the SDK version.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && UICommon.isRTLLayout()) {
			messageView.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
			inputPassword.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
		}
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					inputPassword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
				} else {
					inputPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}
				// After the input type changes, the caret is placed at the end of the existing
				// text.
				inputPassword.setSelection(inputPassword.getText().length());
			}
		});

		layout.addView(messageView);
		layout.addView(inputPassword);
		layout.addView(checkBox);

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mContext);
		dialogBuilder.setTitle(R.string.net_enter_password)
				.setView(layout)
				.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// Hide the keyboard
						String strPassword = inputPassword.getText().toString();
						// Hides the soft keyboard using the password field's window token so it
						// does not stay open after the dialog closes.
						InputMethodManager imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
						if(imm != null) {
							imm.hideSoftInputFromWindow(inputPassword.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
						}

						// Dismiss the dialog and let the activity know we are ready
						if(mListener != null) {
							// The password is passed as typed and may be empty. Here the listener
							// runs before the dialog is dismissed, while Cancel dismisses first.
							mListener.onWiFiLoginConnect(mSSID, strPassword);
						}
						if(dialog != null) {
							dialog.dismiss();
						}
					}
				})
				.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// On cancel, dismiss the dialog and let the activity know
						if(dialog != null) {
							dialog.dismiss();
						}
						if(mListener != null) {
							mListener.onWiFiLoginCancel();
						}
					}
				});

		mDialog = dialogBuilder.create();
		// Touches outside the dialog do not close it, so the result normally comes from the two
		// buttons.
		mDialog.setCanceledOnTouchOutside(false);
		return mDialog;
	}

	/**
	 * Returns whether the dialog is currently shown
	 */
	public boolean isDialogShowing() {
		return mDialog != null && mDialog.isShowing();
	}

	/**
	 * Sets the listener for this dialog
	 */
	public void setListener(WiFiLoginListener listener) {
		mListener = listener;
	}
}
