/*
 * Manages desktops on a VirtualBox 3.0 host through its web service API. open() logs on through an
 * IWebsessionManager and stores the resulting IVirtualBox reference, which every later call uses;
 * it also registers host CPU and RAM metrics that getHostMetrics reads later. Calls that change a
 * desktop take the inherited session lock, open a session on the machine with getSession, act on
 * the session's machine or console, and close the session in a finally block. Desktops are built
 * from VBDesktop settings and attached to iSCSI disks, and they can be powered, suspended,
 * restored, imported from unmanaged VDI machines, or exported to VDI. Failures go to the inherited
 * handleWebServiceException and handleConnectionException.
 */
package com.sun.vda.service.vbox.ws;

import com.sun.vda.service.api.ConnectionException;
import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.core.Startable;
import com.sun.vda.service.core.jobs.JobMgr;
import com.sun.vda.service.util.CustomSSLSocketFactory;
import com.sun.vda.service.vbox.HostMetrics;
import com.sun.vda.service.vbox.VBConfigFileImpl304;
import com.sun.vda.service.vbox.VBDesktop;
import com.sun.xml.ws.commons.virtualbox_3_0.IAudioAdapter;
import com.sun.xml.ws.commons.virtualbox_3_0.IBIOSSettings;
import com.sun.xml.ws.commons.virtualbox_3_0.IConsole;
import com.sun.xml.ws.commons.virtualbox_3_0.IDVDDrive;
import com.sun.xml.ws.commons.virtualbox_3_0.IDVDImage;
import com.sun.xml.ws.commons.virtualbox_3_0.IFloppyDrive;
import com.sun.xml.ws.commons.virtualbox_3_0.IFloppyImage;
import com.sun.xml.ws.commons.virtualbox_3_0.IHardDisk;
import com.sun.xml.ws.commons.virtualbox_3_0.IHostNetworkInterface;
import com.sun.xml.ws.commons.virtualbox_3_0.IMachine;
import com.sun.xml.ws.commons.virtualbox_3_0.IMedium;
import com.sun.xml.ws.commons.virtualbox_3_0.INetworkAdapter;
import com.sun.xml.ws.commons.virtualbox_3_0.IPerformanceCollector;
import com.sun.xml.ws.commons.virtualbox_3_0.IProgress;
import com.sun.xml.ws.commons.virtualbox_3_0.ISession;
import com.sun.xml.ws.commons.virtualbox_3_0.IUSBController;
import com.sun.xml.ws.commons.virtualbox_3_0.IUSBDeviceFilter;
import com.sun.xml.ws.commons.virtualbox_3_0.IUnknown;
import com.sun.xml.ws.commons.virtualbox_3_0.IVRDPServer;
import com.sun.xml.ws.commons.virtualbox_3_0.IVirtualBox;
import com.sun.xml.ws.commons.virtualbox_3_0.IVirtualBoxErrorInfo;
import com.sun.xml.ws.commons.virtualbox_3_0.IWebsessionManager;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.ws.Holder;
import javax.xml.ws.WebServiceException;

import org.virtualbox_3_0.AudioControllerType;
import org.virtualbox_3_0.ClipboardMode;
import org.virtualbox_3_0.DeviceType;
import org.virtualbox_3_0.DriveState;
import org.virtualbox_3_0.HardDiskVariant;
import org.virtualbox_3_0.HostNetworkInterfaceStatus;
import org.virtualbox_3_0.IHardDiskAttachment;
import org.virtualbox_3_0.IRemoteDisplayInfo;
import org.virtualbox_3_0.MachineState;
import org.virtualbox_3_0.MediaState;
import org.virtualbox_3_0.NetworkAdapterType;
import org.virtualbox_3_0.NetworkAttachmentType;
import org.virtualbox_3_0.SessionState;
import org.virtualbox_3_0.StorageBus;
import org.virtualbox_3_0.StorageControllerType;

/**
 * Remote handles such as adapters, consoles, drives and images are passed to releaseRemote once
 * used, so references do not pile up on the web service.
 */
public class VBConnectionImpl30 extends VBConnection {
    /**
     * Shared by all instances; its only use is to pick the random pause between metric query
     * retries.
     */
    private static final Random RANDOM = new Random();
    private static final int MEMORY_BLOCK_SIZE = 1048576;  // 1 MB in bytes
    private static final String VDI_EXTENSION = "vdi";
    /**
     * Guest property that setDesktopSysprepArgs writes for the guest to read.
     */
    private static final String SYSPREP_ARGS_PROP = "/VirtualBox/HostGuest/SysprepArgs";
    /**
     * Guest property holding a return code, read back by getDesktopSysprepRetCode.
     */
    private static final String SYSPREP_RETCODE_PROP = "/VirtualBox/HostGuest/SysprepRet";
    /**
     * Guest property holding a second return code, read back by getDesktopSysprepVBRetCode.
     */
    private static final String SYSPREP_VB_RETCODE_PROP = "/VirtualBox/HostGuest/SysprepVBoxRC";

    // vbox metric filter strings
    private static final String BASE_METRICS = "CPU/Load,RAM/Usage";

    /**
     * Each FILTER_ constant names one averaged submetric of the BASE_METRICS families, and
     * getHostMetrics matches the returned names against these exact strings.
     */
    private static final String FILTER_CPU_USER =  "CPU/Load/User:avg";
    private static final String FILTER_CPU_KERN = "CPU/Load/Kernel:avg";
    private static final String FILTER_MEM_TOTAL = "RAM/Usage/Total:avg";
    private static final String FILTER_MEM_FREE = "RAM/Usage/Free:avg";
    private static final String FILTER_MEM_USED = "RAM/Usage/Used:avg";
    /**
     * All five filters are joined with commas into one string, so queryMetrics needs only one
     * collector round trip per poll.
     */
    private static final String FILTER_METRICS = FILTER_CPU_USER + "," + FILTER_CPU_KERN  + "," + FILTER_MEM_TOTAL + "," + FILTER_MEM_FREE + "," + FILTER_MEM_USED;

    /**
     * Instance logger named after this class; the static metric constants above are shared.
     */
    private Logger mLogger = Logger.getLogger(VBConnectionImpl30.class.getName());
    /**
     * Both references are null until the first open() and are replaced on each reconnect; every
     * other method reads mVbox, so open() must succeed before any other call.
     */
    private IWebsessionManager mWebMgr;
    private IVirtualBox mVbox;

    /**
     * -1 means "not fetched yet"; getCpuCoreCount fills it on its first successful call and reuses
     * it afterwards.
     */
    private int mCpuCoreCount = -1;
    /**
     * Same caching rule as mCpuCoreCount, filled by getCpuCoreSpeed.
     */
    private int mCpuCoreSpeed = -1;

    static {
        // Runs once when the class loads, before any instance connects, and sets the default SSL
        // socket factory for every HttpsURLConnection in the JVM, not only for this class.
        HttpsURLConnection
                .setDefaultSSLSocketFactory(CustomSSLSocketFactory.getDefault());

    }
    
    /**
     * Only stores the connection parameters in the base class; no network traffic happens until
     * open() is called.
     */
    public VBConnectionImpl30(String host,  int port,  String user, String password) throws ConnectionException {
        super(host, port, user, password);
    }
    
    
    /**
     * Opens or reopens the web session. It drops any earlier logon, logs on again, marks the
     * connection enabled, registers the host metrics and records the connection time. Any failure,
     * including a bad URL or a refused logon, goes to handleConnectionException.
     */
    public void open() throws ConnectionException {
        // The service URL is built by the base class from the host and port given to the
        // constructor.
        String vboxURL = getServiceURL();

        // First disconnect if already connected
        try {
            // The old logon is dropped only when both references exist, and a failure there is
            // ignored, so a reconnect still goes ahead when the old server-side session is already
            // gone.
            if ((mWebMgr != null) && (mVbox != null)) {
                try {
                    mWebMgr.disconnect(mVbox);
                } catch (Exception e) {
                    // ignore
                }
            }

            // A new manager replaces the old one; the request context from the base class is
            // handed to it.
            mWebMgr = new IWebsessionManager(vboxURL, getRequestContext(), null);
            // User and password are passed as null at this call; the returned IVirtualBox
            // reference becomes the handle for all later calls.
            mVbox = mWebMgr.logon(null, null);

            // Mark this connection as enabled
            enableConnection();
            
            // Must run after logon because it needs mVbox. The collector is set up with a period
            // of 1 and a count of 1, and the 1200 ms pause below leaves time for at least one
            // sample before the first getHostMetrics call.
            setupMetrics();
            setConnectionTime(System.currentTimeMillis());
            
            // Reading the version here is also one more round trip that proves the new logon
            // works.
            String message = String.format("Connected to VirtualBox-%s at %s.", mVbox.getVersion(), vboxURL);
            mLogger.info(message);
			
			// pause after setting up metrics
			sleep(1200);
        }
        catch (Exception ex) {
            // Reached from any step above, so a connection can be marked enabled while metric
            // setup still fails.
            handleConnectionException(ex);
        }
    }


    /**
     * Returns null only if handleConnectionException returns without throwing.
     */
    public String getVersion() throws ConnectionException {
        try {
            return mVbox.getVersion();
        }
        catch (Exception ex) {
            handleConnectionException(ex);
            return null;
        }
    }

    /**
     * Shutdown runs on a best-effort basis. When the connection is disabled the base-class
     * checkers are stopped first. Any error, including the NullPointerException from closing a
     * connection that never opened, is swallowed.
     */
    public void close() {
        try {

            if (isDisabled()) {
                stopConnectionCheckers();
            }

            mWebMgr.disconnect(mVbox);
        }
        catch (Exception ex) {
            // ignore
        }
    }

    /**
     * A disabled connection rethrows the last recorded exception. Otherwise a cheap getVersion
     * call probes the link, and any failure triggers a full open(), which itself disconnects and
     * logs on again.
     */
    public void checkConnectionAndReconnect() throws ConnectionException {
        if (isDisabled()) {
            this.getLastException();
            throw getLastException();
        }
        else {
            try {
                // Only the probe matters here; the version string is discarded.
                mVbox.getVersion();
            }
            catch (Exception ex) {
                open();
            }
        }

    }


    /**
     * Returns true when the host knows the desktop's external id. The "Could not find a registered
     * machine" message counts as "not registered" and returns false. Any other web service error
     * goes to handleWebServiceException.
     */
    public boolean isDesktopRegistered(VBDesktop desktop) throws ServiceException {
        boolean registered = false;

        try {
            try {
                mVbox.getMachine(desktop.getExternalId());
                registered = true;

            } catch (WebServiceException wse) {
               // Detection relies on the server's message text, so a different wording of that
               // error would reach the handler instead of returning false.
               if (!wse.getMessage().contains("Could not find a registered machine")) {
                   throw wse;
               }
            }
        } catch (Exception ex) {
            // The desktop is passed so the handler can relate the failure to it.
            handleWebServiceException(ex, desktop);
        }

        return registered;
    }

    /**
     * Public entry point: the VM takes the desktop's own name and the default machine folder,
     * since the machine folder is null.
     */
    public void registerDesktop(VBDesktop desktop, LinkedList<String> hostNicNames, int rdpPort)
        throws ServiceException {
        // exportDesktop calls the private overload directly with a different name, no NIC names
        // and rdpPort -1.
        registerDesktop(desktop, desktop.getName(), hostNicNames, rdpPort, null);
    }

    /**
     * Builds a new VM in a fixed order. The machine is created and configured while still
     * unregistered, then registered, and only then given its disk. The disk must come last because
     * attachHardDiskToDesktop opens a session by machine id, and that needs a registered machine.
     * Errors at any step go to handleWebServiceException with the desktop.
     */
    private void registerDesktop(VBDesktop desktop, String name, LinkedList<String> hostNicNames, int rdpPort,
            String machineFolder) throws ServiceException {

        // A failure partway through is not undone here; for example, a VM registered before a disk
        // failure stays registered.
        try {
            // create the vm
            IMachine machine = createMachine(desktop, name, machineFolder);

            // set core properties
            configureMachine(desktop, machine);

            // configure devices
            configureDevices(desktop, machine, hostNicNames, rdpPort);

            // Activate the machine
            mVbox.registerMachine(machine);

            // Runs after registration so that, when no MAC was configured, the address VirtualBox
            // generated for adapter 0 can be read back and stored.
            updateDesktopMAC(machine, desktop);

            // connect the hard disk to the virtual machine
            configureHardDisk(desktop, machine);

        } catch (Exception ex) {
            handleWebServiceException(ex, desktop);
        }
    }

    /**
     * Writes back a MAC only when slot 0 on the desktop is empty; when a MAC was supplied,
     * configureNetwork has already applied it.
     */
    private void updateDesktopMAC(IMachine machine, VBDesktop desktop) throws ServiceException {

        // Only adapter 0 is handled; MACs for other adapters are never copied back.
        if (desktop.getNetworkAdapterMacAddress(0) == null) {
            // May be null if the machine has no adapter 0, in which case null is committed.
            String mac = getMachineMacAddress(machine);
            // store the generated MAC on the desktop
            desktop.commitNetworkAdapterMacAddress(0, mac);
        }
    }

    /**
     * The desktop's external id becomes the new machine's UUID, which is why later lookups can use
     * getMachine(desktop.getExternalId()).
     */
    private IMachine createMachine(VBDesktop desktop, String name, String machineFolder) throws ServiceException {
        // check type of create: default or external folder
        if (machineFolder == null) {
            // When no folder is given, the host's default machine folder is passed through the
            // inherited getMachineFolder before use.
            String machineFolderDefault = mVbox.getSystemProperties().getDefaultMachineFolder();
            //create the virtual machine
            return mVbox.createMachine(name, getOsType(desktop.getOsType()),
                    getMachineFolder(machineFolderDefault), desktop.getExternalId());
        } else {
            // Explicit folder: used as given, without the getMachineFolder adjustment.
            return mVbox.createMachine(name, getOsType(desktop.getOsType()), machineFolder, desktop.getExternalId());
        }
    }

    /**
     * Maps the desktop OS enum to VirtualBox OS type id strings. For example, winxp becomes
     * "WindowsXP", and any value not listed falls back to "Other".
     */
    private String getOsType(VBDesktop.OSType osType) {
        // The preset "Other" and the default branch give the same result, so an unlisted enum
        // value still yields a usable type id.
        String legacyOs = "Other";

        switch (osType) {
            case winnt4:
                legacyOs = "WindowsNT4";
                break;

            case win2k:
                legacyOs = "Windows2000";
                break;

            case winxp:
                legacyOs = "WindowsXP";
                break;

            case win2k3:
                legacyOs = "Windows2003";
                break;

            case win2k8:
                legacyOs = "Windows2008";
                break;

            case winvista:
                legacyOs = "WindowsVista";
                break;

            case win7:
                legacyOs = "Windows7";
                break;

            case ubuntu:
                legacyOs = "Ubuntu";
                break;

            case solaris:
                legacyOs = "Solaris";
                break;

            case opensolaris:
                legacyOs = "OpenSolaris";
                break;

            default:
                legacyOs = "Other";
        }

        return legacyOs;
    }

    /**
     * Copies the desktop's hardware settings onto the unregistered machine: memory and VRAM sizes,
     * clipboard off, extra data flags, disk serial, snapshot folder, virtualization options, CPU
     * count, BIOS flags and boot order. Nothing is saved here; the settings take effect when the
     * caller registers the machine.
     */
    private void configureMachine(VBDesktop desktop, IMachine machine) throws ServiceException {
        // Desktop sizes are in bytes and VirtualBox wants megabytes, rounded up. For example,
        // 1,610,612,736 bytes gives exactly 1536 MB, and 1,000,000 bytes gives ceil(0.954) = 1 MB
        // rather than 0.
        long machineMemSize = (long) Math.ceil((double) desktop.getMemorySize() / 1048576.0);
        // VRAM uses the same bytes-to-MB rounding, so 8,388,608 bytes becomes 8 MB.
        long videoMemSize = (long) Math.ceil((double) desktop.getVideoMemorySize() / 1048576.0);

        // set memory size
        machine.setMemorySize(machineMemSize);
        // Memory and VRAM are set as whole megabytes from the two values computed above.
        machine.setVRAMSize(videoMemSize);

        // disallow clipboard sharing
        machine.setClipboardMode(ClipboardMode.DISABLED);

        // preallocate RAM and enable RDP credentials
        machine.setExtraData("VBoxInternal/RamPreAlloc", "1");
        // This key is written again further down with the same value; the second write has no
        // extra effect.
        machine.setExtraData("VBoxInternal2/EnableGuestPropertiesVRDP", "1");
        // Together with the previous flag, this lets the VRDP server pass client logon credentials
        // to the guest.
        machine.setExtraData("VRDP/ProvideGuestCredentials", "1");

        // Add/Set disk Id
        String diskId = desktop.getDiskId();
        // The serial is attached to the IDE (piix3ide) primary master slot; for SATA disks
        // attachHardDiskToDesktop writes the matching AHCI key instead.
        if (diskId != null) {
            // Gives the guest a fixed disk serial number, taken from the desktop's diskId, such as
            // the one importUnmanagedDesktop derives from the source disk.
            machine.setExtraData("VBoxInternal/Devices/piix3ide/0/Config/PrimaryMaster/SerialNumber", diskId);
        }

        // Enable guest properties over VRDP
        machine.setExtraData("VBoxInternal2/EnableGuestPropertiesVRDP", "1");

        // set snapshot location
        machine.setSnapshotFolder(desktop.getSnapshotFolder());

        // Set Hardware Virtualization
        machine.setHWVirtExEnabled(new Boolean(desktop.getHwVirtEnabled()));
        // Nested paging is set independently of the hardware virtualization flag above; both come
        // straight from the desktop.
        machine.setHWVirtExNestedPagingEnabled(new Boolean(desktop.getHwVirtNestedPagingEnabled()));

        // PAE
        machine.setPAEEnabled(new Boolean((desktop.getPaeEnabled())));

        // The processor count is copied as given, with no check against the host's core count.
        machine.setCPUCount(desktop.getProcessorCount());

        // BIOS settings
        IBIOSSettings biosSettings = machine.getBIOSSettings();
        // The BIOS settings object is a separate remote handle, so both flags are set on it before
        // it is released.
        biosSettings.setACPIEnabled(new Boolean(desktop.getAcpiEnabled()));
        biosSettings.setIOAPICEnabled(new Boolean(desktop.getIoApicEnabled()));
        // Released right after use; the two settings were already applied to the machine.
        biosSettings.releaseRemote();

        // Boot order
        machine.setBootOrder(new Long(1), DeviceType.HARD_DISK);

    }

    /**
     * Sets up all non-disk devices on the unregistered machine in a fixed order: network, audio,
     * shared folders, VRDP, then USB.
     */
    private void configureDevices(VBDesktop desktop, IMachine machine, LinkedList<String> hostNicNames, int rdpPort)
            throws ServiceException {

        this.configureNetwork(desktop, machine, hostNicNames);

        this.configureAudio(desktop, machine);

        this.configureSharedFolders(machine, desktop);

        this.configureVRDPServer(machine, rdpPort);

        this.configureUSB(machine);
    }

    /**
     * Adds one USB filter named "allDevices" at index 0 and enables the controller. The filter is
     * marked active, and no vendor or product criteria are set on it here.
     */
    private void configureUSB(IMachine machine) {
        IUSBController usbController = machine.getUSBController();
        IUSBDeviceFilter usbDeviceFilter =
            usbController.createDeviceFilter("allDevices");

        // A remote value of "yes" limits the filter to USB devices from the remote display client
        // rather than from the host.
        usbDeviceFilter.setRemote("yes");
        usbDeviceFilter.setActive(true);

        // The filter is created first and then inserted at position 0; creating it alone does not
        // add it to the controller.
        usbController.insertDeviceFilter(new Long(0), usbDeviceFilter);

        // enable usb
        usbController.setEnabled(true);

        // Both handles are released only after the filter is inserted and the controller enabled.
        usbDeviceFilter.releaseRemote();
        usbController.releaseRemote();
    }

    /**
     * NAT desktops get a single adapter. With host networking, one bridged adapter is set up per
     * host NIC name. In both cases the count is capped by the host's adapter limit. For example,
     * three NIC names with a limit of 8 configure adapters 0 to 2, and host networking with a null
     * list configures none.
     */
    private void configureNetwork(VBDesktop desktop, IMachine machine, LinkedList<String> hostNicNames)
    throws ServiceException {

        // first check for NAT or host networking
        boolean lorHostNetwork = desktop.getPool().isHostNetworkingEnabled();
        // The default of one adapter applies to NAT.
        int numMachineNetworks = 1;
        // The loop condition unboxes this Long, so a null limit would throw a
        // NullPointerException.
        Long systemNetworkLimit = mVbox.getSystemProperties().getNetworkAdapterCount();

        // with host networking, use one adapter per host NIC name
        if (lorHostNetwork) {
            // A null list means zero adapters, not one.
            numMachineNetworks = hostNicNames == null ? 0 : hostNicNames.size();
        }

        // assign the number of network adapters supported/requested
        for (int i = 0; i < numMachineNetworks && i < systemNetworkLimit; i++) {

            // The index matches the desktop's per-adapter settings and the position in
            // hostNicNames.
            INetworkAdapter nic = machine.getNetworkAdapter(Long.valueOf(i));

            // A null type leaves the adapter type VirtualBox chose.
            String adapterType = desktop.getNetworkAdapterType(i);
            if (adapterType != null) {
                // Desktop types such as "82540EM" lack the leading letter of the
                // NetworkAdapterType value names, so "82540EM" becomes "I82540EM". Other types,
                // such as "Am79C970A", pass through unchanged.
                if (adapterType.startsWith("8254")) {
                    adapterType = "I" + adapterType;
                }
                // fromValue throws for a string that matches no enum value, which aborts the whole
                // registration.
                nic.setAdapterType(NetworkAdapterType.fromValue(adapterType));
            }

            // Set MAC address
            String mac = desktop.getNetworkAdapterMacAddress(i);
            // A null MAC lets VirtualBox generate one; for adapter 0 it is then read back by
            // updateDesktopMAC.
            if (mac != null) {
                mLogger.finest("Configuring networking for '" + desktop.getName() +
                        "' setting MAC address to " + mac);
                // The MAC is set before the adapter is attached and enabled.
                nic.setMACAddress(mac);
            }

            if (lorHostNetwork) {
                // bridge the connection to the set host NIC name
                nic.setHostInterface(hostNicNames.get(i));
                // The host interface must be set before attaching in bridged mode.
                nic.attachToBridgedInterface();
            }
            else {
                nic.attachToNAT();
            }

            // Cable connected and enabled are set for every configured adapter, whatever the
            // attachment mode.
            nic.setCableConnected(true);
            nic.setEnabled(true);
            nic.releaseRemote();
        }

    }

    /**
     * Changes audio only when the desktop names an adapter type. Otherwise the machine keeps
     * VirtualBox's default audio settings. The enabled flag is applied only together with a type.
     */
    private void configureAudio(VBDesktop desktop, IMachine machine) {
        String audioAdapterType = desktop.getAudioAdapterType();

        // if audio adapter is set lets configure
        if (audioAdapterType != null) {
            boolean audioAdapterEnabled = desktop.getAudioAdapterEnabled();
            IAudioAdapter audioAdapter = machine.getAudioAdapter();
            // An unknown type string makes fromValue throw and aborts registration.
            audioAdapter.setAudioController(AudioControllerType.fromValue(audioAdapterType));
            audioAdapter.setEnabled(audioAdapterEnabled);
            audioAdapter.releaseRemote();
        }
    }

    /**
     * Enables the VRDP server on the given port. A port of 0 or below skips this, which is how
     * exportDesktop, passing -1, leaves VRDP untouched.
     */
    private void configureVRDPServer(IMachine machine, int rdpPort) {
        if (rdpPort > 0) { // zero or negative will ignore this port
            IVRDPServer vrdpServer = machine.getVRDPServer();
            // With reuse off, a new client connection is not handled by reusing the existing one.
            vrdpServer.setReuseSingleConnection(false);
            vrdpServer.setPort(new Long(rdpPort));
            vrdpServer.setEnabled(true);
            vrdpServer.releaseRemote();
        }
    }

    /**
     * Walks share indexes from 0 upward and stops at the first index missing a name or a path. If
     * index 1 has no path, shares at index 2 and beyond are not created.
     */
    private void configureSharedFolders(IMachine machine, VBDesktop desktop) {
        for (int i = 0;;i++) {
            String shareName = desktop.getSharedFolderName(i);
            String sharePath = desktop.getSharedFolderPath(i);
            if (shareName != null && sharePath != null) {
                machine.createSharedFolder(shareName, sharePath, desktop.getSharedFolderWritable(i));
            } else {
                break;
            }
        }
    }

    /**
     * Returns adapter 0's MAC, or null when the machine has no adapter 0; only updateDesktopMAC
     * uses it.
     */
    private String getMachineMacAddress(IMachine machine) throws ServiceException {
        String hardwareAddress = null;

        INetworkAdapter nic1 = machine.getNetworkAdapter(new Long(0));
        if (nic1 != null) {
            hardwareAddress = nic1.getMACAddress();
        }

        return hardwareAddress;
    }

    /**
     * Finds or creates the desktop's iSCSI disk, attaches it through a session, then releases the
     * local disk handle.
     */
    private void configureHardDisk(VBDesktop desktop, IMachine machine) throws ServiceException {
        IHardDisk iSCSIHardDisk = registerHardDisk(desktop);

        attachHardDiskToDesktop(desktop, machine, iSCSIHardDisk);

        // The disk stays attached in the machine's saved settings; only this handle is released.
        iSCSIHardDisk.releaseRemote();
    }

    /**
     * Reuses a disk already registered at the desktop's iSCSI path. Otherwise it creates an iSCSI
     * disk whose target address, target IQN, LUN and initiator IQN come from the desktop's volume
     * and host.
     */
    private IHardDisk registerHardDisk(VBDesktop desktop) throws ServiceException {
        IHardDisk iSCSIHardDisk = null;
        try {
            // See if a disk with the same name is already registered
            iSCSIHardDisk = mVbox.findHardDisk(getIscsiDiskPath(desktop));
            mLogger.info("Found existing registered hard disk for desktop '" + desktop.getName() + "'.");
        }
        catch (Exception ex) {
            // create a hard disk for our machine
            iSCSIHardDisk = mVbox.createHardDisk("iSCSI", getIscsiDiskPath(desktop));
            // A failure inside the catch block, such as a missing volume, propagates to
            // registerDesktop's handler.
            iSCSIHardDisk.setProperty("TargetAddress", desktop.getVolume().getStorage().getIpOrDnsName());
            iSCSIHardDisk.setProperty("TargetName", desktop.getVolume().getIqn());
            iSCSIHardDisk.setProperty("LUN", Long.toString(desktop.getVolume().getLun()));
            iSCSIHardDisk.setProperty("InitiatorName", desktop.getHost().getInitiatorIqn());
        }

        return iSCSIHardDisk;
    }

    /**
     * Opens a session on the now registered machine. It adds a SATA controller when the desktop
     * wants SATA, attaches the disk at port 0, device 0, and saves the settings. The session lock
     * keeps other threads from opening a session on the host meanwhile.
     */
    private void attachHardDiskToDesktop(VBDesktop desktop, IMachine machine, IHardDisk iSCSIHardDisk)
    throws ServiceException {
        // Obtain VM lock for thread safety - it ensures sessions return to
        // closed state in a synchronous way, then open the session.
        synchronized (this.getSessionLock()) {
            // Starts null so the finally block can run even when getSession throws before
            // assigning it.
            ISession session = null;
            try {
                // Settings can be changed only through the session's mutable machine, not through
                // the machine object returned by createMachine.
                session = getSession(machine);

                // This handle is the session's copy of the machine, and it is released after
                // saveSettings.
                IMachine lmachine = session.getMachine();

                // Handle SATA controller/host bus settings
                if (StorageBus.fromValue(desktop.getHardDiskBus()) == StorageBus.SATA) {
                    // we need to add a SATA controller
                    // use the default name of 'SATA'
                    lmachine.addStorageController("SATA", StorageBus.SATA).releaseRemote();
                    // handle setting disk Id
                    String diskId = desktop.getDiskId();
                    // The SATA disk serial is written under the AHCI port 0 key, mirroring the IDE
                    // key set in configureMachine.
                    if (diskId != null) {
                        // Uses the same diskId value as the IDE serial key, so the disk reports
                        // the same serial on either bus.
                        lmachine.setExtraData("VBoxInternal/Devices/ahci/0/Config/Port0/SerialNumber", diskId);
                    }
                }

                // The hard disk bus string also serves as the controller name, so the SATA
                // controller above is named "SATA" to match it.
                lmachine.attachHardDisk(IMedium.cast(iSCSIHardDisk).getId(), desktop.getHardDiskBus(),
                        new Integer(0), new Integer(0));
                // Without saveSettings the attachment would be lost when the session closes.
                lmachine.saveSettings();
                // Released before the session closes in the finally block.
                lmachine.releaseRemote();
            }
            finally {
                // Passing true makes closeSession wait until the machine itself reports a closed
                // session, so the next operation finds it free.
                this.closeSession(session, true);
            }
        }
    }

    /**
     * Looks the machine up by the desktop's external id, then opens a session on it.
     */
    private ISession getSession(VBDesktop desktop) throws ServiceException {
        IMachine machine = mVbox.getMachine(desktop.getExternalId());
        return getSession(machine);
    }

    /**
     * Opens a direct session on the machine, or a shared one if a session is already open. It
     * first waits out a machine session that is CLOSING or SPAWNING, then waits for the new
     * session object to report CLOSED before opening and OPEN after. On failure it logs, calls
     * handleWebServiceException and returns null.
     */
    private ISession getSession(IMachine machine) throws ServiceException {
        ISession session = null;
        String id = null;
        String name = null;

        try {
            // id and name are read first so the log message in the catch block can name the
            // desktop.
            id = machine.getId();
            name = machine.getName();
            SessionState sessionState = machine.getSessionState();
            // 120 retries of 250 ms bound the wait at about 30 seconds.
            int sessionRetryCount = 120;

            // Wait if the machine state is intermediate
            while ((sessionState == SessionState.CLOSING ||
                    sessionState == SessionState.SPAWNING) 
                   && sessionRetryCount-- > 0) {
                mLogger.finest("Intermediate Session State '" + sessionState.toString() + "' for desktop '"
                        + name + "', waiting...");
                try {
                    // Errors while sleeping or re-reading the state are swallowed; the retry count
                    // alone ends the loop.
                    Thread.sleep(250);
                    sessionState = machine.getSessionState();

                } catch (Exception ignore) {
                    // keep busy waiting; the retry count bounds the loop
                }
            }

            // A fresh session object is taken from the web session manager for each call.
            session = mWebMgr.getSessionObject(mVbox);
            // The session object must be CLOSED before it can be opened, so this waits for that
            // first.
            waitForSessionState(session, SessionState.CLOSED, name);

            // Uses the machine state last read by the loop. If that state is still CLOSING or
            // SPAWNING after the retries, openSession is tried anyway.
            if (sessionState == SessionState.OPEN) {
                // An already open machine session is joined as a shared session instead of opening
                // a second direct one.
                mVbox.openExistingSession(session, id);
            }
            else {
                mVbox.openSession(session, id);
            }
            
            // openSession can return before the session object reports OPEN, so this waits until
            // it does.
            waitForSessionState(session, SessionState.OPEN, name);
            
            return session;
        }
        catch (Exception ex) {
            mLogger.severe("Could not open session for desktop '" + name + "'.");
            handleWebServiceException(ex);
            // Reached only if the handler returns; callers then hold a null session.
            return null;
        }
    }
    
    /**
     * Polls the session every 500 ms until it reaches the wanted state, giving up after about 20
     * seconds. Tracing retry from 40: the check passes 40 times with a sleep each time, and on the
     * 41st mismatch retry is 0 and the ServiceException is thrown.
     */
    public void waitForSessionState(ISession session, SessionState state, String desktopName) throws ServiceException {
    	SessionState currentState = session.getState();
        int retry = 40;    
        
        while (currentState != state) {
            if (retry-- == 0) {
                // Give up waiting for session and throw exception
                throw new ServiceException("Error waiting for session to become "
                		+ state + " for desktop " + desktopName);
            }
            
            sleep(500);
            // The state is re-read only after each sleep, so a session that reaches the wanted
            // state at once returns without sleeping.
            currentState = session.getState();
        }
    }

    /**
     * Closes a session. With closeMachine true it then polls the machine (40 tries of 500 ms,
     * about 20 s) until its session state is CLOSED, returning quietly if that never happens. All
     * errors are ignored, including the NullPointerException from a null session left by a failed
     * getSession.
     */
    private void closeSession(ISession session, boolean closeMachine) {
        if (closeMachine) {
            try {
                // attempt machine close
                String machineId = session.getMachine().getId();
                session.close();
                int retry = 40;
                
                // The machine is fetched anew from mVbox, because the session's machine reference
                // is no longer usable after close.
                IMachine machine = mVbox.getMachine(machineId);
                SessionState state = machine.getSessionState();
                while (state != SessionState.CLOSED) {
                    // Giving up here is silent; the caller cannot tell whether the machine
                    // finished closing.
                    if (retry-- <= 0) return;  // give up, machine did not close
                    sleep(500);
                    state = machine.getSessionState();
                }
            }
            catch ( Exception ex) {
                // ignore
            }
            
        }
        else {
            try {
                // Used after console operations such as start, power down or save, where the
                // caller does not need to wait for the machine's own session to close.
                session.close();
            }
            catch ( Exception ex) {
                // ignore
            }
        }
    }

    /**
     * Removes a desktop from this host. Any saved state is discarded, then the machine is
     * unregistered and its settings deleted, then the desktop's host reference is cleared. The
     * iSCSI disk data stays in place; only its registration is closed.
     */
    public void unregisterDesktop(VBDesktop desktop) throws ServiceException {
        try {
            // forget any saved state
            if (isDesktopSavedState(desktop)) {
                // A machine in the SAVED state is cleared first, since forgetDesktopState takes it
                // out of that state before the unregister steps run.
                forgetDesktopState(desktop);
            }

            // unregister and remove the hard disk
            unregisterDesktop(desktop.getExternalId(), true);

            // unset the host reference
            desktop.removeHostAndCleanup();
        } catch (Exception ex) {
            // Failures at any step, including in removeHostAndCleanup, go to the handler with the
            // desktop.
            handleWebServiceException(ex, desktop);
        }
    }

    /**
     * Detaches and closes the hard disks, notes the mounted floppy and DVD ids, waits for the
     * session to close, unregisters the machine, optionally deletes its settings file, then closes
     * the removable images if no other machine uses them.
     */
    private void unregisterDesktop(String externalId, boolean deleteDir) throws ServiceException {
        // Reached with the external id of a desktop, of an imported source machine, or of an
        // export copy.
        IMachine machine = mVbox.getMachine(externalId);

        // detach and close attached disks
        removeHardDiskAttachments(machine);

        // These ids must be read while the machine is still registered and the images still
        // mounted.
        String floppyId = getMachinesFloppyId(machine);
        // Null when no DVD image is mounted, in which case closeDVD does nothing.
        String dvdId = getMachinesDVDId(machine);

        // Ensure session is closed before trying to get the machine
        waitForSessionToClose(machine);
        // The handle from getMachine is released because unregisterMachine returns a fresh one.
        machine.releaseRemote();

        // Unregistering gives back the machine object, which is still needed for deleteSettings.
        machine = mVbox.unregisterMachine(externalId);

        if (deleteDir) {
            // Not deleting actual disk, only machine config
            machine.deleteSettings();
        }

        // Released whether or not the settings were deleted.
        machine.releaseRemote();

        // Close the floppy disk (if possible)
        closeFloppyDisk(floppyId);

        // Close the dvd (if possible)
        closeDVD(dvdId);
    }

    // Detach all attached hard disks and close them
    private void removeHardDiskAttachments(IMachine machine)
    throws ServiceException {
        // Collects disk ids during the session so the disks can be closed after it ends.
        List<String> hardDiskSet = new ArrayList<String>();

        // Obtain VM lock for thread safety - it ensures sessions return to
        // closed state in a synchronous way, then open the session.
        synchronized (this.getSessionLock()) {
            ISession session = null;
            try {
                // ensure machine is locked by checking session state
                waitForSessionToClose(machine);

                // Only the session's machine may detach disks.
                session = getSession(machine);
                IMachine lmachine = session.getMachine();

                // The list is read once and then walked while detaching, so the loop does not rely
                // on the list changing under it.
                List<IHardDiskAttachment> hardDiskAttachments =
                    lmachine.getHardDiskAttachments();
                for (IHardDiskAttachment ahd : hardDiskAttachments) {
                    // The disk id is taken before detaching, while the attachment still names it.
                    hardDiskSet.add(ahd.getHardDisk());  // copy array of disk references
                    // Each disk is detached by the controller, port and device of its attachment.
                    lmachine.detachHardDisk(ahd.getController(), new Integer(ahd.getPort()), new Integer(ahd.getDevice()));
                }

                // Saving is needed for the detachments to persist beyond the session.
                lmachine.saveSettings();
            }
            finally {
                closeSession(session, true);
            }
        }

        // Ensure session is closed before trying to get the machine
        waitForSessionToClose(machine);

        // Disks are closed only after the session has fully closed, when no attachment in the
        // saved settings refers to them any more.
        for (String diskId: hardDiskSet) {
            // A failure closing one disk propagates and leaves the rest unclosed.
            closeHardDisk(diskId);

        }

    }

    /**
     * Builds a disk proxy from a bare id and the remote port, then closes that disk's
     * registration; nothing here deletes the storage behind it.
     */
    private void closeHardDisk(String diskId) {
        IHardDisk hd = new IHardDisk(diskId, mVbox.getRemoteWSPort());
        hd.close();
    }

    /**
     * Closes the floppy image only when no machine still lists it; a null id means nothing was
     * mounted.
     */
    private void closeFloppyDisk(String floppyId) {

        if (floppyId == null) {
            return;
        }

        // The image is looked up by the id recorded before unregistering.
        IFloppyImage image = mVbox.getFloppyImage(floppyId);

        // check if image is registered
        // if it is not (== 0), close
        if (image.getMachineIds().size() == 0) {
            // An image still used by another machine is left registered.
            image.close();
        }

        // do this, so we don't leave dangling references
        image.releaseRemote();

    }

    /**
     * Closes the DVD image only when no machine still lists it. A read lock still held on it is
     * released first.
     */
    private void closeDVD(String dvdId) {

        if (dvdId == null) {
            return;
        }

        // Fails if the id no longer names a registered image, and the error propagates to the
        // caller.
        IDVDImage image = mVbox.getDVDImage(dvdId);

        // check if image is registered
        //  if it is not (== 0), close
        if (image.getMachineIds().size() == 0) {
            // Releases the read lock on an image that is still LOCKED_READ before closing it.
            if (image.getState() == MediaState.LOCKED_READ) {
                image.unlockRead();
            }
            image.close();
        }

        // do this, so we don't leave dangling references
        image.releaseRemote();

    }

    /**
     * Returns the mounted floppy image id, or null when the drive state is anything other than
     * IMAGE_MOUNTED.
     */
    private String getMachinesFloppyId(IMachine machine) {
        String floppyId = null;
        IFloppyDrive floppyDrive = machine.getFloppyDrive();
        DriveState driveState = floppyDrive.getState();

        if (driveState == DriveState.IMAGE_MOUNTED) {
            IFloppyImage image = floppyDrive.getImage();
            // Only the id is kept; the image handle is released right away.
            floppyId = image.getId();
            image.releaseRemote();
        }

        floppyDrive.releaseRemote();

        return floppyId;
    }

    /**
     * Same as getMachinesFloppyId, but for the DVD drive.
     */
    private String getMachinesDVDId(IMachine machine) {
        String dvdId = null;

        IDVDDrive dvdDrive = machine.getDVDDrive();
        DriveState driveState = dvdDrive.getState();

        // A drive in any other state, such as empty or host-drive passthrough, yields null.
        if (driveState == DriveState.IMAGE_MOUNTED) {
            IDVDImage image = dvdDrive.getImage();
            dvdId = image.getId();
            image.releaseRemote();
        }

        dvdDrive.releaseRemote();

        return dvdId;
    }

    //**************
    // Metric methods
    //**************

    public void setupMetrics() throws ServiceException {
        // Registers BASE_METRICS for the host object only, with a period of 1 and a count of 1, so
        // the collector keeps just the latest sample. open() calls this on every reconnect, since
        // a new logon needs its own setup.
        List<String> metricNames = new ArrayList<String>();
        List<IUnknown> metricObjects = new ArrayList<IUnknown>();

        try {
            metricNames.add(BASE_METRICS);
            // The host reference is wrapped as an IUnknown so it can be passed as the metric's
            // target object.
            metricObjects.add(new IUnknown(mVbox.getHost().getRef(), mVbox.getRemoteWSPort()));
            mVbox.getPerformanceCollector().setupMetrics(metricNames, metricObjects, new Long(1), new Long(1));
        }
        catch (Exception ex) {
            handleWebServiceException(ex);
        }
    }

    /**
     * Reads the five averaged host metrics in one query and turns them into a HostMetrics. Memory
     * values arrive in kilobytes and are converted to bytes. Any metric missing from the reply
     * keeps -1.
     */
    public HostMetrics getHostMetrics() throws ServiceException {

        List<String> retNames = new ArrayList<String>();
        List<Integer> retValues = new ArrayList<Integer>();
        
        try {
            // poll all metrics at once
            queryMetrics(FILTER_METRICS, retNames, retValues);

            // Fixed value passed as the CPU total to HostMetrics, next to the kernel plus user
            // sum.
            long cpuTotal = 100000;
            // If both CPU metrics are missing, the sum passed on is -2.
            long cpuKern = -1;
            long cpuUser = -1;
            long memTotal = -1;
            long memFree = -1;
            long memUsed = -1;
            
            // evaluate metrics collected and return api class
            for (int i=0; i < retNames.size(); i++) {
                // Names and values in the two lists share an index, as filled by queryMetrics.
                String name = retNames.get(i);
                if (name.equals(FILTER_CPU_KERN)){
                    // Stored as long so it can be added to cpuUser without int overflow.
                    cpuKern = retValues.get(i).intValue();
                }
                else if (name.equals(FILTER_CPU_USER)){
                    cpuUser = retValues.get(i).intValue();
                }
                else if (name.equals(FILTER_MEM_TOTAL)){
                    // value returned in kb, convert to bytes format
                    memTotal = retValues.get(i).intValue() * 1024L;
                }
                else if (name.equals(FILTER_MEM_FREE)){
                    // value returned in kb, convert to bytes format
                    memFree = retValues.get(i).intValue() * 1024L;
                }
                else if (name.equals(FILTER_MEM_USED)){
                    // value returned in kb, convert to bytes format
                    memUsed = retValues.get(i).intValue() * 1024L;
                }
            }            
            // The second argument is the sum of the kernel and user averages.
            return new HostMetrics(cpuTotal, (cpuKern + cpuUser), memTotal, memFree, memUsed);
        }
        catch (Exception ex) {
            handleWebServiceException(ex);
            return null;  // unreachable ...
        }
    }
    
    /**
     * Runs one metrics query with up to three attempts. A reply with null names is retried after a
     * random pause, and the third such reply throws error_vbhost_statistics. Results are appended
     * to the caller's lists. Because the method is synchronized, concurrent polls on one
     * connection run one at a time.
     */
    private synchronized void queryMetrics(String filter, List<String> metricNames, List<Integer> metricValues) throws ServiceException {
        int retry = 0;
        
        // retry becomes 1, 2 and 3 on the three passes, so the test "retry == 3" below is true
        // exactly on the last attempt.
        while (retry++ < 3) {
            try {
                // The Holders are created fresh on each attempt, so a failed attempt leaves
                // nothing behind for the next one.
                Holder<List<String>> returnNames = new Holder<List<String>>();
                Holder<List<IUnknown>> returnObjects = new Holder<List<IUnknown>>();
                Holder<List<String>> returnUnits = new Holder<List<String>>();
                Holder<List<Long>> returnScales = new Holder<List<Long>>();
                Holder<List<Long>> returnSequenceNumbers = new Holder<List<Long>>();
                Holder<List<Long>> returnDataIndices = new Holder<List<Long>>();
                Holder<List<Long>> returnDataLengths = new Holder<List<Long>>();

                // The filter list holds the single comma-joined filter string.
                List<String> metricNFilter = new ArrayList<String>();
                metricNFilter.add(filter);
                List<IUnknown> metricOFilter = new ArrayList<IUnknown>();
                // only return total host metrics (i.e., not desktop specific values)
                metricOFilter.add(new IUnknown(mVbox.getHost().getRef(), mVbox.getRemoteWSPort()));
                
                IPerformanceCollector pc = mVbox.getPerformanceCollector();
                // The returned values line up index by index with returnNames; the other outputs
                // are not used.
                List<Integer> tmpRetValues = pc.queryMetricsData(metricNFilter,  metricOFilter, 
                        returnNames, returnObjects, returnUnits, returnScales, 
                        returnSequenceNumbers, returnDataIndices, returnDataLengths);
                // The collector handle is released right after the query, before the result is
                // checked.
                pc.releaseRemote();
                
                // must have all return values
                if (returnNames.value == null) {
                    // A null names list means the reply is incomplete; this is retried rather than
                    // parsed.
                    if (retry == 3) {
                        mLogger.warning("Retries exceeded trying to get metrics from " + getServiceURL());
                        throw new ServiceException("error_vbhost_statistics", new String[] {getHostname()});
                    } else {
                        mLogger.warning("Got NULL metric data from host " + getServiceURL() + ", retrying...");

                        // pause is 1 to 5, so the argument to sleep ranges from 5 to 25.
                        int pause = RANDOM.nextInt(5) + 1;
                        sleep(pause * 5);

                        // Skips the break below so the loop tries again.
                        continue;
                    }

                } else {
                    // Lists are appended to, not replaced, so callers must pass empty lists.
                    metricNames.addAll(returnNames.value);
                    metricValues.addAll(tmpRetValues);
                }

                // Leaves the loop after the first complete reply.
                break;  // we were successful
            }
            catch (Exception ex) {
                // Exceptions go to the handler; the loop only continues if the handler returns.
                handleWebServiceException(ex);
            }
        }
    }

    /**
     * Returns the host's UTC time, or 0 if the call fails and the handler does not throw.
     */
    public long getHostTime() throws ServiceException {
        long hostTime = 0L;

        try {
            hostTime = mVbox.getHost().getUTCTime();
        }
        catch (Exception ex) {
            handleWebServiceException(ex);
        }

        return hostTime;
    }

    /**
     * The first successful call caches the host's processor count. If the call fails and the
     * handler returns, -1 is returned and the next call tries again.
     */
    public int getCpuCoreCount() throws ServiceException {
        try {
            // store to avoid unnecessary web hits
            if (mCpuCoreCount == -1) {
                // Host hardware is assumed not to change during the connection's lifetime; open()
                // does not clear this cache.
                mCpuCoreCount = mVbox.getHost().getProcessorCount().intValue();
            }
        }
        catch (Exception ex) {
            handleWebServiceException(ex);
        }

        return mCpuCoreCount;
    }

    /**
     * Caches the speed of processor 0 as the speed for all cores; it has the same -1 retry
     * behavior as getCpuCoreCount.
     */
    public int getCpuCoreSpeed() throws ServiceException {
        try {
            // store to avoid unnecessary web hits
            if (mCpuCoreSpeed == -1) {
                mCpuCoreSpeed = mVbox.getHost().getProcessorSpeed(0L).intValue();
            }
        }
        catch (Exception ex) {
            handleWebServiceException(ex);
        }

        return mCpuCoreSpeed;
    }

    /**
     * Returns the host's default machine folder as reported, without the getMachineFolder
     * adjustment used in createMachine.
     */
    public String getDefaultMachineFolder() throws ServiceException {
        try {
            return mVbox.getSystemProperties().getDefaultMachineFolder();
        }
        catch (Exception ex) {
            handleWebServiceException(ex);
            return null;
        }
    }


    /**
     * Lists the names of host interfaces that are UP, leaving out the vboxnet0 host-only
     * interface. The result is what a caller would pass as hostNicNames for bridged networking.
     */
    public List<String> getNetworkInterfaces() throws ServiceException {
        try {

            List<String> networkInterfaces = new ArrayList<String>();
            List<IHostNetworkInterface> hostNetInterfaces = mVbox.getHost().getNetworkInterfaces();

            // Interfaces that are down are skipped, along with vboxnet0.
            for (IHostNetworkInterface ihni : hostNetInterfaces) {
                if (ihni.getStatus().equals(HostNetworkInterfaceStatus.UP) &&
                    !ihni.getName().equals("vboxnet0"))
                    networkInterfaces.add(ihni.getName());
            }

            return networkInterfaces;
        }
        catch (Exception ex) {
            handleWebServiceException(ex);
            return null;
        }
    }

    /**
     * Maps every registered machine's id to its power state; machines whose id or state cannot be
     * read are left out instead of failing the whole call.
     */
    @SuppressWarnings("unchecked")
    public Hashtable<String, Startable.PowerState> getDesktopPowerStates() throws ServiceException {
        try {

            Hashtable idPowerStateHash =
                new Hashtable<String, Startable.PowerState>();

            // Covers all machines on the host, including ones this service did not create.
            List<IMachine> machines = mVbox.getMachines();
            for (IMachine machine : machines) {
                try {
                    idPowerStateHash.put(machine.getId().toString(),
                            getVdiPowerStateFromVboxPowerState(machine.getState()));
                }
                catch (Exception ex) {
                    // ignore machines whose state cannot be read
                }
            }

            return idPowerStateHash;
       }
        catch (Exception ex) {
            handleWebServiceException(ex);
            return null;
        }
    }

    /**
     * An unregistered desktop reports poweredOff rather than an error; otherwise the VirtualBox
     * state is mapped.
     */
    public Startable.PowerState getDesktopPowerState(VBDesktop desktop) throws ServiceException {

        try {
            // The registration check makes a separate round trip before the state is read.
            if (!isDesktopRegistered(desktop)) {
                return Startable.PowerState.poweredOff;
            }

            return getVdiPowerStateFromVboxPowerState(getVboxDesktopState(desktop));
        }
        catch (Exception ex) {
            handleWebServiceException(ex, desktop);
            return null; // we won't get here as the exception was thrown above
        }
    }

    /**
     * Maps VirtualBox machine states to power states. Transitional SAVING and STOPPING still count
     * as running, SAVED maps to suspended, and any state not listed, such as RESTORING, becomes
     * unknown.
     */
    private Startable.PowerState getVdiPowerStateFromVboxPowerState(MachineState state) {
        Startable.PowerState vdiState;

        switch (state) {
            case RUNNING:
                vdiState = Startable.PowerState.running;
                break;

            case STARTING:
                vdiState = Startable.PowerState.starting;
                break;

            // A machine still writing its saved state is reported as running until it reaches
            // SAVED.
            case SAVING:
                vdiState = Startable.PowerState.running;
                break;

            case STOPPING:
                vdiState = Startable.PowerState.running;
                break;

            case POWERED_OFF:
                vdiState = Startable.PowerState.poweredOff;
                break;

            case PAUSED:
                vdiState = Startable.PowerState.paused;
                break;

            case ABORTED:
                vdiState = Startable.PowerState.aborted;
                break;

            case STUCK:
                vdiState = Startable.PowerState.stuck;
                break;

            // SAVED maps to suspended.
            case SAVED:
                vdiState = Startable.PowerState.suspended;
                break;

            case NULL:
                vdiState = Startable.PowerState.unknown;
                break;

            // fall back for unknown and unhandled intermediate states
            default:
                vdiState = Startable.PowerState.unknown;
        }

        return vdiState;
    }

    /**
     * Starts the VM in a separate VRDP process through a remote session. It waits up to 300000 ms
     * for the launch progress, then closes the local session without waiting for the machine
     * session, which the VM process now holds.
     */
    public void startDesktop(VBDesktop desktop) throws ServiceException {

        try {
            // Obtain VM lock for thread safety - it ensures sessions return to closed
            // state in a synchronous way, then open the session.
            synchronized (this.getSessionLock()) {
                ISession session = null;
                IProgress iProgress = null;
                try {
                    // Ensure session is closed before trying to get the machine
                    waitForSessionToClose(desktop);

                    // A fresh session object is needed for openRemoteSession.
                    session = mWebMgr.getSessionObject(mVbox);
                    // The "vrdp" session type starts the VM headless with remote display.
                    iProgress =
                        mVbox.openRemoteSession(session, desktop.getExternalId(), "vrdp", "");

                    // start the desktop
                    iProgress.waitForCompletion(300000);
                    iProgress.releaseRemote();
                }
                finally {
                    // Passing false makes closeSession skip waiting, since the machine session
                    // stays open while the VM runs.
                    this.closeSession(session, false);
                }
            }
        }
        catch (Exception ex) {
            handleWebServiceException(ex, desktop);
        }
    }

    /**
     * Resumes a paused VM through the console of a shared session.
     */
    public void resumeDesktop(VBDesktop desktop) throws ServiceException {

        try {
            // Obtain VM lock for thread safety - it ensures sessions return to closed
            // state in a synchronous way, then open the session.
            synchronized (this.getSessionLock()) {
                ISession session = null;
                IConsole console = null;
                try {
                    // get session for host
                    session = this.getSession(desktop);
                    console = session.getConsole();

                    // resume the desktop
                    console.resume();
                    console.releaseRemote();
                }
                finally {
                    this.closeSession(session, false);
                }
            }
        }
        catch (Exception ex) {
            handleWebServiceException(ex, desktop);
        }
    }

    /**
     * Powers the VM down through the console. Then, outside the lock, it waits up to 240 seconds
     * for the machine session to close, meaning the VM process has ended.
     */
    public void stopDesktop(VBDesktop desktop) throws ServiceException {

        try {
            // Obtain VM lock for thread safety - it ensures sessions return to closed
            // state in a synchronous way, then open the session.
            synchronized (this.getSessionLock()) {
                ISession session = null;
                IConsole console = null;
                try {
                    session = this.getSession(desktop);
                    console = session.getConsole();

                    // stop the desktop
                    console.powerDown();
                    console.releaseRemote();
                }
                finally {
                    this.closeSession(session, false);
                }
            }

            // wait for the session to close after the power down
            waitForSessionToClose(desktop);

        } catch (Exception ex) {
            handleWebServiceException(ex, desktop);
        }
    }

    /**
     * Looks the machine up by the desktop's external id and waits on it.
     */
    private void waitForSessionToClose(VBDesktop desktop) throws ServiceException {
        waitForSessionToClose(getIMachine(desktop));
    }

    /**
     * Polls the machine's session state every 2000 (sleep units) until CLOSED. After 240 seconds
     * it throws error_desktop_stop, even when reached from start or unregister rather than stop.
     */
    private void waitForSessionToClose(IMachine machine)
    throws ServiceException {
        SessionState sessionState = machine.getSessionState();
        long timeStarted = System.currentTimeMillis();

        while (sessionState != SessionState.CLOSED) {

            // The timeout check comes before each sleep, so the last poll can be up to one
            // interval past 240 s.
            hasTimeoutExpired(timeStarted, 240);

            sleep(2000);
            sessionState = machine.getSessionState();
        }
    }

    /**
     * Throws once whole elapsed seconds reach the limit. With a 240 s limit, 239,999 ms gives 239
     * s and polling continues, while 240,000 ms throws.
     */
    private void hasTimeoutExpired(long timeStarted, long numOfSeconds) throws ServiceException {
        if ((((System.currentTimeMillis() - timeStarted) / 1000) >= numOfSeconds)) {
            throw new ServiceException("error_desktop_stop");
        }
    }

    /**
     * Saves the VM state and waits until the machine reaches SAVED. It then waits for the session
     * to close and has the machine forget the saved state, whose file is kept on disk for
     * restoreDesktop to adopt later.
     */
    public void suspendDesktop(VBDesktop desktop) throws ServiceException {

        try {
            synchronized (this.getSessionLock()) {
                ISession session = null;
                IConsole console = null;
                IProgress progress = null;

                try {
                    session = getSession(desktop);
                    console = session.getConsole();

                    // suspend the desktop
                    progress = console.saveState();
                    progress.releaseRemote();
                    console.releaseRemote();
                }
                finally {
                    this.closeSession(session, false);
                }
            }

            // Runs outside the session lock so other desktops can be handled during a long save.
            waitSuspendToComplete(desktop);

            // Ensure session is closed before forgetting the state
            waitForSessionToClose(desktop);

            // drop the saved state
            forgetDesktopState(desktop);

        }
        catch (Exception ex) {
            handleWebServiceException(ex, desktop);
        }
    }

    /**
     * Polls the machine state every 1000 (sleep units) while it is PAUSED or SAVING, with a
     * 1200-second limit. Any end state other than SAVED, for example POWERED_OFF after a failed
     * save, throws.
     */
    private void waitSuspendToComplete(VBDesktop desktop) throws ServiceException {
        long timeStarted = System.currentTimeMillis();
        IMachine machine = mVbox.getMachine(desktop.getExternalId());

        // A machine already past these states skips the loop and is checked at once.
        MachineState machineState = machine.getState();
        while ((machineState == MachineState.PAUSED) ||
               (machineState == MachineState.SAVING)) {
            hasTimeoutExpired(timeStarted, 1200);

            sleep(1000);

            machineState = machine.getState();
        }

        if (machineState != MachineState.SAVED) {
            throw new ServiceException("Desktop " + desktop.getName() +
                    " failed to save state: " + machineState);
        } else {
            mLogger.fine("Desktop " + desktop.getName() + " suspended.");
        }
    }

    /**
     * Makes the machine forget its saved state through the console of a shared session. Passing
     * false keeps the saved state file on disk, which lets suspend and then restore work by
     * adopting that file again.
     */
    public void forgetDesktopState(VBDesktop desktop) throws ServiceException {
        try {
            synchronized (this.getSessionLock()) {
                ISession session = null;
                IConsole console = null;
                try {
                    session = this.getSession(desktop);
                    console = session.getConsole();

                    // discard the desktop state
                    console.forgetSavedState(false);
                    console.releaseRemote();
                }
                finally {
                    this.closeSession(session, false);
                }
            }
        }
        catch (Exception ex) {
            handleWebServiceException(ex, desktop);
        }
    }

    /**
     * Restores a suspended desktop. Unless the machine is already SAVED, the desktop's saved state
     * file is adopted first. The VM is then started and watched until it is RUNNING.
     */
    public void restoreDesktop(VBDesktop desktop) throws ServiceException {
        // A machine that is still SAVED, for example after a failed suspend cleanup, reuses its
        // own state.
        if (getVboxDesktopState(desktop) != MachineState.SAVED) {
            adoptSavedState(desktop);
        }
        startDesktop(desktop);
        // startDesktop reports failures through the handler; the wait below makes a restore that
        // ends in a non-running state throw.
        waitForDesktopToRestore(desktop);
    }

    /**
     * Points the machine at the saved state file path stored on the desktop, which puts it back in
     * the SAVED state so the next start restores from it.
     */
    private void adoptSavedState(VBDesktop desktop) throws ServiceException {
        synchronized (this.getSessionLock()) {
            ISession session = null;
            IConsole console = null;
            try {
                // adopt the desktop saved state
                String savedStatePath = desktop.getSavedStatePath();
                mLogger.fine("Desktop " + desktop.getName() + " adopting saved state file " + savedStatePath);
                session = getSession(desktop);
                console = session.getConsole();

                // Works only on a powered-off machine, which is why restoreDesktop skips it when
                // the machine is already SAVED.
                console.adoptSavedState(savedStatePath);
                console.releaseRemote();
            }
            finally {
                this.closeSession(session, false);
            }
        }
    }

    /**
     * Gives the VM 2000 (sleep units) to begin, then polls every 500 while it is RESTORING or
     * still SAVED, for up to 300 seconds. It throws unless the end state is RUNNING.
     */
    private void waitForDesktopToRestore(VBDesktop desktop) throws ServiceException {
        long timeStarted = System.currentTimeMillis();
        IMachine machine = mVbox.getMachine(desktop.getExternalId());

        // initial sleep before polling the state
        sleep(2000);

        MachineState machineState = machine.getState();
        // SAVED is part of the wait condition because the launch may not have moved the machine
        // out of it yet.
        while ((machineState == MachineState.RESTORING) ||
               (machineState == MachineState.SAVED)) {
            hasTimeoutExpired(timeStarted, 300);
            sleep(500);

            machineState = machine.getState();
        }

        if (machineState != MachineState.RUNNING) {
            throw new ServiceException("Desktop " + desktop.getName() +
                    " failed to restore: " + machineState);
        } else {
            mLogger.fine("Restore completed for desktop " + desktop.getName());
        }
    }

    /**
     * Hard-resets the VM through the console; the console is released in finally even when reset
     * throws.
     */
    public void resetDesktop(VBDesktop desktop) throws ServiceException {

        try {
            synchronized (this.getSessionLock()) {
                ISession session = null;
                IConsole console = null;
                try {
                    session = this.getSession(desktop);
                    console = session.getConsole();

                    // reset the desktop
                    console.reset();
                }
                finally {
                    if (console != null) {
                        console.releaseRemote();
                    }
                    this.closeSession(session, false);
                }
            }
        }
        catch (Exception ex) {
            handleWebServiceException(ex, desktop);
        }
    }

    /**
     * Sends an ACPI power button press and returns at once; whether the guest shuts down is not
     * checked.
     */
    public void acpiShutdownDesktop(VBDesktop desktop) throws ServiceException {

        try {
            synchronized (this.getSessionLock()) {
                ISession session = null;
                IConsole console = null;

                try {
                    session = this.getSession(desktop);
                    console = session.getConsole();

                    // shutdown the desktop
                    console.powerButton();
                    console.releaseRemote();

                }
                finally {
                    this.closeSession(session, false);
                }
            }
        }
        catch (Exception ex) {
            handleWebServiceException(ex, desktop);
        }
    }

    /**
     * Reads a guest property without opening a session. An empty string and any failure both come
     * back as null, so callers cannot tell "unset", "empty" and "error" apart.
     */
    public String getDesktopGuestProperty(VBDesktop desktop, String property) throws ServiceException {
        try {
            IMachine machine = getIMachine(desktop);
            String value = machine.getGuestPropertyValue(property);

            if (value != null && value.equals("")) {
                value = null;
            }

            return value;
        } catch (Exception ex) {
            // Assume if getGuestPropertyValue fails, prop does not exist
            return null;
        }
    }

    /**
     * Converts the property's nanosecond timestamp to milliseconds, for example 1,500,000,000 ns
     * to 1500 ms. A missing timestamp or any failure returns -1.
     */
    public long getDesktopGuestPropertyTimestamp(VBDesktop desktop, String property)
    throws ServiceException {
        try {
            IMachine machine = getIMachine(desktop);
            BigInteger nanoTimestamp = machine.getGuestPropertyTimestamp(property);

            if (nanoTimestamp == null) {
                return -1;
            }

            return nanoTimestamp.divide(BigInteger.valueOf(1000000)).longValue();
        } catch (Exception ex) {
            // Assume if getGuestPropertyTimestamp fails, prop does not exist
            return -1;
        }
    }

    /**
     * An unregistered desktop counts as not running. Any failure, including one in the
     * registration check, becomes a generic "Failed to get machine" ServiceException.
     */
    public boolean isDesktopRunning(VBDesktop desktop) throws ServiceException {
        try {
            if (!isDesktopRegistered(desktop)) {
                return false;
            }

            return (getVboxDesktopState(desktop) == MachineState.RUNNING);
        }
        catch (Exception ex) {
            throw new ServiceException("Failed to get machine");
        }
    }

    /**
     * Plain lookup by external id; it throws if no such machine is registered.
     */
    private IMachine getIMachine(VBDesktop desktop) {
        return mVbox.getMachine(desktop.getExternalId());
    }

    /**
     * Unlike isDesktopRunning, this does not check registration first, so an unregistered desktop
     * throws.
     */
    public boolean isDesktopPaused(VBDesktop desktop) throws ServiceException {
        try {
            return (getVboxDesktopState(desktop) == MachineState.PAUSED);
        } catch (Exception ex) {
              throw new ServiceException("Failed to get machine");
        }
    }

    public boolean isDesktopSavedState(VBDesktop desktop) throws ServiceException {
        try {
            return (getVboxDesktopState(desktop) == MachineState.SAVED);
        } catch (Exception ex) {
              throw new ServiceException("Failed to get machine");
        }
    }

    private MachineState getVboxDesktopState(VBDesktop desktop) {
        return getIMachine(desktop).getState();
    }

    /**
     * ABORTED counts as powered off as well as POWERED_OFF.
     */
    public boolean isDesktopPoweredOff(VBDesktop desktop) throws ServiceException {
        try {
            MachineState state = getVboxDesktopState(desktop);
            return (state == MachineState.POWERED_OFF) || (state == MachineState.ABORTED);
        }
        catch (Exception ex) {
            throw new ServiceException("Failed to get machine");
        }
    }

    /**
     * Switches the VRDP server off and on again, with a short pause between, on a shared session.
     * This drops connected clients while keeping the VM running.
     */
    public void disconnectDesktopRdpServer(VBDesktop desktop) throws ServiceException {
        try {
            synchronized (this.getSessionLock()) {
                ISession session = null;
                IMachine machine = null;
                IVRDPServer vrdpServer = null;
                try {
                    session = this.getSession(desktop);
                    machine = session.getMachine();
                    vrdpServer = machine.getVRDPServer();

                    // Turn off RDP server
                    vrdpServer.setEnabled(false);

                    // Let the RDP server shut down
                    sleep(250);

                    // Turn on RDP server
                    vrdpServer.setEnabled(true);
                }
                finally {
                    // Handles are released only when they were obtained, so a failure in
                    // getSession does not cause a second error here.
                    if (machine != null) {
                        machine.releaseRemote();
                    }
                    if (vrdpServer != null) {
                        vrdpServer.releaseRemote();
                    }
                    this.closeSession(session, false);
                }
            }
        }
        catch (Exception ex) {
            handleWebServiceException(ex, desktop);
        }
    }

    /**
     * Registers the floppy image from the given path and mounts it in the floppy drive. The drive
     * is enabled and the settings saved through the desktop's session.
     */
    public void mountDesktopFloppy(VBDesktop desktop, String floppyImagePath)
    throws ServiceException {

        try {
            synchronized (this.getSessionLock()) {
                ISession session = null;
                IMachine machine = null;
                IFloppyDrive floppyDrive = null;
                IFloppyImage floppyImage = null;
                try {
                    session = this.getSession(desktop);
                    machine = session.getMachine();

                    // Register the image and mount it
                    floppyImage = registerFloppyImage(floppyImagePath);
                    floppyDrive = machine.getFloppyDrive();
                    floppyDrive.mountImage(IMedium.cast(floppyImage).getId());
                    floppyDrive.setEnabled(true);
                    // Saving is needed for the mount to survive the session close.
                    machine.saveSettings();

                    machine.releaseRemote();
                    floppyDrive.releaseRemote();
                    floppyImage.releaseRemote();
                }
                finally {
                    this.closeSession(session, false);
                }
            }
        }
        catch (Exception ex) {
            handleWebServiceException(ex, desktop);
        }

    }

    /**
     * Opens the image at the path under a freshly generated UUID and returns the new image handle.
     */
    private IFloppyImage registerFloppyImage(String path) {
        IFloppyImage floppyImage = null;
        UUID uuid = UUID.randomUUID();

        floppyImage = mVbox.openFloppyImage(path, uuid.toString());

        return floppyImage;
    }

    /**
     * Unmounts the floppy, disables the drive and saves the settings. The image itself is not
     * closed here.
     */
    public void unmountDesktopFloppy(VBDesktop desktop) throws ServiceException {
        try {
            synchronized (this.getSessionLock()) {
                ISession session = null;
                IMachine machine = null;
                IFloppyDrive floppyDrive = null;
                try {
                    session = this.getSession(desktop);
                    machine = session.getMachine();

                    // Unmount the floppy image
                    floppyDrive = machine.getFloppyDrive();
                    floppyDrive.unmount();
                    floppyDrive.setEnabled(false);
                    machine.saveSettings();

                    machine.releaseRemote();
                    floppyDrive.releaseRemote();
                }
                finally {
                    this.closeSession(session, false);
                }
            }
        }
        catch (Exception ex) {
            handleWebServiceException(ex, desktop);
        }

    }

    /**
     * Mounts an ISO in the DVD drive, reusing the image if already registered. A file-not-found
     * failure becomes error_vbhost_opening_iso with the path, and other failures go to the
     * handler.
     */
    public void mountDesktopISO(VBDesktop desktop, String pathToIso) throws ServiceException {
        try {
            synchronized (this.getSessionLock()) {
                ISession session = null;
                try {
                    session = this.getSession(desktop);
                    IMachine machine = session.getMachine();

                    // Get and mount the dvd image
                    IDVDImage dvdImage = getDVDImage(pathToIso);
                    IDVDDrive dvdDrive = machine.getDVDDrive();
                    dvdDrive.mountImage(dvdImage.getId());

                    machine.saveSettings();
                    machine.releaseRemote();
                    dvdDrive.releaseRemote();
                    dvdImage.releaseRemote();
                }
                finally {
                    this.closeSession(session, false);
                }
            }
        }
        catch (Exception ex) {
            // Checked before the generic handler so a missing ISO gets its own message key.
            if (isIsoNotFoundException(ex.getMessage())) {
                throw new ServiceException("error_vbhost_opening_iso", new Object[] { pathToIso });
            }

            handleWebServiceException(ex, desktop);
        }
    }

    /**
     * Returns the image already registered at the path, or opens a new one under a random UUID
     * when the lookup throws.
     */
    private IDVDImage getDVDImage(String pathToIso) {
        IDVDImage dvdImage = null;
        try {
            dvdImage = mVbox.findDVDImage(pathToIso);
        } catch (Exception ignore) {
            // exception at this point is not found, so retrieve interface corresponding to image
            dvdImage = mVbox.openDVDImage(pathToIso, UUID.randomUUID().toString());
        }

        return dvdImage;
    }

    /**
     * Unmounts the DVD image only when one is mounted and saves the settings. It then closes the
     * image if no machine still uses it; an empty drive gives a null id, which closeDVD ignores.
     */
    public void unmountDesktopISO(VBDesktop desktop) throws ServiceException {
        try {
            synchronized (this.getSessionLock()) {
                ISession session = null;
                try {
                    session = this.getSession(desktop);
                    IMachine machine = session.getMachine();

                    // unmount the iso
                    IDVDDrive dvdDrive = machine.getDVDDrive();
                    String dvdId = null;

                    DriveState driveState = dvdDrive.getState();

                    if (driveState == DriveState.IMAGE_MOUNTED) {
                        IDVDImage dvdImage = dvdDrive.getImage();
                        dvdId = dvdImage.getId();
                        dvdImage.releaseRemote();

                        dvdDrive.unmount();
                        machine.saveSettings();
                    }

                    machine.releaseRemote();
                    dvdDrive.releaseRemote();

                    // Runs after the unmount has been saved, so the image's machine list no longer
                    // includes this desktop.
                    this.closeDVD(dvdId);
                }
                finally {
                    this.closeSession(session, false);
                }
            }
        }
        catch (Exception ex) {
            handleWebServiceException(ex, desktop);
        }
    }

    /**
     * Reads the remote display status and client details through the console. If the handler
     * returns after a failure, the table may be empty or partly filled.
     */
    public Hashtable<String, Object> getRemoteDisplayProperties(VBDesktop desktop) throws ServiceException {
        Hashtable<String, Object> hash = new Hashtable<String, Object>();
        try {
            synchronized (this.getSessionLock()) {
                ISession mSession = null;
                IConsole mConsole = null;
                try {
                    mSession = this.getSession(desktop);
                    mConsole = mSession.getConsole();

                    // The four values come from the same info object, so they describe one moment.
                    IRemoteDisplayInfo rdpInfo = mConsole.getRemoteDisplayInfo();
                    hash.put("remoteDisplayIsActive", rdpInfo.isActive());
                    hash.put("remoteDisplayClientVersion", rdpInfo.getClientVersion());
                    hash.put("remoteDisplayClientHostname", rdpInfo.getClientName());
                    hash.put("remoteDisplayClientIp", rdpInfo.getClientIP());

                }
                finally {
                    if (mConsole != null) {
                        mConsole.releaseRemote();
                    }
                    this.closeSession(mSession, false);
                }
            }
        }
        catch (Exception ex) {
            handleWebServiceException(ex, desktop);
        }
        return hash;
    }

    /**
     * Recognizes, by message text, the server error for a settings file that already exists.
     */
    protected boolean isSettingsExistException(String message) {
        return message.contains("Machine settings file") && message.contains("already exists");
    }

    /**
     * Recognizes, by message text, a stale managed object reference, as left when a web session
     * has expired.
     */
    protected boolean isInvalidMORException(String message) {
        return message.contains("Invalid managed object reference");
    }

    /**
     * Matches the runtime's file-not-found code in the message text.
     */
    private boolean isIsoNotFoundException(String message) {
        return message.contains("VERR_FILE_NOT_FOUND");
    }

    /**
     * Returns the VM's log folder; failures go to the handler without the desktop.
     */
    public String getDesktopLogFilePath(VBDesktop desktop) throws ServiceException {
        try {
            return getIMachine(desktop).getLogFolder();
        } catch (Exception ex) {
            handleWebServiceException(ex);
            return null;
        }
    }

    /**
     * Lists machines that are POWERED_OFF or ABORTED and whose first attached disk is in VDI
     * format. For each it records the id, name and OS type id as import candidates.
     */
    public Collection<Hashtable<String, Object>> getUnmanagedDesktops() throws ServiceException {
        Collection<Hashtable<String, Object>> list = new LinkedList<Hashtable<String, Object>>();
        try {
            // retrieve all existing machines
            List<IMachine> machines = mVbox.getMachines();

            // only consider powered off or aborted machines
            for (IMachine machine : machines) {
                // Running or transitional machines are skipped, since importUnmanagedDesktop
                // refuses them as well.
                MachineState state = machine.getState();
                if (!state.equals(MachineState.POWERED_OFF) &&
                    !state.equals(MachineState.ABORTED)) {
                    continue;
                }

                // only machines with a VDI hard disk are listed
                if (hasVDIDisk(machine)) {
                    Hashtable<String, Object> desktopProperties = new Hashtable<String, Object>();
                    desktopProperties.put("externalId", machine.getId());
                    desktopProperties.put("name", machine.getName());
                    desktopProperties.put("desktopOs", machine.getOSTypeId());
                    list.add(desktopProperties);
                }
            }
        }
        catch (Exception ex) {
            handleWebServiceException(ex);
        }

        return list;
    }

    /**
     * Only the first disk attachment decides. A VDI disk on a second attachment does not count,
     * and a machine with no disks returns false.
     */
    private boolean hasVDIDisk(IMachine machine) {
        for (IHardDiskAttachment ahda: machine.getHardDiskAttachments()) {
            IHardDisk hd = new IHardDisk(ahda.getHardDisk(), mVbox.getRemoteWSPort());
            // only the first attached disk is checked
            if ("VDI".equals(hd.getFormat())) {
                return true;
            }
            else {
                return false;
            }

        }

        return false;
    }


    /**
     * Collects an existing machine's settings for import as one table. It holds name, id, legacy
     * OS type, memory and video memory in bytes, virtualization flags, disk bus, disk size, IDE
     * controller type, audio, BIOS and first-adapter settings.
     */
    public Hashtable<String, Object> getUnmanagedDesktopProperties(String externalId) throws ServiceException {
        Hashtable<String, Object> desktopProperties = new Hashtable<String, Object>();
        try {
            IMachine machine = mVbox.getMachine(externalId);
            desktopProperties.put("name", machine.getName());
            desktopProperties.put("externalId", machine.getId());
            // The VirtualBox OS type id is turned back into the legacy name used by the desktop
            // model.
            desktopProperties.put("desktopOs", VBConfigFileImpl304.convertToLegacy(machine.getOSTypeId()));
            // Megabytes to bytes: 512 MB becomes 536,870,912 bytes. Multiplying as long avoids int
            // overflow above 2047 MB.
            desktopProperties.put("memorySize", (new Long(machine.getMemorySize()) * 1048576L));
            desktopProperties.put("HardwareVirtEnabled", machine.getHWVirtExEnabled());
            desktopProperties.put("HwVirtNestedPaging", machine.getHWVirtExNestedPagingEnabled());
            desktopProperties.put("VideoMemory", (new Long(machine.getVRAMSize()) * 1048576L));
            desktopProperties.put("HardDiskBus", getHardDiskBus(machine));
            desktopProperties.put("PAEEnabled", machine.getPAEEnabled());
            // Throws if the machine has no disk, so the handler receives that error.
            desktopProperties.put("diskSize", getDiskSizeInBytes(machine));
            desktopProperties.put("IDEController", getIDEController(machine));
            setAudioAdapter(machine, desktopProperties);
            setBIOSSettings(machine, desktopProperties);
            setNetworkAdapters(machine, desktopProperties);
        }
        catch (Exception ex) {
            handleWebServiceException(ex);
        }
        return desktopProperties;

    }

    /**
     * Returns the bus of the controller holding the first disk attachment, or IDE when the machine
     * has no disks.
     */
    private String getHardDiskBus(IMachine machine) {
        List<IHardDiskAttachment> attachments = machine.getHardDiskAttachments();
        for (IHardDiskAttachment attachment : attachments) {
            return machine.getStorageControllerByName(attachment.getController()).getBus().value();
        }

        // no disk attached, return default bus
        return StorageBus.IDE.value();
    }

    /**
     * Like getHardDiskBus, but returns the controller type, with PIIX4 when there are no disks.
     */
    private String getIDEController(IMachine machine) {
        List<IHardDiskAttachment> attachments = machine.getHardDiskAttachments();
        for (IHardDiskAttachment attachment : attachments) {
            return machine.getStorageControllerByName(attachment.getController()).getControllerType().value();
        }

        // no disk attached, return default controller
        return StorageControllerType.PIIX_4.value();
    }


    /**
     * Adds the audio controller type and enabled flag to the table.
     */
    private void setAudioAdapter(IMachine machine, Hashtable<String, Object> desktopProperties) {
        IAudioAdapter audioAdapter = machine.getAudioAdapter();

        desktopProperties.put("AudioController", audioAdapter.getAudioController().value());
        desktopProperties.put("AudioEnabled", audioAdapter.getEnabled());
        audioAdapter.releaseRemote();
    }

    private void setBIOSSettings(IMachine machine, Hashtable<String, Object> desktopProperties) {
        IBIOSSettings biosSettings = machine.getBIOSSettings();

        desktopProperties.put("ACPIEnabled", biosSettings.getACPIEnabled());
        desktopProperties.put("IOApicEnabled", biosSettings.getIOAPICEnabled());
        // The processor count comes from the machine, not the BIOS settings, but is grouped here.
        desktopProperties.put("processorCount", machine.getCPUCount());
        biosSettings.releaseRemote();

    }


    /**
     * Describes adapter 0 only. BRIDGED is reported as "HOST" to match the desktop model's host
     * networking, and every other attachment type is reported as "NAT".
     */
    private void setNetworkAdapters(IMachine machine, Hashtable<String, Object> desktopProperties) {
        INetworkAdapter nic = machine.getNetworkAdapter(new Long(0));

        desktopProperties.put("NetworkAdapterType0", nic.getAdapterType().value());
        desktopProperties.put("NetworkAdapterEnabled0", nic.getEnabled());

        String attachment = "NAT";
        if (nic.getAttachmentType() == NetworkAttachmentType.BRIDGED) {
            attachment = "HOST";
        }
        desktopProperties.put("NetworkAdapterAttachment0", attachment);

        nic.releaseRemote();
    }

    /**
     * Returns the logical size of the first attached disk in bytes; a machine without disks
     * throws.
     */
    private long getDiskSizeInBytes(IMachine machine) throws ServiceException {
        // assumption - only one disk
        for (IHardDiskAttachment ahda: machine.getHardDiskAttachments()) {
            IHardDisk hd = new IHardDisk(ahda.getHardDisk(), mVbox.getRemoteWSPort());

            // force dispatch needed for ws service
            hd.getState();

            // get size of disk and convert from mb to bytes
            return hd.getLogicalSize().longValue() * 1048576L;
        }

        throw new ServiceException("Failed to get disk size for unmanaged desktop.");
    }

    /**
     * Copies an unmanaged, stopped machine's first disk onto the desktop's new iSCSI target and
     * records a disk serial derived from the source. When deleteExisting is set, the source
     * machine is then unregistered and its settings file deleted. The busy lock is held throughout
     * and released in finally. On failure, the partly made target disk is closed.
     */
    public void importUnmanagedDesktop(String externalId,
            VBDesktop desktop,
            boolean deleteExisting)
    throws ServiceException {
        IHardDisk source = null;
        IHardDisk target = null;

        try {

            acquireBusyLock();

            mLogger.fine("Importing desktop '" + desktop.getName() + "'");

            IMachine machine = mVbox.getMachine(externalId);
            // State, name and release come first so only the id is needed afterwards.
            MachineState machineState = machine.getState();
            String desktopName = machine.getName();
            machine.releaseRemote();

            // Only POWERED_OFF or ABORTED machines are imported, because a running disk may change
            // while it is copied.
            if (!machineState.equals(MachineState.POWERED_OFF) &&
                    !machineState.equals(MachineState.ABORTED)) {
                String[] infos = new String[] { desktopName, getHostname() };
                throw new ServiceException("error_desktop_import_state", infos);
            }

            // clone the hard disk to the target iSCSI disk
            source = getSourceISCSIDisk(externalId);
            // A fresh iSCSI target is created even when one is already registered at that path;
            // registerHardDisk, by contrast, reuses existing disks.
            target = getTargetISCSIDisk(desktop);
            mLogger.fine("Copying from [" + source.getId() + "]" + source.getLocation() + " --> [" +
            		target.getId() + "]" + target.getLocation());
            // The serial is set on the desktop before the clone, so configureMachine and
            // attachHardDiskToDesktop later give the imported desktop this serial.
            desktop.setDiskId(getDiskId(source));

            // cloneTo returns at once with a progress object; the copy runs on the host.
            IProgress progress = source.cloneTo(target, HardDiskVariant.STANDARD, null);

            enableWriteCache(desktop);

            // Blocks for up to 2 hours and throws on a non-zero result code, which leads to
            // cleanupFailedImport.
            waitForCloneCompletion(progress, desktop.getName());

            target.close();

            progress.releaseRemote();
            source.releaseRemote();
            target.releaseRemote();

            if (deleteExisting) {
                // Runs only after a successful copy, so a failed import never removes the source
                // machine.
                unregisterDesktop(externalId, true);
            }

        } catch (Exception ex) {
            // Tries to close the target before the error is reported, so a half-written disk does
            // not stay registered.
            cleanupFailedImport(target);
            handleWebServiceException(ex);
        } finally {
            // release write lock, cleanup
            releaseBusyLock();
        }
    }

    /**
     * A null target means the failure came before the target was created; errors while closing are
     * only logged.
     */
    private void cleanupFailedImport(IHardDisk target) {
        try {
            if (target == null) return;

            target.close();

        } catch (Exception e) {
            mLogger.fine("An error occured cleaning up failed import: "+e.getMessage());
        }
    }

    // Builds a disk serial of the form VB<first 8 id chars>-<last 8 id chars, byte-swapped>
    private String getDiskId(IHardDisk hardDisk) {
        // The id is assumed to be at least 8 characters; a shorter string would make substring
        // throw.
        String hex = hardDisk.getId();
        String firstPart = hex.substring(0,8);
        String lastPart = hex.substring(hex.length() - 8, hex.length());

        String swapped = "";

        // Reverses the four two-character pairs. For an id ending in "89abcdef" this gives
        // "efcdab89", and for an id starting "01234567" the result is "VB01234567-efcdab89".
        for (int i=3; i>=0;i--) {
            swapped += lastPart.substring(i*2, i*2+2);
        }

        return String.format("VB%s-%s", firstPart, swapped);
    }

    /**
     * Returns a proxy for the machine's first attached disk, whatever its format; the VDI source
     * of an import and the iSCSI disk of an export both come through here.
     */
    private IHardDisk getSourceISCSIDisk(String externalId) throws ServiceException {
        IMachine machine = mVbox.getMachine(externalId);

        for (IHardDiskAttachment ahda: machine.getHardDiskAttachments()) {
            return new IHardDisk(ahda.getHardDisk(), mVbox.getRemoteWSPort());
        }

        // Reached only when the machine has no disk attachments.
        throw new ServiceException("Error getting hard disk from source unmanaged desktop.");
    }

    /**
     * Creates a new iSCSI disk at the desktop's disk path with the same target settings as
     * registerHardDisk, plus a fixed WriteSplit value.
     */
    private IHardDisk getTargetISCSIDisk(VBDesktop desktop) throws ServiceException {
        IHardDisk hardDisk = mVbox.createHardDisk("iSCSI", getIscsiDiskPath(desktop));
        hardDisk.setProperty("TargetAddress", desktop.getVolume().getStorage().getIpOrDnsName());
        hardDisk.setProperty("TargetName", desktop.getVolume().getIqn());
        hardDisk.setProperty("LUN", Long.toString(desktop.getVolume().getLun()));
        hardDisk.setProperty("InitiatorName", desktop.getHost().getInitiatorIqn());

        // note: hard coded write split
        hardDisk.setProperty("WriteSplit", "32768");
        return hardDisk;
    }

    /**
     * Polls the clone's progress every 10000 (sleep units) and reports the percentage to the job
     * manager, throwing after 7200 seconds. Once complete, a non-zero result code logs the error
     * chain and throws, and success sets the job to 100.
     */
    private void waitForCloneCompletion(IProgress progress, String desktopName)
    	throws ServiceException {

        long timeStarted = System.currentTimeMillis();

        // timeout after 2 hours
        while (!progress.getCompleted()) {
            // The timeout check comes before the sleep, so the last poll can be up to one interval
            // past the limit.
            hasTimeoutExpired(timeStarted, 7200);
            sleep(10000);

            long progressValue = progress.getOperationPercent();
            mLogger.fine("Clone progress for '" + desktopName + "': " + progressValue);
            updateJobPercentage(progressValue);
        }

        // Read only after completion; checking it earlier would not give the final code.
        int resultCode = progress.getResultCode();

        if (resultCode != 0) {
            IVirtualBoxErrorInfo errorInfo  = progress.getErrorInfo();
            logErrorInfo(errorInfo);

            throw new ServiceException("Failed to clone hard disk, exited with error code: " + resultCode);
        }

        updateJobPercentage(100);
    }

    /**
     * Walks the chain through getNext, logging one warning per entry until null.
     */
    private void logErrorInfo(IVirtualBoxErrorInfo errorInfo) {
        while (errorInfo != null) {
            Hashtable<String, Object> info = new Hashtable<String, Object>();
            info.put("Component", errorInfo.getComponent());
            info.put("InterfaceID", errorInfo.getInterfaceID());
            info.put("ResultCode", errorInfo.getResultCode());
            info.put("Text", errorInfo.getText());
            mLogger.warning(info.toString());
            errorInfo = errorInfo.getNext();
        }
    }


    /**
     * Turns on the write cache of the desktop's volume through the volume API.
     */
    private void enableWriteCache(VBDesktop desktop) throws ServiceException {
        desktop.getVolume().getStorage();
        desktop.getVolume().enableCache();
    }


    /**
     * Writes the sysprep arguments as a guest property flagged TRANSIENT,RDONLYGUEST, so it is not
     * kept across a VM power-off and the guest can read it but not change it.
     */
    public void setDesktopSysprepArgs(VBDesktop desktop, String argsString)
    throws ServiceException {

        try {
            // Obtain VM lock for thread safety - it ensures sessions return to closed
            // state in a synchronous way, then open the session.
            synchronized (this.getSessionLock()) {
                ISession session = null;
                try {
                    session = getSession(desktop);
                    IMachine machine = session.getMachine();

                    // Set the guest property
                    machine.setGuestProperty(SYSPREP_ARGS_PROP, argsString, "TRANSIENT,RDONLYGUEST");

                    // Save the settings
                    machine.saveSettings();

                    // Cleanup
                    machine.releaseRemote();
                }
                finally {
                    this.closeSession(session, false);
                }
            }
        }
        catch (Exception ex) {
            handleWebServiceException(ex, desktop);
        }

    }

    /**
     * Parses the sysprep return code guest property. An unset property gives null, and a
     * non-numeric value makes parseInt throw, which goes to the handler.
     */
    public Integer getDesktopSysprepRetCode(VBDesktop desktop) throws ServiceException {
        try {
            // null if the property is not set
            String prop = this.getDesktopGuestProperty(desktop,
                    SYSPREP_RETCODE_PROP);
            return prop == null ? null : Integer.parseInt(prop);
        } catch (ServiceException ex) {
            // getDesktopGuestProperty already turns failures into null, so this catch is a
            // backstop for a ServiceException.
            return null; // This is to catch failed getGuestProp calls
        } catch (Exception ex) {
            handleWebServiceException(ex, desktop);
            return null; // will never get executed
        }
    }

    /**
     * Same as getDesktopSysprepRetCode, but reads the SYSPREP_VB_RETCODE_PROP property.
     */
    public Integer getDesktopSysprepVBRetCode(VBDesktop desktop) throws ServiceException {
        try {
            // null if the property is not set
            String prop = this.getDesktopGuestProperty(desktop,
                    SYSPREP_VB_RETCODE_PROP);
            return prop == null ? null : Integer.parseInt(prop);
        } catch (ServiceException ex) {
            return null; // This is to catch failed getGuestProp calls
        } catch (Exception ex) {
            handleWebServiceException(ex, desktop);
            return null; // will never get executed
        }
    }


    /**
     * Checks only adapter 0. If the lookup fails and the handler returns, the preset true is
     * returned.
     */
    public boolean isDesktopUsingNAT(VBDesktop desktop) throws ServiceException {
        boolean isNat = true;
        try {
            IMachine machine = this.getIMachine(desktop);
            INetworkAdapter adapter = machine.getNetworkAdapter(0l);

            isNat = adapter.getAttachmentType().equals(NetworkAttachmentType.NAT);
            adapter.releaseRemote();
        }
        catch (Exception ex) {
            handleWebServiceException(ex, desktop);
        }
        return isNat;
    }


    /**
     * Exports a desktop as a standalone VDI plus settings file. It registers a copy of the VM
     * under exportName with no VRDP, clones that VM's attached disk into exportPath/exportName.vdi
     * and copies the settings XML beside it. It then unregisters the copy but keeps its settings
     * file, all under the busy lock.
     */
    public void exportDesktop(VBDesktop desktop, String exportPath,
            String exportName) throws ServiceException {
        try {
            acquireBusyLock();

            mLogger.fine("Exporting desktop '" + desktop.getName() + "'");

            // register the machine
            registerDesktop(desktop, exportName, null, -1, null);

            // clone the hard disk to the export VDI
            IHardDisk source = getSourceISCSIDisk(desktop.getExternalId());
            IHardDisk target = createTargetExportDisk(exportName, exportPath);

            IProgress cloneProgress = source.cloneTo(target, HardDiskVariant.STANDARD, null);
            waitForCloneCompletion(cloneProgress, desktop.getName());

            // Closes the new VDI's registration once the copy is done; the file stays at the
            // export path.
            target.close();

            // Must run before unregistering, while the copy's settings file still exists in the
            // default machine folder.
            copyDesktopConfiguration(desktop, exportPath, exportName);

            // unregister without deleting the machine settings
            unregisterDesktop(desktop.getExternalId(), false);

        } catch (Exception ex) {
            handleWebServiceException(ex, desktop);
        } finally {
            releaseBusyLock();
        }
    }

    /**
     * Creates a VDI disk object at the export path; no storage is allocated until cloneTo writes
     * to it.
     */
    private IHardDisk createTargetExportDisk(String exportName, String exportPath) {
        return mVbox.createHardDisk("VDI",
                    getFullExportDiskPath(exportName, exportPath));
    }


    /**
     * Joins path, name and extension with "/" and "."; for example, "/exports" and "desk1" give
     * "/exports/desk1.vdi".
     */
    private String getFullExportDiskPath(String exportName, String exportPath) {
        StringBuilder sb = new StringBuilder();
        sb.append(exportPath);
        sb.append("/");
        sb.append(exportName);
        sb.append(".");
        sb.append(VDI_EXTENSION);

        return sb.toString();
    }

    /**
     * Copies the VM settings file on the host from the default machine folder to the export
     * directory.
     */
    private void copyDesktopConfiguration(VBDesktop desktop, String exportPath,
            String exportName) throws ServiceException {
        String sourceFile = getSourceConfigPath(exportName);
        String destFile = getTargetConfigPath(exportPath, exportName);

        desktop.getHost().copyFileOnHost(sourceFile, destFile);
    }

    /**
     * Builds <machine folder>/<name>/<name>.xml, the layout createMachine produces when given no
     * explicit folder.
     */
    private String getSourceConfigPath(String desktopName) {
        String machineFolderDefault = mVbox.getSystemProperties().getDefaultMachineFolder();

        StringBuilder sb = new StringBuilder();
        sb.append(getMachineFolder(machineFolderDefault));
        sb.append("/");
        sb.append(desktopName);
        sb.append("/");
        sb.append(desktopName);
        sb.append(".xml");

        return sb.toString();
    }

    /**
     * For "/exports" and "desk1" this gives "/exports/desk1.xml", next to the exported VDI.
     */
    private String getTargetConfigPath(String exportPath, String exportName) {
        StringBuilder sb = new StringBuilder();
        sb.append(exportPath);
        sb.append("/");
        sb.append(exportName);
        sb.append(".xml");

        return sb.toString();
    }


    /**
     * Reports progress for the job run by the current thread, keyed by thread id; any error is
     * ignored so the clone wait goes on.
     */
    private void updateJobPercentage(long progressValue) {
        try {
            JobMgr.getInstance().setJobProgress(Thread.currentThread().getId(),
                        (int) progressValue);

        }
        catch (Exception e) {
            // do not break because of it
        }
    }


}
