// Stand-in for the pen's runtime: the log that the runtime hands a penlet. It goes to standard
// error, so that standard output holds the screen alone.
package com.belravan.penlet;

import java.io.OutputStream;

public class Logger {
    private final String name;

    public Logger(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public OutputStream getOutputStream() {
        return System.err;
    }
}
