/*
 * General message ids, each looked up in the Messages bundle by MessageBundle.getMessage. The
 * tests match them in the helper's output, for example PRCG-1005 for a bad argument and PRCG-1007
 * for a missing path.
 */
package oracle.cluster.resources;

/**
 * Ids of the general messages; their texts are in Messages.properties.
 */
public interface PrCgMsgID {
    public static final String INVALID_OPTION = "PRCG-1001";
    public static final String UNEXPECTED_INTERNAL_ERROR = "PRCG-1002";
    public static final String METHOD_NOT_FOUND = "PRCG-1003";
    public static final String COMMAND_FAILED = "PRCG-1004";
    /**
     * Raised by Utils.assertInput and assertInputNotNull, with the argument's name as the message
     * argument.
     */
    public static final String INVALID_ARGUMENT = "PRCG-1005";
    public static final String NODE_COMMAND_FAILED = "PRCG-1006";
    public static final String PATH_NOT_FOUND = "PRCG-1007";
    /**
     * The -copyFrom test expects this message to read Operation on "path" failed, with the path it
     * was given.
     */
    public static final String FILE_OPERATION_FAILED = "PRCG-1008";
    public static final String VALUE_NOT_FOUND = "PRCG-1009";
    public static final String PATCH_NOT_APPLIED = "PRCG-1010";
    public static final String PATCH_ACTION_FAILED = "PRCG-1011";
    public static final String CRSCTL_FAILED = "PRCG-1012";
    public static final String RESOURCE_NOT_RUNNING = "PRCG-1013";
    public static final String ENTITY_NOT_FOUND = "PRCG-1014";
    public static final String DB_NOT_ADMIN_MANAGED = "PRCG-1015";
    public static final String VERIFICATION_FAILED = "PRCG-1016";
    public static final String CREDENTIALS_EXIST = "PRCG-1017";
    public static final String NO_CREDENTIALS = "PRCG-1018";
    public static final String JAR_NOT_FOUND = "PRCG-1019";
    public static final String PROGRAM_FAILED = "PRCG-1020";
}
