package oracle.cluster.install;

/**
 * A configuration step failed on the last node.
 */
public class LastNodeException extends ConfigException {
    private static final long serialVersionUID = 1L;

    public LastNodeException(String msgId, Object... args) {
        super(msgId, args);
    }
}
