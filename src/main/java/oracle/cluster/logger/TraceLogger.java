/*
 * Process-wide tracing filter: a message passes when tracing is on and its level number is at most
 * the set level, and it then goes to each added FileOutput in the order they were added.
 */
package oracle.cluster.logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Writes trace messages to its outputs while tracing is enabled and the message's level is within
 * the set level.
 */
public class TraceLogger {
    /**
     * Off until traceEnabled(true); volatile so that a switch made on one thread is seen by the
     * others.
     */
    private volatile boolean m_enabled = false;
    /**
     * Starts at the critical level, so only messages whose level number is 1 or lower pass until
     * setLevel changes it.
     */
    private volatile int m_level = SRVLevel.CRITICAL_LEVEL.intValue();
    private final List<FileOutput> m_outputs = new ArrayList<FileOutput>();

    TraceLogger() {
    }

    public int convertToTraceLevel(SRVLevel level) {
        return level.intValue();
    }

    public void traceEnabled(boolean enabled) {
        m_enabled = enabled;
    }

    public boolean isTraceEnabled() {
        return m_enabled;
    }

    public void setLevel(int level) {
        m_level = level;
    }

    public synchronized void addOutput(FileOutput output) {
        m_outputs.add(output);
    }

    public synchronized void trace(SRVLevel level, String message) {
        if (!m_enabled || level.intValue() > m_level) {
            return;
        }
        for (FileOutput out : m_outputs) {
            out.write(message);
        }
    }
}
