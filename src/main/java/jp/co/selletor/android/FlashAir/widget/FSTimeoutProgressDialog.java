package jp.co.selletor.android.FlashAir.widget;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.CountDownTimer;

/**
 * A ProgressDialog that cancels itself mTimeout milliseconds after show.
 */
public class FSTimeoutProgressDialog extends ProgressDialog {

	/**
	 * The timeout is in milliseconds. Set it before show, which reads it only once.
	 */
	private long mTimeout = 0;
	private CountDownTimer mTimer = null;

	public FSTimeoutProgressDialog(Context context) {

		super(context);
	}

	public FSTimeoutProgressDialog(Context context, int theme) {

		super(context, theme);
	}

	public long getTimeout() {
		return mTimeout;
	}
	public void setTimeout(long timeout) {
		mTimeout = timeout;
	}

	@Override
	public void show() {
		// The interval equals the total, so onTick does nothing useful and only onFinish matters.
		// cancel() runs any OnCancelListener and then dismisses. Each call starts a new timer and
		// replaces mTimer.
		mTimer = new CountDownTimer(mTimeout, mTimeout) {
			@Override
			public void onFinish() {
				FSTimeoutProgressDialog.this.cancel();
			}
			@Override
			public void onTick(long millisUntilFinished) {
			}
		}.start();

		super.show();
	}

	/**
	 * タイムアウト付きプログレスダイアログを表示します。
	 * @param context
	 *   ダイアログが所属する Context を指定
	 * @param title
	 *   ダイアログのタイトルを指定
	 * @param message
	 *   ダイアログに表示する文字列を指定
	 * @param timeout
	 *   自動でキャンセルするタイムアウトミリ秒を指定
	 * @return
	 *   表示したダイアログインスタンス
	 */
	public static FSTimeoutProgressDialog show(Context context, CharSequence title,
			CharSequence message, long timeout) {
		// Every overload applies all of its settings before show, so they are in place when the
		// timer starts and the dialog appears.
		FSTimeoutProgressDialog progressDialog = new FSTimeoutProgressDialog(context);
		progressDialog.setTitle(title);
		progressDialog.setMessage(message);
		progressDialog.setTimeout(timeout);
		progressDialog.show();
		return progressDialog;
	}

	/**
	 * タイムアウト付きプログレスダイアログを表示します。
	 * @param context
	 *   ダイアログが所属する Context を指定
	 * @param title
	 *   ダイアログのタイトルを指定
	 * @param message
	 *   ダイアログに表示する文字列を指定
	 * @param timeout
	 *   自動でキャンセルするタイムアウトミリ秒を指定
	 * @param indeterminate
	 *   インジケータ表示を不確定モードにするかどうかを指定
	 * @param cancelable
	 *   ダイアログをキャンセル可能にするかどうかを指定
	 * @return
	 *   表示したダイアログインスタンス
	 */
	public static FSTimeoutProgressDialog show(Context context, CharSequence title,
			CharSequence message, long timeout, boolean indeterminate, boolean cancelable) {
		FSTimeoutProgressDialog progressDialog = new FSTimeoutProgressDialog(context);
		progressDialog.setTitle(title);
		progressDialog.setMessage(message);
		progressDialog.setTimeout(timeout);
		progressDialog.setIndeterminate(indeterminate);
		// Even with cancelable set to false, the timeout still closes the dialog, because the
		// timer calls cancel() directly.
		progressDialog.setCancelable(cancelable);
		progressDialog.show();
		return progressDialog;
	}

	/**
	 * タイムアウト付きプログレスダイアログを表示します。
	 * @param context
	 *   ダイアログが所属する Context を指定
	 * @param title
	 *   ダイアログのタイトルを指定
	 * @param message
	 *   ダイアログに表示する文字列を指定
	 * @param timeout
	 *   自動でキャンセルするタイムアウトミリ秒を指定
	 * @param indeterminate
	 *   インジケータ表示を不確定モードにするかどうかを指定
	 * @param cancelable
	 *   ダイアログをキャンセル可能にするかどうかを指定
	 * @param cancelListener
	 *   ユーザーが提供した不確定進行状況ダイアログに対して
	 *   キャンセルキーを押したどうかを検出するリスナーを指定
	 * @return
	 *   表示したダイアログインスタンス
	 */
	public static FSTimeoutProgressDialog show(Context context, CharSequence title,
			CharSequence message, long timeout, boolean indeterminate, boolean cancelable,
			OnCancelListener cancelListener) {
		FSTimeoutProgressDialog progressDialog = new FSTimeoutProgressDialog(context);
		progressDialog.setTitle(title);
		progressDialog.setMessage(message);
		progressDialog.setTimeout(timeout);
		progressDialog.setIndeterminate(indeterminate);
		progressDialog.setCancelable(cancelable);
		// This listener also fires on timeout, since the timer goes through cancel().
		progressDialog.setOnCancelListener(cancelListener);
		progressDialog.show();
		return progressDialog;
	}

	/**
	 * タイムアウト付きプログレスダイアログを表示します。
	 * @param context
	 *   ダイアログが所属する Context を指定
	 * @param title
	 *   ダイアログのタイトルを指定
	 * @param message
	 *   ダイアログに表示する文字列を指定
	 * @param timeout
	 *   自動でキャンセルするタイムアウトミリ秒を指定
	 * @param indeterminate
	 *   インジケータ表示を不確定モードにするかどうかを指定
	 * @param cancelable
	 *   ダイアログをキャンセル可能にするかどうかを指定
	 * @param cancelListener
	 *   ユーザーが提供した不確定進行状況ダイアログに対して
	 *   キャンセルキーを押したどうかを検出するリスナーを指定
	 * @param dismissListener
	 *   ユーザーによるダイアログクローズを検出するリスナーを指定
	 * @return
	 *   表示したダイアログインスタンス
	 */
	public static FSTimeoutProgressDialog show(Context context, CharSequence title,
			CharSequence message, long timeout, boolean indeterminate, boolean cancelable,
			OnCancelListener cancelListener, DialogInterface.OnDismissListener dismissListener) {
		FSTimeoutProgressDialog progressDialog = new FSTimeoutProgressDialog(context);
		progressDialog.setTitle(title);
		progressDialog.setMessage(message);
		progressDialog.setTimeout(timeout);
		progressDialog.setIndeterminate(indeterminate);
		progressDialog.setCancelable(cancelable);
		progressDialog.setOnCancelListener(cancelListener);
		// The dismiss listener fires both on timeout and on user close, because cancel ends in a
		// dismiss.
		progressDialog.setOnDismissListener(dismissListener);
		progressDialog.show();
		return progressDialog;
	}

	/**
	 * タイムアウト付きプログレスダイアログを表示します。
	 * @param context
	 *   ダイアログが所属する Context を指定
	 * @param title
	 *   ダイアログのタイトルを指定
	 * @param message
	 *   ダイアログに表示する文字列を指定
	 * @param timeout
	 *   自動でキャンセルするタイムアウトミリ秒を指定
	 * @param indeterminate
	 *   インジケータ表示を不確定モードにするかどうかを指定
	 * @return
	 *   表示したダイアログインスタンス
	 */
	public static FSTimeoutProgressDialog show(Context context, CharSequence title,
			CharSequence message, long timeout, boolean indeterminate) {
		FSTimeoutProgressDialog progressDialog = new FSTimeoutProgressDialog(context);
		progressDialog.setTitle(title);
		progressDialog.setMessage(message);
		progressDialog.setTimeout(timeout);
		progressDialog.setIndeterminate(indeterminate);
		progressDialog.show();
		return progressDialog;
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Stops a pending timeout so it does not fire after detach. mTimer is only set in show.
		mTimer.cancel();
		mTimer = null;
	}
}
