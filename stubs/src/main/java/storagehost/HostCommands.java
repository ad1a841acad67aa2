/*
 * Stand-in for a virtualization host reached over SSH, which is a device and not rebuilt: the
 * host commands of the storage host stand-in (prtdiag, ifconfig, and dd, rm, cp and cat on the
 * files below its root directory). The processor and the interfaces it reports come from its
 * settings.
 */
package storagehost;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * The host command set. Paths are read below the root directory ("/" is this machine's own).
 */
class HostCommands {

    private final Path mRoot;
    private final String mCpu;
    /** Interface name to "address hexmask". */
    private final Map<String, String> mInterfaces;

    HostCommands(Path root, String cpu, Map<String, String> interfaces) {
        mRoot = root.toAbsolutePath().normalize();
        mCpu = cpu;
        mInterfaces = interfaces;
    }

    void addTo(Shell shell) {
        shell.add("prtdiag", this::prtdiag);
        shell.add("ifconfig", this::ifconfig);
        shell.add("dd", this::dd);
        shell.add("rm", this::rm);
        shell.add("cp", this::cp);
        shell.add("cat", this::cat);
    }

    private int prtdiag(List<String> args, InputStream in, PrintStream out, PrintStream err) {
        // Prints a fixed report in which only the processor comes from the settings, and the
        // memory table has a heading but no rows, whereas a real prtdiag reads these from the
        // hardware.
        out.println("System Configuration: Stand-in virtualization host");
        out.println("BIOS Configuration: Stand-in");
        out.println();
        out.println("==== Processor Sockets ====================================");
        out.println();
        out.println("Version                          Location Tag");
        out.println("-------------------------------- --------------------------");
        out.println(String.format("%-32s CPU 1", mCpu));
        out.println();
        out.println("==== Memory Device Sockets ================================");
        out.println("Type        Status Set Device Locator      Bank Locator");
        return 0;
    }

    /** ifconfig NAME: the interface's flags and IPv4 address with its mask in hex. */
    private int ifconfig(List<String> args, InputStream in, PrintStream out, PrintStream err) {
        // Only the form with exactly one interface name is served; with no name or with -a this
        // stub fails as it does for an unknown interface, where ifconfig would list the
        // interfaces. The flags, mtu and index it prints are fixed.
        String address = (args.size() == 2) ? mInterfaces.get(args.get(1)) : null;
        if (address == null) {
            throw new Shell.Failure(1, "ifconfig: status: SIOCGLIFFLAGS: "
                + (args.size() > 1 ? args.get(1) : "") + ": no such interface");
        }
        String[] parts = address.trim().split("\\s+");
        out.println(args.get(1) + ": flags=1000843<UP,BROADCAST,RUNNING,MULTICAST,IPv4> mtu 1500 index 2");
        out.println("        inet " + parts[0] + " netmask " + parts[1]);
        return 0;
    }

    /** dd of=FILE [bs=N] [oseek=N]: writes stdin to the file from block oseek on. */
    private int dd(List<String> args, InputStream in, PrintStream out, PrintStream err) throws IOException {
        Path file = null;
        long blockSize = 512;
        long seek = 0;
        // Only of=, bs= and oseek= are accepted, so if=, count= and any other operand fail, and
        // the input is always stdin.
        for (String arg : args.subList(1, args.size())) {
            if (arg.startsWith("of=")) {
                file = resolve(arg.substring(3));
            } else if (arg.startsWith("bs=")) {
                blockSize = Long.parseLong(arg.substring(3));
            } else if (arg.startsWith("oseek=")) {
                seek = Long.parseLong(arg.substring(6));
            } else {
                throw new Shell.Failure(1, "dd: bad argument: \"" + arg + "\"");
            }
        }
        if (file == null) {
            throw new Shell.Failure(1, "dd: no output file");
        }
        long written = 0;
        try (RandomAccessFile output = new RandomAccessFile(file.toFile(), "rw")) {
            output.setLength(seek * blockSize);
            output.seek(seek * blockSize);
            byte[] buffer = new byte[(int) blockSize];
            for (int count = in.read(buffer); count >= 0; count = in.read(buffer)) {
                output.write(buffer, 0, count);
                written += count;
            }
        } catch (java.io.FileNotFoundException e) {
            throw new Shell.Failure(1, "dd: " + args.get(1).substring(3) + ": open: No such file or directory");
        }
        // Records are counted from the total bytes written, so at most one partial record is ever
        // reported, whereas dd counts each short read as a partial record.
        long records = written / blockSize;
        String partial = (written % blockSize == 0) ? "+0" : "+1";
        err.println(records + partial + " records in");
        err.println(records + partial + " records out");
        return 0;
    }

    /** rm [-rf] FILE... */
    private int rm(List<String> args, InputStream in, PrintStream out, PrintStream err) throws IOException {
        boolean recursive = false;
        boolean force = false;
        int code = 0;
        for (String arg : args.subList(1, args.size())) {
            if (arg.startsWith("-") && arg.length() > 1) {
                recursive |= arg.contains("r");
                force |= arg.contains("f");
                continue;
            }
            Path path = resolve(arg);
            if (path.equals(mRoot)) {
                throw new Shell.Failure(1, "rm of / is not allowed");
            }
            if (!Files.exists(path, java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
                if (!force) {
                    err.println("rm: " + arg + ": No such file or directory");
                    code = 2;
                }
            } else if (Files.isDirectory(path, java.nio.file.LinkOption.NOFOLLOW_LINKS) && !recursive) {
                err.println("rm: " + arg + " is a directory");
                code = 2;
            } else {
                try (Stream<Path> tree = Files.walk(path)) {
                    for (Path each : (Iterable<Path>) tree.sorted(Comparator.reverseOrder())::iterator) {
                        Files.delete(each);
                    }
                }
            }
        }
        return code;
    }

    /** cp SOURCE TARGET */
    private int cp(List<String> args, InputStream in, PrintStream out, PrintStream err) throws IOException {
        // Takes exactly one source and one target and no options, where cp also copies several
        // sources into a directory.
        if (args.size() != 3) {
            throw new Shell.Failure(2, "Usage: cp f1 f2");
        }
        Path target = resolve(args.get(2));
        if (Files.isDirectory(target)) {
            target = target.resolve(resolve(args.get(1)).getFileName());
        }
        try {
            Files.copy(resolve(args.get(1)), target, StandardCopyOption.REPLACE_EXISTING);
        } catch (NoSuchFileException e) {
            throw new Shell.Failure(2, "cp: cannot access " + args.get(1));
        }
        return 0;
    }

    /** cat FILE */
    private int cat(List<String> args, InputStream in, PrintStream out, PrintStream err) throws IOException {
        // With no file names nothing is printed, unlike cat, which then copies stdin; the first
        // file that cannot be opened stops the command instead of being skipped.
        for (String arg : args.subList(1, args.size())) {
            Path path = resolve(arg);
            if (!Files.isRegularFile(path)) {
                throw new Shell.Failure(2, "cat: cannot open " + arg);
            }
            out.print(new String(Files.readAllBytes(path), StandardCharsets.UTF_8));
        }
        return 0;
    }

    /** The path below the root; a path that leads out of it fails. */
    private Path resolve(String path) {
        Path resolved = mRoot.resolve(path.replaceFirst("^/+", "")).normalize();
        if (!resolved.startsWith(mRoot)) {
            throw new Shell.Failure(1, path + ": outside of the host's files");
        }
        return resolved;
    }
}
