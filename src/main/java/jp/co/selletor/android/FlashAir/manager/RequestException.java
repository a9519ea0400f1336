/*
 * Unchecked exception that always carries a message; package-private, so visible only inside this
 * package.
 */
package jp.co.selletor.android.FlashAir.manager;

@SuppressWarnings("serial")
class RequestException extends RuntimeException {
    public RequestException(String message) {
        super(message);
    }

}
