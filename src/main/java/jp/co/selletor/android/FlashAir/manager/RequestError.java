/*
 * Holds the level, optional cause and code of a request failure, plus the source line of the code
 * that created it. The first two constructors record that line from the stack trace. The
 * level-and-code constructor does not, so getLineNumber then returns 0.
 */
package jp.co.selletor.android.FlashAir.manager;

/**
 * リクエスト処理で発生したエラーの情報を保持するクラス<br/>
 */
public class RequestError {
    /* エラーの処理レベル */
    public enum ErrorLevel {
        WARN,
        ERROR,
        FATAL
    }

    public enum ErrorCode {
        NORMAL,
        FREE_SPACE_OF_STORAGE,
        GET_FILE_FAIL
    }

    private final Throwable mError;
    private final ErrorLevel mLevel;
    private int mLineNum;
    private final ErrorCode mErrorCode;

    /**
     * コンストラクタ
     *
     * @param level エラーの処理レベル
     */
    public RequestError(ErrorLevel level) {
        mError = null;
        // Constructors without an explicit code use NORMAL.
        mErrorCode = ErrorCode.NORMAL;
        mLevel = level;

        setLineNumber();
    }

    /**
     * コンストラクタ
     *
     * @param level エラーの処理レベル
     * @param error エラーの原因
     */
    public RequestError(ErrorLevel level, Throwable error) {
        mErrorCode = ErrorCode.NORMAL;
        mLevel = level;
        mError = error;

        setLineNumber();
    }

    public RequestError(ErrorLevel level, ErrorCode code) {
        mError = null;
        mLevel = level;
        mErrorCode = code;
    }

    public ErrorCode getErrorCode() {
        return mErrorCode;
    }

    /**
     * エラー処理レベルを取得する<br/>
     *
     * @return エラー処理レベル
     */
    public ErrorLevel getLevel() {
        return mLevel;
    }

    private void setLineNumber() {
        // Lineナンバー

        StackTraceElement stacks[] = (new Exception()).getStackTrace();
        // Index 0 is this method and index 1 is the constructor, so index 2 is the frame that
        // called new RequestError.
        mLineNum = stacks[2].getLineNumber();
    }

    /**
     * エラーの原因を取得する<br/>
     *
     * @return エラーの原因
     */
    public Throwable getError() {
        return mError;
    }

    /**
     * エラーの起きた行を取得する*<br/>
     *
     * @return エラーの起きた行
     */
    public int getLineNumber() {
        return mLineNum;
    }
}
