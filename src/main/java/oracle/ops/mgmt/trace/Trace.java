/*
 * Static front over the process's one TraceLogger. Every message is traced at the critical level,
 * so it is written whenever tracing is enabled and the set level is at least 1.
 */
package oracle.ops.mgmt.trace;

import java.io.PrintWriter;
import java.io.StringWriter;

import oracle.cluster.logger.SRVLevel;
import oracle.cluster.logger.TraceLogger;
import oracle.cluster.logger.TraceLoggerFactory;

/**
 * Static tracing calls, written through the process's one TraceLogger.
 */
public class Trace {
    private static final TraceLogger s_logger = TraceLoggerFactory.getTraceLogger();

    private Trace() {
    }

    public static boolean isTraceEnabled() {
        return s_logger.isTraceEnabled();
    }

    public static void out(String message) {
        s_logger.trace(SRVLevel.CRITICAL_LEVEL, message);
    }

    public static void out(Throwable t) {
        // Checks first so that the stack trace is formatted only when tracing is on.
        if (isTraceEnabled()) {
            StringWriter sw = new StringWriter();
            t.printStackTrace(new PrintWriter(sw));
            out(sw.toString());
        }
    }
}
