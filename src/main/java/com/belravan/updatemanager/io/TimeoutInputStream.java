/*
 * Forwards reads and close to a wrapped stream, recording activity on the attached timer before
 * each read and stopping the timer when a read fails or the stream closes.
 */
package com.belravan.updatemanager.io;

import com.belravan.util.InactivityTimer;

import java.io.IOException;
import java.io.InputStream;

public class TimeoutInputStream {

    private InputStream is;
    private InactivityTimer timer;

    public TimeoutInputStream(InputStream is) {
        this.is = is;
    }

    public void setTimer(InactivityTimer timer) {
        this.timer = timer;
    }

    public int read(byte[] b) throws IOException {
        try {
            // The timer is optional; with none set, reads pass straight through.
            if (timer != null) timer.recordActivity();
            return is.read(b);
        } catch (IOException ioe) {
            if (timer != null) timer.stopTimer();
            throw ioe;
        }
    }
    
    public void close() throws IOException {
        if (timer != null) timer.stopTimer();
        is.close();
    }

}
