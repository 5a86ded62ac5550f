package oracle.cluster.impl.remote;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Properties;
import java.util.Set;

import oracle.cluster.common.InvalidArgsException;
import oracle.cluster.impl.priv.JSChChannel;
import oracle.cluster.impl.util.Utils;
import oracle.cluster.install.UserInfo;
import oracle.cluster.remote.ExecException;
import oracle.ops.mgmt.command.Command;
import oracle.ops.mgmt.command.CommandResult;
import oracle.ops.mgmt.trace.Trace;

/**
 * Command which copies a file to or from a node over SSH using JSch and scp
 */
public class JSCHCopyCommand extends Command
{
    //Name of the root user
    private static final String ROOT = Utils.getRootUserName();
    /* Option to preserve modification times, access times, and modes from
     * the original file.*/
    private static final String PRESERVEOPTION = " -p ";
    private static final String PASSPHRASE = "passphrase";
    private static final int MILLISECONDCONVERTER = 1000;
    private static final String SUDO_S = " -S ";
    /*Shell wrapper for a command*/
    private final String SHELL_CMD_BEGIN = "/bin/sh -c \'(";
    private final String SHELL_CMD_END = " )\'";
    /* Source file for the copy*/
    private String     m_sourceFile = null;

    /* Node to execute the command on
     */
    private String[]   m_nodeList = null;

    /* Destination file */
    private String     m_destFile = null;
    
    /* Flag to not preserve file attributes */
    private boolean    m_noPreserve = true;

    /* User info */
    private UserInfo   m_uinfo = null;

    /* Timeout value for the command */
    private int m_timeout = 0;

    /* Name of the public key file */
    private String m_publicKeyFile = null;

    /* Flag indicating whether public key file is specified or not */
    private boolean m_isPublicKeyFile = false;

    /* Authenticated user */
    private String m_authenticatedUser = null;

    /* Authenticated user password */
    private String m_authenticatedUserPassword = null;

    /* Sudo location*/
    private String m_sudoLocation = null;

    /* The user to run the copy as */
    private String m_asUser = null;

    /* identify whether do a copy from or a copy to operation */
    private boolean m_isCopyFrom = false;

    /** Constructor
     */
    public JSCHCopyCommand(String sourceFile, String node, String destFile, boolean noPreserve, UserInfo uinfo, int timeout)
        throws InvalidArgsException {
        this.m_sourceFile = sourceFile;
        this.m_node = node;
        this.m_destFile = destFile;
        this.m_noPreserve = noPreserve;
        this.m_uinfo = uinfo;
        this.m_timeout = timeout;
        // The result object exists before the argument checks, so it is set even if an
        // InvalidArgsException is thrown.
        this.commandResult = new CommandResult();
        Utils.assertInput(sourceFile,"sourceFile");
        Utils.assertInput(destFile,"destFile");
        Utils.assertInput(node,"node");
        Utils.assertInputNotNull(uinfo,"uinfo");
    }

    /** Constructor
     */
    public JSCHCopyCommand(String sourceFile, String node, String destFile, UserInfo uinfo, int timeout, boolean isCopyFrom)
        throws InvalidArgsException {
        this.m_sourceFile = sourceFile;
        this.m_node = node;
        this.m_destFile = destFile;
        this.m_noPreserve = true;
        this.m_uinfo = uinfo;
        this.m_timeout = timeout;
        this.m_isCopyFrom = isCopyFrom;
        this.commandResult = new CommandResult();
        
        Utils.assertInput(sourceFile,"sourceFile");
        Utils.assertInput(destFile,"destFile");
        Utils.assertInput(node,"node");
        Utils.assertInputNotNull(uinfo,"uinfo");
    }
    /** Constructor
     * @param  sourceFile      Name of the file to be copied
     * @param  node            node to execute the command
     * @param  destFile        Location of the file to be copied to
     * @param  noPreserve      Flag to not preserve file attributes
     * @param  user            User  
     * @param  password        Password
     * @param  publicKeyFile   Public key file
     * @param  asUser          user to execute the copy command as
     * @param  sudoLocation    location of sudo
     * @param  timeout         Connection timeout in seconds
     * @param  isCopyFrom      Identify whether do a copy from or a copy to operation
     */
    public JSCHCopyCommand(String sourceFile, String node, String destFile,
                           boolean noPreserve, String user, String password,
                           String publicKeyFile, String asUser, String sudoLocation, int timeout, boolean isCopyFrom)
        throws InvalidArgsException {
        this.m_sourceFile = sourceFile;
        this.m_node = node;
        this.m_destFile = destFile;
        this.m_noPreserve = noPreserve;
        this.m_timeout = timeout;
        this.m_publicKeyFile = publicKeyFile;
        // This constructor always selects key authentication, so publicKeyFile, user and password
        // must be given. The UserInfo path is not used.
        this.m_isPublicKeyFile = true;
        this.m_authenticatedUser = user;
        this.m_authenticatedUserPassword = password;
        this.m_isCopyFrom = isCopyFrom;
        this.m_asUser = asUser;
        this.m_sudoLocation = sudoLocation;
        this.commandResult = new CommandResult();
        Utils.assertInput(sourceFile,"sourceFile");
        Utils.assertInput(destFile,"destFile");
        Utils.assertInput(node,"node");
        Utils.assertInput(publicKeyFile,"public key");
        Utils.assertInputNotNull(this.m_authenticatedUser,"user");
        Utils.assertInputNotNull(this.m_authenticatedUserPassword,"password");        
        Trace.out("using public key file for authentication: " + this.m_publicKeyFile);
    }

    /** Method to execute the command
     */
    @Override
    public boolean execute() {
        Trace.out("Executing the copy of " + this.m_sourceFile + " to " + this.m_destFile +
                  " on node " + this.m_node + " using JSCH");
        JSch  jsch = null;
        Session session = null;
        com.jcraft.jsch.UserInfo  ui = null;
        ChannelExec channel = null;

        try {
            jsch = new JSch();
            String filePath = Utils.getKnownHostsPath(); 
            Trace.out("Setting known hosts path to " + filePath);
            jsch.setKnownHosts(filePath);
            JSch.setLogger(new JSChChannel.JschLogger());
            String pubkeyPath = Utils.getRSADSAPath();
            Trace.out("pubkeypath is " + pubkeyPath);
            if (this.m_isPublicKeyFile) {
                jsch.addIdentity(this.m_publicKeyFile);
                session = jsch.getSession(this.m_authenticatedUser,this.m_node);
            } else {
                // A non-root user authenticates with the local key file, if one exists, and with
                // the password. A null username or the root name logs in as root with the password
                // only.
                if (this.m_uinfo.getUsername() != null && !this.m_uinfo.getUsername().trim().equals(ROOT)) {
                    if (pubkeyPath != null)  {
                        jsch.addIdentity(pubkeyPath, PASSPHRASE);
                    }
                    session = jsch.getSession(this.m_uinfo.getUsername(),this.m_node);
                    ui = new JSChChannel.PrivUserInfo(this.m_uinfo.getPassword(),PASSPHRASE);
                }else{
                    session = jsch.getSession(ROOT,this.m_node);
                    ui = new JSChChannel.PrivUserInfo(this.m_uinfo.getPassword(),PASSPHRASE);
                }
            }

            Properties config = new Properties();
            if (!this.m_isPublicKeyFile) {
                //Password Authentication
                config.put("PreferredAuthentications", "password,keyboard-interactive,publickey");
            } else {
                //Public key authentication
                config.put("PreferredAuthentications", "publickey");
            }
            session.setConfig(config);

            if (!this.m_isPublicKeyFile) {
                // username and password will be given via UserInfo interface.
                session.setPassword(this.m_uinfo.getPassword());
                session.setUserInfo(ui);
            }
            // The timeout is given in seconds and JSch expects milliseconds, so 30 becomes 30000.
            session.connect(this.m_timeout * MILLISECONDCONVERTER);

            Trace.out("Setting command...");
            channel = (ChannelExec)session.openChannel("exec");

        } catch(JSchException e) {
            Trace.out("JSChException: " + e.getMessage());
            this.commandResult.setException(e);
            this.commandResult.setStatus(false);
            return false;
         }

        //Definition of variables
        OutputStream out;
        InputStream in;
        try {
            Trace.out("Forming command...");

            String target;
            /* If we are copying a file onto a cluster node, the -t option is to be used
               otherwise the -f option is to be used.
            */
            if (this.m_isCopyFrom) {
                // -f runs the remote scp as a source and -t as a sink. The leading space
                // difference is covered by the " " or " -p " put in front in scpCommand.
                target = " -f " + shellQuote(this.m_sourceFile);
            } else {
                target = "-t " + shellQuote(this.m_destFile);
            }
            String command;

            // When attributes are preserved, -p tells the remote scp to accept the T line sent
            // later.
            String scpCommand = "/usr/bin/scp" 
                + ((this.m_noPreserve)?" ":PRESERVEOPTION) + target;

            if (m_isPublicKeyFile) {
                if (m_asUser != null) {
                    // The scp command is quoted once more as the single argument of "su -c". Its
                    // inner quotes are escaped by shellQuote, so the remote shell sees the
                    // original words.
                    command = m_sudoLocation + " " 
                        + "/bin/su" + " " 
                        + shellQuote(m_asUser) + " " 
                        + "-c" + " " 
                        + shellQuote(scpCommand);
                } else {
                    command = m_sudoLocation + " " + scpCommand;
                }
            } else {
                command = scpCommand;
            }
            Trace.out("Command: " + command);
            channel.setCommand(command);

            // Get the streams
            out = channel.getOutputStream();
            in =  channel.getInputStream();
            channel.connect();
            if (this.m_isCopyFrom) {
                try {
                    return receiveFile(out, in);
                } finally {
                    channel.disconnect();
                    session.disconnect();
                }
            }

            StringBuffer buffer = new StringBuffer();
            int i;
            // Reads the remote output up to the first zero byte, which the remote scp in -t mode
            // sends when it is ready. At most 65536 characters are kept before the loop gives up
            // waiting.
            while ((i=in.read()) != 0) {
                if (buffer.length() < 65536) {
                    buffer.append((char)i);
                } else {
                    Trace.out("more than 64k " +buffer.toString());
                    break;
                }
            }
            Trace.out("printing buffer on connect:"+buffer.toString());
        } catch (JSchException e) {
            Trace.out("JSchException: " + e.getMessage());
            this.commandResult.setException(e);
            this.commandResult.setStatus(false);
            channel.disconnect();
            session.disconnect();
            return false;
        } catch(IOException e) {
            Trace.out("IOException: " + e.getMessage());
            this.commandResult.setException(e);
            this.commandResult.setStatus(false);
            channel.disconnect();
            session.disconnect();
            return false;
        }

        //Sending the actual command, file and then formulating the header information for
        //Both processing modes
        try {
            //Sending the file

            Trace.out("Performing scp");
            File source = new File(this.m_sourceFile);
            String command=null;
            String preserveCode="C0755";
            if (!this.m_noPreserve) {
               // With -p the remote scp expects a "T<mtime> 0 <atime> 0" line before the file
               // header, in seconds. The file's modification time is sent as both values, e.g.
               // lastModified 5000 ms gives "T5 0 5 0\n".
               command="T"+ (source.lastModified()/MILLISECONDCONVERTER) +" 0";
               command+=" "+(source.lastModified()/MILLISECONDCONVERTER)+" 0\n";
               Trace.out("Sending command " + command);
               out.write(command.getBytes()); out.flush();
               if (checkAck(in) !=0){
                  Trace.out("Ack shows an error in noPreserve section");
                  return false;
               }
               Set<PosixFilePermission> fP=null;
               try{
                    fP=Files.getPosixFilePermissions(Paths.get(this.m_sourceFile));
               }catch(IOException e){
                    Trace.out("IOException: " + e.getMessage());
                    this.commandResult.setException(e);
                    this.commandResult.setStatus(false);
                    return false;
               }
              // getPermissions returns an int whose decimal digits are the octal mode digits, so
              // "rwxr-x---" gives 750 and the header mode "C0750".
              preserveCode="C0"+getPermissions(PosixFilePermissions.toString(fP));
            }

           //Formulating the protocol header
           long filesize=source.length();
           // File header is "C<mode> <size> <name>\n", e.g. "C0755 1234 f.txt\n". Mode 0755 is
           // used unless attributes are preserved.
           command=preserveCode+ " "+(filesize)+" ";
           // Only the part after the last '/' is sent as the name: "/opt/x/f.txt" gives "f.txt". A
           // path without '/' is sent whole.
           if(this.m_sourceFile.lastIndexOf('/')>=0){
             command+=this.m_sourceFile.substring(this.m_sourceFile.lastIndexOf('/')+1);
           }else{
             command+=this.m_sourceFile;
           }
           command+="\n";
           Trace.out("Sending command " + command);
           out.write(command.getBytes()); out.flush();
           if (checkAck(in) !=0){
              Trace.out("Ack shows an error");
              return false;
           }

           Trace.out("Sending file stream...");
           byte[] buf = new byte[1024];
           int len;
           int total=0;
           // A read of zero bytes sends nothing and the loop reads again. Only a negative length
           // ends the transfer.
           try (FileInputStream fis = new FileInputStream(source)) {
              while (true) {
                 len = fis.read(buf, 0, buf.length);
                 if (len < 0) {
                     Trace.out("Total bytes read :" + total);
                     break;
                 } else if (len == 0){
                     //This is a case that should ideally never happen
                     Trace.out("zero bytes read");
                 } else {
                     total+=len;
                     out.write(buf, 0, len);
                     out.flush();
                 }
              }
           }
           // The scp protocol ends the file data with a single zero byte; the remote side answers
           // with one more acknowledgement, checked next.
           buf[0] = 0; out.write(buf, 0, 1); out.flush();
           if (checkAck(in) !=0){
              Trace.out("Ack shows an error");
              return false;
           }
           Trace.out("Done copying file");
        } catch (IOException e) {
           Trace.out("IOException: " + e.getMessage());
           this.commandResult.setException(e);
           this.commandResult.setStatus(false);
           return false;
        } finally {
            Trace.out("End of command execution");
            // A return inside finally replaces any return from the try block. The outcome depends
            // only on whether an exception was recorded, which checkAck does for every non-zero
            // acknowledgement.
            if (this.commandResult.getException() != null) {
                Trace.out("Copy failed with error " + this.commandResult.getException().getMessage());
                channel.disconnect();
                session.disconnect();
                Trace.out("disconnected channel in case of error");
                return false;
            } else {
                int exitStatus = -1;
                // The exit status is read only if the channel has already closed; otherwise the OS
                // error code is left unset.
                if (channel.isClosed()) {
                     exitStatus = channel.getExitStatus();
                     Trace.out("Exist status from channel is " + exitStatus);
                     this.commandResult.setOSErrCode(exitStatus);
                }
                channel.disconnect();
                session.disconnect();
                Trace.out("after disconnecting from channel");
                this.commandResult.setStatus(true);
                return true;
            }
        }
    }

    /* Receives the remote file that "scp -f" sends into the local destination (a folder gets the
     * remote file's name). Returns false, with the remote message as an ExecException, when the
     * remote side reports an error. */
    private boolean receiveFile(OutputStream out, InputStream in) throws IOException {
        out.write(0); out.flush();
        long mtime = -1;
        int b;
        while ((b = in.read()) == 'T') {
            String[] times = readLine(in).split(" ");
            mtime = Long.parseLong(times[0]);
            out.write(0); out.flush();
        }
        if (b != 'C') {
            String message = (b == 1 || b == 2) ? readLine(in) : "unexpected scp reply " + b;
            Trace.out("Error: " + message);
            this.commandResult.setException(new ExecException(message));
            this.commandResult.setStatus(false);
            return false;
        }
        // "C<mode> <size> <name>"
        String[] header = readLine(in).split(" ", 3);
        long size = Long.parseLong(header[1]);
        File dest = new File(this.m_destFile);
        if (dest.isDirectory()) {
            dest = new File(dest, header[2]);
        }
        out.write(0); out.flush();
        try (OutputStream fos = Files.newOutputStream(dest.toPath())) {
            byte[] buf = new byte[8192];
            while (size > 0) {
                int len = in.read(buf, 0, (int) Math.min(buf.length, size));
                if (len < 0) {
                    throw new IOException("connection closed while receiving " + dest);
                }
                fos.write(buf, 0, len);
                size -= len;
            }
        }
        if (checkAck(in) != 0) {
            return false;
        }
        out.write(0); out.flush();
        if (!this.m_noPreserve) {
            int mode = Integer.parseInt(header[0], 8);
            StringBuilder perms = new StringBuilder();
            for (int i = 8; i >= 0; i--) {
                perms.append(((mode >> i) & 1) == 0 ? '-' : "rwx".charAt((8 - i) % 3));
            }
            Files.setPosixFilePermissions(dest.toPath(), PosixFilePermissions.fromString(perms.toString()));
            if (mtime >= 0) {
                dest.setLastModified(mtime * MILLISECONDCONVERTER);
            }
        }
        Trace.out("Received file " + dest);
        this.commandResult.setStatus(true);
        return true;
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) != '\n' && c != -1) {
            sb.append((char) c);
        }
        return sb.toString();
    }

    //Wraps a value in single quotes so the remote shell passes it as one literal word
    private static String shellQuote(String value) {
        // Each embedded quote closes the string, adds an escaped quote and reopens it: a'b becomes
        // 'a'\''b'.
        return "'" + value.replace("'", "'\\''") + "'";
    }

    //Method to check the status of the acknowledgement obtained while transferring the file
    private int checkAck(InputStream in) throws IOException{
        // Returns 0 on success and -1 at end of stream. For 1 (error) or 2 (fatal) it first reads
        // the message up to the newline and records it as an ExecException; any other value is
        // recorded as an ExecException too. Callers treat any non-zero value as failure.
        int b=in.read();
        Trace.out("Ack received: " + b);
        // b may be 0 for success,
        //          1 for error,
        //              2 for fatal error,
        //                  -1
        if(b==0) return b;
        if(b==1 || b==2){
            StringBuffer sb=new StringBuffer();
            int c;
            do {
            c=in.read();
            sb.append((char)c);
            }
            while(c!='\n' && c!=-1);
            if(b==1){// error
                Trace.out("Error: " + sb.toString());
                this.commandResult.setException(new ExecException(sb.toString()));
                this.commandResult.setStatus(false);
            }
            if(b==2){// fatal error
                Trace.out("Fatal Error: " + sb.toString());
                this.commandResult.setException(new ExecException(sb.toString()));
                this.commandResult.setStatus(false);
            }
        } else {
            // end of stream (-1) or an unknown code
            this.commandResult.setException(new ExecException("unexpected scp reply " + b));
            this.commandResult.setStatus(false);
        }
        return b;
    }

    /**
     * Polls both buffers once a second and returns the first non-empty one, checking the error
     * stream first. The loop never ends while both stay empty, and interrupts are ignored.
     */
    private String waitTerminalLaunch(ByteArrayOutputStream os, ByteArrayOutputStream es)
    {
       String output = null;
       while(true)
       {
          Trace.out("reading output streams");
          output = es.toString();
          if(output != null && output.length() > 0)
          {
             Trace.out("breaking because error stream was written to: " + output);
             break;
          }
          output = os.toString();
          if(output != null && output.length() > 0)
          {
             Trace.out("breaking because output stream was written to:" + output);
             break;
          }
          try
          {
             Thread.sleep(1000);
          }catch(Exception e)
          {
          }
       }
       return output;
    }

    //Internal method to convert permission String to Octal Value
    //This will be used while preserving the permissions during the copy
    //Parameters
    //perm String containing the permissions rwx.r.x
    //return  int whose decimal digits are the octal permission digits
    private int getPermissions(String perm) {
       // Expects at least nine characters in "rwxrwxrwx" form. Each triple adds r=4, w=2, x=1 as
       // one decimal digit, e.g. "rw-r--r--" gives 644.
       int result = 0;
       int perms  = 0;
       for (int i=0;i <3;i++) {
             result = result * 10;
             perms = 0;
             if (perm.charAt(i*3 + 0)=='r') { perms += 4; }
             if (perm.charAt(i*3 + 1)=='w') { perms += 2; }
             if (perm.charAt(i*3 + 2)=='x') { perms += 1; }
             result = result + perms;
      }
      return result;
   }
}
