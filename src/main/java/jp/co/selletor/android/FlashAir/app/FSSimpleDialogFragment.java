/*
 * Builds a simple alert dialog whose title, message and up to two buttons come either from literal
 * strings or from resource ids. The static factories store these values in the fragment's argument
 * Bundle, so the dialog can be rebuilt from the same values when the fragment is re-created.
 * onCreateDialog reads them back, copies the usage code into a field and builds an AlertDialog; a
 * string takes precedence over an id, and -1 marks an id as absent. Button clicks and cancellation
 * go to a Listener, looked up first on the target fragment and then on the hosting activity; if
 * neither implements it, the event is dropped.
 */
package jp.co.selletor.android.FlashAir.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

public class FSSimpleDialogFragment extends DialogFragment implements FSUsageCodeSupport {

// arguments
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

/**
 * インスタンス生成.
 * @param title タイトル
 * @param message 本文
 * @param positiveText ポジティブボタンのテキスト (null の場合、ボタンは表示されない)
 * @param negativeText ネガティブボタンのテキスト (null の場合、ボタンは表示されない)
 * @return 生成されたインスタンス
 */
public static FSSimpleDialogFragment newInstance(String title,
		String message, String positiveText, String negativeText) {
	// Uses usage code -1 and makes the dialog cancelable.
	return newInstance(-1, title, message, positiveText, negativeText, true);
}

/**
 * インスタンス生成.
 * @param usageCode ダイアログの使用目的を特定するコード
 * @param title タイトル
 * @param message 本文
 * @param positiveText ポジティブボタンのテキスト (null の場合、ボタンは表示されない)
 * @param negativeText ネガティブボタンのテキスト (null の場合、ボタンは表示されない)
 * @return 生成されたインスタンス
 */
public static FSSimpleDialogFragment newInstance(int usageCode, String title,
		String message, String positiveText, String negativeText) {
	return newInstance(usageCode, title, message, positiveText, negativeText, true);
}

/**
 * インスタンス生成.
 * @param usageCode ダイアログの使用目的を特定するコード
 * @param title タイトル
 * @param message 本文
 * @param positiveText ポジティブボタンのテキスト (null の場合、ボタンは表示されない)
 * @param negativeText ネガティブボタンのテキスト (null の場合、ボタンは表示されない)
 * @return 生成されたインスタンス
 */
public static FSSimpleDialogFragment newInstance(int usageCode, String title,
		String message, String positiveText, String negativeText, boolean cancelable) {
	// Every id argument is stored as -1, so onCreateDialog uses only the strings; a null string
	// here leaves that part out entirely.
	FSSimpleDialogFragment f = new FSSimpleDialogFragment();
	Bundle args = new Bundle();
	args.putInt(ARG_USAGE_CODE, usageCode);
	args.putString(ARG_TITLE, title);
	args.putString(ARG_MESSAGE, message);
	args.putString(ARG_POSITIVE_BUTTON_TEXT, positiveText);
	args.putString(ARG_NEGATIVE_BUTTON_TEXT, negativeText);
	args.putInt(ARG_TITLE_ID, -1);
	args.putInt(ARG_MESSAGE_ID, -1);
	args.putInt(ARG_POSITIVE_BUTTON_TEXT_ID, -1);
	args.putInt(ARG_NEGATIVE_BUTTON_TEXT_ID, -1);
	args.putBoolean(ARG_CANCELABLE, cancelable);
	f.setArguments(args);
	return f;
}

/**
 * インスタンス生成.
 * @param titleId タイトル
 * @param messageId 本文
 * @param positiveTextId ポジティブボタンのテキスト (-1 の場合、ボタンは表示されない)
 * @param negativeTextId ネガティブボタンのテキスト (-1 の場合、ボタンは表示されない)
 * @return 生成されたインスタンス
 */
public static FSSimpleDialogFragment newInstance(int titleId, int messageId,
		int positiveTextId, int negativeTextId) {
	return newInstance(-1, titleId, messageId, positiveTextId, negativeTextId, true);
}

/**
 * インスタンス生成.
 * @param usageCode ダイアログの使用目的を特定するコード
 * @param titleId タイトル
 * @param messageId 本文
 * @param positiveTextId ポジティブボタンのテキスト (-1 の場合、ボタンは表示されない)
 * @param negativeTextId ネガティブボタンのテキスト (-1 の場合、ボタンは表示されない)
 * @return 生成されたインスタンス
 */
public static FSSimpleDialogFragment newInstance(int usageCode, int titleId, int messageId,
		int positiveTextId, int negativeTextId) {
	return newInstance(usageCode, titleId, messageId, positiveTextId, negativeTextId, true);
}

/**
 * インスタンス生成.
 * @param usageCode ダイアログの使用目的を特定するコード
 * @param titleId タイトル
 * @param messageId 本文
 * @param positiveTextId ポジティブボタンのテキスト (-1 の場合、ボタンは表示されない)
 * @param negativeTextId ネガティブボタンのテキスト (-1 の場合、ボタンは表示されない)
 * @return 生成されたインスタンス
 */
public static FSSimpleDialogFragment newInstance(int usageCode, int titleId, int messageId,
		int positiveTextId, int negativeTextId, boolean cancelable) {
	// Every string argument is stored as null, so onCreateDialog falls through to the ids; an id
	// of -1 leaves that part out.
	FSSimpleDialogFragment f = new FSSimpleDialogFragment();
	Bundle args = new Bundle();
	args.putInt(ARG_USAGE_CODE, usageCode);
	args.putString(ARG_TITLE, null);
	args.putString(ARG_MESSAGE, null);
	args.putString(ARG_POSITIVE_BUTTON_TEXT, null);
	args.putString(ARG_NEGATIVE_BUTTON_TEXT, null);
	args.putInt(ARG_TITLE_ID, titleId);
	args.putInt(ARG_MESSAGE_ID, messageId);
	args.putInt(ARG_POSITIVE_BUTTON_TEXT_ID, positiveTextId);
	args.putInt(ARG_NEGATIVE_BUTTON_TEXT_ID, negativeTextId);
	args.putBoolean(ARG_CANCELABLE, cancelable);
	f.setArguments(args);
	return f;
}

/**
 * 利用コードを返す.
 * @return このオブジェクトに設定された利用コード
 */
@Override
public final int getUsageCode() {
	// Returns 0 until onCreateDialog has copied the code from the arguments, so callers should
	// read it from listener callbacks rather than right after newInstance.
	return mUsageCode;
}

@Override
public Dialog onCreateDialog(Bundle savedInstanceState) {
	Bundle args = getArguments();
	// The code is cached here because the click and cancel callbacks hand this fragment to the
	// listener, which reads it through getUsageCode.
	mUsageCode = args.getInt(ARG_USAGE_CODE);
	String title = args.getString(ARG_TITLE);
	String message = args.getString(ARG_MESSAGE);
	String positiveButtonText = args.getString(ARG_POSITIVE_BUTTON_TEXT);
	String negativeButtonText = args.getString(ARG_NEGATIVE_BUTTON_TEXT);
	int titleId = args.getInt(ARG_TITLE_ID);
	int messageId = args.getInt(ARG_MESSAGE_ID);
	int positiveButtonTextId = args.getInt(ARG_POSITIVE_BUTTON_TEXT_ID);
	int negativeButtonTextId = args.getInt(ARG_NEGATIVE_BUTTON_TEXT_ID);
	boolean cancelable = args.getBoolean(ARG_CANCELABLE);

	AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
	// With title "Error" and titleId 5, the string is shown; with a null title and titleId -1, no
	// title is set.
	if (title != null)
		b.setTitle(title);
	else if (titleId != -1)
		b.setTitle(titleId);
	if (message != null)
		b.setMessage(message);
	else if (messageId != -1)
		b.setMessage(messageId);

	// A button is added only if a string or a valid id is present. For example, positiveText "OK"
	// with id -1 shows "OK", while null with -1 shows no positive button.
	if (positiveButtonText != null || positiveButtonTextId != -1) {
		// The id is resolved only when the string is null, so getString never receives -1 here.
		b.setPositiveButton(positiveButtonText != null ? positiveButtonText : getActivity().getString(positiveButtonTextId),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The target fragment takes priority over the activity, so a dialog opened
						// from a fragment reports to that fragment even when the activity also
						// implements Listener.
						Fragment f = getTargetFragment();
						if (f != null && f instanceof Listener) {
							((Listener) f).onSimpleDialogPositiveClick(FSSimpleDialogFragment.this);
						} else if (getActivity() instanceof Listener) {
							((Listener) getActivity()).onSimpleDialogPositiveClick(FSSimpleDialogFragment.this);
						}
					}
				});
	}

	if (negativeButtonText != null || negativeButtonTextId != -1) {
		b.setNegativeButton(negativeButtonText != null ? negativeButtonText : getActivity().getString(negativeButtonTextId),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Fragment f = getTargetFragment();
						if (f != null && f instanceof Listener) {
							((Listener) f).onSimpleDialogNegativeClick(FSSimpleDialogFragment.this);
						} else if (getActivity() instanceof Listener) {
							((Listener) getActivity()).onSimpleDialogNegativeClick(FSSimpleDialogFragment.this);
						}
					}
				});
	}

	// Applied on the fragment rather than the dialog, so back-key and outside-touch cancellation
	// follow this flag; when it is false, onCancel is not triggered that way.
	setCancelable(cancelable);
	return b.create();
}

@Override
public void onCancel(DialogInterface dialog) {
	// Runs when the dialog is cancelled, for example by the back key, not when a button is
	// pressed, so a listener gets either a click callback or a cancel callback for one dismissal.
	super.onCancel(dialog);
	Fragment f = getTargetFragment();
	if (f != null && f instanceof Listener) {
		((Listener) f).onSimpleDialogCancel(FSSimpleDialogFragment.this);
	} else if (getActivity() instanceof Listener) {
		((Listener) getActivity()).onSimpleDialogCancel(FSSimpleDialogFragment.this);
	}
}

/**
 * Implementers must handle all three events; they receive this fragment so they can read its usage
 * code.
 */
public static interface Listener {
	public void onSimpleDialogNegativeClick(FSSimpleDialogFragment dialog);
	public void onSimpleDialogPositiveClick(FSSimpleDialogFragment dialog);
	public void onSimpleDialogCancel(FSSimpleDialogFragment dialog);
}

/**
 * Set only in onCreateDialog and read through getUsageCode.
 */
private int mUsageCode;
}
