/*
 * Shows a spinner progress dialog with an optional title, message and a single cancel button,
 * configured through the argument Bundle like the alert dialog fragment. Strings take precedence
 * over resource ids, and -1 means an id is absent. A timeout in milliseconds is also stored;
 * onResume starts a one-shot CountDownTimer when it is positive, and onPause cancels that timer.
 * The cancel button and timer expiry are reported to a Listener on the target fragment, otherwise
 * on the activity. The dialog itself can't be cancelled, so the button is the only way to close
 * it.
 */
package jp.co.selletor.android.FlashAir.app;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

/**
 * シンプルな {@code ProgressDialog}.
 * <p>メッセージを表示するシンプルな ProgressDialog を提供する。
 */
public class FSSimpleProgressDialogFragment extends DialogFragment implements FSUsageCodeSupport {

// arguments
private static final String ARG_USAGE_CODE = "usageCode";
private static final String ARG_TITLE = "title";
private static final String ARG_MESSAGE = "message";
private static final String ARG_CANCEL_BUTTON_TEXT = "cancelButtonText";
private static final String ARG_TITLE_ID = "titleId";
private static final String ARG_MESSAGE_ID = "messageId";
private static final String ARG_CANCEL_BUTTON_TEXT_ID = "cancelButtonTextId";
private static final String ARG_TIMEOUT = "timeout";

/**
 * インスタンス生成.
 * @param title タイトル
 * @param message テキスト
 * @return 生成されたインスタンス
 */
public static FSSimpleProgressDialogFragment newInstance(String title, String message) {
	// Timeout -1 means no timer is ever started, because onResume only acts on values above 0; a
	// null button text means no cancel button.
	return newInstance(-1, title, message, -1, null);
}

/**
 * インスタンス生成.
 * @param usageCode ダイアログの使用目的を特定するコード
 * @param title タイトル
 * @param message テキスト
 * @param timeout 指定した時間をカウントしたらタイムアウトイベント（未設定なら -1 を指定）
 * @return 生成されたインスタンス
 */
public static FSSimpleProgressDialogFragment newInstance(int usageCode, String title, String message, long timeout) {
	return newInstance(usageCode, title, message, timeout, null);
}

/**
 * インスタンス生成.
 * @param usageCode ダイアログの使用目的を特定するコード
 * @param title タイトル
 * @param message テキスト
 * @param timeout 指定した時間をカウントしたらタイムアウトイベント（未設定なら -1 を指定）
 * @param cancelButtonText 処理中止ボタンテキスト (null の場合、ボタンは表示されない)
 * @return 生成されたインスタンス
 */
public static FSSimpleProgressDialogFragment newInstance(int usageCode, String title, String message, long timeout, String cancelButtonText) {
	FSSimpleProgressDialogFragment f = new FSSimpleProgressDialogFragment();
	Bundle args = new Bundle();
	args.putInt(ARG_USAGE_CODE, usageCode);
	args.putString(ARG_TITLE, title);
	args.putString(ARG_MESSAGE, message);
	args.putString(ARG_CANCEL_BUTTON_TEXT, cancelButtonText);
	// Every id is stored as -1 so that onCreateDialog uses the strings alone.
	args.putInt(ARG_TITLE_ID, -1);
	args.putInt(ARG_MESSAGE_ID, -1);
	args.putInt(ARG_CANCEL_BUTTON_TEXT_ID, -1);
	args.putLong(ARG_TIMEOUT, timeout);
	f.setArguments(args);
	return f;
}

/**
 * インスタンス生成.
 * @param titleId タイトル
 * @param messageId テキスト
 * @return 生成されたインスタンス
 */
public static FSSimpleProgressDialogFragment newInstance(int titleId, int messageId) {
	// Passes -1 for both the timeout and the cancel button id, giving no timer and no button.
	return newInstance(-1, titleId, messageId, -1, -1);
}

/**
 * インスタンス生成.
 * @param usageCode ダイアログの使用目的を特定するコード
 * @param titleId タイトル
 * @param messageId テキスト
 * @param timeout 指定した時間をカウントしたらタイムアウトイベント（未設定なら -1 を指定）
 * @return 生成されたインスタンス
 */
public static FSSimpleProgressDialogFragment newInstance(int usageCode, int titleId, int messageId, long timeout) {
	return newInstance(usageCode, titleId, messageId, timeout, -1);
}

/**
 * インスタンス生成.
 * @param usageCode ダイアログの使用目的を特定するコード
 * @param titleId タイトル
 * @param messageId テキスト
 * @param timeout 指定した時間をカウントしたらタイムアウトイベント（未設定なら -1 を指定）
 * @param cancelButtonTextId 処理中止ボタンテキスト (-1 の場合、ボタンは表示されない)
 * @return 生成されたインスタンス
 */
public static FSSimpleProgressDialogFragment newInstance(int usageCode, int titleId, int messageId, long timeout, int cancelButtonTextId) {
	FSSimpleProgressDialogFragment f = new FSSimpleProgressDialogFragment();
	Bundle args = new Bundle();
	args.putInt(ARG_USAGE_CODE, usageCode);
	args.putString(ARG_TITLE, null);
	args.putString(ARG_MESSAGE, null);
	args.putString(ARG_CANCEL_BUTTON_TEXT, null);
	// Strings are stored as null so that onCreateDialog falls through to the ids.
	args.putInt(ARG_TITLE_ID, titleId);
	args.putInt(ARG_MESSAGE_ID, messageId);
	args.putInt(ARG_CANCEL_BUTTON_TEXT_ID, cancelButtonTextId);
	args.putLong(ARG_TIMEOUT, timeout);
	f.setArguments(args);
	return f;
}

/**
 * 利用コードを返す.
 * @return このオブジェクトに設定された利用コード
 */
@Override
public final int getUsageCode() {
	// Returns 0 until onCreateDialog has run and copied the code from the arguments.
	return mUsageCode;
}

@Override
public Dialog onCreateDialog(Bundle savedInstanceState) {
	Bundle args = getArguments();
	mUsageCode = args.getInt(ARG_USAGE_CODE);
	String title = args.getString(ARG_TITLE);
	String message = args.getString(ARG_MESSAGE);
	String cancelButtonText = args.getString(ARG_CANCEL_BUTTON_TEXT);
	int titleId = args.getInt(ARG_TITLE_ID);
	int messageId = args.getInt(ARG_MESSAGE_ID);
	int cancelButtonTextId = args.getInt(ARG_CANCEL_BUTTON_TEXT_ID);

	ProgressDialog dialog = new ProgressDialog(getActivity());
	// A spinner is used because this fragment never reports numeric progress.
	dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

	if (title != null)
		dialog.setTitle(title);
	else if (titleId != -1)
		dialog.setTitle(getActivity().getString(titleId));
	if (message != null)
		dialog.setMessage(message);
	else if (messageId != -1)
		dialog.setMessage(getActivity().getString(messageId));

	// With cancelButtonText "Stop", that text is used; with null text and id -1, no button is
	// added.
	if (cancelButtonText != null || cancelButtonTextId != -1) {
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, cancelButtonText != null ? cancelButtonText : getActivity().getString(cancelButtonTextId),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// タイムアウト未設定の場合はタイマーがない
						if (mTimer != null) {
							// Stops the countdown so that no timeout callback can follow a user
							// cancel.
							mTimer.cancel();
							mTimer = null;
						}
						Fragment f = getTargetFragment();
						if (f != null && f instanceof Listener) {
							((Listener) f).onSimpleProgressDialogCancel(FSSimpleProgressDialogFragment.this);
						} else if (getActivity() instanceof Listener) {
							((Listener) getActivity()).onSimpleProgressDialogCancel(FSSimpleProgressDialogFragment.this);
						}
					}
				});
	}

	// The back key and outside touches are ignored, so the cancel button, the timeout handler or
	// the caller must dismiss the dialog.
	setCancelable(false);
	return dialog;
}

@Override
public void onResume() {
	super.onResume();

	// Read again on every resume, so after a pause the full timeout starts over instead of the
	// time that was left.
	long time_cnt = getArguments().getLong(ARG_TIMEOUT);
	// A timeout of 0 or -1 starts no timer, leaving mTimer null.
	if (time_cnt > 0) {
		// The tick interval equals the total, so with 30000 the timer simply fires onFinish once
		// after 30 seconds.
		mTimer = new CountDownTimer(time_cnt, time_cnt) {
			public void onTick(long millisUntilFinished) {
				// nothing.
			}
			// This handler does not dismiss the dialog, so the listener has to close it.
			public void onFinish() {
				// タイムアウトイベントを通知する.
				Fragment f = getTargetFragment();
				if( f != null && f instanceof Listener ) {
					((Listener)f).onSimpleProgressDialogTimeout(FSSimpleProgressDialogFragment.this);
				}else if( getActivity() instanceof Listener ) {
					((Listener)getActivity()).onSimpleProgressDialogTimeout(FSSimpleProgressDialogFragment.this);
				}
			}
		}.start();
	}
}

@Override
public void onPause() {
	super.onPause();

	// Prevents the timeout from firing while the fragment is not in the foreground.
	if (mTimer != null) {
		mTimer.cancel();
		mTimer = null;
	}
}

public static interface Listener {
	void onSimpleProgressDialogCancel(FSSimpleProgressDialogFragment dialog);
	void onSimpleProgressDialogTimeout(FSSimpleProgressDialogFragment dialog);
}

/**
 * Null when no timeout is set, after a cancel and after onPause; the null checks in the button
 * handler rely on this.
 */
private CountDownTimer mTimer;
private int mUsageCode;
}
