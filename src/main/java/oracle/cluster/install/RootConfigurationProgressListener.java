package oracle.cluster.install;

import oracle.cluster.priv.ChannelProgressListener;

/**
 * Follows the progress of a configuration step on each node.
 */
public interface RootConfigurationProgressListener extends ChannelProgressListener {
}
