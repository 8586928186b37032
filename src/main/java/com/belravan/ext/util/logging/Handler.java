package com.belravan.ext.util.logging;

/**
 * Receives the records of a logger whose level they reach.
 */
public abstract class Handler
{
    int level = 0;

    public synchronized void setLevel(int level)
    {
        this.level = level;
    }

    public abstract void publish(LogRecord r);
}
