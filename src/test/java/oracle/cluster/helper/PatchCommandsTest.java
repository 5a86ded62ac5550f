/*
 * Tests the helper's patch commands against three copied homes whose patch lists come from
 * patches.txt. Each line there holds id|bugs|rolling|label: oh1 holds 101 to 103, oh2 only 101,
 * and oh11 has an OPatch version starting with 11. The queries, the per-node bug check and the
 * patch action script all run in process through HelperFixture.
 */
package oracle.cluster.helper;

import static oracle.cluster.helper.HelperFixture.fails;
import static oracle.cluster.helper.HelperFixture.result;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

public class PatchCommandsTest {
    /**
     * This field is shared by all tests, because the homes are built once for the class.
     */
    private static String dir;

    @BeforeClass
    public static void homes() throws Exception {
        HelperFixture.startSshd();
        dir = HelperFixture.tempDir().getPath();
        // The temporary folder sits in target, so after cd into it, ../../stubs reaches the
        // project folder.
        HelperFixture.sh("cd " + dir + " && for h in oh1 oh2 oh11; do cp -r ../../stubs/oraclehome $h; done"
                + " && echo OPATCH_VERSION:11.2.0.3.4 > oh11/OPatch/version.txt"
                + " && printf '101|5001,5002|true|RU\\n102|5003|false|one-off\\n103|5004|false|OJVM\\n' > oh1/patches.txt"
                + " && printf '101|5001,5002|true|RU\\n' > oh2/patches.txt && printf '201|6001|false|old\\n' > oh11/patches.txt");
    }


    @Test
    public void patchQueries() {
        // The delta is the patches in oh1 that oh2 lacks, and it is the same whether read through
        // lspatches or lsinventory.
        assertEquals("102,103", result("getDeltaPatchesLspatches", dir + "/oh1", dir + "/oh2"));
        assertEquals("102,103", result("getDeltaPatchesLsinventory", dir + "/oh1", dir + "/oh2"));
        assertEquals("101,102,103", result("getIdPatches", dir + "/oh1", "19.0.0.0", "true"));
        // These are the bug numbers of every patch in oh1, in file order.
        assertEquals("5001,5002,5003,5004", result("getBugNumbers", dir + "/oh1", "19", "true"));
        assertEquals("true", result("isRollingPatch", dir + "/oh1", "101"));
        assertEquals("false", result("isRollingPatch", dir + "/oh1", "102"));
        // An unknown patch id fails with a PRCG-1010 message naming that id.
        fails("PRCG-1010: Patch \"999\"", "isRollingPatch", dir + "/oh1", "999");
        // dir itself has no opatch, so the shell error shows up in the output.
        fails("opatch: not found", "getIdPatches", dir, "19");
    }

    @Test
    public void homesBeforeVersion12AreReadThroughLsinventory() {
        assertEquals("201", result("getIdPatches", dir + "/oh11", "11.2.0.4"));
        // With version 19 the helper asks oh11 for lspatches, which that home rejects.
        fails("unknown command lspatches", "getIdPatches", dir + "/oh11", "19");
    }

    @Test
    public void checkPatchedBugsOnEveryNode() throws Exception {
        String nodes = Helper.getLocalNode() + ",localhost";
        // 5003 is a bug in oh1 and 101 matches a patch id, so only 7777 is missing. It is both
        // returned and written to m.txt.
        assertEquals("7777", result("checkPatchedBugs", dir + "/oh1", "5003,101,7777", nodes, "true", dir + "/m.txt"));
        assertEquals("7777", new String(Files.readAllBytes(new File(dir, "m.txt").toPath())));
        // With false, the node nohost and NOT_SPECIFIED, the command still exits 0. Since 5004 is
        // present, nothing is reported missing.
        assertEquals("", result("checkPatchedBugs", dir + "/oh1", "5004", "nohost", "false", "NOT_SPECIFIED"));
    }

    @Test
    public void execPatchActionRunsTheScriptWithListeners() throws Exception {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        try (ServerSocket server = new ServerSocket(0)) {
            new Thread(new CopyListener(server, new PrintStream(printed, true))).start();
            HelperFixture.sh("cp -r stubs/gridhome " + dir + "/gh");
            // The arguments follow a fixed order, with null and NOT_SPECIFIED marking unset
            // values. The node list, the user and the two true flags appear as -nodes, -user,
            // -rolling and -rollback options of the script.
            String out = new HelperFixture().run("execpatchaction", dir + "/gh", "postpatch", "localhost:" + server.getLocalPort(),
                    "true", "null", "null", "n1,n2", "grid", "null", "null", "true", "true", "/usr", "false", "NOT_SPECIFIED").out;
            assertTrue(out, out.contains("patch action -postpatch\noption -nodes\noption n1,n2\noption -user\noption grid\n"
                    + "option -rolling\noption -rollback\npatch action -postpatch done"));
            // This pause lets the listener thread copy what the script sent before printed is
            // read.
            Thread.sleep(300);
            assertTrue(printed.toString().contains("option -rollback"));
        }
        // perpatch is not an accepted action and gives PRCG-1005. oh1 is not a grid home, which
        // gives PRCG-1011.
        fails("PRCG-1005", "execpatchaction", dir + "/gh", "perpatch", "null", "true", "null", "null", "null", "null",
                "null", "null", "false", "false", "/usr", "false", "null");
        fails("PRCG-1011", "execpatchaction", dir + "/oh1", "prepatch", "null", "true", "null", "null", "null", "null",
                "null", "null", "false", "false", "/usr", "false", "null");
    }
}
