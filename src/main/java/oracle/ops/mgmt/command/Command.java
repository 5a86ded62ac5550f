package oracle.ops.mgmt.command;

/**
 * A command run on a node; execute fills the command result.
 */
public abstract class Command {
    protected String m_node;
    protected CommandResult commandResult;

    public abstract boolean execute();

    public CommandResult getCommandResult() {
        return commandResult;
    }
}
