package com.sun.vda.service.vbox.ws;

import com.sun.vda.service.api.ConnectionException;
import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.core.GlobalProperty;
import com.sun.vda.service.core.Startable;
import com.sun.vda.service.vbox.HostMetrics;
import com.sun.vda.service.vbox.VBDesktop;
import com.sun.xml.ws.client.ClientTransportException;
import com.sun.xml.ws.server.UnsupportedMediaException;

import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.security.cert.CertificateNotYetValidException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLHandshakeException;
import javax.xml.ws.WebServiceException;

import org.virtualbox.RuntimeFault;
import org.virtualbox_3_0.RuntimeFaultMsg;

/**
 * Wrapper to abstract the details of the VirtualBox connection API from the caller.
 *
 */
public abstract class VBConnection {
    /**
     * Virtualbox folder in which VDA will create VM's - a sub folder of the default machine folder.
     */
    public static final String VBOX_MACHINE_FOLDER = "VDA";
    /**
     * IPv4 address of interface 0. Other interfaces are built from the prefix, the index and a
     * suffix, e.g. prefix + "1" + "/V4/IP".
     */
    protected static final String VBOX_GUEST_PROP_GUEST_IP = "/VirtualBox/GuestInfo/Net/0/V4/IP";
    /**
     * All guest info related to net interfaces starts with this.
     */
    public static final String VBOX_GUEST_PROP_GUEST_PREFIX = "/VirtualBox/GuestInfo/Net/";
    /**
     * Guest property suffix for an interface's IPV4 address.
     */
    public static final String VBOX_GUEST_PROP_GUEST_IP_SUFFIX = "/V4/IP";
    /**
     * Combined with VBOX_GUEST_PROP_GUEST_PREFIX and an interface index, like the IP suffix.
     */
    protected static final String VBOX_GUEST_PROP_GUEST_NETMASK_SUFFIX = "/V4/Netmask";
    public static final String VBOX_GUEST_PROP_LOGGED_IN_USERS = "/VirtualBox/GuestInfo/OS/LoggedInUsers";
    public static final String VBOX_GUEST_PROP_NO_LOGGED_IN_USERS = "/VirtualBox/GuestInfo/OS/NoLoggedInUsers";
    /**
     * Sits under /VDA, outside the /VirtualBox/GuestInfo tree used by the other keys.
     */
    public static final String VBOX_GUEST_PROP_SYSPREP_FINISHED = "/VDA/sysprepFinished";
    /** Used to create a host only network */
    protected static final String VBOX_NET_NAME = "vboxnet0";
    /**
     * Static and keyed by host name, so every connection instance to the same host gets the same
     * lock object. Entries are only ever added, never removed.
     */
    private static final Hashtable<String, Object> SESSION_LOCKS = new Hashtable<String, Object>();
    /**
     * 20 * 60 = 1200 seconds.
     */
    private static final int MAX_CONNECTION_AGE_SECONDS = 20 * 60;
    private Logger mLogger = Logger.getLogger(this.getClass().getName());
    private final Object mDisableLock = new Object();
    private DisabledConnectionChecker connectionChecker;
    private ConnectionException lastException;
    /**
     * Starts true, so a new connection counts as disabled until enableConnection runs. Until then
     * hasExpired returns false and disableConnection does nothing, so it neither records an
     * exception nor starts a checker.
     */
    private boolean mDisabled = true;
    private String mHostname;
    private String mUsername;
    private String mPassword;
    private String mServiceUrl;
    private int mPort;
    /**
     * Set through setConnectionTime from the VirtualBox server time, then compared with the local
     * clock in hasExpired.
     */
    private long mConnectionTime;
    private final Object mSemaphoreLock = new Object();
    /**
     * Number of operations in flight. Any nonzero value, including a negative one after an
     * unmatched release, counts as busy.
     */
    private long mBusySemaphore = 0;

    /**
     * Creates a new VirtualBox web service connection.
     * @param hostname The host name to which to connect
     * @param port The port on which to connect
     * @param username The username under which to authenticate
     * @param password The password under which to authenticate
     * @throws ConnectionException If there is a problem creating a connection.
     */
    public VBConnection(String hostname, int port, String username, String password) throws ConnectionException {
        mHostname = hostname;
        mPort = port;
        mUsername = username;
        mPassword = password;
    }

    /**
     * Method to get a session based lock on the connection.
     * Used in order to prevent multiple threads from interfering with each other's VM sessions
     * @return lock token used to secure the connection across methods and VM sessions
     */
    protected synchronized Object getSessionLock() {
        Object entry = SESSION_LOCKS.get(mHostname);
        if (entry == null) {
            entry = new Object();
            SESSION_LOCKS.put(mHostname, entry);
        }
        return entry;
    }

    /**
     * Sets the time stamp on when a connection was established.
     * Used for conneciton mantenance.
     * @param connectionTime The VirtualBox server time.
     */
    protected void setConnectionTime(long connectionTime) {
        this.mConnectionTime = connectionTime;
    }

    /**
     * Indicates if this connection has expired
     */
    public boolean hasExpired() {
        // A connection with calls in flight is never expired under them. A disabled connection is
        // left to its checker thread.
        if (isConnectionBusy() || isDisabled()) {
            return false;
        }
        // The millisecond precision isn't required for this, so convert to seconds
        long connectionTimeSecs = mConnectionTime / 1000;
        long now = System.currentTimeMillis() / 1000;
        return now - connectionTimeSecs > MAX_CONNECTION_AGE_SECONDS;
    }

    public String getHostname() {
        return mHostname;
    }

    protected int getPort() {
        return mPort;
    }

    /**
     * Every call must be matched by releaseBusyLock. An unmatched acquire keeps the connection
     * busy, so hasExpired never reports it expired.
     */
    protected void acquireBusyLock() {
        synchronized (mSemaphoreLock) {
            mBusySemaphore++;
        }
    }

    protected void releaseBusyLock() {
        synchronized (mSemaphoreLock) {
            mBusySemaphore--;
        }
    }

    protected boolean isConnectionBusy() {
        boolean isBusy = false;
        synchronized (mSemaphoreLock) {
            isBusy = mBusySemaphore != 0;
        }
        return isBusy;
    }

    /**
     * Gets the service URL
     * @return The service URL
     */
    protected String getServiceURL() {
        return getServiceURL(mHostname, mPort);
    }

    /**
     * Get a service context with the default settings
     * @return A service context with the default settings
     */
    protected static Map<String, Object> getRequestContext(String username, String password) {
        // Standard JAX-WS username and password keys plus Metro's request and connect timeouts in
        // milliseconds. The timeouts are re-read from global properties on every call.
        Map<String, Object> requestContext = new HashMap<String, Object>();
        requestContext.put("javax.xml.ws.security.auth.username", username);
        requestContext.put("javax.xml.ws.security.auth.password", password);
        requestContext.put("com.sun.xml.ws.request.timeout", VBConnection.getRequestTimeout());
        requestContext.put("com.sun.xml.ws.connect.timeout", VBConnection.getConnectTimeout());
        return requestContext;
    }

    protected Map<String, Object> getRequestContext() {
        return getRequestContext(mUsername, mPassword);
    }

    /**
     * Create the URL for composition in a service context
     * @param hostname The host name to go against
     * @param port The port
     * @return A composed service request context
     */
    protected static String getServiceURL(String hostname, int port) {
        StringBuffer url = new StringBuffer();
        url.append("https://");
        url.append(hostname);

        if (port != 443) {
            url.append(":");
            url.append(port);
        }

        url.append("/webservice");
        return url.toString();
    }

    /**
     * Get the last exception that occurred on the connection.
     * @return The last occurring exception, <code>null</code> if none occurred.
     */
    protected ConnectionException getLastException() {
        return lastException;
    }

    /**
     * Indicates if the connection is disabled.
     * @return Indicating if the connection is disabled.
     */
    protected boolean isDisabled() {
        return mDisabled;
    }

    /**
     * Enables the connection.
     */
    protected void enableConnection() {
        // Drops the checker reference without interrupting it. A checker whose open call succeeded
        // leaves its loop by itself.
        synchronized (this.mDisableLock) {
            this.mLogger.info("Enabling connection to host " + this.getHostname());
            this.mDisabled = false;
            this.connectionChecker = null;
        }
    }

    /**
     * Disables the connection, will periodically attempt reconnection.
     */
    protected void disableConnection(ConnectionException e) {
        synchronized (this.mDisableLock) {
            // Only the first failure is recorded and starts a checker. Later failures while
            // disabled are dropped, so at most one checker runs and lastException keeps the first
            // cause.
            if (isDisabled()) {
                return;
            }
            this.mLogger.log(Level.WARNING, "Disabling connection for host " + this.getHostname(), e);
            this.lastException = e;
            this.mDisabled = true;
            this.connectionChecker = new DisabledConnectionChecker();
            this.connectionChecker.start();
        }
    }

    /**
     * If existing, stops any active connection checkers.
     */
    protected void stopConnectionCheckers() {
        // The checker ends when the interrupt reaches its sleep. If the interrupt arrives during
        // open, the flag stays set and the next sleep throws at once.
        if (this.connectionChecker != null && this.connectionChecker.isInterrupted() == false) {
            this.connectionChecker.interrupt();
        }
    }

    protected static int getConnectTimeout() {
        // Default is 5000 ms. A numeric vboxConnectTimeout property overrides it, and a value that
        // fails to parse is ignored without logging.
        int connectTimeout = 5000;

        String configuredValue = new GlobalProperty("vboxConnectTimeout").getValue();

        if (configuredValue != null) {
            try {
                connectTimeout = Integer.parseInt(configuredValue);
            } catch (Exception e) {
            }
        }

        return connectTimeout;
    }

    protected static int getRequestTimeout() {
        // Default is 10000 ms. A numeric vboxRequestTimeout property overrides it, and a value
        // that fails to parse is ignored.
        int requestTimeout = 10000;

        String configuredValue = new GlobalProperty("vboxRequestTimeout").getValue();

        if (configuredValue != null) {
            try {
                requestTimeout = Integer.parseInt(configuredValue);
            } catch (Exception e) {
            }
        }

        return requestTimeout;
    }

    /**
     * Converts a Metro specific ClientTransportException to a plain ConnectionException
     * @param e The exception to convert
     */
    protected void handleClientTransportException(ClientTransportException e) throws ConnectionException {
        // Maps the transport cause to a localisation key. Every branch disables the connection,
        // which starts the reconnect checker, before throwing.
        ConnectionException ce = null;
        Throwable cause = e.getCause();
        if (cause == null) {
            // Unknown error
            ce = new HostDownException(e.getMessage(), new Object[]{this.getHostname(), this.getPort()});
        } else if (cause instanceof SSLHandshakeException) {
            // The VirtualBox web service failed to create a SSL handshake
            if (cause.getCause() != null && cause.getCause() instanceof CertificateNotYetValidException) {
                // A certificate whose validity period has not started gets its own message key.
                ce = new ConnectionException("error_ssl_not_yet_valid", new String[]{this.getHostname()});
            } else {
                ce = new ConnectionException("error_ssl_generic", new String[]{this.getHostname()});
            }
        } else if (cause instanceof ConnectException) {
            // Connection was refused
            ce = new ConnectionException("error_host_connection_refused", new Object[]{this.getHostname(), this.getPort()});
        } else if (cause instanceof SocketTimeoutException) {
            // Connection attempt timed out due to firewall or lack of route
            ce = new HostDownException("error_host_unreachable", new Object[]{this.getHostname(), this.getPort()});
        } else {
            // Unknown error
            ce = new ConnectionException(e.getMessage(), new Object[]{this.getHostname(), this.getPort()});
        }
        // Disabling before the throw starts the retry thread. If the connection is already
        // disabled, this does nothing.
        this.disableConnection(ce);
        throw ce;
    }

    protected void handleUnsupportedMediaException(UnsupportedMediaException e) throws WebServiceDownException {
        // Any media type mismatch counts as the web service being down and disables the
        // connection.
        WebServiceDownException wse = new WebServiceDownException("error_ws_unreachable", new Object[]{this.getHostname(), this.getPort()});
        this.disableConnection(wse);
        throw wse;
    }

    /**
     * Example: "/vbox/Machines" becomes "/vbox/Machines/VDA". The separator is always a forward
     * slash.
     */
    protected String getMachineFolder(String defaultMachineFolder) {
        StringBuilder folder = new StringBuilder();
        folder.append(defaultMachineFolder);
        folder.append("/");
        folder.append(VBConnection.VBOX_MACHINE_FOLDER);
        return folder.toString();
    }

    /**
     * Sleep for <code>millis</code> milliseconds
     * @param millis The number of milliseconds to sleep
     */
    protected void sleep(long millis) {
        // An interrupt ends the sleep early and is swallowed. Catching InterruptedException clears
        // the thread's interrupted flag.
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Handles any exceptions related to VirtualBox connections.
     * This method will inspect the type of exception and take appropriate actions.
     * @param e The thrown exception to be handled.
     * @throws ConnectionException Converted VirtualBox exception.
     */
    protected void handleConnectionException(Exception e) throws ConnectionException {
        // handleWebServiceException always throws. Every ServiceException it raises, including
        // SettingsExistException and HostDownException, is rewrapped here as a plain
        // ConnectionException naming the host.
        try {
            handleWebServiceException(e);
        } catch (ServiceException e1) {
            throw new ConnectionException(e1.getMessage(), new String[]{getHostname()}, e1);
        }
    }

    /**
     * Handles any exceptions related to VirtualBox web service calls.
     * This method will inspect the type of exception and take appropriate actions.
     * @param thrown The thrown exception to be handled.
     * @throws ServiceException Converted VirtualBox exception.
     */
    protected void handleWebServiceException(Exception thrown) throws ServiceException {
        handleWebServiceException(thrown, null);
    }

    /**
     * Handles any exceptions related to VirtualBox web service calls.
     * This method will inspect the type of exception and take appropriate actions.
     * @param thrown The thrown exception to be handled.
     * @param vm The Virtual machine with which this exception is associated (if any).
     * @throws ServiceException Converted VirtualBox exception.
     */
    protected void handleWebServiceException(Exception thrown, VBDesktop vm) throws ServiceException {
        Exception e = thrown;

        // Compares exact class names, so only a bare WebServiceException is unwrapped and
        // subclasses reach their own branches unchanged. One without an Exception cause is kept.
        if (thrown.getClass().getName().equals(WebServiceException.class.getName())
            && thrown.getCause() instanceof Exception) {
            e = (Exception) thrown.getCause();
        }

        // Is this a service exception? If yes, just rethrow it.
        if (e instanceof ServiceException) {
            throw (ServiceException) e;
        } else if (e instanceof RuntimeFaultMsg || e instanceof org.virtualbox.service.RuntimeFaultMsg) {
            logRuntimeFault(e);
            String detail = e.getMessage();
            if (detail == null) {
                throw new ServiceException("error_vbhost_webservice", new String[]{getHostname()});
            } else {
                // Only the detail text decides the category. Any other runtime fault falls through
                // to the generic ServiceException below.
                if (isInvalidMORException(detail)) {
                    throw new ServiceException("error_vbhost_webservice_invalid_mor", new String[]{getHostname()});
                } else if (isSettingsExistException(detail)) {
                    // vm is null when called through the single-argument overload, and then the
                    // name parameter is null.
                    String[] parameters = {vm == null ? null : vm.getName(), getHostname()};
                    throw new SettingsExistException("error_vbhost_desktop_settings_exist", parameters);
                }
            }
            // Otherwise allow exception to fall through to catch all

        } else if (e instanceof UnsupportedMediaException) {
            // These handlers always throw, so the generic code below is reached only by unmatched
            // runtime faults and by unrecognised exception types.
            handleUnsupportedMediaException((UnsupportedMediaException) e);

        } else if (e instanceof ClientTransportException) {
            handleClientTransportException((ClientTransportException) e);

        } else if (e instanceof SocketException || e instanceof SocketTimeoutException) {
            // Socket errors are wrapped so they go through the same mapping as transport errors.
            // ConnectException is a SocketException and maps to connection refused.
            // SocketTimeoutException is not a SocketException, which is why it is listed
            // separately, and it maps to host unreachable.
            handleClientTransportException(new ClientTransportException(e));

        }

        // Generic exeption which is not network related and not related to an existing service exception
        mLogger.log(Level.SEVERE, "Unhandled Exception", e);
        // Only the message is kept; the original exception is not attached as the cause.
        throw new ServiceException(e.getMessage());
    }

    /**
     * The two fault classes have matching getters but are unrelated types, so each needs its own
     * cast. The org.virtualbox.service type is checked first.
     */
    private void logRuntimeFault(Exception e) {
        Hashtable<String, Object> values = new Hashtable<String, Object>();

        if (e instanceof org.virtualbox.service.RuntimeFaultMsg) {
            RuntimeFault fault = ((org.virtualbox.service.RuntimeFaultMsg) e).getFaultInfo();
            values.put("Component", fault.getComponent());
            values.put("InterfaceId", fault.getInterfaceID());
            values.put("ResultCode", fault.getResultCode());
            values.put("Text", fault.getText());
        } else if (e instanceof RuntimeFaultMsg) {
            org.virtualbox_3_0.RuntimeFault fault = ((RuntimeFaultMsg) e).getFaultInfo();
            values.put("Component", fault.getComponent());
            values.put("InterfaceId", fault.getInterfaceID());
            values.put("ResultCode", fault.getResultCode());
            values.put("Text", fault.getText());
        }

        mLogger.warning("RuntimeFaultMsg: " + values.toString());
    }

    /**
     * Gets the path to a disk on the iSCSI network.
     * @param vm The VirtualBox instance.
     * @return The path to the iSCSI disk.
     */
    protected String getIscsiDiskPath(VBDesktop vm) throws ServiceException {
        StringBuffer path = new StringBuffer();
        path.append("iscsi:");
        // target address
        path.append(vm.getVolume().getStorage().getIpOrDnsName());
        // "/"
        path.append("/");
        // target IQN
        path.append(vm.getVolume().getIqn());
        // "/LUN"
        path.append("/LUN");
        // LUN
        path.append(vm.getVolume().getLun());

        return path.toString();
    }

    // ABSTRACT METHODS

    /**
     * Gets the VirtualBox API version.
     * @return The VirtualBox API version.
     */
    abstract public String getVersion() throws ConnectionException;

    /**
     * Opens the connection to the VirtualBox Host.
     * @throws ConnectionException If there is a problem attempting to open the connection or if the connection is not supported
     */
    abstract public void open() throws ConnectionException;

    /**
     * Closes the connection to the VirtualBox Host.
     */
    abstract public void close();

    /**
     * Checks the current connection. If it is not valid, the connection will be restarted.
     *
     * @throws ConnectionException
     */
    abstract public void checkConnectionAndReconnect() throws ConnectionException;

    /**
     * Gets the default machine folder of the VirtualBox host.
     * @return defaultMachineFolder
     */
    abstract public String getDefaultMachineFolder() throws ServiceException;

    /**
     * Gets the names of the currently configured network interfaces on this host.
     * @return List<String> of network interfaces.
     * @throws ServiceException If unable to gather the network interfaces.
     */
    abstract public List<String> getNetworkInterfaces() throws ServiceException;

    /**
     * Gets all desktops and their current power states
     * @return Hashtable<String, PowerState> Desktop name to their PowerState mapping
     */
    abstract public Hashtable<String, Startable.PowerState> getDesktopPowerStates() throws ServiceException;

    /**
     * Gets the Power state of a specified desktop.
     * @param vm A desktop to query.
     * @return PowerState
     */
    abstract public Startable.PowerState getDesktopPowerState(VBDesktop vm) throws ServiceException;

    /**
     * Indicates if a desktop is currently registered.
     * @param vm A desktop to query.
     * @return true if the requested desktop is registered
     */
    abstract public boolean isDesktopRegistered(VBDesktop vm) throws ServiceException;

    /**
     * Creates a new desktop with the specified settings.
     * @param vm The desktop to be created
     * @param interfaces The network interfaces to be assigned to the desktop
     * @param rdpPort The VBox RDP Server port to assign to the desktop
     */
    abstract public void registerDesktop(VBDesktop vm, LinkedList<String> interfaces, int rdpPort) throws ServiceException;

    /**
     * Unregisters the specified VM and deletes all of the settings files
     * @param vm A vm to unregister
     */
    abstract public void unregisterDesktop(VBDesktop vm) throws ServiceException;

    /**
     * Forgets the stored state of a desktop.
     * @param vm A vm for which to forget the state
     */
    abstract public void forgetDesktopState(VBDesktop vm) throws ServiceException;

    /** Sets up the metrics to be gathered by the VirtualBox server */
    abstract public void setupMetrics() throws ServiceException;

    /** Returns the host metrics */
    abstract public HostMetrics getHostMetrics() throws ServiceException;

    /** Gets the VirtaulBox server time in milliseconds from the Epoch in UTC. */
    abstract public long getHostTime() throws ServiceException;

    /** Gets the number of CPU cores reported by VirtualBox host */
    abstract public int getCpuCoreCount() throws ServiceException;

    /**
     * Keys of the Hashtable returned by getRemoteDisplayProperties.
     */
    public static final String REMOTE_DISPLAY_CLIENT_IP = "remoteDisplayClientIp";
    public static final String REMOTE_DISPLAY_CLIENT_HOSTNAME = "remoteDisplayClientHostname";
    public static final String REMOTE_DISPLAY_IS_ACTIVE = "remoteDisplayIsActive";
    public static final String REMOTE_DISPLAY_CLIENT_VERSION = "remoteDisplayClientVersion";

    /** Gets the number of MHZ per CPU core reported by VirtualBox host */
    abstract public int getCpuCoreSpeed() throws ServiceException;

    /**
     * Starts a desktop.
     * @param vm A desktop to start.
     */
    abstract public void startDesktop(VBDesktop vm) throws ServiceException;

    /**
     * Resumes a desktop.
     * @param vm A desktop to resume.
     */
    abstract public void resumeDesktop(VBDesktop vm) throws ServiceException;

    /**
     * Stops a desktop.
     * @param vm A desktop to stop.
     */
    abstract public void stopDesktop(VBDesktop vm) throws ServiceException;

    /**
     * Suspends the desktop.
     * @param vm A desktop to suspend.
     * @throws ServiceException
     */
    abstract public void suspendDesktop(VBDesktop vm) throws ServiceException;

    /**
     * Restores the desktop to the previously saved state.
     * @param vm A desktop to restore.
     * @throws ServiceException
     */
    abstract public void restoreDesktop(VBDesktop vm) throws ServiceException;

    /**
     * Attempts to reset a desktop.
     * @param vm A desktop to reset.
     */
    abstract public void resetDesktop(VBDesktop vm) throws ServiceException;

    /**
     * Attempts to acpi shutdown a desktop.
     * @param vm A desktop to acpi shutdown.
     */
    abstract public void acpiShutdownDesktop(VBDesktop vm) throws ServiceException;

    /**
     * Determines if the specified desktop is running or not.
     * @param vm A desktop to check.
     * @return true if the desktop is running.
     */
    abstract public boolean isDesktopRunning(VBDesktop vm) throws ServiceException;

    /**
     * Indicates if the current desktop is paused.
     *
     * @param vm The desktop to check
     * @return <code>true</code> if the desktop is paused, <code>false</code> otherwise.
     */
    abstract public boolean isDesktopPaused(VBDesktop vm) throws ServiceException;

    /**
     * Indicates if the current desktop is powered off.
     *
     * @param vm The desktop to check
     * @return <code>true</code> if the desktop is powered off, <code>false</code> otherwise.
     */
    abstract public boolean isDesktopPoweredOff(VBDesktop vm) throws ServiceException;

    /**
     * Indicates if the current desktop is in a saved state condition.
     *
     * @param vm The desktop to check
     * @return <code>true</code> if the desktop is saved state, <code>false</code> otherwise.
     */
    abstract public boolean isDesktopSavedState(VBDesktop vm) throws ServiceException;

    /**
     * Disconnects the RDPServer from the specified desktop.
     * @param vm A desktop to disconnect the RDPServer from.
     */
    abstract public void disconnectDesktopRdpServer(VBDesktop vm) throws ServiceException;

    /**
     * Mounts a floppy disk image to the desktop.
     * @param vm A desktop to which to mount a floppy.
     * @param path A path to a floppy image disk.
     */
    abstract public void mountDesktopFloppy(VBDesktop vm, String path) throws ServiceException;

    /**
     * Unmounts a floppy disk image from a desktop.
     * @param vm A desktop to unmount the floppy from.
     */
    abstract public void unmountDesktopFloppy(VBDesktop vm) throws ServiceException;

    /**
     * Mounts a CD/DVD ISO image to the desktop.
     * @param vm A desktop to which to mount the ISO.
     * @param isoPath A path to a ISO image.
     */
    abstract public void mountDesktopISO(VBDesktop vm, String isoPath) throws ServiceException;

    /**
     * Unmounts an ISO from the specified desktop.
     * @param vm A desktop to unmount ISO from.
     */
    abstract public void unmountDesktopISO(VBDesktop vm) throws ServiceException;

    /**
     * Gets the remote display information.
     * @param vm The desktop on which to gather the remote display information.
     * @return a Hashtable containing results.  The VBConnection class contains each Hashtable key name.
     */
    abstract public Hashtable<String, Object> getRemoteDisplayProperties(VBDesktop vm) throws ServiceException;

    /**
     * Gets the log file path for the desktop.
     * @param vm The desktop from which to obtain the log file path.
     * @return a String to the file path of the desktop log file.
     */
    abstract public String getDesktopLogFilePath(VBDesktop vm) throws ServiceException;

    /**
     * Gets the unmanaged desktops.
     *
     * @return a Collection of <code>Hashtable</code> representing each of the available unmanaged desktops.
     */
    abstract public Collection<Hashtable<String, Object>> getUnmanagedDesktops() throws ServiceException;

    /**
     * Gets the unmanaged desktop properties.
     * 
     * @param desktopName The name of the unmanaged desktop.
     * @return a <code>Hashtable</code> representing the unmanaged desktop properties.
     */
    abstract public Hashtable<String, Object> getUnmanagedDesktopProperties(String desktopName) throws ServiceException;

    /**
     * Imports an unmanaged desktop.
     * 
     * @param desktopName The name of the unmanaged desktop.
     * @param vm The desktop configuration to import.
     * @param removeExistingTargets Boolean indicating if existing iSCSI targets should be removed or not.
     */
    abstract public void importUnmanagedDesktop(String desktopName, VBDesktop vm, boolean removeExistingTargets) throws ServiceException;

    /**
     * Indicates if the specified exception is a settings exist exception.
     *
     * @param detail The exception detail text.
     * @return true if the specified exception is an settings exist exception.
     */
    abstract protected boolean isSettingsExistException(String detail);

    /**
     * Indicates if the specified exception is an invalid MOR exception.
     * @param detail The exception detail text.
     * @return true if the specified exception is an invalid MOR exception.
     */
    abstract protected boolean isInvalidMORException(String detail);

    /**
     * Sets the sysprep arguments for the virtual machine.
     * @param vm The virtual machine
     * @param data the sysprep arguments.
     */
    abstract public void setDesktopSysprepArgs(VBDesktop vm, String data) throws ServiceException;

    /**
     * Gets the sysprep return code for the virtual machine.
     * @param vm The virtual machine.
     * @return return code
     */
    abstract public Integer getDesktopSysprepRetCode(VBDesktop vm) throws ServiceException;

    /**
     * Gets the VirtualBox sysprep return code for the virtual machine.
     * @param vm The virtual machine.
     * @return return code
     */
    abstract public Integer getDesktopSysprepVBRetCode(VBDesktop vm) throws ServiceException;

    /**
     * Indicates if the desktop is using NAT network.
     * 
     * @param vm The desktop to query.
     * @return <code>true</code> if the desktop is currently using the NAT network, <code>false</code> otherwise.
     */
    abstract public boolean isDesktopUsingNAT(VBDesktop vm) throws ServiceException;
    
    /**
     * Queries the specified desktop for a guest property.
     * @param desktop The desktop to be queried.
     * @param property The property name to be queried.
     * @return The property value.
     * @throws ServiceException
     */
    abstract public String getDesktopGuestProperty(VBDesktop desktop, String property) throws ServiceException;
    
    /**
     * Gets the specified guest property time stamp.
     * @param desktop The desktop to be queried.
     * @param property The property name to be queried.
     * @return The property timestamp.
     * @throws ServiceException
     */
    abstract public long getDesktopGuestPropertyTimestamp(VBDesktop desktop, String property) throws ServiceException;
    
    /**
     * Exports the desktop settings and disk data to the specified file.
     * 
     * @param desktop The desktop to export.
     * @param hostFolder The desktop host folder.
     * @param fileName The file name.
     * @throws ServiceException
     */
    abstract public void exportDesktop(VBDesktop desktop, String hostFolder, String fileName) throws ServiceException;
    
    /**
     * Thread that periodically attempts to reopen a disabled connection.
     *
     */
    class DisabledConnectionChecker extends Thread {

        /**
         * Run method will attempt to periodically reopen the connection.
         * Upon a successful reconnection the thread exits.
         */
        @Override
        public void run() {
            // Waits 5 seconds before each open attempt, including the first one. Only a
            // ConnectionException keeps the loop going; any other exception from open ends the
            // thread.
            VBConnection.this.mLogger.info("Starting ConnectionChecker thread for " + VBConnection.this.getHostname());
            boolean isDown = true;
            while (isDown) {
                try {
                    Thread.sleep(5000);
                    VBConnection.this.open();
                    isDown = false;

                } catch (ConnectionException e) {
                    VBConnection.this.mLogger.warning("The host " + VBConnection.this.getHostname() + " is still down: " + e.getLocalizedMessage());
                } catch (InterruptedException e) {
                    // Terminate the runner
                    isDown = false;
                }
            }
        }
    }
}
