/*
 * Declares the operations that set up a GI home on cluster nodes: install, upgrade, patch,
 * deconfigure, downgrade, add-node and running a script. Most methods take a ConfigMethod choosing
 * how privileged steps are run, the privileged user's details, the target node names and a map of
 * extra parameters. Shorter overloads of install, upgrade and runScript omit the method and user.
 * The setters supply a progress listener and the sudo and pbrun paths for implementations to use.
 */
package oracle.cluster.install;

import java.util.HashMap;

import oracle.cluster.common.ClusterException;
import oracle.cluster.util.CompositeOperationException;

public interface ConfigurationSetup {
    public void configureGIInstall(ConfigMethod configType, String[] nodeNames, UserInfo privUserInfo, HashMap configParams)
    throws ConfigException, ClusterException, FirstNodeException, CompositeOperationException;
    
    /**
     * isFirst and isLast flag whether this call covers the first or last nodes of the upgrade; the
     * thrown FirstNodeException and LastNodeException are tied to those cases.
     */
    public void configureGIUpgrade(ConfigMethod configType, String[] nodeNames, String[] gnsNoRootScriptNodes, UserInfo privUserInfo, 
    String gridHome, boolean isFirst, boolean isLast, HashMap configParams)
    throws ConfigException, ClusterException, FirstNodeException, LastNodeException, CompositeOperationException;

    /**
     * prepostFlag picks the pre or post patch phase, and rollback selects undoing the patch in
     * patchDir.
     */
    public void patchGIHome(ConfigMethod configType, String ohome, String patchDir, boolean isFirst, 
            boolean isLast, PatchPhase prepostFlag, 
            boolean rollback, String[] nodeNames, UserInfo privUserInfo, HashMap configParams) throws ConfigException, ClusterException, CompositeOperationException;
        
    public void deconfigureGIHome(ConfigMethod configType, String[] nodeNames, UserInfo privUserInfo, boolean isLocal, HashMap configParams) 
    throws ConfigException, ClusterException, CompositeOperationException, LastNodeException;

    public void downgradeGIHome(ConfigMethod configType, String[] nodeNames, String gridHome, 
            UserInfo privUserInfo, boolean force, String downgradeVersion, 
            HashMap configParams) 
            throws ConfigException, ClusterException, LastNodeException, CompositeOperationException;
    
    public void configureAddNode(ConfigMethod configType, String nodeName, UserInfo privUserInfo, HashMap configParams) throws
    ConfigException, ClusterException, CompositeOperationException;
    
    public void runScript(ConfigMethod configType, String scriptName, String[] scriptArgs, String[] nodeNames, UserInfo privUserInfo, HashMap sysProps) throws
    ConfigException, ClusterException, CompositeOperationException;
    
    public void setProgressMonitor(RootConfigurationProgressListener monitor) throws ConfigException;          
    
    public void setSudoPath(String sudoPath); 

    public void setPbrunPath(String pbrunPath); 
    
    public void configureGIInstall(String[] nodeNames, HashMap configParams)
    throws ConfigException, ClusterException, FirstNodeException, CompositeOperationException;

    public void configureGIUpgrade(String[] nodeNames, String[] gnsNoRootScriptNodes,
      String gridHome, boolean isFirst, boolean isLast, HashMap configParams)
    throws ConfigException, ClusterException, FirstNodeException, LastNodeException, CompositeOperationException;

    public void runScript(String[] nodeNames, String scriptName, String[] scriptArgs, String[] envVars, HashMap sysProps) throws
    ConfigException, ClusterException, CompositeOperationException;

    
    /**
     * SUDO and PBRUN pair with the paths given through setSudoPath and setPbrunPath.
     */
    enum ConfigMethod {SUDO, ROOT, PBRUN, PLUGIN};   
    enum PatchPhase { PRE, POST }
}
