package oracle.cluster.util;

import oracle.cluster.common.ClusterException;

/**
 * A string that names no constant of an enum.
 */
public class EnumConstNotFoundException extends ClusterException {
    private static final long serialVersionUID = 1L;

    public EnumConstNotFoundException(String msgId, Object... args) {
        super(msgId, args);
    }
}
