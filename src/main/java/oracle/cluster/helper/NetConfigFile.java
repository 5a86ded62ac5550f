package oracle.cluster.helper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads and writes network configuration files (tnsnames.ora, listener.ora, sqlnet.ora): entries
 * "name = value" where a value may be a nested list in parentheses running over several lines;
 * '#' starts a comment. Names compare without regard to case.
 */
public class NetConfigFile {

    /** One entry: its name and its text as written in the file. */
    public static class Entry {
        public final String name;
        public String text;

        Entry(String name, String text) {
            this.name = name;
            this.text = text;
        }
    }

    private final Map<String, Entry> m_entries = new LinkedHashMap<String, Entry>();

    /** Reads the file; a file that does not exist reads as empty. */
    public NetConfigFile(File file) throws IOException {
        if (!file.exists()) {
            return;
        }
        Entry current = null;
        int depth = 0;
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            int hash = line.indexOf('#');
            String content = hash < 0 ? line : line.substring(0, hash);
            if (content.trim().isEmpty()) {
                if (current != null && hash < 0) {
                    current.text += System.lineSeparator();
                }
                continue;
            }
            if (depth == 0 && !Character.isWhitespace(content.charAt(0)) && content.indexOf('=') > 0) {
                String name = content.substring(0, content.indexOf('=')).trim();
                current = new Entry(name, line);
                m_entries.put(name.toLowerCase(), current);
            } else if (current != null) {
                current.text += System.lineSeparator() + line;
            }
            for (char c : content.toCharArray()) {
                depth += c == '(' ? 1 : c == ')' ? -1 : 0;
            }
        }
    }

    public Entry get(String name) {
        return m_entries.get(name.toLowerCase());
    }

    public List<Entry> getEntries() {
        return new ArrayList<Entry>(m_entries.values());
    }

    /** Appends the entries to the end of the file, creating it when missing; none leaves it as it is. */
    public static void append(File file, List<Entry> entries) throws IOException {
        if (entries.isEmpty()) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        if (file.length() > 0) {
            sb.append(System.lineSeparator());
        }
        for (Entry e : entries) {
            sb.append(e.text.trim()).append(System.lineSeparator()).append(System.lineSeparator());
        }
        Files.write(file.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }
}
