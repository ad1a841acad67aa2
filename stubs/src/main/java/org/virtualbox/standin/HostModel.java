/*
 * Stand-in for the VirtualBox web service, which no package registry serves: one in-memory
 * virtualization host per endpoint URL, which the SDK stand-ins of both API generations drive.
 * Its starting content (version, user and password, host facts, timings, machines already on the
 * host) comes from a settings file: the resource org/virtualbox/standin/vbox-host.properties, or
 * the file named by the system property "vbox.standin.settings". Images the machines mount are
 * looked up in this machine's file system, and saved states and the settings files of registered
 * machines are written to it.
 */
package org.virtualbox.standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import org.virtualbox_3_0.HostNetworkInterfaceStatus;
import org.virtualbox_3_0.MachineState;
import org.virtualbox_3_0.MediaState;
import org.virtualbox_3_0.NetworkAttachmentType;
import org.virtualbox_3_0.SessionState;

/**
 * The host: its facts, its registered machines, its media registry, the machine settings files it
 * keeps, its performance collector and the operations that are due later.
 */
public class HostModel {

    private static final String SETTINGS_PROPERTY = "vbox.standin.settings";
    private static final String SETTINGS_RESOURCE = "/org/virtualbox/standin/vbox-host.properties";
    private static final Map<String, HostModel> MODELS = new HashMap<String, HostModel>();

    /** The host object (IHost). */
    public final class Host {
        public HostModel getModel() {
            return HostModel.this;
        }
    }

    /** The system properties object (ISystemProperties). */
    public final class SystemProperties {
    }

    /** The performance collector (IPerformanceCollector). */
    public final class Collector {
    }

    /** A network interface of the host. */
    public static class HostInterface {
        private final String mName;
        private final HostNetworkInterfaceStatus mStatus;

        HostInterface(String name, HostNetworkInterfaceStatus status) {
            mName = name;
            mStatus = status;
        }

        public String getName() {
            return mName;
        }

        public HostNetworkInterfaceStatus getStatus() {
            return mStatus;
        }
    }

    /** One value of a performance metric. */
    public static class MetricValue {
        public final String mName;
        public final String mUnit;
        public final long mScale;
        public final int mValue;

        MetricValue(String name, String unit, long scale, long value) {
            mName = name;
            mUnit = unit;
            mScale = scale;
            mValue = (int) value;
        }
    }

    private static class Pending {
        final long mDue;
        final long mSequence;
        final Runnable mWork;

        Pending(long due, long sequence, Runnable work) {
            mDue = due;
            mSequence = sequence;
            mWork = work;
        }
    }

    private final Host mHost = new Host();
    private final SystemProperties mSystemProperties = new SystemProperties();
    private final Collector mCollector = new Collector();
    private final String mVersion;
    private final String mUser;
    private final String mPassword;
    private final long mProcessorCount;
    private final long mProcessorSpeed;
    private final long mMemoryMB;
    private final long mMemoryUsedMB;
    private final long mKernelLoadPercent;
    private final long mVmLoadPercent;
    private final List<HostInterface> mInterfaces = new ArrayList<HostInterface>();
    private final String mDefaultMachineFolder;
    private final String mIscsiTargets;
    private final long mNetworkAdapterCount;
    private final long mOperationMillis;
    private final long mGuestBootMillis;
    private final long mGuestShutdownMillis;
    private final long mCloneMillis;
    private final String mGuestAddressPrefix;
    private final String mGuestNetmask;

    private final List<Machine> mMachines = new ArrayList<Machine>();
    private final List<Machine> mCreated = new ArrayList<Machine>();
    private final List<Medium> mMedia = new ArrayList<Medium>();
    private final Set<String> mSettingsFiles = new HashSet<String>();
    private final Set<String> mMetrics = new LinkedHashSet<String>();
    private final Map<String, String> mGuestAddresses = new HashMap<String, String>();
    private final List<Pending> mPending = new ArrayList<Pending>();
    private long mSequence;
    private int mWebSessions;

    /** The host model of an endpoint URL, made from the settings on first use. */
    public static HostModel forUrl(String url) {
        synchronized (MODELS) {
            HostModel model = MODELS.get(url);
            if (model == null) {
                model = new HostModel(loadSettings());
                MODELS.put(url, model);
            }
            return model;
        }
    }

    private static Properties loadSettings() {
        Properties settings = new Properties();
        String path = System.getProperty(SETTINGS_PROPERTY);
        try {
            InputStream in = path != null ? new FileInputStream(path)
                : HostModel.class.getResourceAsStream(SETTINGS_RESOURCE);
            if (in == null) {
                throw new IOException("resource " + SETTINGS_RESOURCE + " not found");
            }
            try {
                settings.load(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read the host model settings: " + e.getMessage(), e);
        }
        return settings;
    }

    private HostModel(Properties settings) {
        mVersion = settings.getProperty("version");
        mUser = settings.getProperty("user");
        mPassword = settings.getProperty("password");
        mProcessorCount = number(settings, "host.processorCount");
        mProcessorSpeed = number(settings, "host.processorSpeedMHz");
        mMemoryMB = number(settings, "host.memoryMB");
        mMemoryUsedMB = number(settings, "host.memoryUsedMB");
        mKernelLoadPercent = number(settings, "host.kernelLoadPercent");
        mVmLoadPercent = number(settings, "vm.cpuLoadPercent");
        for (String entry : settings.getProperty("host.interfaces", "").split(",")) {
            String[] parts = entry.trim().split(":");
            if (parts[0].length() > 0) {
                mInterfaces.add(new HostInterface(parts[0], parts.length > 1 && parts[1].equalsIgnoreCase("up")
                    ? HostNetworkInterfaceStatus.UP : HostNetworkInterfaceStatus.DOWN));
            }
        }
        mDefaultMachineFolder = settings.getProperty("defaultMachineFolder");
        mIscsiTargets = settings.getProperty("iscsiTargets");
        mNetworkAdapterCount = number(settings, "networkAdapterCount");
        mOperationMillis = number(settings, "operationMillis");
        mGuestBootMillis = number(settings, "guestBootMillis");
        mGuestShutdownMillis = number(settings, "guestShutdownMillis");
        mCloneMillis = number(settings, "cloneMillis");
        mGuestAddressPrefix = settings.getProperty("guest.addressPrefix");
        mGuestNetmask = settings.getProperty("guest.netmask");

        // machines already on the host, each with a VDI disk
        for (String name : settings.getProperty("machines", "").split(",")) {
            name = name.trim();
            if (name.length() == 0) {
                continue;
            }
            String key = "machine." + name + ".";
            Machine machine = new Machine(this, UUID.randomUUID().toString(), name,
                    settings.getProperty(key + "osType", "Other"), mDefaultMachineFolder, mNetworkAdapterCount);
            machine.mMemoryMB = number(settings, key + "memoryMB");
            machine.mNics.get(0).mEnabled = true;
            machine.mNics.get(0).mAttachment = NetworkAttachmentType.NAT;
            Medium disk = new Medium(this, Medium.Kind.HARD_DISK, UUID.randomUUID().toString(),
                    settings.getProperty(key + "disk"), "VDI", MediaState.CREATED);
            disk.setLogicalSizeMB(number(settings, key + "diskSizeMB"));
            mMedia.add(disk);
            machine.attachInitialDisk(disk);
            mCreated.add(machine);
            registerMachine(machine);
        }
    }

    private static long number(Properties settings, String key) {
        String value = settings.getProperty(key);
        if (value == null) {
            throw new IllegalStateException("Host model setting '" + key + "' is missing");
        }
        return Long.parseLong(value.trim());
    }

    // ---- time

    long now() {
        return System.currentTimeMillis();
    }

    /** Runs the work when the delay has passed, at the first call on the model after that. */
    void schedule(long delayMillis, Runnable work) {
        mPending.add(new Pending(now() + delayMillis, mSequence++, work));
    }

    /** Applies the operations that are due, in the order they fall due. */
    void advance() {
        while (true) {
            Pending next = null;
            for (Pending pending : mPending) {
                if (pending.mDue <= now() && (next == null || pending.mDue < next.mDue
                    || (pending.mDue == next.mDue && pending.mSequence < next.mSequence))) {
                    next = pending;
                }
            }
            if (next == null) {
                return;
            }
            mPending.remove(next);
            next.mWork.run();
        }
    }

    long getOperationMillis() {
        return mOperationMillis;
    }

    long getGuestBootMillis() {
        return mGuestBootMillis;
    }

    long getGuestShutdownMillis() {
        return mGuestShutdownMillis;
    }

    /** The storage hosts' exported logical units (iscsiTargets), or null if not set. */
    String getIscsiTargets() {
        return mIscsiTargets;
    }

    long getCloneMillis() {
        return mCloneMillis;
    }

    // ---- web sessions

    WebSession logon(String user, String password) {
        // Only the one user and password pair from the settings file is accepted, compared
        // exactly. The VirtualBox web service instead checks credentials through its configured
        // authentication library.
        if (user == null || !user.equals(mUser) || password == null || !password.equals(mPassword)) {
            throw new ModelFault(ModelFault.E_ACCESSDENIED, "IWebsessionManager",
                    "Authentication failed for user '" + user + "'");
        }
        return new WebSession(this, String.format("%08x", ++mWebSessions));
    }

    void logoff(WebSession webSession) {
        webSession.logoff();
    }

    // ---- host facts

    public String getVersion() {
        return mVersion;
    }

    public Host getHost() {
        return mHost;
    }

    public SystemProperties getSystemProperties() {
        return mSystemProperties;
    }

    public Collector getCollector() {
        return mCollector;
    }

    public long getUtcTime() {
        return now();
    }

    public long getProcessorCount() {
        return mProcessorCount;
    }

    public long getProcessorSpeed(long cpu) {
        // Every valid processor number gives the same configured speed, whereas VirtualBox reports
        // each host CPU's own speed.
        if (cpu < 0 || cpu >= mProcessorCount) {
            throw new ModelFault(ModelFault.E_INVALIDARG, "IHost", "Invalid processor number " + cpu);
        }
        return mProcessorSpeed;
    }

    public List<HostInterface> getInterfaces() {
        return new ArrayList<HostInterface>(mInterfaces);
    }

    boolean hasHostInterface(String name) {
        for (HostInterface hostInterface : mInterfaces) {
            if (hostInterface.getName().equals(name)) {
                return true;
            }
        }
        return false;
    }

    public String getDefaultMachineFolder() {
        return mDefaultMachineFolder;
    }

    public long getNetworkAdapterCount() {
        return mNetworkAdapterCount;
    }

    String getGuestAddress(String machineId, int slot) {
        String key = machineId + "/" + slot;
        String address = mGuestAddresses.get(key);
        if (address == null) {
            // Addresses are made up here rather than reported by the Guest Additions. The first
            // adapter asked for gets the prefix followed by 10, the next 11, and so on, back to 10
            // after 240 distinct adapters. An adapter keeps its address for the life of the model.
            address = mGuestAddressPrefix + (10 + mGuestAddresses.size() % 240);
            mGuestAddresses.put(key, address);
        }
        return address;
    }

    String getGuestNetmask() {
        return mGuestNetmask;
    }

    // ---- machines

    public List<Machine> getMachines() {
        return new ArrayList<Machine>(mMachines);
    }

    List<Machine> getAllMachines() {
        return new ArrayList<Machine>(mCreated);
    }

    public Machine getMachine(String id) {
        for (Machine machine : mMachines) {
            if (machine.getId().equalsIgnoreCase(id)) {
                return machine;
            }
        }
        throw new ModelFault(ModelFault.E_INVALIDARG, "IVirtualBox",
                "Could not find a registered machine with UUID {" + id + "}");
    }

    /** A new machine, not registered yet, whose settings can be changed until it is. */
    public Machine createMachine(String name, String osTypeId, String baseFolder, String id) {
        if (name == null || name.length() == 0) {
            throw new ModelFault(ModelFault.E_INVALIDARG, "IVirtualBox", "Machine name is empty");
        }
        Machine machine = new Machine(this, id == null || id.length() == 0 ? UUID.randomUUID().toString() : id,
                name, osTypeId, baseFolder == null ? mDefaultMachineFolder : baseFolder, mNetworkAdapterCount);
        if (mSettingsFiles.contains(machine.getSettingsFile())) {
            throw new ModelFault(ModelFault.E_FAIL, "IVirtualBox",
                    "Machine settings file '" + machine.getSettingsFile() + "' already exists");
        }
        mCreated.add(machine);
        return machine;
    }

    public void registerMachine(Machine machine) {
        if (machine.isRegistered()) {
            throw new ModelFault(ModelFault.E_FAIL, "IVirtualBox", "The machine '" + machine.getName()
                                 + "' is already registered");
        }
        for (Machine other : mMachines) {
            if (other.getId().equalsIgnoreCase(machine.getId())) {
                throw new ModelFault(ModelFault.E_FAIL, "IVirtualBox", "A machine with UUID {" + machine.getId()
                                     + "} is already registered");
            }
        }
        machine.setRegistered(true);
        mMachines.add(machine);
        mSettingsFiles.add(machine.getSettingsFile());
        saveSettings(machine);
    }

    /** Writes the settings file of a registered machine. */
    public void saveSettings(Machine machine) {
        if (!machine.isRegistered()) {
            return;
        }
        File file = new File(machine.getSettingsFile());
        try {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), machine.settingsXml().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new ModelFault(ModelFault.E_FAIL, "IMachine", "Could not write the settings file '"
                                 + file + "' (" + e.getMessage() + ")");
        }
    }

    public Machine unregisterMachine(String id) {
        Machine machine = getMachine(id);
        if (machine.getSessionState() != SessionState.CLOSED) {
            throw new ModelFault(ModelFault.E_FAIL, "IVirtualBox", "Cannot unregister the machine '"
                                 + machine.getName() + "' because it has an open session");
        }
        if (machine.getState() == MachineState.SAVED) {
            throw new ModelFault(ModelFault.E_FAIL, "IVirtualBox", "Cannot unregister the machine '"
                                 + machine.getName() + "' because it is in the Saved state");
        }
        machine.setRegistered(false);
        mMachines.remove(machine);
        return machine;
    }

    /** Deletes the settings of an unregistered machine. */
    public void deleteSettings(Machine machine) {
        if (machine.isRegistered()) {
            throw new ModelFault(ModelFault.E_FAIL, "IMachine", "Cannot delete settings of a registered machine");
        }
        mSettingsFiles.remove(machine.getSettingsFile());
        new File(machine.getSettingsFile()).delete();
        mCreated.remove(machine);
    }

    // ---- sessions

    public void openSession(Session session, String machineId) {
        getMachine(machineId).openDirect(session);
    }

    public void openExistingSession(Session session, String machineId) {
        getMachine(machineId).openShared(session);
    }

    public Progress openRemoteSession(Session session, String machineId, String type) {
        return getMachine(machineId).launch(session, type);
    }

    // ---- files

    void addStateFile(String path) {
        try {
            // The saved state is an empty file, whereas VirtualBox writes the guest's memory and
            // device state into it.
            new File(path).createNewFile();
        } catch (IOException e) {
            throw new ModelFault(ModelFault.E_FAIL, "IConsole", "Could not write the saved state '" + path
                                 + "' (" + e.getMessage() + ")");
        }
    }

    void removeStateFile(String path) {
        new File(path).delete();
    }

    boolean hasStateFile(String path) {
        return new File(path).isFile();
    }

    // ---- media

    /** A new hard disk in the media registry: "iSCSI" ones are usable at once, "VDI" ones once written. */
    public Medium createHardDisk(String format, String location) {
        // Only the iSCSI and VDI formats are accepted, whereas VirtualBox also creates hard disks
        // in other formats such as VMDK.
        boolean iscsi = "iSCSI".equalsIgnoreCase(format);
        if (!iscsi && !"VDI".equalsIgnoreCase(format)) {
            throw new ModelFault(ModelFault.E_INVALIDARG, "IVirtualBox", "Invalid hard disk storage format '"
                                 + format + "'");
        }
        if (findMedium(Medium.Kind.HARD_DISK, location) != null) {
            throw new ModelFault(ModelFault.E_FAIL, "IVirtualBox", "Hard disk with location '" + location
                                 + "' already exists");
        }
        Medium disk = new Medium(this, Medium.Kind.HARD_DISK, UUID.randomUUID().toString(), location,
                iscsi ? "iSCSI" : "VDI", iscsi ? MediaState.CREATED : MediaState.NOT_CREATED);
        mMedia.add(disk);
        return disk;
    }

    public Medium findMedium(Medium.Kind kind, String location) {
        for (Medium medium : mMedia) {
            if (medium.getKind() == kind && medium.getLocation().equals(location)) {
                return medium;
            }
        }
        return null;
    }

    /** A registered medium, found by its location. */
    public Medium findMediumByLocation(Medium.Kind kind, String location) {
        Medium medium = findMedium(kind, location);
        if (medium == null) {
            throw new ModelFault(ModelFault.E_INVALIDARG, "IVirtualBox", "Could not find a "
                                 + describe(kind) + " with location '" + location + "' in the media registry");
        }
        return medium;
    }

    /** A registered medium, found by its id. */
    public Medium getMedium(Medium.Kind kind, String id) {
        for (Medium medium : mMedia) {
            if (medium.getKind() == kind && medium.getId().equalsIgnoreCase(id)) {
                return medium;
            }
        }
        throw new ModelFault(ModelFault.E_INVALIDARG, "IVirtualBox", "Could not find a " + describe(kind)
                             + " with UUID {" + id + "} in the media registry");
    }

    /** Registers an image file of this machine's file system; an image already registered is returned. */
    public Medium openImage(Medium.Kind kind, String location, String id) {
        Medium medium = findMedium(kind, location);
        if (medium != null) {
            return medium;
        }
        if (!new File(location).isFile()) {
            throw new ModelFault(ModelFault.E_FAIL, "IVirtualBox", "Could not open the " + describe(kind)
                                 + " '" + location + "' (VERR_FILE_NOT_FOUND)");
        }
        // Any file opened here gets the format RAW, and its logical size is its length in whole
        // megabytes, so a 700 KB floppy image reports 0. VirtualBox takes a hard disk image's
        // format and size from the image itself.
        medium = new Medium(this, kind, id == null ? UUID.randomUUID().toString() : id, location,
                "RAW", MediaState.CREATED);
        medium.setLogicalSizeMB(new File(location).length() / (1024 * 1024));
        mMedia.add(medium);
        return medium;
    }

    void removeMedium(Medium medium) {
        mMedia.remove(medium);
    }

    private static String describe(Medium.Kind kind) {
        return kind == Medium.Kind.HARD_DISK ? "hard disk" : kind == Medium.Kind.DVD ? "DVD image" : "floppy image";
    }

    // ---- performance collector

    /** Collects the metrics whose names match, for the host. */
    public void setupMetrics(List<String> patterns) {
        // Only the host metrics CPU/Load and RAM/Usage exist here, with no CPU/MHz, no
        // CPU/Load/Idle and no per-machine metrics, and no sampling period or count is taken.
        // VirtualBox collects these for the host and for running machines at the given period.
        for (String base : new String[] {"CPU/Load", "RAM/Usage"}) {
            if (matches(patterns, base) || matches(patterns, base + "/*")) {
                mMetrics.add(base);
            }
        }
    }

    /** The current values of the collected host metrics whose names match. */
    public List<MetricValue> queryMetrics(List<String> patterns) {
        long running = 0;
        long usedMB = mMemoryUsedMB;
        for (Machine machine : mMachines) {
            if (machine.isRunning()) {
                running += machine.mCpuCount;
                usedMB += machine.mMemoryMB + machine.mVramMB;
            }
        }
        // Host load is computed here rather than measured as VirtualBox does. For example, two
        // running one-CPU machines with vm.cpuLoadPercent 30 on a 4-processor host give 2 * 30 / 4
        // = 15 %, capped at 100.
        long userLoad = Math.min(100, running * mVmLoadPercent / Math.max(1, mProcessorCount));
        usedMB = Math.min(usedMB, mMemoryMB);

        List<MetricValue> all = new ArrayList<MetricValue>();
        if (mMetrics.contains("CPU/Load")) {
            all.add(new MetricValue("CPU/Load/User", "%", 1000, userLoad * 1000));
            all.add(new MetricValue("CPU/Load/Kernel", "%", 1000, mKernelLoadPercent * 1000));
        }
        if (mMetrics.contains("RAM/Usage")) {
            all.add(new MetricValue("RAM/Usage/Total", "kB", 1, mMemoryMB * 1024));
            all.add(new MetricValue("RAM/Usage/Used", "kB", 1, usedMB * 1024));
            all.add(new MetricValue("RAM/Usage/Free", "kB", 1, (mMemoryMB - usedMB) * 1024));
        }
        // one sample is kept, so every aggregate is the sample itself
        List<MetricValue> values = new ArrayList<MetricValue>();
        for (MetricValue value : all) {
            for (String name : new String[] {value.mName, value.mName + ":avg", value.mName + ":min",
                                             value.mName + ":max"}) {
                if (matches(patterns, name)) {
                    values.add(new MetricValue(name, value.mUnit, value.mScale, value.mValue));
                }
            }
        }
        return values;
    }

    /** Patterns are comma-separated lists of names, where '*' stands for any text. */
    private static boolean matches(List<String> patterns, String name) {
        if (patterns == null || patterns.isEmpty()) {
            return true;
        }
        for (String list : patterns) {
            for (String pattern : list.split(",")) {
                String regex = Pattern.quote(pattern.trim()).replace("*", "\\E.*\\Q");
                if (name.matches(regex)) {
                    return true;
                }
            }
        }
        return false;
    }
}
