/*
 * Wraps a non-cancelable ProgressDialog shown while a Wi-Fi scan runs, with a message chosen by
 * scan type and an optional cancel button. The caller constructs it, may register a listener, and
 * then calls showDialog and dismissDialog around the scan. The cancel button reports to whichever
 * listener is set at the moment it is pressed.
 */
package jp.co.selletor.android.FlashAir.dialog;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import jp.co.selletor.android.FlashAir.R;
import jp.co.selletor.android.FlashAir.manager.EnumDefinition;

public class ScanningWifiDialog {

    private static final String TAG = ScanningWifiDialog.class.getSimpleName();
    private final Activity mActivity;
    private final ProgressDialog mDialog;
    private ScanningDialogListener mListener;

    public ScanningWifiDialog(Activity activity, EnumDefinition.ScanningType type, boolean hasCancelButton) {
        mActivity = activity;
        mDialog = new ProgressDialog(mActivity);
        mDialog.setTitle(mActivity.getResources().getString(R.string.net_FA_scanning_title));
        setMessage(type);
        mDialog.setCancelable(false);
        // The listener is read when the button is pressed, so setListener may be called after
        // construction; with no listener the press only closes the dialog.
        if (hasCancelButton) {
            mDialog.setButton(DialogInterface.BUTTON_NEGATIVE, mActivity.getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (null != mListener) {
                        mListener.onScanningDialogCancel();
                    }
                }});
        }
    }

    public void setListener(ScanningDialogListener listener) {
        mListener = listener;
    }

    /**
     * Show is skipped while the activity is finishing, and any exception from show is swallowed,
     * so a failed show leaves the dialog hidden without notice.
     */
    public void showDialog() {
        if (mActivity != null && !mActivity.isFinishing() && mDialog != null) {

            try {
                mDialog.show();
            } catch (final Exception e) {
            }
        }
    }

    public void dismissDialog() {
        if (mActivity != null && !mActivity.isFinishing() && mDialog != null) {
            try {
                if (mDialog.isShowing()) {
                    mDialog.dismiss();
                }
            } catch (final Exception e) {
            }
        }
    }

    public boolean isDialogShowing() {
        if (mDialog != null
                && mDialog.isShowing()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * INTERNET picks net_AP_scanning_msg; every other type, null included, picks
     * net_FA_scanning_msg.
     */
    public void setMessage(EnumDefinition.ScanningType type){
        int resId;
        if (type == EnumDefinition.ScanningType.INTERNET){
            resId = R.string.net_AP_scanning_msg;
        } else {
            resId = R.string.net_FA_scanning_msg;
        }
        if (mDialog != null && mActivity != null){
            mDialog.setMessage(mActivity.getResources().getString(resId));
        }
    }

    public interface ScanningDialogListener {
        void onScanningDialogCancel();
    }

}
