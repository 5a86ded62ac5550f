package oracle.cluster.resources;

/**
 * Ids of the remote execution and authentication plug-in messages; their texts are in
 * Messages.properties.
 */
public interface PrCzMsgID {
    public static final String CHANNEL_FAILED = "PRCZ-2001";
    public static final String CHANNEL_FAILED_KNOWN_HOSTS = "PRCZ-2002";
    public static final String AUTH_PLUGIN_NOT_INIT = "PRCZ-4001";
    public static final String AUTH_PLUGIN_INVALID_ARG = "PRCZ-4002";
    public static final String AUTH_PLUGIN_IS_NOT_FILE = "PRCZ-4003";
    public static final String AUTH_PLUGIN_NOT_EXECUTABLE = "PRCZ-4004";
}
