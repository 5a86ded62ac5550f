/*
 * Configuration-step failure carrying a message id and its arguments, passed unchanged to
 * ClusterException; the first-node and last-node failures extend it.
 */
package oracle.cluster.install;

import oracle.cluster.common.ClusterException;

/**
 * A configuration step failed.
 */
public class ConfigException extends ClusterException {
    private static final long serialVersionUID = 1L;

    public ConfigException(String msgId, Object... args) {
        super(msgId, args);
    }
}
