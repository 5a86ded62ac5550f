/*
 * Sets up the srvmhelper command-line tool and its entry point. The constructor registers every
 * supported command with the Helper base class. main runs setupTracing first, then builds the
 * helper and resolves the command line to an operation name through parseArguments. It then hands
 * that name to processCommandLine and turns the integer result into a success or error report and
 * the process exit code. Tracing state lives in static fields that setupTracing fills from JVM
 * system properties before any command runs, so the tracing comes before the command in main.
 */
package oracle.cluster.helper;

import java.util.ArrayList;

import oracle.cluster.logger.FileOutput;
import oracle.cluster.logger.SRVLevel;
import oracle.cluster.logger.TraceLogger;
import oracle.cluster.logger.TraceLoggerFactory;
import oracle.cluster.resources.PrCgMsgID;
import oracle.ops.mgmt.nls.MessageBundle;

/**
 * Adds only the command table and the tracing setup. Argument parsing, dispatch and result display
 * come from Helper.
 */
public class SRVMHelper extends Helper {

    private static String SRVM = "srvm";
    private static String LOG = "log";
    private static String[] m_args;
    /**
     * main compares the parsed operation name against this case-insensitively. It matches the
     * third argument of the -updateDepASM registration, so the two strings must change together or
     * the tag switch in main stops applying.
     */
    private static String UPDATE_DEP_ASM = "updateDepASM";
    private ArrayList<Helper.CommandLineOption> m_cmdLineOptList = null;

    /**
     * Trace Logging.
     * setupTracing() is called once in main; afterwards
     * s_tlogger and tf are used for tracing.
     */
    private static TraceLoggerFactory tf;
    /**
     * Stays null until setupTracing assigns it from TraceLoggerFactory. Any code that traces
     * before that call would find no logger.
     */
    private static TraceLogger s_tlogger = null;
    /**
     * Passed, together with s_bSavePreviousLog, straight into the FileOutput built in
     * setupTracing. Changing either one changes how every trace file is opened.
     */
    private static boolean s_bAppend = true;
    private static boolean s_bSavePreviousLog = false;
    /**
     * 10*1024*1024 evaluates to 10,485,760. It is passed with s_maxLogOutputFiles (2) as the size
     * and count arguments of each FileOutput that setupTracing creates.
     */
    private static int s_maxLogOutputSize = 10*1024*1024;
    private static int s_maxLogOutputFiles = 2;

    private static MessageBundle  m_msgBndl = null;

    /**
     * Registration order follows source order. Every command the tool accepts must be added here,
     * because parseArguments can only resolve tokens registered with the base class.
     */
    public SRVMHelper(){
	super();
	// Each call passes four things: the command token, an integer count, the operation name to run
	// and the help text. The token and operation name need not match. For example, -getACFSAcl
	// runs getACFSPermission, -getAdminDBRunOnNode runs getAdminDatabaseNames and -execRHPHelper
	// runs executeRHPHelper.
	addCommandLineOption("-getCSSMode",
		1,
		"getCSSMode",
		"return CSS mode");
	addCommandLineOption("-getASMStatusInfo",
		1,
		"getASMStatusInfo",
		"return ASM status info");
	// The count here is 8, while the usage text lists seven placeholders after the token. In most
	// registrations the count is the number of required placeholders plus one.
	addCommandLineOption("copydir",
		8,
		"copyDir",
		"copy directory contents from source to destination path. Usage: srvmhelper copydir <source_path> <destination_path> <include_list_file> <exclude_list_file> <node_names> <host_and_port> <database_unique_name>");
	// Here the count is 4: three required placeholders plus one. The optional database unique
	// name, shown in brackets, is not counted.
	addCommandLineOption("copydbs",
		4,
		"copyDBS",
		"copy database directory contents from source to destination path. Usage: srvmhelper copydbs <source_path> <destination_path> <host_and_port> [<database_unique_name>]");
	addCommandLineOption("-getTargetHubSize",
		1,
		"getTargetHubSize",
		"return target hub size");
	addCommandLineOption("-updateDepASM",
		1,
		"updateDepASM",
		"update start and stop dependencies of ASM related resources.");
	// The count 6 covers the token and five required values. The bracketed -fsoptions pair is
	// optional and is left out of the count.
	addCommandLineOption("addnfs",
		6,
		"addnfs",
		"Adds nfs resource: srvmhelper addnfs <mount-path> <name> <hostname-ipaddress> <export-path> [-fsoptions <mount-options>] <username>");
	addCommandLineOption("addexportfs",
		6,
		"addexportfs",
		"Adds exportfs resource: srvmhelper addexportfs <havip-id> <export-name> <export-path> <export-clients> <export-options>");
	addCommandLineOption("runmgmtca",
		1,
		"runmgmtca",
		"Runs mgmtca on the node having mgmtdb");
        // Some registrations use a bare word and others a leading dash. The token must be typed
        // exactly in the registered form, for example makedir but -getCSSMode.
        addCommandLineOption("makedir",
                3,
                "makeDir",
                "Creates directory on a given node list: srvmhelper makedir <node_list> <full_directory_path>");
        addCommandLineOption("deleteDir",
                3,
                "deleteDir",
                "Deletes directory on a given node list: srvmhelper -deleteDir <node_list> <full_directory_path>");
	addCommandLineOption("ghcreds",
		3,
		"createGHCreds",
		"Create rhp credentials: srvmhelper ghcreds <updFlag> <isUpg> [<cluster_name>]");
	addCommandLineOption("-isOCROnASM",
		1,
		"isOCROnASM",
		"returns whether OCR is on ASM");
    addCommandLineOption("-isMgmtDBConfigured",
            1,
            "isMgmtDBConfigured",
            "return true if Management database is configured, false otherwise");
    addCommandLineOption("addUserToACFS",
            3,
            "addUserToACFS",
            "Add user to ACL of the acfs filesystem resource");
    addCommandLineOption("removeUserFromACFS",
            3,
            "removeUserFromACFS",
            "Remove user from ACL of the acfs filesystem resource");
    addCommandLineOption("isDirWritable",
            3,
            "isDirWritable",
            "Is Directory (absolute path) Writable: srvmhelper isDirWritable <nodelist> <dir>");
    addCommandLineOption("isPathWritableRecursive",
            3,
            "isPathWritableRecursive",
            "Is Directory / File (or its parent directory) Writable: srvmhelper isPathWritableRecursive <path> <is_path_dir>");
    addCommandLineOption("getDeltaPatchesLspatches",
            3,
            "getDeltaPatchesLspatches",
            "Get the difference between the patches applied to two Oracle Homes using opatch lspatches command: srvmhelper getDeltaPatchesLspatches <oracle_home_1> <oracle_home_2>");
    addCommandLineOption("-getMgmtDBNodeName",
            1,
            "getMgmtDBNodeName",
            "return the name of the node where mgmt db is running");
    addCommandLineOption("-getACFSAcl",
            2,
            "getACFSPermission",
            "gets the ACL of the provided ACFS: srvmhelper -getACFSAcl <acfs_path>");
    addCommandLineOption("-isDatabaseAdminManaged",
            2,
            "isDatabaseAdminManaged",
            "Checks if database is admin-managed. Usage: srvmhelper -isDatabaseAdminManaged <db_name>");
    addCommandLineOption("-isLeafnodeAllowed",
            1,
            "isLeafnodeAllowed",
            "Checks if the cluster is configured to support leaf nodes. Usage: srvmhelper -isLeafnodeAllowed");
    addCommandLineOption("-getAdminDBConfiguredNodes",
            2,
            "getAdminDBConfiguredNodes",
            "Get list of nodes on which an admin-managed database is configures. Usage: srvmhelper -getAdminDBConfiguredNodes <db_name>");
    // Positions are fixed, so a value the caller does not have is passed as the literal null, or
    // as the group placeholder, instead of being omitted. The count of 6 is the five positions
    // plus one.
    addCommandLineOption("checkdbinst",
            6,
            "checkdbinst",
            "do cluvfy pre dbinst check: srvmhelper checkdbinst <dbver> <nodelist> {<dbhome>|null} {<oraclebase>|null} {<adminGroups>|HelperConstants.GROUP_PLACEHOLDER}");
    addCommandLineOption("checkdbfile",
            3,
            "checkdbfile",
            "verify database storage (writable and shared): srvmhelper checkdbfile <nodelist> <dbfile>");
    addCommandLineOption("getDirSize",
            2,
            "getDirSize",
            "Get directory size of a home path: srvmhelper getDirSize <path>");
    addCommandLineOption("checkEnoughSpace",
                5,
                "checkEnoughSpace",
                "check if enough space is available on the given path : srvmhelper checkEnoughSpace <Home_path> <nodelist> <path> <size>");
    addCommandLineOption("isSharedPath",
            3,
            "isSharedPath",
            "Is Directory (absolute path) shared: srvmhelper isSharedPath <nodelist> <dir>");
    addCommandLineOption("getDeltaPatchesLsinventory",
            3,
            "getDeltaPatchesLsinventory",
            "Get the difference between the patches applied to two Oracle Homes using opatch lsinventory command: srvmhelper getDeltaPatchesLsinventory <oracle_home_1> <oracle_home_2>");
    addCommandLineOption("getIdPatches",
            3,
            "getIdPatches",
            "Get the IDs of the patches applied to the specified Oracle Home: srvmhelper getIdPatches <oracle_home> <oracle_home_version> [create_inventory]");
    addCommandLineOption("isRollingPatch",
            3,
            "isRollingPatch",
            "Identify if the specified patch is a rolling patch: srvmhelper isRollingPatch <oracle_home> <patch_number>");
    addCommandLineOption("getBugNumbers",
            3,
            "getBugNumbers",
            "Get the bug numbers of the patches installed in the specified Oracle Home: srvmhelper getBugNumbers <oracle_home> <oracle_home_version> [create_inventory]");
    addCommandLineOption("getPlatformID",
            2,
            "getPlatformID",
            "Get platform ID of a home path: srvmhelper getPlatformID <path>");
    addCommandLineOption("-moveDatabases",
            4,
            "moveDatabases",
            "Moves all databases from the specified source Oracle Home to the specified destination Oracle Home in a rolling or non-rolling fashion (specify true or false accordingly for the rolling_flag option). Usage: srvmhelper -moveDatabases <oldOraHome> <newOraHome> <rolling_flag>");
    addCommandLineOption("-move1Database",
            4,
            "move1Database",
            "Moves the specified database to the specified Oracle Home in a rolling or non-rolling fashion (specify true or false accordingly for the rolling_flag option). Usage: srvmhelper -move1Database <db_name> <OraHome> <rolling_flag>");
    // Skipped arguments are filled with NOT_SPECIFIED so later positions keep their meaning. Eight
    // positions plus one gives the count of 9, the same shape as -moveDatabases2 below.
    addCommandLineOption("-batchMoveDatabases",
            9,
            "batchMoveDatabases",
            "Moves the specified databases to the specified Oracle Home by modifying ORACLE_HOME attribute, if needed, and restarting database instances on specified nodes. Usage: srvmhelper -batchMoveDatabases <db_names> <destOraHome> <node_names> <stop_option> <disconnect_flag> <noreplay_flag> <drain_timeout> <plsnr_host_port>. Use HelperConstants.NOT_SPECIFIED as a placeholder to skip arguments.");
    addCommandLineOption("-moveDatabases2",
            9,
            "moveDatabases2",
            "Moves the specified databases to the specified destination Oracle Home in a rolling or non-rolling fashion (specify true or false accordingly for the rolling_flag option). Usage: srvmhelper -moveDatabases2 <db_name_list> <newOraHome> <rolling_flag> <stop_option> <disconnect_flag> <noreplay_flag> <drain_timeout> <plsnr_host_port>. Use HelperConstants.NOT_SPECIFIED as a placeholder to skip arguments.");
    addCommandLineOption("mergeListenerOra",
            3,
            "mergeListenerOra",
            "Merge two listener.ora files: srvmhelper mergelistenerora <source_path> <target_path>");
    addCommandLineOption("mergeTnsnames",
            3,
            "mergeTnsnames",
            "Merge two tnsnames.ora files: srvmhelper mergetnsnames <source_path> <target_path>");
    addCommandLineOption("mergeSqlNetOra",
            5,
            "mergeSqlNetOra",
            "Merge two sqlnet.ora files: srvmhelper mergesqlnetora <source_oracle_home> <target_oracle_home> <source_path> <target_path>");
    // The help text is built by string concatenation across lines. The 15 positional values, from
    // oracle_home through iplsnrhostport, plus one give the count of 16. Unused path or user
    // values are passed as null to keep the positions aligned.
    addCommandLineOption("execpatchaction",
            16,
            "execPatchAction",
            "Executes a pre or post gi patch action : "+
            "srvmhelper execpatchaction <oracle_home> <postpatch/prepatch> <rhplsnrhostport> <mayExit> <auPath/null> "+
            "<agPath/null> <clusterNodes/null> <giUser/null> <oracleBase/null> <oracleHomeName/null> <isRolling> <isRollback> "+ 
            "<perlHome> <cleanPIDFlag> <iplsnrhostport> ");
    addCommandLineOption("getdbswVer",
            2,
            "getdbswVer",
            "Get DBSOFTWARE version from an image home path: srvmhelper getdbswVer <source_path>");
        addCommandLineOption("getRHPClusterType",
                1,
                "getRHPClusterType",
                "Prints GHC or GHS  if the RHP client/server is configured, NONE otherwise, srvmhelper getRHPClusterType");
        addCommandLineOption("exportClientData",
                5,
                "exportClientData",
                "Export the RHP client credentials: srvmhelper exportClientData <sysID> <client> <vipAddr> <subdomain>");
            addCommandLineOption("createAdminHelper",
                    2,
                    "createAdminHelper",
                    "Creates an Admin Helper resource with the specified name. Usage: srvmhelper createAdminHelper <resourceName>");
            addCommandLineOption("deleteAdminHelper",
                    2,
                    "deleteAdminHelper",
                    "Deletes a list of Admin Helper resources given a comma seperated rescource name list. Usage: srvmhelper deleteAdminHelper <resourceName1,resourceName2,...,resourceNameN>");
            addCommandLineOption("-copyFrom",
                    5,
                    "copyFrom",
                    "Performs client side actions to copy a file from the client to a node running CopyListener with a configured host and port. Usage: srvmhelper -copyFrom <host> <port> <source_path> <destination_path>");
            addCommandLineOption("-copyTo",
                    5,
                    "copyTo",
                    "Performs client side actions to copy a file to the client from a node running CopyListener with a configured host and port. Usage: srvmhelper -copyTo <host> <port> <source_path> <destination_path>");
            addCommandLineOption("-getOracleUser",
                    2,
                    "getOracleUser",
                    "Gets the oracle user of the specified oracle home path. Usage: srvmhelper -getOracleUser <path>");
            addCommandLineOption("-getServerPools",
                    2,
                    "getServerPools",
                    "Gets Serverpools configured in cluster by category type, either hub or leaf. Usage: srvmhelper -getServerPools <category_type>");
            addCommandLineOption("-executeUserActions",
                    2,
                    "executeUserActions",
                    "Executes the useractions provided in the useraction list. Usage: srvmhelper -executeUserActions <baseDir> <uaInfo> <args> <nodelist>");
            addCommandLineOption("resetRepos",
                    1,
                    "resetRepos",
                    "Resets the Rapid Home Provisioning repository. Usage: srvmhelper resetRepos");
            // The token and the operation name differ here. Renaming the operation means changing
            // only the third argument, not what users type.
            addCommandLineOption("-getAdminDBRunOnNode",
                    2,
                    "getAdminDatabaseNames",
                    "Gets the unique names of admin-managed databases whose instances are running on the specified node. Usage: srvmhelper -getAdminDBRunOnNode <node_name>");
            addCommandLineOption("-getActiveServers",
                    2,
                    "getActiveServers",
                    "Gets the list of active servers configured in server pool. Usage: srvmhelper -getActiveServers <server_poolName>");
            addCommandLineOption("getACFSMountNodes",
                    4,
                    "getACFSMountNodes",
                    "Gets all the nodes where an ACFS resource is running (mounted). Usage: srvmhelper getACFSMountNodes <vol_device> <dg_name> <vol_name>");
            addCommandLineOption("isACFSNodeLocal",
                    2,
                    "isACFSNodeLocal",
                    "Check if ACFS resource using the specified volume device is node local"
                    + " Usage: srvmhelper isACFSNodeLocal <volume_device>");              
            addCommandLineOption("copyAndChown",
                    5,
                    "copyAndChown",
                    "Copies the provided files to the given directory and changes it's ownership. Usage: srvmhelper copyAndChown <userid> <groupid> <file_list> <destination_path>");
            addCommandLineOption("removeFiles",
                    3,
                    "removeFiles",
                    "Removes the specified files from all of the specified nodes. Usage: srvmhelper removeFiles <file_list> <destination_nodes>");
            // The second position takes either a home path or NOT_SPECIFIED. The bracketed
            // trailing args are not part of the count of 4.
            addCommandLineOption("-execRHPHelper",
                    4,
                    "executeRHPHelper",
                    "Executes 'rhphelper' on the local node. Usage: srvmhelper -execRHPHelper <parent_dir_path> {home_path|HelperConstants.NOT_SPECIFIED} <keyword> [args]");
            addCommandLineOption("getScanName",
                    2,
                    "getScanName",
                    "Gets the Cluster Scan Name. Usage: srvmhelper getScanName <netnum>");
            
            // Help strings are joined with + and no separating spaces. The next sentence therefore
            // follows the previous one directly in the displayed text.
            addCommandLineOption("-dynamicOps",
                    3,
                    "dynamicOps",
                    "Loads RHPHelper*class from rhphelper*jar located in the specified parent directory and invokes dynamicOps method" +
                    " with the specified keyword and arguments." +
                    "Usage: srvmhelper -dynamicOps <parent_dir_path> <keyword> [args]");
            
            addCommandLineOption("checkPatchedBugs",
                    6,
                    "checkPatchedBugs",
                    "Checks if the specified Oracle bug numbers or patch numbers are installed in the specified Oracle Home" +
                    "Usage: srvmhelper -checkPatchedBugs <Oracle_Home> <bugs> <node_list> <isRacHome> <dataFileDestination>");
            addCommandLineOption("createMarkerFile",
                    3,
                    "createMarkerFile",
                    "creates a marker file with specified content" +
                    "Usage: srvmhelper createMarkerFile <filePath> <filecontent>");
            // The count 4 is three positions plus one. The last position takes a port number or
            // NOT_SPECIFIED.
            addCommandLineOption("execRactrans",
                    4,
                    "execRactrans",
                    "Executes 'ractrans' on the local node from the specfied location." +
                    "Usage: srvmhelper -execRactrans <ractrans_dir_path> <dir_path> {port_number|NOT_SPECIFIED}");

    }

    /**
     *  Main
     */
    public static void main(  String[] args ){

	// Starts as 1 because main treats 1 as failure. Every path that never reaches
	// processCommandLine therefore exits with 1.
	int retVal = 1;

	// Runs before the helper is constructed or any argument is parsed, so the logger and any trace
	// file output are in place for everything that follows.
	setupTracing();

	SRVMHelper helper = new SRVMHelper();

	// A null result and NOT_SPECIFIED are handled differently. NOT_SPECIFIED exits quietly with 1,
	// while null reports an internal error before exiting with 1.
	String methodName = helper.parseArguments(args);
	if ( methodName != null ){
	    if ( methodName.equals(NOT_SPECIFIED) ) {
		// System.exit does not return, so none of the dispatch code below runs for NOT_SPECIFIED.
		System.exit(retVal);
	    }
	    // Only the updateDepASM operation switches tagged output off. All other operations keep
	    // the base class setting.
	    if (methodName.equalsIgnoreCase(UPDATE_DEP_ASM)) {
		helper.setUseTags(false);
	    }
	    // The class name given here is Helper, not SRVMHelper. Its return value becomes both the
	    // success test below and the process exit code.
	    retVal = helper.processCommandLine("oracle.cluster.helper.Helper", methodName, args);
	    // Any result other than 1 counts as success, including values such as 0 or 2. That value
	    // is then passed unchanged to System.exit.
	    if ( retVal != 1 ) {
		helper.displayExecutionSuccess();
	    } else {
	        // The message key srvmhelper-main-error_1 marks a failed operation. The key
	        // srvmhelper-main-error_2 further down marks an unresolved command line, so the two
	        // failures can be told apart in output.
	        helper.displayExecutionError(
				MessageBundle.getMessage( PrCgMsgID.UNEXPECTED_INTERNAL_ERROR, true, "srvmhelper-main-error_1" ));
            }
	} else {
	    helper.displayExecutionError(
			MessageBundle.getMessage( PrCgMsgID.UNEXPECTED_INTERNAL_ERROR, true, "srvmhelper-main-error_2" ));
        }
	// Reached after every success or error display. It exits with the operation's own result, or
	// with 1 when parsing produced null.
	System.exit(retVal);
    }

    /**
     * Reads three system properties: TRACING.ENABLED, TRACING.LEVEL and srvm.srvmhelper.tracefile.
     * From them it configures the shared static logger, which main relies on being set before any
     * command runs.
     */
    public static void setupTracing(){

	// Boolean.parseBoolean returns false for a missing property and for any text other than true
	// in any case, so tracing is off unless explicitly enabled.
	boolean tracingOn = Boolean.parseBoolean(
		System.getProperty("TRACING.ENABLED"));
	tf = TraceLoggerFactory.getInstance();
	s_tlogger = TraceLoggerFactory.getTraceLogger();
	// The critical level, converted to an int, becomes the default string for TRACING.LEVEL.
	// Integer.parseInt then reads the property in base 10, so a non-numeric value throws
	// NumberFormatException and setupTracing stops before enabling anything.
	int defaultValue = s_tlogger.convertToTraceLevel(SRVLevel.CRITICAL_LEVEL);

	// set the tracing level to what is defined in JVM arguments,
	// default: CRITICAL_LEVEL
	int tracingLvl = Integer.parseInt(
		System.getProperty("TRACING.LEVEL", "" + defaultValue), 10);

	// Optional. Without this property no trace file is attached, even when tracing is enabled.
	String traceFileName = System.getProperty("srvm.srvmhelper.tracefile");

	// Enabling and level are applied to the logger whether or not a trace file is attached below.
	s_tlogger.traceEnabled(tracingOn);
	s_tlogger.setLevel(tracingLvl);

	// Both conditions are required. With tracing off, a configured trace file name is ignored, and
	// with tracing on but no name, no FileOutput is created.
	if (tracingOn && (traceFileName != null)) {
	    // The two limits and the append and save-previous flags all come from the static fields
	    // above, so all trace files share the same settings.
	    FileOutput fout = new FileOutput(traceFileName, s_maxLogOutputSize,
		    s_maxLogOutputFiles, s_bAppend, s_bSavePreviousLog);
	    // Each call to setupTracing that passes the check above creates and adds a new FileOutput
	    // to the shared logger.
	    s_tlogger.addOutput(fout);
        }

    }


}
