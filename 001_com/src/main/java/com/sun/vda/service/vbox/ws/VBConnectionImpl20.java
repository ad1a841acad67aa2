/*
 * Drives a VirtualBox 2.0 host through its web service. It opens and re-opens the connection,
 * builds and registers desktop VMs with their network, audio, shared folders, remote display and
 * iSCSI disk, and runs power, suspend, restore and media operations on them. All remote calls go
 * through the single mVbox proxy, which open() replaces. Changes to a machine go through
 * getSession, work on the session's machine or console, and end with closeSession in a finally
 * block, all while holding getSessionLock() so only one such sequence runs at a time. Host CPU and
 * RAM metrics are set up on each open() and read back through queryMetrics.
 */
package com.sun.vda.service.vbox.ws;

import com.sun.vda.service.api.ConnectionException;
import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.core.Startable;
import com.sun.vda.service.util.CustomSSLSocketFactory;
import com.sun.vda.service.vbox.HostMetrics;
import com.sun.vda.service.vbox.VBDesktop;
import com.sun.xml.ws.client.ClientTransportException;
import com.sun.xml.ws.commons.virtualbox.IAudioAdapter;
import com.sun.xml.ws.commons.virtualbox.IBIOSSettings;
import com.sun.xml.ws.commons.virtualbox.IConsole;
import com.sun.xml.ws.commons.virtualbox.IDVDDrive;
import com.sun.xml.ws.commons.virtualbox.IDVDImage;
import com.sun.xml.ws.commons.virtualbox.IFloppyDrive;
import com.sun.xml.ws.commons.virtualbox.IFloppyImage;
import com.sun.xml.ws.commons.virtualbox.IHardDisk;
import com.sun.xml.ws.commons.virtualbox.IHostNetworkInterface;
import com.sun.xml.ws.commons.virtualbox.IISCSIHardDisk;
import com.sun.xml.ws.commons.virtualbox.IMachine;
import com.sun.xml.ws.commons.virtualbox.INetworkAdapter;
import com.sun.xml.ws.commons.virtualbox.IPerformanceCollector;
import com.sun.xml.ws.commons.virtualbox.IProgress;
import com.sun.xml.ws.commons.virtualbox.ISession;
import com.sun.xml.ws.commons.virtualbox.IUnknown;
import com.sun.xml.ws.commons.virtualbox.IVRDPServer;
import com.sun.xml.ws.commons.virtualbox.IVirtualBox;
import com.sun.xml.ws.commons.virtualbox.IWebsessionManager;
import com.sun.xml.ws.commons.virtualbox.VirtualBox;
import com.sun.xml.ws.server.UnsupportedMediaException;

import java.math.BigInteger;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.security.cert.CertificateNotYetValidException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;
import javax.xml.ws.Holder;
import javax.xml.ws.WebServiceException;

import org.virtualbox.AudioControllerType;
import org.virtualbox.ClipboardMode;
import org.virtualbox.DeviceType;
import org.virtualbox.DriveState;
import org.virtualbox.HardDiskStorageType;
import org.virtualbox.IDEControllerType;
import org.virtualbox.IHardDiskAttachment;
import org.virtualbox.IRemoteDisplayInfo;
import org.virtualbox.MachineState;
import org.virtualbox.NetworkAdapterType;
import org.virtualbox.NetworkAttachmentType;
import org.virtualbox.SessionState;
import org.virtualbox.StorageBus;
import org.virtualbox.TSBool;

/**
 * VBConnectionImpl20 class - The VirtualBox 2.0 service connection class.
 */
public class VBConnectionImpl20 extends VBConnection {

    /**
     * Shared by all instances; its only use is picking a randomized pause between metric query
     * retries in queryMetrics.
     */
    private static final Random RANDOM = new Random();
    
    private static final int MEMORY_BLOCK_SIZE = 1024 * 1024;
    
    /**
     * Base metric names registered with the host's performance collector in setupMetrics; the
     * FILTER_ names below extend them and are matched by exact string against the names the host
     * returns in getHostMetrics.
     */
    private static final String BASE_CPU_METRICS = "CPU/Load";
    private static final String BASE_RAM_METRICS = "RAM/Usage";

    /**
     * The ":avg" suffix asks for the averaged aggregate of the collected CPU samples rather than
     * the latest one.
     */
    private static final String FILTER_CPU_USER = BASE_CPU_METRICS + "/User:avg";
    private static final String FILTER_CPU_KERN = BASE_CPU_METRICS + "/Kernel:avg";
    
    private static final String FILTER_MEM_TOTAL = BASE_RAM_METRICS + "/Total";
    private static final String FILTER_MEM_FREE = BASE_RAM_METRICS + "/Free";
    private static final String FILTER_MEM_USED = BASE_RAM_METRICS + "/Used";
    
    /**
     * Joined with commas so that one queryMetricsData call returns all five values; the first
     * entry of the resulting string is "CPU/Load/User:avg".
     */
    private static final String FILTER_METRICS = FILTER_CPU_USER + "," + FILTER_CPU_KERN + ","
                                               + FILTER_MEM_TOTAL + "," + FILTER_MEM_FREE + "," + FILTER_MEM_USED;

    // Loads a custom SSL Default Socket Factory
    static {
        // Runs once when the class is loaded and replaces the JVM-wide default for every
        // HttpsURLConnection, not just the ones this class opens, so https web service calls use
        // the custom factory.
        HttpsURLConnection.setDefaultSSLSocketFactory(CustomSSLSocketFactory.getDefault());
    }
    
    private Logger mLogger = Logger.getLogger(VBConnectionImpl20.class.getName());
    /**
     * Proxy for the host's IVirtualBox object; it is null until open() succeeds, and each later
     * open() disconnects and replaces it.
     */
    private IVirtualBox mVbox;
    /**
     * Cached host processor values; -1 means not fetched yet, so the host is only asked until one
     * call succeeds.
     */
    private int mCpuCoreCount = -1;
    private int mCpuCoreSpeed = -1;

    
    /**
     * Instantiates a new {@code VBConnectionImpl20} connection.
     * 
     * @param ipOrDnsName the VirtualBox Host IP or DNS name
     * @param port the VirtualBox Web Service port
     * @param username the VirtualBox Host authentication username
     * @param password the VirtualBox Host authentication password
     * @throws com.sun.vda.service.api.ConnectionException
     */
    public VBConnectionImpl20(String ipOrDnsName,
                                int port,
                                String username,
                                String password) throws ConnectionException {

        super(ipOrDnsName, port, username, password);
    }
    
    /**
     * Opens this connection.
     *
     * @throws com.sun.vda.service.api.ConnectionException
     */
    @Override
    public void open() throws ConnectionException {
        // Order of open(): drop any old proxy, connect, mark the connection enabled, set up
        // metrics, then record the connection time; a failure at any step skips the rest.
        String url = getServiceURL();
        
        try {
            // The old proxy is disconnected first so its web session is released; errors are
            // ignored because the old link may already be gone.
            if (mVbox != null) {
                try {
                    VirtualBox.disconnect(mVbox);
                } catch (Exception ex) {
                    // Conection to host might not be valid anymore
                }
            }
            
            // The proxy is built from the service URL and the request context supplied by the
            // inherited getRequestContext().
            mVbox = VirtualBox.connect(url, null, null,
                    getRequestContext(), null);

            enableConnection();

            setupMetrics();            
        
            setConnectionTime(System.currentTimeMillis());
            mLogger.info(String.format("Connected to VirtualBox-%s at %s.",
                    mVbox.getVersion(), url));

            sleep(1200);
        } catch (Exception ex) {    
            // Every failure, including one from setupMetrics, goes to handleConnectionException.
            handleConnectionException(ex);
        }
    }

    /**
     * Returns the version of the VirtualBox Host software this {@code VBConnection}
     * was authenticated to.
     *
     * @return the version of the VirtualBox Host software 
     * @throws com.sun.vda.service.api.ConnectionException
     */
    @Override
    public String getVersion() throws ConnectionException {
        try {
            // Also used by checkConnectionAndReconnect as a cheap round trip to test the link.
            return mVbox.getVersion();
        } catch (Exception ex) {
            handleConnectionException(ex);
            
            // Reached only if handleConnectionException returns instead of throwing.
            return null;
        }
    }

    /**
     * Closes the VirtualBox Host connection.
     */
    @Override
    public void close() {
        try {
            // Connection checkers are stopped only when the connection is disabled; the disconnect
            // is attempted either way and its errors are ignored.
            if (isDisabled()) {
                stopConnectionCheckers();
            }

            VirtualBox.disconnect(mVbox);
        } catch (Exception ex) {
            // Connection may have already been disconnected because of availability issues
        }
    }

    /**
     * Attempts to obtain the VirtualBox Version of a given VirtualBox Host
     * using a transient connection that is closed again before returning.
     *
     * @param ipOrDnsName the ip address or DNS name of the VirtualBox Host.
     * @param port port number to be used for VirtualBox Host web service.
     * @param username the VirtualBox Host authentication username.
     * @param password the VirtualBox Host authentication password.
     * @throws HostDownException if the host is unavailable
     * @throws WebServiceDownException if the web service is unavailable.
     */
    public static String getVboxVersion(String ipOrDnsName,
                                        int port,
                                        String username,
                                        String password) throws ConnectionException {
        // Uses a local proxy rather than mVbox, so it works without any instance and leaves
        // existing connections untouched.
        try {
            String url = getServiceURL(ipOrDnsName, port);
            IVirtualBox vbox = VirtualBox.connect(url, null, null,
                    getRequestContext(username, password), null);

            String version = vbox.getVersion();

            VirtualBox.disconnect(vbox);

            return version;
        } catch (Exception ex) {
            // When handleGetVersionException throws, which it does on every path that reaches its
            // end, the null return is not reached.
            handleGetVersionException(ex, ipOrDnsName, port);

            return null;
        }
    }    

    /**
     * Turns a connection failure into a ConnectionException or subclass with a message code and
     * the ip and port as arguments. Example: a ClientTransportException caused by a
     * SocketTimeoutException becomes HostDownException "error_host_unreachable".
     */
    private static void handleGetVersionException(Exception ex, String ip, int port) throws ConnectionException {
        // The class names are compared exactly, so only a plain WebServiceException is replaced by
        // its cause; subclasses are classified as they are.
        if (ex.getClass().getName().equals(WebServiceException.class.getName())) {
            ex = (Exception) ex.getCause();
        }

        // An unsupported media reply means something answered on the port but not as the expected
        // web service, so the service rather than the host is reported down.
        if (ex instanceof UnsupportedMediaException) {
            throw new WebServiceDownException("error_ws_unreachable", new Object[]{ip, port});
        } else if (ex instanceof ClientTransportException) {
            // Without a cause only the message carries details, so assume that the host is unreachable.
            Throwable cause = ex.getCause();
            
            if (cause == null) {
                throw new HostDownException(ex.getMessage(), new Object[]{ip, port});
            }
            
            // A handshake failure whose own cause is CertificateNotYetValidException gets the
            // separate "error_ssl_not_yet_valid" code with only the ip as argument.
            if (cause instanceof SSLHandshakeException) {
                if (cause.getCause() != null && cause.getCause() instanceof CertificateNotYetValidException) {
                    throw new ConnectionException("error_ssl_not_yet_valid", new String[] {ip});
                } else {
                    // Any other handshake failure is reported as a generic SSL error
                    throw new ConnectionException("error_ssl_generic", new String[] {ip});
                }
            }
            
            // A refused connection means the host answered but nothing accepted the connection on
            // that port.
            if (cause instanceof ConnectException) {
                throw new ConnectionException("error_host_connection_refused", new Object[] {ip, port});
            }
            
            if (cause instanceof SocketTimeoutException) {
                throw new HostDownException("error_host_unreachable", new Object[] {ip, port});
            }

            // The cause could not be determined, use a generic exception message
            // containing all details
            throw new ConnectionException(ex.getMessage(), new Object[] {ip, port}, ex);
        } else {
            // All other exceptions are thrown as {@code ConnectionException}
            throw new ConnectionException(ex.getMessage(), new Object[] {ip, port}, ex);
        }
    }

    /**
     * Verifies the connection by calling a simple vbox web service call and reconnects if it fails.
     *
     * @throws com.sun.vda.service.api.ConnectionException 
     */
    @Override
    public void checkConnectionAndReconnect() throws ConnectionException {
        // A disabled connection is not retried; the last recorded failure is rethrown instead.
        if (isDisabled()) {
            throw getLastException();
        }

        try {
            // Any failure of this probe leads to a full open(), which replaces mVbox.
            mVbox.getVersion();
        } catch (Exception ex) {
            // Connection may be broken. Reopen and verify
            open();
        }
    }    

    /**
     * Returns true if the {@code VBDesktop} has already been registered with this host, false otherwise.
     *
     * @param desktop the desktop VM
     * @return true if the desktop is registered with this host
     * @throws com.sun.vda.service.api.ServiceException
     */
    @Override
    public boolean isDesktopRegistered(VBDesktop desktop) throws ServiceException {
        // Stays false when the lookup fails with the "not registered" message below.
        boolean registered = false;

        try {
            try {
                // A malformed external id throws IllegalArgumentException here; the outer catch
                // passes it to handleWebServiceException instead of reporting the desktop as
                // unregistered.
                UUID externalId = UUID.fromString(desktop.getExternalId());
                
                mVbox.getMachine(externalId);
                
                // If we get here it means the machine is registered
                registered = true;
            } catch (WebServiceException ex) {
                // If we can't find a registered machine with this id, the desktop is not registered. Nothing to do!
                if (!ex.getMessage().contains("Could not find a registered machine")) {
                    // Only that specific server message means the machine is unregistered; any
                    // other web service error goes to the outer handler.
                    throw ex;
                }
            }
        } catch (Exception ex) {    
            handleWebServiceException(ex, desktop);
        }    

        return registered;
    }

    /**
     * Creates a new VirtualBox VDI VM.
     *
     * @param desktop the VBDesktop object that contains all the specifications for the VM.
     * @throws ServiceException
     */
    @Override
    public void registerDesktop(VBDesktop desktop, LinkedList<String> hostInterfaces, int vrdpPort) throws ServiceException {
        // The machine is created unregistered and configured without a session, then
        // registerMachine saves it; the MAC is read after registration, and the disk is attached
        // last through getSession, which opens a session by the machine id.
        try {
            // Create VM
            IMachine machine = createMachine(desktop);

            // Apply settings
            configureMachine(desktop, machine);

            // Setup VM devices
            configureDevices(desktop, machine, hostInterfaces, vrdpPort);            

            // Register it to the vbox host to permanently save it
            mVbox.registerMachine(machine);
            
            updateDesktopMAC(machine, desktop);

            // Register the disk and attach it to the desktop
            configureHardDisk(desktop, machine);
            
        } catch (Exception ex) {    
            handleWebServiceException(ex, desktop);
        }    
    }

    /**
     * Only adapter 0 is checked, and its generated MAC is committed only when the desktop has
     * none, so a stored MAC is never overwritten.
     */
    private void updateDesktopMAC(IMachine machine, VBDesktop desktop) throws ServiceException {
        // Get the macAddress that was auto-generated by the create
        // and if the VDA doesn't know about it, save it in it's local desktop information
        if (desktop.getNetworkAdapterMacAddress(0) == null) {
            desktop.commitNetworkAdapterMacAddress(0, getMachineMacAddress(machine));            
        }
    }

    private IMachine createMachine(VBDesktop desktop) {
        // The folder comes from the inherited getMachineFolder applied to the host default; the
        // machine takes the desktop's external id as its UUID, which every later lookup by
        // getExternalId relies on.
        String defaultMachineFolder = mVbox.getSystemProperties().getDefaultMachineFolder();
        
        return mVbox.createMachine(getMachineFolder(defaultMachineFolder), desktop.getName(), UUID.fromString(desktop.getExternalId()));    
    }

    private void configureMachine(VBDesktop desktop, IMachine machine) throws ServiceException {
        // The sizes are given in bytes, VirtualBox expects megabytes
        long memSize = (long) Math.ceil(desktop.getMemorySize() / 1048576.0);
        // Rounded up, e.g. 536870912 bytes gives 512, and 1000000 bytes gives ceil(0.95) = 1, so a
        // nonzero size never becomes 0.
        long vramSize = (long) Math.ceil(desktop.getVideoMemorySize() / 1048576.0);
        
        machine.setMemorySize(memSize);
        machine.setVRAMSize(vramSize);
        
        machine.setOSTypeId(getOsType(desktop).toString());
        machine.setClipboardMode(ClipboardMode.DISABLED);

        machine.setExtraData("VBoxInternal/RamPreAlloc", "1");
        machine.setExtraData("API/DiscardSavedStateKeepFile", "1");
        machine.setExtraData("VBoxInternal2/EnableGuestPropertiesVRDP", "1");
        
        // Serial number of the disk as reported to the guest
        String diskId = desktop.getDiskId();
        if (diskId != null) {
            // The IDE serial number is set only when a disk id exists; attachHardDiskToDesktop
            // sets the SATA one when that bus is used.
            machine.setExtraData("VBoxInternal/Devices/piix3ide/0/Config/PrimaryMaster/SerialNumber", diskId);
        }

        machine.setExtraData("VBoxInternal2/EnableGuestPropertiesVRDP", "1");
        
        // File path of the snapshot folder
        machine.setSnapshotFolder(desktop.getSnapshotFolder());

        // The desktop value is turned into text and mapped to the three-state TSBool by getTSBool.
        machine.setHWVirtExEnabled(getTSBool(String.valueOf(desktop.getHwVirtEnabled())));
        machine.setHWVirtExNestedPagingEnabled(desktop.getHwVirtNestedPagingEnabled());        
        machine.setPAEEnabled(desktop.getPaeEnabled());
        
        IBIOSSettings biosSettings = machine.getBIOSSettings();
        
        biosSettings.setACPIEnabled(desktop.getAcpiEnabled());
        
        // Only known IDE controller types are passed on to VirtualBox
        String controller = desktop.getIdeController();
        // Any other value, including null, leaves the host's default controller type and keeps
        // fromValue from seeing a string it may reject.
        if (IDEControllerType.PIIX_3.value().equals(controller) ||
                IDEControllerType.PIIX_4.value().equals(controller)) {
            biosSettings.setIDEControllerType(IDEControllerType.fromValue(controller));
        }
        
        biosSettings.setIOAPICEnabled(desktop.getIoApicEnabled());

        // The BIOS settings proxy is released once all its settings are applied; the machine proxy
        // stays in use.
        biosSettings.releaseRemote();
        
        // Boot first from the hard disk
        machine.setBootOrder((long) 1, DeviceType.HARD_DISK);
    }

    /**
     * Every OS type passes through unchanged except win7, which is mapped to winvista; the caller
     * uses its toString as the VirtualBox type id.
     */
    private VBDesktop.OSType getOsType(VBDesktop desktop) {
        VBDesktop.OSType osType = desktop.getOsType();
        
        // Windows 7 is registered as Windows Vista
        if (osType.equals(VBDesktop.OSType.win7)) {
            osType = VBDesktop.OSType.winvista;
        }

        return osType;
    }

    /**
     * All four steps run on the machine returned by createMachine before registerMachine, so none
     * of them opens a session.
     */
    private void configureDevices(VBDesktop desktop, IMachine machine, LinkedList<String> hostInterfaces,
            int vrdpPort) throws ServiceException {

        configureNetwork(desktop, machine, hostInterfaces);

        configureAudio(desktop, machine);

        configureSharedFolders(machine, desktop);

        configureVRDPServer(machine, vrdpPort);
    }

    private void configureNetwork(VBDesktop desktop, IMachine machine, LinkedList<String> hostInterfaces) throws ServiceException {
        boolean hostNetworkingEnabled = desktop.getPool().isHostNetworkingEnabled();

        // Without host networking exactly one adapter is configured, and it is attached to NAT.
        int adapterCount = 1;

        Long maxAdapters = mVbox.getSystemProperties().getNetworkAdapterCount();
        
        if (hostNetworkingEnabled) {
            // Adapter count equals host interface count
            adapterCount = (hostInterfaces == null) ? 0 : hostInterfaces.size();
        }
        
        // The host's adapter limit also caps the loop: with 10 host interfaces and a limit of 8,
        // only adapters 0 to 7 are configured.
        for (int index = 0; index < adapterCount && index < maxAdapters.intValue(); index++) {
            INetworkAdapter networkAdapter = machine.getNetworkAdapter(new Integer(index).longValue());
            String networkAdapterType = desktop.getNetworkAdapterType(index); 

            if (networkAdapterType != null) {
                // A value such as "82540EM" becomes "I82540EM" so it matches the enum's value
                // strings; other values go to fromValue unchanged.
                if (networkAdapterType.startsWith("8254")) {
                    networkAdapterType = "I" + networkAdapterType;
                }

                networkAdapter.setAdapterType(
                    NetworkAdapterType.fromValue(networkAdapterType));
            }

            String macAddress = desktop.getNetworkAdapterMacAddress(index);

            // With no stored MAC the adapter keeps the one VirtualBox generated, which
            // updateDesktopMAC later reads for adapter 0.
            if (macAddress != null) {
                mLogger.finest("Configuring networking for '"
                    + desktop.getName() + "' setting MAC address to " + macAddress);
                networkAdapter.setMACAddress(macAddress);
            }
            
            if (hostNetworkingEnabled) {
                // First set up the host interface, then attach the adapter to it
                networkAdapter.setHostInterface(hostInterfaces.get(index));
                
                networkAdapter.attachToHostInterface();
            } else {
                networkAdapter.attachToNAT();
            }

            // Every configured adapter is cabled, enabled and released, whichever attachment mode
            // was chosen.
            networkAdapter.setCableConnected(true);
            networkAdapter.setEnabled(true);
            networkAdapter.releaseRemote();
        }
    }

    private void configureAudio(VBDesktop desktop, IMachine machine) {
        String audioAdapterType = desktop.getAudioAdapterType(); 

        // Audio is left at the host default when the desktop has no adapter type; the enabled flag
        // is only read in that case.
        if (audioAdapterType != null) {
            boolean audioAdapterEnabled = desktop.getAudioAdapterEnabled(); 
            
            IAudioAdapter audioAdapter = machine.getAudioAdapter();
            audioAdapter.setAudioController(AudioControllerType.fromValue(audioAdapterType));
            audioAdapter.setEnabled(audioAdapterEnabled);
            audioAdapter.releaseRemote();
        }
    }

    /**
     * Enables the remote display server on the given port with single-connection reuse turned off,
     * then releases the proxy.
     */
    private int configureVRDPServer(IMachine machine, int port) {
        IVRDPServer srv = machine.getVRDPServer();
        srv.setReuseSingleConnection(false);
        srv.setPort((long) port);
        srv.setEnabled(true);
        srv.releaseRemote();

        return port;
    }

    /**
     * Folders are read at consecutive indices from 0 and stop at the first index missing a name or
     * a path; entries at 0, 1 and 3 create only 0 and 1.
     */
    private void configureSharedFolders(IMachine machine, VBDesktop desktop) {
        int index = 0;
            
        while (true) {
            String folderName = desktop.getSharedFolderName(index);
            String folderPath = desktop.getSharedFolderPath(index);
    
            if (folderName == null || folderPath == null) {
                break;
            }
            
            machine.createSharedFolder(folderName, folderPath,
                desktop.getSharedFolderWritable(index));
    
            index++;
        }
    }
    
    /**
     * Reads the MAC of adapter 0 only; a null adapter proxy gives null.
     */
    private String getMachineMacAddress(IMachine machine) throws ServiceException {
        String macAddress = null;
        
        INetworkAdapter netAdapter = machine.getNetworkAdapter(0L);
        
        if (netAdapter != null) {
            macAddress = netAdapter.getMACAddress();
        }
        
        return macAddress;
    }

    /**
     * The disk is registered or found first, attached, and then only the local proxy is released;
     * the registration stays on the host.
     */
    private void configureHardDisk(VBDesktop desktop, IMachine machine) throws ServiceException {
        IHardDisk disk = registerHardDisk(desktop);

        // Attach to VM
        attachHardDiskToDesktop(desktop, machine, disk);

        disk.releaseRemote();
    }

    /**
     * Registers the iSCSI hard disk of the given {@code desktop} to this VBhost and returns it's
     * corresponding {@code IHardDisk}
     */
    private IHardDisk registerHardDisk(VBDesktop desktop) throws ServiceException {
        // Looks the disk up by the path from getIscsiDiskPath first, so a disk still known to the
        // host is reused instead of created again.
        IHardDisk disk = null;

        try {
            // Most likely the call below will fail. But in case the image is already created
            // we want to handle it here
            disk = mVbox.findHardDisk(getIscsiDiskPath(desktop));
            
            mLogger.info("Found existing registered hard disk for desktop '" 
                    + desktop.getName() + "'.");
        } catch (Exception ex) {
            // Register new disk
            disk = mVbox.createHardDisk(HardDiskStorageType.ISCSI_HARD_DISK);

            // Wraps the same remote reference in the iSCSI proxy to reach the server, target and
            // LUN setters, so these settings apply to the disk registered below.
            IISCSIHardDisk iscsiDisk = new IISCSIHardDisk(disk.getRef(), disk.getRemoteWSPort());

            iscsiDisk.setServer(desktop.getVolume().getStorage().getIpOrDnsName());
            iscsiDisk.setTarget(desktop.getVolume().getIqn());
            // The raw LUN is passed here, while the path built by getIscsiDiskPath scales it.
            iscsiDisk.setLun(BigInteger.valueOf(desktop.getVolume().getLun()));            

            mVbox.registerHardDisk(disk);
        }
        
        return disk;
    }

    /**
     * Gets the correct iscsi URI syntax for the given {@code desktop}
     */
    @Override
    protected String getIscsiDiskPath(VBDesktop desktop) throws ServiceException {
        // Builds "iscsi:" plus storage host, "/" and IQN, adding ":" and the scaled LUN only when
        // the LUN is above 0.
        StringBuffer iscsiPath = new StringBuffer();

        iscsiPath.append("iscsi:");

        // vbox iscsi syntax is: iscsi:storage.ip.or.dns/iqn[:lun]
        iscsiPath.append(desktop.getVolume().getStorage().getIpOrDnsName());
        iscsiPath.append("/");
        iscsiPath.append(desktop.getVolume().getIqn());

        // LUN 1 appends ":281474976710656", LUN 2 appends ":562949953421312", and LUN 0 adds
        // nothing.
        if (desktop.getVolume().getLun() > 0) {
            iscsiPath.append(":");
            // VirtualBox's internal lun is the VDA lun value times 2^48
            iscsiPath.append(desktop.getVolume().getLun() * (1L << 48));
        }

        return iscsiPath.toString();
    }

    /**
     * Assigns the given {@code iSCSI} disk to the given {@code desktop}
     */
    private void attachHardDiskToDesktop(VBDesktop desktop, IMachine machine, IHardDisk disk) 
            throws ServiceException {
        // Synchronized on the same object that session is synchronized on
        // to prevent other callers from executing in parallel
        synchronized(getSessionLock()) {
            // Needs a machine already registered, since the session is opened by its id and the
            // changes go to session.getMachine().
            ISession session = null;
            
            try {
                session = getSession(machine);
                IMachine mutableMachine = session.getMachine();
                
                // Edit machine to add this extra data fact
                mutableMachine.setExtraData("VBoxInternal/Devices/piix3ide/0/LUN#0/AttachedDriver/Config/InitiatorName",
                        desktop.getHost().getInitiatorIqn());

                // fromValue maps the desktop's bus name to the enum; the disk goes to channel 0,
                // device 0 of that bus.
                StorageBus disksBus = StorageBus.fromValue(desktop.getHardDiskBus());
                mutableMachine.attachHardDisk(disk.getId(), disksBus, 0, 0); 

                // For SATA the controller is enabled and the disk id becomes the serial number on
                // AHCI port 0.
                if (disksBus == StorageBus.SATA) {
                    mutableMachine.getSATAController().setEnabled(true);

                    String diskId = desktop.getDiskId();
                    if (diskId != null) {
                        mutableMachine.setExtraData(
                                "VBoxInternal/Devices/ahci/0/Config/Port0/SerialNumber", diskId);
                    }
                }

                // Settings are saved before the proxy is released and the session closed.
                mutableMachine.saveSettings();
                mutableMachine.releaseRemote();
            } finally {
                // With restore set, closeSession also waits up to about 20 s for the machine's
                // session to report CLOSED, so the next operation finds it free.
                closeSession(session, true);
            }
        }
    }

    /**
     * Case-insensitive: "TRUE" gives TRUE, "false" gives FALSE, and any other text gives DEFAULT.
     */
    private TSBool getTSBool(String bool) {
        TSBool tsBool = TSBool.DEFAULT;

        // TSBool only allows for 3 values: true, false and default
        if (bool.equalsIgnoreCase("true")) {
            tsBool = TSBool.TRUE;
        } else if (bool.equalsIgnoreCase("false")) {
            tsBool = TSBool.FALSE;
        }

        return tsBool;
    }
    
    /**
     * Resolves the desktop through its external id and delegates to the machine variant.
     */
    private ISession getSession(VBDesktop desktop) throws ServiceException {
        UUID id = UUID.fromString(desktop.getExternalId());
        
        return getSession(mVbox.getMachine(id));
    }

    /**
     * Returns an open session on the machine, or null if handleWebServiceException returns;
     * callers release it through closeSession. It takes no lock itself, so callers hold
     * getSessionLock().
     */
    private ISession getSession(IMachine machine) throws ServiceException {
        ISession mutableSession = null;
        String iMchnName = null;
        UUID iMchnId = null;

        try {
            iMchnId = machine.getId();
            iMchnName = machine.getName();

            SessionState sessionState = machine.getSessionState();
            
            // While the machine's session is CLOSING or SPAWNING it polls every 250 ms, at most
            // 120 times (about 30 s), then goes on in whatever state it has; errors during a pause
            // are swallowed.
            int retries = 120;

            while ((sessionState == SessionState.CLOSING || sessionState == SessionState.SPAWNING)
                    && retries-- > 0) {
                mLogger.finest("Intermediate Session State '" + sessionState.toString()
                    + "' for desktop '" + iMchnName + "', waiting..."); 

                try {
                    Thread.sleep(250);
                    sessionState = machine.getSessionState();
                } catch (Exception ex) {}
            }

            // The session object is obtained from the websession manager for mVbox's reference and
            // wrapped on the same port.
            String sessionRef = mVbox.getRemoteWSPort().iWebsessionManagerGetSessionObject(mVbox.getRef());
            mutableSession = new ISession(sessionRef, mVbox.getRemoteWSPort());

            // The new session object must be CLOSED before it can be opened; this waits up to 20
            // s.
            waitForSessionState(mutableSession, SessionState.CLOSED, iMchnName);

            // If another session already holds the machine open, this one joins as a shared
            // session; otherwise a direct session is opened. The state used is the one read in the
            // loop above.
            if (sessionState == SessionState.OPEN) {
                mVbox.openExistingSession(mutableSession, iMchnId);
            } else {
                mVbox.openSession(mutableSession, iMchnId);
            }

            // Returns only once the session reports OPEN, so callers can use getMachine or
            // getConsole at once.
            waitForSessionState(mutableSession, SessionState.OPEN, iMchnName);

            return mutableSession;
        } catch (Exception ex) {
            mLogger.severe("Could not open session for desktop '" + iMchnName + "'.");
            
            handleWebServiceException(ex);

            return null;
        } 
    }
    
    /**
     * Polls every 500 ms with at most 40 sleeps (20 s); a state reached after three polls returns
     * after about 1.5 s, and one never reached raises a ServiceException naming the target state
     * and desktop.
     */
    public void waitForSessionState(ISession session, SessionState sessionState, String desktopName) throws ServiceException {
        SessionState sstate = session.getState();
        
        int retries = 40;
        
        while (sstate != sessionState) {
            if (retries-- == 0) {
                throw new ServiceException("Error waiting for session to become "
                    + sessionState + " for desktop " + desktopName);
            }
            
            sleep(500);
            
            sstate = session.getState();
        }
    }

    /**
     * Closes the session, and with restore also polls the machine's session state up to 40 times
     * at 500 ms until CLOSED, then stops without error; all exceptions, including from a null
     * session, are swallowed.
     */
    private void closeSession(ISession session, boolean restore) {
        try {
            if (restore) {
                // The machine id is read while the session is still open, since it is taken from
                // the session's machine.
                UUID machineId = session.getMachine().getId();

                session.close();
                
                IMachine machine = mVbox.getMachine(machineId);
                
                SessionState state = machine.getSessionState();
                
                int retries = 40;
                
                while (state != SessionState.CLOSED) {
                    if (retries-- <= 0) {
                        break;
                    }
                    
                    sleep(500);
                    
                    state = machine.getSessionState();
                }
            } else {
                session.close();
            }
        } catch (Exception ex) {
            // Not all sessions have to be closed
        }
    }
    
    /**
     * Unregisters {@code desktop} from this VBhost. This method will unregister the
     * VM as well as detach and unregister it's CDs and iSCSI disks.
     *
     * @param desktop the VM to be unregistered
     * @throws com.sun.vda.service.api.ServiceException
     */
    @Override
    public void unregisterDesktop(VBDesktop desktop) throws ServiceException {
        try {
            // A saved state is discarded first, through its own session.
            if (isDesktopSavedState(desktop)) {
                forgetDesktopState(desktop);
            }
            
            UUID machineId = UUID.fromString(desktop.getExternalId());
            IMachine machine = mVbox.getMachine(machineId);

            // Detach and unregister the attached hard disks
            for (IHardDiskAttachment hda : (List<IHardDiskAttachment>) (List) machine.getHardDiskAttachments()) {
                unregisterHardDisk(machine, hda);
            }

            // Remember the mounted images so they can be unregistered afterwards
            UUID floppyId = getMachinesFloppyId(machine);
            UUID dvdId = getMachinesDVDId(machine);

            // Waits up to 4 minutes for the sessions used above to close before unregisterMachine.
            waitForSessionToClose(desktop);                        
            machine.releaseRemote();

            // unregisterMachine returns the machine, whose settings are then deleted and the proxy
            // released.
            IMachine mutableMachine = mVbox.unregisterMachine(machineId);
            mutableMachine.deleteSettings();
            mutableMachine.releaseRemote();
    
            if (floppyId != null) {
                mVbox.unregisterFloppyImage(floppyId);
            }
    
            if (dvdId != null) {
                mVbox.unregisterDVDImage(dvdId);
            }

            // The local desktop record is cleaned up only after every host step succeeded; an
            // earlier failure skips it.
            desktop.removeHostAndCleanup();
        } catch (Exception ex) {    
            handleWebServiceException(ex, desktop);
        }
    }

    /**
     * Under the session lock, detaches by the attachment's bus, channel and device, saves, then
     * unregisters the disk by id.
     */
    private void unregisterHardDisk(IMachine machine, IHardDiskAttachment attachment) throws ServiceException {
        // Synchronized on the same object that session is synchronized on
        // to prevent other callers from executing in parallel
        synchronized(getSessionLock()) {
            ISession session = null;
        
            try {
                session = getSession(machine);
                IMachine mutableMachine = session.getMachine();
                mutableMachine.detachHardDisk(attachment.getBus(), attachment.getChannel(), attachment.getDevice());
                mutableMachine.saveSettings();
        
                String diskRef = attachment.getHardDisk();
                // The disk reference from the attachment is wrapped on the machine's port only to
                // read its id.
                IHardDisk disk = new IHardDisk(diskRef, mutableMachine.getRemoteWSPort());
                mVbox.unregisterHardDisk(disk.getId());
            } finally {
                closeSession(session, true);
            }
        }
    }

    /**
     * Returns the id of the mounted floppy image, or null when none is mounted; the image and
     * drive proxies are released either way.
     */
    private UUID getMachinesFloppyId(IMachine machine) {
        UUID floppyId = null;
        
        IFloppyDrive floppyDrive = machine.getFloppyDrive();
        
        if (floppyDrive.getState() == DriveState.IMAGE_MOUNTED) {
            IFloppyImage floppyImage = floppyDrive.getImage();
            
            floppyId = floppyImage.getId();
            
            floppyImage.releaseRemote();
        }
        
        floppyDrive.releaseRemote();

        return floppyId;            
    }

    private UUID getMachinesDVDId(IMachine machine) {
        UUID dvdId = null;
        
        IDVDDrive dvdDrive = machine.getDVDDrive();
        
        if (dvdDrive.getState() == DriveState.IMAGE_MOUNTED) {
            IDVDImage dvdImage = dvdDrive.getImage();
            
            dvdId = dvdImage.getId();
            
            dvdImage.releaseRemote();
        }

        dvdDrive.releaseRemote();

        return dvdId;            
    }
        
    // Sets up the host CPU load metrics (period 1s, 30 samples) and the
    // host RAM usage metrics (period 1s, 1 sample).
    @Override
    public void setupMetrics() throws ServiceException {
        // Separate name lists let CPU and RAM metrics be set up with different sample counts for
        // the same object.
        List<String> names = new ArrayList<String>();
        List<String> ramNames = new ArrayList<String>();
        List<IUnknown> objects = new ArrayList<IUnknown>();

        try {
            names.add(BASE_CPU_METRICS);
            ramNames.add(BASE_RAM_METRICS);
            
            // The host itself is the only measured object.
            objects.add(new IUnknown(mVbox.getHost().getRef(), mVbox.getRemoteWSPort()));

            IPerformanceCollector collector = mVbox.getPerformanceCollector();
            collector.setupMetrics(names, objects, 1L, 30L);
            collector.setupMetrics(ramNames, objects, 1L, 1L);
        } catch (Exception ex) {
            handleWebServiceException(ex);
        }
    }

    /**
     * Queries all five filters and maps each returned name to its value; any metric the host does
     * not return stays -1 in the result.
     */
    @Override
    public HostMetrics getHostMetrics() throws ServiceException {
        List<String> names = new ArrayList<String>();
        List<Integer> values = new ArrayList<Integer>();

        try {
            queryMetrics(FILTER_METRICS, names, values);
            
            // A fixed 100000 is passed to HostMetrics as the memory period.
            long memoryPeriod = 1000 * 100;
    
            long cpuKern = -1, cpuUser = -1;
            long memTotal = -1, memFree = -1, memUsed = -1;
    
            // names and values are parallel lists filled by queryMetrics, so index ii pairs a name
            // with its value.
            for (int ii = 0; ii < names.size(); ii++) {
                String name = names.get(ii);
                
                if (name.equals(FILTER_CPU_KERN)) {
                    cpuKern = values.get(ii);
                } else if (name.equals(FILTER_CPU_USER)) {
                    cpuUser = values.get(ii);
                } else if (name.equals(FILTER_MEM_TOTAL)) {
                    // Memory values are multiplied by 1024: a reported 2097152 becomes 2147483648.
                    memTotal = values.get(ii) * 1024L;
                } else if (name.equals(FILTER_MEM_FREE)) {
                    memFree = values.get(ii) * 1024L;
                } else if (name.equals(FILTER_MEM_USED)) {
                    memUsed = values.get(ii) * 1024L;
                }
            }

            // Kernel 5 plus user 12 gives 17; a missing part adds its -1.
            long cpuLoad = cpuKern + cpuUser;

            HostMetrics metrics = new HostMetrics(memoryPeriod, cpuLoad, memTotal, memFree, memUsed);

            return metrics;
        } catch (Exception ex) {
            handleWebServiceException(ex);

            return null;
        }
    }

    /**
     * Synchronized, so metric queries on one connection run one at a time; results are appended to
     * the caller's lists.
     */
    private synchronized void queryMetrics(String metrics, List<String> names, List<Integer> values) throws ServiceException {
        int retries = 0;

        // retries is incremented by the check, so inside the body it reads 1, 2 and 3 on the three
        // passes.
        while (retries++ < 3) {
            IPerformanceCollector collector = null;

            try {
                Holder<List<String>> oNames = new Holder<List<String>>();
                Holder<List<IUnknown>> oObjects = new Holder<List<IUnknown>>();
                Holder<List<String>> oUnits = new Holder<List<String>>();
                Holder<List<Long>> oScales = new Holder<List<Long>>();

                List<String> iNames = new ArrayList<String>();
                iNames.add(metrics);

                List<IUnknown> iObjects = new ArrayList<IUnknown>();
                iObjects.add(new IUnknown(mVbox.getHost().getRef(), mVbox.getRemoteWSPort()));

                collector = mVbox.getPerformanceCollector();

                // Values are appended before the returned names are checked.
                values.addAll(collector.queryMetricsData(iNames, iObjects, oNames, oObjects, oUnits, oScales));

                collector.releaseRemote();

                // A null name list counts as a failed read; on the third pass the ServiceException
                // is raised inside the try and so reaches handleWebServiceException.
                if (oNames.value == null) {
                    if (retries == 3) {
                        mLogger.warning("Retries exceeded trying to get metrics from " + getServiceURL());
                        throw new ServiceException("error_vbhost_statistics", new String[]{getHostname()});
                    }

                    mLogger.warning("Got NULL metric data from host " + getServiceURL() + ", retrying...");

                    // A random value of 5, 10, 15, 20 or 25 is passed to sleep to spread the
                    // retries.
                    sleep((RANDOM.nextInt(5) + 1) * 5);
                } else {
                    names.addAll(oNames.value);
                }
            } catch (Exception ex) {
                handleWebServiceException(ex);
            }
        }
    }

    @Override
    public long getHostTime() throws ServiceException {
        long utcTime = 0;

        try {
            // Stays 0 if the call fails and handleWebServiceException returns.
            utcTime = mVbox.getHost().getUTCTime();
        } catch (Exception ex) {
            handleWebServiceException(ex);
        }

        return utcTime;
    }

    @Override
    public int getCpuCoreCount() throws ServiceException {
        try {
            // Only the first successful call reaches the host; later calls return the cached
            // value.
            if (mCpuCoreCount == -1) {
                mCpuCoreCount = (int) mVbox.getHost().getProcessorCount().longValue();
            }
        } catch (Exception ex) {
            handleWebServiceException(ex);
        }
        
        return mCpuCoreCount;
    }

    @Override
    public int getCpuCoreSpeed() throws ServiceException {
        try {
            if (mCpuCoreSpeed == -1) {
                // Assumes symmetric processors
                mCpuCoreSpeed = (int) mVbox.getHost().getProcessorSpeed(0L).longValue();
            }
        } catch (Exception ex) {
            handleWebServiceException(ex);
        }
        
        return mCpuCoreSpeed;
    }

    @Override
    public String getDefaultMachineFolder() throws ServiceException {
        try {
            return mVbox.getSystemProperties().getDefaultMachineFolder();
        } catch (Exception ex) {
            handleWebServiceException(ex);

            return null;
        }
    }

    @Override
    public List<String> getNetworkInterfaces() throws ServiceException {
        try {
            List<String> ifaces = new ArrayList<String>();
            
            // Collects host interface names, leaving out only the exact name "vboxnet0".
            for (IHostNetworkInterface iface : (List<IHostNetworkInterface>) (List) mVbox.getHost().getNetworkInterfaces()) {
                if (!iface.getName().equals("vboxnet0")) {
                    ifaces.add(iface.getName());
                }
            }
            
            return ifaces;
        } catch (Exception ex) {
            handleWebServiceException(ex);
            
            return null;
        }        
    }

    @Override
    public Hashtable<String, Startable.PowerState> getDesktopPowerStates() throws ServiceException {    
        try {
            // Keyed by the machine UUID as text, the form desktops keep as their external id.
            Hashtable<String, Startable.PowerState> states = new Hashtable<String, Startable.PowerState>();

            for (IMachine machine : (List<IMachine>) (List) mVbox.getMachines()) {
                try {
                    // A machine whose id or state cannot be read is left out of the table, without
                    // failing the others.
                    String machineId = machine.getId().toString();

                    states.put(machineId,
                            getVdiPowerStateFromVboxPowerState(machine.getState()));
                } catch (Exception ex) {
                    // Discard this state if we can't obtain machine's power state
                }
            }
            
            return states;
        } catch (Exception ex) {
            handleWebServiceException(ex);
            
            return null;
        }
    }

    @Override
    public Startable.PowerState getDesktopPowerState(VBDesktop desktop) throws ServiceException {
        try {
            // An unregistered desktop is reported poweredOff without reading any state.
            if (isDesktopRegistered(desktop)) {
                return getVdiPowerStateFromVboxPowerState(getVboxDesktopState(desktop));
            } else {
                return Startable.PowerState.poweredOff;
            }
        } catch (Exception ex) {
            handleWebServiceException(ex, desktop);
            
            return null;
        }
    }

    /**
     * Maps RUNNING, STOPPING and SAVING to running, SAVED to suspended, and NULL and every
     * unlisted state to unknown; the rest map to their namesakes.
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
            case STOPPING:
                vdiState = Startable.PowerState.running;
                break;
            case SAVING:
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
            case SAVED:
                vdiState = Startable.PowerState.suspended;
                break;
            case NULL:
                vdiState = Startable.PowerState.unknown;
                break;
            default:
                vdiState = Startable.PowerState.unknown;
                break;
        }

        return vdiState;
    }

    @Override
    public void startDesktop(VBDesktop desktop) throws ServiceException {
        try {
            // Synchronized on the same object that session is synchronized on
            // to prevent other callers from executing in parallel
            synchronized(getSessionLock()) {
                UUID machineId = null;
                ISession remoteSession = null;
                IProgress progress = null;
                
                try {
                    // Wait until the previous session is closed
                    waitForSessionToClose(desktop);
                    
                    machineId = UUID.fromString(desktop.getExternalId());

                    // A fresh session object is taken here instead of getSession, because
                    // openRemoteSession both opens the session and starts the VM, here with type
                    // "vrdp".
                    remoteSession = new IWebsessionManager(mVbox.getRemoteWSPort()).getSessionObject(mVbox);

                    progress = mVbox.openRemoteSession(remoteSession, machineId, "vrdp", "");
                    // Waits up to 300000 ms, five minutes, for the start to complete.
                    progress.waitForCompletion(300000);
                    progress.releaseRemote();
                } finally {
                    // Closed without restore, so no wait for CLOSED happens here.
                    closeSession(remoteSession, false);
                }
            }
        } catch (Exception ex) {
            handleWebServiceException(ex, desktop);
        }
    }

    @Override
    public void resumeDesktop(VBDesktop desktop) throws ServiceException {
        try {
            // Synchronized on the same object that session is synchronized on
            // to prevent other callers from executing in parallel
            synchronized(getSessionLock()) {
                ISession session = null;
                IConsole console = null;
                
                try {
                    // Resumes through the console of a session on the running machine.
                    session = getSession(desktop);
                    
                    console = session.getConsole();
                    console.resume();
                    console.releaseRemote();
                } finally {
                    closeSession(session, false);
                }
            }
        } catch (Exception ex) {
            handleWebServiceException(ex, desktop);
        }
    }

    @Override
    public void stopDesktop(VBDesktop desktop) throws ServiceException {
        try {
            // Synchronized on the same object that session is synchronized on
            // to prevent other callers from executing in parallel
            synchronized(getSessionLock()) {
                ISession session = null;
                IConsole console = null;
                
                try {
                    session = getSession(desktop);
                    
                    console = session.getConsole();
                    // The power down is started asynchronously, and its end is detected by the
                    // session wait below.
                    console.powerDownAsync();
                    console.releaseRemote();
                } finally {
                    closeSession(session, false);
                }
            }
            
            // Runs after the lock is released, so other session work can go on during this wait of
            // up to 4 minutes.
            waitForSessionToClose(desktop);
        } catch (Exception ex) {
            handleWebServiceException(ex, desktop);
        }
    }

    @Override
    public void suspendDesktop(VBDesktop desktop) throws ServiceException {
        try {
            // Synchronized on the same object that session is synchronized on
            // to prevent other callers from executing in parallel
            synchronized(getSessionLock()) {
                ISession session = null;
                IConsole console = null;
                IProgress progress = null;
                
                try {
                    session = getSession(desktop);
    
                    console = session.getConsole();
                    // saveState's progress is released at once without waiting; completion is
                    // detected by polling below.
                    progress = console.saveState();
                    progress.releaseRemote();
                    console.releaseRemote();
                } finally {
                    closeSession(session, false);
                }
            }
            
            // After the save it waits for SAVED (up to 20 minutes), then for the session to close
            // (up to 4 minutes), then discards the saved state.
            waitSuspendToComplete(desktop);
            waitForSessionToClose(desktop);
            
            forgetDesktopState(desktop);
        } catch (Exception ex) {
            handleWebServiceException(ex, desktop);
        }
    }

    /**
     * Polls every second while the state is PAUSED or SAVING; any other state ends the loop, and
     * all but SAVED raise. PAUSED, SAVING, SAVED returns; SAVING then POWERED_OFF throws.
     */
    private void waitSuspendToComplete(VBDesktop desktop) throws ServiceException {
        long start = System.currentTimeMillis();
        
        IMachine machine = mVbox.getMachine(UUID.fromString(desktop.getExternalId()));
        MachineState state = machine.getState();
        
        // The following states are being checked as intermediate states before the final state of
        // SAVED is reached.
        while (state == MachineState.PAUSED || state == MachineState.SAVING) {
            // 20 * 60 gives a limit of 1200 seconds.
            hasTimeoutExpired(start, (long) 20 * 60);
            sleep(1000);
            
            state = machine.getState();
        }
        
        if (state != MachineState.SAVED) {
            throw new ServiceException("Desktop " + desktop.getName() + " failed to save state: " + state);
        }
        
        mLogger.fine("Desktop " + desktop.getName() + " suspended.");
    }

    @Override
    public void forgetDesktopState(VBDesktop desktop) throws ServiceException {
        try {
            // Synchronized on the same object that session is synchronized on
            // to prevent other callers from executing in parallel
            synchronized(getSessionLock()) {
                ISession session = null;
                IConsole console = null;
        
                try {
                    session = getSession(desktop);
        
                    console = session.getConsole();
                    // Discards the machine's saved state through the console; suspendDesktop and
                    // unregisterDesktop both rely on this.
                    console.discardSavedState();
                    console.releaseRemote();
                } finally {
                    closeSession(session, false);
                }
            }
        } catch (Exception ex) {
            handleWebServiceException(ex, desktop);
        }
    }

    /**
     * Polls every 2 s until the machine's session is CLOSED, with a limit of 240 seconds.
     */
    private void waitForSessionToClose(VBDesktop desktop) throws ServiceException {
        IMachine machine = getIMachine(desktop);
        SessionState sessionState = machine.getSessionState();

        long start = System.currentTimeMillis();

        while (sessionState != SessionState.CLOSED) {
            hasTimeoutExpired(start, (long) 4 * 60);
            sleep(2000);

            sessionState = machine.getSessionState();
        }
    }

    /**
     * Throws "error_desktop_stop" once at least timeoutSeconds whole seconds have passed,
     * whichever wait calls it; 240999 ms with a limit of 240 gives 240 and throws, 239999 ms gives
     * 239 and does not.
     */
    private void hasTimeoutExpired(long start, long timeoutSeconds) throws ServiceException {
        long diff = System.currentTimeMillis() - start;
        
        if ((diff / 1000) >= timeoutSeconds) {
            throw new ServiceException("error_desktop_stop");
        }
    }
    
    @Override
    public void restoreDesktop(VBDesktop desktop) throws ServiceException {
        // Adopt the saved state unless the desktop is already in saved state
        if (getVboxDesktopState(desktop) != MachineState.SAVED) {
            // Otherwise the desktop's saved-state file is adopted first; in both cases the start
            // is followed by a wait for RUNNING.
            adoptSavedState(desktop);
        }

        startDesktop(desktop);

        waitForDesktopToRestore(desktop);
    }

    /**
     * Under the session lock, adopts the file at getSavedStatePath() into the machine through the
     * console.
     */
    private void adoptSavedState(VBDesktop desktop) throws ServiceException {
        // Synchronized on the same object that session is synchronized on
        // to prevent other callers from executing in parallel
        synchronized(getSessionLock()) {
            ISession session = null;
            IConsole console = null;
    
            try {
                session = getSession(desktop);
    
                console = session.getConsole();
                console.adoptSavedState(desktop.getSavedStatePath());
                console.releaseRemote();
            } finally {
                closeSession(session, false);
            }
        }
    }

    /**
     * After a 2 s pause, polls every 500 ms while RESTORING or SAVED with a limit of 5 minutes
     * from the start; only RUNNING counts as success.
     */
    private void waitForDesktopToRestore(VBDesktop desktop) throws ServiceException {
        long start = System.currentTimeMillis();
        
        IMachine machine = mVbox.getMachine(UUID.fromString(desktop.getExternalId()));
        
        // Wait for saved state bits to load to memory
        sleep(2000);
        
        MachineState state = machine.getState();

        while (state == MachineState.RESTORING || state == MachineState.SAVED) {
            hasTimeoutExpired(start, 5 * 60);
            
            sleep(500);
            
            state = machine.getState();
        }
        
        if (state != MachineState.RUNNING) {
            throw new ServiceException("Desktop " + desktop.getName() + " failed to restore: " + state);
        }

        mLogger.fine("Restore completed for desktop " + desktop.getName());
    }

    @Override
    public void resetDesktop(VBDesktop desktop) throws ServiceException {
        try {
            // Synchronized on the same object that session is synchronized on
            // to prevent other callers from executing in parallel
            synchronized(getSessionLock()) {
                ISession session = null;
                IConsole console = null;

                try {
                    session = getSession(desktop);

                    console = session.getConsole();

                    // The console proxy is released in finally, so it is released even when reset
                    // fails.
                    console.reset();
                } finally {
                    if (console != null) {
                        console.releaseRemote();
                    }
                    
                    closeSession(session, false);
                }
            }
        } catch (Exception ex) {
            handleWebServiceException(ex, desktop);
        }
    }

    @Override
    public void acpiShutdownDesktop(VBDesktop desktop) throws ServiceException {
        try {
            // Synchronized on the same object that session is synchronized on
            // to prevent other callers from executing in parallel
            synchronized(getSessionLock()) {
                ISession session = null;
                IConsole console = null;
        
                try {
                    session = getSession(desktop);
        
                    console = session.getConsole();
                    // Presses the virtual power button through the console; the call returns
                    // without waiting for the guest to react.
                    console.powerButton();
                    console.releaseRemote();
                } finally {
                    closeSession(session, false);
                }
            }
        } catch (Exception ex) {
            handleWebServiceException(ex, desktop);
        }
    }

    @Override
    public String getDesktopGuestProperty(VBDesktop desktop, String name) throws ServiceException {
        try {
            // Read directly from the machine without a session.
            String guestData = getIMachine(desktop).getGuestPropertyValue(name);
        
            // An empty value is returned as null, the same as an absent one; any exception also
            // gives null, without calling the handler.
            if ((guestData != null) && guestData.equals("")) {
                guestData = null;
            }
            
            return guestData;
        } catch (Exception ex) {
            return null;
        }
    }
    
    @Override
    public long getDesktopGuestPropertyTimestamp(VBDesktop desktop, String name) throws ServiceException {
        try {
            BigInteger nanoTime = getIMachine(desktop).getGuestPropertyTimestamp(name);
            
            if (nanoTime == null) {
                return -1;
            } else {
                // Nanoseconds become milliseconds: 1500000000 gives 1500. An absent timestamp or
                // any error gives -1.
                return nanoTime.divide(BigInteger.valueOf(1000000)).longValue();
            }
        } catch (Exception ex) {
            return -1;
        }
    }

    @Override
    public boolean isDesktopRunning(VBDesktop vdiVm) throws ServiceException {
        try {
            // Unregistered desktops count as not running; any error becomes a generic
            // ServiceException without the cause.
            if (!isDesktopRegistered(vdiVm)) {
                return false;
            } else {
                return getVboxDesktopState(vdiVm) == MachineState.RUNNING;
            }
        } catch (Exception ex) {
            throw new ServiceException("Failed to get machine");
        }
    }

    /**
     * Resolves the desktop by its external id as a UUID; a malformed id throws
     * IllegalArgumentException.
     */
    private IMachine getIMachine(VBDesktop vdiVm) {
        UUID machineId = UUID.fromString(vdiVm.getExternalId());
        
        return mVbox.getMachine(machineId);
    }

    @Override
    public boolean isDesktopPaused(VBDesktop vdiVm) throws ServiceException {
        try {
            return getVboxDesktopState(vdiVm) == MachineState.PAUSED;
        } catch (Exception ex) {
            throw new ServiceException("Failed to get machine");
        }
    }

    @Override
    public boolean isDesktopSavedState(VBDesktop vdiVm) throws ServiceException {
        try {
            return getVboxDesktopState(vdiVm) == MachineState.SAVED;
        } catch (Exception ex) {
            throw new ServiceException("Failed to get machine");
        }
    }

    private MachineState getVboxDesktopState(VBDesktop vdiVm) {
        return getIMachine(vdiVm).getState();
    }

    @Override
    public boolean isDesktopPoweredOff(VBDesktop vdiVm) throws ServiceException {
        try {
            MachineState state = getVboxDesktopState(vdiVm);
            
            // ABORTED also counts as powered off.
            return (state == MachineState.POWERED_OFF || state == MachineState.ABORTED);
        } catch (Exception ex) {
            throw new ServiceException("Failed to get machine");
        }
    }

    @Override
    public void disconnectDesktopRdpServer(VBDesktop desktop) throws ServiceException {
        // Toggling the enabled state of the vrdpServer drops the current connection
        try {
            // Synchronized on the same object that session is synchronized on
            // to prevent other callers from executing in parallel
            synchronized(getSessionLock()) {
                ISession session = null;
                IMachine machine = null;
                IVRDPServer vrdpServer = null;
                try {
                    session = getSession(desktop);
                    machine = session.getMachine();
                    vrdpServer = machine.getVRDPServer();

                    // The server is switched through the session's machine, and settings are not
                    // saved.
                    vrdpServer.setEnabled(false);

                    sleep(250);

                    vrdpServer.setEnabled(true);
                } finally {
                    // Each proxy is released in finally only if it was obtained.
                    if (machine != null) {
                        machine.releaseRemote();
                    }
                    if (vrdpServer != null) {
                        vrdpServer.releaseRemote();
                    }

                    closeSession(session, false);
                }
            }
        } catch (Exception ex) {
            handleWebServiceException(ex, desktop);
        }
    }

    @Override
    public void mountDesktopFloppy(VBDesktop desktop, String floppyIso) throws ServiceException {
        try {
            // Synchronized on the same object that session is synchronized on
            // to prevent other callers from executing in parallel
            synchronized(getSessionLock()) {
                ISession session = null;
                IMachine mutableMachine = null;
                IFloppyImage floppyImage = null;
                IFloppyDrive floppyDrive = null;
    
                try {
                    session = getSession(desktop);
                    
                    mutableMachine = session.getMachine();
                    
                    // Each mount opens and registers the image under a new random UUID.
                    floppyImage = registerFloppyImage(floppyIso);
    
                    floppyDrive = mutableMachine.getFloppyDrive();
                    floppyDrive.mountImage(floppyImage.getId());
                    floppyDrive.setEnabled(true);
    
                    mutableMachine.saveSettings();
                    
                    mutableMachine.releaseRemote();
                    floppyDrive.releaseRemote();
    
                    floppyImage.releaseRemote();
                } finally {
                    closeSession(session, false);
                }
            }
        } catch (Exception ex) {
            handleWebServiceException(ex, desktop);
        }
    }

    private IFloppyImage registerFloppyImage(String floppyIso) {
        UUID imageId = UUID.randomUUID();

        IFloppyImage image = mVbox.openFloppyImage(floppyIso, imageId);

        mVbox.registerFloppyImage(image);
        
        return image;
    }

    @Override
    public void unmountDesktopFloppy(VBDesktop desktop) throws ServiceException {
        try {
            // Synchronized on the same object that session is synchronized on
            // to prevent other callers from executing in parallel
            synchronized(getSessionLock()) {
                ISession session = null;
                IMachine mutableMachine = null;
                IFloppyDrive floppyDrive = null;
                IFloppyImage floppyImage = null;
    
                try {
                    session = getSession(desktop);
                    
                    mutableMachine = session.getMachine();
    
                    floppyDrive = mutableMachine.getFloppyDrive();
                    // The image is taken before the drive is unmounted so its id stays available
                    // for unregistering.
                    floppyImage = floppyDrive.getImage();
                    floppyDrive.unmount();
                    floppyDrive.setEnabled(false);
    
                    mutableMachine.saveSettings();
    
                    // Release the machine and drive before unregistering the image
                    mutableMachine.releaseRemote();
                    floppyDrive.releaseRemote();
                    mVbox.unregisterFloppyImage(floppyImage.getId());
                    floppyImage.releaseRemote();
                } finally {
                    closeSession(session, false);
                }
            }
        } catch (Exception ex) {
            handleWebServiceException(ex, desktop);
        }
    }

    @Override
    public void mountDesktopISO(VBDesktop desktop, String isoPath) throws ServiceException {
        try {
            // Synchronized on the same object that session is synchronized on
            // to prevent other callers from executing in parallel
            synchronized(getSessionLock()) {
                ISession session = null;
                IMachine mutableMachine = null;
                IDVDImage dvdImage = null;
                IDVDDrive dvdDrive = null;
                
                try {
                    session = getSession(desktop);
                    
                    mutableMachine = session.getMachine();
                    
                    // An image already registered at that path is reused; otherwise it is opened
                    // and registered under a new random UUID.
                    dvdImage = getDVDImage(isoPath);
    
                    dvdDrive = mutableMachine.getDVDDrive();
                    dvdDrive.mountImage(dvdImage.getId());
    
                    mutableMachine.saveSettings();
        
                    mutableMachine.releaseRemote();
                    dvdDrive.releaseRemote();
                    dvdImage.releaseRemote();
                } finally {
                    closeSession(session, false);
                }
            }
        } catch (Exception ex) {
            // A file-not-found message becomes "error_vbhost_opening_iso" with the path; every
            // other failure goes to the handler.
            if (isIsoNotFoundException(ex.getMessage())) {
                throw new ServiceException("error_vbhost_opening_iso", new Object[] {isoPath});
            }

            handleWebServiceException(ex, desktop);
        }
    }

    private IDVDImage getDVDImage(String isoPath) {
        IDVDImage dvdImage = null;

        try {
            dvdImage = mVbox.findDVDImage(isoPath);
        } catch (Exception ex) {
            dvdImage = mVbox.openDVDImage(isoPath, UUID.randomUUID());
            
            mVbox.registerDVDImage(dvdImage);
        }

        return dvdImage;
    }

    @Override
    public void unmountDesktopISO(VBDesktop desktop) throws ServiceException {
        try {
            // Synchronized on the same object that session is synchronized on
            // to prevent other callers from executing in parallel
            synchronized(getSessionLock()) {
                ISession session = null;
                IMachine mutableMachine = null;
                IDVDDrive dvdDrive = null;

                try {
                    session = getSession(desktop);

                    mutableMachine = session.getMachine();

                    dvdDrive = mutableMachine.getDVDDrive();
                    // Unmounts and saves only when an image is mounted; the image itself stays
                    // registered.
                    if (dvdDrive.getState() == DriveState.IMAGE_MOUNTED) {
                        dvdDrive.unmount();

                        mutableMachine.saveSettings();
                    }

                    mutableMachine.releaseRemote();
                    dvdDrive.releaseRemote();
                } finally {
                    closeSession(session, false);
                }
            }
        } catch (Exception ex) {
            handleWebServiceException(ex, desktop);
        }
    }

    @Override
    public Hashtable<String, Object> getRemoteDisplayProperties(VBDesktop desktop) throws ServiceException {
        // Filled with four keys from the console; it stays empty if anything fails and the handler
        // returns.
        Hashtable<String, Object> displayProperties = new Hashtable<String, Object>();

        try {
            // Synchronized on the same object that session is synchronized on
            // to prevent other callers from executing in parallel
            synchronized(getSessionLock()) {
                ISession session = null;
                IConsole console = null;
                
                try {
                    session = getSession(desktop);
                    
                    console = session.getConsole();

                    IRemoteDisplayInfo displayInfo = console.getRemoteDisplayInfo();

                    displayProperties.put("remoteDisplayIsActive", displayInfo.isActive());
                    displayProperties.put("remoteDisplayClientVersion", displayInfo.getClientVersion());
                    displayProperties.put("remoteDisplayClientHostname", displayInfo.getClientName());
                    displayProperties.put("remoteDisplayClientIp", displayInfo.getClientIP());
                } finally {
                    if (console != null) {
                        console.releaseRemote();
                    }

                    closeSession(session, false);
                }
            }
        } catch (Exception ex) {
            handleWebServiceException(ex, desktop);
        }

        return displayProperties;
    }

    @Override
    protected boolean isSettingsExistException(String message) {
        // Requires both fragments in the server message.
        return message.contains("Settings file") && message.contains("already exists");
    }

    @Override
    protected boolean isInvalidMORException(String message) {
        return message.contains("Invalid managed object reference");
    }

    private boolean isIsoNotFoundException(String message) {
        // Matches the status code text in the failure message of mountDesktopISO.
        return message.contains("VERR_FILE_NOT_FOUND");
    }

    @Override
    public String getDesktopLogFilePath(VBDesktop desktop) throws ServiceException {
        try {
            // Returns the machine's log folder, read without a session.
            return getIMachine(desktop).getLogFolder();
        } catch (Exception ex) {
            handleWebServiceException(ex);
            
            return null;
        }
    }
    
    // Import desktop not supported by vbox
    @Override
    public Collection<Hashtable<String,Object>> getUnmanagedDesktops() 
        throws ServiceException {
        
        // Returns a new empty list on each call.
        return new LinkedList<Hashtable<String, Object>>();
    }

    @Override
    public Hashtable<String, Object> getUnmanagedDesktopProperties(String vboxMachinePath) 
        throws ServiceException {
        
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void importUnmanagedDesktop(String vboxMachinePath, VBDesktop desktop, boolean isRegisteredToHost) 
        throws ServiceException {
        
        throw new UnsupportedOperationException("Not supported yet.");        
    }

    @Override
    public void setDesktopSysprepArgs(VBDesktop desktop, String sysprepExtraData) throws ServiceException {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    @Override
    public Integer getDesktopSysprepRetCode(VBDesktop desktop) throws ServiceException {
        throw new UnsupportedOperationException("Not supported yet.");        
    }

    @Override
    public Integer getDesktopSysprepVBRetCode(VBDesktop desktop) throws ServiceException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean isDesktopUsingNAT(VBDesktop desktop) throws ServiceException {
        // Defaults to true and stays so if the read fails and the handler returns; only adapter 0
        // is checked.
        boolean usingNat = true;
        
        try {
            INetworkAdapter netAdapter = getIMachine(desktop).getNetworkAdapter(0L);
            usingNat = netAdapter.getAttachmentType().equals(NetworkAttachmentType.NAT);
            
            netAdapter.releaseRemote();
        } catch (Exception ex) {
            handleWebServiceException(ex);
        }
        
        return usingNat;
    }
    
    @Override
    public void exportDesktop(VBDesktop desktop, String vboxMachineName, String vboxPath) throws ServiceException {
        throw new UnsupportedOperationException("Not supported yet.");        
    }
}
