/*
 * Tests the helper's provisioning commands against a fresh cluster home built before each test.
 * The local sshd runs for the commands that reach several nodes. The tests cover the credential
 * file and client data export, emptying the repository schema folder, and user actions run per
 * node. They also cover a helper class loaded from a jar built on the fly, and listing a folder
 * through ractrans.
 */
package oracle.cluster.helper;

import static oracle.cluster.helper.HelperFixture.fails;
import static oracle.cluster.helper.HelperFixture.result;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;

public class ProvisioningCommandsTest {
    private String home;

    @Before
    public void cluster() throws Exception {
        HelperFixture.startSshd();
        home = HelperFixture.makeCluster();
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()));
    }

    @Test
    public void credentialsAndClientData() throws Exception {
        // Client data cannot be exported before the credential file exists.
        fails("PRCG-1018", "exportClientData", "sys1", "c1", "10.0.0.5", "sub");
        String creds = result("ghcreds", "false", "false");
        // The file is named after the CLUSTER_NAME cl1 set by makeCluster and lives under
        // crsdata/rhpcreds.
        assertEquals(home + "/crsdata/rhpcreds/cl1.cred", creds);
        // Only the owner may read or write the file, and substring drops the file type character.
        assertEquals("rw-------", HelperFixture.sh("stat -c %A " + creds).trim().substring(1));
        String secret = read(creds);
        // Creating the file again with both flags false fails because it exists. The second flag
        // keeps the file as is, while the first writes a new secret.
        fails("PRCG-1017", "ghcreds", "false", "false");
        result("ghcreds", "false", "true");
        assertEquals(secret, read(creds));
        result("ghcreds", "true", "false");
        assertNotEquals(secret, read(creds));
        // A fourth argument makes the command write a separate file.
        assertTrue(new File(result("ghcreds", "false", "true", "other")).exists());
        String data = read(result("exportClientData", "sys1", "c1", "10.0.0.5", "sub"));
        // Export returns a path to the credentials followed by one key=value line per argument.
        assertEquals(read(creds) + "sysid=sys1\nclient=c1\nvip=10.0.0.5\nsubdomain=sub\n", data);
    }

    @Test
    public void resetReposEmptiesTheSchema() throws Exception {
        File schema = new File(home, "crsdata/mgmtdb/ghs");
        schema.mkdirs();
        new File(schema, "t1").createNewFile();
        // The files in the schema folder are removed, but the folder itself remains.
        result("resetRepos");
        assertEquals(0, schema.list().length);
    }

    @Test
    public void userActionsRunInOrderOnEveryNode() throws Exception {
        String ua = HelperFixture.tempDir().getPath();
        // Script a1 echoes its arguments and a2 prints the content of its second argument. bad.sh
        // exits with status 4.
        HelperFixture.sh("cd " + ua + " && mkdir a1 a2 && printf '#!/bin/sh\\necho a1 \"$@\"\\n' > a1/run.sh"
                + " && printf '#!/bin/sh\\necho a2 $(cat \"$2\")\\n' > a2/go.sh && echo payload > a2/d.txt"
                + " && printf '#!/bin/sh\\nexit 4\\n' > a1/bad.sh && chmod +x */*.sh");
        // Entries take the form folder:script or folder:script:file. Each action runs on both
        // nodes before the next one starts, hence a1 twice and then a2 twice.
        String out = new HelperFixture().run("-executeUserActions", ua, "a1:run.sh,a2:go.sh:d.txt", "-x",
                Helper.getLocalNode() + ",localhost").out;
        assertTrue(out, out.startsWith("a1 -x\na1 -x\na2 payload\na2 payload\n"));
        // A failing action stops the run, so its status is reported and a2 never prints payload.
        HelperFixture f = new HelperFixture().run("-executeUserActions", ua, "a1:bad.sh,a2:go.sh:d.txt", "NOT_SPECIFIED", "NOT_SPECIFIED");
        assertTrue(f.out, f.status == 1 && f.out.contains("exit status 4") && !f.out.contains("payload"));
    }

    @Test
    public void rhpHelperRunsAndLoadsFromItsJar() throws Exception {
        String dir = HelperFixture.tempDir().getPath();
        // Builds rhphelper.jar holding only RHPHelper and removes the loose class file, so the
        // class can come only from the jar.
        HelperFixture.sh("javac -d " + dir + " stubs/rhphelper/RHPHelper.java && jar cf " + dir + "/rhphelper.jar -C "
                + dir + " RHPHelper.class && rm " + dir + "/RHPHelper.class");
        assertTrue(new HelperFixture().run("-execRHPHelper", dir, "NOT_SPECIFIED", "kw", "a", "b").out
                .contains("home=NOT_SPECIFIED keyword=kw args=a b"));
        // A failing helper call maps to PRCG-1020. dynamicOps on a folder without the jar gives
        // PRCG-1019.
        fails("PRCG-1020", "-execRHPHelper", dir, home, "fail");
        // The operation name comes back with its arguments as name(args).
        assertEquals("list(x,y)", result("-dynamicOps", dir, "list", "x", "y"));
        assertEquals("status()", result("-dynamicOps", dir, "status"));
        fails("PRCG-1019", "-dynamicOps", home, "list");
    }

    @Test
    public void ractransListsTheFolder() throws Exception {
        String dir = HelperFixture.tempDir().getPath();
        Files.write(new File(dir, "f").toPath(), new byte[5]);
        // The port argument is passed through, and NOT_SPECIFIED leaves it at the default. The
        // listing shows ./f with its 5 bytes.
        assertTrue(new HelperFixture().run("execRactrans", "stubs/ractrans", dir, "7000").out.startsWith("port=7000\n./f 5\n"));
        assertTrue(new HelperFixture().run("execRactrans", "stubs/ractrans", dir, "NOT_SPECIFIED").out.startsWith("port=default"));
        // A missing folder fails with PRCG-1020.
        fails("PRCG-1020", "execRactrans", "stubs/ractrans", dir + "/none", "NOT_SPECIFIED");
    }
}
