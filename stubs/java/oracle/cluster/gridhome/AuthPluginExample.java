/*
 * Short example of the provisioning server's part (the host program is not rebuilt here): it loads
 * the authentication plug-in, initialises it with the arguments given as name=value (user,
 * identity_file, sudo_location, ...), runs one command on a node, copies one file there, prints
 * the results and terminates the plug-in.
 *
 * Usage: AuthPluginExample <node> <command> <file> <destination_dir> [name=value ...]
 */
package oracle.cluster.gridhome;

import java.util.Arrays;
import java.util.HashMap;

import oracle.cluster.remote.CommandExecutionResult;
import oracle.cluster.remote.RhpAuthPlugin;

public class AuthPluginExample {
    public static void main(String[] args) throws Exception {
        RhpAuthPlugin plugin = (RhpAuthPlugin) Class
                .forName("oracle.cluster.impl.remote.sshkey.RhpAuthPluginImpl")
                .getDeclaredConstructor().newInstance();
        HashMap<String, String> argsMap = new HashMap<String, String>();
        for (String arg : Arrays.copyOfRange(args, 4, args.length)) {
            argsMap.put(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
        }
        plugin.init(argsMap);
        CommandExecutionResult run = plugin.execute(args[0], args[1], null, null, 30, null);
        print("execute", run);
        CommandExecutionResult copy = plugin.copy(args[2], args[0], args[3], null);
        print("copy", copy);
        plugin.Terminate();
        System.exit(run.getBooleanStatus() && copy.getBooleanStatus() ? 0 : 1);
    }

    private static void print(String what, CommandExecutionResult r) {
        System.out.println(what + ": status=" + r.getBooleanStatus() + " exit=" + r.getOsCommandExitStatus());
        for (String[] lines : new String[][] { r.getOutputStringArr(), r.getErrorStringArr() }) {
            if (lines != null) {
                System.out.println(String.join(System.lineSeparator(), lines));
            }
        }
        if (r.getException() != null) {
            System.out.println(r.getException().getMessage());
        }
    }
}
