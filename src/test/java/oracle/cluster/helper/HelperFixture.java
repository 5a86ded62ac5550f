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

    public static final String TEST_USER = "rhptest";
    public static final String TEST_PASSWORD = "Rhp#test1";
    private static File s_sshdPid;

    /**
     * Starts a private sshd on 127.0.0.1:22 (run as root) with its own host key, accepting the key
     * of the home that the build sets as user.home, password logins and any environment names; the
     * test user is created when missing. Stopped at exit by its pid.
     */
    public static synchronized void startSshd() throws Exception {
        if (s_sshdPid != null) {
            return;
        }
        File dir = new File("target/sshd").getAbsoluteFile();
        File ssh = new File(System.getProperty("user.home"), ".ssh");
        ssh.mkdirs();
        dir.mkdirs();
        new File("/run/sshd").mkdirs();
        sh("rm -f " + dir + "/host_key* " + ssh + "/id_rsa*"
                + "; ssh-keygen -q -t rsa -N '' -f " + dir + "/host_key"
                + " && ssh-keygen -q -t rsa -m PEM -N '' -f " + ssh + "/id_rsa"
                + " && cp " + ssh + "/id_rsa.pub " + ssh + "/authorized_keys"
                + " && (echo -n 'localhost '; cat " + dir + "/host_key.pub) > " + ssh + "/known_hosts"
                + " && (id " + TEST_USER + " >/dev/null 2>&1 || useradd -m " + TEST_USER + ")"
                + " && echo '" + TEST_USER + ":" + TEST_PASSWORD + "' | chpasswd");
        String config = "Port 22\nListenAddress 127.0.0.1\nHostKey " + dir + "/host_key\n"
                + "PidFile " + dir + "/sshd.pid\nAuthorizedKeysFile " + ssh + "/authorized_keys\n"
                + "StrictModes no\nPermitRootLogin yes\nPasswordAuthentication yes\nUsePAM yes\n"
                + "KbdInteractiveAuthentication no\nAcceptEnv *\nMatch User root\n  PasswordAuthentication no\n";
        Files.write(new File(dir, "sshd_config").toPath(), config.getBytes(StandardCharsets.UTF_8));
        s_sshdPid = new File(dir, "sshd.pid");
        sh("/usr/sbin/sshd -f " + dir + "/sshd_config -E " + dir + "/sshd.log");
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                sh("kill $(cat " + s_sshdPid + ")");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }));
    }

    public static String sh(String command) throws Exception {
        Process p = new ProcessBuilder("/bin/sh", "-c", command).redirectErrorStream(true).start();
        String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) {
            throw new IllegalStateException(command + ": " + output);
        }
        return output;
    }

    /**
     * Copies the cluster home stand-in to a temporary folder, points CRS_HOME at it and builds a
     * cluster of two nodes (this host and localhost) with the stand-in's own verbs.
     */
    public static String makeCluster() throws Exception {
        String home = tempDir() + "/gh";
        System.setProperty("CRS_HOME", home);
        String node = Helper.getLocalNode();
        sh("cp -r stubs/gridhome " + home + " && c=" + home + "/bin/crsctl"
                + " && $c add res ora.cssd -type ora.cssd.type -attr 'CSS_MODE=flex,TARGET_HUB_SIZE=32,CLUSTER_NAME=cl1'"
                + " && $c add res ora.asm -type ora.asm.type && $c start res ora.asm -n " + node
                + " && $c start res ora.asm -n localhost"
                + " && $c add res ora.mgmtdb -type ora.mgmtdb.type && $c start res ora.mgmtdb -n localhost"
                + " && $c add serverpool hub1 -attr \"SERVER_CATEGORY=ora.hub.category,ACTIVE_SERVERS='" + node + " localhost'\""
                + " && $c add serverpool hub2 -attr SERVER_CATEGORY=ora.hub.category"
                + " && $c add serverpool leaf1 -attr SERVER_CATEGORY=ora.leaf.category"
                + " && $c add res ora.DATA.dg -type ora.diskgroup.type"
                + " -attr \"START_DEPENDENCIES='hard(ora.asm) pullup(ora.asm)',STOP_DEPENDENCIES='hard(ora.asm)'\""
                + " && $c add res ora.FRA.dg -type ora.diskgroup.type");
        return home;
    }

    /** Runs the command and returns what it printed inside the result tags; asserts status 0. */
    public static String result(String... args) {
        HelperFixture f = new HelperFixture().run(args);
        org.junit.Assert.assertEquals(f.out, 0, f.status);
        return f.out.contains("<RESULT>") ? f.out.replaceAll("(?s).*<RESULT>(.*)</RESULT>.*", "$1") : "";
    }

    /** Runs the command and asserts status 1 with the text in its output. */
    public static void fails(String text, String... args) {
        HelperFixture f = new HelperFixture().run(args);
        org.junit.Assert.assertTrue(f.out, f.status == 1 && f.out.contains(text));
    }

    public static File tempDir() throws Exception {
        File dir = Files.createTempDirectory(new File("target").getAbsoluteFile().toPath(), "t").toFile();
        dir.deleteOnExit();
        return dir;
    }
}
