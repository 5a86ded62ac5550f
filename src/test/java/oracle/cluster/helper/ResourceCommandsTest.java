/*
 * Tests the helper commands that add, change and remove cluster resources: NFS mounts, exports
 * behind a havip, an admin helper resource, and ACFS file systems with their ACLs. Before each
 * test a fresh cluster gets two ACFS resources and the havip hv1. v1 is node-local and runs on
 * this node, while v2 is cluster-wide and runs on localhost. Each test reads back resource
 * profiles with crsctl stat.
 */
package oracle.cluster.helper;

import static oracle.cluster.helper.HelperFixture.fails;
import static oracle.cluster.helper.HelperFixture.result;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class ResourceCommandsTest {
    private String crsctl;

    @Before
    public void cluster() throws Exception {
        crsctl = HelperFixture.makeCluster() + "/bin/crsctl ";
        // v1 starts with ACL owner:grid:rwx, the list the ACL test adds to and removes from.
        HelperFixture.sh(crsctl + "add res ora.DATA.v1.acfs -type ora.acfs.type"
                + " -attr \"MOUNTPOINT_PATH=/acfs1,VOLUME_DEVICE=/dev/asm/v1-1,ACL='owner:grid:rwx'\" && "
                + crsctl + "start res ora.DATA.v1.acfs -n " + Helper.getLocalNode() + " && "
                + crsctl + "add res ora.DATA.v2.acfs -type ora.acfs_cluster.type -attr MOUNTPOINT_PATH=/acfs2,VOLUME_DEVICE=/dev/asm/v2-1 && "
                + crsctl + "start res ora.DATA.v2.acfs -n localhost && " + crsctl + "add res ora.hv1.havip -type ora.havip.type");
    }

    private String stat(String name) throws Exception {
        return HelperFixture.sh(crsctl + "stat res " + name + " -p");
    }

    @Test
    public void addnfsWithAndWithoutOptions() throws Exception {
        // The -fsoptions pair is optional, and the last argument becomes the owner in the ACL.
        result("addnfs", "/mnt/n1", "nfs1", "server1", "/export/a", "-fsoptions", "rw,hard", "oracle");
        String nfs1 = stat("ora.nfs1.mount");
        assertTrue(nfs1, nfs1.contains("ACL=owner:oracle:rwx") && nfs1.contains("MOUNT_OPTIONS=rw,hard")
                && nfs1.contains("EXPORT_SERVER=server1") && nfs1.contains("TYPE=ora.mount.type"));
        result("addnfs", "/mnt/n2", "nfs2", "server1", "/export/b", "scott");
        // Without -fsoptions, no MOUNT_OPTIONS attribute is written.
        assertFalse(stat("ora.nfs2.mount").contains("MOUNT_OPTIONS"));
    }

    @Test
    public void addexportfsNeedsTheHavip() throws Exception {
        // The export gets a hard start dependency on the named havip. An unknown havip fails with
        // PRCG-1014.
        result("addexportfs", "hv1", "exp1", "/acfs1/x", "*.example.com", "rw");
        assertTrue(stat("ora.exp1.export").contains("START_DEPENDENCIES=hard(ora.hv1.havip)"));
        fails("PRCG-1014", "addexportfs", "hv9", "exp2", "/x", "c", "o");
    }

    @Test
    public void adminHelperIsCreatedStoppedAndDeleted() throws Exception {
        result("createAdminHelper", "hlp1");
        // The helper resource carries ACTIONS=GRIDHOME. It is started before deletion, so the
        // delete has to handle a running resource.
        assertTrue(stat("hlp1").contains("ACTIONS=GRIDHOME"));
        HelperFixture.sh(crsctl + "start res hlp1 -n localhost");
        result("deleteAdminHelper", "hlp1");
        assertFalse(HelperFixture.sh(crsctl + "stat res").contains("hlp1"));
        // Deleting the resource a second time fails with CRS-2613 because it is gone.
        fails("CRS-2613", "deleteAdminHelper", "hlp1");
    }

    @Test
    public void acfsUsersAndAcl() {
        result("addUserToACFS", "/acfs1", "scott");
        // A user is appended to the ACL with r-x, and removing the user restores the original
        // list.
        assertEquals("owner:grid:rwx,user:scott:r-x", result("-getACFSAcl", "/acfs1"));
        result("removeUserFromACFS", "/acfs1", "scott");
        assertEquals("owner:grid:rwx", result("-getACFSAcl", "/acfs1"));
        fails("PRCG-1014", "addUserToACFS", "/nope", "scott");
    }

    @Test
    public void acfsMountNodesAndLocality() {
        // A volume device alone locates v2. With NOT_SPECIFIED, the disk group and volume names
        // locate v1 instead.
        assertEquals("localhost", result("getACFSMountNodes", "/dev/asm/v2-1", "x", "y"));
        assertEquals(Helper.getLocalNode(), result("getACFSMountNodes", "NOT_SPECIFIED", "DATA", "v1"));
        // v1 is node-local on this node, whereas v2 is not.
        assertEquals("true", result("isACFSNodeLocal", "/dev/asm/v1-1"));
        assertEquals("false", result("isACFSNodeLocal", "/dev/asm/v2-1"));
    }
}
