/*
 * Stand-in for the provisioning server's factory, which these machines lack: it hands the
 * authentication plug-in the server object whose encryption key decrypts passwords.
 */
package oracle.cluster.gridhome;

public class GridHomeFactory {
    private static final GridHomeFactory s_instance = new GridHomeFactory();

    public static GridHomeFactory getInstance() {
        return s_instance;
    }

    public GridHomeServer getGridHomeServer() {
        return new GridHomeServer();
    }
}
