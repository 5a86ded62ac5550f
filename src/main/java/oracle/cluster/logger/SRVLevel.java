package oracle.cluster.logger;

/**
 * Trace levels. A message is written when its level is at most the logger's level.
 */
public enum SRVLevel {
    CRITICAL_LEVEL(1);

    private final int m_level;

    SRVLevel(int level) {
        m_level = level;
    }

    int intValue() {
        return m_level;
    }
}
