/*
 * Runs one command line on a Windows host through the WinRS remote shell of a WSManConnection and
 * collects its output lines and exit code. Callers set the environment, working directory and
 * timeout before calling execute. Each execute sends Create, Command, repeated Receive and Signal
 * messages, and deletes any shell it found. The message bodies are rsp-namespace DOM documents
 * built by the create*Body methods, and replies are read with one XPath object bound to the
 * Aliases namespaces. Standard output of the last run is kept for getStdout and replaced by each
 * new run.
 */
package com.sun.vda.service.hyperv.wsman;

import com.sun.vda.service.api.ServiceException;
import com.sun.ws.management.Management;
import com.sun.ws.management.client.Resource;
import com.sun.ws.management.client.ResourceFactory;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A command line run on a Windows host through the WS-Management remote shell (WinRS, the
 * Aliases.RSP namespace): a shell is created with the environment and working directory, the
 * command runs in it, its output and exit code are received, then the command is signalled to
 * end and the shell is deleted. Each execute runs the command once more in a new shell.
 *
 * The shell joins the command and the arguments with blanks into one cmd.exe command line, so
 * each argument is quoted by quote().
 */
public class WindowsCommand {

    /**
     * This resource URI of the cmd shell is the target of every Create, Command, Receive, Signal
     * and Delete message.
     */
    private static final String SHELL_URI = Aliases.RSP + "/cmd";
    private static final String TRANSFER = "http://schemas.xmlsoap.org/ws/2004/09/transfer";

    private WSManConnection mConnection;
    private String mCommand;
    private List<String> mArguments;
    /**
     * Insertion order is kept, so variables appear in the shell body in the order setEnv was
     * called. Setting a name again replaces its value in place.
     */
    private Map<String, String> mEnvironment = new LinkedHashMap<String, String>();
    private String mWorkingDirectory;

    /**
     * Seconds the command may take, 60 unless set.
     */
    private int mTimeout = 60;

    private List<String> mStdout = new ArrayList<String>();
    private List<String> mStderr = new ArrayList<String>();
    private XPath mXpath;
    private Logger mLogger = Logger.getLogger(WindowsCommand.class.getName());

    public WindowsCommand(WSManConnection conn, String command, String... args) {
        mConnection = conn;
        mCommand = command;
        mArguments = Arrays.asList(args);
        mXpath = XPathFactory.newInstance().newXPath();
        // The namespace context lets the w: and rsp: prefixes used in the XPath expressions below
        // resolve.
        mXpath.setNamespaceContext(Aliases.getNamespaceContext(""));
    }

    /**
     * Sets an environment variable of the shell the command runs in.
     */
    public void setEnv(String name, String value) {
        mEnvironment.put(name, value);
    }

    /**
     * @param timeout seconds the command may take
     */
    public void setTimeout(int timeout) {
        mTimeout = timeout;
    }

    public void setWorkingDirectory(String workingDirectory) {
        mWorkingDirectory = workingDirectory;
    }

    /**
     * @return the lines the last execute wrote to standard output
     */
    public List<String> getStdout() {
        return mStdout;
    }

    /**
     * Quoting of one argument for the cmd.exe command line: an argument with a blank or a double
     * quote is one value and is put in double quotes, each quote in it doubled. An argument that
     * holds a cmd.exe operator (& | < >) or an option with "=" (sc's "start= auto") is a piece of
     * command line that the caller has put together and escaped itself, and is passed as it is,
     * like any argument without blanks and quotes. An empty argument is "".
     */
    static String quote(String argument) {
        if (argument.length() == 0) {
            return "\"\"";
        }
        // Examples: abc stays abc; a b becomes "a b"; say "hi" becomes "say ""hi"""; a"b becomes
        // "a""b". An argument such as start= auto or a&b is returned unchanged even with blanks,
        // because the operator test overrides the blank test.
        if (!argument.matches("(?s).*[\\s\"].*") || argument.matches("(?s).*[&|<>=].*")) {
            return argument;
        }
        return "\"" + argument.replace("\"", "\"\"") + "\"";
    }

    /**
     * Runs the command and waits for it to end.
     *
     * @return the exit code of the command
     * @throws ServiceException when the shell cannot run it, or it does not end in time
     */
    public int execute() throws ServiceException {
        // The seconds are converted to milliseconds once. The same value is the client timeout of
        // each find and the length of the receive deadline.
        long timeout = mTimeout * 1000L;
        Resource shell = null;
        try {
            // The first find, without selectors, gives the shell class resource that Create is
            // invoked on. Its reply holds the ShellId selector of the new shell.
            Resource factory = ResourceFactory.find(mConnection.getURI(), SHELL_URI, timeout, null)[0];
            Document created = factory.invoke(TRANSFER + "/Create", createShellBody()).getDocument();

            Map<String, String> selectors = new HashMap<String, String>();
            selectors.put("ShellId", mXpath.evaluate("//w:Selector[@Name='ShellId']", created));
            // The second find, with the ShellId selector, addresses the created shell itself, and
            // all further messages go to it.
            Resource[] shells = ResourceFactory.find(mConnection.getURI(), SHELL_URI, timeout, selectors);
            if (shells.length == 0) {
                throw new ServiceException("Remote shell not available for " + this);
            }
            shell = shells[0];

            Document started = shell.invoke(Aliases.RSP + "/Command", createCommandBody()).getDocument();
            String commandId = mXpath.evaluate("//rsp:CommandId", started);
            int exitCode = receive(shell, commandId, System.currentTimeMillis() + timeout);
            // The command is signalled to terminate even though it is already done, and then the
            // finally block deletes the shell.
            shell.invoke(Aliases.RSP + "/Signal", createSignalBody(commandId));
            return exitCode;
        } catch (ServiceException e) {
            // A ServiceException passes through unchanged; any other exception is wrapped together
            // with the command line.
            throw e;
        } catch (Exception e) {
            throw new ServiceException("Error running " + this + ": " + e.getMessage(), e);
        } finally {
            // Delete is attempted whenever the shell was found, also after a failure or a
            // time-out. A failed delete is only logged, so it never replaces the exit code or the
            // original exception.
            if (shell != null) {
                try {
                    shell.invoke(TRANSFER + "/Delete", null);
                } catch (Exception e) {
                    mLogger.finest("Error deleting the remote shell of " + this + ": " + e.getMessage());
                }
            }
        }
    }

    /**
     * Receives the output until the command is done. The streams are read as UTF-8 text.
     */
    private int receive(Resource shell, String commandId, long end) throws Exception {
        ByteArrayOutputStream stdout = new ByteArrayOutputStream();
        ByteArrayOutputStream stderr = new ByteArrayOutputStream();
        while (true) {
            // Each Receive returns the next pieces of output. A reply may hold several Base64
            // stream elements, and every stream not named stderr goes to stdout.
            Document reply = shell.invoke(Aliases.RSP + "/Receive", createReceiveBody(commandId)).getDocument();
            NodeList streams = (NodeList) mXpath.evaluate("//rsp:Stream", reply, XPathConstants.NODESET);
            for (int i = 0; i < streams.getLength(); i++) {
                Element stream = (Element) streams.item(i);
                // The MIME decoder accepts line breaks inside the Base64 text.
                byte[] data = Base64.getMimeDecoder().decode(stream.getTextContent());
                (stream.getAttribute("Name").equals("stderr") ? stderr : stdout).write(data);
            }
            // Bytes are collected until the reported state ends in /Done, and only then decoded as
            // UTF-8. A multi-byte character split across two replies is therefore still read
            // whole.
            if (mXpath.evaluate("//rsp:CommandState/@State", reply).endsWith("/Done")) {
                mStdout = getLines(stdout);
                mStderr = getLines(stderr);
                if (!mStderr.isEmpty()) {
                    mLogger.finest("Error output of " + this + ": " + mStderr);
                }
                return Integer.parseInt(mXpath.evaluate("//rsp:CommandState/rsp:ExitCode", reply).trim());
            }
            // The deadline is checked only after a reply that is not done, so the wait can run
            // past it by the length of one Receive call. The command is signalled before the error
            // is thrown.
            if (System.currentTimeMillis() > end) {
                shell.invoke(Aliases.RSP + "/Signal", createSignalBody(commandId));
                throw new ServiceException("Timed out running " + this);
            }
        }
    }

    private static List<String> getLines(ByteArrayOutputStream stream) {
        String text = new String(stream.toByteArray(), StandardCharsets.UTF_8);
        // Splits at LF or CRLF. Empty output gives no lines instead of one empty line, and split
        // drops trailing empty strings, so "a\r\nb\r\n" gives [a, b].
        return text.length() == 0 ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(text.split("\r?\n")));
    }

    /**
     * <rsp:Shell> <rsp:WorkingDirectory>c:\</rsp:WorkingDirectory> <rsp:Environment>
     * <rsp:Variable Name="DISK_TO_RW">3</rsp:Variable> </rsp:Environment>
     * <rsp:InputStreams>stdin</rsp:InputStreams> <rsp:OutputStreams>stdout stderr</rsp:OutputStreams>
     * </rsp:Shell>
     */
    private Document createShellBody() {
        Document doc = Management.newDocument();
        Element shell = addElement(doc, doc, "Shell", null);
        // WorkingDirectory and Environment are only added when set.
        if (mWorkingDirectory != null) {
            addElement(doc, shell, "WorkingDirectory", mWorkingDirectory);
        }
        if (!mEnvironment.isEmpty()) {
            Element environment = addElement(doc, shell, "Environment", null);
            for (String name : mEnvironment.keySet()) {
                addElement(doc, environment, "Variable", mEnvironment.get(name)).setAttribute("Name", name);
            }
        }
        addElement(doc, shell, "InputStreams", "stdin");
        addElement(doc, shell, "OutputStreams", "stdout stderr");
        return doc;
    }

    /**
     * <rsp:CommandLine> <rsp:Command>iscsicli</rsp:Command> <rsp:Arguments>NodeName</rsp:Arguments>
     * ... </rsp:CommandLine>
     */
    private Document createCommandBody() {
        Document doc = Management.newDocument();
        Element line = addElement(doc, doc, "CommandLine", null);
        // The command and each argument are quoted exactly as toString does, so the logged command
        // line matches what the shell runs.
        addElement(doc, line, "Command", quote(mCommand));
        for (String argument : mArguments) {
            addElement(doc, line, "Arguments", quote(argument));
        }
        return doc;
    }

    private Document createReceiveBody(String commandId) {
        Document doc = Management.newDocument();
        Element receive = addElement(doc, doc, "Receive", null);
        // The CommandId attribute ties the Receive to the running command of this shell.
        addElement(doc, receive, "DesiredStream", "stdout stderr").setAttribute("CommandId", commandId);
        return doc;
    }

    private Document createSignalBody(String commandId) {
        Document doc = Management.newDocument();
        Element signal = addElement(doc, doc, "Signal", null);
        signal.setAttribute("CommandId", commandId);
        addElement(doc, signal, "Code", Aliases.RSP + "/signal/terminate");
        return doc;
    }

    private static Element addElement(Document doc, Node parent, String name, String text) {
        // Every element is created in the Aliases.RSP namespace with the rsp prefix.
        Element element = doc.createElementNS(Aliases.RSP, "rsp:" + name);
        if (text != null) {
            element.setTextContent(text);
        }
        parent.appendChild(element);
        return element;
    }

    /**
     * @return the command line as the shell runs it
     */
    @Override
    public String toString() {
        StringBuilder line = new StringBuilder(quote(mCommand));
        for (String argument : mArguments) {
            line.append(' ').append(quote(argument));
        }
        return line.toString();
    }
}
