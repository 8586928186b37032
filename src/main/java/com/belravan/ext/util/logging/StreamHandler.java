package com.belravan.ext.util.logging;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes each record, as its formatter gives it, to a stream; a write error drops that record.
 */
public class StreamHandler extends Handler
{
    private final OutputStream out;
    private final Formatter formatter;

    public StreamHandler(OutputStream out, Formatter formatter)
    {
        this.out = out;
        this.formatter = formatter;
    }

    public synchronized void publish(LogRecord r)
    {
        try
        {
            out.write(formatter.format(r).getBytes());
            out.flush();
        }
        catch (IOException e)
        {
        }
    }
}
