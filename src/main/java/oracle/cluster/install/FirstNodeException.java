package oracle.cluster.install;

/**
 * A configuration step failed on the first node.
 */
public class FirstNodeException extends ConfigException {
    private static final long serialVersionUID = 1L;

    public FirstNodeException(String msgId, Object... args) {
        super(msgId, args);
    }
}
