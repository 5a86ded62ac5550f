/*
 * Failure of an authentication plug-in call, carrying a message id and arguments for
 * ClusterException.
 */
package oracle.cluster.remote;

import oracle.cluster.common.ClusterException;

/**
 * An authentication plug-in call failed.
 */
public class RhpAuthPluginException extends ClusterException {
    private static final long serialVersionUID = 1L;

    public RhpAuthPluginException(String msgId, Object... args) {
        super(msgId, args);
    }
}
