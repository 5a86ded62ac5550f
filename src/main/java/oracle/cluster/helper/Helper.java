/*
 * Runs the srvmhelper command line: options are registered with addCommandLineOption,
 * parseArguments maps args[0] to a method name, and processCommandLine calls that public int
 * method(String[]) by reflection. The commands share a few building blocks. runOnNode runs shell
 * commands locally or over SSH, crsctl runs the cluster tool and parses its ATTR=VALUE listings,
 * runOpatch and lsinventory read patch data, and a small line protocol talks to copy and progress
 * listeners over sockets. Every command writes its answer through displayResult and its errors
 * through displayExecutionError, both shaped by the shared m_useTags flag. A helper that has
 * already reported a failure returns null, which the command turns into status 1.
 */
package oracle.cluster.helper;

import java.io.File;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import oracle.cluster.impl.crs.ResourceLiterals;
import oracle.cluster.impl.priv.JSChChannel;
import oracle.cluster.impl.remote.JSCHCopyCommand;
import oracle.cluster.impl.util.Utils;
import oracle.cluster.resources.PrCgMsgID;
import oracle.ops.mgmt.command.CommandResult;
import oracle.ops.mgmt.nls.MessageBundle;
import oracle.ops.mgmt.trace.Trace;

/**
 * srvmhelper's option table and the commands it runs. Each command is a public method
 * int name(String[] args) where args[0] is the option; it returns 0 when it did its work and 1
 * after it reported why it failed.
 */
public class Helper implements HelperConstants {

    /** One registered option: its string, its minimum token count, its method and its usage. */
    public static class CommandLineOption {
        /**
         * Compared with args[0] by exact, case-sensitive equality.
         */
        private final String m_option;
        /**
         * Minimum length of the whole args array, the option itself included, so a value of 3
         * means the option plus two values.
         */
        private final int m_numArgs;
        /**
         * Name returned by parseArguments and later handed to processCommandLine as the method to
         * invoke.
         */
        private final String m_methodName;
        private final String m_usage;

        public CommandLineOption(String option, int numArgs, String methodName, String usage) {
            m_option = option;
            m_numArgs = numArgs;
            m_methodName = methodName;
            m_usage = usage;
        }
    }

    /**
     * Kept in registration order: printUsage lists options in this order, and parseArguments takes
     * the first option whose string matches.
     */
    private final ArrayList<CommandLineOption> m_options = new ArrayList<CommandLineOption>();
    /**
     * Starts true and is read by displayResult, displayExecutionSuccess and displayExecutionError
     * on every call, so changing it switches all later output between tagged and plain.
     */
    private boolean m_useTags = true;

    public Helper() {
    }

    /**
     * There is no duplicate check; a second registration of the same option string is never
     * selected, because parseArguments returns at the first match.
     */
    public void addCommandLineOption(String option, int numArgs, String methodName, String usage) {
        m_options.add(new CommandLineOption(option, numArgs, methodName, usage));
    }

    /**
     * Returns the method registered for args[0], or NOT_SPECIFIED after printing the usage when
     * there is no option, an unknown one or fewer tokens than registered.
     */
    public String parseArguments(String[] args) {
        // With no option at all, the full usage is printed, not a single entry.
        if (args == null || args.length == 0) {
            printUsage(null);
            return NOT_SPECIFIED;
        }
        for (CommandLineOption opt : m_options) {
            if (opt.m_option.equals(args[0])) {
                // Example: an option registered with 3 and called as "opt value" has length 2 < 3,
                // so only that option's usage line is printed.
                if (args.length < opt.m_numArgs) {
                    printUsage(opt);
                    return NOT_SPECIFIED;
                }
                return opt.m_methodName;
            }
        }
        // An unknown option is named in the message before the full usage is listed.
        System.out.println(MessageBundle.getMessage(PrCgMsgID.INVALID_OPTION, true, args[0]));
        printUsage(null);
        return NOT_SPECIFIED;
    }

    /**
     * With null every option is listed; otherwise the identity comparison prints only the entry
     * that was passed.
     */
    private void printUsage(CommandLineOption only) {
        System.out.println("Usage: srvmhelper <option> [args...]");
        for (CommandLineOption opt : m_options) {
            if (only == null || only == opt) {
                System.out.println("  " + opt.m_option + ": " + opt.m_usage);
            }
        }
    }

    /**
     * Runs the public method int methodName(String[]) of className, on this object when it is of
     * that class, and returns its status; 1 when the method is missing or throws.
     */
    public int processCommandLine(String className, String methodName, String[] args) {
        Trace.out("running " + className + "." + methodName);
        try {
            Class<?> cls = Class.forName(className);
            // When the class is this object's class or a supertype of it, the call runs on this
            // very object, so m_useTags set earlier still applies. Any other class is built with
            // its no-argument constructor; if it has none, the resulting exception is a
            // ReflectiveOperationException and is reported below.
            Object target = cls.isInstance(this) ? this : cls.getDeclaredConstructor().newInstance();
            Method method;
            try {
                // getMethod finds only public methods, inherited ones included, with exactly one
                // String[] parameter.
                method = cls.getMethod(methodName, String[].class);
            } catch (NoSuchMethodException e) {
                displayExecutionError(MessageBundle.getMessage(PrCgMsgID.METHOD_NOT_FOUND, true,
                        methodName, className));
                return 1;
            }
            // The cast to Object passes the array as the one argument instead of spreading it as
            // varargs; the command's int return arrives boxed as an Integer.
            return ((Integer) method.invoke(target, (Object) args)).intValue();
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            Trace.out("command failed: " + cause);
            displayExecutionError(MessageBundle.getMessage(PrCgMsgID.COMMAND_FAILED, true,
                    methodName, String.valueOf(cause.getMessage())));
            return 1;
        } catch (ReflectiveOperationException e) {
            displayExecutionError(MessageBundle.getMessage(PrCgMsgID.COMMAND_FAILED, true,
                    methodName, e.toString()));
            return 1;
        }
    }

    public void setUseTags(boolean useTags) {
        m_useTags = useTags;
    }

    /** Prints a command's result, inside the result tags while tags are on. */
    public void displayResult(String result) {
        System.out.println(m_useTags ? RESULT_TAG_BEGIN + result + RESULT_TAG_END : result);
    }

    public void displayExecutionSuccess() {
        // In tagged mode success is shown as the status "0" between the success tags.
        System.out.println(m_useTags ? SUCCESS_TAG_BEGIN + "0" + SUCCESS_TAG_END : "Succeeded");
    }

    public void displayExecutionError(String message) {
        System.out.println(m_useTags ? ERROR_TAG_BEGIN + message + ERROR_TAG_END : message);
    }

    /** This host's short name. */
    protected static String getLocalNode() {
        try {
            // Keeps the text before the first dot, e.g. "db1.cluster.local" becomes "db1".
            // runOnNode and copyFiles compare node names against this value.
            return InetAddress.getLocalHost().getHostName().split("\\.")[0];
        } catch (IOException e) {
            // UnknownHostException is an IOException, so a host that cannot resolve its own name
            // falls back to "localhost".
            return "localhost";
        }
    }

    /** Quotes a value as one word for the shell. */
    protected static String quote(String value) {
        // Each embedded quote closes the quoting, adds an escaped quote and reopens it: it's
        // becomes 'it'\''s', which the shell reads as one word.
        return "'" + value.replace("'", "'\\''") + "'";
    }

    /**
     * Runs a shell command on the node: locally when the node is this host, otherwise over SSH as
     * the current user with the user's key. Returns its output, or null after reporting the
     * failure with the node's name.
     */
    protected String runOnNode(String node, String command) {
        Trace.out("running on node " + node + ": " + command);
        String output;
        String error;
        int status;
        // The match ignores case but uses the short name, so a fully qualified name for this host
        // takes the SSH path.
        if (node.equalsIgnoreCase(getLocalNode())) {
            try {
                // Standard error goes to a temporary file, so only standard output is read as a
                // pipe and a chatty stderr cannot stall the read below.
                File err = File.createTempFile("srvmhelper", ".err");
                Process p = new ProcessBuilder("/bin/sh", "-c", command)
                        .redirectError(err).start();
                // Output is read to the end before waitFor; waiting first could block a process
                // whose output fills the pipe.
                output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
                status = p.waitFor();
                error = new String(Files.readAllBytes(err.toPath()), StandardCharsets.UTF_8).trim();
                // An empty stderr is replaced by "exit status N", so the failure message always
                // has text.
                error = error.isEmpty() ? "exit status " + status : error;
                err.delete();
            } catch (IOException | InterruptedException e) {
                output = null;
                status = -1;
                error = e.toString();
            }
        } else {
            // Connects as the current OS user with the key file that Utils.getRSADSAPath gives.
            JSChChannel channel = new JSChChannel(node, System.getProperty("user.name"), "",
                    Utils.getRSADSAPath(), "", 30, null, null);
            CommandResult result = channel.execCommand(command, null, null);
            // Only the first element of the result strings is taken as the output.
            output = result.getResultString() == null ? "" : result.getResultString()[0];
            // A result carrying an exception counts as status -1 whatever OS code it holds.
            status = result.getException() == null ? result.getOSErrCode() : -1;
            // The error text prefers the exception's message, then the OS strings joined by
            // spaces, then "exit status N".
            error = result.getException() != null ? result.getException().getMessage()
                    : result.getOSStrings() == null ? "exit status " + status
                    : String.join(" ", result.getOSStrings());
        }
        // Any non-zero status is reported with the node, command and error text, and null tells
        // every caller that the report has already been made.
        if (status != 0) {
            displayExecutionError(MessageBundle.getMessage(PrCgMsgID.NODE_COMMAND_FAILED, true,
                    node, command, error));
            return null;
        }
        return output;
    }

    /** Runs the command on every node of the comma-separated list; false when one failed. */
    private boolean runOnNodes(String nodeList, String command) {
        // Nodes run one after another and the loop stops at the first failure, so earlier nodes
        // keep whatever the command changed.
        for (String node : nodeList.split(",")) {
            if (runOnNode(node.trim(), command) == null) {
                return false;
            }
        }
        return true;
    }

    /** True when the command prints true on every node; null when it failed on one. */
    private Boolean isTrueOnNodes(String nodeList, String command) {
        // Unlike runOnNodes, a false answer does not stop the loop. Only a failed command does, so
        // with answers "true" and "false" both nodes run and the result is false.
        boolean all = true;
        for (String node : nodeList.split(",")) {
            String out = runOnNode(node.trim(), command);
            if (out == null) {
                return null;
            }
            // parseBoolean accepts only "true" in any case, so any other output, including an
            // empty one, counts as false.
            all &= Boolean.parseBoolean(out);
        }
        return all;
    }

    /** Prints the value and gives 0; 1 for null, a failure already reported. */
    private int displayValue(String value) {
        // Null means a helper already printed the error, so nothing else is printed.
        if (value == null) {
            return 1;
        }
        displayResult(value);
        return 0;
    }

    private int displayBoolean(Boolean answer) {
        // A null answer stands for a reported failure and gives status 1.
        return displayValue(answer == null ? null : String.valueOf(answer));
    }

    private int fileError(String path, Exception e) {
        displayExecutionError(MessageBundle.getMessage(PrCgMsgID.FILE_OPERATION_FAILED, true,
                path, e.toString()));
        return 1;
    }

    /** Size in kilobytes of the files under the path, or -1 after reporting a missing path. */
    private long dirSizeKB(String path) throws IOException {
        // A missing path is reported here, and callers treat -1 as a failure already shown.
        if (!new File(path).exists()) {
            displayExecutionError(MessageBundle.getMessage(PrCgMsgID.PATH_NOT_FOUND, true, path));
            return -1;
        }
        try (Stream<Path> files = Files.walk(Paths.get(path))) {
            // Only regular files count; directory entries add nothing to the size.
            long bytes = files.filter(Files::isRegularFile).mapToLong(f -> f.toFile().length()).sum();
            // Rounds up to whole kilobytes: 0 bytes gives 0, 1 to 1024 bytes give 1, and 1025
            // gives 2.
            return (bytes + 1023) / 1024;
        }
    }

    public int createMarkerFile(String[] args) {
        try {
            // args[1] is the path and args[2] the content; the file is created, or truncated and
            // overwritten when it exists.
            Files.write(Paths.get(args[1]), args[2].getBytes(StandardCharsets.UTF_8));
            return 0;
        } catch (IOException e) {
            return fileError(args[1], e);
        }
    }

    public int getDirSize(String[] args) throws IOException {
        // An IOException from walking the tree propagates, so processCommandLine reports it as a
        // failed command.
        long size = dirSizeKB(args[1]);
        return displayValue(size < 0 ? null : String.valueOf(size));
    }

    public int isPathWritableRecursive(String[] args) {
        // Made absolute so that getParentFile can climb to the root for a relative path.
        File path = new File(args[1]).getAbsoluteFile();
        if (path.exists()) {
            // When args[2] is "true" the existing path must also be a directory.
            return displayBoolean(path.canWrite()
                    && (!Boolean.parseBoolean(args[2]) || path.isDirectory()));
        }
        // A missing path is judged by its nearest existing ancestor: for /a/b/c where only /a
        // exists, the answer is whether /a is a writable directory.
        while (!path.exists()) {
            path = path.getParentFile();
        }
        return displayBoolean(path.isDirectory() && path.canWrite());
    }

    public int getOracleUser(String[] args) throws IOException {
        // The owner of bin/oracle under the home is reported; a home without that file reports the
        // home folder's own owner.
        File oracle = new File(args[1], "bin/oracle");
        File path = oracle.exists() ? oracle : new File(args[1]);
        if (!path.exists()) {
            displayExecutionError(MessageBundle.getMessage(PrCgMsgID.PATH_NOT_FOUND, true, args[1]));
            return 1;
        }
        displayResult(Files.getOwner(path.toPath()).getName());
        return 0;
    }

    /** The first element of the tag in the inventory file whose attribute has the value, or null. */
    private Element findInventoryElement(String home, String file, String tag, String attr,
            String value) throws Exception {
        // The inventory file is looked up under the home given as the first argument.
        File xml = new File(home, "inventory/ContentsXML/" + file);
        if (!xml.exists()) {
            displayExecutionError(MessageBundle.getMessage(PrCgMsgID.PATH_NOT_FOUND, true, xml.getPath()));
            return null;
        }
        // getElementsByTagName returns matches at any depth, in document order, so the first match
        // is the first in the file.
        NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml)
                .getElementsByTagName(tag);
        for (int i = 0; i < list.getLength(); i++) {
            Element e = (Element) list.item(i);
            // A null value accepts the first element of the tag, whatever its attributes.
            if (value == null || value.equals(e.getAttribute(attr))) {
                return e;
            }
        }
        // The message names the value sought, or the tag when no value was given.
        displayExecutionError(MessageBundle.getMessage(PrCgMsgID.VALUE_NOT_FOUND, true,
                value == null ? tag : value, xml.getPath()));
        return null;
    }

    public int getPlatformID(String[] args) throws Exception {
        // Finds the PROPERTY whose NAME is ARU_ID and prints its VAL attribute.
        Element property = findInventoryElement(args[1], "oraclehomeproperties.xml", "PROPERTY",
                "NAME", "ARU_ID");
        return displayValue(property == null ? null : property.getAttribute("VAL"));
    }

    public int getdbswVer(String[] args) throws Exception {
        // The first TL_LIST is taken, then the first COMP inside it, whose VER attribute is
        // printed.
        Element topLevel = findInventoryElement(args[1], "comps.xml", "TL_LIST", null, null);
        if (topLevel == null) {
            return 1;
        }
        NodeList comps = topLevel.getElementsByTagName("COMP");
        if (comps.getLength() == 0) {
            displayExecutionError(MessageBundle.getMessage(PrCgMsgID.VALUE_NOT_FOUND, true, "COMP",
                    new File(args[1], "inventory/ContentsXML/comps.xml").getPath()));
            return 1;
        }
        displayResult(((Element) comps.item(0)).getAttribute("VER"));
        return 0;
    }

    public int makeDir(String[] args) {
        // mkdir -p creates missing parents and succeeds when the folder already exists, so a
        // repeated run on a node does not fail.
        return runOnNodes(args[1], "mkdir -p " + quote(args[2])) ? 0 : 1;
    }

    public int deleteDir(String[] args) {
        return runOnNodes(args[1], "rm -rf " + quote(args[2])) ? 0 : 1;
    }

    private Boolean dirWritable(String nodeList, String dir) {
        // The remote user must see a writable directory on every node; a missing path prints false
        // rather than failing.
        return isTrueOnNodes(nodeList, "if [ -d " + quote(dir) + " ] && [ -w "
                + quote(dir) + " ]; then echo true; else echo false; fi");
    }

    /** Whether a file made in the folder on the first node is seen on every node; null after a failure. */
    private Boolean sharedPath(String nodeList, String dir) {
        // Only the first node in the list creates the marker, and the nanoTime suffix keeps
        // repeated checks from reusing one name.
        String first = nodeList.split(",")[0].trim();
        String marker = quote(dir + "/.srvmhelper_shared_" + System.nanoTime());
        if (runOnNode(first, "touch " + marker) == null) {
            return null;
        }
        // The marker is already quoted, so it goes into the test unquoted; every node, including
        // the first, must see it.
        Boolean shared = isTrueOnNodes(nodeList, "if [ -e " + marker + " ]; then echo true; else echo false; fi");
        // Removal runs whether or not the check succeeded, and its outcome does not change the
        // answer.
        runOnNode(first, "rm -f " + marker);
        return shared;
    }

    public int isDirWritable(String[] args) {
        return displayBoolean(dirWritable(args[1], args[2]));
    }

    public int isSharedPath(String[] args) {
        return displayBoolean(sharedPath(args[1], args[2]));
    }

    public int checkEnoughSpace(String[] args) throws IOException {
        // With args[4] NOT_SPECIFIED the size needed is args[1]'s local size in KB; otherwise
        // args[4] is taken as kilobytes. -1 means the missing path was already reported.
        long needed = NOT_SPECIFIED.equals(args[4]) ? dirSizeKB(args[1]) : Long.parseLong(args[4]);
        if (needed < 0) {
            return 1;
        }
        // On each node of args[2], the shell climbs from args[3] to its nearest existing ancestor,
        // and the fourth column of the df -Pk line gives the free KB there. Example: needed 2048
        // with 1000 free prints false.
        return displayBoolean(isTrueOnNodes(args[2], "p=" + quote(args[3])
                + "; while [ ! -e \"$p\" ]; do p=$(dirname \"$p\"); done; "
                + "[ $(df -Pk \"$p\" | tail -1 | awk '{print $4}') -ge " + needed
                + " ] && echo true || echo false"));
    }

    public int removeFiles(String[] args) {
        // All files go into one rm -f, which ignores missing ones, and the same command runs on
        // each node of args[2].
        StringBuilder cmd = new StringBuilder("rm -f");
        for (String file : args[1].split(",")) {
            cmd.append(' ').append(quote(file.trim()));
        }
        return runOnNodes(args[2], cmd.toString()) ? 0 : 1;
    }

    public int copyAndChown(String[] args) {
        StringBuilder cmd = new StringBuilder("true");
        for (String file : args[3].split(",")) {
            String copy = args[4] + "/" + new File(file.trim()).getName();
            cmd.append(" && cp ").append(quote(file.trim())).append(' ').append(quote(copy))
                    .append(" && chown ").append(quote(args[1] + ":" + args[2])).append(' ')
                    .append(quote(copy));
        }
        return runOnNode(getLocalNode(), cmd.toString()) == null ? 1 : 0;
    }

    /** Reads one line of a copy listener connection, without its newline; null at the end. */
    static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        // Bytes are read one at a time so that nothing past the newline is consumed; copyTo
        // depends on this to read the file data that follows the answer line.
        while ((c = in.read()) != '\n') {
            if (c == -1) {
                // At end of stream, a partial line is returned as it is and an empty one as null.
                return sb.length() == 0 ? null : sb.toString();
            }
            sb.append((char) c);
        }
        return sb.toString();
    }

    /** A connection to the progress listener given as host:port, or null for none. */
    private static PrintWriter openProgress(String hostAndPort) throws IOException {
        if (!isGiven(hostAndPort)) {
            return null;
        }
        // The port is taken after the last colon, e.g. "node1:6000" connects to node1 on port
        // 6000.
        int colon = hostAndPort.lastIndexOf(':');
        Socket socket = new Socket(hostAndPort.substring(0, colon),
                Integer.parseInt(hostAndPort.substring(colon + 1)));
        // Autoflush makes each println reach the listener at once.
        return new PrintWriter(socket.getOutputStream(), true);
    }

    /** True when the relative path matches one line of the list file ('*' matches any text). */
    private static boolean matchesList(String listFile, String relPath) throws IOException {
        for (String line : Files.readAllLines(Paths.get(listFile))) {
            String pattern = line.trim();
            // The pattern is quoted literally and each '*' closes the quote, inserts .* and
            // reopens it, so "*.ctl" becomes \Q\E.*\Q.ctl\E. String.matches requires the whole
            // relative path to match, and blank lines are skipped.
            if (pattern.length() > 0 && relPath.matches(("\\Q" + pattern + "\\E").replace("*", "\\E.*\\Q"))) {
                return true;
            }
        }
        return false;
    }

    private static boolean isGiven(String arg) {
        // The NOT_SPECIFIED marker, the literal text "null" and a Java null all count as not
        // given.
        return arg != null && !NOT_SPECIFIED.equals(arg) && !"null".equals(arg);
    }

    /**
     * Copies the files (paths relative to source) into the destination on every node, keeping
     * their modes, and sends a progress line for each file copied; false after reporting a failure.
     */
    private boolean copyFiles(List<String> files, String source, String dest, String nodeList,
            PrintWriter progress) throws Exception {
        for (String node : nodeList.split(",")) {
            node = node.trim();
            boolean local = node.equalsIgnoreCase(getLocalNode());
            if (!local) {
                // For a remote node, one mkdir -p creates the destination and every file's parent
                // folder first, because each remote copy targets the parent folder.
                StringBuilder mkdir = new StringBuilder("mkdir -p ").append(quote(dest));
                for (String f : files) {
                    mkdir.append(' ').append(quote(new File(dest, f).getParent()));
                }
                if (runOnNode(node, mkdir.toString()) == null) {
                    return false;
                }
            }
            for (String f : files) {
                File target = new File(dest, f);
                if (local) {
                    // A local copy keeps the file's attributes and replaces an existing target.
                    target.getParentFile().mkdirs();
                    Files.copy(Paths.get(source, f), target.toPath(), StandardCopyOption.COPY_ATTRIBUTES,
                            StandardCopyOption.REPLACE_EXISTING);
                } else {
                    // The remote copy runs as the current OS user with the same key file that
                    // runOnNode uses.
                    JSCHCopyCommand copy = new JSCHCopyCommand(new File(source, f).getPath(), node,
                            target.getParent(), false, System.getProperty("user.name"), "",
                            Utils.getRSADSAPath(), null, "", 30, false);
                    if (!copy.execute()) {
                        displayExecutionError(MessageBundle.getMessage(PrCgMsgID.NODE_COMMAND_FAILED, true,
                                node, "copy " + f, copy.getCommandResult().getException()));
                        return false;
                    }
                }
                // One progress line is sent per file per node, after that file's copy.
                if (progress != null) {
                    progress.println("Copied " + f + " to " + node + ":" + dest);
                }
            }
        }
        return true;
    }

    /** Lists the regular files under the source, relative to it, or null after reporting it missing. */
    private List<String> listFiles(String source, boolean recursive) throws IOException {
        if (!new File(source).isDirectory()) {
            displayExecutionError(MessageBundle.getMessage(PrCgMsgID.PATH_NOT_FOUND, true, source));
            return null;
        }
        // Depth 1 lists only files directly in the source; otherwise the whole tree is walked.
        // Paths come back relative and sorted.
        try (Stream<Path> walk = Files.walk(Paths.get(source), recursive ? Integer.MAX_VALUE : 1)) {
            return walk.filter(Files::isRegularFile).map(f -> Paths.get(source).relativize(f).toString())
                    .sorted().collect(Collectors.toList());
        }
    }

    private static boolean nameHasDB(String relPath, String dbUniqueName) {
        // The test ignores case and looks only at the file name, so a folder that contains the
        // name does not count.
        return new File(relPath).getName().toLowerCase().contains(dbUniqueName.toLowerCase());
    }

    public int copyDir(String[] args) throws Exception {
        List<String> files = listFiles(args[1], true);
        if (files == null) {
            return 1;
        }
        List<String> chosen = new ArrayList<String>();
        for (String f : files) {
            // args[3] is the include list and args[4] the exclude list. A file is kept when it
            // matches the include list, matches nothing in the exclude list and has args[7] in its
            // name, each test applying only when its argument is given.
            if ((!isGiven(args[3]) || matchesList(args[3], f)) && (!isGiven(args[4]) || !matchesList(args[4], f))
                    && (!isGiven(args[7]) || nameHasDB(f, args[7]))) {
                chosen.add(f);
            }
        }
        // try-with-resources accepts a null resource, so with no listener in args[6] nothing is
        // opened or closed. args[5] lists the target nodes.
        try (PrintWriter progress = openProgress(args[6])) {
            return copyFiles(chosen, args[1], args[2], args[5], progress) ? 0 : 1;
        }
    }

    public int copyDBS(String[] args) throws Exception {
        // Only files directly in args[1] are copied, and the copy goes into args[2] on this host
        // only.
        List<String> files = listFiles(args[1], false);
        if (files == null) {
            return 1;
        }
        if (args.length > 4 && isGiven(args[4])) {
            // args[4] is optional; when present, only files whose names hold it are copied.
            files.removeIf(f -> !nameHasDB(f, args[4]));
        }
        try (PrintWriter progress = openProgress(args[3])) {
            return copyFiles(files, args[1], args[2], getLocalNode(), progress) ? 0 : 1;
        }
    }

    /** Reports the listener's answer: 0 for OK, 1 after reporting its ERROR reason. */
    private int listenerAnswer(String answer, String path) {
        // Any answer starting with "OK" succeeds. Otherwise the leading "ERROR " is stripped, and
        // null means the listener closed the connection without answering.
        if (answer != null && answer.startsWith("OK")) {
            return 0;
        }
        displayExecutionError(MessageBundle.getMessage(PrCgMsgID.FILE_OPERATION_FAILED, true, path,
                answer == null ? "no answer" : answer.replaceFirst("^ERROR ", "")));
        return 1;
    }

    public int copyFrom(String[] args) throws IOException {
        File source = new File(args[3]);
        if (!source.isFile()) {
            displayExecutionError(MessageBundle.getMessage(PrCgMsgID.PATH_NOT_FOUND, true, args[3]));
            return 1;
        }
        try (Socket socket = new Socket(args[1], Integer.parseInt(args[2]))) {
            OutputStream out = socket.getOutputStream();
            // The request is "PUT <size> <remote path>" followed by the raw bytes of the file; the
            // listener's answer line then decides the status.
            out.write(("PUT " + source.length() + " " + args[4] + "\n").getBytes(StandardCharsets.UTF_8));
            Files.copy(source.toPath(), out);
            out.flush();
            return listenerAnswer(readLine(socket.getInputStream()), args[4]);
        }
    }

    public int copyTo(String[] args) throws IOException {
        try (Socket socket = new Socket(args[1], Integer.parseInt(args[2]))) {
            // The request is "GET <path>". A successful answer has the form "OK <size>", and
            // exactly that many bytes follow on the stream.
            socket.getOutputStream().write(("GET " + args[3] + "\n").getBytes(StandardCharsets.UTF_8));
            InputStream in = socket.getInputStream();
            String answer = readLine(in);
            if (listenerAnswer(answer, args[3]) != 0) {
                return 1;
            }
            // substring(3) skips "OK ", so "OK 512" makes readNBytes read 512 bytes, which are
            // written to args[4].
            Files.write(Paths.get(args[4]), in.readNBytes(Integer.parseInt(answer.substring(3))));
            return 0;
        }
    }

    /**
     * Adds to the target every entry of the source that the target lacks, fromHome or a path under
     * it moved under toHome when both are given, and prints the names added.
     */
    private int mergeNetFile(String source, String target, String fromHome, String toHome)
            throws IOException {
        // Only a missing source is checked here; a missing target is left to NetConfigFile.
        if (!new File(source).isFile()) {
            displayExecutionError(MessageBundle.getMessage(PrCgMsgID.PATH_NOT_FOUND, true, source));
            return 1;
        }
        NetConfigFile existing = new NetConfigFile(new File(target));
        List<NetConfigFile.Entry> added = new ArrayList<NetConfigFile.Entry>();
        for (NetConfigFile.Entry e : new NetConfigFile(new File(source)).getEntries()) {
            // Entries are matched by name, and an entry the target already has is left untouched.
            if (existing.get(e.name) == null) {
                if (fromHome != null) {
                    // The home is replaced only when followed by '/', whitespace, ')' or the end,
                    // so with fromHome /u01/h the text /u01/h2 stays. quoteReplacement keeps '$'
                    // or '\' in toHome literal.
                    e.text = e.text.replaceAll(java.util.regex.Pattern.quote(fromHome) + "(?=[/\\s)]|$)",
                            java.util.regex.Matcher.quoteReplacement(toHome));
                }
                added.add(e);
            }
        }
        NetConfigFile.append(new File(target), added);
        // The added names are printed comma-separated, and an empty line when nothing was added.
        displayResult(added.stream().map(e -> e.name).collect(Collectors.joining(",")));
        return 0;
    }

    public int mergeTnsnames(String[] args) throws IOException {
        return mergeNetFile(args[1], args[2], null, null);
    }

    public int mergeListenerOra(String[] args) throws IOException {
        return mergeNetFile(args[1], args[2], null, null);
    }

    public int mergeSqlNetOra(String[] args) throws IOException {
        // args[1] and args[2] are the old and new homes; args[3] is the source file and args[4]
        // the target.
        return mergeNetFile(args[3], args[4], args[1], args[2]);
    }

    /** One patch as opatch lsinventory reports it. */
    private static class Patch {
        /**
         * Bug numbers in the order lsinventory lists them.
         */
        final List<String> bugs = new ArrayList<String>();
        /**
         * True only when the patch's "Rolling installable:" line ends in "true".
         */
        boolean rolling;
    }

    /**
     * Runs the home's own OPatch/opatch with the verb on the node, against an inventory pointer
     * file made for the run in a temporary folder when createInventory is set; null after a
     * reported failure.
     */
    private String runOpatch(String node, String home, String verb, boolean createInventory)
            throws IOException {
        // The OPatch inside the home itself runs, with -oh pointing at the same home.
        String cmd = quote(home + "/OPatch/opatch") + " " + verb + " -oh " + quote(home);
        Path tmp = null;
        if (createInventory) {
            // The pointer file is created on this host and names a fresh oraInventory folder
            // inside the temporary folder, so the run does not use the system inventory.
            tmp = Files.createTempDirectory("srvmhelper_inv");
            Path ptr = tmp.resolve("oraInst.loc");
            Files.write(ptr, ("inventory_loc=" + tmp.resolve("oraInventory") + "\n").getBytes(StandardCharsets.UTF_8));
            cmd += " -invPtrLoc " + quote(ptr.toString());
        }
        try {
            return runOnNode(node, cmd);
        } finally {
            if (tmp != null) {
                runOnNode(getLocalNode(), "rm -rf " + quote(tmp.toString()));
            }
        }
    }

    /** The patches of the home by id, read from opatch lsinventory; null after a failure. */
    private Map<String, Patch> lsinventory(String node, String home, boolean createInventory)
            throws IOException {
        String out = runOpatch(node, home, "lsinventory", createInventory);
        if (out == null) {
            return null;
        }
        Map<String, Patch> patches = new LinkedHashMap<String, Patch>();
        Patch current = null;
        boolean inBugs = false;
        // \R splits on any line break, so CRLF output parses the same.
        for (String line : out.split("\\R")) {
            String t = line.trim();
            // A header like "Patch 100 : applied on ..." starts a new patch, whose id is the
            // second whitespace-separated token, "100".
            if (t.matches("Patch\\s+\\d+\\s+:.*")) {
                current = new Patch();
                patches.put(t.split("\\s+")[1], current);
                inBugs = false;
            } else if (current != null && t.startsWith("Rolling installable:")) {
                current.rolling = t.endsWith("true");
            } else if (current != null && t.equals("Bugs fixed:")) {
                // Only the lines right after "Bugs fixed:" count as bug numbers.
                inBugs = true;
            } else if (inBugs && t.matches("\\d+(\\s*,\\s*\\d+)*")) {
                for (String bug : t.split("\\s*,\\s*")) {
                    current.bugs.add(bug);
                }
            } else {
                // Any other line ends the bug list, so stray numbers later in the output are not
                // added.
                inBugs = false;
            }
        }
        return patches;
    }

    /** The ids of the home's patches, through lspatches or lsinventory; null after a failure. */
    private Set<String> patchIds(String home, boolean useLspatches, boolean createInventory)
            throws IOException {
        if (!useLspatches) {
            Map<String, Patch> patches = lsinventory(getLocalNode(), home, createInventory);
            return patches == null ? null : new LinkedHashSet<String>(patches.keySet());
        }
        String out = runOpatch(getLocalNode(), home, "lspatches", createInventory);
        if (out == null) {
            return null;
        }
        Set<String> ids = new LinkedHashSet<String>();
        for (String line : out.split("\\R")) {
            // lspatches prints "id;description"; the id is the text before the first ';', and
            // other lines are ignored.
            if (line.matches("\\d+;.*")) {
                ids.add(line.substring(0, line.indexOf(';')));
            }
        }
        return ids;
    }

    private int displayList(java.util.Collection<String> list) {
        return displayValue(list == null ? null : String.join(",", list));
    }

    private int deltaPatches(String[] args, boolean useLspatches) throws IOException {
        Set<String> first = patchIds(args[1], useLspatches, false);
        // The second home is queried only after the first succeeded, and a failure of either gives
        // status 1 with its report already shown.
        Set<String> second = first == null ? null : patchIds(args[2], useLspatches, false);
        if (second == null) {
            return 1;
        }
        // The delta is the set of patches in args[1] that are missing from args[2], in args[1]'s
        // order.
        first.removeAll(second);
        return displayList(first);
    }

    public int getDeltaPatchesLspatches(String[] args) throws IOException {
        return deltaPatches(args, true);
    }

    public int getDeltaPatchesLsinventory(String[] args) throws IOException {
        return deltaPatches(args, false);
    }

    private static boolean createInventoryArg(String[] args) {
        // args[3] is optional and turns on the temporary inventory pointer.
        return args.length > 3 && Boolean.parseBoolean(args[3]);
    }

    public int getIdPatches(String[] args) throws IOException {
        boolean hasLspatches = Integer.parseInt(args[2].split("\\.")[0]) >= 12;
        return displayList(patchIds(args[1], hasLspatches, createInventoryArg(args)));
    }

    public int getBugNumbers(String[] args) throws IOException {
        Map<String, Patch> patches = lsinventory(getLocalNode(), args[1], createInventoryArg(args));
        if (patches == null) {
            return 1;
        }
        // Bugs fixed by several patches appear once, in the order first seen.
        Set<String> bugs = new LinkedHashSet<String>();
        for (Patch p : patches.values()) {
            bugs.addAll(p.bugs);
        }
        return displayList(bugs);
    }

    public int isRollingPatch(String[] args) throws IOException {
        Map<String, Patch> patches = lsinventory(getLocalNode(), args[1], false);
        if (patches == null) {
            return 1;
        }
        // A patch id that is not applied is reported as an error, not as false.
        if (!patches.containsKey(args[2])) {
            displayExecutionError(MessageBundle.getMessage(PrCgMsgID.PATCH_NOT_APPLIED, true, args[2], args[1]));
            return 1;
        }
        return displayBoolean(patches.get(args[2]).rolling);
    }

    public int checkPatchedBugs(String[] args) throws IOException {
        Set<String> missing = new LinkedHashSet<String>();
        // With args[4] "true" every node in args[3] is checked; otherwise only this host.
        String nodes = Boolean.parseBoolean(args[4]) ? args[3] : getLocalNode();
        for (String node : nodes.split(",")) {
            Map<String, Patch> patches = lsinventory(node.trim(), args[1], false);
            if (patches == null) {
                return 1;
            }
            // A number counts as fixed when it is a patch id or a bug that one of the patches
            // fixes.
            Set<String> fixed = new LinkedHashSet<String>(patches.keySet());
            patches.values().forEach(p -> fixed.addAll(p.bugs));
            for (String number : args[2].split(",")) {
                if (!fixed.contains(number.trim())) {
                    // The missing set gathers numbers from all nodes, each listed once.
                    missing.add(number.trim());
                }
            }
        }
        if (isGiven(args[5])) {
            // Written even when empty, so the file in args[5] always shows the latest result.
            Files.write(Paths.get(args[5]), String.join(",", missing).getBytes(StandardCharsets.UTF_8));
        }
        if (!missing.isEmpty()) {
            // Nothing is printed when every number is fixed, and the status is 0 either way.
            displayResult(String.join(",", missing));
        }
        return 0;
    }

    public int execPatchAction(String[] args) throws Exception {
        // Only prepatch and postpatch are accepted for args[2].
        if (!List.of("prepatch", "postpatch").contains(args[2])) {
            displayExecutionError(MessageBundle.getMessage(PrCgMsgID.INVALID_ARGUMENT, true, args[2]));
            return 1;
        }
        String phase = "-" + args[2];
        // perl is taken from the home in args[13] and the script from the home in args[1].
        List<String> cmd = new ArrayList<String>(List.of(args[13] + "/bin/perl",
                args[1] + "/crs/install/rootcrs.pl", phase));
        // Aligned with args: args[5] goes with -auPath through args[10] with -oracleHomeName. The
        // first five slots only pad the indexes.
        String[] options = { null, null, null, null, null, "-auPath", "-agPath", "-nodes", "-user",
                "-oracleBase", "-oracleHomeName" };
        for (int i = 5; i <= 10; i++) {
            if (isGiven(args[i])) {
                cmd.add(options[i]);
                cmd.add(args[i]);
            }
        }
        // args[11] picks rolling or non-rolling, args[12] adds -rollback and args[14] adds
        // -cleanpids.
        cmd.add(Boolean.parseBoolean(args[11]) ? "-rolling" : "-nonrolling");
        if (Boolean.parseBoolean(args[12])) {
            cmd.add("-rollback");
        }
        if (Boolean.parseBoolean(args[14])) {
            cmd.add("-cleanpids");
        }
        Trace.out("patch action: " + cmd);
        Process p;
        // stderr is merged into stdout, and each line is echoed to the console and to both
        // listeners, args[3] and args[15], when they are given.
        try (PrintWriter rhp = openProgress(args[3]); PrintWriter ip = openProgress(args[15])) {
            p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
            for (String line = out.readLine(); line != null; line = out.readLine()) {
                System.out.println(line);
                for (PrintWriter listener : new PrintWriter[] { rhp, ip }) {
                    if (listener != null) {
                        listener.println(line);
                    }
                }
            }
        }
        // The output has been read to the end, so waitFor does not block on a full pipe.
        int status = p.waitFor();
        if (status != 0) {
            displayExecutionError(MessageBundle.getMessage(PrCgMsgID.PATCH_ACTION_FAILED, true, phase, args[1], status));
            // The error is always printed, but args[4] decides whether a failed action gives
            // status 1 or 0.
            return Boolean.parseBoolean(args[4]) ? 1 : 0;
        }
        return 0;
    }

    private static final String CSS_MODE = "CSS_MODE";
    private static final String TARGET_HUB_SIZE = "TARGET_HUB_SIZE";
    private static final String SCAN_NAME = "SCAN_NAME";
    private static final String NETNUM = "NETNUM";
    private static final String CLUSTER_NAME = "CLUSTER_NAME";

    private static String crsHome() {
        // Every crsctl, mgmtca, cluvfy and credentials path in this class is built on this
        // property.
        return System.getProperty("CRS_HOME");
    }

    /**
     * Runs the cluster's resource manager, CRS_HOME/bin/crsctl, and reads the entities it lists
     * (ATTR=VALUE lines, a blank line between entities); null after reporting a failure.
     */
    protected List<Map<String, String>> crsctl(String... args) throws IOException, InterruptedException {
        List<String> cmd = new ArrayList<String>();
        cmd.add(crsHome() + "/bin/crsctl");
        cmd.addAll(List.of(args));
        Trace.out("running " + cmd);
        // stderr goes to a file while stdout is read in full before the wait, for the same reason
        // as in runOnNode.
        File err = File.createTempFile("crsctl", ".err");
        Process p = new ProcessBuilder(cmd).redirectError(err).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        int status = p.waitFor();
        String error = new String(Files.readAllBytes(err.toPath()), StandardCharsets.UTF_8).trim();
        err.delete();
        if (status != 0) {
            displayExecutionError(MessageBundle.getMessage(PrCgMsgID.CRSCTL_FAILED, true,
                    String.join(" ", args), error));
            return null;
        }
        List<Map<String, String>> entities = new ArrayList<Map<String, String>>();
        Map<String, String> current = null;
        for (String line : out.split("\\R")) {
            int eq = line.indexOf('=');
            // A line without '=' in a position after the first character, such as a blank line, or
            // one starting with "CRS-", ends the current entity. So "NAME=a", "TYPE=t", "",
            // "NAME=b" gives two maps.
            if (eq <= 0 || line.startsWith("CRS-")) {
                current = null;
                continue;
            }
            if (current == null) {
                current = new LinkedHashMap<String, String>();
                entities.add(current);
            }
            // The value is split at the first '=' only, so values may contain '='.
            current.put(line.substring(0, eq), line.substring(eq + 1));
        }
        return entities;
    }

    /** The attributes of the resource, or null after reporting that it is missing. */
    protected Map<String, String> resource(String name) throws IOException, InterruptedException {
        // -p lists the full attribute set; a resource that does not exist makes crsctl fail, and
        // that failure is reported.
        List<Map<String, String>> list = crsctl("stat", "res", name, "-p");
        return list == null ? null : list.get(0);
    }

    /** The resource as the cluster lists it (NAME, TYPE, STATE), or null, without reporting its absence. */
    protected Map<String, String> findResource(String name) throws IOException, InterruptedException {
        // A -w filter with no match returns an empty listing, which becomes null with nothing
        // printed. A crsctl failure still prints its error.
        List<Map<String, String>> all = crsctl("stat", "res", "-w", ResourceLiterals.NAME + " = " + name);
        return all == null || all.isEmpty() ? null : all.get(0);
    }

    protected boolean resourceExists(String name) throws IOException, InterruptedException {
        return findResource(name) != null;
    }

    /** The nodes where the entity's STATE shows it online. */
    protected static List<String> onlineNodes(Map<String, String> entity) {
        List<String> nodes = new ArrayList<String>();
        // Example: STATE "ONLINE on n1, OFFLINE, ONLINE on n2" gives [n1, n2]. An entity without
        // STATE gives an empty list.
        for (String part : entity.getOrDefault(ResourceLiterals.STATE_ATTR_NAME.toString(), "").split(",\\s*")) {
            if (part.startsWith("ONLINE on ")) {
                nodes.add(part.substring("ONLINE on ".length()));
            }
        }
        return nodes;
    }

    /** Prints one attribute of ora.cssd. */
    private String cssdAttribute(String attr) throws IOException, InterruptedException {
        Map<String, String> cssd = resource(ResourceLiterals.CSSD_RESOURCE.toString());
        // An attribute missing from the resource reads as an empty string rather than as a
        // failure.
        return cssd == null ? null : cssd.getOrDefault(attr, "");
    }

    public int getCSSMode(String[] args) throws Exception {
        return displayValue(cssdAttribute(CSS_MODE));
    }

    public int isLeafnodeAllowed(String[] args) throws Exception {
        String mode = cssdAttribute(CSS_MODE);
        // Leaf nodes are allowed only when CSS_MODE equals the REMOTE literal.
        return displayBoolean(mode == null ? null : ResourceLiterals.REMOTE.toString().equals(mode));
    }

    public int getTargetHubSize(String[] args) throws Exception {
        return displayValue(cssdAttribute(TARGET_HUB_SIZE));
    }

    public int getASMStatusInfo(String[] args) throws Exception {
        Map<String, String> asm = findResource(ResourceLiterals.ASM_RES_NAME.toString());
        if (asm == null) {
            // "NOT_CONFIGURED" when there is no ASM resource, "OFFLINE" when it is online nowhere,
            // else the nodes where it is online.
            return displayValue("NOT_CONFIGURED");
        }
        List<String> nodes = onlineNodes(asm);
        return displayValue(nodes.isEmpty() ? "OFFLINE" : String.join(",", nodes));
    }

    public int isOCROnASM(String[] args) throws IOException {
        // The system property srvm.ocr.loc can replace the default path, and the first
        // ocrconfig_loc= line decides the answer.
        String loc = System.getProperty("srvm.ocr.loc", "/etc/oracle/ocr.loc");
        if (!new File(loc).isFile()) {
            displayExecutionError(MessageBundle.getMessage(PrCgMsgID.PATH_NOT_FOUND, true, loc));
            return 1;
        }
        for (String line : Files.readAllLines(Paths.get(loc))) {
            if (line.trim().startsWith("ocrconfig_loc=")) {
                return displayBoolean(line.trim().substring("ocrconfig_loc=".length()).startsWith(ResourceLiterals.PLUS.toString()));
            }
        }
        displayExecutionError(MessageBundle.getMessage(PrCgMsgID.VALUE_NOT_FOUND, true, "ocrconfig_loc", loc));
        return 1;
    }

    public int isMgmtDBConfigured(String[] args) throws Exception {
        return displayBoolean(resourceExists(ResourceLiterals.MGMTDB_RES_NAME.toString()));
    }

    /** The node where ora.mgmtdb is online, or null after reporting that it is not running. */
    protected String mgmtDBNode() throws IOException, InterruptedException {
        String mgmtdb = ResourceLiterals.MGMTDB_RES_NAME.toString();
        Map<String, String> res = resource(mgmtdb);
        if (res == null) {
            return null;
        }
        List<String> nodes = onlineNodes(res);
        if (nodes.isEmpty()) {
            displayExecutionError(MessageBundle.getMessage(PrCgMsgID.RESOURCE_NOT_RUNNING, true, mgmtdb));
            return null;
        }
        // The first node where the resource is online is used.
        return nodes.get(0);
    }

    public int getMgmtDBNodeName(String[] args) throws Exception {
        return displayValue(mgmtDBNode());
    }

    /** Runs CRS_HOME/bin/mgmtca with the arguments on the node where ora.mgmtdb is online. */
    protected int runMgmtca(String arguments) throws Exception {
        String node = mgmtDBNode();
        // The arguments are appended directly after the quoted program, so they must begin with a
        // space, as in resetRepos.
        String out = node == null ? null : runOnNode(node, quote(crsHome() + "/bin/mgmtca") + arguments);
        if (out == null) {
            return 1;
        }
        System.out.println(out);
        return 0;
    }

    public int runmgmtca(String[] args) throws Exception {
        return runMgmtca("");
    }

    public int getServerPools(String[] args) throws Exception {
        // args[1] must equal the HUB or RIM literal, and it selects the server category that the
        // pools are filtered by.
        ResourceLiterals category = ResourceLiterals.HUB.toString().equals(args[1]) ? ResourceLiterals.HUB_CATEGORY
                : ResourceLiterals.RIM.toString().equals(args[1]) ? ResourceLiterals.RIM_CATEGORY : null;
        if (category == null) {
            displayExecutionError(MessageBundle.getMessage(PrCgMsgID.INVALID_ARGUMENT, true, args[1]));
            return 1;
        }
        List<Map<String, String>> pools = crsctl("stat", "serverpool", "-w",
                ResourceLiterals.SERVER_CATEGORY_ATTR_NAME + " = " + category);
        // A pool listing without a NAME attribute adds the text "null" to the joined list.
        return displayList(pools == null ? null : pools.stream().map(p -> p.get(ResourceLiterals.NAME.toString()))
                .collect(Collectors.toList()));
    }

    public int getActiveServers(String[] args) throws Exception {
        List<Map<String, String>> pool = crsctl("stat", "serverpool", args[1], "-p");
        // The ACTIVE_SERVERS attribute of the pool named in args[1], or an empty line when the
        // attribute is absent.
        return displayValue(pool == null ? null : pool.get(0).getOrDefault(ResourceLiterals.ACTIVE_SERVERS.toString(), ""));
    }

    public int getScanName(String[] args) throws Exception {
        // All SCAN VIPs are listed, and the first whose NETNUM equals args[1] supplies the SCAN
        // name.
        List<Map<String, String>> vips = crsctl("stat", "res", "-w", ResourceLiterals.TYPE_ATTR + " = ora."
                + ResourceLiterals.SCAN_VIP + "." + ResourceLiterals.TYPE, "-p");
        if (vips == null) {
            return 1;
        }
        for (Map<String, String> vip : vips) {
            if (args[1].equals(vip.get(NETNUM))) {
                return displayValue(vip.get(SCAN_NAME));
            }
        }
        displayExecutionError(MessageBundle.getMessage(PrCgMsgID.ENTITY_NOT_FOUND, true, ResourceLiterals.SCAN_VIP, args[1]));
        return 1;
    }

    public int getRHPClusterType(String[] args) throws Exception {
        // The server resource is checked first, so a cluster with both resources reports the
        // server type.
        return displayValue(resourceExists("ora." + ResourceLiterals.RHPSERVER) ? ResourceLiterals.GHS.toString().toUpperCase()
                : resourceExists("ora." + ResourceLiterals.RHPCLIENT) ? ResourceLiterals.GHC.toString().toUpperCase()
                : ResourceLiterals.NONE.toString().toUpperCase());
    }

    /** The dependency value with each of the wanted dependencies it lacks added. */
    private static String withDependencies(String value, String... wanted) {
        String result = value == null ? "" : value.trim();
        for (String dep : wanted) {
            // Padding both sides with spaces matches whole entries only. Example: "hard(X)" with
            // hard(X) and pullup(X) wanted gives "hard(X) pullup(X)".
            if (!(" " + result + " ").contains(" " + dep + " ")) {
                result = (result + " " + dep).trim();
            }
        }
        return result;
    }

    public int updateDepASM(String[] args) throws Exception {
        String asm = ResourceLiterals.ASM_RES_NAME.toString();
        List<Map<String, String>> groups = crsctl("stat", "res", "-w",
                ResourceLiterals.TYPE_ATTR + " = " + ResourceLiterals.DISKGROUP_TYPE, "-p");
        if (groups == null) {
            return 1;
        }
        List<String> changed = new ArrayList<String>();
        String start = ResourceLiterals.START_DEPENDENCIES.toString();
        String stop = ResourceLiterals.STOP_DEPENDENCIES.toString();
        for (Map<String, String> dg : groups) {
            String newStart = withDependencies(dg.get(start), "hard(" + asm + ")", "pullup(" + asm + ")");
            String newStop = withDependencies(dg.get(stop), "hard(" + asm + ")");
            // A group is modified only when one of its values changed, so a second run changes
            // nothing and prints an empty list.
            if (!newStart.equals(dg.get(start)) || !newStop.equals(dg.get(stop))) {
                String name = dg.get(ResourceLiterals.NAME.toString());
                // Both attributes change in one call, and the first failure stops the loop,
                // leaving earlier groups modified.
                if (crsctl("modify", "res", name, "-attr", start + "='" + newStart + "'," + stop + "='" + newStop + "'") == null) {
                    return 1;
                }
                changed.add(name);
            }
        }
        return displayList(changed);
    }

    private static final String DESCRIPTION = "DESCRIPTION";
    private static final String ACTIONS = "ACTIONS";
    private static final String MOUNTPOINT_PATH = "MOUNTPOINT_PATH";
    private static final String VOLUME_DEVICE = "VOLUME_DEVICE";

    /** name='value' for crsctl -attr, the values quoted so that they may hold commas. */
    private static String attrs(String... namesAndValues) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            // Names and values alternate: attrs("A", "x,y", "B", "z") gives A='x,y',B='z'.
            sb.append(i == 0 ? "" : ",").append(namesAndValues[i]).append("='").append(namesAndValues[i + 1]).append('\'');
        }
        return sb.toString();
    }

    /** ora.<name>.<kind>, as the cluster names its resources. */
    private static String resourceName(String name, ResourceLiterals kind) {
        return "ora." + name + "." + kind;
    }

    private static String typeOf(ResourceLiterals kind) {
        return "ora." + kind + "." + ResourceLiterals.TYPE;
    }

    private int addResource(String name, String type, String attributes) throws Exception {
        return crsctl("add", "res", name, "-type", type, "-attr", attributes) == null ? 1 : 0;
    }

    public int addnfs(String[] args) throws Exception {
        // args[5] is either "-fsoptions", in which case args[6] holds the options and args[7] the
        // user, or it is the user. args[1] is the mount path, args[2] the name, args[3] the server
        // and args[4] the export path.
        boolean hasOptions = "-fsoptions".equals(args[5]);
        String user = hasOptions ? args[7] : args[5];
        String attributes = attrs(DESCRIPTION, ResourceLiterals.MOUNTFS_RES_DES.toString(),
                "MOUNT_PATH", args[1], "EXPORT_SERVER", args[3], "EXPORT_PATH", args[4],
                ResourceLiterals.ACL_ATTR.toString(), "owner:" + user + ":rwx,pgrp::r-x,other::r--")
                + (hasOptions ? "," + attrs("MOUNT_OPTIONS", args[6]) : "");
        return addResource(resourceName(args[2], ResourceLiterals.MOUNTFS), ResourceLiterals.MOUNTFS_TYPE.toString(), attributes);
    }

    public int addexportfs(String[] args) throws Exception {
        String havip = resourceName(args[1], ResourceLiterals.HAVIP);
        // The HAVIP named by args[1] must exist, because the export gets a hard start dependency
        // on it.
        if (!resourceExists(havip)) {
            displayExecutionError(MessageBundle.getMessage(PrCgMsgID.ENTITY_NOT_FOUND, true, ResourceLiterals.HAVIP, havip));
            return 1;
        }
        return addResource(resourceName(args[2], ResourceLiterals.EXPORTFS), typeOf(ResourceLiterals.EXPORTFS),
                attrs(DESCRIPTION, ResourceLiterals.EXPORTFS_RES_DES.toString(), "EXPORT_PATH", args[3],
                        "EXPORT_CLIENTS", args[4], "EXPORT_OPTIONS", args[5],
                        ResourceLiterals.START_DEPENDENCIES.toString(), "hard(" + havip + ")"));
    }

    public int createAdminHelper(String[] args) throws Exception {
        return addResource(args[1], typeOf(ResourceLiterals.ADMINHELPER), attrs(DESCRIPTION,
                ResourceLiterals.ADMINHELPER_RES_DESC.toString(), ACTIONS, ResourceLiterals.ADMINHELPER_ACTIONS.toString()));
    }

    public int deleteAdminHelper(String[] args) throws Exception {
        // For each name, the resource is stopped on each node where it is online and then deleted.
        // The first failure stops the loop, so earlier names are already gone.
        for (String name : args[1].split(",")) {
            Map<String, String> res = resource(name.trim());
            if (res == null) {
                return 1;
            }
            for (String node : onlineNodes(res)) {
                if (crsctl("stop", "res", name.trim(), "-n", node) == null) {
                    return 1;
                }
            }
            if (crsctl("delete", "res", name.trim()) == null) {
                return 1;
            }
        }
        return 0;
    }

    /** The ACFS resource (node-local or cluster-wide) whose attribute has the value, or null after reporting none. */
    private Map<String, String> acfs(String attr, String value) throws Exception {
        // Resources of other types that share the attribute value are skipped; the first of either
        // ACFS type is returned.
        List<Map<String, String>> found = crsctl("stat", "res", "-w", attr + " = " + value, "-p");
        if (found == null) {
            return null;
        }
        for (Map<String, String> res : found) {
            String type = res.get(ResourceLiterals.TYPE_ATTR.toString());
            if (ResourceLiterals.ACFS_TYPE.toString().equals(type) || ResourceLiterals.CLUSTER_ACFS_TYPE.toString().equals(type)) {
                return res;
            }
        }
        displayExecutionError(MessageBundle.getMessage(PrCgMsgID.ENTITY_NOT_FOUND, true, ResourceLiterals.ACFS, value));
        return null;
    }

    /** Sets the ACL of the ACFS mounted at the path with the user's entry removed, then added with access when given. */
    private int changeACFSUser(String path, String user, String access) throws Exception {
        Map<String, String> res = acfs(MOUNTPOINT_PATH, path);
        if (res == null) {
            return 1;
        }
        List<String> acl = new ArrayList<String>();
        for (String entry : res.getOrDefault(ResourceLiterals.ACL_ATTR.toString(), "").split(",")) {
            // Existing entries for the user and empty entries are dropped, so adding access
            // replaces the user's earlier entry instead of repeating it.
            if (!entry.isEmpty() && !entry.startsWith("user:" + user + ":")) {
                acl.add(entry);
            }
        }
        if (access != null) {
            acl.add("user:" + user + ":" + access);
        }
        return crsctl("modify", "res", res.get(ResourceLiterals.NAME.toString()), "-attr",
                attrs(ResourceLiterals.ACL_ATTR.toString(), String.join(",", acl))) == null ? 1 : 0;
    }

    public int addUserToACFS(String[] args) throws Exception {
        // Added users get read and execute access.
        return changeACFSUser(args[1], args[2], "r-x");
    }

    public int removeUserFromACFS(String[] args) throws Exception {
        return changeACFSUser(args[1], args[2], null);
    }

    public int getACFSPermission(String[] args) throws Exception {
        Map<String, String> res = acfs(MOUNTPOINT_PATH, args[1]);
        return displayValue(res == null ? null : res.getOrDefault(ResourceLiterals.ACL_ATTR.toString(), ""));
    }

    public int getACFSMountNodes(String[] args) throws Exception {
        // With args[1] NOT_SPECIFIED the resource is named from args[2] and args[3]; otherwise it
        // is found by the volume device in args[1].
        Map<String, String> res = NOT_SPECIFIED.equals(args[1])
                ? resource(resourceName(args[2] + "." + args[3], ResourceLiterals.ACFS)) : acfs(VOLUME_DEVICE, args[1]);
        return displayList(res == null ? null : onlineNodes(res));
    }

    public int isACFSNodeLocal(String[] args) throws Exception {
        Map<String, String> res = acfs(VOLUME_DEVICE, args[1]);
        // True for the node-local ACFS type and false for the cluster-wide one.
        return displayBoolean(res == null ? null
                : ResourceLiterals.ACFS_TYPE.toString().equals(res.get(ResourceLiterals.TYPE_ATTR.toString())));
    }

    /** The database resource ora.<name>.db, or null after reporting that it does not exist. */
    private Map<String, String> database(String name) throws Exception {
        return resource(resourceName(name, ResourceLiterals.DB));
    }

    private static List<String> hostingMembers(Map<String, String> db) {
        List<String> nodes = new ArrayList<String>();
        // Members may be separated by spaces or commas, and empty pieces are dropped.
        for (String node : db.getOrDefault(ResourceLiterals.HOSTING_MEMBERS.toString(), "").split("[\\s,]+")) {
            if (!node.isEmpty()) {
                nodes.add(node);
            }
        }
        return nodes;
    }

    private static String dbName(Map<String, String> db) {
        // Strips the leading "ora." and trailing ".db": "ora.sales.db" becomes "sales".
        return db.get(ResourceLiterals.NAME.toString()).replaceAll("^ora\\.|\\.db$", "");
    }

    public int isDatabaseAdminManaged(String[] args) throws Exception {
        Map<String, String> db = database(args[1]);
        return displayBoolean(db == null ? null : !hostingMembers(db).isEmpty());
    }

    public int getAdminDBConfiguredNodes(String[] args) throws Exception {
        Map<String, String> db = database(args[1]);
        // A database that exists but has no hosting members is reported as an error instead of
        // printing an empty list.
        if (db != null && hostingMembers(db).isEmpty()) {
            displayExecutionError(MessageBundle.getMessage(PrCgMsgID.DB_NOT_ADMIN_MANAGED, true, args[1]));
            return 1;
        }
        return displayList(db == null ? null : hostingMembers(db));
    }

    /** All database resources, or null after a failure. */
    private List<Map<String, String>> databases() throws Exception {
        return crsctl("stat", "res", "-w", ResourceLiterals.TYPE_ATTR + " = " + ResourceLiterals.DATABASE_TYPE, "-p");
    }

    public int getAdminDatabaseNames(String[] args) throws Exception {
        List<Map<String, String>> dbs = databases();
        // Prints the DB_UNIQUE_NAME of each database that has hosting members and is online on
        // node args[1].
        return displayList(dbs == null ? null : dbs.stream()
                .filter(db -> !hostingMembers(db).isEmpty() && onlineNodes(db).contains(args[1]))
                .map(db -> db.get(ResourceLiterals.DB_UNIQUE_NAME.toString())).collect(Collectors.toList()));
    }

    /**
     * Moves the databases to the home: ORACLE_HOME is set where it differs and their instances
     * (on the nodes given, or all) are restarted from it, one node at a time when rolling, else
     * all stopped and then all started. Prints the databases moved.
     */
    private int moveDatabases(List<Map<String, String>> dbs, String home, boolean rolling, List<String> onNodes,
            String[] stopArgs, String listener) throws Exception {
        List<String> stopOptions = new ArrayList<String>();
        String[] flags = { "-stopoption", "-disconnect", "-noreplay", "-drain_timeout" };
        for (int i = 0; i < 4; i++) {
            // Slots 0 to 3 map to the four flags, and "false" or an absent value skips a slot.
            // Slots 0 and 3 also carry their value: {"immediate", "true", "false", "60"} gives
            // -stopoption immediate -disconnect -drain_timeout 60.
            if (stopArgs != null && isGiven(stopArgs[i]) && !"false".equalsIgnoreCase(stopArgs[i])) {
                stopOptions.add(flags[i]);
                if (i == 0 || i == 3) {
                    stopOptions.add(stopArgs[i]);
                }
            }
        }
        List<String> moved = new ArrayList<String>();
        try (PrintWriter progress = openProgress(listener)) {
            for (Map<String, String> db : dbs) {
                String res = db.get(ResourceLiterals.NAME.toString());
                // ORACLE_HOME changes only when it differs; the nodes to restart come from the
                // listing taken before that change.
                if (!home.equals(db.get("ORACLE_HOME")) && crsctl("modify", "res", res, "-attr", attrs("ORACLE_HOME", home)) == null) {
                    return 1;
                }
                List<String> nodes = onlineNodes(db);
                if (onNodes != null) {
                    nodes.retainAll(onNodes);
                }
                List<List<String>> steps = new ArrayList<List<String>>();
                for (String node : nodes) {
                    List<String> stop = new ArrayList<String>(List.of("stop", "res", res, "-n", node));
                    stop.addAll(stopOptions);
                    // Rolling appends stop then start per node. Otherwise each stop is inserted at
                    // the middle: after node A the list is [stopA, startA], and B's stop goes at
                    // index 1, giving [stopA, stopB, startA, startB].
                    steps.add(rolling ? steps.size() : steps.size() / 2, stop);
                    steps.add(List.of("start", "res", res, "-n", node));
                }
                for (List<String> step : steps) {
                    if (crsctl(step.toArray(new String[0])) == null) {
                        return 1;
                    }
                    if (progress != null) {
                        // Index 4 is the node in both stop and start commands.
                        progress.println(step.get(0) + " " + dbName(db) + " on " + step.get(4));
                    }
                }
                // A database counts as moved only after all its steps; a later failure returns 1
                // without printing the earlier ones.
                moved.add(dbName(db));
            }
        }
        return displayList(moved);
    }

    /** The databases named in the comma-separated list, or null after reporting one missing. */
    private List<Map<String, String>> databases(String names) throws Exception {
        List<Map<String, String>> dbs = new ArrayList<Map<String, String>>();
        for (String name : names.split(",")) {
            Map<String, String> db = database(name.trim());
            if (db == null) {
                // The first missing name stops the lookup, and nothing is moved.
                return null;
            }
            dbs.add(db);
        }
        return dbs;
    }

    public int moveDatabases(String[] args) throws Exception {
        List<Map<String, String>> dbs = databases();
        if (dbs == null) {
            return 1;
        }
        // Every database whose ORACLE_HOME is args[1] moves to args[2], and args[3] chooses
        // rolling.
        dbs.removeIf(db -> !args[1].equals(db.get("ORACLE_HOME")));
        return moveDatabases(dbs, args[2], Boolean.parseBoolean(args[3]), null, null, null);
    }

    public int move1Database(String[] args) throws Exception {
        List<Map<String, String>> dbs = databases(args[1]);
        return dbs == null ? 1 : moveDatabases(dbs, args[2], Boolean.parseBoolean(args[3]), null, null, null);
    }

    public int moveDatabases2(String[] args) throws Exception {
        List<Map<String, String>> dbs = databases(args[1]);
        // args[4] to args[7] are the stop options and args[8] is the progress listener.
        return dbs == null ? 1 : moveDatabases(dbs, args[2], Boolean.parseBoolean(args[3]), null,
                java.util.Arrays.copyOfRange(args, 4, 8), args[8]);
    }

    public int batchMoveDatabases(String[] args) throws Exception {
        List<Map<String, String>> dbs = databases(args[1]);
        // Always rolling; args[3], when given, limits the restarts to those nodes.
        return dbs == null ? 1 : moveDatabases(dbs, args[2], true,
                isGiven(args[3]) ? List.of(args[3].split(",")) : null,
                java.util.Arrays.copyOfRange(args, 4, 8), args[8]);
    }

    public int checkdbinst(String[] args) throws Exception {
        // Checks nodes args[2] for args[1]; args[3], args[4] and args[5] map to -d, -b and -osdba,
        // each skipped when absent or equal to GROUP_PLACEHOLDER.
        List<String> cmd = new ArrayList<String>(List.of(crsHome() + "/bin/cluvfy", "stage", "-pre", "dbinst",
                "-n", args[2], "-r", args[1]));
        String[] options = { "-d", "-b", "-osdba" };
        for (int i = 3; i <= 5; i++) {
            if (isGiven(args[i]) && !GROUP_PLACEHOLDER.equals(args[i])) {
                cmd.add(options[i - 3]);
                cmd.add(args[i]);
            }
        }
        return runProgram(cmd, PrCgMsgID.VERIFICATION_FAILED);
    }

    public int checkdbfile(String[] args) throws Exception {
        String location = args[2];
        // A location starting with the PLUS literal names a disk group: "+DATA/db" looks up the
        // group from "DATA". It is true only when the group is online on every node in args[1],
        // and a missing group gives false rather than an error.
        if (location.startsWith(ResourceLiterals.PLUS.toString())) {
            Map<String, String> dg = findResource(resourceName(location.substring(1).split("/")[0], ResourceLiterals.DG));
            if (dg == null) {
                return displayBoolean(false);
            }
            List<String> online = onlineNodes(dg);
            return displayBoolean(List.of(args[1].split(",")).stream().allMatch(n -> online.contains(n.trim())));
        }
        Boolean writable = dirWritable(args[1], location);
        // Otherwise the sharing check runs only when the folder is writable everywhere; false and
        // a reported failure pass straight through.
        return displayBoolean(writable == null || !writable ? writable : sharedPath(args[1], location));
    }

    /** The file holding the provisioning credentials of the cluster, under the cluster home. */
    private static File credentialsFile(String cluster) {
        return new File(crsHome(), "crsdata/rhpcreds/" + cluster + ".cred");
    }

    private String clusterName() throws Exception {
        return cssdAttribute(CLUSTER_NAME);
    }

    /** Writes the text to the file, readable and writable by its owner only. */
    private static void writePrivate(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        // The file is emptied and restricted to its owner before the text is written.
        Files.write(file.toPath(), new byte[0]);
        Files.setPosixFilePermissions(file.toPath(), java.nio.file.attribute.PosixFilePermissions.fromString("rw-------"));
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    public int createGHCreds(String[] args) throws Exception {
        // args[3] names the cluster when given; otherwise the name comes from ora.cssd.
        String cluster = args.length > 3 && isGiven(args[3]) ? args[3] : clusterName();
        if (cluster == null) {
            return 1;
        }
        File creds = credentialsFile(cluster);
        // args[2] "true" reuses an existing file and prints its path; args[1] "true" overwrites
        // it; with neither, an existing file is an error.
        if (creds.exists() && Boolean.parseBoolean(args[2])) {
            displayResult(creds.getPath());
            return 0;
        }
        if (creds.exists() && !Boolean.parseBoolean(args[1])) {
            displayExecutionError(MessageBundle.getMessage(PrCgMsgID.CREDENTIALS_EXIST, true, cluster, creds));
            return 1;
        }
        byte[] secret = new byte[32];
        // 32 random bytes, Base64-encoded, become the secret stored with the cluster name.
        new java.security.SecureRandom().nextBytes(secret);
        writePrivate(creds, "cluster=" + cluster + "\nsecret=" + java.util.Base64.getEncoder().encodeToString(secret) + "\n");
        displayResult(creds.getPath());
        return 0;
    }

    public int exportClientData(String[] args) throws Exception {
        String cluster = clusterName();
        if (cluster == null) {
            return 1;
        }
        File creds = credentialsFile(cluster);
        if (!creds.exists()) {
            displayExecutionError(MessageBundle.getMessage(PrCgMsgID.NO_CREDENTIALS, true, cluster));
            return 1;
        }
        File data = new File(crsHome(), "crsdata/clientdata/" + args[2] + ".data");
        // The client file repeats the credentials text and adds sysid args[1], client args[2], vip
        // args[3] and subdomain args[4]. It is named after the client.
        writePrivate(data, new String(Files.readAllBytes(creds.toPath()), StandardCharsets.UTF_8) + "sysid=" + args[1]
                + "\nclient=" + args[2] + "\nvip=" + args[3] + "\nsubdomain=" + args[4] + "\n");
        displayResult(data.getPath());
        return 0;
    }

    public int resetRepos(String[] args) throws Exception {
        return runMgmtca(" -resetRepos -schema " + ResourceLiterals.RHPS_DBSCHEMA);
    }

    public int executeUserActions(String[] args) {
        // args[3] holds optional extra arguments and args[4] the nodes, this host by default.
        String uaArgs = args.length > 3 && isGiven(args[3]) ? " " + args[3] : "";
        String nodes = args.length > 4 && isGiven(args[4]) ? args[4] : getLocalNode();
        for (String action : args[2].split(",")) {
            String[] parts = action.trim().split(":");
            String dir = args[1] + "/" + parts[0] + "/";
            // Each action is "dir:script[:file]" under args[1]. "pre:run.sh:in.xml" runs
            // '<base>/pre/run.sh' followed by the extra arguments and '<base>/pre/in.xml'.
            String cmd = quote(dir + parts[1]) + uaArgs + (parts.length > 2 ? " " + quote(dir + parts[2]) : "");
            for (String node : nodes.split(",")) {
                // Actions run in order and each on every node, stopping at the first failure.
                String out = runOnNode(node.trim(), cmd);
                if (out == null) {
                    return 1;
                }
                System.out.println(out);
            }
        }
        return 0;
    }

    /** The rhphelper*.jar of the folder and its class RHPHelper*, or null after reporting none. */
    private String[] rhpHelperJar(String dir) throws IOException {
        File[] jars = new File(dir).listFiles((d, name) -> name.startsWith("rhphelper") && name.endsWith(".jar"));
        if (jars != null) {
            for (File jar : jars) {
                try (java.util.jar.JarFile jf = new java.util.jar.JarFile(jar)) {
                    for (java.util.jar.JarEntry e : java.util.Collections.list(jf.entries())) {
                        String name = e.getName().replace('/', '.');
                        // The entry path becomes a dotted name, and the regex leaves only the
                        // simple class name. "com/x/RHPHelperMain.class" matches, and
                        // "com.x.RHPHelperMain" is returned.
                        if (name.endsWith(".class") && name.replaceAll(".*\\.(?=[^.]*\\.class$)", "").startsWith("RHPHelper")) {
                            return new String[] { jar.getPath(), name.substring(0, name.length() - ".class".length()) };
                        }
                    }
                }
            }
        }
        displayExecutionError(MessageBundle.getMessage(PrCgMsgID.JAR_NOT_FOUND, true, dir));
        return null;
    }

    /**
     * Runs the program, prints its output and gives 0, or 1 after reporting the message with the
     * command line and its exit status.
     */
    private int runProgram(List<String> cmd, String failureMsgId) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // Output and errors are merged and printed only after the program finishes.
        System.out.print(new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        int status = p.waitFor();
        if (status != 0) {
            displayExecutionError(MessageBundle.getMessage(failureMsgId, true, String.join(" ", cmd), status));
            return 1;
        }
        return 0;
    }

    public int executeRHPHelper(String[] args) throws Exception {
        String[] jar = rhpHelperJar(args[1]);
        if (jar == null) {
            return 1;
        }
        File homeJava = new File(args[2], "jdk/bin/java");
        // The home's jdk/bin/java is used when it is given and executable, else the running JVM's
        // java. The helper receives args from index 2 on, the home included.
        String java = isGiven(args[2]) && homeJava.canExecute() ? homeJava.getPath()
                : System.getProperty("java.home") + "/bin/java";
        List<String> cmd = new ArrayList<String>(List.of(java, "-cp", jar[0], jar[1]));
        cmd.addAll(List.of(args).subList(2, args.length));
        return runProgram(cmd, PrCgMsgID.PROGRAM_FAILED);
    }

    public int dynamicOps(String[] args) throws Exception {
        String[] jar = rhpHelperJar(args[1]);
        if (jar == null) {
            return 1;
        }
        // A null parent keeps this program's classes out of the loader, so the jar's own classes
        // are used. dynamicOps is called as a static method with the operation in args[2] and the
        // rest as an array.
        try (java.net.URLClassLoader loader = new java.net.URLClassLoader(
                new java.net.URL[] { new File(jar[0]).toURI().toURL() }, null)) {
            Method ops = loader.loadClass(jar[1]).getMethod("dynamicOps", String.class, String[].class);
            displayResult(String.valueOf(ops.invoke(null, args[2], java.util.Arrays.copyOfRange(args, 3, args.length))));
            return 0;
        }
    }

    public int execRactrans(String[] args) throws Exception {
        // ractrans is run from the folder in args[1] with -dir args[2], and with -port args[3]
        // when given.
        List<String> cmd = new ArrayList<String>(List.of(args[1] + "/ractrans", "-dir", args[2]));
        if (isGiven(args[3])) {
            cmd.add("-port");
            cmd.add(args[3]);
        }
        return runProgram(cmd, PrCgMsgID.PROGRAM_FAILED);
    }
}
