package oracle.cluster.impl.util;

import java.io.File;

import oracle.cluster.common.InvalidArgsException;
import oracle.cluster.resources.PrCgMsgID;

/**
 * Paths of the user's SSH files and argument checks.
 */
public class Utils {
    private static final String ROOT_USER = "root";

    private Utils() {
    }

    private static String sshPath(String name) {
        return System.getProperty("user.home") + File.separator + ".ssh" + File.separator + name;
    }

    public static String getKnownHostsPath() {
        return sshPath("known_hosts");
    }

    /** The user's .ssh/id_rsa or .ssh/id_dsa, the first that exists, else null. */
    public static String getRSADSAPath() {
        for (String name : new String[] { "id_rsa", "id_dsa" }) {
            if (new File(sshPath(name)).isFile()) {
                return sshPath(name);
            }
        }
        return null;
    }

    public static String getRootUserName() {
        return ROOT_USER;
    }

    /** Throws when the value is null or blank. */
    public static void assertInput(String value, String name) throws InvalidArgsException {
        if (value == null || value.trim().length() == 0) {
            throw new InvalidArgsException(PrCgMsgID.INVALID_ARGUMENT, name);
        }
    }

    public static void assertInputNotNull(Object value, String name) throws InvalidArgsException {
        if (value == null) {
            throw new InvalidArgsException(PrCgMsgID.INVALID_ARGUMENT, name);
        }
    }
}
