package oracle.cluster.remote;

import java.util.HashMap;

import oracle.cluster.priv.ChannelProgressListener;

/**
 * An authentication plug-in of the provisioning server: it runs commands and copies files on nodes
 * with the credentials that init was given.
 */
public interface RhpAuthPlugin {
    public void init(HashMap<String, String> argsMap) throws RhpAuthPluginException;

    public CommandExecutionResult execute(String cmd, String[] args, String[] env, int timeout,
            ChannelProgressListener cpListener);

    public CommandExecutionResult execute(String node, String cmd, String[] args, String[] env,
            int timeout, ChannelProgressListener cpListener);

    public CommandExecutionResult execute(String node, String cmd, String[] args, String[] env,
            int timeout, String asUser, ChannelProgressListener cpListener);

    public void setStdins(String[] stdins);

    public CommandExecutionResult copy(String filePath, String destinationNode,
            String destinationLocation, ChannelProgressListener cpListener);

    public void Terminate() throws RhpAuthPluginException;
}
