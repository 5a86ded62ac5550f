package oracle.cluster.remote;

/**
 * A remote command or copy failed; the message is what the remote side said.
 */
public class ExecException extends Exception {
    private static final long serialVersionUID = 1L;

    public ExecException(String message) {
        super(message);
    }
}
