package com.sun.vda.service.vbox;

import com.sun.vda.service.api.ConnectionException;
import com.sun.vda.service.api.NetworkAdapter;
import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.api.SshCertificate;
import com.sun.vda.service.api.Sysprep;
import com.sun.vda.service.api.SysprepFactory;
import com.sun.vda.service.core.Desktop;
import com.sun.vda.service.core.Host;
import com.sun.vda.service.core.Pool;
import com.sun.vda.service.core.Startable;
import com.sun.vda.service.core.jobs.JobMgr;
import com.sun.vda.service.persistence.PersistenceManager;
import com.sun.vda.service.persistence.PersistenceRetryLogic;
import com.sun.vda.service.persistence.PersistentStorageInitiator;
import com.sun.vda.service.persistence.PersistentVBHost;
import com.sun.vda.service.storage.Initiator;
import com.sun.vda.service.util.CustomTrustManager;
import com.sun.vda.service.vbox.ws.SettingsExistException;
import com.sun.vda.service.vbox.ws.VBConnection;
import com.sun.vda.service.vbox.ws.VBConnectionFactory;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Represents a VirtualBox host. Used to interact with the host to perform tasks such as: desktop
 * registration for and sysprep.
 * 
 */
public class VBHost extends Host {

    /**
     * This is the standard HTTPS port, used as the default for the VirtualBox web service.
     */
    public static final int VBOX_DEFAULT_PORT = 443;

    public static final String ENABLED = "enabled";

    public static final String RDP_START_PORT = "com."
        + "sun.vda.service.vbox.RDPStartPort";
    public static final String RDP_END_PORT = "com."
        + "sun.vda.service.vbox.RDPEndPort";
    /**
     * The defaults are strings, so callers parse them in the same way as values read from the
     * RDPStartPort and RDPEndPort properties. 49152 is the start of the dynamic port range.
     */
    public static final String DEFAULT_RDP_START = "49152";
    public static final String DEFAULT_RDP_END = "50152";
    public static final int PORT_TIMEOUT = 500;

    private static final String TMP_DIR = "/tmp";
    private static final String FLOPPY_EXT = ".img";
    private static final int SYSPREP_TIMEOUT = 2400;
    private static final int SHUTDOWN_TIMEOUT = 1200;

    /*
     * Object used to gate access to a Host's VirtualBox web service session.
     */
    public static final Object SESSION_LOCK = new Object();

    private Logger mLogger = Logger
        .getLogger(VBHost.class.getName());

    private SshServer mSshServer;

    /**
     * Retrieves the SSH certificate of the specified host.
     */
    public static SshCertificate getSshCertificate(String ipOrDnsName,
        int sshPort) throws ServiceException {
        return SshServer.getCertificate(ipOrDnsName, sshPort);
    }

    /**
     * Creates an instance of {@link VBHost} based on an existing persistent host.
     * 
     * @param persistentHost Database representation of the VirtualBox host.
     */
    public VBHost(PersistentVBHost persistentHost) {
        super(persistentHost);
    }

    /**
     * Retrieves a VirtualBox host from the database based on its name.
     * 
     * @param name Name of the VirtualBox host (IP address, hostname or unique identifier).
     */
    public VBHost(String name) {
        super(PersistentVBHost.getFromDB(name));
    }

    /**
     * Creates a new VirtualBox host instance.
     * 
     * @param ipOrDnsName IP address or DNS name of the VirtualBox host.
     * @param sslPort SSL port of the VirtualBox web service.
     * @param sshPort SSH port for remote commands (i.e. Sysprep).
     * @param userName VirtualBox web service user account name.
     * @param password VirtualBox web service password.
     * @param sslCertificate SSL certificate for SSL connections.
     * @param sshCertificate SSH certificate for SSH connections.
     */
    public VBHost(String ipOrDnsName, int sslPort, int sshPort, String userName,
        String password, Certificate sslCertificate,
        SshCertificate sshCertificate) {
        super(new PersistentVBHost());

        setIpOrDnsName(ipOrDnsName);
        setSslPort(sslPort);
        setSshPort(sshPort);
        setUserName(userName);
        setPassword(password);
        setSslCertificate(sslCertificate);
        setSshCertificate(sshCertificate);
        // New hosts start enabled, with every connection setting stored in the optionals of a
        // fresh persistent record.
        setEnabled(true);
    }

    /**
     * @see Host#closeAllConnections()
     */
    @Override
    protected void closeAllConnections() {
        // The web service connection is closed first, then the cached SSH server is destroyed.
        VBConnectionMgr.getInstance().closeConnection(this);
        closeSshServer();
    }

    private void closeSshServer() {
        if (mSshServer != null) {
            mSshServer.destroy();
        }
    }

    /**
     * Updates a host with compatibility information.
     */
    public void updateHostCompatibility(String clientVBoxVersion) {
        try {
            // The manufacturer is queried over SSH only while none is stored, but the version is
            // committed on every call. updateCpuManufacturer handles its own failures, so the
            // catch below only sees failures from the version commit.
            if (getCpuManufacturer() == null) {
                updateCpuManufacturer();
            }
            commitVBoxVersion(clientVBoxVersion);
        } catch (ServiceException se) {
            mLogger.warning("Failed to get/set CPU manufacturer from "
                + "VirtualBox host " + getIpOrDnsName() + ": "
                + se.getMessage());
        }
    }

    /**
     * Updates the CPU manufacturer of the host.
     */
    private void updateCpuManufacturer() {
        try {
            String command = "/usr/sbin/prtdiag -v";
            SshCommandResult result =
                SshServer.executeCommand(command, getIpOrDnsName(),
                    getSshPort(), getUserName(), getPassword(),
                    getSshCertificate());
            Collection<String> output = result.getOutput();
            CpuManufacturer cpuManufacturer = getCPUFromResults(output);
            mLogger.fine("Setting CPU manufacturer for host "
                + getIpOrDnsName() + ": " + cpuManufacturer);

            commitCPUManufacturer(cpuManufacturer);
        } catch (ServiceException se) {
            mLogger.warning("Failed to get/set CPU manufacturer from "
                + "VirtualBox host " + getIpOrDnsName() + ": "
                + se.getMessage());
        }
    }

    /**
     * Get our CPU information from the prtdiag command.
     *
     * @param output The lines of output from the prtdiag command.
     * @return Our CPU information (Intel if none is found).
     */
    private CpuManufacturer getCPUFromResults(Collection<String> output) {
        // The default stands when the output is empty, when the processor section is missing, or
        // when no line in it names a known vendor, so this method never returns null.
        CpuManufacturer cpu = CpuManufacturer.intel;
        boolean found = false;

        for (String line : output) {
            // Only lines between the "==== Processor Sockets" header and the "==== Memory Device
            // Sockets" header are examined. The first line there that mentions amd or intel
            // decides the result, and lines mentioning neither are skipped. For example, the
            // header followed by "AMD Opteron 2356" yields amd.
            if (line.startsWith("==== Processor Sockets")) {
                found = true;
            } else if (line.startsWith("==== Memory Device Sockets")) {
                break;
            } else if (found) {
                // now we have the line after the line with "==== Processor Sockets"
                // which is what we are interested in.
                if (line.toLowerCase().contains("amd")) {
                    cpu = CpuManufacturer.amd;
                } else if (line.toLowerCase().contains("intel")) {
                    cpu = CpuManufacturer.intel;
                } else {
                    continue;
                }

                break;
            }
        }

        return cpu;
    }
    
    /**
     * Commits a CPU manufacturer to the host.
     * @param cpuManufacturer Manufacturer of the CPU.
     * @throws ServiceException 
     */
    private void commitCPUManufacturer(CpuManufacturer cpuManufacturer) throws ServiceException {
        CommitCPUManufacturer commitCPUManufacturer = new CommitCPUManufacturer(cpuManufacturer);
        PersistenceManager.retry(commitCPUManufacturer, "Error setting CPU manufacturer.");
    }
    
    /**
     * Set the cpu manufacturer information in the persistent store.
     * @param cpuManufacturer CPU manufacturer information to set.
     */
    private void setCpuManufacturer(CpuManufacturer cpuManufacturer) {
        Hashtable<String, Object> hash = getOptionals();
        // The stored value is the constant's name ("intel" or "amd"), not its human readable key,
        // because getCpuManufacturer reads it back with valueOf. Storing any other string would
        // make that read throw IllegalArgumentException.
        hash.put("VBHostCpuManufactuer", cpuManufacturer.toString());
        setOptionals(hash);
    }

    /**
     * @return cpu manufacturer stored in the persistent store.
     */
    public CpuManufacturer getCpuManufacturer() {
        String ret = (String)getOptionals().get("VBHostCpuManufactuer");
        return (ret == null) ? null : CpuManufacturer.valueOf(ret);
    }
    
    /**
     * Commits VirtualBox version information on the host to the database.
     * @param version Version information to set.
     * @throws ServiceException 
     */
    private void commitVBoxVersion(String version) throws ServiceException {
        CommitVBoxVerison commitVBoxVersion = new CommitVBoxVerison(version);
        PersistenceManager.retry(commitVBoxVersion, "Error setting VBox version.");
    }
    
    /**
     * Sets VirtualBox version information on the host to the database.
     * @param version Version information to set.
     */
    private void setVBoxVersion(String version) {
        Hashtable<String, Object> hash = getOptionals();
        hash.put("VBHostVBoxVersion", version);
        setOptionals(hash);
    }
    
    /**
     * Gets VirtualBox version information from the database.
     * @return String object containing the VirtualBox version information.
     */
    public String getVBoxVersion() {
        Hashtable<String, Object> hash = getOptionals();
        return (String) hash.get("VBHostVBoxVersion");
    }

    /**
     * Determine if the this host is compatible with our cpu manufacturer and
     * clientVBoxVersion.
     * 
     * @param cpu cpu manufacturer for the client host the pool is running on.
     * @param clientVBoxVersion Version information of VirtualBox running on the client
     *        host that the pool is targeted to run on.
     * @return true if compatible, false otherwise.
     */
    public boolean isCompatibleHost(CpuManufacturer cpu,
        String clientVBoxVersion) {

        // must be same cpu manufacturer
        if (getCpuManufacturer() != cpu) {
            return false;
        }
        return isVboxVersionCompatible(clientVBoxVersion);
    }

    /**
     * Determine if this host has a compatible version of VirtualBox with the
     * given clientVBoxVersion.
     * 
     * @param clientVBoxVersion
     * @return true if compatible, false otherwise.
     */
    private boolean isVboxVersionCompatible(String clientVBoxVersion) {

        if ((getVBoxVersion() == null) || (clientVBoxVersion == null)) {
            return false;
        }
        // Only major versions are compared. Host "3.1.2" with client "3.0.14" is compatible, while
        // host "2.2.0" with client "3.0.0" is not.
        int thisMajorVersion = getMajorVersion(getVBoxVersion());
        int clientMajorVersion = getMajorVersion(clientVBoxVersion);

        if ((thisMajorVersion == -1) || (clientMajorVersion == -1)) {
            return false;
        }

        // this VBox version must be equal or newer 
        return thisMajorVersion >= clientMajorVersion;
    }
    
    /** 
     * Get the major version in number format.
     * for example: 3.0.14 returns 3.
     * @return Major version of VirtualBox.
     */
    private int getMajorVersion(String version) {
        
        int vboxMajorVersion = -1;
        try {
            // For example, "3.0.14" gives 3. A version with no '.' makes indexOf return -1, so
            // substring throws. That exception, a null version and a non-numeric prefix are all
            // caught here and give -1.
            vboxMajorVersion = Integer.parseInt(version.substring(0, version.indexOf('.')));
        } catch (Exception e) {
            mLogger.warning("Failed to get major VirtualBox release form version '" + version + "'.");            
        }      
        return vboxMajorVersion;
    }
    
    /**
     * @see Host#getPersistentHost()
     */
    public PersistentVBHost getPersistentVBHost() {
        return (PersistentVBHost) getPersistentHost();
    }

    /**
     * Sets the SSH port for remote commands.
     * 
     * @param sshPort Port number for SSH.
     */
    public void setSshPort(int sshPort) {
        Hashtable<String, Object> hash = getOptionals();
        hash.put("sshPort", sshPort);
        setOptionals(hash);
    }

    /**
     * Gets the SSH port for remote commands.
     * 
     * @return The port number.
     */
    public int getSshPort() {
        Hashtable<String, Object> hash = getOptionals();
        // Unboxing throws NullPointerException when the optionals hold no "sshPort" entry.
        return ((Integer) hash.get("sshPort")).intValue();
    }

    /**
     * Sets the {@link SshCertificate} for SSH connections to the host.
     * 
     * @param certificate Certificate data.
     */
    public void setSshCertificate(SshCertificate certificate) {
        Hashtable<String, Object> hash = getOptionals();
        hash.put("sshCertificate", certificate);
        setOptionals(hash);
    }

    /**
     * Gets the {@link SshCertificate} for SSH connections to the host.
     * 
     * @return The certificate data.
     */
    public SshCertificate getSshCertificate() {
        Hashtable<String, Object> hash = getOptionals();
        return (SshCertificate) hash.get("sshCertificate");
    }

    /**
     * Updates the host's SSH certificate.
     * 
     * @throws ServiceException Error connecting or retrieving the host certificate.
     */
    public void updateSshCertificate() throws ServiceException {
        if (mSshServer == null) {
            mSshServer = SshServer.getServer(getIpOrDnsName(), getSshPort(),
                getUserName(), getPassword(), getSshCertificate());
        }
        // A trivial command is run first so that a connection has been made before the server's
        // certificate is read and stored.
        mSshServer.executeCommand("echo");
        setSshCertificate(mSshServer.getCertificate());
    }

    /**
     * Sets the host's interface to use for desktop networking.
     * 
     * @param hostInterface VirtualBox interface name to the host interface (i.e. "vboxnet0").
     */
    public void setHostInterface(String hostInterface) {
        Hashtable<String, Object> hash = getOptionals();
        hash.put("HostInterface", hostInterface);
        setOptionals(hash);
    }

    /**
     * Gets the VirtualBox interface name for networking (i.e. "vboxnet0").
     * 
     * @return The interface name.
     */
    public String getHostInterface() {
        Hashtable<String, Object> hash = getOptionals();
        return (String) hash.get("HostInterface");
    }

    /**
     * Determines whether the specified desktop is registered with the VirtualBox host.
     * 
     * @param desktop The virtual desktop you wish to check registration status for.
     * @return true A desktop with same name was found.
     * @return false A desktop with that name was not found.
     */
    public boolean isDesktopRegistered(VBDesktop desktop) {
        boolean isRegistered = false;
        try {
            // Any ServiceException, including a failed connection, is reported as not registered.
            // Callers cannot tell an unreachable host from a missing desktop.
            isRegistered = getConnection().isDesktopRegistered(desktop);
        } catch (ServiceException se) {
            // ignore as return value will speak for itself
        }
        return isRegistered;
    }

    /**
     * Registers the specified desktop with the host's VirtualBox web service for a specific pool.
     * 
     * @param desktop Desktop instance to register/create on the host's VirtualBox web service.
     * @param pool Pool to register the desktop for.
     * @param vboxRdpPort The VBox RDP port to be assigned to the VM.
     * @throws ServiceException Error registering desktop.
     */
    public void registerDesktop(VBDesktop desktop, Pool pool, int vboxRdpPort)
        throws ServiceException {

        mLogger.fine("Registering desktop '" + desktop.getName() + "'.");        

        try {
            // The desktop's host, address and ports are set only after the host accepts the
            // registration. On failure the desktop is stopped and unregistered before the wrapped
            // exception is thrown.
            registerDesktopOnVboxHost(desktop, vboxRdpPort);

            // set desktop host
            desktop.setHost(this);
            desktop.setIpOrDns(getIpOrDnsName());
            // Port and VBox RDP port start out equal. Sysprep later reloads the desktop and reads
            // getPort before waiting for RDP.
            desktop.setPort(vboxRdpPort);            
            desktop.setVboxRdpPort(vboxRdpPort);

        } catch (ServiceException se) {
            cleanupDesktop(desktop);
            throw new ServiceException("error_vbhost_registerDesktop",
                new String[]{desktop.getName(), this.getIpOrDnsName()}, se);
        }
    }

    /**
     * Register the VBDesktop on the VirtualBox host.
     * @param desktop Desktop to register with VirtualBox host.
     * @param vboxRdpPort VRdpPort to setup for remote desktop connection
     *        from client.
     * @throws ServiceException Error registering desktop.
     */
    private void registerDesktopOnVboxHost(VBDesktop desktop, int vboxRdpPort)
        throws ServiceException {

        // get connection to vbox host
        VBConnection connection = getConnection();
        
        // This is null when the pool has host networking disabled, and empty when no adapter is on
        // an enabled network. Either value is passed on unchanged.
        LinkedList<String> interfaceIds =
            getEnabledNetworkInterfaces(desktop);

        // register desktop
        try {
            connection.registerDesktop(desktop,
                interfaceIds, vboxRdpPort);
        } catch (SettingsExistException see) {
            // if settings already exist we should delete them on the host.. 
            removeSettingsFile(desktop);

            connection.registerDesktop(desktop,
                interfaceIds, vboxRdpPort);
        }
    }

    /**
     * Retrieves the primary interface name to be assigned to the desktop.
     * 
     * @param desktop Desktop to be created (used to check for host networking).
     * @return The interface name or null if the desktop should not have a private network.
     * @throws ServiceException Unable to set the host interface.
     */
    private String getPrimaryNetworkInterface(VBDesktop desktop)
        throws ServiceException {

        // get networking config
        if (!desktop.getPool().isHostNetworkingEnabled()) {
            return null;
        }

        // get first enabled/caught interface
        String hostInterface = getHostInterface();
        if (hostInterface == null) {
            // get(0) throws IndexOutOfBoundsException when the host reports no interfaces. The
            // chosen name is persisted with retries, so later calls read it back instead of
            // querying the host.
            hostInterface =
                (String) getHostInterfaces().get(0).get("vboxIfaceName");

            // set network interface on the host
            CommitNetworkInterface commitNetworkInterface = new CommitNetworkInterface(hostInterface);
            PersistenceManager.retry(commitNetworkInterface, "Could not set network interface for "
                + "host [" + getId() + "].");
        }

        return hostInterface; 

    }

    /**
     * Retrieves all enabled host interfaces from the host. The primary pool's network.
     * 
     * @return An array of interface names from the host. The first interface in the list represents
     *         the primary pool network. If no interfaces are found, an empty array is returned. If
     *         the pool has host networking disabled, a null pointer is returned.
     * @throws ServiceException Unable to retrieve the network adapters.
     */
    private LinkedList<String> getEnabledNetworkInterfaces(VBDesktop desktop)
        throws ServiceException {

        // make sure networking is enabled
        Pool pool = desktop.getPool();
        if (!pool.isHostNetworkingEnabled()) {
            return null;
        }

        // Entry 0 is the primary pool network whenever an adapter is on that subnet. If several
        // adapters share the primary subnet, the last one found ends up first.
        LinkedList<String> enabledInterfaces = new LinkedList<String>();

        Collection<String> enabledNetworks = pool.getEnabledNetworks();
        String primarySubnet = pool.getPrimaryNetwork();

        // Adapters whose properties could not be read are already dropped by getNetworkAdapters,
        // so a failing interface is simply absent here.
        LinkedList<NetworkAdapter> adapters = getNetworkAdapters(false);
        for (NetworkAdapter adapter : adapters) {
            // A null enabled-network collection yields an empty list, not null.
            if (enabledNetworks != null) {
                if (enabledNetworks.contains(adapter.getSubnet())) {
                    if (adapter.getSubnet().equals(primarySubnet)) {

                        // primary pool network; add to beginning of array
                        enabledInterfaces.add(0, adapter.getInterfaceId());
                    } else {

                        // regular pool network; append to array (not important where)
                        enabledInterfaces.add(adapter.getInterfaceId());
                    }
                }
            }
        }

        return enabledInterfaces;
    }

    /**
     * Remove the VirtualBox settings file for this VM on the VirtualBox host.
     * 
     * @param desktop Desktop that contains the settings file for removal.
     */
    private void removeSettingsFile(VBDesktop desktop) {

        try {
            // get base folder for validation/deletion
            VBConnection connection = getConnection();
            String defaultMachineFolder =
                connection.getDefaultMachineFolder();
            // For example, default folder "/vbox/Machines" and desktop "desk1" give
            // "/vbox/Machines/VDA/desk1", which is deleted recursively.
            StringBuilder settingsFileName = new StringBuilder();
            settingsFileName.append(defaultMachineFolder);
            settingsFileName.append("/");
            settingsFileName.append("VDA");
            settingsFileName.append("/");
            settingsFileName.append(desktop.getName());
            String fileName = settingsFileName.toString();
            mLogger.warning("Removing existing settings file '" + fileName + "'.");

            // remove folder
            delete(fileName, true);
        } catch (ServiceException se) {
            mLogger.log(Level.WARNING, "Failed to delete settings!", se);
        }
    }

    /**
     * Unregisters the specified desktop from the host's VirtualBox web service.
     * 
     * @param desktop The virtual desktop to unregister from the host.
     * @throws ServiceException Error unregistering desktop.
     */
    public void unregisterDesktop(VBDesktop desktop) throws ServiceException {
        VBConnection connection = getConnection();
        // Only desktops in saved state need their state discarded, and this happens before
        // unregistration.
        if (desktop.isSavedState()) {
            connection.forgetDesktopState(desktop);
        }
        connection.unregisterDesktop(desktop);
    }

    /**
     * @see Host#getCoreCount()
     */
    @Override
    public int getCoreCount() throws ServiceException {
        VBConnection connection = getConnection();
        return connection.getCpuCoreCount();
    }

    /**
     * @see Host#getCoreSpeed()
     */
    @Override
    public int getCoreSpeed() throws ServiceException {
        VBConnection connection = getConnection();
        return connection.getCpuCoreSpeed();
    }

    /**
     * @see Host#getMetrics()
     */
    @Override
    public HostMetrics getMetrics() throws ServiceException {
        VBConnection connection = getConnection();
        return connection.getHostMetrics();
    }

    /**
     * @see Host#checkIsHostAccessible()
     */
    @Override
    public void checkIsHostAccessible() throws ServiceException {
        // The web service is checked first. If it fails, SSH is not tested.
        checkIsVboxAccessible();
        checkIsSshAccessible();
    }

    /**
     * Tests accessibility of the VirtualBox web service on the host.
     * 
     * @throws ServiceException The host is inaccessible.
     */
    private void checkIsVboxAccessible() throws ServiceException {
        X509Certificate certificate =
            (X509Certificate) getSslCertificate();
        // The stored certificate is trusted only while this connection attempt runs, and the
        // finally removes it whether or not the attempt succeeds. The cast throws
        // ClassCastException for a certificate that is not X.509.
        CustomTrustManager.addTemporaryCertificate(certificate);
        try {
            VBConnectionFactory.getConnection(getIpOrDnsName(), getSslPort(),
                getUserName(), getPassword());
        } finally {
            CustomTrustManager.removeTemporaryCertificate(certificate);
        }
    }

    /**
     * Tests accessibility of the specified host's ssh server.
     * 
     * @throws ServiceException The ssh server is inaccessible.
     */
    private void checkIsSshAccessible() throws ServiceException {
        if (mSshServer == null) {
            mSshServer = SshServer.getServer(getIpOrDnsName(), getSshPort(),
                getUserName(), getPassword(), getSshCertificate());
        }
        mSshServer.executeCommand("echo");
    }

    /**
     * Gets available network interfaces on the host.
     * 
     * @return A list with the properties of each interface.
     * @throws ServiceException Unable to retrieve network interfaces.
     */
    public LinkedList<Hashtable<String, String>> getHostInterfaces()
        throws ServiceException {

        LinkedList<Hashtable<String, String>> interfaces =
            new LinkedList<Hashtable<String, String>>();
        VBConnection connection = getConnection();
        List<String> vboxInterfaces = connection.getNetworkInterfaces();
        for (String vboxInterface : vboxInterfaces) {
            Hashtable<String, String> properties =
                getInterfaceProperties(vboxInterface);

            interfaces.add(properties);
        }

        return interfaces;
    }

    /**
     * Retrieves a list of all available network adapters on the host.
     * 
     * @param includeDisabled Include disabled adapters in the returned results.
     * @return A list of available network adapters.
     * @throws ServiceException An unexpected error occurred while retrieving adapters.
     */
    @Override
    public LinkedList<NetworkAdapter> getNetworkAdapters(boolean includeDisabled)
        throws ServiceException {

        VBConnection connection = getConnection();
        List<String> vboxInterfaces = connection.getNetworkInterfaces();
        LinkedList<NetworkAdapter> interfaces =
            new LinkedList<NetworkAdapter>();
        for (String vboxInterface : vboxInterfaces) {
            try {
                Hashtable<String, String> properties =
                    getInterfaceProperties(vboxInterface);
                interfaces.add(new NetworkAdapter(
                    properties.get("ip"),
                    properties.get("netmask"),
                    properties.get("ifaceName"),
                    properties.get("vboxIfaceName")));
            } catch (ServiceException e) {
                // log the error but don't fail the operation if one interface can't be obtained
                mLogger.finest("Error getting interface properties: "
                    + e.getMessage());
            }
        }

        return interfaces;
    }

    /**
     * Gets the properties of a specified VirtualBox interface.
     * 
     * @param vboxIfaceName The VirtualBox interface name (returned from
     * <code>getNetworkInterfaces</code>).
     * @return Interface properties. The mapped fields are: vboxIfaceName, ifaceName, ip, netmask.
     * @throws ServiceException Unable to get interface properties.
     */
    private Hashtable<String, String> getInterfaceProperties(
        String vboxIfaceName) throws ServiceException {

        String[] ifaceTokens = vboxIfaceName.split(" ");
        // The first space-separated token is used as the interface name for ifconfig. Only a name
        // made of spaces alone produces no tokens.
        if (ifaceTokens.length == 0) {
            throw new ServiceException("error_vbhost_invalid_interface",
                new String[]{getIpOrDnsName(), vboxIfaceName});
        }

        // connect and issue command
        SshServer server = SshServer.getServer(getIpOrDnsName(), getSshPort(),
            getUserName(), getPassword(), getSshCertificate());
        String ifaceName = ifaceTokens[0];
        StringBuffer command = new StringBuffer();
        command.append("/usr/sbin/ifconfig ");
        command.append(ifaceName);
        command.append(" | grep inet | awk '{print $2, $4}'");
        SshCommandResult result = server.executeCommand(command.toString());
        Collection<String> output = result.getOutput();

        // parse result
        if (result.getExitCode() != 0 || output.size() != 1) {
            throw new ServiceException("error_vbhost_properties",
                new String[]{ifaceName, getIpOrDnsName()});
        }
        Hashtable<String, String> interfaceProperties =
            new Hashtable<String, String>();
        String properties = output.iterator().next();
        String[] propertyTokens = properties.split(" ");
        if (propertyTokens.length != 2) {
            throw new ServiceException("error_vbhost_properties",
                new String[]{ifaceName, getIpOrDnsName()});
        }

        // collect results
        interfaceProperties.put("vboxIfaceName", vboxIfaceName);
        interfaceProperties.put("ifaceName", ifaceName);
        interfaceProperties.put("ip", propertyTokens[0]);
        interfaceProperties.put("netmask",
            netmaskToDotForm(propertyTokens[1]));

        return interfaceProperties;
    }

    /**
     * Translates a netmask from the hex-only format that ifconfig returns into the decimal format.
     * Example: ffffff00 ==> 255.255.255.0
     * 
     * @param netmask Network mask as 8 hex digits.
     * @return Netmask in dot format (decimal values), or 0.0.0.0 if the netmask is invalid.
     */
    private String netmaskToDotForm(String netmask) {
        if (netmask.length() != 8) {
            mLogger.finest("Invalid netmask '" + netmask + "'.");
            return new String("0.0.0.0");
        }

        StringBuffer dotNetmask = new StringBuffer();

        // populate octets
        if (netmask.length() == 8) {
            for (int i = 0; i < 4; i++) {
                String octet = netmask.substring((i * 2), (i * 2) + 2);
                if (i != 0) {
                    dotNetmask.append(".");
                }
                dotNetmask.append(Integer.parseInt(octet, 16));

            }
        }

        return dotNetmask.toString();
    }

    /**
     * Reads all registered desktops from the host's VirtualBox web service and returns a list of
     * the unmanaged desktops.
     * 
     * @return A collection containing the unmanaged desktop properties, including the host's IP
     *         address or DNS name and the desktop host ID.
     * @throws ServiceException Error reading unmanaged desktop against web service.
     */
    public LinkedList<Hashtable<String, Object>> getUnmanagedDesktops()
        throws ServiceException {

        // get list of managed desktops
        LinkedList<Hashtable<String, Object>> filteredDesktopData =
            new LinkedList<Hashtable<String, Object>>();
        Set<String> managedDesktopIds = getManagedDesktopExternalIds();

        // iterate over all desktop data
        VBConnection connection = getConnection();
        Collection<Hashtable<String, Object>> desktopData =
            connection.getUnmanagedDesktops();
        for (Hashtable<String, Object> desktop : desktopData) {
            String externalId = (String) desktop.get("externalId");
            // Desktops whose external id already belongs to a desktop managed by this host are
            // left out. The maps returned by the connection are modified in place to add the
            // host's address and id.
            if (!managedDesktopIds.contains(externalId)) {

                // add common desktop information
                desktop.put("ipOrDnsName", getIpOrDnsName());
                desktop.put("desktopHostId", getId());
                filteredDesktopData.add(desktop);
            }
        }

        return filteredDesktopData;
    }

    /**
     * Retrieves a collection of externalId that identify each desktop registered to this host.
     * 
     * @return Unordered list of desktops external ids.
     * @throws ServiceException Database error.
     */
    private Set<String> getManagedDesktopExternalIds() throws ServiceException {

        Set<String> externalIds = new HashSet<String>();
        Collection<Desktop> desktops = getManagedDesktops();
        for (Desktop desktop : desktops) {
            externalIds.add(desktop.getExternalId());
        }

        return externalIds;
    }

    /**
     * Retrieves all desktops managed by this host and their states.
     * 
     * @return A hash map where the key is the desktop external ID and the value is the desktop
     * power state.
     * @throws ServiceException Error reading desktop states.
     */
    public Hashtable<String, Startable.PowerState> getDesktopStates()
        throws ServiceException {

        VBConnection connection = getConnection();
        return connection.getDesktopPowerStates();
    }

    /**
     * Retrieves the properties of an unmanaged desktop.
     * 
     * @param desktopId Desktop to obtain properties for. The mapped fields are: externalId.
     * @return The desktop properties.
     * @throws ServiceException Error reading unmanaged desktop against web service.
     */
    @SuppressWarnings("unchecked")
    public Hashtable<String, Object> getUnmanagedDesktopProperties(
        Hashtable<String, Object> desktopId) throws ServiceException {
        String externalId = (String) desktopId.get("externalId");
        VBConnection connection = getConnection();
        return connection.getUnmanagedDesktopProperties(externalId);
    }

    /**
     * Imports an unmanaged desktop (based on the specified external ID).
     * 
     * @param externalId External ID of the desktop to be imported.
     * @param desktop The desktop instance (volume must be associated).
     * @param deleteExistingDesktop Erase/overwrite any existing desktop on the host that matches
     *        the specified ID.
     * @throws ServiceException Failed to import desktop.
     * @throws InterruptedException
     */
    public void importUnmanagedDesktop(String externalId, VBDesktop desktop,
        Boolean deleteExistingDesktop) throws ServiceException,
        InterruptedException {

        // share volume
        Initiator initiator =
            new Initiator(PersistentStorageInitiator.LunType.FLAT_SPACE, getInitiatorIqn());
        initiator.setHost(this);
        desktop.getVolume().share(initiator);

        // set host to import desktop across
        desktop.setHost(this);

        // import across
        VBConnection connection = getConnection();
        connection.importUnmanagedDesktop(externalId, desktop,
            deleteExistingDesktop == null ? false : deleteExistingDesktop.booleanValue());

        // clean up
        desktop.setHost(null);
        desktop.getVolume().unshare();
    }

    /**
     * Performs the sysprep operation on the specified desktop.
     * 
     * @param desktop The desktop instance to be syspreped.
     * @param pool The desktop's pool.
     * @param sysprepFileName Name of the Sysprep file to be decrypted and copied to the desktop
     *        (without any path).
     * @throws ServiceException Failed to sysprep desktop and/or return to a stopped state.
     * @throws InterruptedException
     */
    public void sysprep(VBDesktop desktop, Pool pool, String sysprepFileName)
        throws ServiceException, InterruptedException {

        // populate floppy image
        mLogger.finest("Syspreping desktop '" + desktop.getName() + "'.");
        FloppyImage floppyImage = null;
        String tempFloppyImage = null;
        // On the host the image is named "/tmp/<externalId>.img". For example, external id "42"
        // gives "/tmp/42.img", so two sysprep runs on desktops with the same external id would
        // share one file.
        String floppyImageName = getRemoteFloppyImage(desktop);
        try {

            // decyrpt content
            Sysprep sysprep =
                SysprepFactory.loadSysprep(sysprepFileName, false,
                    getSysprepPlatform());
            sysprep.setComputerName(desktop.getName());
            String sysprepData = sysprep.getDecryptedContentWithExtras();

            // create floppy image on local disk
            floppyImage = new FloppyImage(sysprep.isWindowsXP(), sysprepData, null);
            tempFloppyImage = floppyImage.create();

            // send floppy image to host
            copy(tempFloppyImage, floppyImageName);
        } catch (ServiceException se) {
            throw se;
        } finally {

            // clean up resources
            if (floppyImage != null) {
                // The local image is removed whether or not the copy to the host succeeded.
                floppyImage.destroy();
            }
        }

        try {

            // stop if job is cancelled
            JobMgr.getInstance().interruptIfJobCancelled();

            // start desktop with floppy image
            desktop.start(this, floppyImageName);

            // get updated port
            desktop.update();

            // wait for RDP port
            desktop.waitForRDP(getIpOrDnsName(), desktop.getPort());

            // wait for sysprep to complete
            waitForSysprepToFinish(desktop);

            // wait for desktop to shutdown itself
            waitForDesktopToShutdown(desktop);

            // remove floppy (if any) by unmounting after power-off
            desktop.unmountFloppy();

            // ensure the desktop is stopped
            desktop.stop();
        } catch (ServiceException se) {
            // A ServiceException at any step leaves no registered desktop behind. The desktop is
            // stopped if it is running or paused, then unregistered.
            cleanupDesktop(desktop);
            throw se;
        } finally {

            // clean up files on host
            delete(floppyImageName, false);
        }
        mLogger.finest("Sysprep finished.");
    }

    /**
     * Retrieves the sysprep platform supported by the host.
     * 
     * @return The sysprep platform based on the host's version.
     * @throws ConnectionException There is an error communicating with the host.
     */
    private Sysprep.SysprepPlatform getSysprepPlatform()
        throws ConnectionException {
        String fullVersion = getConnection().getVersion();
        // Only versions starting with "2.0" get the 2.0 platform. Everything else, including 2.1
        // and 3.x, maps to VBox_30.
        if (fullVersion.startsWith("2.0")) {
            return Sysprep.SysprepPlatform.VBox_20;
        } else {
            return Sysprep.SysprepPlatform.VBox_30;
        }
    }

    /**
     * Creates the name to be used for the floppy image on the host.
     * 
     * @param desktop Desktop object (desktop external ID will be used as the name).
     * @return The fully qualified name for the floppy image.
     */
    private String getRemoteFloppyImage(VBDesktop desktop) {
        StringBuffer floppyName = new StringBuffer();
        floppyName.append(TMP_DIR);
        floppyName.append("/");
        floppyName.append(desktop.getExternalId());
        floppyName.append(FLOPPY_EXT);
        return floppyName.toString();

    }

    /**
     * Continually monitors the status of sysprep and returns when it has finished.
     * 
     * @param desktop The desktop currently running the Sysprep.
     * @throws ServiceException
     * @throws InterruptedException
     */
    private void waitForSysprepToFinish(VBDesktop desktop)
        throws ServiceException, InterruptedException {

        mLogger.fine("Waiting for Sysprep to finish on '"
            + desktop.getName() + "'.");
        // The limits are 2400 s (40 minutes) of sysprep polling every 5 s and 1200 s (20 minutes)
        // of shutdown polling every 1 s. The timeout is checked before each sleep, so the real
        // wait can run over by one polling interval plus the time of the status call.
        long timeout = System.currentTimeMillis();
        while (!desktop.isSysprepFinished()) {

            // stop if job is cancelled
            JobMgr.getInstance().interruptIfJobCancelled();

            // check for timeout
            hasTimeoutExpired(timeout, SYSPREP_TIMEOUT,
                "error_desktop_sysprepTimeout",
                new String[]{desktop.getName()});

            // sleep for 5 seconds to wait between polling
            sleep(5000);
        }
        mLogger.fine("Sysprep completed on '" + desktop.getName() + "'.");
    }

    /**
     * Determines whether the timeout interval has expired.
     * 
     * @param startTime The start time.
     * @param timeout The timeout interval in seconds.
     * @param messageKey The message key for the exception thrown on timout.
     * @param messageParameters The timeout message parameters.
     * @throws ServiceException
     */
    private void hasTimeoutExpired(long startTime, long timeout,
        String messageKey, String[] messageParameters)
        throws ServiceException {
        long timedelta = System.currentTimeMillis() - startTime;
        // Elapsed time is in milliseconds and the timeout in seconds. Integer division truncates,
        // so 2,399,999 ms counts as 2399 s and has not yet expired against 2400.
        if ((timedelta / 1000) >= timeout) {
            throw new ServiceException(messageKey, messageParameters);
        }
    }

    /**
     * Continually checks whether the desktop has stopped and returns when it does.
     * 
     * @param desktop The desktop being shutdown.
     * @throws ServiceException
     * @throws InterruptedException
     */
    private void waitForDesktopToShutdown(VBDesktop desktop)
        throws ServiceException, InterruptedException {

        mLogger.fine("Waiting for desktop '" + desktop.getName()
            + "' to shutdown.");
        long timeout = System.currentTimeMillis();
        while (desktop.isRunning()) {

            // stop if job is cancelled
            JobMgr.getInstance().interruptIfJobCancelled();

            // check for timeout
            hasTimeoutExpired(timeout, SHUTDOWN_TIMEOUT,
                "error_desktop_sysprepShutdown",
                new String[]{desktop.getName()});

            // sleep for 1 second to wait between polling
            sleep(1000);
        }
        // Adds a fixed 2 s pause after the desktop stops reporting running, before the caller
        // unmounts the floppy.
        sleep(2000);
        mLogger.fine("Desktop '" + desktop.getName() + "' has shutdown.");
    }

    /**
     * Sleeps for the specified amount of time.
     * 
     * @param millis
     */
    private void sleep(long millis) {
        try {
            // An interrupt ends the sleep early and is not rethrown. Job cancellation is picked up
            // by the JobMgr check on the next pass of the polling loops.
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Stops and unregisters a virtual desktop to ensure it is cleaned up properly on the host.
     * 
     * @param desktop The desktop to be destroyed.
     */
    private void cleanupDesktop(VBDesktop desktop) {
        if (desktop != null) {
            mLogger.fine("Cleaning up desktop '" + desktop.getName() + "'.");
            try {
                // Stopping is attempted only for running or paused desktops, while unregistering
                // is always attempted. Every ServiceException here is dropped so that the caller's
                // original error is the one reported.
                if (desktop.isRunning() || desktop.isPaused()) {
                    desktop.stop();
                }
                unregisterDesktop(desktop);
            } catch (ServiceException se) {
            }
        }
    }

    /**
     * Retrieves the web service connection to the host.
     * 
     * @return The connection object.
     * @throws ConnectionException Failed to establish connection.
     */
    public VBConnection getConnection() throws ConnectionException {
        // Connections are held per host by VBConnectionMgr, so repeated calls do not open a new
        // session each time.
        return VBConnectionMgr.getInstance().getConnection(this);
    }

    /**
     * Reconnects the web service connection to the host.
     * 
     * @throws ConnectionException Failed to re-establish connection.
     */
    @Override
    public void reconnect() throws ConnectionException {
        VBConnectionMgr.getInstance().reconnect(this);
    }

    /**
     * Cleans up VirtualBox resources during the system shutdown process.
     */
    public static void stop() {

        // close all connections
        try {
            // Shutdown continues even if closing connections fails, and any exception is
            // discarded.
            VBConnectionMgr.getInstance().stop();
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Copies a local file to the host machine.
     * 
     * @param source Fully qualified name of the source file.
     * @param destination Fully qualified name of the destination file on the host.
     * @throws ServiceException Failed to copy file.
     */
    private void copy(String source, String destination)
        throws ServiceException {
        // The SSH server is created on first use and reused by later SSH operations of this
        // instance. copy, delete, copyFileOnHost, updateSshCertificate and checkIsSshAccessible
        // share it.
        if (mSshServer == null) {
            mSshServer = SshServer.getServer(getIpOrDnsName(), getSshPort(),
                getUserName(), getPassword(), getSshCertificate());
        }
        mSshServer.copyTo(source, destination);
    }

    /**
     * Deletes a file or directory on the host. NOTE: directories must be recursively deleted.
     * 
     * @param fileName Fully qualified name of the file to delete.
     * @param recursive Recursively delete the file.
     * @throws ServiceException
     */
    private void delete(String fileName, boolean recursive)
        throws ServiceException {
        if (mSshServer == null) {
            mSshServer = SshServer.getServer(getIpOrDnsName(), getSshPort(),
                getUserName(), getPassword(), getSshCertificate());
        }

        // SshServer.delete quotes the name for the remote shell, so names with spaces work
        mSshServer.delete(fileName, recursive);
    }

    /**
     * Copy a file from one location to another on host machine.
     * 
     * @param source Fully qualified name of the source file.
     * @param destination Fully qualified name of the destination file on the host.
     * @throws ServiceException Failture to copy file.
     */
    public void copyFileOnHost(String source, String destination)
        throws ServiceException {

        if (mSshServer == null) {
            mSshServer = SshServer.getServer(getIpOrDnsName(), getSshPort(),
                getUserName(), getPassword(), getSshCertificate());
        }
        StringBuilder command = new StringBuilder();
        command.append("/usr/bin/cp ");
        command.append(SshServer.shellQuote(source));
        command.append(" ");
        command.append(SshServer.shellQuote(destination));
        mSshServer.executeCommand(command.toString());
    }

    /**
     * Helper object to implement and retry persistence operations as appropriate.
     */
    class CommitNetworkInterface implements PersistenceRetryLogic {

        private String mInterface = null;

        /**
         * Creates an object for the host interface operation retry logic.
         *
         * @param hostInterface Interface to apply to the host.
         */
        public CommitNetworkInterface(String hostInterface) {
            mInterface = hostInterface;
        }

        /**
         * @see PersistenceRetryLogic#doAction()
         */
        public void doAction()
            throws ServiceException {
            // The value is applied inside doAction, not in the constructor, so each retry applies
            // it again on top of whatever refresh reloaded. The same pattern is used in the other
            // two helper classes.
            setHostInterface(mInterface);
            commit();
        }

        /**
         * @see PersistenceRetryLogic#refresh()
         */
        public void refresh() throws ServiceException {
            // Reloads this host's persistent state so that a retried commit starts from current
            // data.
            update();
        }

    }
    
    /**
     * Helper object to implement and retry persistence operations as appropriate.
     */
   
    class CommitCPUManufacturer implements PersistenceRetryLogic {

        private CpuManufacturer mCpu;

        /**
         * Creates an object for the CPU manufacturer operation retry logic.
         * 
         * @param cpuManufacturer Manufacturer of the CPU.
         */
        public CommitCPUManufacturer(CpuManufacturer cpuManufacturer) {
            mCpu = cpuManufacturer;
        }

        /**
         * @see PersistenceRetryLogic#doAction()
         */
        public void doAction() throws ServiceException {
            setCpuManufacturer(mCpu);
            commit();
        }

        /**
         * @see PersistenceRetryLogic#refresh()
         */
        public void refresh() throws ServiceException {
            update();
        }
    }
    
    /**
     * Helper object to implement and retry persistence operations as appropriate.
     */
    class CommitVBoxVerison implements PersistenceRetryLogic {

        private String mVersion;

        /**
         * Creates an object for the VirtualBox version operation retry logic.
         * 
         * @param version VirtualBox version information to set.
         */
        public CommitVBoxVerison(String version) {
            mVersion = version;
        }

        /**
         * @see PersistenceRetryLogic#doAction()
         */
        public void doAction() throws ServiceException {
            setVBoxVersion(mVersion);
            commit();
        }

        /**
         * @see PersistenceRetryLogic#refresh()
         */
        public void refresh() throws ServiceException {
            update();
        }
    }

    /**
     * Enumeration to hold the CPU manufacturers we will support.
     *
     */
    public enum CpuManufacturer  {
        /**
         * Stored host records hold these constant names, which are read back with valueOf, so
         * renaming a constant makes existing records unreadable.
         */
        intel("VBHostCpuManufactuerIntel"),
        amd("VBHostCpuManufactuerAMD");

        String mHumanReadableState;

        CpuManufacturer(String humanReadableState) {
            mHumanReadableState = humanReadableState;
        }

        public String getHumanReadableState() {
            return mHumanReadableState;
        }
    }
}
