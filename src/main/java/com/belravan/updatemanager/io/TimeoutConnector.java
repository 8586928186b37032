/*
 * Opens an HTTP input stream, wraps it in a TimeoutInputStream and attaches an InactivityTimer.
 * The timer's no-activity callback logs an error and notifies an optional listener.
 */
package com.belravan.updatemanager.io;

import com.belravan.ext.util.Log;
import com.belravan.util.InactivityTimer;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/** Opens input streams guarded by an InactivityTimer that notifies a listener
 * when no data arrives within the timeout.
 */
public class TimeoutConnector {

    public static TimeoutInputStream openInputStream(HttpConnection connection,
            final String url, final int timeout, final TimeoutListener listener)
            throws IOException
    {
        InputStream is;
        // When a connection is supplied, the stream comes from it directly. With a null connection
        // the url is opened through Connector instead, so url is only used in that case.
        if (connection != null) {
            is = connection.openInputStream();
        } else {
            is = Connector.openInputStream(url);
        }
        TimeoutInputStream tis = new TimeoutInputStream(is);
        InactivityTimer t = new InactivityTimer() {
            protected void notifyNoActivity() {
                Log.error("TimeoutConnector", "InactivityTimer",
                            "No network activity in "+timeout+" milliseconds.");
                if (listener != null) listener.timeout();
            }
        };
        tis.setTimer(t);
        // A timeout of zero or less leaves the timer unstarted.
        if (timeout > 0) t.startTimer(timeout);
        return tis;
    } 

}
