/*
 * Runs shell commands and copies files on cluster nodes over SSH with public-key login, as an
 * RhpAuthPlugin. init must succeed first: it reads the user, identity file and sudo location from
 * the argument map, checks them, and sets the initialized flag, without which every execute and
 * copy returns a result carrying a not-initialized exception. Each of the three execute overloads
 * checks its inputs and passes to executeInternal, which builds the command line, splits
 * environment entries, opens a JSChChannel with the stored credentials and converts its
 * CommandResult through convertResultObj. Stdin lines set by setStdins are shared by all later
 * execute calls.
 */
package oracle.cluster.impl.remote.sshkey;

import java.io.File;
import java.util.HashMap;

import oracle.cluster.common.InvalidArgsException;
import oracle.cluster.gridhome.GridHomeFactory;
import oracle.cluster.impl.priv.JSChChannel;
import oracle.cluster.impl.remote.JSCHCopyCommand;
import oracle.cluster.priv.ChannelProgressListener;
import oracle.cluster.remote.CommandExecutionResult;
import oracle.cluster.remote.RhpAuthPlugin;
import oracle.cluster.remote.RhpAuthPluginException;
import oracle.cluster.resources.PrCzMsgID;
import oracle.cluster.util.CryptoUtil;
import oracle.ops.mgmt.command.CommandResult;
import oracle.ops.mgmt.trace.Trace;
import oracle.ops.util.Utils;

public class RhpAuthPluginImpl implements RhpAuthPlugin {
    /**
     * name of the plugin.
     */
    private final String PLUGIN_NAME = "public-key";
    private final String AUTH_USER_ARG = "user";
    private final String IDENTITY_FILE = "identity_file";
    private final String SUDO_LOCATION = "sudo_location";
    /**
     * Tried in this order under the user.home directory when no identity file is given; the first
     * one that exists as a regular file wins, so id_rsa is preferred over id_dsa.
     */
    private final static String[] SSH_DIR_IDFILES = new String[] { "/.ssh/id_rsa", "/.ssh/id_dsa" };
    
    private String m_authUser = null;
    /**
     * Stays empty unless init runs in a development environment and decrypts a password from the
     * prompt1 entry.
     */
    private String m_authUserPwd = "";
    private String m_identityFilePath = null;
    /**
     * Used unless init receives a sudo_location, or replaced by an empty string when the auth user
     * is root.
     */
    private String m_sudoLocation = "/usr/bin/sudo";
    /**
     * Set true only as the last step of init, so an init that throws does not set it.
     */
    private boolean m_isInitialized = false;
    /**
     * Null until setStdins is called; the same array is passed to every execute overload.
     */
    private String[] m_stdins = null;
    
    public RhpAuthPluginImpl() throws RhpAuthPluginException{
        
    }
    
    /**
     * Targets the local host: the HOSTNAME environment value cut at its first dot, so "node1.dom"
     * becomes "node1". If HOSTNAME is unset, null is passed as the node, since this overload has
     * no blank-node check.
     */
    public CommandExecutionResult execute(String cmd,
            String[] args, String[] env, int timeout, 
            ChannelProgressListener cpListener) {
        Trace.out("timeout=" + timeout);
        if (m_isInitialized == false) {
            RhpAuthPluginException xcpt= new RhpAuthPluginException(PrCzMsgID.AUTH_PLUGIN_NOT_INIT, PLUGIN_NAME);
            return new CommandExecutionResult(xcpt);
        }
        String hostName = System.getenv("HOSTNAME");
        if (hostName!=null){
            int dotIndex = hostName.indexOf(".");
            if (dotIndex!=-1)
                hostName=hostName.substring(0, dotIndex);
        }        
        return executeInternal(hostName, cmd, args, env, m_stdins, timeout, null, cpListener);
    }
    
    /**
     * Same as the local variant but with an explicit node, which must be non-null and not blank.
     */
    public CommandExecutionResult execute(String node, String cmd,
            String[] args, String[] env, int timeout, 
            ChannelProgressListener cpListener) {
        Trace.out("node = " + node);
        if (m_isInitialized == false) {
            RhpAuthPluginException xcpt= new RhpAuthPluginException(PrCzMsgID.AUTH_PLUGIN_NOT_INIT, PLUGIN_NAME);
            return new CommandExecutionResult(xcpt);
        }
        if (node==null || node.trim().length()==0){
            RhpAuthPluginException xcpt= new RhpAuthPluginException(PrCzMsgID.AUTH_PLUGIN_INVALID_ARG, "node", PLUGIN_NAME);
            return new CommandExecutionResult(xcpt);
        }
        
        return executeInternal(node, cmd, args, env, m_stdins, timeout, null, cpListener);
    }
    
    /**
     * Like the node overload, but also requires a non-blank asUser, which is handed to the channel
     * so the command runs as that user.
     */
    public CommandExecutionResult execute(String node, String cmd,
            String[] args, String[] env, int timeout, String asUser, 
            ChannelProgressListener cpListener) {
        Trace.out("node = " + node + "asuser = " + asUser);
        if (m_isInitialized == false) {
            RhpAuthPluginException xcpt= new RhpAuthPluginException(PrCzMsgID.AUTH_PLUGIN_NOT_INIT, PLUGIN_NAME);
            return new CommandExecutionResult(xcpt);
        }
        if (node==null || node.trim().length()==0){
            RhpAuthPluginException xcpt= new RhpAuthPluginException(PrCzMsgID.AUTH_PLUGIN_INVALID_ARG, "node", PLUGIN_NAME);
            return new CommandExecutionResult(xcpt);
        }
        if (asUser==null || asUser.trim().length()==0){
            RhpAuthPluginException xcpt= new RhpAuthPluginException(PrCzMsgID.AUTH_PLUGIN_INVALID_ARG, "asUser", PLUGIN_NAME);
            return new CommandExecutionResult(xcpt);
        }
        return executeInternal(node, cmd, args, env, m_stdins, timeout, asUser, cpListener);
    }
    
    /**
     * Shared by all execute overloads; the command itself is checked here, so a blank cmd yields a
     * result with an invalid-argument exception and no channel is opened.
     */
    private CommandExecutionResult executeInternal(String node, String cmd,
            String[] args, String[] envs, String[] stdins, int timeout, String asUser,
            ChannelProgressListener cpListener) {
        CommandExecutionResult result = new CommandExecutionResult();
        if (cmd==null || cmd.trim().length()==0){
            RhpAuthPluginException xcpt= new RhpAuthPluginException(PrCzMsgID.AUTH_PLUGIN_INVALID_ARG, "cmd", PLUGIN_NAME);
            result.setException(xcpt);
            return result;
        }
        Trace.out("Executing command " + cmd + " for user " + asUser + " with "
                + "timeout= " + timeout + " with authUser " + m_authUser);
        // Length -1 marks a null array in the trace, distinguishing it from an empty one.
        int length = -1;
        if(args!= null) {
            length = args.length;
        }
        Trace.out(" arg length " + length );
        
        length = -1;
        if(stdins!= null) {
            length = stdins.length;
        }
        Trace.out("stdin length " + length);
        
        length = -1;
        if(envs!= null) {
            length = envs.length;
        }
        Trace.out("env length " + length);
        
        String[] nameEnv = null;
        String[] valueEnv = null;
        int index;
        
        // Arguments are trimmed and joined with single spaces, skipping null entries: cmd "ls"
        // with args {" -l", null, "/tmp "} becomes "ls -l /tmp".
        if (args!=null && args.length!=0){
            for (int i=0; i< args.length; i++) {
                if (args[i] != null) {
                    cmd = cmd+ " " + args[i].trim();
                }
            }
        }
        // Each entry is split at its first '=', so "PATH=/a=b" gives name PATH and value "/a=b";
        // every entry must contain '=' for the substring calls to work.
        if(envs != null && envs.length !=0 ) {
            nameEnv = new String[envs.length];
            valueEnv = new String[envs.length];
            for(int i = 0; i < envs.length; i++) {
                
                Trace.out("setting env variable " + envs[i]);
                index = envs[i].indexOf("=");
                nameEnv[i] = envs[i].substring(0, index);
                valueEnv[i] = envs[i].substring(index+1);
            }
        }
        // A new channel is built per call from the stored credentials; asUser is null for the two
        // overloads without it.
        JSChChannel channel = new JSChChannel(node, m_authUser, 
                m_authUserPwd, m_identityFilePath, m_sudoLocation, timeout, cpListener, asUser);
        CommandResult commandResult = channel.execCommand(cmd, nameEnv, valueEnv, stdins);
        return convertResultObj(commandResult);

    }
    
    /**
     * Copies status, OS exit code, stdout lines, stderr lines and any exception into the plugin
     * result; null or empty output arrays are not set, so those fields keep their defaults.
     */
    private CommandExecutionResult convertResultObj(CommandResult commandResult){
        CommandExecutionResult result = new CommandExecutionResult();
        result.setBooleanStatus(commandResult.getStatus());
        result.setOsCommandExitStatus(commandResult.getOSErrCode());
        
        String[] outArr = commandResult.getResultString();
        if (outArr!=null && outArr.length > 0 ) {
            Trace.out("setting result string" + outArr[0]);
            result.setOutputStringArr(outArr);
        }
        
        String[] errArr = commandResult.getOSStrings();
        if (errArr!=null && errArr.length > 0 ) {
            Trace.out("setting err string" + errArr[0]);
            result.setErrorStringArr(errArr);
        }
        
        Exception e = commandResult.getException();
        if ( e!=null) {
            Trace.out("setting exception" + e.getMessage());
            result.setException(e);
        }
        return result;
    }

    /**
     * Uses the stored auth user and identity file; an InvalidArgsException from building or
     * running the copy command is turned into a failed result rather than thrown.
     */
    public CommandExecutionResult copy(String filePath, String destinationNode,
            String destinationLocation, ChannelProgressListener cpListener) {
       
        if (m_isInitialized == false) {
            Exception xcpt= new RhpAuthPluginException(PrCzMsgID.AUTH_PLUGIN_NOT_INIT, PLUGIN_NAME);
            CommandExecutionResult result = new CommandExecutionResult();
            // Unlike the execute paths, the not-initialized result here also sets the boolean
            // status to false explicitly.
            result.setBooleanStatus(false);
            result.setException(xcpt);
            return result;
        }
        
        Trace.out("copying file " + filePath + 
                " to directory " + destinationLocation + " on node " + destinationNode + " as user " + 
                m_authUser);
        
        
        JSCHCopyCommand cmd;
        try {
            cmd = new JSCHCopyCommand(filePath, destinationNode, 
            destinationLocation, false, m_authUser, m_authUserPwd, m_identityFilePath, m_authUser, m_sudoLocation, 0, false);
            
            cmd.execute();
            CommandResult commandResult = cmd.getCommandResult();
            return convertResultObj(commandResult);
        } catch (InvalidArgsException e) {
            Trace.out("InvalidArgsException caught: " + e.getMessage());
            CommandExecutionResult result = new CommandExecutionResult();
            result.setBooleanStatus(false);
            result.setException(e);
            return result;

        }
        
    }


    /**
     * Throws if not initialized; only the flag is cleared, so stored user, key path and stdins
     * remain until the next init overwrites them.
     */
    public void Terminate() throws RhpAuthPluginException {
        if (m_isInitialized == false) {
            throw new RhpAuthPluginException(PrCzMsgID.AUTH_PLUGIN_NOT_INIT, PLUGIN_NAME);
        }
        m_isInitialized = false;
    }


    /**
     * Steps run in order: required user, identity file, sudo location, optional development
     * password, then the initialized flag; any failure throws before the flag is set.
     */
    public void init(HashMap<String, String> argsMap) throws RhpAuthPluginException {
        Trace.out("performing initalization of the public key setup");
        
        m_authUser = argsMap.get(AUTH_USER_ARG);
        if (m_authUser ==null || m_authUser.trim().length()==0) {
            throw new RhpAuthPluginException(PrCzMsgID.AUTH_PLUGIN_INVALID_ARG, AUTH_USER_ARG, PLUGIN_NAME);
        }
        
        
        m_identityFilePath = argsMap.get(IDENTITY_FILE);
        // A blank or missing identity_file falls back to the default key files and throws if none
        // exists.
        if(m_identityFilePath == null || m_identityFilePath.trim().length()==0) {
                String homeDir = System.getProperty("user.home");
                m_identityFilePath = null;
                // Choose first identity file in default location
                for (String defaultIdFile: SSH_DIR_IDFILES) {
                    String defaultFile = homeDir + defaultIdFile;
                    File idFile = new File(defaultFile);
                    if( idFile.exists() && idFile.isFile()) {
                        m_identityFilePath = defaultFile;
                        break;
                    }
                }
                if (m_identityFilePath == null)
                    throw new RhpAuthPluginException(PrCzMsgID.AUTH_PLUGIN_INVALID_ARG, IDENTITY_FILE, PLUGIN_NAME); 
        }
        
        // identity file path need to point to valid file
        File identityFile = new File(m_identityFilePath);
        // An explicitly given path is checked here as well and must name an existing regular file.
        if (! identityFile.exists() || ! identityFile.isFile()) { 
            throw new RhpAuthPluginException(PrCzMsgID.AUTH_PLUGIN_IS_NOT_FILE, m_identityFilePath); 
        }        
        
        
        String sudoLocation = argsMap.get(SUDO_LOCATION);
        // An explicit sudo path must exist, be a regular file and be executable before it replaces
        // the current value.
        if(sudoLocation != null && sudoLocation.trim().length()!=0 ) {
            File sudoFile = new File(sudoLocation);
            if( (! sudoFile.exists()) || (! sudoFile.isFile()) || (! sudoFile.canExecute())){
                throw new RhpAuthPluginException(PrCzMsgID.AUTH_PLUGIN_NOT_EXECUTABLE, sudoFile, PLUGIN_NAME);                
            }
            m_sudoLocation = sudoLocation;
        } else {
            // For root no sudo is needed, so the location becomes empty; any other user keeps the
            // current value, /usr/bin/sudo on a first init.
            if ("root".equalsIgnoreCase(m_authUser)) {
                // if auth_user is root, sudo is not needed. no sudo is specified
                m_sudoLocation = "";
            }
        }
        
        // The prompt1 value is expected as "prefix::encrypted", and the second "::"-separated
        // token is taken, so "a::b::c" yields "b". It is decrypted with the grid home server's
        // key; any failure is traced and ignored, leaving the password unchanged.
        if(Utils.isDevelopmentEnv()){
            String passwdArg = argsMap.get("prompt1");
            String passwdStr = null;
            if(passwdArg != null && !passwdArg.equals("") && passwdArg.indexOf("::")!=-1) {
                passwdStr = passwdArg.split("::")[1];
            }
            if(passwdStr != null && !passwdStr.equals("")) {
                try {
                    String encryptKey = GridHomeFactory.getInstance().getGridHomeServer().getEncryptKey();
                    CryptoUtil cu = new CryptoUtil();
                    m_authUserPwd = cu.getDecryptedPassword(encryptKey, passwdStr);
                } catch(Exception e) {
                    Trace.out("ignoring all exception in dev env");
                    Trace.out(e);
                }
            }
            Trace.out("got password in dev env");
        }
        
        m_isInitialized = true;
        
    }
    
    /**
     * Stores the array reference, used by every later execute call until replaced.
     */
    public void setStdins(String[] stdins) {
        m_stdins= stdins;
    }
}
