/*
 * Exercises the SSH layer against a local sshd started once for the class. JSChChannel runs
 * commands, JSCHCopyCommand copies files in both directions, and RhpAuthPluginImpl wraps both
 * behind init, execute, copy and Terminate. Each test builds its own channels or commands and
 * reads the outcome from CommandResult or CommandExecutionResult, where run failures appear as
 * exceptions inside the result rather than thrown. Only plugin init throws. The plugin must be
 * initialised before it runs anything, and it stops copying after Terminate.
 */
package oracle.cluster.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import oracle.cluster.helper.HelperFixture;
import oracle.cluster.impl.priv.JSChChannel;
import oracle.cluster.impl.remote.JSCHCopyCommand;
import oracle.cluster.impl.remote.sshkey.RhpAuthPluginImpl;
import oracle.cluster.install.UserInfo;
import oracle.cluster.priv.ChannelException;
import oracle.cluster.remote.CommandExecutionResult;
import oracle.cluster.remote.ExecException;
import oracle.cluster.remote.NodeProgressListener;
import oracle.cluster.remote.RhpAuthPluginException;
import oracle.ops.mgmt.command.CommandResult;

public class SshTest {
    /**
     * Private key of the account running the tests, used for every key-based login below.
     */
    private static final String KEY = System.getProperty("user.home") + "/.ssh/id_rsa";
    private static final String USER = HelperFixture.TEST_USER;

    @BeforeClass
    public static void sshd() throws Exception {
        HelperFixture.startSshd();
    }

    /**
     * Fails the test if the result carries an exception. Element 0 of the result string holds the
     * whole output with lines joined by newlines, so "cat" of two stdin lines comes back as
     * "a\nb".
     */
    private static String run(JSChChannel ch, String cmd, String[] names, String[] values, String[] stdin) {
        CommandResult r = ch.execCommand(cmd, names, values, stdin);
        assertEquals(null, r.getException());
        return r.getResultString()[0];
    }

    /**
     * Logs in as root with KEY and /usr/bin/sudo. A non-null asUser makes the command run as that
     * user, as the whoami checks show.
     */
    private static JSChChannel keyChannel(String node, String asUser, NodeProgressListener l) {
        return new JSChChannel(node, "root", "", KEY, "/usr/bin/sudo", 30, l, asUser);
    }

    @Test(timeout = 60000)
    public void channelRunsCommandsInEachMode() {
        final List<String> events = new ArrayList<String>();
        NodeProgressListener l = new NodeProgressListener() {
            public void updateStatus(String status, String node) { events.add(status + " " + node); }
            public void write(String node, String line) { events.add(line); }
        };
        // Stdout, stderr and the exit code land in separate fields of the result. The listener
        // sees START, each stdout line and STOP, but not the stderr line.
        CommandResult r = keyChannel("localhost", null, l).execCommand("echo out; echo err >&2; exit 3", null, null);
        assertEquals("out", r.getResultString()[0]);
        assertEquals("err", r.getOSStrings()[0]);
        assertEquals(3, r.getOSErrCode());
        assertEquals("[START localhost, out, STOP localhost]", events.toString());
        JSChChannel ch = keyChannel("localhost", null, null);
        // A variable value containing a space must reach the remote shell intact.
        assertEquals("v 1", run(ch, "echo $RHP_A", new String[] {"RHP_A"}, new String[] {"v 1"}, null));
        assertEquals(USER, run(keyChannel("localhost", USER, null), "whoami", null, null, null));
        // Variables must survive the switch to USER alongside the switched user's own USER.
        assertEquals("v\n" + USER, run(keyChannel("localhost", USER, null), "printenv RHP_A USER", new String[] {"RHP_A"}, new String[] {"v"}, null));
        assertEquals("a\nb", run(ch, "cat", null, null, new String[] {"a", "b"}));
        assertEquals(USER, run(new JSChChannel("localhost", "root", "", USER, 30, null, null), "whoami", null, null, null));
        assertEquals(USER, run(new JSChChannel("localhost", "root", "", "root", 30, null, USER), "whoami", null, null, null));
        assertEquals("v", run(new JSChChannel("localhost", "root", "", "root", 30, null, USER), "printenv RHP_A", new String[] {"RHP_A"}, new String[] {"v"}, null));
        // Stdin given to a command that never reads it must not produce an exception.
        assertEquals(null, new JSChChannel("localhost", "root", "", "root", 30, null, null).execCommand("echo a; echo b", null, null, new String[] {"x"}).getException());
    }

    @Test
    public void unknownHostKeyGivesChannelException() {
        // Reaching the same sshd by address instead of by localhost is expected to fail with a
        // ChannelException whose message names the node.
        Exception e = keyChannel("127.0.0.1", null, null).execCommand("true", null, null).getException();
        assertTrue(e instanceof ChannelException);
        assertTrue(e.getMessage(), e.getMessage().contains("PRCZ-2001: Failed to execute command on node \"127.0.0.1\""));
    }

    @Test
    public void copyCommandCopiesBothWays() throws Exception {
        File dir = HelperFixture.tempDir();
        File src = new File(dir, "f.txt");
        Files.write(src.toPath(), "data".getBytes());
        // 1000000000000 ms is a fixed mtime that the copy must preserve.
        src.setLastModified(1000000000000L);
        // The world-writable directories let copies made as USER create files in them.
        HelperFixture.sh("chmod 640 " + src + "; chmod 777 " + dir + "; mkdir -m 777 " + dir + "/to " + dir + "/by " + dir + "/pw");
        JSCHCopyCommand c = new JSCHCopyCommand(src.getPath(), "localhost", dir + "/to", false, "root", "", KEY, null, "", 30, false);
        // Arguments are evaluated left to right, so execute() runs before getStatus() is read. The
        // message is the result's exception when execute returns false.
        assertTrue(String.valueOf(c.execute() ? null : c.getCommandResult().getException()), c.getCommandResult().getStatus());
        File copied = new File(dir, "to/f.txt");
        assertEquals(1000000000000L, copied.lastModified());
        // stat %A prints the type character first, as in -rw-r-----, so substring(1) leaves the
        // bits set by chmod 640.
        assertEquals("rw-r-----", HelperFixture.sh("stat -c %A " + copied).trim().substring(1));
        assertTrue(new JSCHCopyCommand(src.getPath(), "localhost", dir + "/by", false, "root", "", KEY, USER, "/usr/bin/sudo", 30, false).execute());
        // A sudo path that does not exist must make the copy fail.
        assertFalse(new JSCHCopyCommand(src.getPath(), "localhost", dir + "/by", false, "root", "", KEY, null, "/no/sudo", 30, false).execute());
        // This file sits directly under /, so its parent directory is the root.
        File top = new File("/" + dir.getName() + ".txt");
        Files.write(top.toPath(), "top".getBytes());
        boolean copiedTop = new JSCHCopyCommand(top.getPath(), "localhost", dir + "/to", false, "root", "", KEY, null, "", 30, false).execute();
        // Deleting before asserting keeps a failed copy from leaving the file behind.
        top.delete();
        assertTrue(copiedTop);
        assertEquals("top", new String(Files.readAllBytes(new File(dir, "to/" + top.getName()).toPath())));
        assertEquals(USER, HelperFixture.sh("stat -c %U " + dir + "/by/f.txt").trim());
        UserInfo ui = new UserInfo(USER, HelperFixture.TEST_PASSWORD);
        assertTrue(new JSCHCopyCommand(src.getPath(), "localhost", dir + "/pw", true, ui, 30).execute());
        assertEquals(USER, HelperFixture.sh("stat -c %U " + dir + "/pw/f.txt").trim());
        File back = new File(dir, "back.txt");
        // The trailing true reverses the direction: the remote file is fetched into back.txt.
        assertTrue(new JSCHCopyCommand(dir + "/pw/f.txt", "localhost", back.getPath(), ui, 30, true).execute());
        assertEquals("data", new String(Files.readAllBytes(back.toPath())));
        assertFalse(new JSCHCopyCommand(back.getPath(), "localhost", dir + "/no/x", ui, 30, true).execute());
        // The pause gives closed sessions time to end. No thread named "Connect thread…" may
        // remain, so every copy above released its session.
        Thread.sleep(500);
        assertFalse(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().startsWith("Connect thread")));
        JSCHCopyCommand bad = new JSCHCopyCommand(src.getPath(), "localhost", dir + "/none/x", true, ui, 30);
        assertFalse(bad.execute());
        Exception e = bad.getCommandResult().getException();
        // A missing destination directory surfaces as an ExecException carrying the remote error
        // text.
        assertTrue(e instanceof ExecException);
        assertTrue(e.getMessage(), e.getMessage().contains("No such file or directory"));
    }

    @Test
    public void pluginRunsAndCopiesAfterInit() throws Exception {
        RhpAuthPluginImpl plugin = new RhpAuthPluginImpl();
        // Before init, execute reports an RhpAuthPluginException inside its result instead of
        // running.
        assertTrue(plugin.execute("localhost", "true", null, null, 30, null).getException() instanceof RhpAuthPluginException);
        HashMap<String, String> args = new HashMap<String, String>();
        // Each refusal below has exactly one bad argument, because the previous one is removed
        // before the next is added.
        refused(plugin, args, "PRCZ-4002: Invalid or missing argument \"user\"");
        args.put("user", "root");
        args.put("identity_file", "/nonexistent");
        refused(plugin, args, "PRCZ-4003");
        args.remove("identity_file");
        args.put("sudo_location", "/etc/passwd");
        refused(plugin, args, "PRCZ-4004");
        args.remove("sudo_location");
        plugin.init(args);
        // "hi there" as output means the padding of " hi " and the null argument do not reach
        // echo's output.
        CommandExecutionResult r = plugin.execute("echo", new String[] {" hi ", null, "there"}, new String[] {"A=b=c"}, 30, null);
        assertEquals("hi there", r.getOutputStringArr()[0]);
        assertEquals(0, r.getOsCommandExitStatus());
        assertEquals(USER, plugin.execute("localhost", "whoami", null, null, 30, USER, null).getOutputStringArr()[0]);
        plugin.setStdins(new String[] {"in"});
        // setStdins feeds later commands, here read back by cat.
        assertEquals("in", plugin.execute("localhost", "cat", null, null, 30, null).getOutputStringArr()[0]);
        File dir = HelperFixture.tempDir();
        File src = new File(dir, "p.txt");
        Files.write(src.toPath(), "plug".getBytes());
        File to = new File(dir, "to");
        to.mkdir();
        assertTrue(plugin.copy(src.getPath(), "localhost", to.getPath(), null).getBooleanStatus());
        assertEquals("plug", new String(Files.readAllBytes(new File(to, "p.txt").toPath())));
        plugin.Terminate();
        // After Terminate, copy reports failure.
        assertFalse(plugin.copy(src.getPath(), "localhost", to.getPath(), null).getBooleanStatus());
    }

    @Test
    public void developmentPasswordIsDecryptedWithServerKey() throws Exception {
        System.setProperty("srvm.development", "true");
        System.setProperty("rhp.encrypt.key", "k1");
        // The key is the first 16 bytes of SHA-256 over "k1", the value
        // GridHomeServer.getEncryptKey returns from rhp.encrypt.key.
        byte[] key = java.util.Arrays.copyOf(java.security.MessageDigest.getInstance("SHA-256").digest("k1".getBytes()), 16);
        javax.crypto.Cipher c = javax.crypto.Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(javax.crypto.Cipher.ENCRYPT_MODE, new javax.crypto.spec.SecretKeySpec(key, "AES"));
        byte[] ct = c.doFinal("s3cret".getBytes());
        // The payload is the 16-byte IV followed by the ciphertext. The 6-byte "s3cret" pads to
        // one 16-byte block, so data is 32 bytes.
        byte[] data = new byte[16 + ct.length];
        System.arraycopy(c.getIV(), 0, data, 0, 16);
        System.arraycopy(ct, 0, data, 16, ct.length);
        HashMap<String, String> args = new HashMap<String, String>();
        args.put("user", "root");
        // The password goes Base64-encoded after "pw::" in the prompt1 argument.
        args.put("prompt1", "pw::" + java.util.Base64.getEncoder().encodeToString(data));
        RhpAuthPluginImpl plugin = new RhpAuthPluginImpl();
        plugin.init(args);
        // The decrypted password is only visible in a private field, so reflection reads it.
        java.lang.reflect.Field f = RhpAuthPluginImpl.class.getDeclaredField("m_authUserPwd");
        f.setAccessible(true);
        System.clearProperty("srvm.development");
        assertEquals("s3cret", f.get(plugin));
    }

    private static void refused(RhpAuthPluginImpl plugin, HashMap<String, String> args, String text) {
        try {
            plugin.init(args);
            fail();
        } catch (RhpAuthPluginException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(text));
        }
    }
}
