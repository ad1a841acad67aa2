/*
 * Runs the "vda" administration command. execute takes a command line from the command stream,
 * splits it into tokens, loads the command grammar from class-path XML through XmlFileResolver,
 * and lets the framework match the tokens. A CommandObject match prints usage, and a SubCommand
 * match is run by reflection through its named action method, which receives the input, the
 * writers and the MBean proxy factory built from the server given to the constructor. execute
 * returns 0 for success, 1 for an exception and 2 for usage or a parse error, always offset by
 * 100. main parses the same way without a server, so it only shows usage or reports an agent
 * error.
 */
package com.sun.vda.cli.vdaadm;

import com.sun.cacao.commandstream.Command;
import com.sun.vda.cli.framework.CommandObject;
import com.sun.vda.cli.framework.SubCommand;
import com.sun.vda.cli.framework.output.Message;
import com.sun.vda.service.api.MBeanProxyFactory;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.io.Writer;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.MBeanServer;

/**
 * The VdaadmCommand implements the generic framework class (com.sun.vda.cli.framework.Command)
 * <p>
 * Using the COMMAND_FILE the command looks up the (sub) command parameters and runs the relevant action.
 *
 */
public class VdaadmCommand implements Command {
    /**
     * Command name passed to getCommand together with the mapping and command XML files.
     */
    public static final String COMMAND = "vda";

    /**
     * Prefix the resolver adds to entity system ids that contain no path separator.
     */
    private static final String PACKAGE_DIR = "/com/sun/vda/cli/vdaadm/";
    private static final String MAPPING_FILE = "/com/sun/vda/cli/vdaadm/vdaadm-mapping.xml";
    private static final String COMMAND_FILE = "/com/sun/vda/cli/vdaadm/vdaadm.xml";

    public static final String CLI_BUNDLE = "com.sun.vda.cli.CLIMessages";
    public static final String FRAMEWORK_BUNDLE = "com.sun.vda.cli.CLIFrameworkMessages";

    /**
     * Logger names that disableUnwantedLogging switches off; only main calls it.
     */
    private static final String EXOLAB_PKG  = "org.exolab";
    private static final String CASTOR_PKG  = "org.castor";
    
    private Logger mLogger = Logger.getLogger(VdaadmCommand.class.getName());

    /**
     * Built once from the MBeanServer and handed to every action method that doDispatch-style
     * invocation runs.
     */
    private MBeanProxyFactory mBeanFactory;

    public VdaadmCommand(final MBeanServer server) {
        mBeanFactory = new MBeanProxyFactory(server);
    }

    private VdaadmCommand() {
        super();
    }

    /**
     * Do action.
     *
     * @param subCmd The sub command determines the action to run.
     * @param input The input
     * @param out The output
     * @param err The error output
     * @param mBeanFactory MBean proxy factory
     * @return Exit status
     */
    public int doAction(final SubCommand subCmd,
                        final InputStream input,
                        final Writer out,
                        final Writer err,
                        final MBeanProxyFactory mBeanFactory) throws Exception {
        int status = 0;

        // A parse error gives status 2 without running any action.
        if (subCmd.hasParseError()) {
            status = 2;
        } else {
            // reflectively call the required method from subCmd
            Method actionMethod = subCmd.getClass().getDeclaredMethod(subCmd.getActionMethod(),
                InputStream.class, Writer.class, Writer.class, MBeanProxyFactory.class);

            // The action method is looked up with getDeclaredMethod, so it must be declared on the
            // subcommand's own class with exactly these four parameter types and return an int;
            // any exception it throws reaches execute wrapped in InvocationTargetException.
            status = (Integer) actionMethod.invoke(
                subCmd, input, out, err, mBeanFactory);
        }

        return status;
    }

    public int execute(final String command,
        final InputStream input,
        final OutputStream stdout,
        final OutputStream stderr,
        final Map options) throws Exception {
        int status = 0;

        // The encoding option must be present, because OutputStreamWriter rejects a null charset
        // name before the try block starts.
        String encoding = (String) options.get("encoding");

        Writer out = new OutputStreamWriter(stdout, encoding);

        Writer err = new OutputStreamWriter(stderr, encoding);

        try {
            mLogger.finest("Executing vda " + command);
            // The grammar is reloaded from the XML resources on every call.
            com.sun.vda.cli.framework.Command cmd = com.sun.vda.cli.framework.Command.getCommand (
                COMMAND, MAPPING_FILE, COMMAND_FILE,
                new XmlFileResolver(PACKAGE_DIR));
            Message msg = new Message(VdaadmCommand.CLI_BUNDLE);
            String version = msg.get("versionText")+"\n";
            Message frameworkMsg = new Message(FRAMEWORK_BUNDLE);
            // match returns null, a CommandObject or a SubCommand; null leaves the status at 0.
            Object obj = cmd.match(split(command),
                frameworkMsg, version, out, err);

            if (obj != null) {
                if (obj instanceof CommandObject) {
                    ((CommandObject)obj).printUsage
                        (frameworkMsg, out);
                    status = 2;
                } else if (obj instanceof SubCommand) {
                    SubCommand subCommand = (SubCommand)obj;
                    status = doAction(
                        subCommand, input, out, err, mBeanFactory);
                }
            }

            // The writers are flushed but never closed, because the underlying streams belong to
            // the caller.
            out.flush();
            err.flush();
        } catch (Exception e)   {
            // Any failure, including one from the action method, is printed to err and logged, and
            // the status becomes 1.
            e.printStackTrace(new PrintWriter(err));

            err.flush();

            status = 1;

            mLogger.log(Level.SEVERE,
                "Execution of vda " + command + " failed: " + e.getMessage(), e);
        }

        // The status is shifted by 100, so 0, 1 and 2 become 100, 101 and 102, and an action's own
        // status n becomes n + 100.
        return status+100;
    }

    /**
     * Split command into command+args pieces.
     *
     * @param command The entire command to execute
     */
    private static List<String> split(final String command) throws Exception   {
        StreamTokenizer tokenizer =
            new StreamTokenizer(new StringReader(command));

        // After the reset, '!' and every character above it form words and anything up to space is
        // whitespace. A double quote is a word character, so only single quotes group, and 'a b'
        // is one token.
        tokenizer.resetSyntax();
        tokenizer.wordChars('!', 255);
        tokenizer.whitespaceChars(0, ' ');
        tokenizer.quoteChar('\'');
        tokenizer.eolIsSignificant(false);
        tokenizer.slashStarComments(false);
        tokenizer.slashSlashComments(false);

        List<String> result = new ArrayList<>();

        // Characters above 255 are ordinary characters, so each one is its own token with a null
        // sval.
        while (tokenizer.nextToken() != StreamTokenizer.TT_EOF) {
            String next = tokenizer.sval;

            // Escaped quotes are restored only after tokenizing, so "it_SINGLE_QUOTE_s" becomes
            // "it's" without starting a quoted token.
            if (next != null) {
                next = next.replace(SINGLE_QUOTE_ESCAPE, "\'");
            }

            // Null entries from ordinary-character tokens are kept in the list.
            result.add(next);
        }

        return result;
    }

    /**
     * Main entry point.
     *
     * @param params The command arguments
     */
    public static void main(String[] params) {
        try {
            disableUnwantedLogging();

            StringBuilder builder = new StringBuilder();
            // The arguments are rejoined with spaces and split again, so an argument that contains
            // spaces becomes several tokens unless it is wrapped in single quotes.
            for(String str : params) {
                builder.append(str).append(" ");
            }

            Writer out = new OutputStreamWriter(System.out);
            Writer err = new OutputStreamWriter(System.err);
            com.sun.vda.cli.framework.Command cmd = com.sun.vda.cli.framework.Command.getCommand (
                COMMAND, MAPPING_FILE, COMMAND_FILE,
                new XmlFileResolver(PACKAGE_DIR));
            Message msg = new Message(CLI_BUNDLE);
            Message frameworkMsg = new Message(FRAMEWORK_BUNDLE);
            String version = msg.get("versionText")+"\n";
            Object obj = cmd.match(split(builder.toString()), frameworkMsg,
                version, out, err);
            if (obj != null) {
                if (obj instanceof CommandObject) {
                    ((CommandObject)obj).printUsage(frameworkMsg, out);
                } else if (obj instanceof SubCommand) {
                    SubCommand subCommand = (SubCommand)obj;
                    // main has no MBean server, so a valid subcommand is never run; it only prints
                    // the agent error, and nothing more is written here for a parse error.
                    if (!subCommand.hasParseError()) {
                        err.write(msg.get("cacao_agent_error")+"\n");
                    }
                }
            }
            // Any exception in main is swallowed, so the process writes nothing further and ends
            // normally.
            out.flush();
            err.flush();
        } catch(Exception e) {}
    }
    
    /**
     * Marker in command text that split turns back into a literal single quote.
     */
    private static final String SINGLE_QUOTE_ESCAPE = "_SINGLE_QUOTE_";

    private static void disableUnwantedLogging() {
        Logger.getLogger(EXOLAB_PKG).setLevel(Level.OFF);
        Logger.getLogger(CASTOR_PKG).setLevel(Level.OFF);
    }
}
