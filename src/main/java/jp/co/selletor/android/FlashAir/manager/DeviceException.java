/*
 * An IOException subclass with an optional detail message, so any handler catching IOException
 * also catches it.
 */
package jp.co.selletor.android.FlashAir.manager;

import java.io.IOException;

public class DeviceException extends IOException {

    public DeviceException() {
    }

    public DeviceException(String detailMessage) {
        super(detailMessage);
    }
}
