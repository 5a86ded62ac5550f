package oracle.ops.mgmt.nativesystem;

/**
 * What differs between operating systems.
 */
public class NativeSystem {
    private final boolean m_isWindows;

    NativeSystem(boolean isWindows) {
        m_isWindows = isWindows;
    }

    /** The file name of a script: name on Unix-like systems, name.bat on Windows. */
    public String getScriptFileName(String name) {
        return m_isWindows ? name + ".bat" : name;
    }
}
