package oracle.cluster.helper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Runs srvmhelper commands as the program joins them, and bin/srvmhelper as a process. */
public class HelperFixture {
    public int status;
    public String out;

    /** parseArguments then processCommandLine, as main does; stdout kept in out. */
    public HelperFixture run(String... args) {
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            SRVMHelper helper = new SRVMHelper();
            String method = helper.parseArguments(args);
            status = HelperConstants.NOT_SPECIFIED.equals(method) ? 1
                    : helper.processCommandLine("oracle.cluster.helper.Helper", method, args);
        } finally {
            System.setOut(old);
        }
        out = buf.toString();
        return this;
    }

    /** bin/srvmhelper with the given Java options; stdout and stderr kept in out. */
    public HelperFixture runProcess(String javaOpts, String... args) throws Exception {
        List<String> cmd = new ArrayList<String>(Arrays.asList("bin/srvmhelper"));
        cmd.addAll(Arrays.asList(args));
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
        pb.environment().put("SRVMHELPER_JAVA_OPTS", javaOpts);
        Process p = pb.start();
        out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        status = p.waitFor();
        return this;
    }

    public static File tempDir() throws Exception {
        File dir = Files.createTempDirectory(new File("target").toPath(), "t").toFile();
        dir.deleteOnExit();
        return dir;
    }
}
