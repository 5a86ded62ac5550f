/*
 * Exercises the database commands of the helper against a fresh two-node cluster that each test
 * builds with crsctl. The commands cover queries about admin-managed databases, moving databases
 * to another home, instance verification and file checks. Every command runs in process through
 * HelperFixture.result or fails, which check the printed result tag or an exit status of one. The
 * move tests then read each resource profile back with stat to confirm the attributes the commands
 * changed.
 */
package oracle.cluster.helper;

import static oracle.cluster.helper.HelperFixture.fails;
import static oracle.cluster.helper.HelperFixture.result;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;

import org.junit.Before;
import org.junit.Test;

public class DatabaseCommandsTest {
    private static final String NODE = Helper.getLocalNode();
    private String crsctl;

    @Before
    public void cluster() throws Exception {
        // makeCluster points CRS_HOME at a new copy for every test, so resources added here never
        // carry over between tests. The trailing space lets verbs be appended directly.
        crsctl = HelperFixture.makeCluster() + "/bin/crsctl ";
        // Starting with true lets each database be chained with &&. One failing crsctl step then
        // makes sh throw.
        StringBuilder sh = new StringBuilder("true");
        // orcl and sales get ORACLE_HOME /u01/db1 and a HOSTING_MEMBERS list of this node and
        // localhost. pol gets /u01/db2 and server pool hub1 instead, and the queries below report
        // it as not admin-managed.
        for (String db : new String[] {"orcl", "sales", "pol"}) {
            sh.append(" && " + crsctl + "add res ora." + db + ".db -type ora.database.type -attr \"DB_UNIQUE_NAME=" + db + "_u,"
                    + (db.equals("pol") ? "ORACLE_HOME=/u01/db2,SERVER_POOLS=hub1" : "ORACLE_HOME=/u01/db1,HOSTING_MEMBERS='" + NODE + " localhost'")
                    + "\" && " + crsctl + "start res ora." + db + ".db -n localhost");
        }
        // After this, every database runs on localhost and orcl also runs on this node. DATA
        // starts only on localhost, which the checkdbfile test relies on.
        HelperFixture.sh(sh + " && " + crsctl + "start res ora.orcl.db -n " + NODE
                + " && " + crsctl + "start res ora.DATA.dg -n localhost");
    }

    private String stat(String db) throws Exception {
        return HelperFixture.sh(crsctl + "stat res ora." + db + ".db -p");
    }

    @Test
    public void databaseQueries() {
        assertEquals("true", result("-isDatabaseAdminManaged", "orcl"));
        assertEquals("false", result("-isDatabaseAdminManaged", "pol"));
        // Configured nodes come back comma-joined, in the order given in HOSTING_MEMBERS.
        assertEquals(NODE + ",localhost", result("-getAdminDBConfiguredNodes", "orcl"));
        fails("PRCG-1015", "-getAdminDBConfiguredNodes", "pol");
        fails("CRS-2613", "-isDatabaseAdminManaged", "nodb");
        // localhost runs orcl and sales, so both unique names are listed. pol also runs there but
        // is left out, matching its not being admin-managed.
        assertEquals("orcl_u,sales_u", result("-getAdminDBRunOnNode", "localhost"));
        assertEquals("orcl_u", result("-getAdminDBRunOnNode", NODE));
    }

    @Test
    public void movesChangeHomesAndRestartInstances() throws Exception {
        // Both databases in /u01/db1 are moved. pol, which lives in /u01/db2, is not in the
        // result.
        assertEquals("orcl,sales", result("-moveDatabases", "/u01/db1", "/u01/db3", "true"));
        assertTrue(stat("sales").contains("ORACLE_HOME=/u01/db3"));
        assertEquals("pol", result("-move1Database", "pol", "/u01/db3", "false"));
        // The trailing newline checks that the value ends at db3 rather than only starting with
        // it.
        assertTrue(stat("pol").contains("ORACLE_HOME=/u01/db3\n"));
        // The command takes eight positional arguments, with NOT_SPECIFIED filling the options not
        // under test. The stored stop options and the running state are then checked on orcl's
        // profile.
        result("-batchMoveDatabases", "orcl", "/u01/db5", "NOT_SPECIFIED", "NOT_SPECIFIED", "NOT_SPECIFIED", "true", "NOT_SPECIFIED", "NOT_SPECIFIED");
        String orcl = stat("orcl");
        assertTrue(orcl, orcl.contains("LAST_STOP_OPTIONS=-noreplay\n") && orcl.contains("ORACLE_HOME=/u01/db5")
                && orcl.contains("STATE=ONLINE on localhost, ONLINE on " + NODE));
        fails("CRS-2613", "-move1Database", "nodb", "/x", "true");
    }

    @Test
    public void moveDatabases2StopsAllBeforeStartingWhenNotRolling() throws Exception {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Port 0 picks a free port. The lines the command sends to this listener address end up in
        // printed, as the assertion below shows.
        try (ServerSocket server = new ServerSocket(0)) {
            new Thread(new CopyListener(server, new PrintStream(printed, true))).start();
            result("-moveDatabases2", "orcl", "/u01/db4", "false", "IMMEDIATE", "true", "NOT_SPECIFIED", "30",
                    "localhost:" + server.getLocalPort());
            // This pause gives the listener thread time to copy the last lines before the socket
            // closes and printed is read.
            Thread.sleep(300);
        }
        // Rolling is false, so the expected order is both stops first, then both starts.
        assertEquals("stop orcl on localhost\nstop orcl on " + NODE + "\nstart orcl on localhost\nstart orcl on " + NODE + "\n",
                printed.toString());
        // IMMEDIATE, the true drain flag and the timeout 30 become the stored stop options.
        assertTrue(stat("orcl").contains("LAST_STOP_OPTIONS=-stopoption IMMEDIATE -disconnect -drain_timeout 30"));
    }

    @Test
    public void checkdbinstRunsClusterVerification() throws Exception {
        String dir = HelperFixture.tempDir().getPath();
        // The group root passes the check and prints successful. With null paths and nosuchgroup,
        // the command prints unsuccessful. and exits 1.
        assertTrue(new HelperFixture().run("checkdbinst", "19", NODE, dir + "/h/x", dir, "root").out.contains("successful."));
        fails("unsuccessful.", "checkdbinst", "19", NODE, "null", "null", "nosuchgroup");
    }

    @Test
    public void checkdbfileOnDiskGroupAndFolder() throws Exception {
        // The node-list check needs the sshd that startSshd runs on 127.0.0.1.
        HelperFixture.startSshd();
        String nodes = NODE + ",localhost";
        // DATA runs only on localhost here, so a disk-group path reports false until DATA is also
        // started on this node.
        assertEquals("false", result("checkdbfile", nodes, "+DATA"));
        HelperFixture.sh(crsctl + "start res ora.DATA.dg -n " + NODE);
        assertEquals("true", result("checkdbfile", nodes, "+DATA/orcl"));
        // A plain folder present on every listed node gives true, and a missing one gives false.
        assertEquals("true", result("checkdbfile", nodes, HelperFixture.tempDir().getPath()));
        assertEquals("false", result("checkdbfile", nodes, "/nonexistent"));
    }
}
