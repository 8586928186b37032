/*
 * Keeps one logger per name in a process-wide table and routes each log call to its handlers. A
 * call is first checked against the logger's level under the logger's lock, and the handler list
 * is copied there. The record is then published outside the lock to each handler whose level the
 * call reaches, so a slow handler does not hold the logger, and a handler added or removed
 * meanwhile does not disturb the loop.
 */
package com.belravan.ext.util.logging;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A named logger; getLogger gives the same instance for the same name.
 */
public class Logger
{
    private static final Hashtable loggers = new Hashtable();

    private final String name;
    private final Vector handlers = new Vector();
    /**
     * Starts at 800, so a call at a lower level, such as 400, is dropped until setLevel lowers the
     * bar.
     */
    private int level = 800;

    private Logger(String name)
    {
        this.name = name;
    }

    public static Logger getLogger(String name)
    {
        // Locking the table makes two threads that ask for a new name at once get the same
        // instance.
        synchronized (loggers)
        {
            Logger logger = (Logger) loggers.get(name);
            if (null == logger)
            {
                logger = new Logger(name);
                loggers.put(name, logger);
            }
            return logger;
        }
    }

    public synchronized void setLevel(int level)
    {
        this.level = level;
    }

    public synchronized Handler[] getHandlers()
    {
        Handler[] result = new Handler[handlers.size()];
        handlers.copyInto(result);
        return result;
    }

    public synchronized void addHandler(Handler h)
    {
        handlers.addElement(h);
    }

    public synchronized void removeHandler(Handler h)
    {
        handlers.removeElement(h);
    }

    /**
     * A record below the logger's level goes nowhere; otherwise each handler whose level it
     * reaches publishes it.
     */
    public void log(int level, String sourceClass, String sourceMethod, String message)
    {
        Handler[] targets;
        synchronized (this)
        {
            if (level < this.level)
            {
                return;
            }
            targets = getHandlers();
        }
        LogRecord r = new LogRecord(level, name, sourceClass, sourceMethod, message);
        for (int i = 0; i < targets.length; i++)
        {
            if (level >= targets[i].level)
            {
                targets[i].publish(r);
            }
        }
    }
}
