package oracle.cluster.priv;

/**
 * Told when a command starts ("START") and stops ("STOP") on a node.
 */
public interface ChannelProgressListener {
    public void updateStatus(String status, String node);
}
