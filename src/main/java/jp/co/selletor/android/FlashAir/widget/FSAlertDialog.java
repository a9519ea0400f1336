/*
 * Shows a modal alert with a message resource plus an error code that points at the source file
 * and line which called show. The code is built from the alert level, the app's version code, the
 * caller file's index in mClassFiles and the caller's line number. It is also sent to Crashlytics
 * as a non-fatal exception when the user's consent status is 1.
 */
package jp.co.selletor.android.FlashAir.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

import java.util.Arrays;
import java.util.List;

import jp.co.selletor.android.FlashAir.FSUserConfigManager;
import jp.co.selletor.android.FlashAir.R;

/**
 * アラートダイアログ表示のカスタムクラス
 * 
 */
public class FSAlertDialog extends AlertDialog {

	/**
	 * ダイアログ起動元のクラスファイルの一覧
	 */
	private static final List<String> mClassFiles =  Arrays.asList(
		"FSBaseNetworkActivity.java",
		"FSBaseResourceActivity.java",
		"FSCategoryGridViewerFragment.java",
		"FSFlashAirInfoActivity.java",
		"FSFlashAirSettingsActivity.java",
		"FSHelpActivity.java",
		"FSLabModeActivity.java",
		"FSLargeViewActivity.java",
		"FSMainViewActivity.java",
		"FSPhotoShareSettingActivity.java",
		"FSPhotoShareViewActivity.java",
		"FSSaveLocationSettingsActivity.java",
		"FSSettingsPreferenceActivity.java",
		"FSSetupActivity.java",
		"FSSetupWaitingActivity.java",
		"FSSplashActivity.java",
		"FSVideoPlaybackActivity.java",
		"FSWalkthroughActivity.java",
		"FSWalkthroughtViewerActivity.java",
		"FSBaseViewerFragment.java",
		"FSCategoryListViewerFragment.java",
		"FSFolderViewerFragment.java",
		"FSImageViewerFragment.java",
		"FSLargeViewerFragment.java",
		"FSLicenseAgreementFragment.java",
		"FSLoadingViewerFragment.java",
		"FSNavigationDrawerFragment.java",
		"FSNoConnectionViewerFragment.java",
		"FSPhotoShareGridViewerFragment.java",
		"FSProgressDialogFragment.java",
		"FSResourceFragment.java",
		"FSSimpleDialogFragment.java",
		"FSSimpleProgressDialogFragment.java",
		"FSVideoViewerFragment.java",
		"FSAlertDialog.java",
		"FSBaseViewer.java",
		"FSBaseViewerAdapter.java",
		"FSCategoryItem.java",
		"FSDelayDrawable.java",
		"FSDownloadBadgeView.java",
		"FSFileProvider.java",
		"FSImageViewer.java",
		"FSLargeViewPagerAdapter.java",
		"FSNavigationDrawerAdapter.java",
		"FSNavigationDrawerItem.java",
		"FSSquareFrameLayout.java",
		"FSStretchGridView.java",
		"FSStretchListView.java",
		"FSTimeoutProgressDialog.java",
		"FSVideoViewer.java",
		"FSViewPager.java",
		"FSDownloadManager.java",
		"FSFlashAirInfoManager.java",
		"FSHistoryManager.java",
		"FSMenuManager.java",
		"FSPreviewManager.java",
		"FSResourceManager.java",
		"FSShareManager.java",
		"FSThemeManager.java",
		"FSThumbnailManager.java",
		"FSUserConfigManager.java",
		"FSThumbnailCache.java",
		"FSUiCommon.java",
		"FSViewDefine.java"
	);

	/**
	 * ボタン表示種別
	 * デフォルトはOKのみ表示
	 */
	public enum ButtonType {
		OK,
	}

	/**
	 * ログレベル
	 */
	public enum AlertLevel {
		/**
		 * Each level becomes one letter in the error code: INFO gives I, WARN gives W, ERROR gives
		 * E.
		 */
		INFO, WARN, ERROR
	}

	/**
	 * コンストラクタ
	 * 
	 * @param context
	 */
	public FSAlertDialog(Context context) {
		super(context);
	}

	/**
	 * 表示
	 * @param activity 呼び出し元アクティビティ
	 * @param level  ログレベル
	 * @param id ダイアログに表示するメッセージリソース
	 * @param type　ボタン表示種別
	 * @param listener　ボタンリスナー
	 * @see ButtonType
	 */
	public static void show(Activity activity, AlertLevel level, int id, ButtonType type,
			DialogInterface.OnClickListener listener) {

		// A null activity shows nothing and logs nothing, because the layout, strings and package
		// info all come from it.
		if (activity == null) {
			return;
		}

		// デバッグ情報取得
		StackTraceElement se = Thread.currentThread().getStackTrace()[3];

		// ログレベル
		String l = "";

		// ログレベルの文字列
		switch (level) {
		// The switch covers every AlertLevel value, so l is never left empty for a non-null level.
		case INFO:
			l = "I";
			break;
		case WARN:
			l = "W";
			break;
		case ERROR:
			l = "E";
			break;
		}

		// アプリケーションのバージョン
		PackageInfo packageInfo = null;
		try {
			// Flag 0 asks only for the basic package info; versionCode is the only field read from
			// it.
			packageInfo = activity.getPackageManager().getPackageInfo(
					activity.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		int appVersion = packageInfo.versionCode;

		// クラスファイルの一覧を検索
		int fileId = mClassFiles.indexOf(se.getFileName());
		// Callers whose file name is not in the list get 99, which is above the highest index the
		// list holds, so the code still has two digits.
		if (fileId == -1) {
			// 見つからなかった場合
			fileId = 99;
		}

		// ログ出力行
		int codeLine = se.getLineNumber();
		// A + ログレベル + バージョン(5桁) - クラス番号(2桁) + 行番号(4桁)
		final String errCode = String.format("A%s%05d-%02d%04d", l, appVersion, fileId,
				codeLine);

		// 送信可能な場合のみ、Crashlyticsへエラーコードを送信する
		if (FSUserConfigManager.getSendingUsageConsentStatus(activity) == 1) {
			// The Exception carries the error code as its message, so the dashboard groups reports
			// by code. Any consent status other than 1 skips this call.
			Crashlytics.logException(new Exception(errCode));
		}

		// ダイアログを構築する
		LayoutInflater inflater = activity.getLayoutInflater();
		// Inflated with a null root because the builder sets the view itself through setView.
		View layout = inflater.inflate(R.layout.alert_dialog, null);

		TextView messageText = (TextView) layout.findViewById(R.id.messageText);
		// id must be a string resource; getString throws if it is not.
		messageText.setText(activity.getString(id));

		TextView errorText = (TextView) layout.findViewById(R.id.errorCodeText);
		errorText.setText(errCode);

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		final AlertDialog dismissOkDialog = builder.create();

		// show() throws BadTokenException when the activity's window is no longer valid, for
		// example while it is finishing, and the catch keeps that from crashing the caller.
		try {
			// Because the dialog is not cancelable, back and outside taps do nothing, and only the
			// OK button closes it and reaches listener.
			builder.setView(layout)
					.setPositiveButton(R.string.button_ok, listener)
					.setCancelable(false).show();
		} catch (WindowManager.BadTokenException e) {
			dismissOkDialog.dismiss();
		}
	}
}
