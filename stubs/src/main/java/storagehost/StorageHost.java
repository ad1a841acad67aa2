/*
 * Stand-in for a storage server (a ZFS host or a storage appliance) and for the SSH side of a
 * virtualization host: devices, not rebuilt. It is an SSH server on this machine (Apache MINA
 * sshd, password log-in, a host key made at the first start and kept in a file) whose commands
 * work on pools kept in memory. Its settings (address, port, user and password, the storage type
 * it plays, the appliance version, pools with their sizes, the host's processor and interfaces)
 * come from the resource storagehost/storage-host.properties, or from the file named by the
 * system property "storagehost.settings".
 */
package storagehost;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;

import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

/**
 * Starts the SSH server and runs each command it receives: a shell command line for the ZFS type,
 * an appliance script for the appliance type.
 */
public class StorageHost {

    private static final String SETTINGS_PROPERTY = "storagehost.settings";
    private static final String SETTINGS_RESOURCE = "/storagehost/storage-host.properties";
    private static final String APPLIANCE = "APPLIANCE";
    private static final String SCRIPT = "script";

    private final Properties mSettings;
    private final Shell mShell = new Shell();
    private final ApplianceScript mScript;
    private SshServer mServer;

    /**
     * Reads the settings: the file named by the system property, or the resource.
     */
    public static Properties readSettings() throws IOException {
        Properties settings = new Properties();
        String path = System.getProperty(SETTINGS_PROPERTY);
        try (InputStream in = (path != null) ? new FileInputStream(path)
                : StorageHost.class.getResourceAsStream(SETTINGS_RESOURCE)) {
            settings.load(in);
        }
        return settings;
    }

    public StorageHost(Properties settings) {
        mSettings = settings;
        Path dataDir = Paths.get(settings.getProperty("dataDir"));
        Pools pools = new Pools(dataDir);
        for (String name : list("pools")) {
            pools.addPool(new Pools.Pool(name, Pools.parseSize(settings.getProperty("pool." + name + ".size")),
                Pools.parseSize(settings.getProperty("pool." + name + ".used", "0")),
                settings.getProperty("pool." + name + ".mountpoint", "/" + name)));
        }
        new ZfsCommands(pools, new HashSet<String>(Arrays.asList(list("packages")))).addTo(mShell);
        Map<String, String> interfaces = new HashMap<String, String>();
        for (String name : list("host.interfaces")) {
            interfaces.put(name, settings.getProperty("host.interface." + name));
        }
        new HostCommands(Paths.get(settings.getProperty("host.root", "/")),
            settings.getProperty("host.cpu"), interfaces).addTo(mShell);
        mScript = new ApplianceScript(pools, settings.getProperty("appliance.version"));
    }

    private String[] list(String key) {
        String value = mSettings.getProperty(key, "").trim();
        return value.isEmpty() ? new String[0] : value.split("\\s*,\\s*");
    }

    /**
     * Starts the SSH server; port 0 in the settings takes a free port.
     *
     * @return the port it listens on
     */
    public int start() throws IOException {
        Path hostKey = Paths.get(mSettings.getProperty("hostKey"));
        Files.createDirectories(hostKey.toAbsolutePath().getParent());
        String user = mSettings.getProperty("user");
        String password = mSettings.getProperty("password");
        mServer = SshServer.setUpDefaultServer();
        mServer.setHost(mSettings.getProperty("address"));
        mServer.setPort(Integer.parseInt(mSettings.getProperty("port")));
        mServer.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(hostKey));
        mServer.setPasswordAuthenticator((name, secret, session) -> user.equals(name) && password.equals(secret));
        mServer.setCommandFactory((channel, command) -> new Exec(command));
        mServer.start();
        return mServer.getPort();
    }

    public void stop() throws IOException {
        mServer.stop(true);
    }

    /** Runs one command line; the appliance type knows only scripts. */
    int execute(String line, InputStream in, PrintStream out, PrintStream err) throws IOException {
        if (!APPLIANCE.equals(mSettings.getProperty("type"))) {
            return mShell.execute(line, in, out, err);
        }
        if (line.startsWith(SCRIPT + " ")) {
            return mScript.run(line.substring(SCRIPT.length()), out, err);
        }
        err.println("error: invalid command \"" + line.split("\\s+")[0] + "\"");
        return 1;
    }

    /** One exec request, run on a thread of its own. */
    private class Exec implements Command, Runnable {
        private final String mLine;
        private InputStream mIn;
        private OutputStream mOut;
        private OutputStream mErr;
        private ExitCallback mExit;

        Exec(String line) {
            mLine = line;
        }

        @Override
        public void setInputStream(InputStream in) {
            mIn = in;
        }

        @Override
        public void setOutputStream(OutputStream out) {
            mOut = out;
        }

        @Override
        public void setErrorStream(OutputStream err) {
            mErr = err;
        }

        @Override
        public void setExitCallback(ExitCallback exit) {
            mExit = exit;
        }

        @Override
        public void start(ChannelSession channel, Environment env) {
            new Thread(this, "storagehost " + mLine).start();
        }

        @Override
        public void destroy(ChannelSession channel) {
        }

        @Override
        public void run() {
            int code;
            PrintStream out = new PrintStream(mOut, false);
            PrintStream err = new PrintStream(mErr, false);
            try {
                code = execute(mLine, mIn, out, err);
            } catch (IOException | RuntimeException e) {
                err.println(mLine.split("\\s+")[0] + ": " + e);
                code = 1;
            }
            err.flush();
            out.flush();
            mExit.onExit(code);
        }
    }

    /**
     * Starts the stand-in with its settings and prints the port it listens on.
     */
    public static void main(String[] args) throws IOException, InterruptedException {
        Properties settings = readSettings();
        StorageHost host = new StorageHost(settings);
        int port = host.start();
        System.out.println("Storage host stand-in (" + settings.getProperty("type") + ") listening on "
            + settings.getProperty("address") + " port " + port);
        // The server's threads do not keep the JVM alive; it runs until the process is stopped.
        Thread.currentThread().join();
    }
}
