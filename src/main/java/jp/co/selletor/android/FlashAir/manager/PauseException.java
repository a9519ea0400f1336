/*
 * Unchecked exception, so callers need not declare it; takes an optional message.
 */
package jp.co.selletor.android.FlashAir.manager;

public class PauseException extends RuntimeException {
    public PauseException() {
    }

    public PauseException(String detailMessage) {
        super(detailMessage);
    }
}
