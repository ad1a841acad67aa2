/*
 * Stand-in for the VirtualBox web service, which no package registry serves: a virtual machine of
 * the host model, with its settings, devices, guest properties, sessions and power states. No
 * guest runs: a started machine's guest reports its network addresses and logged-in users as
 * guest properties after a boot time, and shuts down on the power button. A guest started with a
 * floppy image attached is prepared from it (sysprep): after its boot time it keeps a copy of the
 * floppy as floppy.img beside its settings file, sets /VDA/sysprepFinished to true and powers off.
 * Its settings file is written on this machine's file system, in the settings format of VirtualBox 3.0.
 */
package org.virtualbox.standin;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.virtualbox_3_0.AudioControllerType;
import org.virtualbox_3_0.ClipboardMode;
import org.virtualbox_3_0.DeviceType;
import org.virtualbox_3_0.MachineState;
import org.virtualbox_3_0.NetworkAdapterType;
import org.virtualbox_3_0.NetworkAttachmentType;
import org.virtualbox_3_0.SessionState;
import org.virtualbox_3_0.StorageBus;
import org.virtualbox_3_0.StorageControllerType;

/**
 * Power states: PoweredOff/Aborted -(start)-> Starting -> Running; Saved -(start)-> Restoring ->
 * Running; Running/Paused -(save state)-> Saving -> Saved; Running/Paused -(power down)->
 * Stopping -> PoweredOff; Paused -(resume)-> Running; Saved -(forget state)-> PoweredOff;
 * PoweredOff -(adopt state)-> Saved.
 */
public class Machine {

    private static final Random RANDOM = new Random();
    private static final String GUEST_INFO = "/VirtualBox/GuestInfo/";
    /** Holds the machine's session while its process runs. */
    private static final Object VM_PROCESS = new Object();

    /** A network adapter. */
    public static class Nic {
        public NetworkAdapterType mType = NetworkAdapterType.AM_79_C_973;
        public String mMac;
        public NetworkAttachmentType mAttachment = NetworkAttachmentType.NULL;
        public String mHostInterface = "";
        public boolean mCableConnected = true;
        public boolean mEnabled;
    }

    /** A storage controller. */
    public static class Controller {
        private final String mName;
        private final StorageBus mBus;
        private final StorageControllerType mType;

        Controller(String name, StorageBus bus, StorageControllerType type) {
            mName = name;
            mBus = bus;
            mType = type;
        }

        public String getName() {
            return mName;
        }

        public StorageBus getBus() {
            return mBus;
        }

        public StorageControllerType getControllerType() {
            return mType;
        }
    }

    /** A hard disk in a slot of a controller. */
    public static class Attachment {
        private final Medium mDisk;
        private final String mController;
        private final int mPort;
        private final int mDevice;

        Attachment(Medium disk, String controller, int port, int device) {
            mDisk = disk;
            mController = controller;
            mPort = port;
            mDevice = device;
        }

        public Medium getDisk() {
            return mDisk;
        }

        public String getController() {
            return mController;
        }

        public int getPort() {
            return mPort;
        }

        public int getDevice() {
            return mDevice;
        }
    }

    /** A USB device filter. */
    public static class UsbFilter {
        public final String mName;
        public String mRemote = "";
        public boolean mActive;

        public UsbFilter(String name) {
            mName = name;
        }
    }

    private static class GuestProperty {
        final String mValue;
        final long mTimestamp;
        final String mFlags;

        GuestProperty(String value, long timestamp, String flags) {
            mValue = value;
            mTimestamp = timestamp;
            mFlags = flags == null ? "" : flags;
        }
    }

    private final HostModel mModel;
    private final String mId;
    private final String mName;
    private final String mBaseFolder;
    private final String mOsTypeId;
    private boolean mRegistered;
    private MachineState mState = MachineState.POWERED_OFF;
    private Object mDirectHolder;
    private boolean mSpawning;
    private final List<Session> mSessions = new ArrayList<Session>();
    private int mBootGeneration;
    private String mStateFile;

    public long mMemoryMB = 128;
    public long mVramMB = 8;
    public long mCpuCount = 1;
    public Boolean mHwVirtEx = Boolean.FALSE;
    public Boolean mNestedPaging = Boolean.FALSE;
    public Boolean mPae = Boolean.FALSE;
    public Boolean mAcpi = Boolean.TRUE;
    public Boolean mIoApic = Boolean.FALSE;
    public String mSnapshotFolder;
    public ClipboardMode mClipboardMode = ClipboardMode.BIDIRECTIONAL;
    public final Map<Long, DeviceType> mBootOrder = new LinkedHashMap<Long, DeviceType>();
    public final Map<String, String> mExtraData = new LinkedHashMap<String, String>();
    public final Map<String, Object[]> mSharedFolders = new LinkedHashMap<String, Object[]>();
    public final List<Nic> mNics = new ArrayList<Nic>();
    public boolean mAudioEnabled;
    public AudioControllerType mAudioController = AudioControllerType.AC_97;
    public boolean mVrdpEnabled;
    public long mVrdpPort = 3389;
    public boolean mVrdpReuseSingleConnection;
    public boolean mUsbEnabled;
    public final List<UsbFilter> mUsbFilters = new ArrayList<UsbFilter>();
    public Medium mDvd;
    public Medium mFloppy;
    public boolean mFloppyEnabled = true;
    private final List<Controller> mControllers = new ArrayList<Controller>();
    private final List<Attachment> mAttachments = new ArrayList<Attachment>();
    private final Map<String, GuestProperty> mGuestProperties = new LinkedHashMap<String, GuestProperty>();

    Machine(HostModel model, String id, String name, String osTypeId, String baseFolder, long adapterCount) {
        mModel = model;
        mId = id;
        mName = name;
        mOsTypeId = osTypeId;
        mBaseFolder = baseFolder;
        for (int i = 0; i < adapterCount; i++) {
            Nic nic = new Nic();
            // MAC addresses are random with 02 as their first byte, whereas VirtualBox generates
            // them under its own 08:00:27 prefix.
            nic.mMac = String.format("02%02X%08X", RANDOM.nextInt(256), RANDOM.nextInt());
            mNics.add(nic);
        }
        mControllers.add(new Controller("IDE", StorageBus.IDE, StorageControllerType.PIIX_4));
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getOsTypeId() {
        return mOsTypeId;
    }

    public boolean isRegistered() {
        return mRegistered;
    }

    void setRegistered(boolean registered) {
        mRegistered = registered;
    }

    public String getSettingsFile() {
        return mBaseFolder + "/" + mName + "/" + mName + ".xml";
    }

    public String getLogFolder() {
        return mBaseFolder + "/" + mName + "/Logs";
    }

    public MachineState getState() {
        return mState;
    }

    public SessionState getSessionState() {
        if (mSpawning) {
            return SessionState.SPAWNING;
        }
        return mDirectHolder != null ? SessionState.OPEN : SessionState.CLOSED;
    }

    public Nic getNic(long slot) {
        if (slot < 0 || slot >= mNics.size()) {
            throw fault("Invalid network adapter slot " + slot + " (must be less than " + mNics.size() + ")");
        }
        return mNics.get((int) slot);
    }

    /** The settings file's content. */
    String settingsXml() {
        StringBuilder xml = new StringBuilder();
        xml.append("<?xml version=\"1.0\"?>\n");
        // The version always carries the suffix linux, whatever the host runs, whereas VirtualBox
        // writes its host platform there. The file also holds only the elements this model keeps,
        // fewer than a VirtualBox settings file has.
        xml.append("<VirtualBox xmlns=\"http://www.innotek.de/VirtualBox-settings\" version=\"1.8-linux\">\n");
        xml.append("  <Machine uuid=\"{").append(mId).append("}\" name=\"").append(escape(mName))
            .append("\" OSType=\"").append(escape(mOsTypeId)).append("\"");
        if (mStateFile != null) {
            xml.append(" stateFile=\"").append(escape(mStateFile)).append("\"");
        }
        xml.append(">\n");
        if (!mExtraData.isEmpty()) {
            xml.append("    <ExtraData>\n");
            for (Map.Entry<String, String> item : mExtraData.entrySet()) {
                xml.append("      <ExtraDataItem name=\"").append(escape(item.getKey())).append("\" value=\"")
                    .append(escape(item.getValue())).append("\"/>\n");
            }
            xml.append("    </ExtraData>\n");
        }
        xml.append("    <Hardware>\n");
        xml.append("      <CPU count=\"").append(mCpuCount).append("\">\n");
        xml.append("        <HardwareVirtEx enabled=\"").append(mHwVirtEx).append("\"/>\n");
        xml.append("        <HardwareVirtExNestedPaging enabled=\"").append(mNestedPaging).append("\"/>\n");
        xml.append("        <PAE enabled=\"").append(mPae).append("\"/>\n");
        xml.append("      </CPU>\n");
        xml.append("      <Memory RAMSize=\"").append(mMemoryMB).append("\"/>\n");
        xml.append("      <Boot>\n");
        for (Map.Entry<Long, DeviceType> order : mBootOrder.entrySet()) {
            xml.append("        <Order position=\"").append(order.getKey()).append("\" device=\"")
                .append(order.getValue() == DeviceType.NULL ? "None" : order.getValue().value()).append("\"/>\n");
        }
        xml.append("      </Boot>\n");
        xml.append("      <Display VRAMSize=\"").append(mVramMB).append("\" monitorCount=\"1\"/>\n");
        xml.append("      <RemoteDisplay enabled=\"").append(mVrdpEnabled).append("\" port=\"").append(mVrdpPort)
            .append("\" reuseSingleConnection=\"").append(mVrdpReuseSingleConnection).append("\"/>\n");
        xml.append("      <BIOS>\n");
        xml.append("        <ACPI enabled=\"").append(mAcpi).append("\"/>\n");
        xml.append("        <IOAPIC enabled=\"").append(mIoApic).append("\"/>\n");
        xml.append("      </BIOS>\n");
        xml.append("      <DVDDrive>\n");
        if (mDvd != null) {
            xml.append("        <Image uuid=\"{").append(mDvd.getId()).append("}\"/>\n");
        }
        xml.append("      </DVDDrive>\n");
        xml.append("      <FloppyDrive enabled=\"").append(mFloppyEnabled).append("\">\n");
        if (mFloppy != null) {
            xml.append("        <Image uuid=\"{").append(mFloppy.getId()).append("}\"/>\n");
        }
        xml.append("      </FloppyDrive>\n");
        xml.append("      <USBController enabled=\"").append(mUsbEnabled).append("\">\n");
        for (UsbFilter filter : mUsbFilters) {
            xml.append("        <DeviceFilter name=\"").append(escape(filter.mName)).append("\" active=\"")
                .append(filter.mActive).append("\" remote=\"").append(escape(filter.mRemote)).append("\"/>\n");
        }
        xml.append("      </USBController>\n");
        xml.append("      <Network>\n");
        for (int i = 0; i < mNics.size(); i++) {
            Nic nic = mNics.get(i);
            // the file names the Intel adapters without the API's leading "I"
            xml.append("        <Adapter slot=\"").append(i).append("\" enabled=\"").append(nic.mEnabled)
                .append("\" MACAddress=\"").append(nic.mMac).append("\" cable=\"").append(nic.mCableConnected)
                .append("\" type=\"").append(nic.mType.value().replaceFirst("^I(?=\\d)", "")).append("\">\n");
            if (nic.mAttachment == NetworkAttachmentType.NAT) {
                xml.append("          <NAT/>\n");
            } else if (nic.mAttachment == NetworkAttachmentType.BRIDGED) {
                xml.append("          <BridgedInterface name=\"").append(escape(nic.mHostInterface)).append("\"/>\n");
            }
            xml.append("        </Adapter>\n");
        }
        xml.append("      </Network>\n");
        // The audio driver is always written as Null, whereas VirtualBox writes the host audio
        // driver the machine is set to use.
        xml.append("      <AudioAdapter controller=\"").append(mAudioController.value())
            .append("\" driver=\"Null\" enabled=\"").append(mAudioEnabled).append("\"/>\n");
        xml.append("      <SharedFolders>\n");
        for (Map.Entry<String, Object[]> folder : mSharedFolders.entrySet()) {
            xml.append("        <SharedFolder name=\"").append(escape(folder.getKey())).append("\" hostPath=\"")
                .append(escape(String.valueOf(folder.getValue()[0]))).append("\" writable=\"")
                .append(folder.getValue()[1]).append("\"/>\n");
        }
        xml.append("      </SharedFolders>\n");
        xml.append("      <Clipboard mode=\"").append(mClipboardMode.value()).append("\"/>\n");
        xml.append("      <Guest memoryBalloonSize=\"0\" statisticsUpdateInterval=\"0\"/>\n");
        xml.append("    </Hardware>\n");
        xml.append("    <StorageControllers>\n");
        for (Controller controller : mControllers) {
            xml.append("      <StorageController name=\"").append(escape(controller.getName())).append("\" type=\"")
                .append(controller.getControllerType() == StorageControllerType.INTEL_AHCI ? "AHCI"
                        : controller.getControllerType().value())
                .append("\" PortCount=\"").append(controller.getBus() == StorageBus.SATA ? 30 : 2).append("\"/>\n");
        }
        xml.append("    </StorageControllers>\n");
        xml.append("    <HardDiskAttachments>\n");
        for (Attachment attachment : mAttachments) {
            xml.append("      <HardDiskAttachment hardDisk=\"{").append(attachment.getDisk().getId())
                .append("}\" controller=\"").append(escape(attachment.getController())).append("\" port=\"")
                .append(attachment.getPort()).append("\" device=\"").append(attachment.getDevice()).append("\"/>\n");
        }
        xml.append("    </HardDiskAttachments>\n");
        xml.append("  </Machine>\n");
        xml.append("</VirtualBox>\n");
        return xml.toString();
    }

    private static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            .replace("\"", "&quot;");
    }

    // ---- storage

    public Controller addStorageController(String name, StorageBus bus) {
        if (findController(name) != null) {
            throw fault("Storage controller named '" + name + "' already exists");
        }
        StorageControllerType type = bus == StorageBus.SATA ? StorageControllerType.INTEL_AHCI
            : StorageControllerType.PIIX_4;
        Controller controller = new Controller(name, bus, type);
        mControllers.add(controller);
        return controller;
    }

    public Controller getStorageController(String name) {
        Controller controller = findController(name);
        if (controller == null) {
            throw fault("Could not find a storage controller named '" + name + "'");
        }
        return controller;
    }

    private Controller findController(String name) {
        for (Controller controller : mControllers) {
            if (controller.getName().equals(name)) {
                return controller;
            }
        }
        return null;
    }

    public List<Attachment> getAttachments() {
        return new ArrayList<Attachment>(mAttachments);
    }

    public void attachHardDisk(String diskId, String controllerName, int port, int device) {
        Medium disk = mModel.getMedium(Medium.Kind.HARD_DISK, diskId);
        getStorageController(controllerName);
        // Port and device are not checked against the controller's port count, as VirtualBox
        // checks them. Only a taken slot or the same disk attached twice is refused.
        for (Attachment attachment : mAttachments) {
            if (attachment.getController().equals(controllerName) && attachment.getPort() == port
                && attachment.getDevice() == device) {
                throw fault("Hard disk '" + attachment.getDisk().getLocation() + "' is already attached to port "
                            + port + ", device " + device + " of controller '" + controllerName + "'");
            }
            if (attachment.getDisk() == disk) {
                throw fault("Hard disk '" + disk.getLocation() + "' is already attached to this machine");
            }
        }
        mAttachments.add(new Attachment(disk, controllerName, port, device));
    }

    public void detachHardDisk(String controllerName, int port, int device) {
        for (Iterator<Attachment> it = mAttachments.iterator(); it.hasNext();) {
            Attachment attachment = it.next();
            if (attachment.getController().equals(controllerName) && attachment.getPort() == port
                && attachment.getDevice() == device) {
                it.remove();
                return;
            }
        }
        throw fault("No hard disk attached to port " + port + ", device " + device + " of controller '"
                    + controllerName + "'");
    }

    void attachInitialDisk(Medium disk) {
        mAttachments.add(new Attachment(disk, "IDE", 0, 0));
    }

    public void mountImage(Medium.Kind kind, String imageId) {
        Medium image = mModel.getMedium(kind, imageId);
        if (kind == Medium.Kind.DVD) {
            mDvd = image;
        } else {
            mFloppy = image;
        }
    }

    boolean uses(Medium medium) {
        if (mDvd == medium || mFloppy == medium) {
            return true;
        }
        for (Attachment attachment : mAttachments) {
            if (attachment.getDisk() == medium) {
                return true;
            }
        }
        return false;
    }

    public void createSharedFolder(String name, String hostPath, boolean writable) {
        if (mSharedFolders.containsKey(name)) {
            throw fault("Shared folder named '" + name + "' already exists");
        }
        mSharedFolders.put(name, new Object[] {hostPath, writable});
    }

    // ---- guest properties

    public String getGuestPropertyValue(String name) {
        GuestProperty property = mGuestProperties.get(name);
        return property == null ? "" : property.mValue;
    }

    /** In nanoseconds since the epoch, 0 if the property is not set. */
    public long getGuestPropertyTimestamp(String name) {
        GuestProperty property = mGuestProperties.get(name);
        return property == null ? 0 : property.mTimestamp;
    }

    public void setGuestProperty(String name, String value, String flags) {
        if (value == null || value.length() == 0) {
            mGuestProperties.remove(name);
        } else {
            mGuestProperties.put(name, new GuestProperty(value, mModel.now() * 1000000L, flags));
        }
    }

    /** What the guest reports once it has booted. */
    private void guestBooted() {
        // Every enabled, attached adapter reports Up with a made-up address, and no user is ever
        // logged in, whatever the guest is. In VirtualBox these properties come from the Guest
        // Additions, and only when they are installed.
        int count = 0;
        for (int i = 0; i < mNics.size(); i++) {
            Nic nic = mNics.get(i);
            if (!nic.mEnabled || nic.mAttachment == NetworkAttachmentType.NULL) {
                continue;
            }
            String prefix = GUEST_INFO + "Net/" + i;
            setGuestProperty(prefix + "/V4/IP", mModel.getGuestAddress(mId, i), "TRANSIENT");
            setGuestProperty(prefix + "/V4/Netmask", mModel.getGuestNetmask(), "TRANSIENT");
            setGuestProperty(prefix + "/Status", "Up", "TRANSIENT");
            count++;
        }
        setGuestProperty(GUEST_INFO + "Net/Count", Integer.toString(count), "TRANSIENT");
        setGuestProperty(GUEST_INFO + "OS/LoggedInUsers", "0", "TRANSIENT");
        setGuestProperty(GUEST_INFO + "OS/NoLoggedInUsers", "true", "TRANSIENT");
        if (mFloppy != null && mFloppyEnabled) {
            try {
                Files.copy(Paths.get(mFloppy.getLocation()), Paths.get(mBaseFolder, mName, "floppy.img"),
                           StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                // the guest is prepared all the same
            }
            setGuestProperty("/VDA/sysprepFinished", "true", "");
            powerButton();
        }
    }

    /** Transient properties and what the guest reported end with the guest. */
    private void clearGuestInfo() {
        for (Iterator<Map.Entry<String, GuestProperty>> it = mGuestProperties.entrySet().iterator(); it.hasNext();) {
            Map.Entry<String, GuestProperty> entry = it.next();
            if (entry.getKey().startsWith(GUEST_INFO) || entry.getValue().mFlags.contains("TRANSIENT")) {
                it.remove();
            }
        }
    }

    private void scheduleGuestBoot() {
        final int generation = ++mBootGeneration;
        mModel.schedule(mModel.getGuestBootMillis(), new Runnable() {
            public void run() {
                if (mState == MachineState.RUNNING && generation == mBootGeneration) {
                    guestBooted();
                }
            }
        });
    }

    // ---- sessions

    void openDirect(Session session) {
        checkRegistered();
        session.checkClosed();
        if (getSessionState() != SessionState.CLOSED) {
            throw fault("The machine '" + mName + "' is already locked by a session (state "
                        + getSessionState().value() + ")");
        }
        mDirectHolder = session;
        session.open(this, Session.Type.DIRECT);
    }

    void openShared(Session session) {
        checkRegistered();
        session.checkClosed();
        if (getSessionState() != SessionState.OPEN) {
            throw fault("The machine '" + mName + "' has no open session (state " + getSessionState().value() + ")");
        }
        mSessions.add(session);
        session.open(this, Session.Type.SHARED);
    }

    void directSessionClosed(Session session) {
        if (mDirectHolder == session) {
            mDirectHolder = null;
        }
    }

    void sessionClosed(Session session) {
        mSessions.remove(session);
    }

    /**
     * Spawns the machine's process, which starts the machine (or restores its saved state) and
     * then holds its session.
     */
    Progress launch(final Session session, String type) {
        checkRegistered();
        session.checkClosed();
        if (!"vrdp".equals(type) && !"headless".equals(type) && !"gui".equals(type)) {
            throw fault("Invalid session type: '" + type + "'");
        }
        if (getSessionState() != SessionState.CLOSED) {
            throw fault("The machine '" + mName + "' is already locked by a session (state "
                        + getSessionState().value() + ")");
        }
        if (mState != MachineState.POWERED_OFF && mState != MachineState.ABORTED && mState != MachineState.SAVED) {
            throw invalidState("PoweredOff, Aborted or Saved");
        }
        final boolean restore = mState == MachineState.SAVED;
        mSpawning = true;
        session.spawning(this);
        return new Progress(mModel, mModel.getOperationMillis(), new Runnable() {
            public void run() {
                mSpawning = false;
                mState = restore ? MachineState.RESTORING : MachineState.STARTING;
                for (Nic nic : mNics) {
                    if (nic.mEnabled && nic.mAttachment == NetworkAttachmentType.BRIDGED
                        && !mModel.hasHostInterface(nic.mHostInterface)) {
                        mState = restore ? MachineState.SAVED : MachineState.POWERED_OFF;
                        if (session.getState() == SessionState.SPAWNING) {
                            session.ended();
                        }
                        throw fault("Nonexistent host networking interface, name '" + nic.mHostInterface + "'");
                    }
                }
                mDirectHolder = VM_PROCESS;
                if (session.getState() == SessionState.SPAWNING) {
                    session.open(Machine.this, Session.Type.REMOTE);
                    mSessions.add(session);
                }
                mModel.schedule(mModel.getOperationMillis(), new Runnable() {
                    public void run() {
                        if (mState == MachineState.STARTING || mState == MachineState.RESTORING) {
                            if (restore) {
                                mModel.removeStateFile(mStateFile);
                                mStateFile = null;
                                mModel.saveSettings(Machine.this);
                            }
                            mState = MachineState.RUNNING;
                            scheduleGuestBoot();
                        }
                    }
                });
            }
        });
    }

    /** The machine's process ends: its session and the sessions that joined it close. */
    private void processEnded(MachineState state) {
        mState = state;
        mBootGeneration++;
        if (mDirectHolder == VM_PROCESS) {
            mDirectHolder = null;
        }
        for (Session session : mSessions) {
            session.ended();
        }
        mSessions.clear();
        clearGuestInfo();
    }

    // ---- console

    public Progress powerDown() {
        if (mState != MachineState.RUNNING && mState != MachineState.PAUSED && mState != MachineState.STUCK) {
            throw invalidState("Running, Paused or Stuck");
        }
        return stop(mModel.getOperationMillis());
    }

    private Progress stop(long millis) {
        mState = MachineState.STOPPING;
        return new Progress(mModel, millis, new Runnable() {
            public void run() {
                processEnded(MachineState.POWERED_OFF);
            }
        });
    }

    public void powerButton() {
        if (mState != MachineState.RUNNING) {
            throw invalidState("Running");
        }
        final int generation = mBootGeneration;
        // The guest here always shuts down after guestShutdownMillis, whatever mAcpi holds.
        // VirtualBox only sends an ACPI power-button event, which the guest may act on or ignore.
        mModel.schedule(mModel.getGuestShutdownMillis(), new Runnable() {
            public void run() {
                if (mState == MachineState.RUNNING && generation == mBootGeneration) {
                    stop(mModel.getOperationMillis());
                }
            }
        });
    }

    public void reset() {
        if (mState != MachineState.RUNNING && mState != MachineState.PAUSED) {
            throw invalidState("Running or Paused");
        }
        clearGuestInfo();
        mState = MachineState.RUNNING;
        scheduleGuestBoot();
    }

    public void resume() {
        if (mState != MachineState.PAUSED) {
            throw invalidState("Paused");
        }
        mState = MachineState.RUNNING;
    }

    public Progress saveState() {
        if (mState != MachineState.RUNNING && mState != MachineState.PAUSED) {
            throw invalidState("Running or Paused");
        }
        mState = MachineState.SAVING;
        return new Progress(mModel, mModel.getOperationMillis(), new Runnable() {
            public void run() {
                String folder = mSnapshotFolder != null ? mSnapshotFolder : mBaseFolder + "/" + mName + "/Snapshots";
                mStateFile = folder + (folder.endsWith("/") ? "" : "/") + "{" + mId + "}.sav";
                mModel.addStateFile(mStateFile);
                processEnded(MachineState.SAVED);
                mModel.saveSettings(Machine.this);
            }
        });
    }

    public void forgetSavedState(boolean remove) {
        if (mState != MachineState.SAVED) {
            throw invalidState("Saved");
        }
        if (remove) {
            mModel.removeStateFile(mStateFile);
        }
        mStateFile = null;
        mState = MachineState.POWERED_OFF;
        mModel.saveSettings(this);
    }

    public void adoptSavedState(String path) {
        if (mState != MachineState.POWERED_OFF && mState != MachineState.ABORTED) {
            throw invalidState("PoweredOff or Aborted");
        }
        if (!mModel.hasStateFile(path)) {
            throw fault("Could not find file for the saved state '" + path + "' (VERR_FILE_NOT_FOUND)");
        }
        mStateFile = path;
        mState = MachineState.SAVED;
        mModel.saveSettings(this);
    }

    public boolean isRunning() {
        return mState == MachineState.RUNNING || mState == MachineState.PAUSED || mState == MachineState.STUCK
            || mState == MachineState.STARTING || mState == MachineState.RESTORING
            || mState == MachineState.SAVING || mState == MachineState.STOPPING;
    }

    void checkRegistered() {
        if (!mRegistered) {
            throw fault("The machine '" + mName + "' is not registered");
        }
    }

    private ModelFault invalidState(String expected) {
        return new ModelFault(ModelFault.E_FAIL, "IConsole", "Invalid machine state: " + mState.value()
                              + " (must be " + expected + ")");
    }

    private ModelFault fault(String text) {
        return new ModelFault(ModelFault.E_FAIL, "IMachine", text);
    }
}
