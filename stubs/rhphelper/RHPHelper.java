/*
 * Stand-in for the provisioning helper that -execRHPHelper runs and -dynamicOps loads, which these
 * machines lack. Built into rhphelper.jar when needed, never on the main class path:
 *   javac -d /tmp/rh stubs/rhphelper/RHPHelper.java && jar cf /tmp/rh/rhphelper.jar -C /tmp/rh RHPHelper.class
 * It answers with what it was asked. The keyword "fail" makes it fail.
 */
public class RHPHelper {
    /** Arguments: the home (or NOT_SPECIFIED), the keyword and its arguments. */
    public static void main(String[] args) {
        System.out.println("home=" + args[0] + " keyword=" + args[1] + " args="
                + String.join(" ", java.util.Arrays.copyOfRange(args, 2, args.length))
                + " java=" + System.getProperty("java.home"));
        if ("fail".equals(args[1])) {
            System.exit(3);
        }
    }

    public static String dynamicOps(String keyword, String[] args) {
        return keyword + "(" + String.join(",", args) + ")";
    }
}
