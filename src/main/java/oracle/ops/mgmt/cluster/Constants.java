package oracle.ops.mgmt.cluster;

/**
 * Constants shared by the cluster classes.
 */
public interface Constants {
    public static final String LINE_SEPARATOR = System.lineSeparator();
}
