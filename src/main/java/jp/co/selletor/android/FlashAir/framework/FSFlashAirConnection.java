/*
 * Sends HTTP GET requests to a device's web server and returns either the response text or the
 * path of a temp file the body was written to. Each public entry method first sets a socket
 * timeout and retry count in shared static fields, then sendRequest builds a fresh Apache client,
 * getHttpGet and makeUrl build the request, and judgeSendRequest routes the body. Cancellation is
 * shared static state: cancelType and cancelItemKey record what to stop, checkCancel polls it
 * before sending and after each buffer read, and resetCancel must run before a cancelled state
 * clears. A nested receiver, registered in the static initializer, updates the connection state,
 * host name, version and charset that later requests read.
 */
package jp.co.selletor.android.FlashAir.framework;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CopyOnWriteArraySet;

import jp.co.selletor.android.FlashAir.framework.FSFlashAirCommandType.FSCommandGroup;
import jp.co.selletor.android.FlashAir.utility.FSFlashAirConnectionState;
import jp.co.selletor.android.FlashAir.utility.FSItemKey;
import jp.co.selletor.android.FlashAir.utility.FSLog;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ProtocolException;
import org.apache.http.StatusLine;
import org.apache.http.client.RedirectHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

/**
 * FlashAir通信クラス
 * <p>
 */
public class FSFlashAirConnection {

	/**
	 * Bytes per MiB, used only to scale the getFile socket timeout; all timeouts below are in
	 * milliseconds.
	 */
	protected static int mMega = 1024 * 1024;
	/**
	 * Connection timeout applied by the receiver when the state becomes CONNECTED; the next field
	 * is the one used for TEMP_CONNECTED.
	 */
	protected static int mConnectionTimeout = 60 * 1000;
	protected static int mTempConnectionTimeout = 60 * 1000;
	protected static int mGetFlashAirInfoSoTimeout = 60 * 1000;
	protected static int mGetFileListSoTimeout = 5 * 60 * 1000;
	protected static int mGetThumbnailSoTimeout = 60 * 1000;
	protected static int mGetFileSoTimeout = 60 * 1000;
	/**
	 * Overwritten by every entry method just before sendRequest reads it into the retry handler,
	 * so its initial value is only a default.
	 */
	protected static int mRetryCount = 2;
	/**
	 * Size of both the BufferedInputStream buffer and the read chunk, so progress and cancel
	 * checks happen about every 5 KiB.
	 */
	protected static int mBufferSize = 5 * 1024;

	/**
	 * Chunk length used in the Range header for ranged file downloads; the next field bounds the
	 * ranged video thumbnail request.
	 */
	protected static int mRangeSize = 1 * 1024 * 1024;
	protected static int mMoveRangeSize = 1 * 1024 * 1024;

	// プロトコルパラメータ保持バッファ
	protected static HttpParams mHttpParams = new BasicHttpParams();
	// HTTP受信クライアント
	protected static DefaultHttpClient mHttpClient = null;
	// FlashAir接続状態
	protected static FSFlashAirConnectionState mState = null;
	// ホスト名
	protected static String mHostName = "192.168.0.1";
	// バージョン
	protected static int mVersion = 0;
	// キャラクタセット
	protected static String mCharacter = "";
	// ダウンロードキャンセルフラグ
	protected static boolean mCancelFlag = false;
	// キャンセル対象コマンドGroup保持バッファ
	protected static List<FSCommandGroup> mCancelTypeList =
			new ArrayList<FSCommandGroup>();
	// キャンセル対象コンテンツ保持バッファ（ダウンロードなどの場合）
	protected static List<FSItemKey> mCancelKeyList =
			new ArrayList<FSItemKey>();

	// リクエストマネージャリスナー保持バッファ
	protected static Set<FSRequestManagerListener> mListenerSet =
			new CopyOnWriteArraySet<FSRequestManagerListener>();

	// ＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊
	// リスナーを登録
	// ＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊
	static {
		// ネットワーク状態リスナーをフレームワークに登録
		FSFlashAirInfoProxy.setNetworkListener(new FSFwNetworkStatusReceiver());
	}

	// ＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊
	// リクエストマネージャのリスナーを登録
	// ＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊
	public static void setListener(FSRequestManagerListener listener) {
		// CopyOnWriteArraySet ignores a listener that is already registered and lets progress
		// iterate while another thread adds one.
		mListenerSet.add(listener);
	}

	// ＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊
	// キャンセルリセット
	// ＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊
	public static void resetCancel() {
		// New lists replace the old ones; until this runs, a set mCancelFlag makes every later
		// request throw in checkCancel.
		mCancelFlag = false;
		mCancelTypeList = new ArrayList<FSCommandGroup>();
		mCancelKeyList = new ArrayList<FSItemKey>();
	}

	// ＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊
	// キャンセル（$Type指定）
	// ＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊
	public static void cancelType(FSCommandGroup cancelType) {
		// A null group means cancel everything, via the global flag.
		if (cancelType != null) {
			mCancelTypeList.add(cancelType);
		} else {
			mCancelFlag = true;
		}
	}

	// ＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊
	// キャンセル（$requestData設定）
	// ＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊
	public static void cancelItemKey(FSRequestData cancelData) {
		if (cancelData != null) {
			// Group and key go into separate lists, so checkCancel matches a request whose key and
			// group are each listed, not necessarily as the same pair.
			mCancelTypeList.add(cancelData.cmdType.getGroup());
			mCancelKeyList.add(cancelData.itemKey);
		} else {
			mCancelFlag = true;
		}
	}

	// ＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊
	// FlashAir情報取得
	// ＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊
	public static synchronized String getFlashAirInfo(
			final FSRequestData requestData) throws IOException {

		// The timeout goes into the shared params that sendRequest passes to the new client, so it
		// must be set before that call.
		HttpConnectionParams.setSoTimeout(mHttpParams, mGetFlashAirInfoSoTimeout);
		mRetryCount = 2;

		return sendRequest(requestData);
	}

	// ＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊
	// ファイルリスト取得
	// ＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊
	public static synchronized String getFileList(
			final FSRequestData requestData) throws IOException {

		HttpConnectionParams.setSoTimeout(mHttpParams, mGetFileListSoTimeout);
		mRetryCount = 2;

		return sendRequest(requestData);
	}

	// ＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊
	// サムネイル取得（画像）
	// ＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊
	public static synchronized String getThumbnail(
			final FSRequestData requestData) throws IOException {

		HttpConnectionParams.setSoTimeout(mHttpParams, mGetThumbnailSoTimeout);
		// Thumbnails are fetched without retries.
		mRetryCount = 0;

		return sendRequest(requestData);
	}

	// ＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊
	// サムネイル取得（動画）
	// ＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊
	public static synchronized String getVideoThumbnail(
			final FSRequestData requestData) throws IOException {

		HttpConnectionParams.setSoTimeout(mHttpParams, mGetThumbnailSoTimeout);
		mRetryCount = 0;

		return sendRequest(requestData);
	}

	// ＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊
	// ファイル取得（ファイルサイズに応じて受信タイムアウトを延長）
	// ＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊
	public static synchronized String getFile(final FSRequestData requestData) throws IOException {

		long fileSize = requestData.itemKey.getSize();
		// Integer division drops partial MiB, giving 15 s extra per whole MiB: a 10 MiB file gives
		// mb = 10000 and soTimeout = 60000 + 150000 = 210000 ms, while any file under 1 MiB keeps
		// 60 s.
		int mb = (int) (fileSize / mMega) * 1000;
		int soTimeout = mGetFileSoTimeout + mb * 15;

		HttpConnectionParams.setSoTimeout(mHttpParams, soTimeout);
		mRetryCount = 2;

		return sendRequest(requestData);
	}

	// ＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊
	// 通信実行
	// ＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊
	protected static String sendRequest(final FSRequestData requestData) throws IOException {

		String resultData = "";

		// A new client is built per request from the current params and discarded in the finally
		// block, so timeout changes take effect on the next call.
		mHttpClient = new DefaultHttpClient(mHttpParams);
		// Allows mRetryCount retries, and the true argument permits retrying even after the
		// request was sent.
		mHttpClient.setHttpRequestRetryHandler(
				new DefaultHttpRequestRetryHandler(mRetryCount, true));

		// FlashAir Information以外はリダイレクトしない
		if (requestData.cmdType.getGroup()
				!= FSCommandGroup.GET_FLASHAIR_INFO) {
			// Redirects are not followed here, so a 307 reaches the status switch below instead of
			// being chased.
			mHttpClient.setRedirectHandler(new RedirectHandler() {
				@Override
				public boolean isRedirectRequested(HttpResponse response,
						HttpContext context) {
					return false;
				}
				public URI getLocationURI(HttpResponse response,
						HttpContext context) throws ProtocolException {
					return null;
				}
			});
		}

		try {

			HttpGet httpGet = getHttpGet(requestData);

			// Checked before anything goes on the network; outputPath is null because no file
			// exists yet.
			checkCancel(requestData, null);

			FSLog.d("Before transmission: URL=" + httpGet.getURI());
			HttpResponse response = mHttpClient.execute(httpGet);

			StatusLine statusLine = response.getStatusLine();

			FSLog.d("After transmission: URL=" + httpGet.getURI() +
					" Status=" + statusLine.getStatusCode());
			switch (statusLine.getStatusCode()) {
			// HTTP200 or HTTP206の場合は正常取得とする
			case HttpStatus.SC_OK: // 200
			case HttpStatus.SC_PARTIAL_CONTENT: // 206
				resultData = judgeSendRequest(requestData, response);
				break;
			// For thumbnails these statuses break out with resultData left as "", meaning no
			// thumbnail; for other groups they fall through to default.
			case HttpStatus.SC_TEMPORARY_REDIRECT: // 307
			case HttpStatus.SC_NOT_FOUND: // 404
			case HttpStatus.SC_INTERNAL_SERVER_ERROR: // 500
				if (requestData.cmdType.getGroup()
						== FSCommandGroup.GET_THUMBNAIL) {
					// サムネイル取得の場合はエラーとしない（サムネイルが存在しないというだけ）
					break;
				}
			// Any other status becomes an IOException whose message is the numeric code.
			default:
				throw new IOException(String.valueOf(statusLine.getStatusCode()));
			}

			FSLog.d("After transmission: URL=" + httpGet.getURI());

		} finally {
			// Runs on success, IOException and CancellationException alike, so the client never
			// outlives one request.
			shutdownHttpClient();
		}

		return resultData;
	}

	// ＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊
	// 通信結果判別
	// ＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊
	protected static String judgeSendRequest(final FSRequestData requestData,
			final HttpResponse response) throws IOException {

		String resultData;
		// Info-type groups return the decoded body; thumbnail and file groups return the temp path
		// the body was appended to.
		switch (requestData.cmdType.getGroup()) {
		case GET_FLASHAIR_INFO:
		case SET_FLASHAIR_INFO:
		case GET_FILE_LIST:
		case OTHER_COMMAND:
			resultData = getInfoResponse(response, requestData);
			break;
		case GET_THUMBNAIL:
			resultData = FSFwCommon.getHashDirThumbnailPath(
					FSFwCommon.getTempDirPath(), requestData.itemKey, true);
			getFileResponse(response, requestData, resultData);
			// Runs after the file is written and only adds header data to requestData.
			setExifInfo(response, requestData);
			break;
		case GET_PREVIEW_FILE:
		case GET_SHARE_FILE:
		case GET_SAVE_FILE:
			resultData = FSFwCommon.getHashDirFilePath(
					FSFwCommon.getTempDirPath(), requestData.itemKey, true);
			getFileResponse(response, requestData, resultData);
			break;
		default:
			// FSFwException is thrown without a throws clause, so it is unchecked.
			throw new FSFwException(requestData.cmdType.getGroup().toString());
		}

		return resultData;
	}

	// ＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊
	// 通信結果取得（情報の場合）
	// ＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊
	protected static String getInfoResponse(HttpResponse response,
			FSRequestData requestData) throws IOException {

		HttpEntity entity = null;
		ByteArrayOutputStream os = null;
		InputStream is = null;
		BufferedInputStream bis = null;

		try {

			entity = response.getEntity();
			os = new ByteArrayOutputStream();
			is = response.getEntity().getContent();
			bis = new BufferedInputStream(is, mBufferSize);

			int tmpSize;
			byte[] tmpBuff = new byte[mBufferSize];

			// A cancel raises CancellationException mid-read; the finally block still closes the
			// streams.
			while ((tmpSize = bis.read(tmpBuff)) != -1) {
				checkCancel(requestData, null);
				os.write(tmpBuff, 0, tmpSize);
			}

		} finally {
			closeStreams(os, is, bis);
			// consumeContent in finally releases the connection even when reading failed or was
			// cancelled.
			if(entity != null){
				// コネクションの明示的なクローズ
				entity.consumeContent();
			}
		}

		// mCharacter stays "" until the receiver is told a version, and until then the platform
		// default charset decodes the bytes.
		return "".equals(mCharacter) ? os.toString() : os.toString(mCharacter);
	}

	// ＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊
	// 通信結果取得（ファイルの場合）
	// ＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊
	protected static void getFileResponse(HttpResponse response,
			FSRequestData requestData, String outputPath) throws IOException {

		long currentSize;
		HttpEntity entity = null;
		FileOutputStream os = null;
		InputStream is = null;
		BufferedInputStream bis = null;

		try {

			File outputFile = new File(outputPath);
			// The stream opens in append mode, so the count starts at the existing length and
			// progress reports the total: with 1048576 bytes on disk, a 5120-byte read reports
			// 1053696.
			currentSize = outputFile.length();

			entity = response.getEntity();
			// Appending lets each ranged response extend the partial file built by earlier
			// requests.
			os = new FileOutputStream(outputFile, true);
			is = entity.getContent();
			bis = new BufferedInputStream(is, mBufferSize);

			int tmpSize;
			byte[] tmpBuff = new byte[mBufferSize];

			while ((tmpSize = bis.read(tmpBuff)) != -1) {
				// Cancelling deletes the whole output file, including chunks from earlier
				// requests.
				checkCancel(requestData, outputPath);
				os.write(tmpBuff, 0, tmpSize);
				currentSize += tmpSize;
				progress(requestData, currentSize);
			}

		} finally {
			closeStreams(os, is, bis);
			if(entity != null){
				// コネクションの明示的なクローズ
				entity.consumeContent();
			}
		}
	}

	// ＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊
	// GETデータ作成
	// ＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊
	protected static HttpGet getHttpGet(FSRequestData requestData) {

		HttpGet httpGet = new HttpGet(makeUrl(requestData));
		// キャッシュの利用を抑制
		httpGet.setHeader("Cache-Control", "no-cache");

		FSCommandGroup group = requestData.cmdType.getGroup();

		// Ranged requests are used only when connected, version is at least 20002, and the Wi-Fi
		// mode is neither 3 nor 6; otherwise partial files are deleted below.
		if (FSFlashAirConnectionState.CONNECTED == mState &&
				mVersion >= 20002 &&
				FSFlashAirInfoProxy.getWifiMode() != 3 &&
				FSFlashAirInfoProxy.getWifiMode() != 6) {

			if (group == FSCommandGroup.GET_PREVIEW_FILE ||
					group == FSCommandGroup.GET_SHARE_FILE ||
					group == FSCommandGroup.GET_SAVE_FILE) {
				// 常時モードの場合はRangeの送信を行う

				// ファイルをRangeダウンロードするとき（細かく区切って取得する）
				FSLog.d("Split download of file.");

				String outputFileName = FSFwCommon.getHashDirFilePath(
						FSFwCommon.getTempDirPath(), requestData.itemKey, false);
				File outputFile = new File(outputFileName);

				long currentSize = outputFile.length();
				// Both branches reduce to startRange = currentSize and lastRange = currentSize +
				// mRangeSize: with 2097152 bytes on disk the header is "bytes=2097152-3145728".
				// One request fetches one chunk, which getFileResponse appends.
				long startRange = (currentSize == 0) ? 0 : currentSize;
				long lastRange = (currentSize == 0) ? mRangeSize : currentSize + mRangeSize;

				String range = "bytes=" + String.valueOf(startRange) + "-" + String.valueOf(lastRange);
				httpGet.addHeader("Range", range);

			} else if (group == FSCommandGroup.GET_THUMBNAIL){
				// Needs params[0]; when it is not a thumbnail image for a video item, only the
				// first mMoveRangeSize bytes are requested.
				if (FSFwCommon.isVideo(requestData.itemKey) && !FSFwCommon.isThmImage(requestData.params[0])) {
					//動画サムネイル取得時の分割ダウンロード
					FSLog.d("Split download of thumbnail.");
					String range = "bytes=" + "0" + "-" + String.valueOf(mMoveRangeSize);
					httpGet.addHeader("Range", range);
				}
			}

		} else {
			// 常時モード以外の場合はRangeの送信を行わない。その場合、途中まで有れば不要なので削除

			String tempDir = FSFwCommon.getTempDirPath();

			if (group == FSCommandGroup.GET_PREVIEW_FILE ||
					group == FSCommandGroup.GET_SHARE_FILE ||
					group == FSCommandGroup.GET_SAVE_FILE) {
				String existFile = FSFwCommon.getHashDirFilePath(tempDir, requestData.itemKey, false);
				// Without ranges the whole body is fetched, so any partial file is deleted first;
				// getFileResponse appends and would otherwise stack a full copy after stale bytes.
				FSFwCommon.delete(existFile);
			} else if (group == FSCommandGroup.GET_THUMBNAIL) {
				String existFile = FSFwCommon.getHashDirThumbnailPath(tempDir, requestData.itemKey, false);
				FSFwCommon.delete(existFile);
			}
		}

		return httpGet;
	}

	// ＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊
	// Exif情報取得
	// ＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊
	protected static void setExifInfo(
			HttpResponse response, FSRequestData requestData) {

		// Compares the exact command type, not its group, and requires version exactly 30000.
		if ((FSFlashAirCommandType.GET_THUMBNAIL == requestData.cmdType) &&
				(30000 == mVersion)) {

			// Width, height and orientation defaults, each replaced by its header value when
			// present; values are stored as the raw header strings.
			String[] exifInfo = {"160", "120", "0"};

			Header widthHeader = response.getFirstHeader("X-exif-WIDTH");
			if (widthHeader != null) {
				exifInfo[0] = widthHeader.getValue();
			}

			Header heightHeader = response.getFirstHeader("X-exif-HEIGHT");
			if (heightHeader != null) {
				exifInfo[1] = heightHeader.getValue();
			}

			Header orientationHeader = response.getFirstHeader("X-exif-ORIENTATION");
			if (orientationHeader != null) {
				exifInfo[2] = orientationHeader.getValue();
			}

			requestData.exifInfo = exifInfo;
		}
	}

	// ＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊
	// キャンセル判定
	// ＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊
	protected static void checkCancel(FSRequestData requestData, String outputPath) {

		// Two rules: key and group both listed, or no keys listed and the group listed. A flag set
		// earlier also stays set and cancels every request until resetCancel.
		if (mCancelKeyList.contains(requestData.itemKey) &&
				mCancelTypeList.contains(requestData.cmdType.getGroup())) {
			mCancelFlag = true;
		} else if (mCancelKeyList.size() == 0 &&
				mCancelTypeList.contains(requestData.cmdType.getGroup())) {
			mCancelFlag = true;
		}

		if (mCancelFlag) {
			if (outputPath != null) {
				// The boolean result of delete is ignored.
				new File(outputPath).delete();
			}
			throw new CancellationException();
		}
	}

	// ＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊
	// コネクションシャットダウン
	// ＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊
	protected static void shutdownHttpClient() {

		if (mHttpClient != null) {
			// Closes the client's connections; nulling the field makes repeat calls no-ops.
			mHttpClient.getConnectionManager().shutdown();
			mHttpClient = null;
		}
	}

	// ＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊
	// I/Oクローズ
	// ＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊
	protected static void closeStreams(OutputStream os, InputStream is, BufferedInputStream bis) {

		// Each close swallows its IOException so the other streams are still closed.
		if (bis != null) {
			try {
				bis.close();
			} catch (IOException e) {
			}
		}

		if (is != null) {
			try {
				is.close();
			} catch (IOException e) {
			}
		}

		if (os != null) {
			try {
				os.close();
			} catch (IOException e) {
			}
		}
	}

	// ＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊
	// URL生成
	// ＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊
	protected static String makeUrl(FSRequestData requestData) {

		String url;

		// A null host falls back to a fixed default host name; onChangedHostName never stores
		// null.
		if (mHostName == null) {
			url = "http://flashair";
		} else {
			url = "http://" + mHostName;
		}

		String command = makeCommand(requestData);
		// A null or empty command leaves just the host URL.
		if (command != null && !"".equals(command)) {

			switch (requestData.cmdType.getGroup()) {
			case GET_FLASHAIR_INFO:
			case GET_FILE_LIST:
				// Info and file-list commands go to command.cgi, settings to config.cgi, and the
				// other groups append the command as-is as the request path.
				url += "/command.cgi?" + command;
				break;
			case SET_FLASHAIR_INFO:
				url += "/config.cgi?" + command;
				break;
			case OTHER_COMMAND:
			case GET_PREVIEW_FILE:
			case GET_SHARE_FILE:
			case GET_SAVE_FILE:
				url += command;
				break;
			case GET_THUMBNAIL:
				// JPEG thumbnails come from thumbnail.cgi; other items use the command directly as
				// the path.
				if (FSFwCommon.isJpegImage(requestData.itemKey)) {
					// JPEG画像の場合はthumbnail.cgiからサムネイルを得る
					url += "/thumbnail.cgi?" + command;
				} else {
					// JPEG以外の場合は、thumbnail.cgiに送信しない
					url += command;
				}
				break;
			default:
				throw new FSFwException(requestData.cmdType.getGroup().toString());
			}
		}

		return url;
	}

	// ＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊
	// コマンド生成（URLエンコード含む）
	// ＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊
	protected static String makeCommand(FSRequestData requestData) {

		try {

			// Fills the command pattern's numbered placeholders from params in order.
			String formatCmd = MessageFormat.format(
					requestData.cmdType.getCommand(), (Object[])requestData.params);

			String command;
			if ("".equals(mCharacter)) {
				command = formatCmd;
			} else {
				// The whole command is URL-encoded, then %2F is turned back into "/" so path
				// separators survive: "/DCIM/a b.jpg" becomes "/DCIM/a+b.jpg".
				command = URLEncoder.encode(formatCmd, mCharacter).replaceAll("%2F", "/");
			}

			return command;

		} catch (UnsupportedEncodingException uee) {
			// Wrapped in the unchecked FSFwException so callers need no extra throws clause.
			throw new FSFwException(uee);
		}
	}

	// ＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊
	// リクエストマネージャリスナーにダウンロード経過を通知
	// ＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊
	protected static void progress(FSRequestData requestData, long currentSize) {

		for (FSRequestManagerListener listener : mListenerSet) {
			// Called on the downloading thread for every buffer read, so listeners should return
			// quickly.
			listener.onProgress(requestData, currentSize);
		}
	}

	/**
	 * ネットワーク状態受信クラス
	 * <p>
	 */
	protected static class FSFwNetworkStatusReceiver
			implements FSFwNetworkStatusListener {

		// ＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊
		// 接続状態の変化
		// ＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊
		public void onChangedStatus(FSFlashAirConnectionState status) {

			// getHttpGet reads this state to choose between ranged download and deleting partial
			// files.
			mState = status;
			if (FSFlashAirConnectionState.DISCONNECTED == status) {
				// Drops the client; the next request builds a new one.
				shutdownHttpClient();
			} else if (FSFlashAirConnectionState.TEMP_CONNECTED == status) {
				// Only the connection timeout changes; the current client is kept.
				HttpConnectionParams.setConnectionTimeout(mHttpParams, mTempConnectionTimeout);
			} else if (FSFlashAirConnectionState.CONNECTED == status) {
				shutdownHttpClient();
				// Drops the client and restores the normal connection timeout for the next client
				// sendRequest builds.
				HttpConnectionParams.setConnectionTimeout(mHttpParams, mConnectionTimeout);
			}
		}

		// ＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊
		// ホスト名の変化
		// ＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊
		public void onChangedHostName(String hostName) {

			FSLog.d(hostName);
			if (hostName != null) {
				// A null host keeps the previous value.
				mHostName = hostName;
			}
		}

		// ＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊
		// アクセスポイントMACアドレスの変化
		// ＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊
		public void onChangedBssid(String bssid) {
			// 未使用
		}

		// ＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊
		// カード固有のID番号の変化
		// ＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊
		public void onChangedCid(String cid) {
			// 未使用
		}

		// ＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊
		// ファームウェアバージョンの変化
		// ＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊
		public void onChangedVersion(int version) {

			mVersion = version;
			// This charset drives URL encoding in makeCommand and response decoding in
			// getInfoResponse: version 10000 selects SJIS, while 20002 selects UTF8.
			if (mVersion < 20000) {
				mCharacter = "SJIS";
			} else {
				mCharacter = "UTF8";
			}
		}
	}
}
