/*
 * Manages one Hyper-V desktop VM through its host's connection. It adds lifecycle, guest-agent and
 * persistence steps to the locally managed desktop. Power operations register the VM on a host
 * through the provider when needed, and most of them remove that registration again.
 * getConnection() fails unless a host is set, so most hypervisor calls are guarded by
 * isRegistered(). The guest agent is driven by writing a VDI property and then polling the guest
 * properties; IP discovery, property clearing and sysprep all work this way. State changes go
 * through PersistenceManager.retry with retry-logic objects whose refresh reloads the desktop, and
 * assignment state moves among assigned_used, assigned_idle, system_use, available and defective
 * as desktops are prepared and recycled.
 */
package com.sun.vda.service.hyperv;

import com.sun.vda.service.api.NetworkAdapter;
import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.core.DesktopProvider;
import com.sun.vda.service.core.GlobalProperty;
import com.sun.vda.service.core.LocallyManagedDesktop;
import com.sun.vda.service.core.Startable;
import com.sun.vda.service.core.VirtualMachine;
import com.sun.vda.service.core.jobs.JobMgr;
import com.sun.vda.service.hyperv.wsman.WmiReference;
import com.sun.vda.service.persistence.PersistenceManager;
import com.sun.vda.service.persistence.PersistenceOLException;
import com.sun.vda.service.persistence.PersistenceRetryLogic;
import com.sun.vda.service.persistence.PersistentHVDesktop;
import com.sun.vda.service.persistence.PersistentLocallyManagedVM;
import com.sun.vda.service.persistence.PersistentPool;
import com.sun.vda.service.persistence.PersistentTemplateBaseImpl;
import com.sun.vda.service.persistence.PersistentVM;
import com.sun.vda.service.storage.Volume;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Map;
import java.util.logging.Level;

public class HVDesktop extends LocallyManagedDesktop implements WmiReference {

    /**
     * Used both as the stored port and as the port waitForRDP always probes, whatever getPort()
     * returns.
     */
    private static final int RDP_PORT = 3389;
    private static final int RDP_RETRIES = 300;
    private static final int RDP_RETRY_INTERVAL = 2000;
    /**
     * Bounds the guest-property polling in clearGuestProperty and updateGuestIP: 60 polls spaced
     * 1000 ms apart give roughly one minute plus fetch time.
     */
    private static final int IP_RETRIES = (60);
    private static final int IP_RETRY_INTERVAL = 1000;
    /**
     * Guest property whose value "0" means no user is logged in.
     */
    private static final String LOGGED_IN_USERS = "LoggedInUsers";

    public HVDesktop() {
        this(new PersistentHVDesktop());
        // Default memory for a new desktop, in bytes: 512 × 1024 × 1024 = 536,870,912.
        setMemorySize(512L * 1024L * 1024L);
    }

    public HVDesktop(String id) {
        // Loads the existing persistent record by its id.
        this(PersistentHVDesktop.getFromDB(id));
    }

    public HVDesktop(PersistentLocallyManagedVM impl) {
        super(impl);
        // Every constructor chains to this one, so every desktop starts with the RDP port set.
        setPort(RDP_PORT);
    }

    /**
     * Fills a fresh persistent record without committing it; memorySize is in bytes, like the
     * default set above.
     */
    public HVDesktop(String externalId, String name, Volume volume, HVHost host, long memorySize, DesktopProvider provider) {
        this(new PersistentHVDesktop());
        setExternalId(externalId);
        setName(name);
        setVolume(volume);
        setMemorySize(memorySize);
        setHost(host);
        setDesktopProvider(provider);
    }

    private HVDesktopProvider getProvider() throws ServiceException {
        return ((HVDesktopProvider) getDesktopProvider());
    }

    @Override
    public long getVideoMemorySize() {
        // Fixed 4 MiB (4,194,304 bytes); no stored value backs it.
        return 4L * 1024L * 1024L;
    }

    @Override
    public Hashtable<String, Object> getInfo(LinkedList<String> properties) throws ServiceException {

        // The base class fills the common properties; the loop only adds the two Hyper-V keys, and
        // only when they were requested.
        Hashtable<String, Object> props = super.getInfo(properties);
        for (String prop : properties) {
            if (prop.equals("VideoMemory")) {
                props.put(prop, new Long(getVideoMemorySize()));
            } else if (prop.equals("desktopOs")) {
                // desktopOs exists only after waitForIPAddress stored OS details. The null check
                // matters because Hashtable.put rejects null values.
                if (getOptionalValue("desktopOs") != null) {
                    props.put(prop, getOptionalValue("desktopOs"));
                }
            }
        }
        return props;
    }

    @Override
    public void setInfo(Hashtable<String, Object> props) throws ServiceException {

        super.setInfo(props);

        if (props.containsKey("memorySize")) {
            // Precondition: the value must be a Long. Another type throws ClassCastException, and
            // a null value throws NullPointerException on unboxing.
            long memValue = (Long) props.get("memorySize");
            // A registered VM gets the change on the hypervisor first, so a failure there leaves
            // the stored size untouched.
            if (isRegistered()) {
                getConnection().setMemorySize(this, memValue);
            }
            setMemorySize(memValue);
        }
        //no other properties are handled
    }

    @Override
    public void prepareForUse() throws ServiceException {
        PersistentVM.State state = getState();
        // Only a desktop in assigned_preparation may be prepared; any other state raises an
        // internal error that carries the state.
        if (!state.equals(PersistentVM.State.assigned_preparation)) {
            throw new ServiceException("error_internal", new Object[]{state});
        }

        // The power state is read before start(), so requiresIPWait sees the pre-start state, and
        // a desktop that had to be started always waits for a fresh IP.
        Startable.PowerState currentState = getPowerState();
        if (currentState != Startable.PowerState.running) {
            start();
        }
        if (requiresIPWait(currentState)) {
            try {
                waitForIPAddress();
            } catch (ServiceException e) {
                // We silently bury this exception
                // unless we get an error on the retry
                try {
                    // One recovery attempt: power-cycle and wait again. If that also fails, the
                    // desktop is shut down and the second exception propagates.
                    mLogger.finest("Error getting IP for " + this + ": " + e.getMessage() + ", shutdown and start again.");
                    shutdown();
                    start();
                    waitForIPAddress();
                } catch (ServiceException e2) {
                    mLogger.finest("Error getting IP for " + this + ": " + e.getMessage() + ", will shutdown.");
                    shutdown();
                    throw e2;
                }
            }
        }

        try {
            if (!waitForRDP()) {
                throw new ServiceException("Failed to get RDP for desktop " + this);
            }
        } catch (InterruptedException e) {
            throw new ServiceException("Interrupted waiting for RDP connection for " + this);
        }

        // The desktop is marked assigned_used, with the assignment time in epoch milliseconds,
        // only after RDP answers.
        long assignmentTime = System.currentTimeMillis();
        commitStateAndAssignmentTime(PersistentVM.State.assigned_used, assignmentTime);
    }

    private void commitSuspendTime(final long suspendTime) throws ServiceException {
        // The time is stored as a Timestamp built from these milliseconds.
        PersistenceManager.retry(new SetSuspendTime(suspendTime), "Error setting suspend time.");
    }

    private boolean requiresIPWait(Startable.PowerState currentState) {

        // A desktop that is not running, or has no stored IP, must always wait.
        if (currentState != Startable.PowerState.running || getIpOrDns() == null) {
            return true;
        }

        // For a running desktop with a stored IP, the hv.use.cached.ip property decides. Unset or
        // "enabled" reuses the stored IP; any other value, for example "disabled", forces a new
        // wait.
        String cachedIP = new GlobalProperty("hv.use.cached.ip").getValue();
        if (cachedIP == null) {
            //default behavior is to use the cached IP of a running desktop.
            return false;
        } else if (cachedIP.equals("enabled")) {
            return false;
        }

        return true;
    }

    /**
     * Retry logic for the last step of prepareForUse. It clears the logoff time, sets the state
     * and stores the time as optional value desktopAssignmentTime.
     */
    class SetStateAndAssignmentTime implements PersistenceRetryLogic {

        long mTime = -1;
        PersistentVM.State mState = null;
        private String mDesktopId;

        SetStateAndAssignmentTime(PersistentVM.State state, long time) {
            mState = state;
            mTime = time;
            // The id is captured at construction so the log message can still name the desktop
            // after its record is gone.
            mDesktopId = getId();
        }

        public void doAction() throws ServiceException {
            // A null persistent desktop means the row was deleted; the action then only logs and
            // returns instead of committing.
            if (getPersistentDesktop() != null) {
                setLogOffTime(null);
                setState(mState);
                setOptionalValue("desktopAssignmentTime", mTime);
                commit();
            } else {
                mLogger.severe("Could not set state and assignment time for desktop [id=" + mDesktopId + "]. " +
                        "This desktop doesn't exist in the database anymore. " +
                        "It was probably deleted by another thread.");
            }
        }

        /**
         * Between attempts, the desktop is reloaded from the database with update().
         */
        public void refresh() throws ServiceException {
            update();
        }
    }
    
    /**
     * Retry logic that writes the suspend timestamp; only commitSuspendTime uses it.
     */
    class SetSuspendTime implements PersistenceRetryLogic {

        private long mSuspendTime;

        public SetSuspendTime(long suspendTime) {
            mSuspendTime = suspendTime;
        }

        public void doAction() throws ServiceException {
            setSuspendTime(new Timestamp(mSuspendTime));
            commit();
        }

        public void refresh() throws ServiceException {
            update();
        }
    }

    /**
     * Clears the stored IP before a stop or shutdown, so a later prepareForUse finds no IP and
     * waits for a fresh one.
     */
    private void clearIP() throws ServiceException {
        PersistenceManager.retry(new PersistenceRetryLogic() {

            public void doAction() throws ServiceException {
                setIpOrDns(null);
                commit();
            }

            public void refresh() throws ServiceException {
                update();
            }
        }, "Error clearing desktop IP for: " + this);

    }

    private void commitStateAndAssignmentTime(PersistentVM.State state, long time) throws ServiceException {
        // The state and time are put into the error message to identify the failed write.
        PersistenceManager.retry(new SetStateAndAssignmentTime(state, time),
                "Could not write " + state + " state and assignment time " + time + " for desktop [" + getId() + "].");
    }

    /**
     * The desktop acts as its own VirtualMachine delegate.
     */
    public VirtualMachine getDelegate() {
        return this;
    }

    /**
     * Retrieve the IP from guest properties. If returned value is null,
     * throw an exception. If the returned IP is not part of the primary
     * network configured for the desktop's pool, throw an exception
     * because the desktop is unreachable.
     * If an IP is returned, update the desktop IP in the database
     *
     * @return the IP address of the desktop
     * @throws ServiceException if no usable IP address could be obtained
     */
    public String waitForIPAddress() throws ServiceException {
        // Sequence: wait for guest properties, have the agent clear old IPAddress keys, have it
        // report again, then pick an address on the primary network.
        mLogger.fine("Waiting on IP for desktop " + getName());

        // Wait for Guest Properties up to 10 minutes
        try {
            if (!getConnection().waitForGuestProperties(this, 5000, 120)) {
                throw new ServiceException("Guest Properties unavailable for desktop: " + this);
            }
        } catch (InterruptedException e) {
            throw new ServiceException("Guest Properties unavailable for desktop: " + this);
        }

        // Iteration 1.
        // Clear IPAddress and make sure there is no existing IP
        if (!clearGuestProperty("ClearIP", "IPAddress")) {
            throw new ServiceException("Failed to clear IPAddress Guest Property for desktop: " + this);

        }

        // Iteration 2.
        // Wait for the VM to report an IP address in the Guest Properties up to 60 seconds
        if (!updateGuestIP()) {
            throw new ServiceException("Failed to update IPAddress Guest Property for desktop: " + this);
        }

        // Get the Primary Network
        String primaryNetwork = getPool().getPrimaryNetwork();
        if (primaryNetwork == null) {
            Collection<String> enabledNetworks = getPool().getEnabledNetworks();
            if (enabledNetworks != null && !enabledNetworks.isEmpty()) {
                primaryNetwork = enabledNetworks.iterator().next();
            }
        }

        // Return the first IP from the Primary Network, if known
        final Hashtable<String, String> guestProperties = getConnection().getGuestProperties(this);

        String newIP = null;
        // Hashtable key order is unspecified, so if several IPAddress keys match, which one is
        // chosen is not defined.
        for (String key : guestProperties.keySet()) {
            if (key.startsWith("IPAddress")) {
                String foundIP = guestProperties.get(key);
                if (primaryNetwork == null) {
                    // No networks are enabled for this desktop, so return any IP
                    newIP = foundIP;
                    break;
                } else if (NetworkAdapter.containsIp(primaryNetwork, foundIP)) {
                    // An IP for the Primary Network was found
                    newIP = foundIP;
                    break;
                }
            }
        }

        if (newIP == null) {
            throw new ServiceException("IP address not found in primary network for desktop: " + this);
        }

        // Get the OS Description
        final StringBuilder osDescription = new StringBuilder();
        if (guestProperties.containsKey("OSName")) {
            osDescription.append(guestProperties.get("OSName"));
            if (guestProperties.containsKey("OSVersion")) {
                osDescription.append(" ").append(guestProperties.get("OSVersion"));
            }
            if (guestProperties.containsKey("ServicePackMajor") && guestProperties.containsKey("ServicePackMinor")) {
                osDescription.append(" Service Pack");
                osDescription.append(" ").append(guestProperties.get("ServicePackMajor"));
                osDescription.append(".").append(guestProperties.get("ServicePackMinor"));
            }
        }

        // Get the Guest Name
        final String guestName = guestProperties.containsKey("FullyQualifiedDomainName") ? guestProperties.get("FullyQualifiedDomainName") : null;

        // Store the IP address and Guest Info
        if (!newIP.equals(getIpOrDns())) {
            // The anonymous class needs an effectively final variable, and newIP is reassigned
            // above, so it is copied here.
            final String newIP1 = newIP;
            PersistenceManager.retry(new PersistenceRetryLogic() {

                public void doAction() throws ServiceException {
                    setIpOrDns(newIP1);
                    // The port is reset to RDP_PORT together with the IP.
                    setPort(RDP_PORT);
                    if (osDescription.length() != 0) {
                        setOptionalValue("desktopOs", osDescription.toString());
                    }
                    if (guestName != null) {
                        setGuestName(guestName);
                    }
                    commit();
                }

                public void refresh() throws ServiceException {
                    update();
                }
            }, "Error setting IP address for desktop " + getName());
        }
        mLogger.fine("Got IP for desktop " + getName() + ": " + newIP);
        return newIP;
    }

    /**
     * Returns true when no guest property key with the prefix remains. Returns false if the key is
     * still present after the polling, or if the first fetch or setVDIProperty throws.
     */
    private boolean clearGuestProperty(String vdiProperty, String foundKeyPrefix) {
        boolean foundData = false;
        try {
            // Check if it exists
            String foundData1 = null;
            final Hashtable<String, String> guestProperties = getConnection().getGuestProperties(this);
            for (String key : guestProperties.keySet()) {
                if (key.startsWith(foundKeyPrefix)) {
                    foundData1 = guestProperties.get(key);
                }
            }
            // Nothing to clear, so the agent is not asked at all.
            if (foundData1 == null) {
                return true;
            }

            // Set a guest property to have the Guest Agent clear it
            getConnection().setVDIProperty(this, vdiProperty);

            // Keep checking until the property is gone
            for (int i = 0; foundData1 != null && i < IP_RETRIES; i++) {
                foundData1 = null;
                try {
                    final Hashtable<String, String> guestProperties1 = getConnection().getGuestProperties(this);
                    for (String key : guestProperties1.keySet()) {
                        if (key.startsWith(foundKeyPrefix)) {
                            foundData1 = guestProperties1.get(key);
                        }
                    }
                } catch (ServiceException e) {
                    mLogger.finest("Error getting Guest Properties on try[" + i + "]");
                }
                if (foundData1 != null) {
                    sleep(IP_RETRY_INTERVAL);
                }
            }
            if (foundData1 == null) {
                foundData = true;
            }
        } catch (ServiceException e) {
            mLogger.finest("Error clearing Guest IP Address: " + e.getMessage());
        }
        return foundData;
    }

    /**
     * Asks the agent with UpdateIP, then polls up to IP_RETRIES times until any key starts with
     * IPAddress. A failed single poll is logged and polling continues; a failed request returns
     * false.
     */
    private boolean updateGuestIP() {
        boolean foundData = false;
        try {
            // Set a guest property to have the Guest Agent update the IP
            getConnection().setVDIProperty(this, "UpdateIP");

            // Keep checking until an IP is available
            for (int i = 0; !foundData && i < IP_RETRIES; i++) {
                try {
                    final Hashtable<String, String> guestProperties = getConnection().getGuestProperties(this);
                    for (String key : guestProperties.keySet()) {
                        if (key.startsWith("IPAddress")) {
                            foundData = true;
                        }
                    }
                } catch (ServiceException e) {
                    mLogger.finest("Error getting Guest Properties on try[" + i + "]");
                }
                if (!foundData) {
                    sleep(IP_RETRY_INTERVAL);
                }
            }
        } catch (ServiceException e) {
            mLogger.finest("Error updating Guest IP Address: " + e.getMessage());
        }
        return foundData;
    }

    /**
     * Returns true if the guest reports SunVDIStatus "SunVDIStarted" or SunVDIRetcode "0". It
     * throws on a nonzero return code, and returns false otherwise, including when no output
     * arrives.
     */
    private boolean runSysprep() throws ServiceException, InterruptedException {
        boolean foundData = false;
        try {
            // Set a guest property to have the Guest Agent run sysprep
            getConnection().setVDIProperty(this, "RunSysprep");

            // Keep checking until the guest reports sysprep output
            String foundKey = null;
            // Up to 12 polls, each after a cancellation check and a 5000 ms pause, so about one
            // minute in total. Polling ends early once any key starting with SunVDI appears.
            for (int i = 0; foundKey == null && i < 12; i++) {
                JobMgr.getInstance().interruptIfJobCancelled();
                sleep(5000);
                foundKey = null;
                try {
                    final Hashtable<String, String> guestProperties = getConnection().getGuestProperties(this);
                    for (String key : guestProperties.keySet()) {
                        if (key.startsWith("SunVDI")) {
                            foundKey = guestProperties.get(key);
                        }
                    }
                } catch (ServiceException e) {
                    mLogger.finest("Error getting Guest Properties on try[" + i + "]");
                }
            }
            // Cleanup the property
            getConnection().unsetVDIProperty(this);

            // Determine whether it worked
            if (foundKey != null) {
                final Hashtable<String, String> guestProperties = getConnection().getGuestProperties(this);
                // A started status wins over a return code. SunVDI output that has neither key
                // falls through to false.
                if (guestProperties.keySet().contains("SunVDIStatus") && guestProperties.get("SunVDIStatus").equals("SunVDIStarted")) {
                    // Sysprep has been started in the guest
                    return true;
                } else if (guestProperties.keySet().contains("SunVDIRetcode")) {
                    if (guestProperties.get("SunVDIRetcode").equals("0")) {
                        // Sysprep reported success
                        return true;
                    }
                    // The reason text, when present, replaces the code. For example, SunVDIRetcode
                    // "5" without a reason gives "Return Code: 5".
                    String details = "Return Code: " + guestProperties.get("SunVDIRetcode");
                    if (guestProperties.keySet().contains("SunVDIReason")) {
                        details = guestProperties.get("SunVDIReason");
                    }
                    // The guest failed to run sysprep
                    throw new ServiceException(details);
                }
            }
        } catch (ServiceException e) {
            // Every ServiceException in the block, including the one thrown just above, is
            // rethrown with the "Failed to run sysprep: " prefix.
            throw new ServiceException("Failed to run sysprep: " + e.getMessage());
        }
        return foundData;
    }

    /**
     * Pause used by the polling loops; an interrupt only shortens the pause, and the caller's loop
     * carries on.
     */
    private void sleep(long time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Checks for job cancellation, boots the VM, clears old sysprep output, has the agent run
     * sysprep, then waits for the guest to power itself off.
     */
    public void executeSysprep() throws ServiceException, InterruptedException {
        try {
            JobMgr.getInstance().interruptIfJobCancelled();
            //attempt to start the VM
            start();

            // Wait for Guest Properties up to 10 minutes
            if (!getConnection().waitForGuestProperties(this, 5000, 120)) {
                throw new ServiceException("Timed out booting " + this + " for sysprep");
            }

            // Clear old sysprep output before running sysprep
            if (!clearGuestProperty("ClearSysprep", "SunVDI")) {
                throw new ServiceException("Failed to clear old sysprep output for desktop: " + this);
            }

            if (!runSysprep()) {
                throw new ServiceException("Failed to run sysprep for desktop: " + this);
            }

            if (!getConnection().waitForShutdown(this, 30000, 20)) {
                throw new ServiceException("Timed out waiting for shutdown after sysprep: " + this);
            }
        } finally {
            // Runs on success and on failure, so a registered VM is always destroyed when this
            // method ends.
            if (isRegistered()) {
                getProvider().destroyVM(this);
            }
        }
    }

    /**
     * Runs sysprep from an installed customization file instead of the agent. If the pool has a
     * custom spec, the VM is registered and the file is installed; then the VM boots, and the
     * method waits for guest properties and then for shutdown.
     */
    public void executeSetup() throws ServiceException, InterruptedException {
        try {

            // check to see if pool has a custom spec
            String customSpec = this.getPool().getCustomSpec();
            if (customSpec != null) {
                // Registration is required to install Customization Specification
                if (!isRegistered()) {
                    getProvider().createVM(this);
                }

                getConnection().installSysprepFile(this, customSpec);
            }

            JobMgr.getInstance().interruptIfJobCancelled();
            //attempt to start the VM
            start();
            if (!getConnection().waitForGuestProperties(this, 30000, 120)) {
                throw new ServiceException("Timed out sysprepping: " + toString());
            }

            // Shutdown the guest
            if (!getConnection().waitForShutdown(this, 30000, 20)) {
                throw new ServiceException("Timed out shutting down after sysprep: " + toString());
            }
        } finally {
            // As in executeSysprep, the VM registration is removed however setup ends.
            if (isRegistered()) {
                getProvider().destroyVM(this);
            }
        }
    }

    public boolean waitForRDP() throws ServiceException, InterruptedException {
        // Delegates to the overload, passing the class's RDP constants.
        return waitForRDP(RDP_RETRIES, RDP_RETRY_INTERVAL);
    }

    /**
     * Tries to connect to the RDP port of the desktop.
     *
     * @param connectTimeout connect timeout and pause between tries, in milliseconds
     * @param maxTries number of tries, 0 for no limit
     */
    public boolean waitForRDP(int connectTimeout, int maxTries) throws ServiceException, InterruptedException {
        // No stored IP means nothing to probe, so this returns false at once.
        String ip = getIpOrDns();
        if (ip == null) {
            return false;
        }
        mLogger.fine("Waiting on RDP for desktop " + getName() + "@" + ip + ":" + getPort());
        InetSocketAddress socketAddr = new InetSocketAddress(ip, RDP_PORT);
        // With maxTries 0 the loop runs until a connection succeeds or a non-retryable I/O error
        // occurs.
        for (int remainingTries = 0; ((maxTries == 0) || (remainingTries < maxTries)); remainingTries++) {
            try {
                Socket socket = new Socket();
                socket.connect(socketAddr, connectTimeout);
                socket.close();
                mLogger.fine("Got RDP connection for desktop " + getName());
                return true;
            } catch (ConnectException ce) {
                //connection refused, sleep and retry
                Thread.sleep(connectTimeout);
            } catch (SocketTimeoutException te) {
                //timeout, swallow and retry
            } catch (IOException e) {
                // Any other I/O error, such as an unresolvable host name, ends the wait with
                // false.
                return false;
            }
        }
        return false;
    }

    @Override
    public boolean needsRecycling(int recycleTime) {
        mLogger.fine("needsRecycling for desktop " + getName() + " recycleTime " + recycleTime);
        // The base class may already require recycling
        if (super.needsRecycling(recycleTime)) {
            return true;
        }

        boolean recycleDesktop = false;
        try {
            // The assignment state is refreshed first, so the idle/used checks below reflect the
            // current power and login state.
            updateAssignmentState();
            // Permanent desktops are never recycled
            if ("permanent".equals(getAssignmentType())) {
                mLogger.fine("Skipping recycling for permanent desktop " + getName());
                return false;
            }
            // Idle desktops need recycling once they have been logged off for recycleTime minutes
            PersistentVM.State desktopState = getState();
            if (desktopState == PersistentVM.State.assigned_idle) {
                Timestamp logOffTime = getLogOffTime();
                if (logOffTime == null) {
                    mLogger.warning("No logoff time set for idle desktop " + getName() + ".");
                    return false;
                }
                long logOffTimeInMillis = logOffTime.getTime();
                // Example: logged off 90 minutes ago gives 5,400,000 ms / 1000 / 60 = 90; with
                // recycleTime 60, 90 >= 60, so the desktop is claimed. Partial minutes are
                // truncated: 59 min 59 s counts as 59.
                long idleTime = (System.currentTimeMillis() - logOffTimeInMillis) / 1000L / 60L;
                mLogger.fine("Desktop " + getName() + " has been idle for " + idleTime + " minutes.");
                if (idleTime >= recycleTime) {
                    //set the state to prevent other threads from recycling this desktop.
                    try {
                        // Writing system_use claims the desktop. An optimistic-lock failure means
                        // another thread changed the row first, so this thread skips it.
                        setState(PersistentVM.State.system_use);
                        commit();
                        recycleDesktop = true;
                    } catch (PersistenceOLException e) {
                        mLogger.fine("Could not update state, skipping recycle for desktop " + getName());
                    }
                }
            }
        } catch (PersistenceOLException ole) {
            mLogger.info("Failed to update state for desktop, skipping recycle: " + this);
            recycleDesktop = false;
        } catch (ServiceException se) {
            // Any other error is only logged, and recycleDesktop stays false.
            mLogger.warning("An error occurred in needsRecycling: " + se.getMessage());
        }
        mLogger.fine("Desktop '" + getName() + "' needs recycling: " + recycleDesktop + ".");
        return recycleDesktop;
    }

    /**
     * Reloads with update() and then applies these transitions. Not running: used becomes idle.
     * Running with a user: idle becomes used. Running without a user: used becomes idle. Errors
     * are logged and rethrown.
     */
    public void updateAssignmentState() throws ServiceException {
        update();
        mLogger.fine("Updating assignment state for desktop " + getName());
        try {
            PersistentVM.State desktopState = getState();
            // If the VM is not running, assigned_used goes to assigned_idle
            Startable.PowerState powerState = getConnection().getPowerState(this);
            if (powerState != Startable.PowerState.running && desktopState == PersistentVM.State.assigned_used) {
                commitIdleState(PersistentVM.State.assigned_idle);
            } else if (powerState == Startable.PowerState.running) {
                // isUserLoggedIn returns true when the property can't be read, so a failed read
                // never moves a desktop from used to idle.
                boolean userLoggedIn = isUserLoggedIn();
                // If the VM is running, assigned_idle goes to assigned_used
                if (userLoggedIn && desktopState == PersistentVM.State.assigned_idle) {
                    commitIdleState(PersistentVM.State.assigned_used);
                    // If the VM is running, assigned_used goes to assigned_idle
                } else if (!userLoggedIn && desktopState == PersistentVM.State.assigned_used) {
                    commitIdleState(PersistentVM.State.assigned_idle);
                }
            }
        } catch (ServiceException e) {
            mLogger.fine("Failed to update state, skipping recycling for desktop " + getName());
            throw e;
        }
    }

    /**
     * Idle stamps the logoff time with the current time, which needsRecycling measures against;
     * used clears it. The commit is not retried, so failures propagate.
     */
    private void commitIdleState(PersistentVM.State state) throws ServiceException {
        if (state == PersistentVM.State.assigned_idle) {
            setLogOffTime(new Timestamp(System.currentTimeMillis()));
        } else if (state == PersistentVM.State.assigned_used) {
            setLogOffTime(null);
        }
        setState(state);

        mLogger.fine("Updating assignment state for desktop " + getName() + " to " + state);
        commit();
    }

    @Override
    public void recycle(PersistentPool.RecyclePolicy destroyDesktop, PersistentPool.DesktopPowerState powerState) throws ServiceException {
        // The base class recycle runs before the Hyper-V specific steps.
        super.recycle(destroyDesktop, powerState);

        try {
            // Read before the switch, so the reuse policy compares against the power state at the
            // start.
            boolean wasRunning = isRunning();
            switch (destroyDesktop) {
                case destroy:
                    try {
                        // An optimistic-lock failure becomes a ServiceException, so the outer
                        // catch marks the desktop defective.
                        retryDestroy();
                    } catch (PersistenceOLException e) {
                        throw new ServiceException("error_internal", e);
                    }
                    break;
                case reuse:
                    if (powerState.equals(PersistentPool.DesktopPowerState.powered_off) && wasRunning) {
                        shutdown();
                    } else if (powerState.equals(PersistentPool.DesktopPowerState.running) && !wasRunning) {
                        start();
                    }
                    break;
                case snapshot:
                    // After revertToSnapshot the desktop is started only when the pool wants it
                    // running.
                    revertToSnapshot();
                    if (powerState.equals(PersistentPool.DesktopPowerState.running)) {
                        start();
                    }
                    break;
                default:
                    break;
            }
        } catch (ServiceException e) {
            // Any failure marks the desktop defective and rethrows, so available is not written.
            mLogger.log(Level.WARNING, "Recycle failed, setting desktop to defective state!", e);
            commitState(PersistentVM.State.defective);
            throw e;
        }
        // A destroyed desktop has no record left to commit.
        if (!destroyDesktop.equals(PersistentPool.RecyclePolicy.destroy)) {
            //if desktop was destroyed, don't do commit
            commitState(PersistentVM.State.available);
        }
    }

    /**
     * The disk is detached from the registered VM before the volume is rolled back, and reattached
     * afterwards. Detach and reattach happen only while a host is set.
     */
    private void revertToSnapshot() throws ServiceException {
        if (isRunning()) {
            stop();
        }
        if (isRegistered()) {
            getConnection().unassignDisk(this);
        }
        getVolume().getSnapshot(1).rollback();
        if (isRegistered()) {
            getConnection().assignDisk(this);
        }
    }

    public boolean isRunning() {
        boolean isRunning = getPowerState() == Startable.PowerState.running;
        return isRunning;
    }

    public boolean isSuspended() {
        boolean isSuspended = getPowerState() == Startable.PowerState.suspended;
        return isSuspended;
    }

    /**
     * Registered simply means a host is set; getConnection and getPowerState depend on this check.
     */
    public boolean isRegistered() {
        boolean isRegistered = getHost() != null;
        return isRegistered;
    }

    @Override
    public void start() throws ServiceException {
        // True only when this call created the VM, so failure cleanup destroys only a VM made
        // here.
        boolean registered = false;
        try {
            //we want to register the desktop if necessary and remember if we
            //successfully registered so that we can unregister here if errors cause stop
            if (!isRegistered()) {
                //register
                getProvider().createVM(this);
                registered = true;
            } else {
                //Check that the host of the registered VM can still be reached
                try {
                    // Fetching the connection serves as a reachability check; any exception counts
                    // as an unreachable host.
                    getConnection();
                } catch (Exception e) {
                    //We could not get a connection, so re-create the VM and mark the old one as orphan
                    HVHost currentHost = (HVHost) getHost();
                    String externalId = getExternalId();

                    //register
                    getProvider().createVM(this);
                    registered = true;

                    currentHost.addOrphan(externalId);
                }
            }
            if (getVolume() != null) {
                // The volume cache is enabled before the desktop boots.
                getVolume().enableCache();
            }
            //start
            getConnection().startDesktop(this);
            // The MAC addresses are checked once the desktop has started.
            getConnection().checkMacAddresses(this);
        } catch (ServiceException e) {
            if (isRegistered() && registered) {
                try {
                    getProvider().destroyVM(this);
                } catch (Exception ex) {
                    // Cleanup errors are only logged, so the original startup exception is the one
                    // that propagates.
                    mLogger.finest("Error deleting Hyper-V VM after startup failure: " + ex.getMessage());
                }
            }
            throw e;
        }
    }

    @Override
    public void stop() throws ServiceException {
        stop(true);
    }

    /**
     * Hard stop. The IP is cleared first; with destroy true the VM is also destroyed through the
     * provider.
     */
    public void stop(boolean destroy) throws ServiceException {
        clearIP();

        getConnection().stopDesktop(this);
        if (destroy) {
            getProvider().destroyVM(this);
        }
    }

    @Override
    public void reset() throws ServiceException {
        if (isRunning()) {
            // shutdown(false) keeps the VM registered, so start() reuses it; a desktop that is not
            // running is simply started.
            shutdown(false);
        }
        start();
    }

    @Override
    public void shutdown() throws ServiceException {
        shutdown(true);
    }

    /**
     * Graceful shutdown. A timeout or interrupt throws a ServiceException before destroyVM runs,
     * so the VM stays registered.
     */
    public void shutdown(boolean destroy) throws ServiceException {
        clearIP();

        getConnection().shutdownDesktop(this);
        try {
            if (!getConnection().waitForShutdown(this, 10000, 60)) {
                throw new ServiceException("Timed out waiting for desktop to shutdown: " + toString());
            }
        } catch (InterruptedException e) {
            throw new ServiceException("Interrupted waiting for shutdown for " + toString());
        }
        if (destroy) {
            getProvider().destroyVM(this);
        }
    }

    public void suspend() throws ServiceException {
        getConnection().suspendDesktop(this);
        // The suspend time is recorded only after the hypervisor call returns without an
        // exception.
        commitSuspendTime(System.currentTimeMillis());
    }

    @Override
    protected void cleanupBeforeDestroy() throws ServiceException {
        try {
            // Stop VM without unregistration
            if (isRunning()) {
                stop(false);
            }
        } catch (ServiceException e) {
            mLogger.warning("Error stopping " + toString() + " before destroy: " + e.getMessage());
        }
        // Destroy VM and Storage
        ((HVDesktopProvider) getDesktopProvider()).destroyVMAndStorage(this);
        removeFromDirectory();
    }

    @Override
    public Startable.PowerState getPowerState() {
        // An unregistered desktop reports poweredOff without contacting any host. Query errors
        // give unknown instead of throwing.
        if (isRegistered()) {
            try {
                return getConnection().getPowerState(this);
            } catch (ServiceException e) {
                //If the state cannot be retrieved, just return an unknown state.
                return Startable.PowerState.unknown;
            }
        } else {
            return Startable.PowerState.poweredOff;
        }
    }

    /**
     * Every hypervisor call goes through the host's connection; without a host this throws instead
     * of returning null.
     */
    public HVConnection getConnection() throws ServiceException {
        if (isRegistered()) {
            return ((HVHost) getHost()).getConnection();
        } else {
            throw new ServiceException("Desktop is not registered on a host.");
        }
    }

    public void setTemplate(com.sun.vda.service.core.Cloneable template) throws ServiceException {
        // Requires the template's persistence object to be a PersistentTemplateBaseImpl; any other
        // type fails the cast.
        getPersistentDesktop().setTemplate(
                (PersistentTemplateBaseImpl) template.getPersistenceObject());
    }

    private String getGuestProperty(String property) throws ServiceException {
        // Each call fetches and logs the full property table just to read one key.
        Hashtable<String, String> guestProperties = getConnection().getGuestProperties(this);
        mLogger.fine("Guest Properties " + guestProperties);
        return guestProperties.get(property);
    }

    private boolean isUserLoggedIn() {
        boolean userLoggedIn = true;
        try {
            String propertyValue = getGuestProperty(LOGGED_IN_USERS);
            mLogger.fine(LOGGED_IN_USERS + " '" + propertyValue + "'.");
            // Only an exact "0" means no users are logged in. A missing property (null), any other
            // value, or a failed read all count as logged in.
            userLoggedIn = !"0".equals(propertyValue);
        } catch (ServiceException se) {
            mLogger.fine("Failed to get " + LOGGED_IN_USERS + ": " + se.getMessage());
        }
        return userLoggedIn;
    }

    public String getMacAddress(String network) {
        // MAC addresses are optional values keyed "MACAddress" plus the network name; null when
        // none is stored.
        String macAddr = (String) getOptionalValue("MACAddress" + network);
        return macAddr;
    }

    protected void setMacAddress(final String network, final String macAddr) throws ServiceException {
        PersistenceManager.retry(new PersistenceRetryLogic() {

            public void doAction() throws ServiceException {
                // Uses the same "MACAddress" + network key scheme as getMacAddress.
                setOptionalValue("MACAddress" + network, macAddr);
                commit();
            }

            public void refresh() throws ServiceException {
                update();
            }
        }, "Error setting MAC address for " + this);
    }

    @Override
    public String getMountedISO() throws ServiceException {
        // The full share path built by getAbsoluteIsoPath, or null after unmountISO.
        return (String) getOptionalValue("mountedISO");
    }

    private void setMountedISO(final String iso) throws ServiceException {
        PersistenceManager.retry(new PersistenceRetryLogic() {

            public void doAction() throws ServiceException {
                setOptionalValue("mountedISO", iso);
                commit();
            }

            public void refresh() throws ServiceException {
                update();
            }
        }, "Error setting mounted ISO for " + this);
    }

    @Override
    public void mountISO(String displayName, String isoName) throws ServiceException {
        // The display name serves as the host part of the share path.
        String isoPath = getAbsoluteIsoPath(displayName, isoName);
        mLogger.fine("Mounting ISO '" + isoPath + "' on desktop " + getName());
        if (isRegistered()) {
            getConnection().mountISO(this, isoPath);
        }
        setMountedISO(isoPath);
    }

    /**
     * Example: host "isohost", path "media\a.iso" give "\\isohost\media\a.iso". A host that
     * already starts with two backslashes, or a path that starts with one, is not prefixed again.
     */
    private String getAbsoluteIsoPath(String host, String path) throws ServiceException {
        // Build the ISO Path
        StringBuilder iso = new StringBuilder();
        if (!host.startsWith("\\\\")) {
            iso.append("\\\\");
        }
        iso.append(host);
        if (!path.startsWith("\\")) {
            iso.append("\\");
        }
        iso.append(path);
        return iso.toString();
    }

    @Override
    public void unmountISO() throws ServiceException {
        // For an unregistered desktop only the stored value is cleared.
        if (isRegistered()) {
            getConnection().unmountISO(this);
        }
        setMountedISO(null);
    }

    public String getResourceURI() {
        // WS-Management resource URI of the Msvm_ComputerSystem class; together with getSelectors
        // it identifies this VM for WMI calls.
        return "http://schemas.microsoft.com/wbem/wsman/1/wmi/root/virtualization/Msvm_ComputerSystem";
    }

    public Map<String, String> getSelectors() {
        Map<String, String> selectors = new HashMap<String, String>();
        selectors.put("CreationClassName", "Msvm_ComputerSystem");
        // The VM instance is selected by a Name equal to the external id.
        selectors.put("Name", getExternalId());
        return selectors;
    }

    @Override
    public void setExtraConfig(Hashtable extraConfig) {
    }

    @Override
    public Hashtable<String, Object> getExtraConfig() {
        // A new empty table is returned on each call; extra configuration is neither stored nor
        // applied.
        return new Hashtable();
    }

    @Override
    public String toString() {
        // Produces "[id][name][externalId]", which appears in the log and error messages above.
        StringBuilder sb = new StringBuilder();
        sb.append("[").append(getId()).append("]");
        sb.append("[").append(getName()).append("]");
        sb.append("[").append(getExternalId()).append("]");
        return sb.toString();
    }
}
