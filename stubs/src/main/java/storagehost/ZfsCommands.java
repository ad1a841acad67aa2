/*
 * Stand-in for a ZFS storage server, which is a device and not rebuilt: the commands zpool,
 * zfs, iscsitadm and pkginfo of the storage host stand-in, working on its in-memory pools
 * (Pools) and printing the layouts the Solaris tools print.
 */
package storagehost;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

/**
 * The ZFS command set. Each command holds the pools' lock while it runs.
 */
class ZfsCommands {

    private static final String IQN_PREFIX = "iqn.1986-03.com.sun:02:";
    private static final List<String> PROPERTIES = Arrays.asList(
        "type", "used", "available", "referenced", "volsize", "mountpoint", "origin",
        "shareiscsi", "sharenfs", "readonly");

    private final Pools mPools;
    private final Set<String> mPackages;

    ZfsCommands(Pools pools, Set<String> packages) {
        mPools = pools;
        mPackages = packages;
    }

    void addTo(Shell shell) {
        shell.add("zpool", this::zpool);
        shell.add("zfs", this::zfs);
        shell.add("iscsitadm", this::iscsitadm);
        // Succeeds when the last argument is one of the configured package names and ignores every
        // option; unlike the real pkginfo, it prints nothing even without -q.
        shell.add("pkginfo", (args, in, out, err) -> mPackages.contains(args.get(args.size() - 1)) ? 0 : 1);
    }

    /** zpool list [-H] */
    private int zpool(List<String> args, InputStream in, PrintStream out, PrintStream err) {
        boolean header = !args.contains("-H");
        // Only the list subcommand is known here, while the real zpool has many more.
        if (args.size() < 2 || !args.get(1).equals("list")) {
            throw new Shell.Failure(2, "usage: zpool list [-H]");
        }
        List<String[]> rows = new ArrayList<String[]>();
        synchronized (mPools) {
            for (Pools.Pool pool : mPools.getPools().values()) {
                long used = mPools.used(pool);
                // Health is always ONLINE and the altroot is always "-", whatever the pool's
                // state, unlike the real zpool, which reports each pool's actual health and
                // altroot.
                rows.add(new String[]{pool.mName, Pools.human(pool.mSize), Pools.human(used),
                    Pools.human(mPools.available(pool)), (used * 100 / Math.max(1, pool.mSize)) + "%",
                    "ONLINE", "-"});
            }
        }
        print(out, header ? new String[]{"NAME", "SIZE", "USED", "AVAIL", "CAP", "HEALTH", "ALTROOT"} : null, rows);
        return 0;
    }

    private int zfs(List<String> args, InputStream in, PrintStream out, PrintStream err) throws IOException {
        String sub = (args.size() < 2) ? "" : args.get(1);
        List<String> rest = args.subList(Math.min(2, args.size()), args.size());
        synchronized (mPools) {
            switch (sub) {
                case "create":
                    return create(rest);
                case "destroy":
                    mPools.destroy(operand(rest, 0, 1, "destroy <dataset>"));
                    return 0;
                case "snapshot":
                    mPools.snapshot(operand(rest, 0, 1, "snapshot <snapshot>"));
                    return 0;
                case "clone":
                    mPools.clone(operand(rest, 0, 2, "clone <snapshot> <volume>"), rest.get(1));
                    return 0;
                case "rollback":
                    mPools.rollback(operand(rest, 0, 1, "rollback <snapshot>"));
                    return 0;
                case "list":
                    return list(rest, out);
                case "get":
                    return get(rest, out);
                case "set":
                    return set(rest);
                default:
                    throw new Shell.Failure(2, "unrecognized command '" + sub + "'");
            }
        }
    }

    private static String operand(List<String> args, int index, int count, String usage) {
        if (args.size() != count) {
            throw new Shell.Failure(2, "usage:\n\t" + usage);
        }
        return args.get(index);
    }

    /** zfs create [-s] [-V size] [-o property=value]... name */
    private int create(List<String> args) throws IOException {
        long size = -1;
        Map<String, String> props = new LinkedHashMap<String, String>();
        int i = 0;
        // The -s option is accepted but ignored, so a sparse volume is created and counted like
        // any other, unlike ZFS, where -s creates the volume without a reservation.
        for (; i < args.size() - 1; i++) {
            String arg = args.get(i);
            if (arg.equals("-V")) {
                size = Pools.parseSize(args.get(++i));
            } else if (arg.equals("-o")) {
                String prop = args.get(++i);
                int eq = prop.indexOf('=');
                if (eq < 0) {
                    throw new Shell.Failure(2, "missing '=' for -o option");
                }
                props.put(prop.substring(0, eq), prop.substring(eq + 1));
            } else if (!arg.equals("-s")) {
                throw new Shell.Failure(2, "invalid option '" + arg + "'");
            }
        }
        String name = operand(args.subList(i, args.size()), 0, 1, "create [-s] [-V size] [-o property=value] ... <name>");
        Pools.Dataset dataset = (size < 0) ? mPools.createFilesystem(name) : mPools.createVolume(name, size);
        dataset.mProps.putAll(props);
        return 0;
    }

    /** zfs list [-H] [-r] [-t type] [name]... */
    private int list(List<String> args, PrintStream out) {
        boolean header = true;
        boolean recursive = false;
        String type = null;
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < args.size(); i++) {
            String arg = args.get(i);
            if (arg.startsWith("-")) {
                for (char option : arg.substring(1).toCharArray()) {
                    if (option == 'H') {
                        header = false;
                    } else if (option == 'r') {
                        recursive = true;
                    } else if (option == 't') {
                        type = args.get(++i);
                    } else {
                        throw new Shell.Failure(2, "invalid option '" + option + "'");
                    }
                }
            } else {
                names.add(arg);
            }
        }
        Set<String> selected = new TreeSet<String>();
        if (names.isEmpty()) {
            for (String pool : mPools.getPools().keySet()) {
                selected.add(pool);
                for (Pools.Dataset dataset : mPools.list(pool)) {
                    selected.add(dataset.mName);
                }
            }
            recursive = true;
        }
        for (String name : names) {
            if (mPools.getPool(name) == null) {
                mPools.find(name);
            }
            selected.add(name);
            if (recursive) {
                for (Pools.Dataset dataset : mPools.list(Pools.poolOf(name))) {
                    if (dataset.mName.startsWith(name + "/") || dataset.mName.startsWith(name + "@")) {
                        selected.add(dataset.mName);
                    }
                }
            }
        }
        List<String[]> rows = new ArrayList<String[]>();
        for (String name : selected) {
            String datasetType = typeOf(name);
            boolean named = names.contains(name) && !recursive;
            if (named || (type == null ? !datasetType.equals(Pools.SNAPSHOT) : type.equals(datasetType))) {
                rows.add(new String[]{name, value(name, "used"), value(name, "available"),
                    value(name, "referenced"), value(name, "mountpoint")});
            }
        }
        print(out, header ? new String[]{"NAME", "USED", "AVAIL", "REFER", "MOUNTPOINT"} : null, rows);
        return 0;
    }

    /** zfs get [-H] [property[,property]...|all] name... */
    private int get(List<String> args, PrintStream out) {
        boolean header = true;
        List<String> operands = new ArrayList<String>();
        for (String arg : args) {
            if (arg.equals("-H")) {
                header = false;
            } else {
                operands.add(arg);
            }
        }
        if (operands.isEmpty()) {
            throw new Shell.Failure(2, "missing property argument");
        }
        List<String> props = PROPERTIES;
        List<String> names = operands;
        if (operands.size() > 1) {
            names = operands.subList(1, operands.size());
            if (!operands.get(0).equals("all")) {
                props = Arrays.asList(operands.get(0).split(","));
            }
        }
        for (String prop : props) {
            // Only the ten names in PROPERTIES are accepted; the real zfs get also knows many
            // other native properties, such as compression, which this stub rejects as invalid.
            if (!PROPERTIES.contains(prop)) {
                throw new Shell.Failure(2, "bad property list: invalid property '" + prop + "'");
            }
        }
        List<String[]> rows = new ArrayList<String[]>();
        for (String name : names) {
            if (mPools.getPool(name) == null) {
                mPools.find(name);
            }
            for (String prop : props) {
                String value = value(name, prop);
                Pools.Dataset dataset = mPools.get(name);
                boolean local = dataset != null && dataset.mProps.containsKey(prop);
                rows.add(new String[]{name, prop, value, local ? "local" : value.equals("-") ? "-" : "default"});
            }
        }
        print(out, header ? new String[]{"NAME", "PROPERTY", "VALUE", "SOURCE"} : null, rows);
        return 0;
    }

    /** zfs set property=value name */
    private int set(List<String> args) throws IOException {
        // Unlike zfs set, the property name is not checked, so any name is stored as a local
        // property.
        String assignment = operand(args, 0, 2, "set <property=value> <filesystem|volume>");
        int eq = assignment.indexOf('=');
        if (eq < 0) {
            throw new Shell.Failure(2, "missing '=' for set");
        }
        String prop = assignment.substring(0, eq);
        String value = assignment.substring(eq + 1);
        Pools.Dataset dataset = mPools.find(args.get(1));
        if (prop.equals("shareiscsi")) {
            if (!dataset.mType.equals(Pools.VOLUME)) {
                throw new Shell.Failure(1, "cannot set property for '" + dataset.mName
                    + "': 'shareiscsi' does not apply to datasets of this type");
            }
            if (value.equals("on") && dataset.mIqn == null) {
                // The target name is the fixed prefix plus a random UUID, so it changes each time
                // sharing is switched on.
                dataset.mIqn = IQN_PREFIX + UUID.randomUUID();
                mPools.export(dataset, Collections.singletonList(dataset.mIqn), 0);
            } else if (value.equals("off")) {
                dataset.mIqn = null;
                mPools.unexport(dataset);
            }
        }
        dataset.mProps.put(prop, value);
        return 0;
    }

    /** iscsitadm list target [name] */
    private int iscsitadm(List<String> args, InputStream in, PrintStream out, PrintStream err) {
        if (args.size() < 3 || !args.get(1).equals("list") || !args.get(2).equals("target")) {
            throw new Shell.Failure(1, "iscsitadm: Error Invalid subcommand");
        }
        synchronized (mPools) {
            List<Pools.Dataset> shared = new ArrayList<Pools.Dataset>();
            for (String pool : mPools.getPools().keySet()) {
                for (Pools.Dataset dataset : mPools.list(pool)) {
                    if (dataset.mIqn != null && (args.size() == 3 || args.get(3).equals(dataset.mName))) {
                        shared.add(dataset);
                    }
                }
            }
            if (args.size() > 3 && shared.isEmpty()) {
                throw new Shell.Failure(1, "iscsitadm: Error Target '" + args.get(3) + "' not found");
            }
            for (Pools.Dataset dataset : shared) {
                out.println("Target: " + dataset.mName);
                out.println("    iSCSI Name: " + dataset.mIqn);
                // The connection count is always 0, unlike the real iscsitadm, which reports the
                // target's live connections.
                out.println("    Connections: 0");
            }
        }
        return 0;
    }

    private String typeOf(String name) {
        Pools.Dataset dataset = mPools.get(name);
        return (dataset == null) ? Pools.FILESYSTEM : dataset.mType;
    }

    /** A property of a pool or dataset as zfs prints it; "-" where it does not apply. */
    private String value(String name, String prop) {
        Pools.Pool pool = mPools.getPool(Pools.poolOf(name));
        Pools.Dataset dataset = mPools.get(name);
        String type = typeOf(name);
        switch (prop) {
            case "type":
                return type;
            case "used":
                if (dataset == null) {
                    return Pools.human(mPools.used(pool));
                }
                // The figures are not measured: a filesystem uses 0, an unclone volume uses its
                // full volsize and a clone uses 0, whereas real ZFS reports the space actually
                // consumed.
                return Pools.human(type.equals(Pools.VOLUME) && dataset.mOrigin == null ? dataset.mVolsize : 0);
            case "available":
                return type.equals(Pools.SNAPSHOT) ? "-" : Pools.human(mPools.available(pool));
            case "referenced":
                return Pools.human(dataset == null ? 0 : dataset.mVolsize);
            case "volsize":
                return type.equals(Pools.FILESYSTEM) ? "-" : Pools.human(dataset.mVolsize);
            case "mountpoint":
                return mPools.mountpoint(name);
            case "origin":
                return (dataset == null || dataset.mOrigin == null) ? "-" : dataset.mOrigin;
            case "shareiscsi":
                return type.equals(Pools.SNAPSHOT) ? "-" : (dataset != null && dataset.mIqn != null) ? "on" : "off";
            default:
                String value = (dataset == null) ? null : dataset.mProps.get(prop);
                return (value != null) ? value : prop.equals("readonly") ? "off" : "-";
        }
    }

    /** Rows separated by tabs without a header (-H), or in columns under one. */
    private static void print(PrintStream out, String[] header, List<String[]> rows) {
        if (header == null) {
            for (String[] row : rows) {
                out.println(String.join("\t", row));
            }
            return;
        }
        List<String[]> all = new ArrayList<String[]>();
        all.add(header);
        all.addAll(rows);
        int[] widths = new int[header.length];
        for (String[] row : all) {
            for (int i = 0; i < row.length; i++) {
                widths[i] = Math.max(widths[i], row[i].length());
            }
        }
        for (String[] row : all) {
            StringBuilder line = new StringBuilder();
            for (int i = 0; i < row.length; i++) {
                boolean last = (i == row.length - 1);
                line.append(last ? row[i] : String.format("%-" + widths[i] + "s  ", row[i]));
            }
            out.println(line);
        }
    }
}
