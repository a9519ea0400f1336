/*
 * Builds a non-cancelable alert dialog with an optional title, message, positive and negative
 * buttons and a list of options, all read back from the arguments bundle. One family of
 * newInstance overloads takes literal strings and stores -1 in every resource-id slot; the other
 * takes resource ids and stores null strings. onCreateDialog uses a non-null string first, then an
 * id other than -1, and otherwise leaves that part out. Every click goes to the target fragment if
 * it implements Listener, else to the activity if it does. The stored usage code lets one receiver
 * tell its dialogs apart.
 */
package jp.co.selletor.android.FlashAir.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.widget.ArrayAdapter;

/**
 * 選択肢を表示するダイアログ
 */
public class FSOptionDialogFragment extends DialogFragment
		implements FSUsageCodeSupport {
	private static final String ARG_USAGE_CODE = "usageCode";
	private static final String ARG_TITLE = "title";
	private static final String ARG_MESSAGE = "message";
	private static final String ARG_POSITIVE_BUTTON_TEXT = "positiveButtonText";
	private static final String ARG_NEGATIVE_BUTTON_TEXT = "negativeButtonText";
	private static final String ARG_TITLE_ID = "titleId";
	private static final String ARG_MESSAGE_ID = "messageId";
	private static final String ARG_POSITIVE_BUTTON_TEXT_ID = "positiveButtonTextId";
	private static final String ARG_NEGATIVE_BUTTON_TEXT_ID = "negativeButtonTextId";
	private static final String ARG_OPTIONS = "options";

	/**
	 * Filled only in onCreateDialog, so getUsageCode returns 0 until the dialog has been built.
	 */
	private int mUsageCode;

	/**
	 * リスナークラス
	 * onOptionDialogPositiveClick(), onOptionDialogNegativeClick()は正および負のボタンを
	 * 押下されたときにコールされる。
	 */
	public interface Listener {
		void onOptionDialogPositiveClick(FSOptionDialogFragment dialog);
		void onOptionDialogNegativeClick(FSOptionDialogFragment dialog);
		void onOptionDialogItemClick(FSOptionDialogFragment dialog, int which);
	}

	/**
	 * Overloads without a usage code store -1.
	 */
	public static FSOptionDialogFragment newInstance(
			String title, String message,
			String positiveButtonText, String negativeButtonText, String[] options) {
		return newInstance(new Bundle(), -1, title, message,
				positiveButtonText, negativeButtonText, options);
	}

	public static FSOptionDialogFragment newInstance(
			int usageCode, String title, String message,
			String positiveButtonText, String negativeButtonText, String[] options) {
		return newInstance(new Bundle(), usageCode, title, message,
				positiveButtonText, negativeButtonText, options);
	}

	/**
	 * Writes into the caller's bundle, so any extra entries the caller put there travel with the
	 * arguments, while entries under these keys are overwritten.
	 */
	public static FSOptionDialogFragment newInstance(Bundle args,
			int usageCode, String title, String message,
			String positiveButtonText, String negativeButtonText, String[] options) {
		FSOptionDialogFragment fragment = new FSOptionDialogFragment();
		args.putInt(ARG_USAGE_CODE, usageCode);
		args.putString(ARG_TITLE, title);
		args.putString(ARG_MESSAGE, message);
		args.putString(ARG_POSITIVE_BUTTON_TEXT, positiveButtonText);
		args.putString(ARG_NEGATIVE_BUTTON_TEXT, negativeButtonText);
		args.putInt(ARG_TITLE_ID, -1);
		args.putInt(ARG_MESSAGE_ID, -1);
		args.putInt(ARG_POSITIVE_BUTTON_TEXT_ID, -1);
		args.putInt(ARG_NEGATIVE_BUTTON_TEXT_ID, -1);
		args.putStringArray(ARG_OPTIONS, options);
		fragment.setArguments(args);

		return fragment;
	}

	public static FSOptionDialogFragment newInstance(
			int titleId, int messageId,
			int positiveButtonTextId, int negativeButtonTextId, String[] options) {
		return newInstance(new Bundle(), -1,
				titleId, messageId, positiveButtonTextId, negativeButtonTextId, options);
	}

	public static FSOptionDialogFragment newInstance(
			int usageCode, int titleId, int messageId,
			int positiveButtonTextId, int negativeButtonTextId, String[] options) {
		return newInstance(new Bundle(), usageCode, titleId, messageId,
				positiveButtonTextId, negativeButtonTextId, options);
	}

	/**
	 * Nulls the string slots so that onCreateDialog falls through to the resource ids.
	 */
	public static FSOptionDialogFragment newInstance(Bundle args,
			int usageCode, int titleId, int messageId,
			int positiveButtonTextId, int negativeButtonTextId, String[] options) {
		FSOptionDialogFragment fragment = new FSOptionDialogFragment();
		args.putInt(ARG_USAGE_CODE, usageCode);
		args.putString(ARG_TITLE, null);
		args.putString(ARG_MESSAGE, null);
		args.putString(ARG_POSITIVE_BUTTON_TEXT, null);
		args.putString(ARG_NEGATIVE_BUTTON_TEXT, null);
		args.putInt(ARG_TITLE_ID, titleId);
		args.putInt(ARG_MESSAGE_ID, messageId);
		args.putInt(ARG_POSITIVE_BUTTON_TEXT_ID, positiveButtonTextId);
		args.putInt(ARG_NEGATIVE_BUTTON_TEXT_ID, negativeButtonTextId);
		args.putStringArray(ARG_OPTIONS, options);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		// Everything is read from the arguments, not from savedInstanceState, so the dialog
		// rebuilds the same way after recreation.
		mUsageCode = args.getInt(ARG_USAGE_CODE);
		String title = args.getString(ARG_TITLE);
		String message = args.getString(ARG_MESSAGE);
		String positiveButtonText = args.getString(ARG_POSITIVE_BUTTON_TEXT);
		String negativeButtonText = args.getString(ARG_NEGATIVE_BUTTON_TEXT);
		int titleId = args.getInt(ARG_TITLE_ID);
		int messageId = args.getInt(ARG_MESSAGE_ID);
		int positiveButtonTextId = args.getInt(ARG_POSITIVE_BUTTON_TEXT_ID);
		int negativeButtonTextId = args.getInt(ARG_NEGATIVE_BUTTON_TEXT_ID);
		String[] options = args.getStringArray(ARG_OPTIONS);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// 文言設定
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

		// ボタン設定
		if (positiveButtonText != null || positiveButtonTextId != -1) {
			builder.setPositiveButton(
					positiveButtonText != null ? positiveButtonText : getActivity().getString(positiveButtonTextId),
					new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialog, int which) {
		          // The target fragment is asked first and the activity second; if neither
		          // implements Listener the click is dropped.
		          Fragment fragment = getTargetFragment();
		          if (fragment != null && fragment instanceof Listener) {
		            ((Listener) fragment).onOptionDialogPositiveClick(FSOptionDialogFragment.this);
		          } else if (getActivity() instanceof Listener) {
		            ((Listener) getActivity()).onOptionDialogPositiveClick(FSOptionDialogFragment.this);
		          }
		        }
					});
		}

		if (negativeButtonText != null || negativeButtonTextId != -1) {
			builder.setNegativeButton(
					negativeButtonText != null ? negativeButtonText : getActivity().getString(negativeButtonTextId),
					new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialog, int which) {
							Fragment fragment = getTargetFragment();
		          if (fragment != null && fragment instanceof Listener) {
		            ((Listener) fragment).onOptionDialogNegativeClick(FSOptionDialogFragment.this);
		          } else if (getActivity() instanceof Listener) {
		            ((Listener) getActivity()).onOptionDialogNegativeClick(FSOptionDialogFragment.this);
		          }
		        }
		      });
		}

		// Options are shown as single-choice rows, and which is the tapped row's index; with
		// options {"A", "B"}, tapping B reports 1, and getOptions() maps it back to the text.
		builder.setAdapter(
	      new ArrayAdapter<String>(getActivity(),
	          android.R.layout.simple_list_item_single_choice,
	          options),
			      new DialogInterface.OnClickListener() {
			        @Override
			        public void onClick(DialogInterface dialog, int which) {
	              Fragment fragment = getTargetFragment();
	              if (fragment != null && fragment instanceof Listener) {
	                ((Listener) fragment).onOptionDialogItemClick(FSOptionDialogFragment.this, which);
	              } else if (getActivity() instanceof Listener) {
	                ((Listener) getActivity()).onOptionDialogItemClick(FSOptionDialogFragment.this, which);
	              }
			        }
			      });

		// Back presses and touches outside do not dismiss the dialog.
		setCancelable(false);
		return builder.create();
	}

	/**
	 * Reads from the arguments, so it works as soon as newInstance has returned, even before
	 * onCreateDialog.
	 */
	public final String[] getOptions() {
		return getArguments().getStringArray(ARG_OPTIONS);
	}

	@Override
	public final int getUsageCode() {
		return mUsageCode;
	}
}
