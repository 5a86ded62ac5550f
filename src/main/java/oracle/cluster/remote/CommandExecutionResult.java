/*
 * Mutable holder that an authentication plug-in fills and returns from execute or copy. It holds a
 * boolean status, the OS exit code, the output and error lines, and any exception.
 */
package oracle.cluster.remote;

/**
 * What an authentication plug-in call gave back to its host.
 */
public class CommandExecutionResult {
    private boolean m_booleanStatus = false;
    /**
     * Stays -1 until it is set, so an unset exit code can be told apart from an exit status of 0.
     */
    private int m_osCommandExitStatus = -1;
    private String[] m_outputStringArr = null;
    private String[] m_errorStringArr = null;
    private Exception m_exception = null;

    public CommandExecutionResult() {
    }

    /**
     * Leaves the status false and the exit code -1, so a result built from an exception reads as
     * failed.
     */
    public CommandExecutionResult(Exception exception) {
        m_exception = exception;
    }

    public boolean getBooleanStatus() {
        return m_booleanStatus;
    }

    public void setBooleanStatus(boolean status) {
        m_booleanStatus = status;
    }

    public int getOsCommandExitStatus() {
        return m_osCommandExitStatus;
    }

    public void setOsCommandExitStatus(int status) {
        m_osCommandExitStatus = status;
    }

    public String[] getOutputStringArr() {
        return m_outputStringArr;
    }

    public void setOutputStringArr(String[] output) {
        m_outputStringArr = output;
    }

    public String[] getErrorStringArr() {
        return m_errorStringArr;
    }

    public void setErrorStringArr(String[] error) {
        m_errorStringArr = error;
    }

    public Exception getException() {
        return m_exception;
    }

    public void setException(Exception exception) {
        m_exception = exception;
    }
}
