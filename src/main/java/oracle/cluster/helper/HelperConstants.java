package oracle.cluster.helper;

/**
 * Constants shared by srvmhelper and its callers.
 */
public interface HelperConstants {
    /** Placeholder for a positional argument that is not given. */
    public static final String NOT_SPECIFIED = "NOT_SPECIFIED";
    /** Placeholder for the admin groups of checkdbinst when none are given. */
    public static final String GROUP_PLACEHOLDER = "GROUP_PLACEHOLDER";

    /** Tags around a command's result, its final status and an error. */
    public static final String RESULT_TAG_BEGIN = "<RESULT>";
    public static final String RESULT_TAG_END = "</RESULT>";
    public static final String SUCCESS_TAG_BEGIN = "<SUCCESS>";
    public static final String SUCCESS_TAG_END = "</SUCCESS>";
    public static final String ERROR_TAG_BEGIN = "<ERROR>";
    public static final String ERROR_TAG_END = "</ERROR>";
}
