package com.ixnovex.util.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Logging utilities.
 */
public final class LoggerUtil {

    /**
     * Give the handlers of a logger and of its parents the default
     * formatter: one line a record, "date time LEVEL logger: message",
     * followed by the stack trace of any exception.
     */
    public static void setDefaultFormatter( Logger logger ) {
        for ( Logger l = logger; l != null; l = l.getParent() )
            for ( Handler h : l.getHandlers() )
                h.setFormatter( DEFAULT_FORMATTER );
    }

    private static final Formatter DEFAULT_FORMATTER = new Formatter() {
        public String format( LogRecord r ) {
            final StringWriter trace = new StringWriter();
            if ( r.getThrown() != null )
                r.getThrown().printStackTrace( new PrintWriter( trace ) );
            return String.format( "%1$tF %1$tT %2$s %3$s: %4$s%n%5$s",
                r.getMillis(), r.getLevel(), r.getLoggerName(),
                formatMessage( r ), trace );
        }
    };

    private LoggerUtil() {
        // no instances
    }
}
/* vim:set et sw=4 ts=4: */
