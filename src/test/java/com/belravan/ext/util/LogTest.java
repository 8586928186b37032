/*
 * Tests two logging paths: the named Logger, whose records reach each handler by level, and the
 * Log helper, which writes through a penlet logger to standard error. PLAIN formats a record as
 * level, logger, class.method and message, ended by a semicolon, so several records read back as
 * one string.
 */
package com.belravan.ext.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belravan.ext.util.logging.Formatter;
import com.belravan.ext.util.logging.LogRecord;
import com.belravan.ext.util.logging.Logger;
import com.belravan.ext.util.logging.StreamHandler;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class LogTest {
    static final Formatter PLAIN = new Formatter() {
        public String format(LogRecord r) {
            return r.getLevel() + " " + r.getLoggerName() + " " + r.getSourceClassName() + "." + r.getSourceMethodName()
                    + " " + r.getMessage() + ";";
        }
    };

    @Test
    void recordsReachOnlyTheHandlersWhoseLevelTheyReach() {
        Logger logger = Logger.getLogger("levels");
        // The same name gives the same logger, and the table is process-wide, so the handlers
        // added here stay on it after the test.
        assertEquals(logger, Logger.getLogger("levels"));
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        ByteArrayOutputStream errors = new ByteArrayOutputStream();
        StreamHandler toAll = new StreamHandler(all, PLAIN);
        StreamHandler toErrors = new StreamHandler(errors, PLAIN);
        toErrors.setLevel(1000);
        logger.addHandler(toAll);
        logger.addHandler(toErrors);
        logger.setLevel(800);
        // 400 is below the logger's 800 and reaches no handler; 800 reaches toAll only, since
        // toErrors needs 1000; 1000 reaches both handlers.
        logger.log(400, "C", "m", "dropped");
        logger.log(800, "C", "m", "info");
        logger.log(1000, "C", "m", "error");
        logger.removeHandler(toErrors);
        // After the removal, only toAll gets this record.
        logger.log(1000, "C", "m", "again");
        assertEquals("800 levels C.m info;1000 levels C.m error;1000 levels C.m again;", all.toString());
        assertEquals("1000 levels C.m error;", errors.toString());
    }

    @Test
    void logWritesOneColouredLineACallToThePenletLog() {
        PrintStream stderr = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setErr(new PrintStream(out, true));
        try {
            com.belravan.penlet.Logger penletLog = new com.belravan.penlet.Logger("pen");
            Log.setLogger(penletLog);
            // Setting the same logger twice must still print hello only once.
            Log.setLogger(penletLog);
            Log.debug("Tag", "method", "hello");
            // With no logger set, the later error call writes nothing.
            Log.setLogger(null);
            Log.error("Tag", "method", "not logged");
        } finally {
            System.setErr(stderr);
        }
        String line = out.toString();
        assertEquals(line.indexOf("hello"), line.lastIndexOf("hello"), line);
        assertFalse(line.contains("not logged"), line);
        assertTrue(line.contains("[pen] "), line);
        // The expected line wraps the tag and method, and then the message, in colour escape
        // sequences after the DEBUG label.
        assertTrue(line.contains("DEBUG:\033[0;35mTag.method\033[1;35m: hello\033[0m"), line);
    }
}
