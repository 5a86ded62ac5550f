package oracle.cluster.util;

import oracle.cluster.common.ClusterException;

/**
 * An operation over several nodes failed on some of them.
 */
public class CompositeOperationException extends ClusterException {
    private static final long serialVersionUID = 1L;

    public CompositeOperationException(String msgId, Object... args) {
        super(msgId, args);
    }
}
