/*
 * Tests NetConfigFile, which parses network configuration files into named entries, and the merge
 * commands that copy entries from a source file into a target. The reader is checked directly. The
 * merges run in process through HelperFixture, and each prints the aliases it added inside the
 * result tag. The target is then parsed again to check what was written.
 */
package oracle.cluster.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class MergeCommandsTest {
    /**
     * This text holds three entries: ORCL spans several lines and carries a trailing comment,
     * while sales and HR take one line each. The leading comment line is not an entry.
     */
    private static final String SOURCE = "# source\nORCL =\n  (DESCRIPTION =\n"
            + "    (ADDRESS = (PROTOCOL = TCP)(HOST = h1)(PORT = 1521)) # first\n"
            + "    (CONNECT_DATA = (SERVICE_NAME = orcl)))\n\n"
            + "sales = (DESCRIPTION = (ADDRESS = (HOST = h2)))\nHR = (DESCRIPTION = (ADDRESS = (HOST = h3)))\n";

    private static File write(File dir, String name, String text) throws Exception {
        File f = new File(dir, name);
        Files.write(f.toPath(), text.getBytes());
        return f;
    }

    private static String merge(String... args) {
        HelperFixture f = new HelperFixture().run(args);
        assertEquals(f.out, 0, f.status);
        // Unlike HelperFixture.result, this returns the whole output when no result tag was
        // printed.
        return f.out.replaceAll("(?s).*<RESULT>(.*)</RESULT>.*", "$1");
    }

    @Test
    public void readerKeepsNestedMultiLineEntriesWithoutComments() throws Exception {
        NetConfigFile file = new NetConfigFile(write(HelperFixture.tempDir(), "t.ora", SOURCE));
        assertEquals(3, file.getEntries().size());
        // Offset 9 skips the nine characters of "# source\n". The expected text therefore runs
        // from ORCL up to and including the newline before the blank line, and it keeps the inline
        // # first comment. Lookups by alias ignore case.
        assertEquals(SOURCE.substring(9, SOURCE.indexOf("sales") - 1), file.get("orcl").text);
        assertEquals("sales = (DESCRIPTION = (ADDRESS = (HOST = h2)))", file.get("SALES").text);
        // Comment lines yield no entry.
        assertNull(file.get("source"));
    }

    @Test
    public void mergeTnsnamesAddsOnlyMissingAliases() throws Exception {
        File dir = HelperFixture.tempDir();
        File src = write(dir, "src.ora", SOURCE);
        File tgt = write(dir, "tgt.ora", "# mine\nSALES = (DESCRIPTION = (ADDRESS = (HOST = t2)))\n");
        // SALES already exists in the target, where case is ignored. Only ORCL and HR are
        // appended, in source order.
        assertEquals("ORCL,HR", merge("mergeTnsnames", src.getPath(), tgt.getPath()));
        String text = new String(Files.readAllBytes(tgt.toPath()));
        // The existing target text stays untouched at the start.
        assertTrue(text.startsWith("# mine\nSALES = (DESCRIPTION = (ADDRESS = (HOST = t2)))\n"));
        assertTrue(new NetConfigFile(tgt).get("ORCL").text.contains("(HOST = h1)(PORT = 1521))"));
        // A second merge adds nothing, returns an empty list and leaves the file byte for byte the
        // same.
        assertEquals("", merge("mergeTnsnames", src.getPath(), tgt.getPath()));
        assertEquals(text, new String(Files.readAllBytes(tgt.toPath())));
        // A missing source fails with PRCG-1007.
        HelperFixture f = new HelperFixture().run("mergeTnsnames", dir + "/none", tgt.getPath());
        assertTrue(f.out, f.status == 1 && f.out.contains("PRCG-1007"));
    }

    @Test
    public void mergeListenerOraCreatesMissingTarget() throws Exception {
        File dir = HelperFixture.tempDir();
        File src = write(dir, "listener.ora", SOURCE);
        // A target that does not exist is created with all three entries, and the names are kept
        // as written in the source.
        assertEquals("ORCL,sales,HR", merge("mergeListenerOra", src.getPath(), dir + "/new.ora"));
        assertEquals(3, new NetConfigFile(new File(dir, "new.ora")).getEntries().size());
    }

    @Test
    public void mergeSqlNetOraMovesSourceHomePaths() throws Exception {
        File dir = HelperFixture.tempDir();
        File src = write(dir, "s1", "WALLET_LOCATION = (SOURCE = (METHOD_DATA = (DIRECTORY = /u01/src/net)))\n"
                + "SQLNET.EXPIRE_TIME = 10\nADR_BASE = /u01/src_old\n");
        File tgt = write(dir, "s2", "sqlnet.expire_time = 5\n");
        // WALLET_LOCATION and ADR_BASE are new to the target. SQLNET.EXPIRE_TIME already exists
        // there in lower case, so the target keeps 5.
        assertEquals("WALLET_LOCATION,ADR_BASE", merge("mergeSqlNetOra", "/u01/src", "/u01/dst", src.getPath(), tgt.getPath()));
        NetConfigFile merged = new NetConfigFile(tgt);
        assertTrue(merged.get("wallet_location").text.contains("/u01/dst/net"));
        // /u01/src_old only shares a prefix with the source home, so it is copied unchanged, while
        // /u01/src/net became /u01/dst/net.
        assertTrue(merged.get("adr_base").text.contains("/u01/src_old"));
        assertTrue(merged.get("SQLNET.EXPIRE_TIME").text.contains("= 5"));
    }
}
