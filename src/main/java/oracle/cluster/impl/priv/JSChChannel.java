/*
 * Runs one command on a remote host over SSH with JSch and returns its output, stderr text and
 * exit status in a CommandResult. execCommand loads known hosts and keys, sets the authentication
 * order and connects. It then rewraps the command for the channel mode: sudo reading its password
 * from stdin, su to another user, a su chain through a twin privileged user, or a public key file.
 * It opens an exec channel, writes the password and any stdin lines, and polls stdout until the
 * channel closes. Some state carries over between calls on one instance: a "-k" command switches
 * the mode to SHELL for good, and a sudo "-l" run can set the no-password flag that later calls
 * use to skip the password. PrivUserInfo answers JSch's prompts with the stored password, and
 * JschLogger sends JSch's log lines to the trace.
 */
package oracle.cluster.impl.priv;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Logger;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.UIKeyboardInteractive;
import com.jcraft.jsch.UserInfo;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Properties;

import oracle.cluster.impl.util.Utils;
import oracle.cluster.priv.ChannelException;
import oracle.cluster.priv.ChannelProgressListener;
import oracle.cluster.remote.NodeProgressListener;
import oracle.cluster.resources.PrCzMsgID;
import oracle.ops.mgmt.cluster.Constants;
import oracle.ops.mgmt.command.CommandResult;
import oracle.ops.mgmt.trace.Trace;

/**
 * Each execCommand call opens its own JSch session and exec channel and disconnects both before
 * returning, so only the mutable fields below carry anything from one call to the next.
 */
public class JSChChannel implements Constants {

    private String m_node;
    private String m_user;
    private String m_pwd;
    private int m_timeout;
    /**
     * Set by the constructor; execCommand switches it to SHELL when the command is the sudo
     * location followed by " -k", and that change stays for later calls on this instance.
     */
    private ChannelMode m_cMode;
    private String m_sudoPbrunLocation;

    /**
     * SUDO gets the sudo wrapping and the password write, and TWIN_AUTH gets the su chain. ROOT
     * skips the default key and may take its user from Utils, while PUBLIC_KEY_FILE limits
     * authentication to the given key. PBRUN and SHELL take the generic path in execCommand.
     */
    enum ChannelMode { SUDO, ROOT, PBRUN, SHELL, PUBLIC_KEY_FILE, TWIN_AUTH }

    /**
     * Output lines read in the current call, joined with LINE_SEPARATOR; reset to null at the
     * start of each execCommand, and still null when the command printed nothing.
     */
    private String m_cmdOutput = null;

    private ChannelProgressListener m_cpListener;
    /**
     * When true the exec channel asks for a pseudo terminal and the sudo path waits in
     * waitTerminalLaunch. It is set by the package constructors' argument, always by the twin
     * constructor, and by execCommand when a SUDO command is a bare "-l".
     */
    private boolean m_requireTty = false;
    /**
     * When non-null the command is run through "/bin/su <user> -c" inside whatever wrapping the
     * mode adds.
     */
    private String m_asUser = null;
    private String m_publicKeyFile = null;
    private boolean m_isPublicKeyFile = false;
    /**
     * execCommand picks its twin branch from this flag rather than from m_cMode; m_twinPrivUser is
     * the first user su switches to there.
     */
    private boolean m_isTwinAuth = false;
    private String m_twinPrivUser = "";

    /**
     * Used with matches(), so the whole text must fit. Since the dot does not cross line breaks,
     * only a single line ending in a colon and optional spaces counts as a prompt: "Password: "
     * matches, but "Password:\n" does not.
     */
    private static final String PASSWORD_PROMPT_REGEX = ".*:( )*$";

    /**
     * " -S " makes sudo read its password from stdin, which is why execCommand writes the password
     * into the channel; the begin/end pair wraps assignments and the command as "/bin/sh -c '( ...
     * )'".
     */
    private final String SUDO_S = " -S ";
    private final String SHELL_CMD_BEGIN = "/bin/sh -c '(";
    private final String SHELL_CMD_END = " )'";
    private final String EXPORT_CMD = "export ";

    /**
     * The (?s) flag lets this match sudo -l output anywhere across lines that grants NOPASSWD: ALL
     * to the runas spec "(ALL)", "(ALL : ...)" or "(root)".
     */
    private final String NOPASSWD_REG_EXP = "(?s).*\\((ALL|ALL :.*|root)\\) NOPASSWD: ALL.*"; // Support both ALL and ALL : syntax
    /**
     * "!authenticate" contains "authenticate" one character in, so the two last-index positions
     * differ by exactly 1 only when the last authenticate tag in the output is the negated one.
     */
    private final String AUTHENTICATE_NOT = "!authenticate";
    private final String AUTHENTICATE = "authenticate";

    /**
     * Either tag in sudo -l output means listing needs no password, so the output captured before
     * any password write becomes the result.
     */
    private final String LISTPW_NOT = "!listpw";
    private final String LISTPW_NEVER = "listpw=never";
    /**
     * Turns the timeout, given in seconds, into the milliseconds that Session.connect takes; for
     * example, 30 becomes 30000.
     */
    private static final int MILLISECONDCONVERTER = 1000;

    /** Determine if SUDO is configured for nopasswd */
    private boolean m_nopasswdConfigured = false;

    /**
     * Constructor - Channel
     *
     */
    JSChChannel(String node, String user, String password,
		ChannelMode cm, String sudoPbrunLocation, int timeout,
        ChannelProgressListener cpListener, boolean requireTty) {

        // This form leaves the key file and twin fields at their defaults, so it never takes the
        // twin branch and has no su target user.
        m_node = node;
        m_user = user;

        m_pwd = password;
        m_cMode = cm;

        m_timeout = timeout;
        m_cpListener = cpListener;

        m_sudoPbrunLocation = sudoPbrunLocation;
        m_requireTty = requireTty;
    }

    /**
     * Constructor - Channel
     *
     */
    JSChChannel(String node, String user, String password,
		ChannelMode cm, String sudoPbrunLocation, int timeout,
		ChannelProgressListener cpListener, boolean requireTty,
        String asUser) {
        // Same as the base constructor, then adds the su target user.
        this(node, user, password, cm, sudoPbrunLocation, timeout, cpListener, requireTty);
        m_asUser = asUser;

    }

    /**
     * public constructor which will take public Key File as a parameter
     */
    public JSChChannel(String node, String user, String password,
            String publicKeyFile, String sudoPbRunLocation, int timeout,
            ChannelProgressListener cpListener, String asUser) {
        // Forces PUBLIC_KEY_FILE mode with no terminal. execCommand does not hand the password to
        // the session in this mode, and sudoPbRunLocation is placed before "/bin/su" in some su
        // wrappings.
        m_node = node;
        m_user = user;

        m_pwd = password;
        m_cMode = ChannelMode.PUBLIC_KEY_FILE;
        m_sudoPbrunLocation = sudoPbRunLocation;
        m_timeout = timeout;
        m_cpListener = cpListener;
        m_asUser = asUser;
        m_publicKeyFile = publicKeyFile;
        m_isPublicKeyFile = true;

    }

	/**
	 * public constructor which will take Twin authentication as a parameter.
	 * Here the connection to the remote node will be made via SSH and then
	 * will be switched to the twin priv user. The format used will be:
	 * 
	 * SSH> CHANNEL> /bin/su <twinPrivUser> -c '/bin/su <asUser> -c ...' - if
	 * asUser is not specified, the command runs as the twinPrivUser itself.
	 * 
	 */
	public JSChChannel(String node, String user, String password,
			String privilegedUser, int timeout,
			ChannelProgressListener cpListener, String asUser) {
		// The twin mode leaves m_sudoPbrunLocation null and always requests a pseudo terminal; the
		// password serves the SSH login of m_user through the session and PrivUserInfo.
		m_node = node;
		m_user = user;
		m_twinPrivUser = privilegedUser;

		m_pwd = password;
		m_cMode = ChannelMode.TWIN_AUTH;
		m_timeout = timeout;
		m_cpListener = cpListener;
		m_asUser = asUser;
		m_isTwinAuth = true;
		m_requireTty = true;

	}

    /**
     * Executes the command as per the Channel mode
	 *
     * @param command
	 *
     * @return CommandResult
     */
    public CommandResult execCommand(String command, String[] nameEnv,
            String[] valueEnv) {
    	
        // Passes no stdin lines, so the channel's stdin is written only in SUDO mode.
        return execCommand(command, nameEnv, valueEnv, null);
    }

    /**
     * Executes the command as per the Channel mode
     *
     * @param command
     *
     * @return CommandResult
     */
    public CommandResult execCommand(String command, String[] nameEnv,
            String[] valueEnv, String[] stdin) {
        // JSch and channel failures are not thrown from this method: they are stored in this
        // result with setException and the result is returned.
        CommandResult result = new CommandResult();
        // Cleared because the field outlives calls; otherwise the read loop would append to the
        // previous command's output.
        m_cmdOutput = null;
		OutputStreamWriter osw = null;
		OutputStream inps = null;
		String outputBeforePasswd = null;
    	// The same fixed string goes to the default key identity and to PrivUserInfo's
    	// getPassphrase.
    	String passphrase = "passphrase";
    	// When this system property is exactly "true", most wrappings below start with a "cd
    	// /tmp;" step; a null or any other value leaves it out.
    	String isRHPSU = System.getProperty("RHP_SU_EXEC");
    
		// Initialize jsch session and channel variables.
		Session session = null;
		ChannelExec channel = null;
	
        try {

            Trace.out("Entered execCommand");
            Trace.out("Command is being run in " + m_cMode + " mode.");
            JSch jsch = new JSch();
            // Stays 1 unless the read loop sees the channel close and reads the real exit status,
            // so a read failure reports 1.
            int exitstatus = 1;

            // A known hosts file that cannot be loaded ends the call with
            // CHANNEL_FAILED_KNOWN_HOSTS before any connection is tried.
            String knownHostsPath = Utils.getKnownHostsPath();
        
	    	try {
				Trace.out("setting known hosts path to "+knownHostsPath);
				jsch.setKnownHosts(knownHostsPath);
	    	} catch (JSchException je) {
				Trace.out(
					"jsch exception while creating host key " +
					"repository from file " + knownHostsPath + " message " +
					je.getMessage());
	    		// Thrown inside the outer try, so it is caught below and returned in the result
	    		// rather than leaving the method.
	    		throw new ChannelException(PrCzMsgID.CHANNEL_FAILED_KNOWN_HOSTS,
	    				je, new Object[] {knownHostsPath, m_node});
	    	} 
    	
	    	// route JSch logging to the trace
			JSch.setLogger(new JschLogger());
    	
	    	// ROOT mode without a user takes the root user name from Utils and keeps it in m_user
	    	// for later calls.
	    	if (m_user == null && m_cMode == ChannelMode.ROOT) {
	    		getRootUserInfo();
	    	}
	    
	        // provide user info to Jsch
	        UserInfo ui = new PrivUserInfo(m_pwd, passphrase);

	    	// add any keys
	    	if (m_cMode == ChannelMode.PUBLIC_KEY_FILE) 
	    		jsch.addIdentity(m_publicKeyFile);
	    	else if (m_cMode != ChannelMode.ROOT) {
	    		// ROOT mode loads no key, and PUBLIC_KEY_FILE mode loads only its own file with no
	    		// passphrase. The other modes load the default key with the fixed passphrase when
	    		// Utils finds one.
	    		String pubkeyPath = Utils.getRSADSAPath();
	    		
	    		if ( null != pubkeyPath )
	    		{
                    Trace.out("pubkeypath is "+pubkeyPath);
    			jsch.addIdentity(pubkeyPath, passphrase);
	    		}
	    	}
	    	    	
            // Only creates the session object; each mode branch below connects it with the
            // timeout.
            session = jsch.getSession(m_user, m_node);

            // setting password preferred order of authentication for session
            // and user info
        
            Properties configProps = new Properties();
            // Password is tried first, then keyboard-interactive, then the loaded keys; key file
            // mode offers nothing but the key.
            if (m_cMode != ChannelMode.PUBLIC_KEY_FILE)
                configProps.put("PreferredAuthentications",
                        "password,keyboard-interactive,publickey");
            else
                configProps.put("PreferredAuthentications", "publickey");
            session.setConfig(configProps);
                        
            // The password and PrivUserInfo are set only outside key file mode, so a key file
            // session cannot fall back to a password.
            if (m_cMode != ChannelMode.PUBLIC_KEY_FILE) {
                session.setPassword(m_pwd);
                session.setUserInfo(ui);
            }

            // sudo -k switches to shell mode
            if (command.trim().equals(m_sudoPbrunLocation + " -k")) {
                m_cMode = ChannelMode.SHELL;
            }

            // when mode is sudo, use a pre-defined command string for sudo
            if (m_cMode == ChannelMode.SUDO) {
                // a bare "-l" command is run with a terminal
                if ("-l".equalsIgnoreCase(command.trim())) {
                    // The field is not reset afterwards, so later calls on this instance also
                    // request a terminal.
                    m_requireTty = true;
                }

                // A connect or authentication failure throws JSchException, which ends up as a
                // ChannelException in the result.
                session.connect(m_timeout * MILLISECONDCONVERTER);

                // For names A,B, values 1,2 and command "ls", the result is "/usr/bin/sudo -S
                // /bin/sh -c '(A=1 B=2 ls )'"; valueEnv must have at least as many entries as
                // nameEnv.
                if (nameEnv != null) {
                    StringBuilder cmdBuilder = new StringBuilder();

                    if ( null != isRHPSU && isRHPSU.equals("true") )
                    {
                        Trace.out("Executing the SU cmd from /tmp for RHP");
                        cmdBuilder.append("cd /tmp; ");
                    } 
                    
                    cmdBuilder.append(m_sudoPbrunLocation + SUDO_S
                            + SHELL_CMD_BEGIN);

                    for (int i = 0; i < nameEnv.length; i++) {
                        cmdBuilder.append(nameEnv[i] + "=" + valueEnv[i] + " ");
                    }

                    // With a su target U, the inner part becomes '/bin/su U -c "ls"', so the
                    // command runs as U under sudo's shell.
                    if (m_asUser == null) {
                        cmdBuilder.append(command + SHELL_CMD_END);
                    } else {
                        // Each brace gets three backslashes in front, since the replacement's six
                        // backslashes collapse to three: "a{b}" becomes "a\\\{b\\\}".
                        command = command.replaceAll("\\{", "\\\\\\\\\\\\{");
                        command = command.replaceAll("\\}", "\\\\\\\\\\\\}");
                        cmdBuilder.append("/bin/su " + m_asUser
                                + " " + "-c" + " " + "\"" + command + "\""
                                + SHELL_CMD_END);
                    }
                    command = cmdBuilder.toString();
                    Trace.out("executing cmd =" + command);
                } else if (null == m_asUser) {
                    StringBuilder cmdBuilder = new StringBuilder();
                    if ( null != isRHPSU && isRHPSU.equals("true") ) 
                    {
                        Trace.out("Executing the SU cmd from /tmp for RHP");
                        cmdBuilder.append("cd /tmp; ");
                    }

                    cmdBuilder.append(m_sudoPbrunLocation + SUDO_S + command);
                    command = cmdBuilder.toString();
                    Trace.out("executing cmd =" + command);
                } else{
                    // A su target without environment gets the same brace escaping and the form
                    // '<sudo> -S /bin/sh -c '(/bin/su U -c "ls" )''. It gets "cd /tmp; " in front
                    // when RHP_SU_EXEC is "true".
                    command = command.replaceAll("\\{", "\\\\\\\\\\\\{");
                    command = command.replaceAll("\\}", "\\\\\\\\\\\\}");
                  
                    if ( null != isRHPSU && isRHPSU.equals("true") )
                    {  
                        command = "cd /tmp; "+m_sudoPbrunLocation + SUDO_S
                            + SHELL_CMD_BEGIN + "/bin/su" + " " + m_asUser + " " + "-c" + " "
                            + "\"" + command + "\"" + SHELL_CMD_END;                     
                    } else {
                        command = m_sudoPbrunLocation + SUDO_S
                            + SHELL_CMD_BEGIN + "/bin/su" + " " + m_asUser + " " + "-c" + " "
                            + "\"" + command + "\"" + SHELL_CMD_END; 
                    }
                }
            } else if (m_isTwinAuth) {

				session.connect(m_timeout * MILLISECONDCONVERTER);

				if ( nameEnv != null) {

					StringBuilder cmdBuilder = new StringBuilder();

					if ( null != isRHPSU && isRHPSU.equals("true") ) 
					{
						Trace.out("Executing the twin auth SU cmd from /tmp for RHP");
						cmdBuilder.append("cd /tmp;");
					}

					// With environment, a su target U and twin user P, the result is '/bin/su P -c
					// "/bin/sh -c '(A=1 /bin/su U -c \"ls\" )'"'. The inner quotes are escaped so
					// they survive inside the outer double quotes.
					cmdBuilder.append("/bin/su " + m_twinPrivUser + " " + "-c"
							+ " " + "\"" + "/bin/sh -c '(");

					for (int i = 0; i < nameEnv.length; i++) {
						cmdBuilder.append(nameEnv[i] + "=" + valueEnv[i] + " ");
					}

					if (null != m_asUser) {
						cmdBuilder.append("/bin/su " + m_asUser + " " + "-c"
								+ " " + "\\\"");
					}

					// The escaped closing quote is added only when a su target opened one above,
					// keeping the quoting balanced.
					cmdBuilder.append(command + (null != m_asUser ? "\\\"" : "") + " )'" + "\"");
					Trace.out("command is " + cmdBuilder.toString());
					command = cmdBuilder.toString();

				} else {
					// Without environment, "cd /tmp;" is added whatever RHP_SU_EXEC holds. With a
					// su target it is repeated inside: 'cd /tmp;/bin/su P -c '/bin/su U -c "cd
					// /tmp;ls"''.
					if (null != m_asUser) {
						Trace.out("Executing the no env SU cmd from /tmp for RHP as user"
								+ m_asUser);

						command = "cd /tmp;" + "/bin/su " + m_twinPrivUser
								+ " " + "-c" + " " + "'" + "/bin/su" + " "
								+ m_asUser + " " + "-c" + " " + "\""
								+ "cd /tmp;" + command + "\"" + "'";

					} else {
						Trace.out("Executing the no env SU cmd from /tmp for RHP");

						// Without a su target the command runs as the twin user itself: "cd
						// /tmp;/bin/su P -c 'ls'".
						command = "cd /tmp;" + "/bin/su " + m_twinPrivUser
								+ " " + "-c" + " " + "'" + command + "'";
					}
					Trace.out("command is " + command);
				}

			}
            else {
                // Generic path for ROOT, SHELL, PBRUN and PUBLIC_KEY_FILE instances, including any
                // instance switched to SHELL by a "-k" command.
                session.connect(m_timeout * MILLISECONDCONVERTER);

                if (nameEnv != null) {
                    StringBuilder cmdBuilder = new StringBuilder();

                    if ( null != isRHPSU && isRHPSU.equals("true") )
                    {
                        Trace.out("Executing the SU cmd from /tmp for RHP");
                        cmdBuilder.append("cd /tmp; ");
                    } 

                    // Key file mode without a su target wraps the command in "/bin/sh -c '( ...
                    // )'" and puts no assignments inline, so the variables reach it only through
                    // setEnv below. Every other case prefixes assignments such as "A=1 ".
                    if (m_cMode == ChannelMode.PUBLIC_KEY_FILE
                            && null == m_asUser) {
                        cmdBuilder.append(SHELL_CMD_BEGIN);
                    } else {

                        for (int i = 0; i < nameEnv.length; i++) {
                            cmdBuilder.append(nameEnv[i] + "=" + valueEnv[i]
                                    + " ");
                        }
                    }

                    // A su target gives "A=1 /bin/su U -c 'ls'". In key file mode it gives "A=1
                    // <location> /bin/su U -c 'A=1 ls'", repeating the assignments inside su's
                    // shell.
                    if (null != m_asUser) {
                        if (m_cMode != ChannelMode.PUBLIC_KEY_FILE) {
                            cmdBuilder.append("/bin/su " + m_asUser + " " + "-c"
                                    + " " + "'" + command + "'");
                        } else {
                            cmdBuilder.append(m_sudoPbrunLocation + " "
                                    + "/bin/su" + " " + m_asUser + " " +

                                    "-c" + " " + "'");
                            for (int i = 0; i < nameEnv.length; i++) {
                                cmdBuilder.append(nameEnv[i] + "=" + valueEnv[i]
                                        + " ");
                            }

                            cmdBuilder.append(command + "'");
                        }
                        Trace.out("command is " + cmdBuilder.toString());
                    } else {
                        // Without a su target the result is "A=1 ls", or "/bin/sh -c '(ls )'" in
                        // key file mode.
                        cmdBuilder.append(command);
                        if (m_cMode == ChannelMode.PUBLIC_KEY_FILE) {
                            cmdBuilder.append(SHELL_CMD_END);
                        }

                    }
                    command = cmdBuilder.toString();
                }
                else {
                    // Without environment, a su target gives "/bin/su U -c 'ls'". Only when
                    // RHP_SU_EXEC is "true" is "cd /tmp;" added in front and, in key file mode,
                    // the location placed before "/bin/su".
                    if (null != m_asUser) {
                        if ( null != isRHPSU && isRHPSU.equals("true") ) 
                        {
                            Trace.out("Executing the SU cmd from /tmp for RHP");

                            if (m_cMode != ChannelMode.PUBLIC_KEY_FILE) {
                                command = "cd /tmp;" + "/bin/su " + m_asUser + " "
                                    + "-c" + " " + "'" + command + "'";
                            } else {
                                command = "cd /tmp;" + m_sudoPbrunLocation + " "
                                    + "/bin/su" + " " + m_asUser + " " +
                                    "-c" + " " + "'" + command + "'";
                            }
                            Trace.out("command is " + command);

                        } else {
                            command = "/bin/su " + m_asUser + " " + "-c" + " "
                                + "'" + command + "'";
                        }
                    } else if ( null != isRHPSU && isRHPSU.equals("true") ) 
                    {
                        Trace.out("Going to temp directory prior to executing command.");
                        
                        // With neither environment nor su target, the command is unchanged unless
                        // RHP_SU_EXEC is "true". In that case "cd /tmp; " is added, and in key
                        // file mode the location too.
                        if (m_cMode != ChannelMode.PUBLIC_KEY_FILE) {
                            command = "cd /tmp; " + command;
                        } else {
                            command = "cd /tmp; " +  m_sudoPbrunLocation +
                                " " + command;
                        }

                    }
                }
            }

            Trace.out("command = " + command);

            // When false, waitTerminalLaunch returns the first output it sees instead of waiting
            // for a password prompt.
            boolean isSearchPrompt = true;

            // Tested on the wrapped command, so a sudo command wrapped as "/bin/sh -c '( ... )'"
            // ends in " )'" and does not match. A no-password setup found by an earlier "-l" call
            // also turns the search off.
            if(command.trim().endsWith(" -l") || command.trim().endsWith(" -k") || 
                    command.trim().endsWith(" -V") || m_nopasswdConfigured)
                isSearchPrompt = false;


            channel = (ChannelExec) session.openChannel("exec");

            if (m_requireTty) {
                Trace.out("requiretty set to true on node " + m_node);
                channel.setPty(true); // Request a Pseudo Terminal
            }

            // Both buffers fill as the command writes. The prompt wait and the -l checks read them
            // before any password is written, and the stderr text becomes the result's OS string.
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            channel.setOutputStream(os);

			ByteArrayOutputStream es = new ByteArrayOutputStream();
    		channel.setErrStream(es);

            // The variables are also sent as channel environment requests, on top of any inline
            // assignments built above.
            if (nameEnv != null) {
                for (int i = 0; i < nameEnv.length; i++) {
                    Trace.out("setting env variable " + nameEnv[i] + "="
                            + valueEnv[i]);
                    channel.setEnv(nameEnv[i], valueEnv[i]);
                }
            }

            channel.setCommand(command);

            // When SUDO is being used, some initilization of its input stream
            // is  required to enable sudo password prompt.
            // When input need to be taken as stdin, again initilization is
            // required
            if ((m_cMode == ChannelMode.SUDO) || (stdin != null && stdin.length > 0)) {
                try {
                    Trace.out("Writing the sudo password/stdin");
                    // The channel's output stream is the remote command's stdin. It is opened only
                    // in SUDO mode or when stdin lines are given, so osw stays null otherwise.
                    inps = channel.getOutputStream();
                    osw = new OutputStreamWriter(inps);

                } catch (IOException ioe) {
                	
            		Trace.out(
            				"IOE executing " + command +
            				" on node " + m_node);
        		    	
            		throw new ChannelException(PrCzMsgID.CHANNEL_FAILED,
        						ioe, new Object[] {m_node, command});
                }
            }

            // Starts the remote command; from here on, whatever is written to osw reaches its
            // stdin.
            channel.connect(); // Start the command execution

	        if ( null != m_cpListener ) {
	            m_cpListener.updateStatus("START", m_node); // notify progress
	        }

            // Set when sudo -l output shows listing needs no password, so the output captured
            // before the password step becomes the result.
            boolean sudoOutWithoutPasswd = false;

			/*
			 * The password is written only if sudo is being used or stdin is
			 * provided
			 */

			if (m_cMode == ChannelMode.SUDO
					|| (stdin != null && stdin.length > 0)) {

				try {
    			
                // A "-l" command, or a terminal without a known no-password setup, waits in
                // waitTerminalLaunch for a prompt or for first output. Otherwise only what stderr
                // already holds is taken, which may be empty.
                if ( command.trim().endsWith(" -l") || (m_requireTty && !m_nopasswdConfigured)) {
                	outputBeforePasswd = waitTerminalLaunch(channel, os, es, isSearchPrompt);
                }                
                else
                	outputBeforePasswd = es.toString();
                Trace.out("output before input is entered is " + outputBeforePasswd);                	

                if( command.trim().endsWith(" -l") && outputBeforePasswd != null)
                {
                    /*
                      No password is needed when sudo -l lists NOPASSWD: ALL or
                      when the last authenticate tag in the output is negated.
                    */

                    int authIndex = outputBeforePasswd.lastIndexOf(AUTHENTICATE_NOT);
                    // If the last "!authenticate" is at index 40, its "authenticate" is at 41, the
                    // difference is 1 and no password is needed. A plain "authenticate" later at
                    // 80 would give 40 and fail the test.
                    int authIndex2 = outputBeforePasswd.lastIndexOf(AUTHENTICATE);

                    if(outputBeforePasswd.matches(NOPASSWD_REG_EXP) ||
                       (authIndex != -1 && authIndex2 - authIndex == 1))
                    {
                        // if sudo is not configured to require password
                        Trace.out("sudo is configured for no password configuration on node "+
                                  m_node +"\n sudo -l output is: "+outputBeforePasswd);
                        // Once set it stays true for this instance, so later calls skip both the
                        // prompt search and the password write.
                        m_nopasswdConfigured = true;
				}
				else if ((outputBeforePasswd.contains(LISTPW_NOT) ||
                               outputBeforePasswd.contains(LISTPW_NEVER)))
                    {
                        Trace.out("sudo -l output is : "+outputBeforePasswd);
                    // No password is written here; the text captured so far is used as the result
                    // below.
                    sudoOutWithoutPasswd = true;
                    }
                    else {

                        // If a sudo is trying to take the input by reading from terminal,
                        // reset the ByteArrayOutputStream to avoid sudo command to 
                        // consider stderr output as that of $sudo -l$ command
                        es.reset();

                        // The password is written once with LINE_SEPARATOR. If nothing is then
                        // waiting on the channel and the captured text is no prompt, that text is
                        // kept as the -l result.
                        if (osw != null)
                        {
					osw.write(m_pwd);
					osw.write(LINE_SEPARATOR);
					osw.flush();
                            Trace.out("after writing password");
                        }

                        // no pending output and no prompt: sudo -l did not ask for a password
                        if (!new InputStreamReader(channel.getInputStream()).ready()
                            && !outputBeforePasswd.matches(PASSWORD_PROMPT_REGEX)) {
                            Trace.out("sudo -l output is : "+outputBeforePasswd);
                            sudoOutWithoutPasswd = true;
			}
		    }
                }
                else
                {
                    // If a sudo is trying to take the input by reading from terminal,
                    // reset the ByteArrayOutputStream to avoid sudo command to 
                    // consider stderr output as that of $sudo -l$ command
                    es.reset();
                    
                    // Outside the -l case the password goes first, then each stdin line with its
                    // own separator in array order; stdin lines are written in any mode that
                    // opened osw.
                    if(!m_nopasswdConfigured)
                    {
				if (m_cMode == ChannelMode.SUDO && osw != null) {
					osw.write(m_pwd);
					osw.write(LINE_SEPARATOR);
					osw.flush();
                            Trace.out("after writing password");
                        }
                    }                      
                    // feeding stdin to sudo through channel's stdin
                    if (null != stdin && stdin.length > 0) {
						for (String input : stdin) {
							if (osw != null)
							{
								osw.write(input);
								osw.write(LINE_SEPARATOR);
								osw.flush();
								Trace.out("after writing stdin");

							}
						}
                	}
                }
                
				// Closing the writer also closes the channel stream beneath it, so the command
				// sees end of input.
				osw.close(); 
			} catch (IOException ioe) {

					Trace.out("IOE executing " + command + " on node " + m_node);
					
					throw new ChannelException(PrCzMsgID.CHANNEL_FAILED, ioe,
							new Object[] { m_node, command });
				}
            }


             /*
              * if sudo -l is used for iterating over a list of commands, we need to take a look at the
              outputs available *before* password read from terminal if a user is validated
              for all commands. This check is to avoid taking output stream after writing 
              password only if sudo is used  
              */

            try {
                InputStream in;
                // A -l command known not to need a password reads the text captured before the
                // password step instead of the live stream.
                if(command.trim().endsWith(" -l") && (sudoOutWithoutPasswd || m_nopasswdConfigured)
                        && outputBeforePasswd != null)
                {
                    Trace.out("Using output before password");
                    in = new ByteArrayInputStream(outputBeforePasswd.getBytes  ());
                }
                else
                {
                    Trace.out("Using output after password/stdin have been written");
                    in = channel.getInputStream();
                }
                
                InputStreamReader inStream = new InputStreamReader(in);
                BufferedReader bufReader = new BufferedReader(inStream);

                String thisLine = null;
                // Drains the lines that are ready, then stops once the channel has closed;
                // otherwise it sleeps 100 ms and polls again. The exit status is read only after
                // the close.
                while (true) {
		    while (bufReader.ready()) {
                        thisLine = bufReader.readLine();
                        Trace.out("read line is " + thisLine);
                        // Each line goes to a NodeProgressListener as it arrives; other listener
                        // types get only the START and STOP updates.
                        if (m_cpListener != null) {
                            if (m_cpListener instanceof NodeProgressListener) {
                            Trace.out("writing to listener: " + thisLine);
                                ((NodeProgressListener) m_cpListener).write(m_node,
                                    thisLine);
                    }
				}
                        // Lines are joined with LINE_SEPARATOR and no trailing separator: "a" then
                        // "b" become "a", separator, "b".
                        if (m_cmdOutput == null)
                            m_cmdOutput = thisLine;
                        else
                            // multiline output
                            m_cmdOutput = m_cmdOutput + LINE_SEPARATOR + thisLine;
		    }
                    if (channel.isClosed()) {
                        exitstatus = channel.getExitStatus();
				Trace.out("Exit Status from channel is " + exitstatus);
					Trace.out("output is "+m_cmdOutput);
				break;
			}
                    // give the executing command a few ms to write to the
                    // stream
                try {
                        // An interrupt is only logged; the loop keeps polling.
                        Thread.sleep(100);
                } catch (InterruptedException ee) {
                        Trace.out("interrupted while waiting for cmd to write "+ee.getMessage());
                    }
                }

            } catch (IOException ioe) {

				Trace.out("IOE executing " + command + " on node " + m_node);

				throw new ChannelException(PrCzMsgID.CHANNEL_FAILED, 
                                               ioe, new Object[] {m_node, command});
            } finally {
                // Runs after a normal end and after a read failure alike: it sends the STOP
                // update, disconnects, and fills the result from whatever was read.
                Trace.out("end of command execution");      		
                if (null != m_cpListener)
                    m_cpListener.updateStatus("STOP", m_node); // notify
                                            // progress
                channel.disconnect();
				session.disconnect();
				Trace.out("after disconnecting from channel");

        		// Null or empty output leaves the output and result strings unset; otherwise both
        		// get the same trimmed text.
        		if ((m_cmdOutput != null)
						&& (m_cmdOutput.length() != 0)) {
					Trace.out("Received output :"
							+ m_cmdOutput + ": from node " + m_node);
        		result.setOutputString(new String[]{m_cmdOutput.trim()});	// output data
				result.setResultString(new String[]{m_cmdOutput.trim()});	// trim the result
				}

				if (es != null && es.size() > 0) {
					Trace.out("error stream output is " + es.toString());
					result.setOSString(es.toString().trim());
				}

                result.setOSErrCode(exitstatus);
                // Status is true whenever this block runs, even for a nonzero exit code. The
                // command's own outcome is in the OS error code, which stays 1 if the status was
                // never read.
                result.setStatus(true);
            }
		} catch (JSchException e) {

			// JSch failures, such as a refused connection or failed authentication, are wrapped
			// with the node and the command as built so far.
			Trace.out("jsch exception while executing command " + command
					+ " on node " + m_node + " message " + e.getMessage());

			ChannelException ce = new ChannelException(
					PrCzMsgID.CHANNEL_FAILED, e, new Object[] {m_node, command});
			result.setException(ce);
			return result;

		} catch(ChannelException e) {
			// Also catches ChannelExceptions raised in the read block after its finally has filled
			// the result, so the result carries both the partial output and the exception.
			Trace.out("channel exception whie executing command " + command
					+ " on node " + m_node + " message " + e.getMessage());

			result.setException(e);
			return result;
		} finally {
			/*
			 * Make sure that channel and session are disconnected
			 */
			Trace.out("Make sure that channel and session are disconnected");

			// Covers failures before the read block's own cleanup, such as an error after the
			// session connected; the isConnected checks skip a channel or session already
			// disconnected there.
			if (channel != null && channel.isConnected())
				channel.disconnect();
			if (session != null && session.isConnected())
				session.disconnect();
		}

		return result;
    }

    /**
     *
     * Gets root user info
     */
    private void getRootUserInfo() {

			// Overwrites m_user, so the lookup happens once per instance.
			m_user = Utils.getRootUserName();
    }

	/**
	 * Polls stderr, then stdout, once a second. With searchPromptPass false it returns the first
	 * non-empty buffer; otherwise it returns a buffer only when its whole text matches
	 * PASSWORD_PROMPT_REGEX. When the channel has closed it returns the stdout text, which is
	 * empty if nothing was written there.
	 */
	private String waitTerminalLaunch(ChannelExec channel, ByteArrayOutputStream os, ByteArrayOutputStream es, boolean searchPromptPass) {
		String output = null;

		while (true) {
			Trace.out("reading output streams");

			output = es.toString();
			if ((output != null) && (output.length() > 0))
			{
				Trace.out("error stream was written to: " +output);
    			if(searchPromptPass == false)
    				return output;

				if (output.matches(PASSWORD_PROMPT_REGEX)) {
					Trace.out("Password prompt detected. Breaking");
					return output;
				}
    		}
    		
    		output = os.toString(); 
			if ((output != null) && (output.length() > 0))
			{
				Trace.out("output stream was written to:"+output);	            
    			if(searchPromptPass == false)
    				return output;
    			
				if (output.matches(PASSWORD_PROMPT_REGEX)) {
					Trace.out("Password prompt detected. Breaking");
					return output;
                }
			}
			// the command ended without a prompt: its output so far
			if (channel.isClosed()) {
				return output;
			}
			try {
				Thread.sleep(1000);
			} catch (Exception e) {

			}
		}
	}

	/**
	 * JSch calls this object during authentication. promptPassword and promptPassphrase return
	 * true, so JSch goes on to getPassword and getPassphrase, which return the stored values.
	 */
	public static class PrivUserInfo implements UserInfo, UIKeyboardInteractive {

		/**
		 * Set once in the constructor and only read afterwards.
		 */
		private volatile String m_Password = null;
		private volatile String m_Passphrase = null;
		boolean m_bConfirm = false;

		public PrivUserInfo(String password, String passphrase) {
			this.m_Password = password;
			this.m_Passphrase = passphrase;
		}

		public String getPassword() {
			Trace.out("returning password");
			return m_Password;
		}

		// prompt for unix password
		public String[] promptKeyboardInteractive(String destination,
				String name, String instruction, String[] prompt, boolean[] echo) {
			// A null prompt array returns null. Otherwise every keyboard-interactive prompt gets
			// the stored password, so a two-prompt round sends it twice. echo needs an entry
			// whenever prompt has one, since echo[0] is traced.
			if (prompt == null)
				return null;

			if (prompt.length > 0)
				Trace.out("prompting user in keyboard interactive interaction: "
						+ instruction + " : prompt: " + prompt[0]
						+ " : echo: " + echo[0] + " : destination: "
						+ destination);
			else
				Trace.out("prompting user in keyboard interactive interaction: "
						+ instruction + " : destination: " + destination);

			String[] response = new String[prompt.length];
			for (int i = 0; i < response.length; i++) {
				response[i] = m_Password;

			}
			return response;

		}

		public boolean promptYesNo(String message) {
			Trace.out("prompt user for yes/no answer: " + message);
			// a host key that differs from the one in known hosts is not
			// replaced; new hosts and known hosts file creation are accepted
			if (message != null
					&& message.contains("REMOTE HOST IDENTIFICATION HAS CHANGED")) {
				Trace.out("host key differs from the known hosts entry, not accepting it");
				return false;
			}
			return true;
		}

		public String getPassphrase() {
			Trace.out("return user passphrase");
			return m_Passphrase;
		}

		public boolean promptPassphrase(String message) {
			Trace.out("prompting user for passphrase: " + message);
			return true;
		}

		public boolean promptPassword(String message) {
			Trace.out("prompting user for password: " + message);
			return true;
		}

		public void showMessage(String message) {
			Trace.out(message);
		}

	}
	
	/**
	 * Sends each JSch log message to the trace, whatever its level.
	 */
	public static class JschLogger implements Logger {

		// this would check if trace enabled.
		public boolean isEnabled(int level) {
			// Tied only to the trace switch, so with tracing off JSch logging is off at every
			// level.
			if (Trace.isTraceEnabled())
				return true;
			else
				return false;
		}

		// going to write to trace
		public void log(int level, String message) {
			Trace.out(message);

		}
	}
}
