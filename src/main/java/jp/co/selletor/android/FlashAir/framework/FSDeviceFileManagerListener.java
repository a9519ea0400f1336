/*
 * Callbacks FSDeviceFileManager registers with FSDeviceFileAccessor. Lists arrive as raw path
 * strings and files as a path string, which the manager's receiver converts to item keys and File
 * objects.
 */
package jp.co.selletor.android.FlashAir.framework;

import java.util.List;

import jp.co.selletor.android.FlashAir.utility.FSError;

public interface FSDeviceFileManagerListener {
	/* プログレス通知。（進捗） */
	void onProgress(final FSRequestData requestData, final long currentSize);
	/* ファイル一覧取得完了通知。 */
	void onGetListComplete(final FSRequestData requestData, final List<String> list);
	/* 完了通知。（指示したファイルのローカルのパスが渡される） */
	void onComplete(final FSRequestData requestData, final String filePath);
	/* エラー通知。 */
	void onError(final FSRequestData requestData, final FSError e);

}
