/*
 * Checks the helper's file commands, both those acting on a local path and those given a comma
 * list of nodes. The node-list commands reach each node through the sshd that is started once for
 * the class. Each check runs in process through HelperFixture, reading the result tag or expecting
 * exit status 1 with a given error. It then confirms the effect on disk.
 */
package oracle.cluster.helper;

import static oracle.cluster.helper.HelperFixture.fails;
import static oracle.cluster.helper.HelperFixture.result;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

public class FileCommandsTest {
    /**
     * Both names refer to this machine, so each node-list command acts twice on the same folders.
     */
    private static final String NODES = Helper.getLocalNode() + ",localhost";

    @BeforeClass
    public static void sshd() throws Exception {
        HelperFixture.startSshd();
    }


    @Test
    public void localFileCommands() throws Exception {
        String d = HelperFixture.tempDir().getPath();
        // The marker file holds exactly the given text, with no newline added.
        result("createMarkerFile", d + "/m", "12345");
        assertEquals("12345", new String(Files.readAllBytes(new File(d, "m").toPath())));
        Files.write(new File(d, "big").toPath(), new byte[3000]);
        // With 3005 bytes in the folder (the 3000-byte file plus the five bytes of m), the command
        // reports 3 rather than the byte count.
        assertEquals("3", result("getDirSize", d));
        fails("PRCG-1007", "getDirSize", d + "/none");
        // A path that does not exist yet reports true. The existing regular file m reports false.
        assertEquals("true", result("isPathWritableRecursive", d + "/x/y", "true"));
        assertEquals("false", result("isPathWritableRecursive", d + "/m", "true"));
        // The folder owner is returned, and these tests run as root.
        assertEquals("root", result("-getOracleUser", d));
        File inv = new File(d, "inventory/ContentsXML");
        inv.mkdirs();
        // Only the ARU_ID property is read for the platform id.
        Files.write(new File(inv, "oraclehomeproperties.xml").toPath(), ("<HOME><PROPERTY_LIST>"
                + "<PROPERTY NAME=\"ARCH\" VAL=\"64\"/><PROPERTY NAME=\"ARU_ID\" VAL=\"226\"/>"
                + "</PROPERTY_LIST></HOME>").getBytes());
        // The version comes from the oracle.server COMP inside TL_LIST. The nested COMP entries
        // with other versions must not be picked up.
        Files.write(new File(inv, "comps.xml").toPath(), ("<PRD_LIST><TL_LIST>"
                + "<COMP NAME=\"oracle.server\" VER=\"19.0.0.0.0\"><DEP_LIST><COMP VER=\"1\"/></DEP_LIST></COMP>"
                + "</TL_LIST><COMP_LIST><COMP VER=\"2\"/></COMP_LIST></PRD_LIST>").getBytes());
        assertEquals("226", result("getPlatformID", d));
        assertEquals("19.0.0.0.0", result("getdbswVer", d));
        fails("PRCG-1007", "getdbswVer", d + "/m");
        // A TL_LIST with no COMP makes getdbswVer fail with a PRCG-1009 message naming COMP.
        Files.write(new File(inv, "comps.xml").toPath(), "<PRD_LIST><TL_LIST/></PRD_LIST>".getBytes());
        fails("PRCG-1009: Value \"COMP\"", "getdbswVer", d);
        // Copies m into inventory and gives the copy the named owner and group.
        result("copyAndChown", "nobody", "nogroup", d + "/m", d + "/inventory");
        assertEquals("nobody nogroup", HelperFixture.sh("stat -c '%U %G' " + d + "/inventory/m").trim());
    }

    @Test
    public void nodeListCommands() throws Exception {
        String d = HelperFixture.tempDir().getPath();
        // The space in 'a b' checks that paths are quoted for the shell on each node, as the mkdir
        // -p '...' text in the last assertion shows.
        result("makedir", NODES, d + "/a b/c");
        assertTrue(new File(d, "a b/c").isDirectory());
        assertEquals("true", result("isDirWritable", NODES, d + "/a b"));
        assertEquals("false", result("isDirWritable", NODES, d + "/none"));
        assertEquals("true", result("isSharedPath", NODES, d));
        // isSharedPath must leave no probe file behind, so the folder still holds only a b.
        assertEquals(1, new File(d).list().length);
        // 10 fits in the free space for a path not yet created, while 999999999999 does not.
        assertEquals("true", result("checkEnoughSpace", d, NODES, d + "/q/r", "10"));
        assertEquals("false", result("checkEnoughSpace", d, NODES, d + "/q/r", "999999999999"));
        Files.write(new File(d, "a b/f").toPath(), new byte[1]);
        result("removeFiles", d + "/a b/f", NODES);
        assertFalse(new File(d, "a b/f").exists());
        result("deleteDir", NODES, d + "/a b");
        assertFalse(new File(d, "a b").exists());
        // One unknown node makes the whole command fail, and the error names both the command and
        // the node.
        fails("PRCG-1006: Command \"mkdir -p '" + d + "/z'\" failed on node \"nohost\"", "makedir", "nohost", d + "/z");
    }
}
