/*
 * Stand-in for the provisioning server object: its encryption key is the setting rhp.encrypt.key
 * (a system property).
 */
package oracle.cluster.gridhome;

public class GridHomeServer {
    public String getEncryptKey() {
        String key = System.getProperty("rhp.encrypt.key");
        if (key == null) {
            throw new IllegalStateException("rhp.encrypt.key is not set");
        }
        return key;
    }
}
