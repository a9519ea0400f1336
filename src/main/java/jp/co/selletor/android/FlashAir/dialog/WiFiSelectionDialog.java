package jp.co.selletor.android.FlashAir.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

import jp.co.selletor.android.FlashAir.R;
import jp.co.selletor.android.FlashAir.manager.NetworkManager;

/**
 * WiFi selection dialog
 */
public class WiFiSelectionDialog extends DialogFragment {

	private static final String TAG = WiFiSelectionDialog.class.getSimpleName();

	// Arguments
	public static final String FLASH_AIR_DEVICE_LIST = "flashAirDeviceList";
	public static final String START_FROM_WALK_THROUGH = "startFromWalkThrough";
	public static final String INTERNET_SCANNING = "internetScanning";

	/* Interfaces */

	// WiFiSelectionDialog result handling interface
	public interface WiFiSelectionListener {
		// User chose the FlashAir AP to connect to
		void onWiFiSelected(String ssid, int selectCount, boolean isWifi);
		void onWiFiSelectionRefresh();
		void onWiFiSelectionCancel();
	}

	/* Members */

	private WiFiSelectionListener mListener;
	/**
	 * Kept as a field so the click handler can map the tapped index back to its name.
	 */
	private String[] mFlashAirList;
	private Dialog mDialog;

	/**
	 * Shows the dialog box
	 * @param savedInstanceState Bundle object instance to be reused
	 */
	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		// If savedInstanceState is not null, it means that the dialog should never be used,
		// probably because of configuration change, so dismiss the window to indicate this.
		if(savedInstanceState != null) {
			dismiss();
		}

		ArrayList<String> flashAirList = getArguments().getStringArrayList(FLASH_AIR_DEVICE_LIST);
		boolean startFromWalkthrough = getArguments().getBoolean(START_FROM_WALK_THROUGH);
		boolean isInternetScanning = getArguments().getBoolean(INTERNET_SCANNING);
		int negativeResId = R.string.button_cancel;
		int titleResId;

		if (startFromWalkthrough) {
			// In the walk-through the negative button is relabelled but still reports
			// onWiFiSelectionCancel.
			negativeResId = R.string.button_use_without_connection;
		}
		if(isInternetScanning) {
			titleResId = R.string.net_AP_scan_title;
		} else {
			titleResId = R.string.net_FA_scan_title;
		}

		// A missing list becomes an empty array so the builder always gets a non-null array; a
		// list of "A", "B" gives a two-entry array.
		mFlashAirList = (flashAirList != null) ? flashAirList.toArray(new String[flashAirList.size()]) : new String[0];

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
		dialogBuilder.setTitle(titleResId)
				.setSingleChoiceItems(mFlashAirList, -1, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Dismiss the dialog and let the activity know we are ready
						if(dialog != null) {
							dialog.dismiss();
						}
						if(mListener != null) {
							// True only when scanning for internet, the first entry (index 0) was
							// tapped, and NetworkManager reports that name as a mobile network.
							boolean isWifi = (isInternetScanning && which == 0) &&
									NetworkManager.INSTANCE.isMobileNetwork(mFlashAirList[which]);
							// selectCount receives the tapped position, e.g. 2 for the third
							// entry.
							mListener.onWiFiSelected(mFlashAirList[which], which, isWifi);
						}
					}
				});

		dialogBuilder.setPositiveButton(R.string.net_BTN_refresh, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						if(dialog != null) {
							dialog.dismiss();
						}
						if(mListener != null) {
							mListener.onWiFiSelectionRefresh();
						}
					}
				});

		dialogBuilder.setNegativeButton(negativeResId, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// On cancel, dismiss the dialog and let the activity know
						if(dialog != null) {
							dialog.dismiss();
						}
						if(mListener != null) {
							mListener.onWiFiSelectionCancel();
						}
					}
				});

		mDialog = dialogBuilder.create();
		// Outside taps do not close the dialog; closing by touch goes through one of the buttons.
		mDialog.setCanceledOnTouchOutside(false);
		return mDialog;
	}

	/**
	 * Returns whether the dialog is currently shown
	 */
	public boolean isDialogShowing() {
		// False until onCreateDialog has built the dialog.
		return (mDialog != null && mDialog.isShowing());
	}

	/**
	 * Sets the listener for this dialog
	 *
	 * @param listener Listener
	 */
	public void setListener(final WiFiSelectionListener listener) {
		mListener = listener;
	}
}
