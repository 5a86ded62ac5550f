/*
 * Remote-channel failure with a message id and arguments, optionally wrapping the underlying
 * cause; both constructors defer to ClusterException.
 */
package oracle.cluster.priv;

import oracle.cluster.common.ClusterException;

/**
 * A remote channel could not run a command.
 */
public class ChannelException extends ClusterException {
    private static final long serialVersionUID = 1L;

    public ChannelException(String msgId, Object... args) {
        super(msgId, args);
    }

    public ChannelException(String msgId, Throwable cause, Object... args) {
        super(msgId, cause, args);
    }
}
