/*
 * Integration tests that run the helper's cluster query commands against a fake cluster home from
 * HelperFixture, checking each printed result or failure message id. An SSH daemon starts once for
 * the class, and each test builds a new cluster home, so changes made through that home's crsctl
 * script stay within one test. Several queries are checked before and after such changes, so the
 * helper must read the cluster's current state on each call rather than keep earlier answers.
 */
package oracle.cluster.helper;

import static oracle.cluster.helper.HelperFixture.fails;
import static oracle.cluster.helper.HelperFixture.result;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class ClusterCommandsTest {
    private String home;

    @BeforeClass
    public static void sshd() throws Exception {
        HelperFixture.startSshd();
    }

    @Before
    public void cluster() throws Exception {
        home = HelperFixture.makeCluster();
    }

    /**
     * Runs the fake home's crsctl through a shell, changing the resources that the helper reads
     * next.
     */
    private void crsctl(String args) throws Exception {
        HelperFixture.sh(home + "/bin/crsctl " + args);
    }

    @Test
    public void clusterQueries() throws Exception {
        assertEquals("flex", result("-getCSSMode"));
        assertEquals("true", result("-isLeafnodeAllowed"));
        assertEquals("32", result("-getTargetHubSize"));
        // ASM runs on both the local node and localhost, and the helper lists them separated by a
        // comma.
        assertEquals(Helper.getLocalNode() + ",localhost", result("-getASMStatusInfo"));
        assertEquals("true", result("-isMgmtDBConfigured"));
        assertEquals("localhost", result("-getMgmtDBNodeName"));
        assertEquals("hub1,hub2", result("-getServerPools", "hub"));
        assertEquals("leaf1", result("-getServerPools", "leaf"));
        fails("PRCG-1005", "-getServerPools", "other");
        assertEquals(Helper.getLocalNode() + " localhost", result("-getActiveServers", "hub1"));
        // For an unknown pool the helper passes on crsctl's own error id rather than a PRCG one.
        fails("CRS-2613", "-getActiveServers", "nope");
        // The cluster type is NONE until an ora.rhpclient resource exists, and then it becomes
        // GHC.
        assertEquals("NONE", result("getRHPClusterType"));
        crsctl("add res ora.rhpclient -type ora.rhpclient.type");
        assertEquals("GHC", result("getRHPClusterType"));
        crsctl("add res ora.scan1.vip -type ora.scan_vip.type -attr SCAN_NAME=cl-scan,NETNUM=1");
        assertEquals("cl-scan", result("getScanName", "1"));
        // Only SCAN 1 exists, so asking for number 2 gives ENTITY_NOT_FOUND.
        fails("PRCG-1014", "getScanName", "2");
    }

    @Test
    public void stateChangesAreSeen() throws Exception {
        // Stopping ASM on both nodes turns the reported status into OFFLINE.
        crsctl("stop res ora.asm -n localhost && " + home + "/bin/crsctl stop res ora.asm -n " + Helper.getLocalNode());
        assertEquals("OFFLINE", result("-getASMStatusInfo"));
        crsctl("stop res ora.mgmtdb -n localhost");
        // With the management database stopped, its node cannot be named, so the helper gives
        // RESOURCE_NOT_RUNNING.
        fails("PRCG-1013", "-getMgmtDBNodeName");
        crsctl("delete res ora.asm && " + home + "/bin/crsctl delete res ora.mgmtdb && "
                + home + "/bin/crsctl modify res ora.cssd -attr CSS_MODE=standard");
        assertEquals("NOT_CONFIGURED", result("-getASMStatusInfo"));
        assertEquals("false", result("-isMgmtDBConfigured"));
        assertEquals("false", result("-isLeafnodeAllowed"));
    }

    @Test
    public void isOCROnASMReadsTheLocationFile() throws Exception {
        File loc = new File(home, "ocr.loc");
        // Points the helper at a location file inside the home; the file does not exist yet, so
        // the first call reports PATH_NOT_FOUND.
        System.setProperty("srvm.ocr.loc", loc.getPath());
        fails("PRCG-1007", "-isOCROnASM");
        Files.write(loc.toPath(), "ocrconfig_loc=+DATA/cl/OCRFILE/registry.255\n".getBytes());
        // A location starting with '+' reads as being on ASM, while the plain path written next
        // reads false.
        assertEquals("true", result("-isOCROnASM"));
        Files.write(loc.toPath(), "ocrconfig_loc=/shared/ocr\n".getBytes());
        assertEquals("false", result("-isOCROnASM"));
    }

    @Test
    public void runmgmtcaRunsOnTheMgmtdbNode() throws Exception {
        assertEquals(0, new HelperFixture().run("runmgmtca").status);
        assertTrue(new File(home, "crsdata/mgmtca.log").exists());
    }

    @Test
    public void updateDepASMAddsMissingDependencies() throws Exception {
        // The first run adds the missing ASM dependencies of ora.FRA.dg and names it in the
        // output; a second run finds nothing to add and prints an empty result.
        HelperFixture f = new HelperFixture().run("-updateDepASM");
        assertTrue(f.out, f.out.contains("ora.FRA.dg"));
        String fra = HelperFixture.sh(home + "/bin/crsctl stat res ora.FRA.dg -p");
        assertTrue(fra, fra.contains("START_DEPENDENCIES=hard(ora.asm) pullup(ora.asm)\nSTOP_DEPENDENCIES=hard(ora.asm)"));
        assertEquals("", result("-updateDepASM"));
    }
}
