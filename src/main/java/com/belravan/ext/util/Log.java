/*
 * Static logging facade that routes debug, info and error messages through a named Logger to a
 * StreamHandler whose formatter writes ANSI-colored lines. setLogger must run before anything is
 * printed: until init sees a non-null output stream, doLog stays false and every log call is
 * dropped. Each init removes the logger's existing handlers and installs at most one stream
 * handler, with logger and handler levels both set to the lowest int so no record is filtered by
 * level. Every public entry point is synchronized on the class.
 */
package com.belravan.ext.util;

import com.belravan.ext.util.logging.Formatter;
import com.belravan.ext.util.logging.Handler;
import com.belravan.ext.util.logging.Level;
import com.belravan.ext.util.logging.LogRecord;
import com.belravan.ext.util.logging.Logger;
import com.belravan.ext.util.logging.StreamHandler;

import java.io.OutputStream;

public final class Log
{
    private static Logger logger;

    public static final class PenletLogFormatter extends Formatter
    {
        private static final String LINE_SEPARATOR;
        
        static
        {
            String ls = System.getProperty("line.separator");
            // Falls back to a bare newline when the system property is unset.
            LINE_SEPARATOR = (null != ls ? ls : "\n");
        }
        
        /**
         * Format a log record.
         * @pre.mt.safe This formatter instance is thread-safe.
         * @param r The log record to format.
         * @return The formatted record as a string.
         */
        public String format(LogRecord r)
        {
            // Builds [logger] LEVEL:Class.method: message plus a reset code and line separator;
            // for level 800, logger app, class Foo, method bar and message hi, it gives cyan [app]
            // followed by green INFO:Foo.bar: hi.
            StringBuffer buf = new StringBuffer();
            int level = r.getLevel();
            String levelColor = getLevelColor(level);
            String sourceColor = getSourceColor(level);
            if (null != r.getLoggerName())
            {
                buf.append("\033[1;36m").append('[').append(r.getLoggerName()).append("] ");
            }
            buf.append(levelColor).append(levelToString(level));
            if (null != r.getSourceClassName())
            {
                buf.append(':').append(sourceColor).append(r.getSourceClassName());
                if (null != r.getSourceMethodName())
                {
                    buf.append('.').append(r.getSourceMethodName());
                }
            }
            else if (null != r.getSourceMethodName())
            {
                buf.append(':').append(sourceColor).append(r.getSourceMethodName());
            }
            if (null != r.getMessage())
            {
                buf.append(levelColor).append(": ").append(r.getMessage());
            }
            buf.append("\033[0m").append(LINE_SEPARATOR);
            if (null != r.getThrown())
            {
                // The stack trace goes to standard error through printStackTrace and is not part
                // of the returned string.
                r.getThrown().printStackTrace();
            }
            return buf.toString();
        }
        
        /**
         * Only the four exact values used by this class get short names; any other level is named
         * by Level.toString.
         */
        private static String levelToString(int level)
        {
            switch (level)
            {
                case 400:
                    return "DEBUG";
                case 800:
                    return "INFO";
                case 900:
                    return "WARN";
                case 1000:
                    return "ERROR";
                default:
                    return Level.toString(level);
            }
        }
        
        /**
         * Bold color bands by level: below 400 white, 400 to 699 magenta, 700 to 799 blue, 800 to
         * 899 green, 900 to 999 yellow, 1000 and above red.
         */
        private static String getLevelColor(int level)
        {
            if (level < 400) return "\033[1;37m";
            if (level < 700) return "\033[1;35m";
            if (level < 800) return "\033[1;34m";
            if (level < 900) return "\033[1;32m";
            if (level < 1000) return "\033[1;33m";
            return "\033[1;31m";
        }
        
        /**
         * Same bands as the level color, but in the non-bold variant used for the class and method
         * names.
         */
        private static String getSourceColor(int level)
        {
            if (level < 400) return "\033[0;37m";
            if (level < 700) return "\033[0;35m";
            if (level < 800) return "\033[0;34m";
            if (level < 900) return "\033[0;32m";
            if (level < 1000) return "\033[0;33m";
            return "\033[0;31m";
        }
    }
    
    /**
     * Gates every log call; it is only true after init has installed a stream handler.
     */
    private static boolean doLog = false;
    
    private static synchronized void init(String name, OutputStream out)
    {
        // A null name is replaced by the empty string before the logger lookup.
        if (null == name) name = "";
        logger = Logger.getLogger(name);
        logger.setLevel(Integer.MIN_VALUE);
        Handler[] handlers = logger.getHandlers();
        int i = handlers.length;
        // Walks the handler array backwards from its last index down to zero, removing each
        // handler.
        while(--i >= 0)
        {
            logger.removeHandler(handlers[i]);
        }
        if (null != out)
        {
            Handler h = new StreamHandler(out, new PenletLogFormatter());
            h.setLevel(Integer.MIN_VALUE);
            logger.addHandler(h);
            doLog = true;
        }
        else
        {
            doLog = false;
        }
    }
    
    /**
     * A null penlet logger clears all handlers and turns logging off.
     */
    public static synchronized void setLogger(com.belravan.penlet.Logger penletLogger)
    {
        if (null == penletLogger)
        {
            init(null, null);
        }
        else
        {
            init(penletLogger.getName(), penletLogger.getOutputStream());
        }
    }
    
    public static synchronized void debug(String tag, String methodName, String message)
    {
        // 400 matches the DEBUG case in the formatter, just as 800 is INFO and 1000 is ERROR.
        if (doLog) logger.log(400, tag, methodName, message);
    }
    
    public static synchronized void info(String tag, String methodName, String message)
    {
        if (doLog) logger.log(800, tag, methodName, message);
    }
    
    public static synchronized void error(String tag, String methodName, String message)
    {
        if (doLog) logger.log(1000, tag, methodName, message);
    }
}
