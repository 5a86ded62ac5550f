package oracle.cluster.remote;

import oracle.cluster.priv.ChannelProgressListener;

/**
 * Also gets each output line of a command, with the node it came from.
 */
public interface NodeProgressListener extends ChannelProgressListener {
    public void write(String node, String line);
}
