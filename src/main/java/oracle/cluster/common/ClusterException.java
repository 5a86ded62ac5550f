package oracle.cluster.common;

import oracle.ops.mgmt.nls.MessageBundle;

/**
 * An error built from a message id; its message is the bundle's text with the arguments.
 */
public class ClusterException extends Exception {
    private static final long serialVersionUID = 1L;

    public ClusterException(String msgId, Object... args) {
        super(MessageBundle.getMessage(msgId, true, args));
    }

    public ClusterException(String msgId, Throwable cause, Object... args) {
        super(MessageBundle.getMessage(msgId, true, args), cause);
    }
}
