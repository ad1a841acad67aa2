/*
 * Stand-in for the WS-Management client library (com.sun.ws.management), which no package
 * registry serves, and for the Windows host behind its remote shell (not rebuilt): a plain
 * interpreter of the command lines the project runs through WinRS, on the in-memory host of
 * HostModel. It knows the cmd.exe parts they use (if [not] exist, && and & chains, >> and >
 * redirection, ^ escapes, %VARIABLE% expansion, echo, echo., dir /B, mkdir, del) and the tools
 * they call (wmic datafile, sc config, net start, iscsicli, diskpart /s, qwinsta, logoff,
 * tsdiscon), with the output layouts of the real tools.
 */
package com.sun.ws.management.client;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class CommandInterpreter {

    private static final String CRLF = "\r\n";
    private static final String OK = "The operation completed successfully." + CRLF;

    /**
     * Exit code and the output streams of one command.
     */
    static final class Output {
        int mExitCode;
        final StringBuilder mStdout = new StringBuilder();
        final StringBuilder mStderr = new StringBuilder();
    }

    private final HostModel mHost;
    private final Map<String, String> mEnvironment;
    private final String mWorkingDirectory;
    private Output mOutput;
    private StringBuilder mOut;

    CommandInterpreter(HostModel host, Map<String, String> environment, String workingDirectory) {
        mHost = host;
        mEnvironment = environment;
        mWorkingDirectory = workingDirectory;
    }

    Output run(String commandLine) {
        mOutput = new Output();
        mOut = mOutput.mStdout;
        mOutput.mExitCode = line(expand(commandLine));
        return mOutput;
    }

    /**
     * Replaces %NAME% by the variable's value; undefined variables stay as written, as on the
     * cmd.exe command line.
     */
    private String expand(String s) {
        Matcher m = Pattern.compile("%([^%\\s]+)%").matcher(s);
        StringBuffer b = new StringBuffer();
        while (m.find()) {
            String value = mEnvironment.get(m.group(1).toUpperCase());
            m.appendReplacement(b, Matcher.quoteReplacement(value != null ? value : m.group()));
        }
        m.appendTail(b);
        return b.toString();
    }

    private int line(String s) {
        s = s.trim();
        if (s.length() == 0) {
            return 0;
        }
        int end = tokenEnd(s, 0);
        // Only the "if [not] exist" form is parsed here. cmd.exe's string comparison, errorlevel
        // and defined conditions, and its else clause, give a syntax error in this interpreter.
        if (s.substring(0, end).equalsIgnoreCase("if")) {
            // The command of an "if" runs to the end of the line, chained commands included.
            int i = skip(s, end);
            end = tokenEnd(s, i);
            boolean not = s.substring(i, end).equalsIgnoreCase("not");
            if (not) {
                i = skip(s, end);
                end = tokenEnd(s, i);
            }
            if (!s.substring(i, end).equalsIgnoreCase("exist")) {
                return error("The syntax of the command is incorrect.", 1);
            }
            i = skip(s, end);
            end = tokenEnd(s, i);
            boolean exists = exists(resolve(unquote(s.substring(i, end))));
            return exists != not ? line(s.substring(end)) : 0;
        }
        // Only & and && split a line here. cmd.exe's || and | operators and parenthesized groups
        // are not recognized, so they reach the command as ordinary text.
        int split = operator(s, '&');
        if (split < 0) {
            return simple(s);
        }
        boolean and = s.startsWith("&&", split);
        int code = simple(s.substring(0, split));
        if (and && code != 0) {
            return code;
        }
        return line(s.substring(split + (and ? 2 : 1)));
    }

    /**
     * One command with an optional output redirection to a file.
     */
    private int simple(String s) {
        // Only one redirection of standard output is handled here, unlike cmd.exe, which also
        // takes 2>, 2>&1 and < input. In a form like "2>file" the digit stays among the command's
        // words, and standard output, not error, goes to the file.
        int redirect = operator(s, '>');
        if (redirect < 0) {
            return command(s);
        }
        boolean append = s.startsWith(">>", redirect);
        String rest = s.substring(redirect + (append ? 2 : 1)).trim();
        int end = tokenEnd(rest, 0);
        String path = resolve(unquote(rest.substring(0, end)));
        mOut = new StringBuilder();
        // Words after the file name still belong to the command
        int code = command(s.substring(0, redirect) + rest.substring(end));
        String text = mOut.toString();
        mOut = mOutput.mStdout;
        HostModel.FsEntry file = mHost.mFiles.get(path.toLowerCase());
        if (!isDirectory(parent(path)) || (file != null && file.mDirectory)) {
            return error("The system cannot find the path specified.", 1);
        }
        if (readOnly(path)) {
            return error("Access is denied.", 1);
        }
        if (file == null) {
            file = mHost.addFile(path, false);
        }
        if (!append) {
            file.mContent.setLength(0);
        }
        file.mContent.append(text);
        return code;
    }

    private int command(String s) {
        String text = s.replaceAll("^\\s+", "");
        String lower = text.toLowerCase();
        if (lower.startsWith("echo.")) {
            print(unescape(text.substring(5)));
            return 0;
        }
        if (lower.equals("echo") || lower.startsWith("echo ")) {
            String message = text.length() > 5 ? text.substring(5) : "";
            print(message.trim().length() == 0 ? "ECHO is on." : unescape(message));
            return 0;
        }
        List<String> args = words(text);
        if (args.isEmpty()) {
            return 0;
        }
        String name = args.get(0).toLowerCase();
        if (name.equals("dir")) {
            return dir(args);
        } else if (name.equals("mkdir") || name.equals("md")) {
            return mkdir(args);
        } else if (name.equals("del")) {
            return del(args);
        } else if (name.equals("wmic")) {
            return wmic(args);
        } else if (name.equals("sc")) {
            return sc(args);
        } else if (name.equals("net")) {
            return net(args);
        } else if (name.equals("iscsicli")) {
            return iscsicli(args);
        } else if (name.equals("diskpart")) {
            return diskpart(args);
        } else if (name.equals("qwinsta")) {
            return qwinsta();
        } else if (name.equals("logoff") || name.equals("tsdiscon")) {
            return session(name, args);
        }
        return error("'" + args.get(0) + "' is not recognized as an internal or external command," + CRLF
                     + "operable program or batch file.", 9009);
    }

    private void print(String line) {
        mOut.append(line).append(CRLF);
    }

    private int error(String message, int code) {
        mOutput.mStderr.append(message).append(CRLF);
        return code;
    }

    private static int skip(String s, int i) {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
            i++;
        }
        return i;
    }

    /**
     * End of the word starting at i: the next blank outside double quotes.
     */
    private static int tokenEnd(String s, int i) {
        boolean quoted = false;
        for (; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"') {
                quoted = !quoted;
            } else if (!quoted && Character.isWhitespace(c)) {
                break;
            }
        }
        return i;
    }

    /**
     * Index of the first operator character outside quotes and not escaped with ^, or -1.
     */
    private static int operator(String s, char op) {
        boolean quoted = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '^' && !quoted) {
                i++;
            } else if (c == '"') {
                quoted = !quoted;
            } else if (c == op && !quoted) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Resolves ^ escapes outside double quotes; inside quotes ^ is kept.
     */
    private static String unescape(String s) {
        StringBuilder b = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < s.length(); i++) {
            quoted ^= s.charAt(i) == '"';
            if (s.charAt(i) == '^' && !quoted && i + 1 < s.length()) {
                i++;
            }
            b.append(s.charAt(i));
        }
        return b.toString();
    }

    private static String unquote(String s) {
        return words(s).isEmpty() ? "" : words(s).get(0);
    }

    /**
     * The words of a command as a program gets them: split at blanks outside quotes, the quotes
     * removed ("" inside quotes gives one quote) and ^ escapes resolved outside quotes.
     */
    private static List<String> words(String s) {
        List<String> words = new ArrayList<String>();
        StringBuilder word = null;
        boolean quoted = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!quoted && Character.isWhitespace(c)) {
                if (word != null) {
                    words.add(word.toString());
                    word = null;
                }
                continue;
            }
            if (word == null) {
                word = new StringBuilder();
            }
            if (c == '"') {
                if (quoted && i + 1 < s.length() && s.charAt(i + 1) == '"') {
                    word.append('"');
                    i++;
                } else {
                    quoted = !quoted;
                }
            } else if (c == '^' && !quoted && i + 1 < s.length()) {
                word.append(s.charAt(++i));
            } else {
                word.append(c);
            }
        }
        if (word != null) {
            words.add(word.toString());
        }
        return words;
    }

    /**
     * Backslashes for slashes, no doubled or trailing backslashes (a UNC path keeps its leading
     * two), so "c:\" is "c:" and "\\srv\isos\" is "\\srv\isos".
     */
    static String normalize(String path) {
        String p = path.replace('/', '\\');
        String head = p.startsWith("\\\\") ? "\\\\" : "";
        p = p.substring(head.length()).replaceAll("\\\\+", "\\\\");
        while (p.endsWith("\\")) {
            p = p.substring(0, p.length() - 1);
        }
        return head + p;
    }

    private String resolve(String path) {
        boolean absolute = path.startsWith("\\\\") || path.matches("(?s)[a-zA-Z]:.*");
        String wd = mWorkingDirectory != null ? mWorkingDirectory : "C:\\Users\\" + mHost.setting("user", "");
        return normalize(absolute ? path : wd + "\\" + path);
    }

    private static String parent(String path) {
        int i = path.lastIndexOf('\\');
        return i <= 1 ? path : path.substring(0, i);
    }

    private boolean exists(String path) {
        return mHost.mFiles.containsKey(path.toLowerCase()) || isDirectory(path);
    }

    private boolean isDirectory(String path) {
        String lower = path.toLowerCase();
        HostModel.FsEntry entry = mHost.mFiles.get(lower);
        if (entry != null) {
            return entry.mDirectory;
        }
        if (lower.equals("c:") || disk(lower) != null && lower.length() == 2) {
            return true;
        }
        for (String key : mHost.mFiles.keySet()) {
            if (key.startsWith(lower + "\\")) {
                return true;
            }
        }
        return false;
    }

    /**
     * The online disk whose drive letter the path is on, or null.
     */
    private HostModel.Disk disk(String path) {
        for (HostModel.Disk d : mHost.mDisks) {
            if (d.mLetter != null && path.toLowerCase().startsWith(d.mLetter.toLowerCase())) {
                return d;
            }
        }
        return null;
    }

    private boolean readOnly(String path) {
        HostModel.Disk d = disk(path);
        return d != null && d.mReadOnly;
    }

    /**
     * Every switch is ignored here, and names are always printed bare as with /B. cmd.exe's dir
     * without /B prints a volume header, dates and sizes.
     */
    private int dir(List<String> args) {
        String path = mWorkingDirectory;
        for (String a : args.subList(1, args.size())) {
            if (!a.startsWith("/")) {
                path = a;
            }
        }
        path = resolve(path);
        String folder = path;
        Pattern pattern = null;
        String last = path.substring(path.lastIndexOf('\\') + 1);
        if (last.contains("*") || last.contains("?")) {
            folder = parent(path);
            pattern = Pattern.compile(Pattern.quote(last).replace("*", "\\E.*\\Q").replace("?", "\\E.\\Q"),
                                      Pattern.CASE_INSENSITIVE);
        } else if (exists(path) && !isDirectory(path)) {
            print(last);
            return 0;
        }
        if (!isDirectory(folder)) {
            return error(folder.startsWith("\\\\") ? "The network path was not found."
                         : "The system cannot find the file specified.", 1);
        }
        Set<String> names = new LinkedHashSet<String>();
        for (HostModel.FsEntry e : mHost.mFiles.values()) {
            if (e.mPath.toLowerCase().startsWith(folder.toLowerCase() + "\\")) {
                String name = e.mPath.substring(folder.length() + 1).split("\\\\")[0];
                if (pattern == null || pattern.matcher(name).matches()) {
                    names.add(name);
                }
            }
        }
        if (names.isEmpty()) {
            return error("File Not Found", 1);
        }
        for (String name : names) {
            print(name);
        }
        return 0;
    }

    /**
     * Only the first argument is used here, whereas cmd.exe's mkdir creates every directory named
     * on the line.
     */
    private int mkdir(List<String> args) {
        String path = resolve(args.size() > 1 ? args.get(1) : "");
        if (exists(path)) {
            return error("A subdirectory or file " + args.get(1) + " already exists.", 1);
        }
        if (!path.toLowerCase().startsWith("c:") && !path.startsWith("\\\\") && disk(path) == null) {
            return error("The system cannot find the path specified.", 1);
        }
        if (readOnly(path)) {
            return error("Access is denied.", 1);
        }
        for (String p = path; !isDirectory(p); p = parent(p)) {
            mHost.addFile(p, true);
        }
        return 0;
    }

    /**
     * Only one exact file path is deleted here. cmd.exe's del also takes several names and
     * wildcards, and given a directory it deletes the files inside after asking.
     */
    private int del(List<String> args) {
        String path = resolve(args.size() > 1 ? args.get(1) : "");
        HostModel.FsEntry entry = mHost.mFiles.get(path.toLowerCase());
        if (entry == null || entry.mDirectory) {
            return error("Could Not Find " + path, 1);
        }
        if (readOnly(path)) {
            return error("Access is denied.", 1);
        }
        mHost.mFiles.remove(path.toLowerCase());
        return 0;
    }

    /**
     * wmic datafile where name='<path with doubled backslashes>' get <property>
     */
    private int wmic(List<String> args) {
        Matcher name = Pattern.compile("(?i)name='(.*)'").matcher(args.size() > 3 ? args.get(3) : "");
        if (args.size() != 6 || !args.get(1).equalsIgnoreCase("datafile") || !name.matches()
            || !args.get(4).equalsIgnoreCase("get")) {
            return error("Invalid query", 44210);
        }
        HostModel.FsEntry file = mHost.mFiles.get(normalize(name.group(1).replace("\\\\", "\\")).toLowerCase());
        if (file == null || file.mDirectory || !args.get(5).equalsIgnoreCase("version")) {
            return error("No Instance(s) Available.", 0);
        }
        String version = file.mVersion != null ? file.mVersion : "";
        int width = Math.max(version.length(), 7) + 2;
        print(String.format("%-" + width + "s", "Version"));
        print(String.format("%-" + width + "s", version));
        print("");
        return 0;
    }

    private WmiObject service(String name) {
        for (WmiObject s : mHost.stored(HostModel.CIMV2 + "Win32_Service")) {
            if (s.get("Name").equalsIgnoreCase(name)) {
                return s;
            }
        }
        return null;
    }

    /**
     * sc config <service> start= <auto|demand|disabled>
     */
    private int sc(List<String> args) {
        // Only "start=" with auto, demand or disabled is accepted here, and anything else prints
        // the usage text. The real sc config also takes boot, system and delayed-auto, other
        // options, and a leading \\server.
        if (args.size() != 5 || !args.get(1).equalsIgnoreCase("config") || !args.get(3).equalsIgnoreCase("start=")
            || !args.get(4).matches("(?i)auto|demand|disabled")) {
            print("DESCRIPTION:");
            print("        Modifies a service entry in the registry and Service Database.");
            print("USAGE:");
            print("        sc <server> config [service name] <option1> <option2>...");
            return 1639;
        }
        WmiObject service = service(args.get(2));
        if (service == null) {
            print("[SC] OpenService FAILED 1060:");
            print("");
            print("The specified service does not exist as an installed service.");
            return 1060;
        }
        String mode = args.get(4).toLowerCase();
        service.set("StartMode", mode.equals("auto") ? "Auto" : mode.equals("demand") ? "Manual" : "Disabled");
        print("[SC] ChangeServiceConfig SUCCESS");
        return 0;
    }

    /**
     * net start <service>; 2 is the exit code of every failure.
     */
    private int net(List<String> args) {
        // Without a service name, the real net start lists the started services; this stub reports
        // an invalid service name instead.
        WmiObject service = args.size() == 3 && args.get(1).equalsIgnoreCase("start") ? service(args.get(2)) : null;
        if (service == null) {
            return error("The service name is invalid." + CRLF + CRLF
                         + "More help is available by typing NET HELPMSG 2185.", 2);
        }
        if (service.get("State").equals("Running")) {
            return error("The requested service has already been started." + CRLF + CRLF
                         + "More help is available by typing NET HELPMSG 2182.", 2);
        }
        if (service.get("StartMode").equals("Disabled")) {
            return error("System error 1058 has occurred.", 2);
        }
        service.set("State", "Running");
        print("The " + service.get("Name") + " service is starting.");
        print("The " + service.get("Name") + " service was started successfully.");
        return 0;
    }

    private int iscsicli(List<String> args) {
        print("Microsoft iSCSI Initiator Version 6.1 Build 7601");
        print("");
        if (!"Running".equals(service("MSiSCSI").get("State"))) {
            return error("Error: 0x80070426: The service has not been started.", 1062);
        }
        String verb = args.size() > 1 ? args.get(1) : "";
        if (verb.equalsIgnoreCase("NodeName") && args.size() == 3) {
            mHost.mRegistry.put("software\\microsoft\\windows nt\\currentversion\\iscsi\\discovery\\defaultinitiatorname",
                                args.get(2));
        } else if (verb.equalsIgnoreCase("AddTarget") && args.size() >= 6) {
            // Only the target name is recorded here. The portal address and the other AddTarget
            // parameters are ignored, unlike the real iscsicli, which uses them.
            mHost.mTargets.put(args.get(2).toLowerCase(), args.get(2));
        } else if (verb.equalsIgnoreCase("LoginTarget") && args.size() >= 6) {
            if (!mHost.mTargets.containsKey(args.get(2).toLowerCase())) {
                return error("The target name is not found or is marked as hidden from login.", 1);
            }
            int n = mHost.next();
            int targetId = 0;
            for (HostModel.IscsiSession s : mHost.mSessions) {
                targetId = Math.max(targetId, s.mTargetId + 1);
            }
            HostModel.IscsiSession session = new HostModel.IscsiSession(
                String.format("fffffa80%08x-4000013700%06x", n, n), args.get(2), targetId);
            mHost.mSessions.add(session);
            for (String lun : mHost.list("iscsi.luns")) {
                int number = 1;
                for (HostModel.Disk d : mHost.mDisks) {
                    number = Math.max(number, d.mNumber + 1);
                }
                HostModel.Disk disk = new HostModel.Disk(number, Integer.parseInt(lun), session);
                disk.mOfflineFiles.put("windows", new HostModel.FsEntry("Windows", true));
                mHost.mDisks.add(disk);
                online(disk);
            }
            print("Session Id is 0x" + session.mId);
            print("Connection Id is 0x" + session.mId.replace("-40000137", "-1"));
        } else if (verb.equalsIgnoreCase("LogoutTarget") && args.size() == 3) {
            HostModel.IscsiSession session = null;
            for (HostModel.IscsiSession s : mHost.mSessions) {
                if (s.mId.equalsIgnoreCase(args.get(2))) {
                    session = s;
                }
            }
            if (session == null) {
                return error("The session id is invalid.", 1);
            }
            logout(session);
        } else if (verb.equalsIgnoreCase("RemoveTarget") && args.size() == 3) {
            if (mHost.mTargets.remove(args.get(2).toLowerCase()) == null) {
                return error("The target name is not found or is marked as hidden from login.", 1);
            }
            for (HostModel.IscsiSession s : new ArrayList<HostModel.IscsiSession>(mHost.mSessions)) {
                if (s.mIqn.equalsIgnoreCase(args.get(2))) {
                    logout(s);
                }
            }
        } else if (verb.equalsIgnoreCase("ReportTargetMappings")) {
            print(mHost.mSessions.isEmpty() ? "No Mappings" : "Total of " + mHost.mSessions.size() + " mappings returned");
            for (HostModel.IscsiSession s : mHost.mSessions) {
                print("    Session Id             : " + s.mId);
                print("    Target Name            : " + s.mIqn);
                print("    Initiator              : Root\\ISCSIPRT\\0000_0");
                print("    Initiator Scsi Device  : \\\\.\\Scsi" + mHost.setting("iscsi.scsiport", "3") + ":");
                print("    Initiator Bus          : 0");
                print("    Initiator Target Id    : " + s.mTargetId);
                for (HostModel.Disk d : mHost.mDisks) {
                    if (d.mSession == s) {
                        print("        Target Lun: " + (d.mLun == 0 ? "0x0" : String.format("0x%x00", d.mLun))
                              + " <--> OS Lun: 0x" + Integer.toHexString(d.mLun));
                    }
                }
            }
        } else {
            return error("Usage: iscsicli [command] [parameters]", 87);
        }
        mOut.append(OK);
        return 0;
    }

    private void logout(HostModel.IscsiSession session) {
        for (Iterator<HostModel.Disk> it = mHost.mDisks.iterator(); it.hasNext();) {
            HostModel.Disk d = it.next();
            if (d.mSession == session) {
                offline(d);
                it.remove();
            }
        }
        mHost.mSessions.remove(session);
    }

    /**
     * Brings a disk online at the first free drive letter from E:, with the files it holds.
     */
    private void online(HostModel.Disk disk) {
        if (disk.mLetter != null) {
            return;
        }
        for (char letter = 'E'; letter <= 'Z'; letter++) {
            if (disk(letter + ":") == null) {
                disk.mLetter = letter + ":";
                break;
            }
        }
        for (HostModel.FsEntry e : disk.mOfflineFiles.values()) {
            HostModel.FsEntry entry = mHost.addFile(disk.mLetter + "\\" + e.mPath, e.mDirectory);
            entry.mContent.append(e.mContent);
        }
        disk.mOfflineFiles.clear();
    }

    private void offline(HostModel.Disk disk) {
        if (disk.mLetter == null) {
            return;
        }
        String prefix = disk.mLetter.toLowerCase() + "\\";
        for (Iterator<HostModel.FsEntry> it = mHost.mFiles.values().iterator(); it.hasNext();) {
            HostModel.FsEntry e = it.next();
            if (e.mPath.toLowerCase().startsWith(prefix)) {
                HostModel.FsEntry kept = new HostModel.FsEntry(e.mPath.substring(prefix.length()), e.mDirectory);
                kept.mContent.append(e.mContent);
                disk.mOfflineFiles.put(kept.mPath.toLowerCase(), kept);
                it.remove();
            }
        }
        disk.mLetter = null;
    }

    /**
     * diskpart /s <script>: runs the script's select disk, online disk, offline disk, attributes
     * disk clear readonly, rescan and exit lines, with %VARIABLE% expanded, and stops at the first
     * error.
     */
    private int diskpart(List<String> args) {
        // Only a handful of script commands are known here, and any other diskpart command, such
        // as list disk, ends the script with error 87. The real diskpart accepts them.
        print("Microsoft DiskPart version 6.1.7601");
        print("");
        if (args.size() != 3 || !args.get(1).equalsIgnoreCase("/s")) {
            return error("The arguments specified for this command are not valid.", 87);
        }
        HostModel.FsEntry script = mHost.mFiles.get(resolve(args.get(2)).toLowerCase());
        if (script == null || script.mDirectory) {
            return error("The system cannot find the file specified.", 2);
        }
        HostModel.Disk selected = null;
        for (String raw : script.mContent.toString().split("\r?\n")) {
            List<String> w = words(expand(raw).toLowerCase());
            String command = String.join(" ", w);
            if (w.isEmpty()) {
                continue;
            } else if (command.equals("exit")) {
                break;
            } else if (w.size() == 3 && command.startsWith("select disk ")) {
                selected = null;
                for (HostModel.Disk d : mHost.mDisks) {
                    if (String.valueOf(d.mNumber).equals(w.get(2))) {
                        selected = d;
                    }
                }
                if (selected == null) {
                    return error("The disk you specified is not valid.", 2);
                }
                print("Disk " + selected.mNumber + " is now the selected disk.");
            } else if (command.equals("rescan")) {
                print("DiskPart has finished scanning your configuration.");
            } else if (selected == null) {
                return error("There is no disk selected.", 2);
            } else if (command.equals("online disk")) {
                online(selected);
                print("DiskPart successfully onlined the selected disk.");
            } else if (command.equals("offline disk")) {
                offline(selected);
                print("DiskPart successfully offlined the selected disk.");
            } else if (command.equals("attributes disk clear readonly")) {
                selected.mReadOnly = false;
                print("Disk attributes cleared successfully.");
            } else {
                return error("The arguments specified for this command are not valid.", 87);
            }
        }
        return 0;
    }

    /**
     * qwinsta: one fixed-width line per session under a header line.
     */
    private int qwinsta() {
        String format = " %-18s%-22s%5s  %-8s%-12s%s";
        print(String.format(format, "SESSIONNAME", "USERNAME", "ID", "STATE", "TYPE", "DEVICE"));
        for (HostModel.TsSession s : mHost.mTsSessions) {
            print(String.format(format, s.mName, s.mUser, String.valueOf(s.mId), s.mState, s.mType, "").replaceAll("\\s+$", ""));
        }
        return 0;
    }

    /**
     * logoff <id> ends a session, tsdiscon <id> disconnects it.
     */
    private int session(String name, List<String> args) {
        // An id is required here. Given no id, the real logoff and tsdiscon act on the caller's
        // own session, while this stub reports that the session is not found.
        for (Iterator<HostModel.TsSession> it = mHost.mTsSessions.iterator(); it.hasNext();) {
            HostModel.TsSession s = it.next();
            if (args.size() == 2 && String.valueOf(s.mId).equals(args.get(1)) && !s.mState.equals("Listen")) {
                if (name.equals("logoff")) {
                    it.remove();
                } else {
                    s.mState = "Disc";
                    s.mName = "";
                }
                return 0;
            }
        }
        return error("Session " + (args.size() > 1 ? args.get(1) : "") + " not found.", 1);
    }
}
