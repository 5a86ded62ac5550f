/*
 * Tests SRVMHelper argument parsing and dispatch in process, and runs bin/srvmhelper as a process
 * to check exit status, messages and tracing. parseArguments maps the command line to a method
 * name and returns NOT_SPECIFIED when nothing matches.
 */
package oracle.cluster.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class SRVMHelperTest {
    private static String parse(String... args) {
        return new SRVMHelper().parseArguments(args);
    }

    @Test
    public void optionMatchesExactlyWithAtLeastItsTokens() {
        // The option text must match as written and yields the method's own spelling. At least the
        // usage's token count is required and extra tokens are allowed, while -getcssmode in the
        // wrong case matches nothing.
        assertEquals("makeDir", parse("makedir", "n1", "/d"));
        assertEquals("makeDir", parse("makedir", "n1", "/d", "extra"));
        assertEquals("NOT_SPECIFIED", parse("makedir", "n1"));
        assertEquals("NOT_SPECIFIED", parse("-getcssmode"));
        assertEquals("NOT_SPECIFIED", parse());
        // usages with optional tokens are accepted without them
        assertEquals("addnfs", parse("addnfs", "/m", "n", "h", "/e", "u"));
        assertEquals("getIdPatches", parse("getIdPatches", "/oh", "19"));
        assertEquals("checkPatchedBugs", parse("checkPatchedBugs", "/oh", "1", "n1", "true", "/d"));
    }

    @Test
    public void missingMethodFailsWithMessage() {
        // An unknown method name gives status 1 rather than an exception.
        assertEquals(1, new SRVMHelper().processCommandLine("oracle.cluster.helper.Helper", "noSuchCommand", new String[] {"x"}));
    }

    @Test
    public void startExitsOneOnBadCommandLines() throws Exception {
        // No arguments prints the usage and exits 1.
        HelperFixture f = new HelperFixture().runProcess("");
        assertEquals(1, f.status);
        assertTrue(f.out.contains("Usage: srvmhelper"));
        // An unknown option gives PRCG-1001. -getCSSMode passes parsing but still exits 1 with
        // srvmhelper-main-error_1.
        assertEquals(1, f.runProcess("", "-nosuch").status);
        assertTrue(f.out, f.out.contains("PRCG-1001"));
        assertEquals(1, f.runProcess("", "-getCSSMode").status);
        assertTrue(f.out, f.out.contains("srvmhelper-main-error_1"));
    }

    @Test
    public void startWritesTraceOnlyWhenEnabled() throws Exception {
        File trc = new File(HelperFixture.tempDir(), "s.trc");
        // The trace file is written only when TRACING.ENABLED is true, and it then names the
        // command that ran.
        new HelperFixture().runProcess("-DTRACING.ENABLED=false -Dsrvm.srvmhelper.tracefile=" + trc, "-getCSSMode");
        assertFalse(trc.exists());
        new HelperFixture().runProcess("-DTRACING.ENABLED=true -Dsrvm.srvmhelper.tracefile=" + trc, "-getCSSMode");
        assertTrue(new String(Files.readAllBytes(trc.toPath())).contains("getCSSMode"));
    }
}
