package oracle.cluster.install;

/**
 * A user name and password for logging in to a node.
 */
public class UserInfo {
    private final String m_username;
    private final String m_password;

    public UserInfo(String username, String password) {
        m_username = username;
        m_password = password;
    }

    public String getUsername() {
        return m_username;
    }

    public String getPassword() {
        return m_password;
    }
}
