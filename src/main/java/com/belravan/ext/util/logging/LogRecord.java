/*
 * Holds the fields of one log call, fixed when it is built, for handlers and formatters to read.
 * Logger.log builds one record per call that passes the logger's own level and hands that same
 * instance to each handler it publishes to.
 */
package com.belravan.ext.util.logging;

/**
 * One call of Logger.log, as the handlers receive it.
 */
public class LogRecord
{
    private final int level;
    private final String loggerName;
    private final String sourceClassName;
    private final String sourceMethodName;
    private final String message;

    public LogRecord(int level, String loggerName, String sourceClassName, String sourceMethodName,
            String message)
    {
        this.level = level;
        // The logger name is the name the Logger was obtained under, so a formatter can tell
        // records of different loggers apart.
        this.loggerName = loggerName;
        this.sourceClassName = sourceClassName;
        this.sourceMethodName = sourceMethodName;
        this.message = message;
    }

    public int getLevel()
    {
        return level;
    }

    public String getLoggerName()
    {
        return loggerName;
    }

    public String getSourceClassName()
    {
        return sourceClassName;
    }

    public String getSourceMethodName()
    {
        return sourceMethodName;
    }

    public String getMessage()
    {
        return message;
    }

    /**
     * Logger.log takes no throwable, so no record carries one.
     */
    public Throwable getThrown()
    {
        return null;
    }
}
