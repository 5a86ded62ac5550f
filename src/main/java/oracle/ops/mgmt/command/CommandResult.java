/*
 * Result of a Command's execute: status, output, result and error lines, OS error code and any
 * exception. The command sets these and its caller reads them.
 */
package oracle.ops.mgmt.command;

/**
 * What a command gave: its status, output, error output, exit code and any exception.
 */
public class CommandResult {
    private boolean m_status = false;
    private String[] m_outputString = null;
    private String[] m_resultString = null;
    private String[] m_osStrings = null;
    /**
     * Stays -1 until the command sets a real exit code.
     */
    private int m_osErrCode = -1;
    private Exception m_exception = null;

    public boolean getStatus() {
        return m_status;
    }

    public void setStatus(boolean status) {
        m_status = status;
    }

    public void setOutputString(String[] output) {
        m_outputString = output;
    }

    public String[] getResultString() {
        return m_resultString;
    }

    public void setResultString(String[] result) {
        m_resultString = result;
    }

    public String[] getOSStrings() {
        return m_osStrings;
    }

    /** Keeps the error output, one entry a line. */
    public void setOSString(String osString) {
        // Splits on any line break, since \R matches \n, \r\n and the other line terminators. Null
        // clears the lines, and an empty string gives one empty entry.
        m_osStrings = osString == null ? null : osString.split("\\R");
    }

    public int getOSErrCode() {
        return m_osErrCode;
    }

    public void setOSErrCode(int code) {
        m_osErrCode = code;
    }

    public Exception getException() {
        return m_exception;
    }

    public void setException(Exception exception) {
        m_exception = exception;
    }
}
