/*
 * Receives what FSFileManager's static notifiers broadcast. There is one method per kind of
 * outcome, each given the FSRequestData that started it, so a listener registered once can match
 * results from both managers to their requests.
 */
package jp.co.selletor.android.FlashAir.framework;

import java.io.File;
import java.util.List;

import jp.co.selletor.android.FlashAir.utility.FSError;
import jp.co.selletor.android.FlashAir.utility.FSItemKey;

public interface FSFileManagerListener {
	/* コマンド完了通知。（パラメータ取得やファイルアップロードなど一覧やファイル出ないものはこれで通知すればよい） */
	void onProcessComplete(FSRequestData requestData, String params);
	/* ファイル一覧取得完了通知。（取得したものを保持したければそれは自己責任） */
	void onGetFileListComplete(FSRequestData requestData, List<FSItemKey> itemKeyList);
	/* ファイル取得完了通知。（取得したものを保持したければそれは自己責任） */
	void onGetFileComplete(FSRequestData requestData, File file);
	/* ファイル進捗通知。 */
	void onGetFileProgress(FSRequestData requestData, long progressSize);
    /* エラー通知。 */
	void onError(FSRequestData requestData, FSError e);

}
