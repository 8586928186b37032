package com.belravan.updatemanager.io;

import java.io.IOException;

/** An IOException for network reads that timed out.
 */
public class TimeoutException extends IOException {

    /**
     * Has no message; a timeout is recognised by this type alone.
     */
    public TimeoutException() {
        super();
    }

}
