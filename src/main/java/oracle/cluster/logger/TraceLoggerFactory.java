/*
 * Keeps one TraceLogger created when the class loads; getTraceLogger is static, so callers need
 * not go through getInstance.
 */
package oracle.cluster.logger;

/**
 * Holds the one TraceLogger of the process.
 */
public class TraceLoggerFactory {
    private static final TraceLoggerFactory s_instance = new TraceLoggerFactory();
    private static final TraceLogger s_logger = new TraceLogger();

    private TraceLoggerFactory() {
    }

    public static TraceLoggerFactory getInstance() {
        return s_instance;
    }

    public static TraceLogger getTraceLogger() {
        return s_logger;
    }
}
