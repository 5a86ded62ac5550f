/*
 * Integration tests for the helper's copy commands: copydir with include and exclude lists,
 * copydbs, and -copyFrom and -copyTo through a CopyListener on a free local port. Setup runs once
 * for the class. It starts an SSH daemon and a listener thread that prints into an in-memory
 * buffer, and it creates a source tree of five small files, each holding its own relative path.
 * The tests share that tree and write to separate destination directories.
 */
package oracle.cluster.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class CopyCommandsTest {
    private static ServerSocket server;
    private static final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private static String port;
    private static String dir;

    @BeforeClass
    public static void start() throws Exception {
        HelperFixture.startSshd();
        // Port 0 lets the operating system pick a free port, which is passed to the helper as
        // text.
        server = new ServerSocket(0);
        port = String.valueOf(server.getLocalPort());
        new Thread(new CopyListener(server, new PrintStream(printed, true))).start();
        dir = HelperFixture.tempDir().getPath();
        HelperFixture.sh("cd " + dir + " && mkdir -p src/sub && for f in a.txt b.log sub/c.txt sub/initORCL.ora"
                + " sub/initOTHER.ora; do echo $f > src/$f; done; chmod 640 src/a.txt");
    }

    @AfterClass
    public static void stop() throws Exception {
        server.close();
    }

    private static void ok(String... args) {
        HelperFixture f = new HelperFixture().run(args);
        assertEquals(f.out, 0, f.status);
    }

    private static String files(String d) throws Exception {
        // Lists the regular files under d, sorted and separated by spaces, so that whole trees
        // compare as one string.
        return HelperFixture.sh("cd " + d + " && find . -type f | sort | tr '\\n' ' '").trim();
    }

    @Test
    public void copydirFiltersAndCopiesToEveryNode() throws Exception {
        Files.write(new File(dir, "inc").toPath(), "*.txt\nsub/*\n".getBytes());
        Files.write(new File(dir, "exc").toPath(), "sub/c*\n".getBytes());
        ok("copydir", dir + "/src", dir + "/d1", dir + "/inc", dir + "/exc",
                Helper.getLocalNode() + ",localhost", "localhost:" + port, "NOT_SPECIFIED");
        assertEquals("./a.txt ./sub/initORCL.ora ./sub/initOTHER.ora", files(dir + "/d1"));
        assertEquals("640", HelperFixture.sh("stat -c %a " + dir + "/d1/a.txt").trim());
        // Gives the listener thread time to print its report before the buffer is read.
        Thread.sleep(300);
        assertTrue(printed.toString(), printed.toString().contains("Copied sub/initORCL.ora to localhost:" + dir + "/d1"));
        // With "null" lists, no progress address and the name orcl, only initORCL.ora is copied,
        // so the name matches regardless of case.
        ok("copydir", dir + "/src", dir + "/d2", "null", "null", "localhost", "NOT_SPECIFIED", "orcl");
        assertEquals("./sub/initORCL.ora", files(dir + "/d2"));
    }

    @Test
    public void copydbsKeepsTheDatabasesFiles() throws Exception {
        // copydbs keeps only the files of database Orcl, here initORCL.ora; a missing source
        // directory then fails with status 1 and PATH_NOT_FOUND.
        ok("copydbs", dir + "/src/sub", dir + "/d3", "NOT_SPECIFIED", "Orcl");
        assertEquals("./initORCL.ora", files(dir + "/d3"));
        HelperFixture f = new HelperFixture().run("copydbs", dir + "/none", dir + "/d4", "NOT_SPECIFIED");
        assertTrue(f.out, f.status == 1 && f.out.contains("PRCG-1007"));
    }

    @Test
    public void copyFromAndToTheListener() throws Exception {
        // Each call through the listener leaves the destination holding the source file's content,
        // which is its own name and a newline.
        ok("-copyFrom", "localhost", port, dir + "/src/a.txt", dir + "/put.txt");
        assertEquals("a.txt\n", new String(Files.readAllBytes(new File(dir, "put.txt").toPath())));
        ok("-copyTo", "localhost", port, dir + "/src/b.log", dir + "/got.txt");
        assertEquals("b.log\n", new String(Files.readAllBytes(new File(dir, "got.txt").toPath())));
        // A destination whose parent directory does not exist fails with status 1 and
        // FILE_OPERATION_FAILED, naming that path.
        HelperFixture f = new HelperFixture().run("-copyFrom", "localhost", port, dir + "/src/a.txt", dir + "/no/x");
        assertTrue(f.out, f.status == 1 && f.out.contains("PRCG-1008: Operation on \"" + dir + "/no/x\" failed"));
    }
}
