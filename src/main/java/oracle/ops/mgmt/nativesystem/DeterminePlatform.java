package oracle.ops.mgmt.nativesystem;

/**
 * Tells the group of the running operating system.
 */
public class DeterminePlatform {
    private DeterminePlatform() {
    }

    /** "WINDOWS" on Windows, else "UNIX". */
    public static String getOSGroup() {
        return System.getProperty("os.name", "").startsWith("Windows") ? "WINDOWS" : "UNIX";
    }
}
