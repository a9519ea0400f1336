/*
 * Carries an error's source file identifier, severity, message, optional Throwable and the line
 * number of the code that constructed it. Every constructor records that line through
 * getCallLineNum, and the getters return the stored fields.
 */
package jp.co.selletor.android.FlashAir.utility;

public class FSError {
	// --------------------------------------------------------------
	// 列挙型定義
	// --------------------------------------------------------------
	public static enum ErrorLevel {
		WARN ,               // 警告
		ERROR ,              // エラー
		FATAL ,              // 致命的なエラー
	};
	
	// --------------------------------------------------------------
	// メンバ変数
	// --------------------------------------------------------------
	protected String mFileId = null;
	protected ErrorLevel mLevel = null;
	protected String mMessage = null;
	protected Throwable mError = null;
	protected int mLineNum = 0;

	
	// --------------------------------------------------------------
	/// コンストラクタ
	// --------------------------------------------------------------
	public FSError(String fileId, ErrorLevel level) {
		mFileId = fileId;
		mLevel = level;
		getCallLineNum();
	}
	public FSError(String fileId, ErrorLevel level, Object message) {
		mFileId = fileId;
		mLevel = level;
		// A null message is stored as an empty string, while the two constructors that take no
		// message leave mMessage null.
		mMessage = (message == null) ? "" : message.toString();
		getCallLineNum();
	}
	public FSError(String fileId, ErrorLevel level, Object message, Throwable error) {
		mFileId = fileId;
		mLevel = level;
		mMessage = (message == null) ? "" : message.toString();
		mError = error;
		getCallLineNum();
	}
	public FSError(String fileId, ErrorLevel level, Throwable error) {
		mFileId = fileId;
		mLevel = level;
		mError = error;
		getCallLineNum();
	}
	
	
	// --------------------------------------------------------------
	/// エラー発生ファイル識別子取得
	// --------------------------------------------------------------
	public String getFileId() {
		return mFileId;
	}

	
	// --------------------------------------------------------------
	/// エラーレベル取得
	// --------------------------------------------------------------
	public ErrorLevel getLevel() {
		return mLevel;
	}

	
	// --------------------------------------------------------------
	/// メッセージ内容取得
	// --------------------------------------------------------------
	public String getMessage() {
		return mMessage;
	}

	
	// --------------------------------------------------------------
	/// エラー内容取得
	// --------------------------------------------------------------
	public Throwable getError() {
		return mError;
	}

	
	// --------------------------------------------------------------
	/// エラー発生位置（行番号）取得
	// --------------------------------------------------------------
	public int getLineNum() {
		return mLineNum;
	}

	
	// --------------------------------------------------------------
	/// 呼び出し元の行番号を記録
	// --------------------------------------------------------------
	protected void getCallLineNum() {
		// Frame 0 of the new Exception's trace is this method and frame 1 is the FSError
		// constructor, so frame 2 is the statement that created the error. When a subclass
		// constructor calls super, that constructor adds a frame and becomes frame 2 instead.
		mLineNum = new Exception().getStackTrace()[2].getLineNumber();
	}
};
