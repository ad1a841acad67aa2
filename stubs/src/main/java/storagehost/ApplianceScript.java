/*
 * Stand-in for a storage appliance, which is a device and not rebuilt: the appliance command
 * line of the storage host stand-in. It runs the one-line scripts the service sends
 * ("script run('cd /') ; run('shares') ; ... stdout = run('list') ; print(stdout)"): it walks the
 * appliance's contexts (shares, projects, LUNs, file systems, snapshots, the SAN targets,
 * initiators and their groups, the version), creates, changes and destroys what the commands name
 * in the in-memory pools (Pools) and prints the values and lists they ask for.
 */
package storagehost;

import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The appliance scripts. A project of the appliance is a pool of Pools, a LUN a volume.
 */
class ApplianceScript {

    /**
     * Only two statement forms exist: a run call whose result may go to a plain name, and print of
     * a name. The appliance's scripting is JavaScript, but here var declarations, try blocks,
     * loops and other calls end as a syntax error.
     */
    private static final Pattern RUN = Pattern.compile("(?:(\\w+)\\s*=\\s*)?run\\s*\\((.*)\\)", Pattern.DOTALL);
    private static final Pattern PRINT = Pattern.compile("print\\s*\\(\\s*(\\w+)\\s*\\)");
    private static final String IQN_PREFIX = "iqn.1986-03.com.sun:02:";
    private static final String DEFAULT_GROUP = "default";
    private static final Random RANDOM = new Random();

    /** The children of each context that a plain word enters. */
    private static final Map<String, List<String>> NAVIGATION = new HashMap<String, List<String>>();
    static {
        // Only these contexts exist, so any other appliance context, such as status or the
        // services under configuration, is an invalid command here.
        NAVIGATION.put("/", Arrays.asList("shares", "configuration"));
        NAVIGATION.put("/configuration", Arrays.asList("version", "san"));
        NAVIGATION.put("/configuration/san", Arrays.asList("targets", "initiators"));
        NAVIGATION.put("/configuration/san/targets", Arrays.asList("iscsi"));
        NAVIGATION.put("/configuration/san/initiators", Arrays.asList("iscsi"));
        NAVIGATION.put("/configuration/san/targets/iscsi", Arrays.asList("groups"));
        NAVIGATION.put("/configuration/san/initiators/iscsi", Arrays.asList("groups"));
    }

    private final Pools mPools;
    private final String mVersion;
    /** The SAN lists by context path: entry name to its properties. */
    private final Map<String, Map<String, Map<String, String>>> mSan =
        new HashMap<String, Map<String, Map<String, String>>>();
    private int mNextEntry = 0;

    ApplianceScript(Pools pools, String version) {
        mPools = pools;
        mVersion = version;
        for (String side : new String[]{"targets", "initiators"}) {
            mSan.put("/configuration/san/" + side + "/iscsi", new LinkedHashMap<String, Map<String, String>>());
            mSan.put("/configuration/san/" + side + "/iscsi/groups", new LinkedHashMap<String, Map<String, String>>());
        }
    }

    /** Where a script stands: a context path, the share or snapshot selected, what is pending. */
    private class Context {
        String mPath = "/";
        String mProject;
        String mShare;
        String mSnapshot;
        /** What commit creates: "lun", "filesystem", "clone", "entry"; null for a selected object. */
        String mNew;
        Map<String, String> mPending = new LinkedHashMap<String, String>();
    }

    /** Runs the statements after "script"; a failing command ends the script with exit code 1. */
    int run(String script, PrintStream out, PrintStream err) throws IOException {
        Map<String, String> variables = new HashMap<String, String>();
        Context context = new Context();
        synchronized (mPools) {
            try {
                for (String statement : statements(script)) {
                    Matcher run = RUN.matcher(statement);
                    Matcher print = PRINT.matcher(statement);
                    if (statement.isEmpty()) {
                        continue;
                    } else if (run.matches()) {
                        String output = command(context, literal(run.group(2)).trim());
                        if (run.group(1) != null) {
                            variables.put(run.group(1), output);
                        }
                    } else if (print.matches()) {
                        // A name never assigned prints as undefined here, where JavaScript raises
                        // a ReferenceError for it.
                        String text = variables.getOrDefault(print.group(1), "undefined");
                        out.print(text.isEmpty() || text.endsWith("\n") ? text : text + "\n");
                    } else {
                        throw new Shell.Failure(1, "error: syntax error in \"" + statement + "\"");
                    }
                }
            } catch (Shell.Failure e) {
                // A failing command always ends the whole script here with exit code 1, where on
                // the appliance run raises an exception that a try block in the script can catch.
                err.println(e.getMessage().startsWith("error:") ? e.getMessage() : "error: " + e.getMessage());
                return 1;
            }
        }
        return 0;
    }

    /** The statements of a script, split at the semicolons outside quotes. */
    private static List<String> statements(String script) {
        List<String> statements = new ArrayList<String>();
        StringBuilder statement = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < script.length(); i++) {
            char c = script.charAt(i);
            // A backslash inside quotes keeps the next character, so \' does not end the quote.
            // Double quotes are not quotes here, so a semicolon inside them splits the statement,
            // unlike JavaScript.
            if (quoted && c == '\\' && i + 1 < script.length()) {
                statement.append(c).append(script.charAt(++i));
                continue;
            }
            if (c == '\'') {
                quoted = !quoted;
            }
            if (c == ';' && !quoted) {
                statements.add(statement.toString().trim());
                statement = new StringBuilder();
            } else {
                statement.append(c);
            }
        }
        statements.add(statement.toString().trim());
        return statements;
    }

    /** The text of a quoted argument: 'a\'b' is a'b; \\, \n and \r are read too. */
    private static String literal(String argument) {
        String text = argument.trim();
        // Only single-quoted arguments pass, so a double-quoted string, which is valid JavaScript,
        // fails as a bad argument.
        if (text.length() < 2 || text.charAt(0) != '\'' || text.charAt(text.length() - 1) != '\'') {
            throw new Shell.Failure(1, "error: bad argument " + text);
        }
        StringBuilder value = new StringBuilder();
        for (int i = 1; i < text.length() - 1; i++) {
            char c = text.charAt(i);
            if (c == '\\') {
                c = text.charAt(++i);
                // Only \n and \r are decoded, and any other escaped character stands for itself,
                // so \t gives t where JavaScript gives a tab.
                value.append(c == 'n' ? '\n' : c == 'r' ? '\r' : c);
            } else {
                value.append(c);
            }
        }
        return value.toString();
    }

    /** Runs one command in the context and returns its output. */
    private String command(Context context, String command) throws IOException {
        String[] words = command.split("\\s+", 2);
        String verb = words[0];
        String argument = (words.length > 1) ? words[1].trim() : "";
        if (command.equals("cd /")) {
            Context fresh = new Context();
            context.mPath = fresh.mPath;
            context.mProject = context.mShare = context.mSnapshot = context.mNew = null;
            context.mPending.clear();
            return "";
        }
        if (navigate(context, command)) {
            return "";
        }
        switch (verb) {
            case "select":
                select(context, argument);
                return "";
            case "lun":
            case "filesystem":
                requirePath(context, "/shares/project");
                context.mPath = "/shares/project/share";
                context.mShare = argument;
                context.mNew = verb;
                return "";
            case "snapshot":
                requirePath(context, "/shares/project/share/snapshots");
                mPools.snapshot(shareName(context) + "@" + argument);
                return "";
            case "clone":
                requirePath(context, "/shares/project/share/snapshots/snapshot");
                context.mSnapshot = shareName(context) + "@" + context.mSnapshot;
                context.mPath = "/shares/project/share";
                context.mShare = argument;
                context.mNew = "clone";
                return "";
            case "create":
                if (!mSan.containsKey(context.mPath)) {
                    throw new Shell.Failure(1, "invalid command \"create\"");
                }
                context.mNew = "entry";
                context.mPending.clear();
                return "";
            case "set":
                set(context, argument);
                return "";
            case "get":
                return String.format("%24s = %s\n", argument, get(context, argument));
            case "commit":
                commit(context);
                return "";
            case "confirm":
                confirm(context, argument);
                return "";
            case "list":
                return list(context, argument);
            default:
                throw new Shell.Failure(1, "invalid command \"" + command + "\"");
        }
    }

    /** Enters the children named by the words, if each of them is one. */
    private boolean navigate(Context context, String command) {
        String path = context.mPath;
        for (String word : command.split("\\s+")) {
            String key = path.replace("/shares/project/share", "/share").replace("/shares/project", "/project");
            List<String> children = NAVIGATION.get(key);
            if (key.equals("/share") && word.equals("snapshots")) {
                path = path + "/snapshots";
            } else if (children != null && children.contains(word)) {
                path = (path.equals("/") ? "" : path) + "/" + word;
            } else {
                return false;
            }
        }
        context.mPath = path;
        return true;
    }

    private void select(Context context, String name) {
        switch (context.mPath) {
            case "/shares":
                if (mPools.getPool(name) == null) {
                    throw new Shell.Failure(1, "object \"" + name + "\" not found");
                }
                context.mProject = name;
                context.mPath = "/shares/project";
                break;
            case "/shares/project":
                mPools.find(context.mProject + "/" + name);
                context.mShare = name;
                context.mPath = "/shares/project/share";
                break;
            case "/shares/project/share/snapshots":
                mPools.find(shareName(context) + "@" + name);
                context.mSnapshot = name;
                context.mPath = "/shares/project/share/snapshots/snapshot";
                break;
            default:
                throw new Shell.Failure(1, "invalid command \"select\"");
        }
        context.mPending.clear();
    }

    private void set(Context context, String assignment) {
        int eq = assignment.indexOf('=');
        if (eq <= 0 || !(context.mPath.equals("/shares/project/share") || context.mNew != null)) {
            throw new Shell.Failure(1, "invalid command \"set " + assignment + "\"");
        }
        context.mPending.put(assignment.substring(0, eq).trim(), assignment.substring(eq + 1).trim());
    }

    private String get(Context context, String prop) {
        if (context.mPath.equals("/configuration/version") && prop.equals("version")) {
            return mVersion;
        }
        if (context.mPath.equals("/shares/project")) {
            Pools.Pool pool = mPools.getPool(context.mProject);
            switch (prop) {
                case "space_available":
                    return Pools.human(mPools.available(pool));
                case "space_total":
                    return Pools.human(mPools.used(pool));
                case "mountpoint":
                    return pool.mMountpoint;
                default:
                    break;
            }
        }
        if (context.mPath.equals("/shares/project/share")) {
            if (context.mPending.containsKey(prop)) {
                return context.mPending.get(prop);
            }
            Pools.Dataset share = mPools.find(shareName(context));
            if (prop.equals("iqn")) {
                return (share.mIqn == null) ? "" : share.mIqn;
            }
            if (prop.equals("mountpoint")) {
                return mPools.mountpoint(share.mName);
            }
            return share.mProps.getOrDefault(prop, "");
        }
        throw new Shell.Failure(1, "property \"" + prop + "\" not found");
    }

    private void commit(Context context) throws IOException {
        if ("entry".equals(context.mNew)) {
            Map<String, String> entry = new LinkedHashMap<String, String>(context.mPending);
            String name = entry.containsKey("name") ? entry.get("name")
                : (context.mPath.contains("targets") ? "target-" : "initiator-") + String.format("%03d", mNextEntry++);
            mSan.get(context.mPath).put(name, entry);
        } else if (context.mPath.equals("/shares/project/share")) {
            Map<String, String> props = new LinkedHashMap<String, String>(context.mPending);
            String name = shareName(context);
            Pools.Dataset share;
            if ("lun".equals(context.mNew)) {
                if (!props.containsKey("volsize")) {
                    throw new Shell.Failure(1, "property \"volsize\" must be set");
                }
                share = mPools.createVolume(name, Pools.parseSize(props.remove("volsize")));
                share.mProps.put("lunguid", lunGuid());
            } else if ("clone".equals(context.mNew)) {
                share = mPools.clone(context.mSnapshot, name);
                share.mProps.put("lunguid", lunGuid());
            } else if ("filesystem".equals(context.mNew)) {
                share = mPools.createFilesystem(name);
            } else {
                share = mPools.find(name);
            }
            share.mProps.putAll(props);
            if (share.mType.equals(Pools.VOLUME)) {
                publish(share, props);
            }
        }
        context.mNew = null;
        context.mPending.clear();
    }

    /**
     * Exports a LUN: with shareiscsi=on under an iSCSI name of its own as LUN 0; online in a
     * target group as the number it was given or the lowest one free in that group and initiator
     * group, under each target of the group.
     */
    private void publish(Pools.Dataset lun, Map<String, String> changed) throws IOException {
        if (changed.containsKey("shareiscsi")) {
            if (changed.get("shareiscsi").equals("on") && lun.mIqn == null) {
                lun.mIqn = IQN_PREFIX + UUID.randomUUID();
                mPools.export(lun, Arrays.asList(lun.mIqn), 0);
            } else if (changed.get("shareiscsi").equals("off")) {
                lun.mIqn = null;
                mPools.unexport(lun);
            }
        }
        String targetGroup = lun.mProps.get("targetgroup");
        String initiatorGroup = lun.mProps.getOrDefault("initiatorgroup", DEFAULT_GROUP);
        if (targetGroup == null) {
            return;
        }
        Map<String, String> group = mSan.get("/configuration/san/targets/iscsi/groups").get(targetGroup);
        if (group == null && !targetGroup.equals(DEFAULT_GROUP)
                || !initiatorGroup.equals(DEFAULT_GROUP)
                && !mSan.get("/configuration/san/initiators/iscsi/groups").containsKey(initiatorGroup)) {
            throw new Shell.Failure(1, "invalid target group or initiator group");
        }
        if (!changed.containsKey("assignednumber")
                && (changed.containsKey("targetgroup") || changed.containsKey("initiatorgroup")
                    || !lun.mProps.containsKey("assignednumber"))) {
            lun.mProps.put("assignednumber", Long.toString(freeNumber(lun, targetGroup, initiatorGroup)));
        }
        mPools.unexport(lun);
        // A LUN in the default target group is not exported here unless a group named default was
        // created, because group stays null. On the appliance the default target group covers
        // every target.
        if ("online".equals(lun.mProps.get("status")) && group != null) {
            List<String> iqns = Arrays.asList(group.getOrDefault("targets", "").split(","));
            mPools.export(lun, iqns, Long.parseLong(lun.mProps.get("assignednumber")));
        }
    }

    private long freeNumber(Pools.Dataset lun, String targetGroup, String initiatorGroup) {
        List<String> used = new ArrayList<String>();
        for (Pools.Dataset other : mPools.list(Pools.poolOf(lun.mName))) {
            if (other != lun && targetGroup.equals(other.mProps.get("targetgroup"))
                    && initiatorGroup.equals(other.mProps.getOrDefault("initiatorgroup", DEFAULT_GROUP))) {
                used.add(other.mProps.get("assignednumber"));
            }
        }
        long number = 0;
        while (used.contains(Long.toString(number))) {
            number++;
        }
        return number;
    }

    private void confirm(Context context, String argument) throws IOException {
        String[] words = argument.split("\\s+", 2);
        if (words[0].equals("rollback") && context.mPath.endsWith("/snapshot")) {
            mPools.rollback(shareName(context) + "@" + context.mSnapshot);
        } else if (words[0].equals("destroy") && words.length == 2) {
            String name = words[1];
            if (context.mPath.equals("/shares/project")) {
                mPools.destroy(context.mProject + "/" + name);
            } else if (context.mPath.endsWith("/snapshots")) {
                mPools.destroy(shareName(context) + "@" + name);
            } else if (mSan.containsKey(context.mPath) && mSan.get(context.mPath).remove(name) != null) {
                return;
            } else {
                throw new Shell.Failure(1, "object \"" + name + "\" not found");
            }
        } else {
            throw new Shell.Failure(1, "invalid command \"confirm " + argument + "\"");
        }
    }

    private String list(Context context, String what) {
        StringBuilder text = new StringBuilder();
        if (context.mPath.equals("/shares")) {
            for (String pool : mPools.getPools().keySet()) {
                text.append(pool).append('\n');
            }
        } else if (context.mPath.equals("/shares/project")) {
            for (Pools.Dataset share : mPools.list(context.mProject)) {
                String type = share.mType.equals(Pools.VOLUME) ? "lun" : share.mType;
                if (share.mType.equals(Pools.SNAPSHOT) || !what.isEmpty() && !what.equals(type)) {
                    continue;
                }
                String name = share.mName.substring(share.mName.indexOf('/') + 1);
                if (type.equals("lun")) {
                    text.append(String.format("%-40s %10s %-8s %-12s %-12s %s\n", name,
                        Pools.human(share.mVolsize), share.mProps.getOrDefault("status", "online"),
                        share.mProps.getOrDefault("targetgroup", DEFAULT_GROUP),
                        share.mProps.getOrDefault("initiatorgroup", DEFAULT_GROUP),
                        (share.mIqn == null) ? "undefined" : share.mIqn));
                } else if (what.isEmpty()) {
                    text.append(String.format("%-40s %s\n", name, type));
                } else {
                    text.append(String.format("%-40s %s\n", name, mPools.mountpoint(share.mName)));
                }
            }
        } else if (context.mPath.endsWith("/snapshots")) {
            for (Pools.Dataset snapshot : mPools.snapshotsOf(shareName(context))) {
                text.append(snapshot.mName.substring(snapshot.mName.indexOf('@') + 1)).append('\n');
            }
        } else if (mSan.containsKey(context.mPath)) {
            for (Map.Entry<String, Map<String, String>> entry : mSan.get(context.mPath).entrySet()) {
                text.append(String.format("%-14s", entry.getKey()));
                for (Map.Entry<String, String> prop : entry.getValue().entrySet()) {
                    if (!prop.getKey().equals("chapsecret")) {
                        text.append(' ').append(prop.getKey()).append('=').append(prop.getValue());
                    }
                }
                text.append('\n');
            }
        } else {
            throw new Shell.Failure(1, "invalid command \"list\"");
        }
        return text.toString();
    }

    private static void requirePath(Context context, String path) {
        if (!context.mPath.equals(path)) {
            throw new Shell.Failure(1, "invalid command in this context");
        }
    }

    private static String shareName(Context context) {
        return context.mProject + "/" + context.mShare;
    }

    private static String lunGuid() {
        StringBuilder guid = new StringBuilder("600144F0");
        for (int i = 0; i < 24; i++) {
            guid.append("0123456789ABCDEF".charAt(RANDOM.nextInt(16)));
        }
        return guid.toString();
    }
}
