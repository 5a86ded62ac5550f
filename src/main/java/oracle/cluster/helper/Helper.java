package oracle.cluster.helper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

import oracle.cluster.resources.PrCgMsgID;
import oracle.ops.mgmt.nls.MessageBundle;
import oracle.ops.mgmt.trace.Trace;

/**
 * srvmhelper's option table and the commands it runs. Each command is a public method
 * int name(String[] args) where args[0] is the option; it returns 0 when it did its work and 1
 * after it reported why it failed.
 */
public class Helper implements HelperConstants {

    /** One registered option: its string, its minimum token count, its method and its usage. */
    public static class CommandLineOption {
        private final String m_option;
        private final int m_numArgs;
        private final String m_methodName;
        private final String m_usage;

        public CommandLineOption(String option, int numArgs, String methodName, String usage) {
            m_option = option;
            m_numArgs = numArgs;
            m_methodName = methodName;
            m_usage = usage;
        }
    }

    private final ArrayList<CommandLineOption> m_options = new ArrayList<CommandLineOption>();
    private boolean m_useTags = true;

    public Helper() {
    }

    public void addCommandLineOption(String option, int numArgs, String methodName, String usage) {
        m_options.add(new CommandLineOption(option, numArgs, methodName, usage));
    }

    /**
     * Returns the method registered for args[0], or NOT_SPECIFIED after printing the usage when
     * there is no option, an unknown one or fewer tokens than registered.
     */
    public String parseArguments(String[] args) {
        if (args == null || args.length == 0) {
            printUsage(null);
            return NOT_SPECIFIED;
        }
        for (CommandLineOption opt : m_options) {
            if (opt.m_option.equals(args[0])) {
                if (args.length < opt.m_numArgs) {
                    printUsage(opt);
                    return NOT_SPECIFIED;
                }
                return opt.m_methodName;
            }
        }
        System.out.println(MessageBundle.getMessage(PrCgMsgID.INVALID_OPTION, true, args[0]));
        printUsage(null);
        return NOT_SPECIFIED;
    }

    private void printUsage(CommandLineOption only) {
        System.out.println("Usage: srvmhelper <option> [args...]");
        for (CommandLineOption opt : m_options) {
            if (only == null || only == opt) {
                System.out.println("  " + opt.m_option + ": " + opt.m_usage);
            }
        }
    }

    /**
     * Runs the public method int methodName(String[]) of className, on this object when it is of
     * that class, and returns its status; 1 when the method is missing or throws.
     */
    public int processCommandLine(String className, String methodName, String[] args) {
        Trace.out("running " + className + "." + methodName);
        try {
            Class<?> cls = Class.forName(className);
            Object target = cls.isInstance(this) ? this : cls.getDeclaredConstructor().newInstance();
            Method method;
            try {
                method = cls.getMethod(methodName, String[].class);
            } catch (NoSuchMethodException e) {
                displayExecutionError(MessageBundle.getMessage(PrCgMsgID.METHOD_NOT_FOUND, true,
                        methodName, className));
                return 1;
            }
            return ((Integer) method.invoke(target, (Object) args)).intValue();
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            Trace.out("command failed: " + cause);
            displayExecutionError(MessageBundle.getMessage(PrCgMsgID.COMMAND_FAILED, true,
                    methodName, String.valueOf(cause.getMessage())));
            return 1;
        } catch (ReflectiveOperationException e) {
            displayExecutionError(MessageBundle.getMessage(PrCgMsgID.COMMAND_FAILED, true,
                    methodName, e.toString()));
            return 1;
        }
    }

    public void setUseTags(boolean useTags) {
        m_useTags = useTags;
    }

    /** Prints a command's result, inside the result tags while tags are on. */
    public void displayResult(String result) {
        System.out.println(m_useTags ? RESULT_TAG_BEGIN + result + RESULT_TAG_END : result);
    }

    public void displayExecutionSuccess() {
        System.out.println(m_useTags ? SUCCESS_TAG_BEGIN + "0" + SUCCESS_TAG_END : "Succeeded");
    }

    public void displayExecutionError(String message) {
        System.out.println(m_useTags ? ERROR_TAG_BEGIN + message + ERROR_TAG_END : message);
    }
}
