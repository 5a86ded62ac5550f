package oracle.ops.util;

/**
 * Settings of the running product.
 */
public class Utils {
    private Utils() {
    }

    /** True only when the system property srvm.development is "true". */
    public static boolean isDevelopmentEnv() {
        return Boolean.getBoolean("srvm.development");
    }
}
