/*
 * Trace file writer. The constructor prepares the file, rolling it over or deleting it when not
 * appending, and then opens it for appending. Each synchronized write stamps a line with the time
 * and thread name, rolls over first when the line would push the tracked size past the limit, and
 * then writes and flushes. Open and write failures are printed to standard error instead of being
 * thrown. After a failed open the writer is null, so later lines are dropped.
 */
package oracle.cluster.logger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * A trace file. It rolls over to name.1, name.2, ... when the next line would pass maxSize bytes,
 * keeping at most maxFiles files in all. It appends to an existing file, or starts afresh, keeping
 * the previous file as name.1 when savePrevious is set.
 */
public class FileOutput {
    private final File m_file;
    private final long m_maxSize;
    private final int m_maxFiles;
    private Writer m_writer;
    /**
     * Tracked size starts at the file's length in bytes and then grows by each line's length in
     * chars.
     */
    private long m_size;

    public FileOutput(String fileName, int maxSize, int maxFiles, boolean append, boolean savePrevious) {
        m_file = new File(fileName);
        m_maxSize = maxSize;
        m_maxFiles = maxFiles;
        if (!append && m_file.exists()) {
            if (savePrevious) {
                rollOver();
            } else {
                m_file.delete();
            }
        }
        open();
    }

    private void open() {
        try {
            m_writer = new FileWriter(m_file, true);
            m_size = m_file.length();
        } catch (IOException e) {
            System.err.println("cannot open trace file " + m_file + ": " + e.getMessage());
            m_writer = null;
        }
    }

    private File numbered(int n) {
        return new File(m_file.getPath() + "." + n);
    }

    private void rollOver() {
        // Example with maxFiles 3: name.2 is deleted, name.1 becomes name.2 and the current file
        // becomes name.1, so at most three files remain.
        numbered(m_maxFiles - 1).delete();
        for (int i = m_maxFiles - 2; i >= 1; i--) {
            numbered(i).renameTo(numbered(i + 1));
        }
        if (m_maxFiles > 1) {
            m_file.renameTo(numbered(1));
        } else {
            m_file.delete();
        }
    }

    synchronized void write(String message) {
        String line = System.currentTimeMillis() + " [" + Thread.currentThread().getName() + "] "
                + message + System.lineSeparator();
        try {
            // The m_size > 0 test stops a single line longer than maxSize from rolling over an
            // empty file. Example: with maxSize 100 and size 80, a 30-char line gives 110 > 100,
            // so the file rolls over before the line is written.
            if (m_writer != null && m_size > 0 && m_size + line.length() > m_maxSize) {
                m_writer.close();
                rollOver();
                open();
            }
            if (m_writer != null) {
                m_writer.write(line);
                m_writer.flush();
                m_size += line.length();
            }
        } catch (IOException e) {
            System.err.println("cannot write trace file " + m_file + ": " + e.getMessage());
        }
    }
}
