package oracle.cluster.gridhome.client;

import oracle.cluster.resources.PrCgMsgID;
import oracle.cluster.util.EnumConstNotFoundException;

/**
 * Enum defining Grid Home Provisioning options
 */
public enum GridHomeOption {
  /**
   *  Options for client
   */
  DISKGROUP("diskgroup"),
  /**
   * Each string must stay unique and is compared case-sensitively. getEnumMember returns the first
   * constant, in declaration order, whose string equals the input, so "hasRoles" and "isCancel"
   * must be passed with exactly that case.
   */
  NAME("name"),
  ROLE("role"),
  HASROLES("hasRoles"),
  CLIENTUSER("clientuser"),
  GRANTEE("grantee"),
  MAPROLES("maproles"),
  IMAGE("image"),
  WORKINGCOPY("workingcopy"),
  PATH("path"),
  CLONECLIENT("cloneclient"),
  CLIENT("client"),
  STATE("state"),
  IDENTITY("identity"),
  SERIES("series"),
  BEFORE("before"),
  FAILOVER("failover"),
  FORCE("force"),
  ONERROR("onerror"),

  /**
   * Options for pathowner
   */
  USER("user"),
  PATHOWNER("pathowner"),
  TOCLIENTDATA("toclientdata"),
  CLIENTDATA("clientdata"),
  // Internal credential wallet
  INTCRED("internalcred"),
  ASMCLIENTDATA("asmclientdata"),
  GNSCLIENTDATA("gnsclientdata"),
  CLUSTERMANIFEST("clustermanifest"),
  ORACLEBASE("oraclebase"),
  DBNAME("dbname"),
  DBTYPE("dbtype"),
  PASSWORD("password"),
  VERBOSE("verbose"),
  /**
   * Lookup goes by the string, not by the constant name, so "datafileDestination" resolves to
   * DBFILE.
   */
  DBFILE("datafileDestination"),
  SERVERPOOL("serverpool"),
  NEWPOOL("newpool"),
  CARDINALITY("cardinality"),
  NODE("node"),
  IMAGETYPE("imagetype"),
  ENABLED("enabled"),
  MOUNTPATH("mountpath"),
  PQPOOL("pqpool"),
  NEWPQPOOL("newpqpool"),
  PQCARDINALITY("pqcardinality"),
  DBTEMPLATE("dbtemplate"),
  // source, patched and destination working copies
  OLDWORKINGCOPY("sourcewc"),
  NEWWORKINGCOPY("patchedwc"),
  DESTWORKINGCOPY("destwc"),
  SOURCEHOME_PATH("sourcehome"),
  CHECK_WC_PATCHES("checkwcpatches"),
  NONROLLING("nonrolling"),
  FORCEROLLING("forcerolling"),
  GHUID("ghuid"),
  ISCANCEL("isCancel"),
  
  // storage type category
  STORAGETYPE("storagetype"),
  
  IGNOREPREREQ("ignoreprereq"),

   CONTAINERDB("cdb"),
   PDB_PREFIX("pdbName"),
   PDB_COUNT("numberOfPDBs"),
   PLATFORM("platform"),
   DBVERSION("dbversion"),
   VERSION("version"),
   SUPERUSER_PASSWORD("supassword"),
   FIXUP("fixup"), 

   SETUPSSH("setupssh"),
   
   SCAN("scan"),
   ORACLEHOME("oraclehome"),
   IGNOREWARNING("ignorewarn"),
   GENERATEPATH("generatepath"),
   DISCOVERY("discovery"),
   RESPONSEFILE("responsefile"),
   GROUPS("groups"),
   CLUSTERNODES("clusternodes"),
   SUDOUSER("sudouser"),
   SUDOPATH("sudopath"),
   ROOT("root"),
   CRED("cred"),
  
  /**
   * Authorization Options
   * Any option name adhering to the pattern of AUTH_ARGS,
   * AUTH_PROMPT, AUTH_PROMPT_DEF or AUTH_PROMPT_LIFE
   * is accepted as that authorization option
   */
  // Authorization plugin option
  AUTH_PLUGIN("auth"),
  AUTH_PACKAGE("auth_package"),
  /**
   * The "*" is literal text. Numbered forms such as "arg3" reach AUTH_ARGS only through the
   * argsOption pattern below.
   */
  AUTH_ARGS("arg*"),
  AUTH_PROMPT("prompt*"),
  AUTH_PROMPT_DEF("prompt*_default"),
  AUTH_PROMPT_LIFE("prompt*_life_cycle"),
  ENTITY("entity"),
  OPERATION("operation"),  
  FROM("from"),
  TO("to"),
  SINCE("since"),
  FIRST("first"),
  LAST("last"),
  RECORD("record"),
  MAXRECORD("maxrecord"),
  CONFIG("config"),
  
  AUDIT_DEFAULT("auditdefault"),

  NEWNODES("newnodes"),

  BATCHES("batches"),
  FIRSTNODE("firstnode"),

  KEEPPLACEMENT("keepplacement"),

  DISCONNECT("disconnect"),
  NOREPLAY("noreplay"),
  DRAINTIMEOUT("drain_timeout"),
  STOPOPTION("stopoption"),
  CONTINUE("continue"), 
  SKIP("skip"),
  SMARTMOVE("smartmove"),
  SAF("saf"),
  SEPARATE("separate"),
  EVAL("eval"),
  REVERT("revert"),
  ABORT("abort"),
  
  // number of databases in parallel
  STAGGER("dbsinparallel"),
  AUTO("auto"),
  DBLIST("dblist"),
  EXCLUDEDBLIST("excludedblist"),
  DBHOMES("dbhomes"),
  NODATAPATCH("nodatapatch"),

  EMAIL_ADDRESS("email"),

  NOTIFY("notify"),

  CC("cc"),

  // user action name
  USERACTION("useraction"),  

  // user action list
  USERACTIONS("useractions"), 

  // user action script
  ACTIONSCRIPT("actionscript"), 

  // user action file
  ACTIONFILE("actionfile"), 

  // pre action
  PRE("pre"),

  // post action
  POST("post"),

  // option type
  OPTYPE("optype"),

  // run scope 
  RUNSCOPE("runscope"),

  BASETYPE("basetype"),

  LOCAL("local"),
  
  SOFTWARE_ONLY("softwareonly"),
  
  INVENTORY("inventory"),
  TARGETNODE("targetnode"),

  TARGET_CLUSTER_TYPE("target"),

  AUPATH("aupath"),

  AGPATH("agpath"),
  
  IGNORE_WC_PATCHES("ignorewcpatches"),

  INTERNAL("internal"),

  S("S"),

  ROLLBACK("rollback"),

  CLEANPIDS("cleanpids"),
  
  // user action data
  USERACTIONDATA("useractiondata"),

  SKIPCOPY("skipcopy"),

  // Source 
  SOURCE_DIR("sourcedir"),

  // Destination 
  DEST_DIR("destdir"),

  // Parent directory 
  PARENT_DIR("parentdir"),

  // Transfer action 
  TRANSFER_ACTION("-transferAction"),

  // Transfer ports 
  TRANSFER_PORTS("-transferPorts"),

  // number of ports
  NUM_TRANSFER_PORTS("numTransferPorts"), 

  COMMAND("command"),
  COMMAND_ARGS("commandargs"); 
  
  /**
   * Command-line spelling of the option. toString returns it and getEnumMember compares against
   * it.
   */
  private String m_option;
  // Option constant to pattern match for Authentication Option
  private static final String argsOption = "arg\\d*";
  /**
   * These patterns are applied with String.matches, which must match the whole string. \\d* also
   * accepts zero digits, so "prompt" with no number maps to AUTH_PROMPT.
   */
  private static final String promptOption = "prompt\\d*" ;
  /**
   * Matches for example "prompt2_default_value" or "prompt_default_value".
   */
  private static final String promptDefaultOption =  promptOption + "_default_value";
  /**
   * Matches for example "prompt10_life_cycle" or "prompt_life_cycle".
   */
  private static final String promptLifeCycleOption = promptOption + "_life_cycle";
  
  /**
   * Constructor
   * Initializes internal (String) representation
   * of the ENUM object
   */
  GridHomeOption(String option) {
    m_option = option;
  }

  /**
   * Overrides default toString() using internal 
   * string representation
   */
  @Override
  public String toString() {
    // Returns the option string rather than the constant name, so name() and toString() differ.
    // For example, STAGGER gives "dbsinparallel".
    return m_option;
  }

  /**
   * Static method to return the ENUM equivalent of the option passed
   * An exception is thrown if no correspondence is found
   * @param option
   *        String representation of the ENUM member sought
   * @return
   *        Returns ENUM member for an (String)option
   * @throws EnumConstNotFoundException
   */
  public static GridHomeOption getEnumMember(final String option)
      throws EnumConstNotFoundException {
    // Search for the option in the ENUM members internal
    // (String) representation
    for (GridHomeOption o : GridHomeOption.values()) {
      // Exact matches are tried before the patterns, so a literal "arg*" resolves here to
      // AUTH_ARGS. A null option passes this loop without a match and then throws
      // NullPointerException at the first matches call.
      if (o.m_option.equals(option)) {
        // Return ENUM member
        return o;
      }
    }
    // Option may be an authentication plugin option
    if (option.matches(argsOption)){
      return GridHomeOption.AUTH_ARGS;
    } 
    
    // Each pattern must match the whole string and no input fits two of them, so their order does
    // not change the result. "prompt3" matches only this one, and "prompt3_life_cycle" only the
    // last one.
    if (option.matches(promptOption)){
      return GridHomeOption.AUTH_PROMPT;
    }
    if (option.matches(promptDefaultOption)){
      return GridHomeOption.AUTH_PROMPT_DEF;      
    }
    
    if (option.matches(promptLifeCycleOption)){
      return GridHomeOption.AUTH_PROMPT_LIFE;      
    }
    
    // Throw exception if none of the above
    throw new EnumConstNotFoundException(PrCgMsgID.INVALID_OPTION, option);
  }
}
