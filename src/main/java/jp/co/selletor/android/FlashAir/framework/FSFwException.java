/*
 * Unchecked exception holding a message, a cause or both; the request threads catch it and report
 * it to listeners as an error.
 */
package jp.co.selletor.android.FlashAir.framework;

public class FSFwException extends RuntimeException {
    
    public FSFwException() {
        super();
    }
    
    public FSFwException(String detailMessage) {
        super(detailMessage);
    }
    
    public FSFwException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
    
    /**
     * Lets copyFile rethrow its IOException unchecked, keeping the original as the cause.
     */
    public FSFwException(Throwable throwable) {
        super(throwable);
    }
}
