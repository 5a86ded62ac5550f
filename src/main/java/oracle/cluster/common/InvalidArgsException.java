package oracle.cluster.common;

/**
 * An argument that is missing or not valid.
 */
public class InvalidArgsException extends ClusterException {
    private static final long serialVersionUID = 1L;

    public InvalidArgsException(String msgId, Object... args) {
        super(msgId, args);
    }
}
