/*
 * Checks the trace logger's filtering and the rolling behaviour of FileOutput, always reading back
 * what reached the disk. A message is written only after traceEnabled(true) and only when the
 * logger's level admits the message's level. A FileOutput rolls its file at a size limit and keeps
 * a bounded number of files.
 */
package oracle.cluster.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import oracle.cluster.helper.HelperFixture;

public class TraceLoggerTest {
    @Test
    public void levelAndEnabledFilterMessages() throws Exception {
        File f = new File(HelperFixture.tempDir(), "a.trc");
        TraceLogger logger = new TraceLogger();
        logger.addOutput(new FileOutput(f.getPath(), 1000, 2, true, false));
        // Nothing is written yet because tracing is still disabled.
        logger.trace(SRVLevel.CRITICAL_LEVEL, "off");
        logger.traceEnabled(true);
        logger.setLevel(0);
        // At level 0 a CRITICAL_LEVEL message is dropped. Level 1 lets it through.
        logger.trace(SRVLevel.CRITICAL_LEVEL, "below");
        logger.setLevel(1);
        logger.trace(SRVLevel.CRITICAL_LEVEL, "within");
        String text = new String(Files.readAllBytes(f.toPath()));
        assertTrue(text.contains("within"));
        assertFalse(text.contains("off") || text.contains("below"));
    }

    @Test
    public void rollsOverKeepingAtMostMaxFiles() throws Exception {
        File dir = HelperFixture.tempDir();
        FileOutput out = new FileOutput(new File(dir, "r.trc").getPath(), 200, 2, true, false);
        // Twenty lines of about seven bytes each pass 200 bytes, forcing at least one rollover.
        for (int i = 0; i < 20; i++) {
            out.write("line " + i);
        }
        // Exactly two files remain in the directory: the current file and one rolled file.
        assertEquals(2, dir.list().length);
        assertTrue(new File(dir, "r.trc").length() <= 200);
        assertTrue(new String(Files.readAllBytes(new File(dir, "r.trc").toPath())).contains("line 19"));
        // starting afresh without keeping the previous file
        new FileOutput(new File(dir, "r.trc").getPath(), 200, 2, false, false);
        // Construction alone, with no write, already leaves the file empty.
        assertEquals(0, new File(dir, "r.trc").length());
    }
}
